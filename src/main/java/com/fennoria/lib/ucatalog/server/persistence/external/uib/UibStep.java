/*
 * Persists one step as a JPA entity in table UIB_STEP and keeps each column in two forms: as a
 * typed UcValue field and as a raw column value exposed by a getXxxValue/setXxxValue pair. The
 * provider reads columns through the getters, which unwrap the typed fields. Loaded columns come
 * in through protected setters that only hand the raw value to the inherited relational column
 * store, keyed by value type name. fillRelationalColumnValues then casts those stored values back
 * into the typed fields, and refreshRelationalColumnValues repeats this after a base refresh.
 * getSqlColumnName and getEjbColumnName translate the same value type names to column and property
 * names, helper fields supply derived values, and getSortedObject orders steps by snumber.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.HierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IHierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Maps the step to table UIB_STEP, whose OBJECTID column is also the join key to the inherited
 * UcObject row. The container-type definitions name sets of value types by key. postLoad selects
 * "all", which contains every name listed in the other sets. "grid", "export" and "report" are
 * empty, and "criteria" holds only the step number.
 */
@Entity
@Table(name = "UIB_STEP")
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
		"all=Type_Step_StepNumber,Type_Step_Snumber,Type_Step_Description,Type_Step_State,Type_Step_Type,Type_Step_Responsible,Type_Step_Datetimefrom,Type_Step_Datetimeto,Type_Step_DatetimeDeadline,Type_Step_Parent,Type_Step_Actions,Type_Step_Report,Type_Step_Sorder,Type_Step_ResponsibleRole,Type_Step_ResponsibleUser,Type_Step_ResponsibleUserEmail,Type_Step_ResponsibleUserPhone,Type_Step_ResponsibleRole,Type_Step_ActivityType,Type_Step_CheckResult,Type_Step_ConditionCheck,Type_Step_ConditionResult,Type_Step_IncidentReason",
		"presentation=Type_Step_StepNumber,Type_Step_Description",
		"tree=Type_Step_StepNumber,Type_Step_Description,Type_Step_State,Type_Step_Responsible,Type_Step_Datetimefrom,Type_Step_Datetimeto",
		"grid=",
		"detail=Type_Step_StepNumber,Type_Step_Sorder,Type_Step_Parent,Type_Step_Description,Type_Step_Actions,Type_Step_State,Type_Step_Responsible,Type_Step_Datetimefrom,Type_Step_Datetimeto",
		"export=",
		"criteria=Type_Step_StepNumber",
		"report=" })
public class UibStep extends UcObject implements IObject, IUcRelationalObject, IHierarchyObject {
	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = "Class_Step";
	public static final String CLASS_RELATIONAL_TABLE_NAME = "UIB_STEP";
	// SQL column names in UIB_STEP. Each @Column getter below uses one of them, and
	// getSqlColumnName returns the matching one for a value type name.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_STEPNUMBER = "STEPNUMBER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_SNUMBER = "SNUMBER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_SORDER = "SORDER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_TYPE = "TYPE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_STATE = "STATE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_DESCRIPTION = "DESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_WORKGROUP = "WORKGROUP";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLE = "RESPONSIBLE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMEFROM = "DATETIMEFROM";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMETO = "DATETIMETO";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMEDEADLINE = "DATETIMEDEADLINE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_EXTERNAL = "EXTERNAL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_REFERENCE = "REFERENCE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_ISPHASE = "ISPHASE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_PARENT = "PARENT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_ACTIONS = "ACTIONS";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_TASK = "TASK";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_REPORT = "REPORT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEROLE = "RESPONSIBLEROLE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_ACTIVITYTYPE = "ACTIVITYTYPE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_CHECKRESULT = "CHECKRESULT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_CONDITIONCHECK = "CONDITIONCHECK";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_CONDITIONRESULT = "CONDITIONRESULT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSER = "RESPONSIBLEUSER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSEREMAIL = "RESPONSIBLEUSEREMAIL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSERPHONE = "RESPONSIBLEUSERPHONE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_PROTOCOL = "PROTOCOL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_STEP_INCIDENTREASON = "INCIDENTREASON";

