/*
 * JPA entity for a file value type in UC_VALUETYPEFILE, keyed by the parent's VALUETYPEID. It
 * points to one file type group and one file type through the FILETYPEGROUPID and FILETYPEID
 * foreign keys. Its DB extension, built on first request, joins UC_VALUEFILE, and clone and
 * toString carry both references.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="UC_VALUETYPEFILE")
@PrimaryKeyJoinColumn(name="VALUETYPEFILEID", referencedColumnName="VALUETYPEID")
public class UcValueTypeFile extends UcValueType {

	private static final long serialVersionUID = 1L;
	private UcFileTypeGroup fileTypeGroup;
	private UcFileType fileType;
	
	
	/**
	 * Loaded together with the value type; only refresh cascades, so persisting or removing this
	 * entity never persists or removes the group.
	 */
	@ManyToOne(fetch = FetchType.EAGER, cascade = CascadeType.REFRESH)
	@JoinColumn(name = "FILETYPEGROUPID")
	public UcFileTypeGroup getFileTypeGroup() {
		return fileTypeGroup;
	}
	public void setFileTypeGroup(UcFileTypeGroup fileTypeGroup) {
		this.fileTypeGroup = fileTypeGroup;
	}

	@ManyToOne(fetch = FetchType.EAGER, cascade = CascadeType.REFRESH)
	@JoinColumn(name = "FILETYPEID")
	public UcFileType getFileType() {
		return fileType;
	}
	public void setFileType(UcFileType fileType) {
		this.fileType = fileType;
	}
	
	@Transient
	@Override
	public UcValueTypeDBExtension getDBExtension() {
		if(dbExtension==null) {
			dbExtension = new UcValueTypeFileDBExtension();
		}
		return dbExtension;
	}
	
	
	
	/**
	 * Both references are shared with the original rather than cloned.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueTypeFile newValueType = (UcValueTypeFile)super.clone();

		newValueType.setFileType(fileType);
		newValueType.setFileTypeGroup(fileTypeGroup);
		
		return newValueType;
	}
	
	
	/**
	 * A null reference prints as null.
	 */
	@Override
	public String toString() {
		return super.toString() 
				+ ", file type: " + fileType
				+ ", file type group: " + fileTypeGroup;
	}
	
}
