package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A known file type: the extension and its MIME type (UC_FILETYPE). The row with no extension
 * stands for files of unknown type. Id 0 means "not looked up yet".
 */
@Entity
@Table(name = "UC_FILETYPE")
public class UcFileType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String extension;
	private String mimeType;

	@Id
	@Column(name = "FILETYPEID")
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	@Column(name = "EXTENSION")
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}

	@Column(name = "MIMETYPE")
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public String toString() {
		return "id: " + id + ", extension: " + extension + ", mime type: " + mimeType;
	}
}