	// Entity name and persistent property names returned by getEjbName and getEjbColumnName. Each
	// *Value name matches a getXxxValue getter below, and the workgroup entry matches
	// getWorkgroupArrayId, so every returned name is a property the mapping actually declares.
	protected static final String CLASS_RELATIONAL_EJB_NAME_STEP = "UibStep";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_STEPNUMBER = "stepNumberValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_SNUMBER = "snumberValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_SORDER = "sorderValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_STATE = "stateValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_TYPE = "typeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DESCRIPTION = "descriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_WORKGROUP = "workgroupArrayId";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLE = "responsibleValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DATETIMEFROM = "datetimefromValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DATETIMETO = "datetimetoValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DATETIMEDEADLINE = "datetimeDeadlineValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_EXTERNAL = "externalValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_REFERENCE = "referenceValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_ISPHASE = "isphaseValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_PARENT = "parentValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_TASK = "taskValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_ACTIONS = "actionsValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_REPORT = "reportValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEROLE = "responsibleRoleValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_ACTIVITYTYPE = "activityTypeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_CHECKRESULT = "checkResultValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_CONDITIONCHECK = "conditionCheckValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_CONDITIONRESULT = "conditionResultValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEUSER = "responsibleUserValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEUSEREMAIL = "responsibleUserEmailValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEUSERPHONE = "responsibleUserPhoneValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_PROTOCOL = "protocolValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_INCIDENTREASON = "incidentReasonValue";

	// These strings are the keys that tie the naming schemes together. The relational column
	// store, getSqlColumnName and getEjbColumnName all look values up by them, and the
	// container-type annotation repeats them as literals. Renaming one means changing it in all of
	// those places.
	public static final String VALUETYPE_NAME_STEP_STEPNUMBER = "Type_Step_StepNumber";
	public static final String VALUETYPE_NAME_STEP_SNUMBER = "Type_Step_Snumber";
	public static final String VALUETYPE_NAME_STEP_SORDER = "Type_Step_Sorder";
	public static final String VALUETYPE_NAME_STEP_STATE = "Type_Step_State";
	public static final String VALUETYPE_NAME_STEP_TYPE = "Type_Step_Type";
	public static final String VALUETYPE_NAME_STEP_DESCRIPTION = "Type_Step_Description";
	public static final String VALUETYPE_NAME_STEP_WORKGROUP = "Type_Step_Workgroup";
	public static final String VALUETYPE_NAME_STEP_RESPONSIBLE = "Type_Step_Responsible";
	public static final String VALUETYPE_NAME_STEP_DATETIMEFROM = "Type_Step_Datetimefrom";
	public static final String VALUETYPE_NAME_STEP_DATETIMETO = "Type_Step_Datetimeto";
	public static final String VALUETYPE_NAME_STEP_DATETIMEDEADLINE = "Type_Step_DatetimeDeadline";
	public static final String VALUETYPE_NAME_STEP_EXTERNAL = "Type_Step_External";
	public static final String VALUETYPE_NAME_STEP_REFERENCE = "Type_Step_Reference";
	public static final String VALUETYPE_NAME_STEP_ISPHASE = "Type_Step_Isphase";
	public static final String VALUETYPE_NAME_STEP_PARENT = "Type_Step_Parent";
	public static final String VALUETYPE_NAME_STEP_ACTIONS = "Type_Step_Actions";
	public static final String VALUETYPE_NAME_STEP_TASK = "Type_Step_Task";
	public static final String VALUETYPE_NAME_STEP_REPORT = "Type_Step_Report";
	public static final String VALUETYPE_NAME_STEP_RESPONSIBLEROLE = "Type_Step_ResponsibleRole";
	public static final String VALUETYPE_NAME_STEP_ACTIVITYTYPE = "Type_Step_ActivityType";
	public static final String VALUETYPE_NAME_STEP_CHECKRESULT = "Type_Step_CheckResult";
	public static final String VALUETYPE_NAME_STEP_CONDITIONCHECK = "Type_Step_ConditionCheck";
	public static final String VALUETYPE_NAME_STEP_CONDITIONRESULT = "Type_Step_ConditionResult";
	public static final String VALUETYPE_NAME_STEP_RESPONSIBLEUSER = "Type_Step_ResponsibleUser";
	public static final String VALUETYPE_NAME_STEP_RESPONSIBLEUSEREMAIL = "Type_Step_ResponsibleUserEmail";
	public static final String VALUETYPE_NAME_STEP_RESPONSIBLEUSERPHONE = "Type_Step_ResponsibleUserPhone";
	public static final String VALUETYPE_NAME_STEP_PROTOCOL = "Type_Step_Protocol";
	public static final String VALUETYPE_NAME_STEP_INCIDENTREASON = "Type_Step_IncidentReason";
	// Shared by every instance and handed out as-is by getRelationalReferencedValueTypeNames, so
	// callers must treat it as read-only. It is filled once by the static block below.
	protected static final List<String> relationalReferencedValueTypeNames = new ArrayList<String>(5);
	// Positions of the items in the state list. getStateValue stores one of these, for example 2
	// when the step's first state item is the in-progress one, or -1 when no item is set.
	public static final int FIELD_Type_Step_State_New_Index = 0;
	public static final int FIELD_Type_Step_State_Ready_Index = 1;
	public static final int FIELD_Type_Step_State_InProgress_Index = 2;
	public static final int FIELD_Type_Step_State_Finished_Index = 3;
	public static final int FIELD_Type_Step_State_Closed_Index = 4;
	// Positions in the type list as stored by getTypeValue. These names carry no Index suffix but
	// are used the same way as the other groups.
	public static final int FIELD_Type_Step_Type_Register = 0;
	public static final int FIELD_Type_Step_Type_Deterrence = 1;
	public static final int FIELD_Type_Step_Type_Elimination = 2;
	public static final int FIELD_Type_Step_Type_DetectionEffects = 3;
	public static final int FIELD_Type_Step_Type_EliminationEffects = 4;
	public static final int FIELD_Type_Step_Type_Close = 5;

