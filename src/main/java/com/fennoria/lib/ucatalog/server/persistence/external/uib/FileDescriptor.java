/*
 * Holds the metadata of one stored attachment as a plain mutable bean: name, extension,
 * description, byte length, location and checksum. The no-argument constructor and the setters let
 * Gson fill it field by field, as GsonUtils does for whole lists. The six-argument constructor
 * builds a full record in one step. Neither path checks any value.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import java.io.Serializable;

/**
 * A file attached to an incident: kept in the static files folder under url, described here.
 * The incident stores its list as zipped JSON (UibIncidentHelperFields).
 */
public class FileDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String fileExtension;
	private String fileDescription;
	/**
	 * Held as an int, so a length above Integer.MAX_VALUE bytes cannot be stored; it is 0 when
	 * never set.
	 */
	private int dataLength;
	private String url;
	/**
	 * Kept as plain text; nothing here fixes its format or checks it against the file.
	 */
	private String checkSum;

	public FileDescriptor() {
	}

	public FileDescriptor(String fileName, String fileExtension, String fileDescription, int dataLength, String url, String checkSum) {
		this.fileName = fileName;
		this.fileExtension = fileExtension;
		this.fileDescription = fileDescription;
		this.dataLength = dataLength;
		this.url = url;
		this.checkSum = checkSum;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileExtension() {
		return fileExtension;
	}
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getFileDescription() {
		return fileDescription;
	}
	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public int getDataLength() {
		return dataLength;
	}
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getCheckSum() {
		return checkSum;
	}
	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
}
