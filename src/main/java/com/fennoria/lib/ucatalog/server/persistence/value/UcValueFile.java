/*
 * Holds a file attached to a catalog entry: its name, description, type and usage code, plus
 * either its bytes or, when filled from a FileDescriptor, a url, a checksum and a stored length.
 * Change tracking is kept per part: the first call to each of setFileName, setFileDescription and
 * setData records that part's baseline. isChanged then checks the name, then the description, then
 * a hash of the bytes. Null and empty strings count as the same in isChanged and equals. clone and
 * copy(UcValue) give the target its own byte array, while the file type object is shared.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.FileDescriptor;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;

import java.util.Arrays;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "UC_VALUEFILE")
@PrimaryKeyJoinColumn(name = "UC_VALUEFILEID", referencedColumnName = "VALUEID")
public class UcValueFile extends UcValue
{
	private static final long serialVersionUID = 1L;
	private String fileName;
	private String fileDescription;
	private String fileExtension;
	private UcFileType fileType;
	
	private int usage;
	
	private byte[] data;
	
	private String originalFileName;
	private boolean loadedFileName;
	private String originalFileDescription;
	private boolean loadedFileDescription;
	/**
	 * Arrays.hashCode of the bytes at load or at the last fixResetValuePoint, or 0 for null; the
	 * bytes themselves are not kept as a baseline.
	 */
	private int originalDataHashCode;
	private boolean loadedData;
	private boolean isTemp;
	
	/**
	 * These three are filled only by copy(FileDescriptor); url and checkSum are not persisted,
	 * while dataLength backs the DATALENGTH column when no bytes are loaded.
	 */
	private String url;
	private String checkSum;
	private int dataLength;

	@Column(name = "NAME")
	public String getFileName() {return fileName;}
	
	public void setFileName(String fileName) 
	{
		// The first call records the baseline name for isChanged; later calls change only
		// fileName.
		if (!loadedFileName)
		{
			originalFileName = fileName;
			loadedFileName = true;
		}
		this.fileName = fileName;
	}
	
	@Column(name = "DESCRIPTION")
	public String getFileDescription() {return fileDescription;}
	
	public void setFileDescription(String fileDescription)
	{
		// The first call records the baseline description for isChanged.
		if (!loadedFileDescription)
		{
			originalFileDescription = fileDescription;
			loadedFileDescription = true;
		}
		this.fileDescription = fileDescription;
	}
	
	@ManyToOne(fetch = FetchType.EAGER, cascade = {CascadeType.REFRESH, CascadeType.MERGE})
	@JoinColumn(name="FILETYPEID")
	public UcFileType getFileType() {return fileType;}
	
	public void setFileType(UcFileType fileType) {this.fileType = fileType;}

	/**
	 * The bytes are stored in the DATA column through Hibernate's BinaryType.
	 */
	@Deprecated
	@Column(name = "DATA")
	@Type(type="org.hibernate.type.BinaryType")
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		if (!loadedData)
		{
			// A null array is recorded as hash 0, the same value fixResetValuePoint and isChanged
			// use for null.
			originalDataHashCode = (data != null ? Arrays.hashCode(data) : 0);
			loadedData = true;
		}
		this.data = data;
	}
	
	@Column(name = "USAGE")
	public int getUsage() {return usage;}
	
	public void setUsage(int usage) {this.usage = usage;}
	
	@Column(name = "DATALENGTH")
	public int getDataLength()
	{
		// Prefers the in-memory byte count and falls back to the stored length, e.g. after
		// copy(FileDescriptor) with no bytes loaded.
		return data != null ? data.length : dataLength;
	}
	
	public void setDataLength(int dataLength)
	{
		this.dataLength = dataLength;
	}
	
	@Column(name = "FILEKEY")
	public String getFileKey()
	{
		// A derived key, e.g. name "a.pdf" with 2048 bytes gives "a.pdf_2048"; with no bytes
		// loaded the suffix is 0 even if dataLength is set.
		return fileName + '_' + (data != null ? data.length : 0);
	}
	/**
	 * Ignores its argument, because getFileKey recomputes the key every time.
	 */
	public void setFileKey(String fileKey) {}
	
	@Transient
	public String getFileExtension() {return fileExtension;}
	
	public void setFileExtension(String fileExtension) {this.fileExtension = fileExtension;}
	
	@Transient
	public UcValueTypeFile getValueTypeFile() {return (UcValueTypeFile) getValueType();}
	
	@Transient
	public boolean isTemp()
	{
		return isTemp;
	}

	public void setTemp(boolean isTemp)
	{
		this.isTemp = isTemp;
	}
	
	@Override
	@Transient
	public boolean isEmpty()
	{
		// Emptiness depends on the name alone: a file with bytes but a null name counts as empty,
		// while an empty-string name does not.
		return (fileName == null);
	}

	@Transient
	public String getCheckSum()
	{
		return checkSum;
	}

	public void setCheckSum(String checkSum)
	{
		this.checkSum = checkSum;
	}

	@Transient
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		UcValueFile newValueFile = (UcValueFile) super.clone();
		
		newValueFile.fileName = fileName;
		newValueFile.fileDescription = fileDescription;
		newValueFile.fileType = fileType;
		newValueFile.fileExtension = fileExtension;
		newValueFile.usage = usage;
		
		// Data
		int i;
		// Deep-copies the bytes so that edits to one array do not reach the other.
		if (data != null)
		{
			int dataLength = data.length;
			byte[] newData = new byte[dataLength];
			for ( i = 0; i < dataLength; ++i)
				newData[i] = data[i];
			newValueFile.data = newData;
		}
		
		// Baselines and loaded flags are carried over, so the clone reports the same change state.
		newValueFile.originalFileName = originalFileName;
		newValueFile.originalFileDescription = originalFileDescription;
		newValueFile.originalDataHashCode = originalDataHashCode;
		
		newValueFile.loadedFileName = loadedFileName;
		newValueFile.loadedFileDescription = loadedFileDescription;
		newValueFile.loadedData = loadedData;
		
		return newValueFile;
	}
	
	@Override
	public void copy(UcValue srcValue)
	{
		// The cast requires the source to be a UcValueFile; baselines and loaded flags stay as
		// they are, so copied content shows up in isChanged.
		UcValueFile srcValueFile = (UcValueFile) srcValue;
		
		fileName = srcValueFile.fileName;
		fileDescription = srcValueFile.fileDescription;
		fileType = srcValueFile.fileType;
		fileExtension = srcValueFile.fileExtension;
		usage = srcValueFile.usage;
		
		// Data
		int i;
		// The byte array is copied element by element, and null source data clears data.
		if (srcValueFile.data != null)
		{
			int dataLength = srcValueFile.data.length;
			byte[] copyData = new byte[dataLength];
			for ( i = 0; i < dataLength; ++i)
				copyData[i] = srcValueFile.data[i];
			data = copyData;
		}
		else
			data = null;
	}
	
	// UIB
	public void copy(FileDescriptor descriptor)
	{
		// Takes metadata only and leaves data and baselines untouched; if bytes are already
		// loaded, getDataLength keeps returning their count instead of the descriptor's length.
		fileName = descriptor.getFileName();
		fileDescription = descriptor.getFileDescription();
		fileExtension = descriptor.getFileExtension();
		dataLength = descriptor.getDataLength();
		
		url = descriptor.getUrl();
		checkSum = descriptor.getCheckSum();
	}

	@Override
	public void fixResetValuePoint()
	{
		// Resets all three baselines without touching the loaded flags, so a part that was never
		// set stays untracked.
		originalFileName = fileName;
		originalFileDescription = fileDescription;
		originalDataHashCode = (data != null ? Arrays.hashCode(data) : 0);
	}
	
	@Override
	public void resetValue()
	{
		
	}
	
	@Override
	@Transient
	public boolean isChanged()
	{
		boolean changed = false;
		
		// File name
		if (loadedFileName)
		{
			// Null and "" are treated alike: empty to empty is no change, while empty to non-empty
			// or back is a change.
			if (originalFileName == null || "".equals(originalFileName))
				changed = (fileName != null && !"".equals(fileName));
			else if (fileName == null || "".equals(fileName))
				changed = true;
			else
				changed = !fileName.equals(originalFileName);
		}
		
		if (changed)
			return changed;
		
		// File descrption
		if (loadedFileDescription)
		{
			if (originalFileDescription == null || "".equals(originalFileDescription))
				changed = (fileDescription != null && !"".equals(fileDescription));
			else if (fileDescription == null || "".equals(fileDescription))
				changed = true;
			else
				changed = !fileDescription.equals(originalFileDescription);
		}
		
		if (changed)
			return changed;
		
		if (changed)
			return changed;
		
		// Data
		if (loadedData)
			changed = (originalDataHashCode != (data != null ? Arrays.hashCode(data) : 0));
		
		return changed;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		
		// Guards the cast below in case super.equals accepts other value types.
		if (!(obj instanceof UcValueFile))
			return false;
		
		UcValueFile otherValueFile = (UcValueFile) obj;
		
		// Name, description and data must each match; null and empty count as equal, e.g. a null
		// name against "" passes and an empty byte array matches null.
		boolean result = true;
		
		// File Name
		if (getFileName() != null && otherValueFile.getFileName() != null)
			result = getFileName().equals(otherValueFile.getFileName());
		else if (!((getFileName() == null || "".equals(getFileName())) && (otherValueFile.getFileName() == null || "".equals(otherValueFile.getFileName()))))
			result = false;
		
		if (!result)
			return result;
		
		// File Description
		if (getFileDescription() != null && otherValueFile.getFileDescription() != null)
			result = getFileDescription().equals(otherValueFile.getFileDescription());
		else if (!((getFileDescription() == null || "".equals(getFileDescription())) && (otherValueFile.getFileDescription() == null || "".equals(otherValueFile.getFileDescription()))))
			result = false;

		if (!result)
			return result;
		
		// Data
		if (getData() != null && getData().length > 0 && otherValueFile.getData() != null && otherValueFile.getData().length > 0)
			result = Arrays.equals(getData(), otherValueFile.getData());
		else if (!((getData() == null || getData().length == 0) && (otherValueFile.getData() == null || otherValueFile.getData().length == 0)))
			result = false;
		
		return result;
	}

	@Override
	public String toString()
	{
		// The reported file size is the in-memory byte count, or 0 when no bytes are loaded.
		return super.toString() + ", " + "file name: " + fileName + ", file description: " + fileDescription + ", file type: " + fileType + ", file size: " + (data != null ? data.length : 0) + ", file extension: " + fileExtension + ", usage: " + usage;
	}
}
