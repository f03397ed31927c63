/*
 * JPA entity for one TEMPFILE row: a file's bytes, name, description and file type, tied to a
 * session only through a session id column. ValueManager creates these rows with ids from
 * seq_tempfile and finds or removes them by id.
 */
package com.fennoria.soz.server.persistence.value;

import com.fennoria.soz.server.persistence.type.FileType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A file kept for one session only (an upload not yet saved, or a file prepared for download).
 * SessionManager deletes the rows of sessions that are gone.
 */
@Entity
@Table(name = "TEMPFILE")
@SuppressWarnings("serial")
public class TempFile implements Serializable {

	/**
	 * This is a string primary key, though ValueManager fills it from a numeric sequence.
	 */
	private String id;
	private String sessionId;
	private String fileName;
	private String fileDescription;
	private FileType fileType;
	private byte[] data;

	@Id
	@Column(name = "TEMPFILEID")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The session is linked only by this string column; no relation to a session entity is mapped.
	 */
	@Column(name = "SESSIONDATAID")
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Column(name = "NAME")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Column(name = "DESCRIPTION")
	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	/**
	 * The file type is fetched with the row through FILETYPEID into UC_FILETYPE, so it can still
	 * be read after ValueManager closes its own EntityManager.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "FILETYPEID")
	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	/**
	 * Hibernate's BinaryType maps the whole array to the column, so the entity holds the complete
	 * content in memory.
	 */
	@Type(type = "org.hibernate.type.BinaryType")
	@Column(name = "DATA")
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
