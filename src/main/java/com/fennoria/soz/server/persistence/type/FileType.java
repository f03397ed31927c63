package com.fennoria.soz.server.persistence.type;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A file type known by its extension, with the MIME type that files of it are sent with. It reads
 * the catalogue's file types (UC_FILETYPE, also mapped by UcFileType).
 */
@Entity
@Table(name = "UC_FILETYPE")
@SuppressWarnings("serial")
public class FileType implements Serializable {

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

	/**
	 * Equality is by id, so ValueFile.equals compares file types by identity in the table.
	 */
	@Override
	public boolean equals(Object object) {
		return object instanceof FileType && id == ((FileType) object).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
