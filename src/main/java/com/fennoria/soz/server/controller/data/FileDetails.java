/*
 * Serializable holder that describes one file passed through the controller layer: its id, name,
 * extension, MIME type, storage location, URL and raw bytes. Every field starts null and is set
 * only through its setter, so a caller must fill in the fields it needs before reading them.
 */
package com.fennoria.soz.server.controller.data;

import java.io.Serializable;

public class FileDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileExtension;
	private String fileId;
	private String fileLocation;
	private String fileMimeType;
	private String fileName;
	private byte[] fileContent;

	private String fileUrl;

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String value) {
		fileExtension = value;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String value) {
		fileId = value;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String value) {
		fileLocation = value;
	}

	public String getFileMimeType() {
		return fileMimeType;
	}

	public void setFileMimeType(String value) {
		fileMimeType = value;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String value) {
		fileName = value;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later changes to that array show through
	 * getFileContent.
	 */
	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
}
