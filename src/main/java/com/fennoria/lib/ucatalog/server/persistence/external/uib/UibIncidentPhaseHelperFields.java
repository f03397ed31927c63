/*
 * Manages virtual helper values on a UibIncidentPhase's value composition: any number of file
 * attachments, an organisational unit text and a deadline confirmation state. Each helper value
 * gets its own virtual value type, is created empty through BusinessDataHandler.createEmptyValue,
 * is appended to the composition and is cached here for reuse. File values also live in a local
 * list, which addFileValue, deleteFileValue and deleteFileValues keep in step with the
 * composition. clone rebuilds every cached reference from the cloned object's composition.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Класс для работы поля-перехода инцидента 
 *
 */
public class UibIncidentPhaseHelperFields<E extends UibIncidentPhase> extends UcObjectHelperFields<E> {

	// Константы полей
	public static final String VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT_TEXT = 
			"Type_IncidentPhase_OrgunitText";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_DEADLINECONFIRMSTATE = 
			"Type_IncidentPhase_DeadlineConfirmState";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_FILE = "Type_File";
	private static final String VALUETYPE_CAPTION_INCIDENTPHASE_FILE = "Вложение";
	
	// ID возможных состояний deadlineConfirmState
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Gray = 1;
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Blue = 2; 
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Brown = 3;
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Red = 4;
	
	// Вспомогательные поля
	private UcValueText orgunitText;
	/**
	 * Integer value meant to hold one of the state constants 1 to 4 above; it is created empty and
	 * this class never assigns it.
	 */
	private UcValueInteger deadlineConfirmState;

	// Файлы
	private UcValueTypeFile valueTypeFile;
	/**
	 * Every file value added through addFileValue and not yet deleted; each one is also in the
	 * composition's values.
	 */
	private List<UcValueFile> files = new ArrayList<UcValueFile>();
	/**
	 * Suffix for the next file type. It only grows, so numbers are not reused after a delete: the
	 * first add gives Type_File_0, the next Type_File_1.
	 */
	private int fileCounter = 0;
	
	public UibIncidentPhaseHelperFields() {}
	
	public UibIncidentPhaseHelperFields(UcObject relatedObject) {
		super(relatedObject);
	}

	public List<UcValueFile> getFileValues() {
		return files;
	}

