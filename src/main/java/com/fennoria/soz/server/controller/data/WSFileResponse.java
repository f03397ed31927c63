package com.fennoria.soz.server.controller.data;

/**
 * A file referred to by a web-service reply: its id, name and the URL it is fetched from.
 */
public class WSFileResponse {

	private String fileId;
	private String fileName;
	private String fileUrl;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
}
