/*
 * Maps one incident phase record between the UIB_INCIDENTPHASE table, joined to its parent row on
 * OBJECTID, and a set of typed value objects: text, list, date/time, object reference and file
 * array. On load, JPA calls the protected *Value setters, which only stage raw column values under
 * their value type names. fillRelationalColumnValues, also run by refreshRelationalColumnValues,
 * then reads those values back into the typed fields, and postLoad sets the container type to
 * "all". On save, the @Column getters derive each column from the typed fields: list fields become
 * their first item's index and the file array becomes its id. getSqlColumnName and
 * getEjbColumnName translate value type names into table columns and entity properties, while
 * file, org-unit text and deadline-confirmation data go through a helper object built on first
 * use.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * Persistence class for ESPP incident phases (Meldungsabschnitte)
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = { "all=", "presentation=", "tree=", "detail=", "grid=",
		"export=", "criteria=", "report=" })
@Entity
@Table(name = "UIB_INCIDENTPHASE")
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
public class UibIncidentPhase extends UcObject implements IObject, IUcRelationalObject {

	private static final long serialVersionUID = 1L;

	public static final String CLASS_NAME = "Class_IncidentPhase";
	public static final String CLASS_RELATIONAL_TABLE_NAME = "UIB_INCIDENTPHASE";
	protected static final String CLASS_RELATIONAL_TABLE_NAME_INCIDENTPHASE = "UIB_INCIDENTPHASE";
	// Physical column names that getSqlColumnName returns; each equals the name attribute of the
	// matching @Column getter below, e.g. DEADLINETIME on getDeadlinetimeValue.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_ESPPNUMBER = "ESPPNUMBER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_SHORTDESCRIPTION = "SHORTDESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_DESCRIPTION = "DESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_DEADLINETIME = "DEADLINETIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_ORGUNIT = "ORGUNIT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_GRIIB = "GRIIB";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSER = "RESPONSIBLEUSER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL = "RESPONSIBLEUSEREMAIL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE = "RESPONSIBLEUSERPHONE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_SOLUTION = "SOLUTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_PROTOCOL = "PROTOCOL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_TYPE = "TYPE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_STATE = "STATE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_OPENTIME = "OPENTIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_CLOSURETIME = "CLOSURETIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALSTART = "TIMEACTUALSTART";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALEND = "TIMEACTUALEND";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_FILES = "FILES";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_ESPPLOG = "ESPPLOG";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_INCIDENT = "INCIDENT";

	// Entity name and property names that getEjbName and getEjbColumnName return. Each property
	// name is its getter's name without "get" and with the first letter lowered, e.g.
	// getEsppNumberValue gives esppNumberValue. No property constant exists for FILES.
	protected static final String CLASS_RELATIONAL_EJB_NAME_INCIDENTPHASE = "UibIncidentPhase";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_ESPPNUMBER = "esppNumberValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_SHORTDESCRIPTION = "shortDescriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_DESCRIPTION = "descriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_DEADLINETIME = "deadlinetimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_ORGUNIT = "orgunitValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_GRIIB = "griibValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSER = "responsibleUserValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL = "responsibleUserEmailValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE = "responsibleUserPhoneValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_SOLUTION = "solutionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_PROTOCOL = "protocolValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_TYPE = "typeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_STATE = "stateValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_OPENTIME = "opentimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_CLOSURETIME = "closuretimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALSTART = "timeActualStartValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALEND = "timeActualEndValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_ESPPLOG = "esppLogValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_INCIDENT = "incidentValue";

	// Value type names are the keys the whole class works with: they stage and read column values,
	// fill the referenced and grid-irrelevant name sets, and are the input to both column-name
	// lookups.
	public static final String VALUETYPE_NAME_INCIDENTPHASE_ESPPNUMBER = "Type_IncidentPhase_EsppNumber";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_SHORTDESCRIPTION = "Type_IncidentPhase_ShortDescription";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_DESCRIPTION = "Type_IncidentPhase_Description";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_DEADLINETIME = "Type_IncidentPhase_Deadlinetime";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT = "Type_IncidentPhase_Orgunit";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_GRIIB = "Type_IncidentPhase_Griib";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSER = "Type_IncidentPhase_ResponsibleUser";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL = "Type_IncidentPhase_ResponsibleUserEmail";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE = "Type_IncidentPhase_ResponsibleUserPhone";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_SOLUTION = "Type_IncidentPhase_Solution";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_PROTOCOL = "Type_IncidentPhase_Protocol";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_TYPE = "Type_IncidentPhase_Type";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_STATE = "Type_IncidentPhase_State";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_OPENTIME = "Type_IncidentPhase_Opentime";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_FILES = "Type_IncidentPhase_Files";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_CLOSURETIME = "Type_IncidentPhase_Closuretime";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALSTART = "Type_IncidentPhase_TimeActualStart";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALEND = "Type_IncidentPhase_TimeActualEnd";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_ESPPLOG = "Type_IncidentPhase_EsppLog";
	public static final String VALUETYPE_NAME_INCIDENTPHASE_INCIDENT = "Type_IncidentPhase_Incident";

	// Returned as the same list instance by getRelationalReferencedValueTypeNames to every caller.
	// The static block fills it once with the org unit, type and state names, the three
	// list-valued fields.
	protected static final List<String> relationalReferencedValueTypeNames = new ArrayList<String>(9);
	static {
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENTPHASE_TYPE);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENTPHASE_STATE);
	}

	// Named indexes 0 to 3 in integer form. getTypeValue writes a list item index into the TYPE
	// column, with -1 when the list is empty, e.g. a type list whose first item has index 2
	// (Correction here) stores 2.
	public static final int FIELD_Type_Incident_Type_Detection_Index = 0;
	public static final int FIELD_Type_Incident_Type_Deterrence_Index = 1;
	public static final int FIELD_Type_Incident_Type_Correction_Index = 2;
	public static final int FIELD_Type_Incident_Type_Restoration_Index = 3;

	// Field state
	public static final int FIELD_Type_Incident_State_Assigned_Index = 0;
	// State indexes run 0 to 4 in the order assigned, in progress, suspended, finished, closed.
	// getStateValue stores the first list item's index, so a list whose first item has index 3
	// writes 3 into STATE.
	public static final int FIELD_Type_Incident_State_InProgress_Index = 1;
	public static final int FIELD_Type_Incident_State_Suspended_Index = 2;
	public static final int FIELD_Type_Incident_State_Finished_Index = 3;
	public static final int FIELD_Type_Incident_State_Closed_Index = 4;

	// relational field data for persistence
	@UcXmlTransientAnnotation
	@Column(name = "INCIDENT")
	public String getIncidentValue() {
		// The INCIDENT column holds only the referenced object's id string, not the object itself;
		// it is null when no incident is linked or fillRelationalColumnValues has not set the
		// field yet.
		return (incident != null) ? incident.getObjectId() : null;
	}

	// Like every protected *Value setter here, this does not assign the typed field. It stages the
	// raw column value under its value type name, and fillRelationalColumnValues later reads it
	// back by that same name.
	protected void setIncidentValue(String incident) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_INCIDENT, incident);
	}

	@UcXmlTransientAnnotation
	@Column(name = "ESPPNUMBER")
	public String getEsppNumberValue() {
		// Text columns take the plain text of the value object. A null field, for example before
		// the fill step, gives a null column value.
		return (esppNumber != null) ? esppNumber.getText() : null;
	}

	protected void setEsppNumberValue(String esppNumber) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_ESPPNUMBER, esppNumber);
	}

	// Mapped as a large object with Hibernate's TextType, so long description text goes to an
	// unbounded text column rather than a length-limited string column. The same mapping is used
	// for ESPPLOG, GRIIB, SOLUTION and PROTOCOL.
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@UcXmlTransientAnnotation
	@Column(name = "DESCRIPTION")
	public String getDescriptionValue() {
		return (description != null) ? description.getText() : null;
	}

	protected void setDescriptionValue(String description) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_DESCRIPTION, description);
	}

	@UcXmlTransientAnnotation
	@Column(name = "SHORTDESCRIPTION")
	public String getShortDescriptionValue() {
		return (shortDescription != null) ? shortDescription.getText() : null;
	}

	protected void setShortDescriptionValue(String shortDescription) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_SHORTDESCRIPTION, shortDescription);
	}

	@UcXmlTransientAnnotation
	@Column(name = "ORGUNIT")
	public int getOrgunitValue() {
		// Reduces the org unit list to one integer: the index of the first item the list's
		// collection returns when iterated. A null field, a null item collection or an empty one
		// gives -1. Example: items whose first entry has index 4 store 4; no items store -1.
		return ((orgunit != null) && (orgunit.getListItems() != null) && !orgunit.getListItems().isEmpty() ? ((UcListItem) orgunit
				.getListItems().toArray()[0]).getIndex() : -1);
	}

	protected void setOrgunitValue(int orgunit) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT, orgunit);
	}

	@UcXmlTransientAnnotation
	@Column(name = "RESPONSIBLEUSER")
	public String getResponsibleUserValue() {
		return (responsibleUser != null) ? responsibleUser.getText() : null;
	}

	protected void setResponsibleUserValue(String responsibleUser) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSER, responsibleUser);
	}

	@UcXmlTransientAnnotation
	@Column(name = "RESPONSIBLEUSEREMAIL")
	public String getResponsibleUserEmailValue() {
		return (responsibleUserEmail != null) ? responsibleUserEmail.getText() : null;
	}

	protected void setResponsibleUserEmailValue(String responsibleUserEmail) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL, responsibleUserEmail);
	}

	@UcXmlTransientAnnotation
	@Column(name = "RESPONSIBLEUSERPHONE")
	public String getResponsibleUserPhoneValue() {
		return (responsibleUserPhone != null) ? responsibleUserPhone.getText() : null;
	}

	protected void setResponsibleUserPhoneValue(String responsibleUserPhone) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE, responsibleUserPhone);
	}

	@UcXmlTransientAnnotation
	@Column(name = "TYPE")
	public int getTypeValue() {
		// Same first-item reduction as the org unit column: -1 when nothing is selected, otherwise
		// the first item's index, which can be matched against the FIELD_Type_Incident_Type
		// constants.
		return ((type != null) && (type.getListItems() != null) && !type.getListItems().isEmpty() ? ((UcListItem) type
				.getListItems().toArray()[0]).getIndex() : -1);
	}

	protected void setTypeValue(int type) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_TYPE, type);
	}

	@UcXmlTransientAnnotation
	@Column(name = "STATE")
	public int getStateValue() {
		// Same reduction for STATE. Only the first item is stored, so any further selected items
		// are not written to the column.
		return ((state != null) && (state.getListItems() != null) && !state.getListItems().isEmpty() ? ((UcListItem) state
				.getListItems().toArray()[0]).getIndex() : -1);
	}

	protected void setStateValue(int state) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_STATE, state);
	}

	@UcXmlTransientAnnotation
	@Column(name = "CLOSURETIME")
	public Date getClosuretimeValue() {
		// Date columns take the Date held by the date/time value object, or null when the field is
		// unset. The same rule applies to the four other time columns below.
		return (closuretime != null) ? closuretime.getValue() : null;
	}

	protected void setClosuretimeValue(Date closuretime) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_CLOSURETIME, closuretime);
	}

	@UcXmlTransientAnnotation
	@Column(name = "OPENTIME")
	public Date getOpentimeValue() {
		return (opentime != null) ? opentime.getValue() : null;
	}

	protected void setOpentimeValue(Date opentime) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_OPENTIME, opentime);
	}

	@UcXmlTransientAnnotation
	@Column(name = "TIMEACTUALSTART")
	public Date getTimeActualStartValue() {
		return (timeActualStart != null) ? timeActualStart.getValue() : null;
	}

	protected void setTimeActualStartValue(Date timeActualStart) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALSTART, timeActualStart);
	}

	@UcXmlTransientAnnotation
	@Column(name = "TIMEACTUALEND")
	public Date getTimeActualEndValue() {
		return (timeActualEnd != null) ? timeActualEnd.getValue() : null;
	}

	protected void setTimeActualEndValue(Date timeActualEnd) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALEND, timeActualEnd);
	}

	@UcXmlTransientAnnotation
	@Column(name = "DEADLINETIME")
	public Date getDeadlinetimeValue() {
		return (deadlinetime != null) ? deadlinetime.getValue() : null;
	}

	protected void setDeadlinetimeValue(Date deadlinetime) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_DEADLINETIME, deadlinetime);
	}

	// ESPPLOG uses the same unbounded text mapping as DESCRIPTION.
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@UcXmlTransientAnnotation
	@Column(name = "ESPPLOG")
	public String getEsppLogValue() {
		return (esppLog != null) ? esppLog.getText() : null;
	}

	protected void setEsppLogValue(String esppLog) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_ESPPLOG, esppLog);
	}

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@UcXmlTransientAnnotation
	@Column(name = "GRIIB")
	public String getGriibValue() {
		return (griib != null) ? griib.getText() : null;
	}

	protected void setGriibValue(String griib) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_GRIIB, griib);
	}

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@UcXmlTransientAnnotation
	@Column(name = "SOLUTION")
	public String getSolutionValue() {
		return (solution != null) ? solution.getText() : null;
	}

	protected void setSolutionValue(String solution) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_SOLUTION, solution);
	}

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@UcXmlTransientAnnotation
	@Column(name = "PROTOCOL")
	public String getProtocolValue() {
		return (protocol != null) ? protocol.getText() : null;
	}

	protected void setProtocolValue(String protocol) {
		this.addRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_PROTOCOL, protocol);
	}

	@UcXmlTransientAnnotation
	@Column(name = "FILES")
	public String getFilesValueArrayId() {
		return filesValueArrayId;
	}

	protected void setFilesValueArrayId(String filesValueArrayId) {
		// Unlike the other column setters, this assigns the field directly instead of staging a
		// value. replaceRelationalColumnValue and refreshGridIrrelevantIds call it to keep the id
		// equal to files.getId().
		this.filesValueArrayId = filesValueArrayId;
	}

	// The typed accessors are marked @Transient so JPA ignores them and maps only the *Value
	// getters. Each returns the field as it stands, which is null until fillRelationalColumnValues
	// has run or when no value was found.
	@Transient
	public UcValueText getEsppNumber() {
		return esppNumber;
	}

	@Transient
	public UcValueText getShortDescription() {
		return shortDescription;
	}

	@Transient
	public UcValueText getDescription() {
		return description;
	}

	@Transient
	public UcValueList getOrgunit() {
		return orgunit;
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
	public UcValueList getType() {
		return type;
	}

	@Transient
	public UcValueList getState() {
		return state;
	}

	@Transient
	public UcValueObject getIncident() {
		return incident;
	}

	@Transient
	public UcValueDateTime getOpentime() {
		return opentime;
	}

	@Transient
	public UcValueDateTime getClosuretime() {
		return closuretime;
	}

	@Transient
	public UcValueDateTime getTimeActualStart() {
		return timeActualStart;
	}

	@Transient
	public UcValueDateTime getTimeActualEnd() {
		return timeActualEnd;
	}

	@Transient
	public UcValueDateTime getDeadlinetime() {
		return deadlinetime;
	}

	@Transient
	public UcValueText getEsppLog() {
		return esppLog;
	}

	@Transient
	public UcValueText getGriib() {
		return griib;
	}

	@Transient
	public UcValueText getSolution() {
		return solution;
	}

	@Transient
	public UcValueText getProtocol() {
		return protocol;
	}

	// Returns the array value itself. getFilesValueArrayId returns only its id as persisted.
	@Transient
	public UcValueArray getFiles() {
		return files;
	}

	// File handling is delegated to the helper object, which is created on the first call through
	// getHelperFields; none of these methods touch the FILES id field directly.
	@Transient
	public List<UcValueFile> getFileValues() {
		return getHelperFields().getFileValues();
	}

	// Adds a new file value through the helper and returns it; a UCatalogException from the helper
	// passes through to the caller.
	public UcValueFile addFileValue() throws UCatalogException {
		return getHelperFields().addFileValue();
	}

	public void deleteFileValue(UcValueFile valueFile) {
		getHelperFields().deleteFileValue(valueFile);
	}

	public void deleteFileValues() {
		getHelperFields().deleteFileValues();
	}

	// The org unit text and the deadline confirmation state come from the helper object; no column
	// of this table is mapped for them.
	@Transient
	public UcValueText getOrgunitText() {
		return getHelperFields().getOrgunitText();
	}

	@Transient
	public UcValueInteger getDeadlineConfirmState() {
		return getHelperFields().getDeadlineConfirmState();
	}

	// Only forwards to the superclass; the @PrePersist annotation makes JPA invoke it before the
	// entity is first stored.
	@PrePersist
	@Override
	public void prePersist() {
		super.prePersist();
	}

	@PostLoad
	@Override
	public void postLoad() throws UCatalogException {
		// The superclass load handling runs first, and then the container type is fixed to "all",
		// one of the names declared in the class's data container annotation.
		super.postLoad();
		setDataContainerType("all");
	}

	@Override
	public void fillRelationalColumnValues() {
		// The superclass fill runs first. The typed fields are then cast one by one in this order,
		// so if a value has an unexpected class, the fields assigned before it keep their new
		// values and the ones after it are left as they were.
		try {
			super.fillRelationalColumnValues();
			esppNumber = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_ESPPNUMBER);
			shortDescription = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_SHORTDESCRIPTION);
			description = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_DESCRIPTION);
			orgunit = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT);
			responsibleUser = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSER);
			responsibleUserEmail = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL);
			responsibleUserPhone = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE);
			type = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_TYPE);
			state = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_STATE);
			incident = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_INCIDENT);
			opentime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_OPENTIME);
			closuretime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_CLOSURETIME);
			timeActualStart = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALSTART);
			timeActualEnd = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALEND);
			deadlinetime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_DEADLINETIME);
			files = (UcValueArray) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_FILES);
			esppLog = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_ESPPLOG);
			griib = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_GRIIB);
			solution = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_SOLUTION);
			protocol = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENTPHASE_PROTOCOL);
		} catch (ClassCastException ccexc) {
			// values of an unexpected type: let the business data handler post-process the loaded object
			try {
				// On a cast failure the whole object is handed to
				// BusinessDataHandler.postLoadUcObject with a null second argument. A checked
				// UCatalogException from it is wrapped in a RuntimeException because this override
				// declares no checked exceptions.
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				throw new RuntimeException(ucexc);
			}
		}
	}

	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {
		// Only the FILES value type is handled; any other name is ignored. For FILES, newValue
		// must be a non-null UcValueArray, because it is cast and its id is read right away.
		if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_FILES)) {
			// Replacing the array and its id together keeps the FILES column, written from
			// filesValueArrayId, pointing at the array now held in files.
			files = (UcValueArray) newValue;
			setFilesValueArrayId(files.getId());
		}
	}

	// Requires files to be non-null, since its id is read without a check.
	@Override
	public void refreshGridIrrelevantIds() {
		// keep the FILES column in sync with the current files array
		setFilesValueArrayId(files.getId());
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public Set<String> getGridIrrelevantIds() {
		// Builds a new set on each call: it holds the file array id when one is recorded,
		// otherwise it is empty. Callers may modify the result without affecting the entity.
		Set<String> gridIrrelevantIds = new HashSet<String>();
		if (filesValueArrayId != null) {
			gridIrrelevantIds.add(filesValueArrayId);
		}
		return gridIrrelevantIds;
	}

	// Set with names of all grid-irrelevant value types
	private static Set<String> gridIrrelevantValueTypeNames = new HashSet<String>(1);
	static {
		gridIrrelevantValueTypeNames.add(VALUETYPE_NAME_INCIDENTPHASE_FILES);
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public Set<String> getGridIrrelevantValueTypeNames() {
		// Returns the shared static set itself, which holds the FILES value type name. Every
		// instance hands out this same set.
		return gridIrrelevantValueTypeNames;
	}

	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		// The superclass refresh runs first so that fillRelationalColumnValues reads the refreshed
		// values; calling them in the reverse order would leave the typed fields stale.
		super.refreshRelationalColumnValues(entityManager);
		fillRelationalColumnValues();
	}

	@Override
	public boolean equals(Object object) {
		// Equality is true only for another UibIncidentPhase that the superclass also considers
		// equal. No field of this class is compared, and any other type, including null, gives
		// false.
		if (object instanceof UibIncidentPhase) {
			if (false == super.equals((UibIncidentPhase) object))
				return false;
		} else {
			return false;
		}
		return true;
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public String getDataContainerType() {
		// A plain in-memory field marked @Transient, so it is not stored; postLoad sets it to
		// "all" after each load.
		return dataContainerType;
	}

	@Override
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public List<UcValue> getRelationalReferencedValues() {
		// Returns a new list holding the file array when it is present, otherwise an empty list.
		List<UcValue> relationalReferencedValues = new ArrayList<UcValue>();
		if (files != null) {
			relationalReferencedValues.add(files);
		}
		return relationalReferencedValues;
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public List<String> getRelationalReferencedValueTypeNames() {
		return relationalReferencedValueTypeNames;
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public String getTableName() {
		// Same table name that the @Table annotation maps.
		return CLASS_RELATIONAL_TABLE_NAME;
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public String getSqlColumnName(String valueTypeName) {
		// Translates a value type name into its physical column through a chain of equals checks,
		// e.g. "Type_IncidentPhase_Orgunit" gives "ORGUNIT". Names not listed, including the FILES
		// type, give null, and valueTypeName must not be null because equals is called on it.
		String sqlColumnName = null;
		if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_ESPPNUMBER)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_ESPPNUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_DESCRIPTION)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_DESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_SHORTDESCRIPTION)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_SHORTDESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_ORGUNIT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSER)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_TYPE)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_TYPE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_STATE)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_STATE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_INCIDENT)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_INCIDENT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_OPENTIME)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_OPENTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_CLOSURETIME)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_CLOSURETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALSTART)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALSTART;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALEND)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALEND;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_DEADLINETIME)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_DEADLINETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_ESPPLOG)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_ESPPLOG;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_GRIIB)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_GRIIB;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_SOLUTION)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_SOLUTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_PROTOCOL)) {
			sqlColumnName = CLASS_RELATIONAL_COLUMN_NAME_INCIDENTPHASE_PROTOCOL;
		}
		return sqlColumnName;
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_INCIDENTPHASE;
	}

	@Override
	@Transient
	@UcXmlTransientAnnotation
	public String getEjbColumnName(String valueTypeName) {
		// Same lookup as getSqlColumnName, but it returns the entity property name, e.g.
		// "Type_IncidentPhase_State" gives "stateValue". Names not listed, including FILES, give
		// null, and a null name throws.
		String ejbColumnName = null;
		if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_ESPPNUMBER)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_ESPPNUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_SHORTDESCRIPTION)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_SHORTDESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_DESCRIPTION)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_DESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_ORGUNIT)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_ORGUNIT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSER)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSEREMAIL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_RESPONSIBLEUSERPHONE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_TYPE)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_TYPE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_STATE)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_STATE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_INCIDENT)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_INCIDENT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_OPENTIME)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_OPENTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_CLOSURETIME)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_CLOSURETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALSTART)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALSTART;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_TIMEACTUALEND)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_TIMEACTUALEND;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_DEADLINETIME)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_DEADLINETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_ESPPLOG)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_ESPPLOG;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_GRIIB)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_GRIIB;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_SOLUTION)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_SOLUTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENTPHASE_PROTOCOL)) {
			ejbColumnName = CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENTPHASE_PROTOCOL;
		}
		return ejbColumnName;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The superclass performs the copy. The helper is then replaced with one cloned for the
		// copy, so the copy does not keep this object's helper reference.
		UibIncidentPhase incident = (UibIncidentPhase) super.clone();
		// When this object never built a helper, nothing is cloned, and the copy builds its own
		// helper on first use through getHelperFields.
		if (helperFields != null) {
			incident.helperFields = (UibIncidentPhaseHelperFields<UibIncidentPhase>) helperFields.clone(incident);
		}
		return incident;
	}

	// not allowed!
	@Transient
	@UcXmlTransientAnnotation
	public UcObject getOriginalObject() throws UCatalogException {
		// Always throws UCatalogException with ERROR_ILLEGAL_USAGE, so this object type never
		// hands out an original object through this accessor.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	// not allowed!
	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		// Always throws the same illegal-usage error; the argument is never stored.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	// this is only for internal helper methods which can be used by several object types:
	@Transient
	@UcXmlTransientAnnotation
	private UibIncidentPhaseHelperFields<UibIncidentPhase> getHelperFields() {
		// Creates the helper on the first call, bound to this instance, and returns that same
		// instance on every later call.
		if (helperFields == null) {
			helperFields = new UibIncidentPhaseHelperFields<UibIncidentPhase>(this);
		}
		return this.helperFields;
	}

	// member fields
	private UcValueText esppNumber;
	// List value; getStateValue persists only the index of its first item.
	private UcValueList state;
	private UcValueText shortDescription; // shortDescription
	private UcValueText description; // description
	private UcValueDateTime deadlinetime;
	private UcValueList orgunit; // target unit
	private UcValueText griib;
	// The responsible user's name, email and phone are three separate text values, each in its own
	// column.
	private UcValueText responsibleUser;
	private UcValueText responsibleUserEmail; // responsible user email
	private UcValueText responsibleUserPhone; // responsible user phone
	private UcValueText solution;
	private UcValueText protocol;
	// Open, closure, actual start, actual end and deadline times are stored as Date columns taken
	// from these value objects.
	private UcValueDateTime opentime;
	private UcValueDateTime closuretime;
	private UcValueDateTime timeActualStart;
	private UcValueDateTime timeActualEnd;
	private UcValueText esppLog;
	// Kept equal to files.getId() whenever replaceRelationalColumnValue or
	// refreshGridIrrelevantIds runs.
	private String filesValueArrayId; // non-transient! (stored in column FILES)
	// Read by fillRelationalColumnValues under the FILES value type name. Its id is the only part
	// that is stored in this table.
	private UcValueArray files;
	private UcValueList type; // incident type
	// Persisted as the referenced object's id through getIncidentValue.
	private UcValueObject incident; // reference to incident

	// Package-visible and filled on first use by getHelperFields. clone gives the copy its own
	// helper.
	UibIncidentPhaseHelperFields<UibIncidentPhase> helperFields; // for helper methods
	// Not mapped to a column. It holds the container type name that postLoad sets to "all".
	private String dataContainerType;

}
