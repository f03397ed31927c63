package com.fennoria.soz.server.controller.data;

import java.io.Serializable;

/**
 * A file uploaded with a request: the client's file name and the file's bytes.
 */
public class FileParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private byte[] fileContent;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}
}
