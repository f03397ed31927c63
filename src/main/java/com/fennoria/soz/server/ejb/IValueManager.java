/*
 * Declares access to stored values by numeric id, saving them and attaching their value type, plus
 * creating, reading and deleting session temp files and resolving a file type from a file name.
 * FileManager relies on getValue and createTempFile.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.persistence.type.FileType;
import com.fennoria.soz.server.persistence.value.TempFile;
import com.fennoria.soz.server.persistence.value.Value;
import com.fennoria.soz.server.persistence.value.ValueFile;

public interface IValueManager {

	Value getValue(int valueId) throws SOZException;
	
	void embedValueType2Value(Value value) throws SOZException;

	Value saveValue(Value value) throws SOZException;

	TempFile createTempFile(String sessionId, ValueFile valueFile)
			throws SOZException;

	TempFile getTempFile(String tempFileId) throws SOZException;

	void deleteTempFile(String tempFileId) throws SOZException;

	FileType getFileType(String fileName) throws SOZException;

}
