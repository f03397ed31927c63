/*
 * A user-action catalog object that reads its stored values by type name from its own value
 * composition and caches each one in a field on first access. The values are event time, object
 * class id, operation id, state, user, org unit and description. UI-only values (class, operation
 * and result lists, the date range, and class and operation texts) are delegated to a
 * UserActionHelperFields. That helper is bound to this object, is created on first use and appends
 * its values to the same composition. The class annotation names the value types of the "grid" and
 * "criteria" containers and leaves the other containers empty. clone re-resolves every cached
 * field in the copy and clones the helper only if it exists.
 */
package com.fennoria.soz.server.controller.data.datamart.utils;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import java.util.List;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Action пользователя UCatalog
 */
@UcDataContainerTypeAnnotation(
		dataContainerTypeDefinitions = {		
				"all" + "=",
				"detail" + "=",   
				"grid" + "="
						+ UserActionUcObject.VALUETYPE_NAME_USERACTION_EVENTDATETIME + ","
						+ UserActionUcObject.VALUETYPE_NAME_USERACTION_USERDESIGNATION + ","
						+ UserActionHelperFields.VALUETYPE_NAME_USERACTION_OBJECTCLASSTEXT + ","
						+ UserActionHelperFields.VALUETYPE_NAME_USERACTION_OPERATIONTEXT + ","
						+ UserActionUcObject.VALUETYPE_NAME_USERACTION_STATE + ","
						+ UserActionUcObject.VALUETYPE_NAME_USERACTION_DESCRIPTION,
				"export" + "=",
				"criteria" + "="
						+ UserActionHelperFields.VALUETYPE_NAME_USERACTION_OBJECTCLASSLIST + ","
						+ UserActionHelperFields.VALUETYPE_NAME_USERACTION_OPERATIONLIST + ","
						+ UserActionHelperFields.VALUETYPE_NAME_USERACTION_DATEFROM +","
						+ UserActionHelperFields.VALUETYPE_NAME_USERACTION_DATETO +","
						+ UserActionHelperFields.VALUETYPE_NAME_USERACTION_STATELIST + ","
						+ UserActionUcObject.VALUETYPE_NAME_USERACTION_USERDESIGNATION,
				"report" + "="
		})
public class UserActionUcObject extends UcObject {

	private static final long serialVersionUID = 1L;

	/** Класс "UserAction" */
	public static final String CLASS_NAME = "Class_UserAction";

	/** Имя "Типа" "UserAction" в Валуетаблице - Время события */	
	public static final String VALUETYPE_NAME_USERACTION_EVENTDATETIME = "Type_UserAction_EventDateTime";

	/** Имя "Типа" "UserAction" в Валуетаблице - Id типа объекта */
	public static final String VALUETYPE_NAME_USERACTION_OBJECTCLASSID = "Type_UserAction_ObjectClassId";

	/** Имя "Типа" "UserAction" в Валуетаблице - Id операции */
	public static final String VALUETYPE_NAME_USERACTION_OPERATIONID = "Type_UserAction_OperationId";

	/** Имя "Типа" "UserAction" в Валуетаблице - Состояние */
	public static final String VALUETYPE_NAME_USERACTION_STATE = "Type_UserAction_State";

	/** Имя "Типа" "UserAction" в Валуетаблице - Пользователь */
	public static final String VALUETYPE_NAME_USERACTION_USERDESIGNATION = "Type_UserAction_UserDesignation";

	/** Имя "Типа" "UserAction" в Валуетаблице - Описание */
	public static final String VALUETYPE_NAME_USERACTION_DESCRIPTION = "Type_UserAction_Description";

	/** Имя "Типа" "UserAction" в Валуетаблице - ID организации */
	public static final String VALUETYPE_NAME_USERACTION_ORGUNITID = "Type_UserAction_OrgunitId";

	/** Время события */
	private UcValueDateTime eventDateTime;

	/** ID типа объекта */
	private UcValueText objectClassId;

	/**  ID операции */
	private UcValueText operationId;

	/** Результат */
	private UcValueBoolean state;

	/** Пользователь */
	private UcValueText userDesignation;

	/** ID организации */
	private UcValueText orgunitId;

	/** Описание */
	private UcValueText description;	

	/** Имя файла */
	private String fileName;

	/** Путь к файлу */
	private String filePath;

	// Cached lookup. If the composition has no value of this type name, the field stays null and
	// the lookup repeats on every call.
	@UcXmlTransientAnnotation
	public UcValueDateTime getEventDateTime() {
		if(eventDateTime == null) {
			eventDateTime = (UcValueDateTime) ((UcValueComposition)getValue()).getValueByValueTypeName(UserActionUcObject.VALUETYPE_NAME_USERACTION_EVENTDATETIME);
		}
		return eventDateTime;
	}


	@UcXmlTransientAnnotation
	public UcValueText getObjectClassId() {
		// The cast assumes the value stored under this name is text; a value of another kind would
		// throw ClassCastException here on first access.
		if(objectClassId == null) {
			objectClassId = (UcValueText) ((UcValueComposition)getValue()).getValueByValueTypeName(UserActionUcObject.VALUETYPE_NAME_USERACTION_OBJECTCLASSID);
		}
		return objectClassId;
	}

	@UcXmlTransientAnnotation
	public UcValueText getOperationId(){
		if(operationId == null) {
			operationId = (UcValueText) ((UcValueComposition)getValue()).getValueByValueTypeName(UserActionUcObject.VALUETYPE_NAME_USERACTION_OPERATIONID);
		}
		return operationId;
	}

