/*
 * Plain bean that carries one file in a web-service reply: its name, MIME type, extension and raw
 * bytes, each stored and returned as given, with no checks or conversion.
 */
package com.fennoria.soz.server.controller.data;

/**
 * The file a web-service reply carries (the web-service form of FileDetails).
 */
public class WSSOZFileDetailsResponse {

	private String fileName;
	private String fileMimeType;
	private String fileExtension;
	/**
	 * The setter keeps the array reference it is given, and the getter returns that same
	 * reference, so later changes to the array show in the reply.
	 */
	private byte[] fileContent;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileMimeType() {
		return fileMimeType;
	}

	public void setFileMimeType(String fileMimeType) {
		this.fileMimeType = fileMimeType;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}
}