	/**
	 * The template type is built on first use; each new file then gets a clone of it with a
	 * numbered id and name, so every attachment in the composition has a distinct type name that
	 * deleteFileValue and clone can match on.
	 */
	public UcValueFile addFileValue() throws UCatalogException {
		if (valueTypeFile == null) {
			initFileType();
		}
		
		try {
			// Cloning keeps the template unchanged, so its id and name stay the base that every
			// suffix is added to.
			UcValueTypeFile newFileValueType = (UcValueTypeFile) valueTypeFile.clone();
			newFileValueType.setId(valueTypeFile.getId() + "_" + fileCounter);
			newFileValueType.setName(valueTypeFile.getName() + "_" + fileCounter);
			++fileCounter;
			
			// The same value object goes into both the local list and the composition, which lets
			// deleteFileValues remove the list's entries from the composition.
			UcValueFile newFile = (UcValueFile) BusinessDataHandler.createEmptyValue(newFileValueType);
			files.add(newFile);
			
			UcValueComposition incidentPhaseValue = getValue();
			incidentPhaseValue.getValues().add(newFile);
			
			return newFile;
		} catch (CloneNotSupportedException cnsexc) {
			// The checked clone failure is rethrown as a UCatalogException with the system error
			// code, so callers handle only one exception type.
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, cnsexc);
		}
	}
	
	/*Удаление Value - вложения в объекте перехода инцидента*/
	public void deleteFileValue(UcValueFile valueFile) {
		// Matches by value type id rather than by object identity, and removes only the first
		// match, from both the local list and the composition; an unknown file leaves both
		// unchanged. valueFile and its value type must be non-null.
		if (files == null) {
			return;
		}
		
		for (Iterator<UcValueFile> filesIterator = files.iterator(); filesIterator.hasNext();) {
			UcValueFile existingValueFile = filesIterator.next();
			if (existingValueFile.getValueType().getId().equals(valueFile.getValueType().getId())) {
				filesIterator.remove();
				getValue().getValues().remove(existingValueFile);
				return;
			}
		}
	}
	
	/*Очистка файлов*/
	public void deleteFileValues() {
		if (files == null || files.isEmpty()) {
			return;
		}
		
		// Removing from the composition has to come before clearing the list, because the cleared
		// list would give removeAll nothing to remove.
		getValue().getValues().removeAll(files);
		files.clear();
	}
	
	/**
	 * Builds the template only once. The template itself is never appended as a value; only the
	 * values made from its numbered clones are.
	 */
	public void initFileType () {
		if (valueTypeFile != null) {
			return;
		}
		
		valueTypeFile = new UcValueTypeFile();
		UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_FILE);
		valueTypeFile.setMetaType(metaType);
		valueTypeFile.setId(UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_FILE);
		valueTypeFile.setName(UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_FILE);
		valueTypeFile.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENTPHASE_FILE);
		valueTypeFile.getUIExtension().setReloadFormAfterChange(true);
		valueTypeFile.setVirtual(true);
	}
	
	/**
	 * Creates the value on first call only, so repeated calls return the same object already in
	 * the composition.
	 */
	public UcValueText getOrgunitText() {
		if (this.orgunitText == null) {
			initOrgunitText();
		}
		
		return this.orgunitText;
	}	
	
	/**
	 * Builds a new value and appends it on every call, so calling it directly while orgunitText
	 * exists adds a second value to the composition; getOrgunitText avoids this by checking the
	 * cache first.
	 */
	public void initOrgunitText() {
		UcValueTypeText orgunitValueType = new UcValueTypeText();
		UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
		orgunitValueType.setMetaType(metaType);
		orgunitValueType.setId(UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT_TEXT);
		orgunitValueType.setName(UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT_TEXT);
		// The caption comes from the phase's orgunit field, so that field and its value type must
		// be present.
		orgunitValueType.getUIExtension().setCaption(((UibIncidentPhase) getUcObject())
				.getOrgunit().getValueType().getUIExtension().getCaption());
		orgunitValueType.setVirtual(true);
		orgunitValueType.setIsMultiple(true);

		this.orgunitText = (UcValueText) BusinessDataHandler.createEmptyValue(orgunitValueType);
		
		UcValueComposition incidentValue = getValue();
		incidentValue.getValues().add(this.orgunitText);
		
		// Text is set only when an orgunit is chosen. For example, a list item named Dept with
		// note North gives "Dept (North)"; an empty orgunit leaves the value empty.
		if (!((UibIncidentPhase) getUcObject()).getOrgunit().isEmpty()) {
			this.orgunitText.setText(
				((UibIncidentPhase) getUcObject()).getOrgunit().getSingleListItem().getName() 
				+ " (" + ((UibIncidentPhase) getUcObject()).getOrgunit().getSingleListItem().getNote() + ")");
		}
	}

	public UcValueInteger getDeadlineConfirmState() {
		if (this.deadlineConfirmState == null) {
			initDeadlineConfirmState();
		}
		
		return this.deadlineConfirmState;
	}		

	/**
	 * Same pattern as initOrgunitText without a caption: calling it directly appends another empty
	 * value each time, so go through getDeadlineConfirmState.
	 */
	public void initDeadlineConfirmState() {
		UcValueTypeInteger deadlineConfirmStateValueType = new UcValueTypeInteger();
		UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_INTEGER);
		deadlineConfirmStateValueType.setMetaType(metaType);
		deadlineConfirmStateValueType.setId(UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_DEADLINECONFIRMSTATE);
		deadlineConfirmStateValueType.setName(UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_DEADLINECONFIRMSTATE);
		deadlineConfirmStateValueType.setVirtual(true);

		this.deadlineConfirmState = (UcValueInteger) BusinessDataHandler.createEmptyValue(deadlineConfirmStateValueType);
		
		UcValueComposition incidentValue = getValue();
		incidentValue.getValues().add(this.deadlineConfirmState);
	}	
	
	/**
	 * Клонирует хелпер поля для разрыва ссылок между старыми и новыми данными и
	 * возвращает его 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object clone(UcObject relatedObject) throws CloneNotSupportedException {
		UibIncidentPhaseHelperFields<UibIncidentPhase> newIncidentPhaseHelperFields = 
				(UibIncidentPhaseHelperFields<UibIncidentPhase>) super.clone(relatedObject);
		
		// Ссылаемся на клонированное значение
		UcValueComposition valueComposition = (UcValueComposition) relatedObject.getValue();
		
		// Для клона создаётся собственный список со ссылками на файлы клонированного значения
		newIncidentPhaseHelperFields.files = new ArrayList<UcValueFile>();
		// Each file is resolved by its value type name, for example Type_File_0, in the cloned
		// composition; a name missing there gives a null entry in the new list.
		if (this.files != null) {
			for (UcValueFile file : files) {
				newIncidentPhaseHelperFields.files.add((UcValueFile) valueComposition.getValueByValueTypeName(
						file.getValueType().getName()));
			}
		}
		
		// Both values are looked up the same way and are null when the cloned composition never
		// received them; the lazy getters then create fresh ones on the copy.
		newIncidentPhaseHelperFields.orgunitText = (UcValueText) valueComposition.getValueByValueTypeName(
					UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT_TEXT);		
		newIncidentPhaseHelperFields.deadlineConfirmState = (UcValueInteger) valueComposition.getValueByValueTypeName(
					UibIncidentPhaseHelperFields.VALUETYPE_NAME_INCIDENTPHASE_DEADLINECONFIRMSTATE);
		
		return newIncidentPhaseHelperFields;
	}
		
	
}
