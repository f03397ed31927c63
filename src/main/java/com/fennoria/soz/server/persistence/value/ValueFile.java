/*
 * Stores a raw data file as a Value subtype in the VALUEFILE table, joined by VALUEFILEID to the
 * VALUEID key of the value table. It holds the file's name, description, file type, usage code and
 * byte content. The mapping annotations sit on the getters, so the persistence layer goes through
 * them. Cloning builds on Value's clone and gives the copy its own byte array, and equality
 * compares only the file's own fields.
 */
package com.fennoria.soz.server.persistence.value;

import com.fennoria.soz.server.persistence.type.FileType;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * <code>ValueFile</code> extends <code>Value</code> and represents
 * raw data files.
 */
@Entity
@Table(name = "VALUEFILE")
@PrimaryKeyJoinColumn(name = "VALUEFILEID", referencedColumnName = "VALUEID")
public class ValueFile extends Value {
	
	private String fileName;
	private String fileDescription;
	private FileType fileType;
	
	// Defines how this resource should be processed (if at all),
	// i.e. which processing code to fire
	private int usage;
	private byte[] data;
	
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
	 * Eagerly fetched with no cascade, so saving a file does not save its file type.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "FILETYPEID")
	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}
	
	@Column(name = "USAGE")
	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	/**
	 * Mapped as a large object so the whole file content is held in the single DATA column.
	 */
	@Lob
    @Column (name = "DATA")
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	@Override
	public Object clone() {
		ValueFile newValueFile = (ValueFile)super.clone();

		// Name, description and file type are copied by reference, so the FileType instance is
		// shared with the original.
		newValueFile.fileName = this.fileName; 
		newValueFile.fileDescription = this.fileDescription;
		newValueFile.fileType = this.fileType;
		
		if( this.data != null ) {
			
			// Copying element by element keeps the clone's changes away from the original's bytes,
			// so a 3-byte array yields a new 3-byte array with the same values.
			byte []newData = new byte[ this.data.length ];
			
			for( int i=0; i<newData.length; i++){
				newData[i] = this.data[i];
			}
			
			newValueFile.data = newData;
		}
		
		return newValueFile;
	}
	
	// Null and empty strings are treated as equal
	@Override
	public boolean equals(Object object) {
		if (object instanceof ValueFile) {
			ValueFile valueFile = (ValueFile) object;
			// Strings follow the null-or-empty rule, file types are equal when both are null or
			// FileType.equals holds, and data must match byte for byte, so [1,2] equals [1,2] but
			// not [1,2,0]. Fields inherited from Value are not compared.
			if (this.usage == valueFile.usage 
					&& ((fileName == null || "".equals(fileName)) && (valueFile.fileName == null || "".equals(valueFile.fileName)) 
							|| fileName != null && fileName.equals(valueFile.fileName)) 
					&& ((fileDescription == null || "".equals(fileDescription)) 
							&& (valueFile.fileDescription == null || "".equals(valueFile.fileDescription)) 
								|| fileDescription != null && fileDescription.equals(valueFile.fileDescription))
					&& (fileType == null && valueFile.fileType == null || fileType != null && valueFile.fileType != null && fileType.equals(valueFile.fileType))
					&& (data == null && valueFile.data == null || Arrays.equals(data, valueFile.data))) {
				return true;
			} else {
				return false;
			}	
		} else {
			return false;
		}
	}
}