	// Positions in the activity type list as stored by getActivityTypeValue.
	public static final int FIELD_Type_Step_ActivityType_Activity_Index = 0;
	public static final int FIELD_Type_Step_ActivityType_Check_Index = 1;

	// Check result and condition result both use 0 for yes and 1 for no, matching what
	// getCheckResultValue and getConditionResultValue store.
	public static final int FIELD_Type_Step_CheckResult_Yes_Index = 0;
	public static final int FIELD_Type_Step_CheckResult_No_Index = 1;

	public static final int FIELD_Type_Step_ConditionResult_Yes_Index = 0;
	public static final int FIELD_Type_Step_ConditionResult_No_Index = 1;

	static {
		// The five names registered here are exactly the types held in UcValueList fields: state,
		// type, condition result, activity type and check result. Their columns store a list item
		// index rather than the value itself.
		relationalReferencedValueTypeNames.add(UibStep.VALUETYPE_NAME_STEP_STATE);
		relationalReferencedValueTypeNames.add(UibStep.VALUETYPE_NAME_STEP_TYPE);
		relationalReferencedValueTypeNames.add(UibStep.VALUETYPE_NAME_STEP_CONDITIONRESULT);
		relationalReferencedValueTypeNames.add(UibStep.VALUETYPE_NAME_STEP_ACTIVITYTYPE);
		relationalReferencedValueTypeNames.add(UibStep.VALUETYPE_NAME_STEP_CHECKRESULT);

	}

	// Typed values are null until fillRelationalColumnValues copies them out of the inherited
	// relational column store. The @Column getters read these fields, so a field left null is
	// persisted as null, -1 or false, depending on its getter.
	private UcValueText stepNumber;
	private UcValueInteger snumber;
	private UcValueObject sorder;
	private UcValueList state;
	private UcValueList type;
	private UcValueText description;
	// Stored directly rather than through addRelationalColumnValue. It holds the id of the
	// workgroup array, set by replaceRelationalColumnValue or by the provider through
	// setWorkgroupArrayId.
	private String workgroupArrayId;
	// Assigned only by replaceRelationalColumnValue; fillRelationalColumnValues never sets it.
	private UcValueArray workgroup;
	private UcValueObject responsible;
	private UcValueDateTime datetimefrom;
	private UcValueDateTime datetimeto;
	private UcValueDateTime datetimeDeadline;
	private UcValueBoolean external;
	private UcValueText reference;
	private UcValueBoolean isphase;
	private UcValueObject parent;
	private UcValueText actions;
	private UcValueText report;
	private UcValueText incidentReason;
	private UcValueText responsibleRole;
	private UcValueList activityType;
	private UcValueList checkResult;
	private UcValueObject conditionCheck;
	private UcValueList conditionResult;
	private UcValueText responsibleUser;
	private UcValueText responsibleUserEmail;
	private UcValueText responsibleUserPhone;
	private UcValueText task;
	private UcValueText protocol;

	// Depth in the step hierarchy; its getter is @Transient, so it is not persisted. Nothing in
	// this class computes it; callers set it through setLevel.
	private int level;

	// Key of the container-type field set this instance currently represents. It is not persisted
	// and is reset to "all" on every load.
	private String dataContainerType;
	// Created on first use by getHelperFields and bound to this step. clone gives the copy its own
	// instance.
	UibStepHelperFields<UibStep> helperFields;

	// SNUMBER column, read from the typed snumber field. It falls back to -1 when no typed value
	// is present, so a missing number is stored as -1 rather than failing.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_SNUMBER)
	public int getSnumberValue() {
		return snumber != null ? snumber.getValue() : -1;
	}