	@UcXmlTransientAnnotation
	public UcValueBoolean getState() {
		// The stored result is a boolean value, while the criteria list from getStateList offers
		// items numbered 0 and 1.
		if(state == null) {
			state = (UcValueBoolean) ((UcValueComposition)getValue()).getValueByValueTypeName(UserActionUcObject.VALUETYPE_NAME_USERACTION_STATE);
		}
		return state;
	}

	@UcXmlTransientAnnotation
	public UcValueText getUserDesignation() {
		if(userDesignation== null) {
			userDesignation = (UcValueText) ((UcValueComposition)getValue()).getValueByValueTypeName(UserActionUcObject.VALUETYPE_NAME_USERACTION_USERDESIGNATION);
		}
		return userDesignation;
	}


	@UcXmlTransientAnnotation
	public UcValueText getOrgunitId(){
		if(orgunitId== null) {
			orgunitId = (UcValueText) ((UcValueComposition)getValue()).getValueByValueTypeName(UserActionUcObject.VALUETYPE_NAME_USERACTION_ORGUNITID);
		}
		return orgunitId;
	}

	@UcXmlTransientAnnotation
	public UcValueText getDescription(){
		if(description== null) {
			description = (UcValueText) ((UcValueComposition)getValue()).getValueByValueTypeName(UserActionUcObject.VALUETYPE_NAME_USERACTION_DESCRIPTION);
		}
		return description;
	}	

	// Delegates to the helper, creating it if needed. A repeated call adds no second list, because
	// the helper returns once a value of that type name exists.
	public void initObjectClassList(final List<String> classIds, final List<String> classNames) {
		getHelperFields().initObjectClassList(classIds, classNames);
	}

	public void initOperationList(final List<String> operationIds, final List<String> operationNames) {
		getHelperFields().initOperationList(operationIds, operationNames);
	}

	// @Transient and @XmlTransient keep these helper-backed getters out of JPA mapping and JAXB
	// output.
	@XmlTransient
	@Transient
	public UcValueList getObjectClassList() {
		return getHelperFields().getObjectClassList();
	}

	@XmlTransient
	@Transient
	public UcValueList getOperationList() {
		return getHelperFields().getOperationList();
	}

	// Unlike the class and operation lists, the result list is built on first access, so this
	// never returns null.
	@XmlTransient
	@Transient
	public UcValueList getStateList() {
		return getHelperFields().getStateList();
	}

	@XmlTransient
	@Transient
	public UcValueText getObjectClassText() {
		return getHelperFields().getObjectClassText();
	}

	@XmlTransient
	@Transient
	public UcValueText getOperationText() {
		return getHelperFields().getOperationText();
	}

	@XmlTransient
	@Transient
	public UcValueDate getDateFrom() {
		return getHelperFields().getDateFrom();
	}

	@XmlTransient
	@Transient
	public UcValueDate getDateTo() {
		return getHelperFields().getDateTo();
	}

	// Holds the helper after its first creation in getHelperFields; clone gives the copy its own
	// helper instead of sharing this one.
	private UserActionHelperFields<UserActionUcObject> helperFields;

	/**
	 * @return helperFields
	 */
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	private UserActionHelperFields<UserActionUcObject> getHelperFields() {
		// Lazy creation bound to this object, so every helper value lands in this object's
		// composition.
		if(helperFields == null) {
			helperFields = new UserActionHelperFields<UserActionUcObject>(this);
		}
		return helperFields;
	}


	/**
	 * @return fileName
	 */
	public String getFileName() {
		return fileName;
	}


	/**
	 * @param fileName new fileName
	 */
	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}


	/**
	 * @return filePath
	 */
	public String getFilePath() {
		return filePath;
	}


	/**
	 * @param filePath new filePath
	 */
	public void setFilePath(final String filePath) {
		this.filePath = filePath;
	}

	@Override
	protected void postLoadFieldFromObject(String name, Class returnTypeClass, Object returnValue) {
	}

	@Override
	protected boolean preLoadFieldFromObject(String name, Object returnValue) {
		// Returns false for every field name and value passed in.
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {

		// super.clone supplies the copy, and its composition is then used to re-resolve each
		// cached field.
		final UserActionUcObject newUserActionUcObject = (UserActionUcObject) super.clone();
		final UcValueComposition valueComposition = (UcValueComposition) newUserActionUcObject.getValue();

		// Each field is looked up by type name in the copy's composition instead of being taken
		// from this object, so the copy's getters return the copy's values.
		newUserActionUcObject.eventDateTime = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_EVENTDATETIME);
		newUserActionUcObject.objectClassId = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OBJECTCLASSID);
		newUserActionUcObject.operationId = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OPERATIONID);
		newUserActionUcObject.state = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_STATE);
		newUserActionUcObject.userDesignation = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_USERDESIGNATION);
		newUserActionUcObject.orgunitId = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_ORGUNITID);
		newUserActionUcObject.description = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_DESCRIPTION);
		// File name and path are plain strings and are assigned directly.
		newUserActionUcObject.fileName = this.fileName;
		newUserActionUcObject.filePath = this.filePath;

		// When no helper was created yet, the copy's field stays null and getHelperFields builds
		// one for the copy later. Otherwise the helper is cloned against the new object so its
		// fields resolve in the copy's composition.
		if(helperFields != null) {
			newUserActionUcObject.helperFields = (UserActionHelperFields<UserActionUcObject>) helperFields.clone(newUserActionUcObject);
		}
		return newUserActionUcObject;

	}

}
