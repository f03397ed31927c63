/*
 * Gives a UibDocument's helper fields access to its file value, which lives in the document's
 * value composition under Type_Document_File. If none exists there, an empty file value with a
 * file meta type is built and appended to the composition. The value is cached after first access,
 * and clone re-reads it from the target object's composition so the copy caches that object's
 * value.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;

public class UibDocumentHelperFields<E extends UibDocument> extends UcObjectHelperFields<E> {

	public static final String VALUETYPE_NAME_DOCUMENT_FILE = "Type_Document_File";
	private static final String VALUETYPE_CAPTION_DOCUMENT_FILE = "Файл";

	private UcValueFile file;

	public UibDocumentHelperFields() {
		super();
	}

	public UibDocumentHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	public UcValueFile getFile() {
		// Taken from the composition or created on first access; later calls return the same instance.
		if (file == null) {
			// A null lookup falls through to initFile, which adds the new value to the composition
			// so that later lookups find it.
			file = (UcValueFile) getValue().getValueByValueTypeName(VALUETYPE_NAME_DOCUMENT_FILE);
		}
		if (file == null) {
			initFile();
		}
		return file;
	}

	/**
	 * Does not check for an existing file value; getFile calls it only when the lookup found none.
	 * The type's id and name are both the value-type name, so lookups by that name match the new
	 * value.
	 */
	public void initFile() {
		// type
		UcValueTypeFile fileValueType = new UcValueTypeFile();

		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_FILE);
		fileValueType.setMetaType(metaType);

		fileValueType.setId(VALUETYPE_NAME_DOCUMENT_FILE);
		fileValueType.setName(VALUETYPE_NAME_DOCUMENT_FILE);
		fileValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_DOCUMENT_FILE);

		file = (UcValueFile) BusinessDataHandler.createEmptyValue(fileValueType);
		// set in object
		UcValueComposition documentValue = getValue();

		// Appending to the composition's value list is what attaches the new file to the document.
		documentValue.getValues().add(file);
	}

	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		UibDocumentHelperFields<UibDocument> newDocumentHelperFields =
				(UibDocumentHelperFields<UibDocument>) super.clone(ucObject);

		// file
		UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();
		newDocumentHelperFields.file = (UcValueFile) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_DOCUMENT_FILE);

		return newDocumentHelperFields;
	}

}