	// With the mapping on the getters, loaded columns arrive through these protected setters. Each
	// setter hands the raw value to the inherited store under its value type name instead of
	// writing a field. The typed field stays as it was until fillRelationalColumnValues reads the
	// value back.
	protected void setSnumberValue(int snumber) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_SNUMBER, snumber);
	}

	// Step number stored as text, separate from the integer snumber used for ordering.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_STEPNUMBER)
	public String getStepNumberValue() {
		return stepNumber != null ? stepNumber.getText() : null;
	}

	protected void setStepNumberValue(String stepNumber) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_STEPNUMBER, stepNumber);
	}

	// Sorder, responsible, parent and conditionCheck are object references, and only the
	// referenced object id is stored in the column.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_SORDER)
	public String getSorderValue() {
		return sorder != null ? sorder.getObjectId() : null;
	}

	protected void setSorderValue(String sorder) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_SORDER, sorder);
	}

	// Stores the index of the first list item in the collection's iteration order. It stores -1
	// when the list, or its item collection, is null or empty. For example, a state list holding
	// the item at index 3 stores 3, which is FIELD_Type_Step_State_Finished_Index.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_STATE)
	public int getStateValue() {
		return (state != null && state.getListItems() != null && !state.getListItems().isEmpty())
				? ((UcListItem) state.getListItems().toArray()[0]).getIndex()
				: -1;
	}

	// Only the raw index is passed on here; the typed UcValueList field is assigned later by
	// fillRelationalColumnValues.
	protected void setStateValue(int state) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_STATE, state);
	}

	// Same first-item rule as getStateValue, giving 0 to 5 from the type constants or -1 when
	// unset.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_TYPE)
	public int getTypeValue() {
		return (type != null && type.getListItems() != null && !type.getListItems().isEmpty())
				? ((UcListItem) type.getListItems().toArray()[0]).getIndex()
				: -1;
	}

	protected void setTypeValue(int type) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_TYPE, type);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DESCRIPTION)
	public String getDescriptionValue() {
		return description != null ? description.getText() : null;
	}

	protected void setDescriptionValue(String description) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_DESCRIPTION, description);
	}

	// The workgroup column holds the array id itself, so this pair reads and writes the field
	// directly instead of going through the typed-value store.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_WORKGROUP)
	public String getWorkgroupArrayId() {
		return this.workgroupArrayId;
	}

	protected void setWorkgroupArrayId(String workgroupArrayId) {
		this.workgroupArrayId = workgroupArrayId;
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLE)
	public String getResponsibleValue() {
		return responsible != null ? responsible.getObjectId() : null;
	}

	protected void setResponsibleValue(String responsible) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_RESPONSIBLE, responsible);
	}

	// Date columns pass the wrapped Date through unchanged, or null when no typed value exists.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMEFROM)
	public Date getDatetimefromValue() {
		return datetimefrom != null ? datetimefrom.getValue() : null;
	}

	protected void setDatetimefromValue(Date datetimefrom) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_DATETIMEFROM, datetimefrom);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMETO)
	public Date getDatetimetoValue() {
		return datetimeto != null ? datetimeto.getValue() : null;
	}

	protected void setDatetimetoValue(Date datetimeto) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_DATETIMETO, datetimeto);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMEDEADLINE)
	public Date getDatetimeDeadlineValue() {
		return datetimeDeadline != null ? datetimeDeadline.getValue() : null;
	}

	protected void setDatetimeDeadlineValue(Date datetimeDeadline) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_DATETIMEDEADLINE, datetimeDeadline);
	}

	// Both boolean columns store false when no typed value exists, so an absent value and false
	// look the same once saved.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_EXTERNAL)
	public boolean getExternalValue() {
		return external != null ? external.getValue() : false;
	}

	protected void setExternalValue(Boolean external) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_EXTERNAL, external);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_ISPHASE)
	public boolean getIsphaseValue() {
		return isphase != null ? isphase.getValue() : false;
	}

	protected void setIsphaseValue(Boolean isphase) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_ISPHASE, isphase);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_REFERENCE)
	public String getReferenceValue() {
		return reference != null ? reference.getText() : null;
	}

	protected void setReferenceValue(String reference) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_REFERENCE, reference);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_ACTIONS)
	public String getActionsValue() {
		return actions != null ? actions.getText() : null;
	}

	protected void setActionsValue(String actions) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_ACTIONS, actions);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_TASK)
	public String getTaskValue() {
		return task != null ? task.getText() : null;
	}

	protected void setTaskValue(String task) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_TASK, task);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_REPORT)
	public String getReportValue() {
		return report != null ? report.getText() : null;
	}

	protected void setReportValue(String report) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_REPORT, report);
	}

	// The parent column holds the parent's object id, the same value getParentId returns.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_PARENT)
	public String getParentValue() {
		return parent != null ? parent.getObjectId() : null;
	}

	protected void setParentValue(String parent) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_PARENT, parent);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEROLE)
	public String getResponsibleRoleValue() {
		return responsibleRole != null ? responsibleRole.getText() : null;
	}

	protected void setResponsibleRoleValue(String responsibleRole) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_RESPONSIBLEROLE, responsibleRole);
	}

	// Same first-item rule as getStateValue: 0 for activity, 1 for check, -1 when unset.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_ACTIVITYTYPE)
	public int getActivityTypeValue() {
		return (activityType != null && activityType.getListItems() != null && !activityType.getListItems().isEmpty())
				? ((UcListItem) activityType.getListItems().toArray()[0]).getIndex()
				: -1;
	}

	protected void setActivityTypeValue(int activityType) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_ACTIVITYTYPE, activityType);
	}

	// Stores 0 for yes, 1 for no, or -1 when the check result list is missing or empty.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_CHECKRESULT)
	public int getCheckResultValue() {
		return (checkResult != null && checkResult.getListItems() != null && !checkResult.getListItems().isEmpty())
				? ((UcListItem) checkResult.getListItems().toArray()[0]).getIndex()
				: -1;
	}

	protected void setCheckResultValue(int checkResult) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_CHECKRESULT, checkResult);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_CONDITIONCHECK)
	public String getConditionCheckValue() {
		return conditionCheck != null ? conditionCheck.getObjectId() : null;
	}

	protected void setConditionCheckValue(String conditionCheck) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_CONDITIONCHECK, conditionCheck);
	}

	// Same rule for the condition result: 0 for yes, 1 for no, -1 when unset.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_CONDITIONRESULT)
	public int getConditionResultValue() {
		return (conditionResult != null && conditionResult.getListItems() != null
				&& !conditionResult.getListItems().isEmpty())
						? ((UcListItem) conditionResult.getListItems().toArray()[0]).getIndex()
						: -1;
	}

	protected void setConditionResultValue(int conditionResult) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_CONDITIONRESULT, conditionResult);
	}

	// Responsible user, e-mail and phone are plain text columns, kept apart from the responsible
	// object reference and the responsible role text.
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSER)
	public String getResponsibleUserValue() {
		return responsibleUser != null ? responsibleUser.getText() : null;
	}

	protected void setResponsibleUserValue(String responsibleUser) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_RESPONSIBLEUSER, responsibleUser);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSEREMAIL)
	public String getResponsibleUserEmailValue() {
		return responsibleUserEmail != null ? responsibleUserEmail.getText() : null;
	}

	protected void setResponsibleUserEmailValue(String responsibleUserEmail) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_RESPONSIBLEUSEREMAIL, responsibleUserEmail);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSERPHONE)
	public String getResponsibleUserPhoneValue() {
		return responsibleUserPhone != null ? responsibleUserPhone.getText() : null;
	}

	protected void setResponsibleUserPhoneValue(String responsibleUserPhone) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_RESPONSIBLEUSERPHONE, responsibleUserPhone);
	}

	// Mapped as a LOB with Hibernate's TextType, so the protocol text goes into a large text
	// column rather than a length-limited one.
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_PROTOCOL)
	public String getProtocolValue() {
		return protocol != null ? protocol.getText() : null;
	}

	protected void setProtocolValue(String protocol) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_PROTOCOL, protocol);
	}

	@UcXmlTransientAnnotation
	@Column(name = UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_INCIDENTREASON)
	public String getIncidentReasonValue() {
		return incidentReason != null ? incidentReason.getText() : null;
	}

	protected void setIncidentReasonValue(String incidentReason) {
		this.addRelationalColumnValue(VALUETYPE_NAME_STEP_INCIDENTREASON, incidentReason);
	}

	// Typed accessors are marked @Transient so the provider ignores them and maps only the *Value
	// getters. They return the fields as last filled, possibly null.
	@Transient
	public UcValueInteger getSnumber() {
		return snumber;
	}

	@Transient
	public UcValueText getStepNumber() {
		return stepNumber;
	}

	@Transient
	public UcValueObject getSorder() {
		return sorder;
	}

	@Transient
	public UcValueList getState() {
		return state;
	}

	@Transient
	public UcValueList getType() {
		return type;
	}

	@Transient
	public UcValueText getDescription() {
		return description;
	}

	@Transient
	public UcValueObject getResponsible() {
		return responsible;
	}

	@Transient
	public UcValueDateTime getDatetimefrom() {
		return datetimefrom;
	}

	@Transient
	public UcValueDateTime getDatetimeto() {
		return datetimeto;
	}

	@Transient
	public UcValueDateTime getDatetimeDeadline() {
		return datetimeDeadline;
	}

	@Transient
	public UcValueBoolean getExternal() {
		return external;
	}

	@Transient
	public UcValueText getReference() {
		return reference;
	}

	@Transient
	public UcValueText getActions() {
		return actions;
	}

	@Transient
	public UcValueText getTask() {
		return task;
	}

	@Transient
	public UcValueText getReport() {
		return report;
	}

	@Transient
	public UcValueBoolean getIsphase() {
		return isphase;
	}

	@Transient
	public UcValueText getResponsibleRole() {
		return responsibleRole;
	}

	@Transient
	public UcValueList getActivityType() {
		return activityType;
	}

	@Transient
	public UcValueList getCheckResult() {
		return checkResult;
	}

	@Transient
	public UcValueObject getConditionCheck() {
		return conditionCheck;
	}

	@Transient
	public UcValueList getConditionResult() {
		return conditionResult;
	}

	@Transient
	public UcValueObject getParent() {
		return parent;
	}

	@Transient
	public UcValueText getResponsibleUser() {
		return responsibleUser;
	}

	@Transient
	public UcValueText getResponsibleUserEmail() {
		return responsibleUserEmail;
	}

	@Transient
	public UcValueText getResponsibleUserPhone() {
		return responsibleUserPhone;
	}

	@Transient
	public UcValueText getProtocol() {
		return protocol;
	}

	@Transient
	public UcValueText getIncidentReason() {
		return incidentReason;
	}

	// Derived values supplied by the helper fields rather than by stored columns. The first call
	// to any of these getters creates the helper through getHelperFields.
	@Transient
	public UcValueBoolean getDelayed() {
		return getHelperFields().getDelayed();
	}

	@Transient
	public UcValueBoolean getPrivilegedAccess() {
		return getHelperFields().getPrivilegedAccess();
	}

	@Transient
	public UcValueBoolean getCanAddAnotherStep() {
		return getHelperFields().getCanAddAnotherStep();
	}

	@Transient
	public UcValueList getPredefinedName() {
		return getHelperFields().getPredefinedName();
	}

	@Transient
	public UcValueList getResponsibleRoleList() {
		return getHelperFields().getResponsibleRoleList();
	}

	@Transient
	public UcValueList getConditionCheckList() {
		return getHelperFields().getConditionCheckList();
	}

	@Transient
	public UcValueList getResponsibleList() {
		return getHelperFields().getResponsibleList();
	}

	// Overload that passes the given users on to the helper instead of letting it produce the
	// responsible list on its own.
	@Transient
	public UcValueList getResponsibleList(List<UcObject> users) {
		return getHelperFields().getResponsibleList(users);
	}

	@Transient
	public UcValueText getComment() {
		return getHelperFields().getComment();
	}

	// Overridden only to carry the @PrePersist callback on this entity; the body just delegates.
	@Override
	@PrePersist
	public void prePersist() {
		super.prePersist();
	}

	// Runs the base load handling first and then selects "all" as its last step. After every load
	// the instance therefore reports the set that contains every other set in the annotation.
	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		super.postLoad();
		setDataContainerType("all");
	}

	// Copies each typed value out of the inherited relational column store into its field, after
	// the base class has filled its own part. Every cast must match the type the store holds for
	// that name. The workgroup array, level and helper fields are not touched here.
	@Override
	public void fillRelationalColumnValues() {
		try {
			super.fillRelationalColumnValues();
			// A ClassCastException on any of these lines stops the remaining assignments. Fields
			// above the failing one then hold new values and those below keep their old ones when
			// the fallback in the catch block runs.
			this.snumber = (UcValueInteger) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_SNUMBER);
			this.stepNumber = (UcValueText) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_STEPNUMBER);
			this.sorder = (UcValueObject) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_SORDER);
			this.state = (UcValueList) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_STATE);
			this.type = (UcValueList) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_TYPE);
			this.description = (UcValueText) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_DESCRIPTION);
			this.responsible = (UcValueObject) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLE);
			this.datetimefrom = (UcValueDateTime) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_DATETIMEFROM);
			this.datetimeto = (UcValueDateTime) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_DATETIMETO);
			this.datetimeDeadline = (UcValueDateTime) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_DATETIMEDEADLINE);
			this.external = (UcValueBoolean) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_EXTERNAL);
			this.reference = (UcValueText) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_REFERENCE);
			this.actions = (UcValueText) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_ACTIONS);
			this.task = (UcValueText) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_TASK);
			this.report = (UcValueText) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_REPORT);
			this.isphase = (UcValueBoolean) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_ISPHASE);
			this.parent = (UcValueObject) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_PARENT);
			this.responsibleRole = (UcValueText) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEROLE);
			this.activityType = (UcValueList) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_ACTIVITYTYPE);
			this.checkResult = (UcValueList) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_CHECKRESULT);
			this.conditionCheck = (UcValueObject) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_CONDITIONCHECK);
			this.conditionResult = (UcValueList) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_CONDITIONRESULT);
			this.responsibleUser = (UcValueText) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSER);
			this.responsibleUserEmail = (UcValueText) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSEREMAIL);
			this.responsibleUserPhone = (UcValueText) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSERPHONE);
			this.protocol = (UcValueText) this.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_PROTOCOL);
			this.incidentReason = (UcValueText) this
					.getRelationalColumnValue(UibStep.VALUETYPE_NAME_STEP_INCIDENTREASON);
		} catch (ClassCastException ccexc) {
			// Stored values don't match the expected value types: reload the object
			// through the business data handler instead.
			try {
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				// This method declares no checked exceptions, so a failed fallback reload surfaces
				// as a RuntimeException wrapping the UCatalogException.
				throw new RuntimeException(ucexc);
			}
		}
	}

	// Only the workgroup value type is handled; any other name is ignored and nothing is delegated
	// to the base class. The new value must be a non-null UcValueArray, because it is cast and its
	// id is read at once.
	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {
		if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_STEP_WORKGROUP)) {
			this.workgroup = (UcValueArray) newValue;
			// Keeps the persisted workgroup column in line with the array just stored, so the next
			// save writes the new array's id.
			this.setWorkgroupArrayId(this.workgroup.getId());
		}
	}

	// Refreshes the base state first and then re-reads every typed field. Reversing the order
	// would leave the fields holding the values from before the refresh.
	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		super.refreshRelationalColumnValues(entityManager);
		this.fillRelationalColumnValues();
	}

	// Compares no step-specific fields. Any UibStep is equal to this one exactly when the base
	// class's equals says so, and anything that is not a UibStep, including null, is unequal.
	@Override
	public boolean equals(Object object) {
		if (object instanceof UibStep) {
			if (!super.equals(object)) {
				return false;
			}
			return true;
		}
		return false;
	}

	// Plain transient field, set to "all" by postLoad and otherwise by callers through
	// setDataContainerType.
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getDataContainerType() {
		return dataContainerType;
	}

	@Override
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}

	// Returns a new empty list on each call, so callers may change it freely. This class reports
	// referenced value type names but no referenced values.
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues() {
		return new ArrayList<UcValue>();
	}

	// Returns the shared static list itself, not a copy.
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public List<String> getRelationalReferencedValueTypeNames() {
		return relationalReferencedValueTypeNames;
	}

	// Table that every name returned by getSqlColumnName belongs to.
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName() {
		return UibStep.CLASS_RELATIONAL_TABLE_NAME;
	}

	// Translates a value type name to its UIB_STEP column; for example, Type_Step_Description
	// gives DESCRIPTION. All 28 value type names declared above have a branch. The argument must
	// be non-null because equals is called on it. A new persisted value type needs a branch here
	// and in getEjbColumnName to be found by name.
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName(String valueTypeName) {
		if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_SNUMBER)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_SNUMBER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_STEPNUMBER)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_STEPNUMBER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_SORDER)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_SORDER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_STATE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_STATE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_TYPE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_TYPE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DESCRIPTION)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DESCRIPTION;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_WORKGROUP)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_WORKGROUP;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DATETIMEFROM)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMEFROM;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DATETIMETO)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMETO;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DATETIMEDEADLINE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_DATETIMEDEADLINE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_EXTERNAL)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_EXTERNAL;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_REFERENCE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_REFERENCE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_ACTIONS)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_ACTIONS;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_TASK)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_TASK;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_REPORT)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_REPORT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_ISPHASE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_ISPHASE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_PARENT)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_PARENT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_CHECKRESULT)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_CHECKRESULT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_CONDITIONCHECK)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_CONDITIONCHECK;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_CONDITIONRESULT)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_CONDITIONRESULT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_ACTIVITYTYPE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_ACTIVITYTYPE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEROLE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEROLE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSER)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSEREMAIL)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSEREMAIL;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSERPHONE)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_RESPONSIBLEUSERPHONE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_PROTOCOL)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_PROTOCOL;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_INCIDENTREASON)) {
			return UibStep.CLASS_RELATIONAL_COLUMN_NAME_STEP_INCIDENTREASON;
		} else {
			// Names without a column give null rather than an exception, so callers must check the
			// result.
			return null;
		}
	}

	// Entity name paired with the property names from getEjbColumnName.
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName() {
		return UibStep.CLASS_RELATIONAL_EJB_NAME_STEP;
	}

	// Gives the persistent property for a value type name. For example, Type_Step_Description
	// gives descriptionValue, the property behind getDescriptionValue, and Type_Step_Workgroup
	// gives workgroupArrayId. The branch order differs from getSqlColumnName, but both cover the
	// same 28 names. Null input throws; unknown names return null.
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName(String valueTypeName) {
		if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_SNUMBER)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_SNUMBER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_STEPNUMBER)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_STEPNUMBER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_SORDER)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_SORDER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_STATE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_STATE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_TYPE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_TYPE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DESCRIPTION)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DESCRIPTION;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_WORKGROUP)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_WORKGROUP;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DATETIMEFROM)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DATETIMEFROM;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DATETIMETO)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DATETIMETO;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_DATETIMEDEADLINE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_DATETIMEDEADLINE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_EXTERNAL)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_EXTERNAL;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_REFERENCE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_REFERENCE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_ACTIONS)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_ACTIONS;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_TASK)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_TASK;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_REPORT)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_REPORT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_ISPHASE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_ISPHASE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_PARENT)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_PARENT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_CONDITIONCHECK)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_CONDITIONCHECK;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_CONDITIONRESULT)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_CONDITIONRESULT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_CHECKRESULT)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_CHECKRESULT;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_ACTIVITYTYPE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_ACTIVITYTYPE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEROLE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEROLE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSER)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEUSER;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSEREMAIL)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEUSEREMAIL;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_RESPONSIBLEUSERPHONE)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_RESPONSIBLEUSERPHONE;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_PROTOCOL)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_PROTOCOL;
		} else if (valueTypeName.equals(UibStep.VALUETYPE_NAME_STEP_INCIDENTREASON)) {
			return UibStep.CLASS_RELATIONAL_EJB_COLUMN_NAME_STEP_INCIDENTREASON;
		} else {
			// Unknown names give null, as in getSqlColumnName.
			return null;
		}
	}

	// Same object id as getParentValue, or null when no parent value is set.
	@Override
	@Transient
	@UcXmlTransientAnnotation
	public String getParentId() {
		return this.parent != null ? parent.getObjectId() : null;
	}

	// Returns whatever setLevel last stored; 0 until then.
	@Transient
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	// Uses the snumber as the step's position. Unlike getSnumberValue there is no -1 fallback, so
	// snumber must be filled before this is called.
	@Transient
	public long getPosition() {
		return this.snumber.getValue();
	}

	// Built on the first call to getSortedObject and never rebuilt, so a later snumber change does
	// not alter this instance's key.
	@Transient
	private HierarchyObjectSortKey sortKey = null;

	@Transient
	public IHierarchyObjectSortKey getSortedObject() {
		if (sortKey == null) {
			// The key pairs the numeric position with the same number as text. For example,
			// snumber 7 gives position 7 and the text "7".
			sortKey = new HierarchyObjectSortKey(this.getPosition(),
					new StringBuilder().append(this.getSnumber() != null ? this.getSnumber().getValue() + "" : "")
							.toString());
		}
		return sortKey;
	}

	// super.clone() produces the copy. The helper fields are then cloned against the new step, so
	// the copy's helper refers to the copy and not to this step. Without a helper, the copy's
	// field stays as super.clone left it.
	@Override
	public Object clone() throws CloneNotSupportedException {
		UibStep step = (UibStep) super.clone();
		if (this.helperFields != null) {
			step.helperFields = (UibStepHelperFields<UibStep>) this.helperFields.clone(step);
		}
		return step;
	}

	// Steps support no original object: both accessors throw UCatalogException with the
	// illegal-usage error on every call.
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	// Creates the helper fields if needed and then runs their init.
	@Override
	public void initHelperFields() {
		this.getHelperFields().init();
	}

	// Lazily creates the helper bound to this step. Every helper-field getter and initHelperFields
	// go through here, so one instance serves the step, and a clone gets its own copy.
	@UcXmlTransientAnnotation
	@Transient
	private UibStepHelperFields<UibStep> getHelperFields() {
		if (helperFields == null) {
			helperFields = new UibStepHelperFields<UibStep>(this);
		}
		return helperFields;
	}
}
