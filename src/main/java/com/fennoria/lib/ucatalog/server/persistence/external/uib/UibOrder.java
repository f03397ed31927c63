/*
 * Maps an order record onto the relational table UIB_IORDER as a JPA entity that extends UcObject
 * and joins to its parent row on OBJECTID. Each column is exposed twice. An @Column getter reads a
 * plain value (text, date, list index, object id or array id) out of a typed UcValue field. An
 * @Transient getter hands out the UcValue itself. Setters send values into the superclass's store
 * keyed by value type name, and fillRelationalColumnValues copies that store back into the typed
 * fields, so the two must be kept in step after loads and refreshes. Derived fields such as timing
 * levels, incident data and the file live in a lazily created UibOrderHelperFields, and the static
 * lookup methods translate value type names into SQL column names and JPA property names.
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
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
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
 * Declares named views, each a comma-separated list of value type names; postLoad selects the
 * "all" view (Name and Area), and empty entries such as "tree=" list no value types at all.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
		"all=Type_Order_Name,Type_Order_Area",
		"presentation=Type_Order_Name",
		"tree=",
		"detail=Type_Order_Name,Type_Order_Area,Type_Order_Startdatetime,Type_Order_Enddatetime,Type_Order_State,Type_Order_Responsible,Type_Order_AutoRegister",
		"grid=Type_Order_Name,Type_Order_Area,Type_Order_State,Type_Order_Startdatetime,Type_Order_Enddatetime,Type_Order_AutoRegister",
		"export=",
		"criteria=Type_Order_Name,Type_Order_IsTemplate,Type_Order_State,Type_Order_IsDelayed",
		"report=",
})
@Entity
@Table(name = UibOrder.CLASS_RELATIONAL_TABLE_NAME_ORDER)
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
public class UibOrder extends UcObject implements IObject, IUcRelationalObject {

	private static final long serialVersionUID = 1L;

	public final static String CLASS_NAME = "Class_Order";

	/*
	 * Database table
	 */
	protected final static String CLASS_RELATIONAL_TABLE_NAME_ORDER = "UIB_IORDER";
	// SQL column names of UIB_IORDER; each one is returned by getSqlColumnName for its value type
	// name and used in the @Column annotation of the matching getter.
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_NAME = "NAME";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_AREA = "AREA";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_ORGUNITS = "ORGUNITS";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_STARTDATETIME = "STARTDATETIME";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_ENDDATETIME = "ENDDATETIME";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_STATE = "STATE";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_FILES = "FILES";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_WORKGROUP = "WORKGROUP";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_RESPONSIBLE = "RESPONSIBLE";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_GRIIBID = "GRIIBID";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_ISREADY = "ISREADY";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_CATEGORY = "CATEGORY";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_TIMINGS = "TIMINGS";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_PROTOCOL = "PROTOCOL";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_INCIDENTRULESTEXT = "INCIDENTRULESTEXT";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_INCIDENTRULES = "INCIDENTRULES";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_AUTOREGISTER = "AUTOREGISTER";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_RESPONSIBLEDESIGNATION = "RESPONSIBLEDESIGNATION";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_GRIIBMAINUSERDESIGNATION = "GRIIBMAINUSERDESIGNATION";
	protected final static String CLASS_RELATIONAL_COLUMN_NAME_ORDER_MAINORDERID = "MAINORDERID";

	/*
	 * EJB implementation
	 */
	protected final static String CLASS_RELATIONAL_EJB_NAME_ORDER = "UibOrder";
	// These equal the JPA property names derived from the @Column getters (getNameValue gives
	// nameValue, getFilesArrayId gives filesArrayId), so renaming a getter means changing its
	// constant here too; getEjbColumnName returns them per value type name.
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_NAME = "nameValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_AREA = "areaValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_ORGUNITS = "orgunitsArrayId";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_STARTDATETIME = "startdatetimeValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_ENDDATETIME = "enddatetimeValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_STATE = "stateValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_FILES = "filesArrayId";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_WORKGROUP = "workgroupArrayId";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_RESPONSIBLE = "responsibleValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_GRIIBID = "griibIdValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_ISREADY = "isReadyValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_CATEGORY = "categoryValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_TIMINGS = "timingsArrayId";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_PROTOCOL = "protocolValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_INCIDENTRULESTEXT = "incidentRulesTextValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_INCIDENTRULES = "incidentRulesArrayId";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_AUTOREGISTER = "autoRegisterValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_RESPONSIBLEDESIGNATION = "responsibleDesignationValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_GRIIBMAINUSERDESIGNATION = "griibMainUserDesignationValue";
	protected final static String CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_MAINORDERID = "mainOrderIdValue";

	/*
	 * ValueType names
	 */
	// valueTypeName
	public final static String VT_NAME = "Type_Order_Name";
	// Value type names are the keys under which setters store values in the superclass and under
	// which fillRelationalColumnValues, getSqlColumnName and getEjbColumnName look them up, so a
	// new column needs an entry in all four places.
	public final static String VT_AREA = "Type_Order_Area";
	public final static String VT_ORGUNITS = "Type_Order_Orgunits";
	public final static String VT_STARTDATETIME = "Type_Order_Startdatetime";
	public final static String VT_ENDDATETIME = "Type_Order_Enddatetime";
	public final static String VT_STATE = "Type_Order_State";
	public final static String VT_FILES = "Type_Order_Files";
	public final static String VT_WORKGROUP = "Type_Order_Workgroup";
	public final static String VT_RESPONSIBLE = "Type_Order_Responsible";
	public final static String VT_GRIIBID = "Type_Order_GriibId";
	public final static String VT_ISREADY = "Type_Order_IsReady";
	public final static String VT_CATEGORY = "Type_Order_Category";
	public final static String VT_TIMINGS = "Type_Order_Timings";
	public final static String VT_PROTOCOL = "Type_Order_Protocol";
	public final static String VT_INCIDENTRULESTEXT = "Type_Order_IncidentRulesText";
	public final static String VT_INCIDENTRULES = "Type_Order_IncidentRules";
	public final static String VT_AUTOREGISTER = "Type_Order_AutoRegister";
	public final static String VT_RESPONSIBLEDESIGNATION = "Type_Order_ResponsibleDesignation";
	public final static String VT_GRIIBMAINUSERDESIGNATION = "Type_Order_GriibMainUserDesignation";
	public final static String VT_MAINORDERID = "Type_Order_MainOrderId";

	// lists of ValueType names
	protected final static List<String> relationalReferencedValueTypeNames = new ArrayList<String>(2);

	// Holds the three array-valued types (files, timings, incident rules) whose ids
	// getGridIrrelevantIds collects; filled once in the static block and returned by reference.
	private static Set<String> gridIrrelevantValueTypeNames;
	
	// static constructor for static class attributes
	static {
		// The list is sized for exactly these two entries, category and state;
		// getRelationalReferencedValueTypeNames returns this same list instance.
		UibOrder.relationalReferencedValueTypeNames.add(UibOrder.VT_CATEGORY);
		UibOrder.relationalReferencedValueTypeNames.add(UibOrder.VT_STATE);
		
		// Capacity three matches the three names added next.
		UibOrder.gridIrrelevantValueTypeNames = new HashSet<String>(3);
		UibOrder.gridIrrelevantValueTypeNames.add(VT_FILES);
		UibOrder.gridIrrelevantValueTypeNames.add(VT_TIMINGS);
		UibOrder.gridIrrelevantValueTypeNames.add(VT_INCIDENTRULES);
	}

	// values of predefined state field  
	public static final int FIELD_State_Ready = 0;
	// These are list item indexes as stored in the STATE column: startOrder writes InProgress (1),
	// and getStateValue yields one of them or -1 when no state is set.
	public static final int FIELD_State_InProgress = 1;
	public static final int FIELD_State_Finished = 2;
	
	/*
	 * primary db columns
	 */
	private UcValueText name;
	// Each UcValue field caches the typed value for one column; it is set only in
	// fillRelationalColumnValues or replaceRelationalColumnValue, and the @Column getters read
	// from it.
	private UcValueText area;
	// For array-valued columns only the array's id string is persisted; the id field and the array
	// object next to it are kept in step by replaceRelationalColumnValue and
	// refreshGridIrrelevantIds.
	private String orgunitsArrayId;
	private UcValueArray orgunits;
	private UcValueDateTime startdatetime;
	private UcValueDateTime enddatetime;
	private UcValueList state;
	private String filesArrayId;
	private UcValueArray files;
	private String workgroupArrayId;
	private UcValueArray workgroup;
	private UcValueObject responsible;
	private UcValueObject griibId;
	private UcValueObject mainOrderId;
	private UcValueBoolean isReady;
	private UcValueList category;
	private UcValueText responsibleDesignation;
	private UcValueText griibMainUserDesignation;
	private UcValueText protocol;
	private String timingsArrayId;
	private UcValueArray timings;	
	private UcValueArray incidentRules;
	private UcValueText incidentRulesText;
	private UcValueText autoRegister;
	private String incidentRulesArrayId;

	/*
	 * helper fields
	 */
	private String dataContainerType;
    // Package-private and null until getHelperFields creates it on first use; clone gives the copy
    // its own helper bound to the copy.
    UibOrderHelperFields<UibOrder> helperFields = null;

	/*
	 * Getter for primary db columns.
	 */
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_NAME)
	public String getNameValue() {
		// Returns null when no name value was ever filled, which JPA writes as a null NAME column.
		return (name != null) ? name.getText() : null;
	}

	// Stores the value in the superclass under VT_NAME instead of assigning the name field; the
	// field catches up only when fillRelationalColumnValues runs again.
	protected void setNameValue(String name) {
		addRelationalColumnValue(UibOrder.VT_NAME, name);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_AREA)
	public String getAreaValue() {
		return (area != null) ? area.getText() : null;
	}

	protected void setAreaValue(String area) {
		addRelationalColumnValue(UibOrder.VT_AREA, area);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_ORGUNITS)
	public String getOrgunitsArrayId() {
		return orgunitsArrayId;
	}

	protected void setOrgunitsArrayId(String orgunitsArrayId) {
		// Unlike the scalar setters, array id setters assign the field directly, because the array
		// itself is tracked in a separate UcValueArray field.
		this.orgunitsArrayId = orgunitsArrayId;
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_STARTDATETIME)
	public Date getStartdatetimeValue() {
		// Unwraps the date from the UcValueDateTime, giving null for a missing value so the column
		// stays empty.
		return (startdatetime != null) ? startdatetime.getValue() : null;
	}

	protected void setStartdatetimeValue(Date startdatetime) {
		addRelationalColumnValue(UibOrder.VT_STARTDATETIME, startdatetime);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_ENDDATETIME)
	public Date getEnddatetimeValue() {
		return (enddatetime != null) ? enddatetime.getValue() : null;
	}

	protected void setEnddatetimeValue(Date enddatetime) {
		addRelationalColumnValue(UibOrder.VT_ENDDATETIME, enddatetime);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_STATE)
	public int getStateValue() {
		// Reads the index of the first item of the list: no state, a null item collection or an
		// empty one all give -1; a list holding the item with index 2 gives 2
		// (FIELD_State_Finished). With several items, "first" follows the collection's iteration
		// order.
		return (state == null || state.getListItems() == null || state.getListItems().isEmpty()) ? -1 : ((UcListItem) state.getListItems().toArray()[0]).getIndex();
	}

	protected void setStateValue(int state) {
		// The int index is passed on as is; fillRelationalColumnValues later exposes it again as a
		// UcValueList.
		addRelationalColumnValue(UibOrder.VT_STATE, state);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_FILES)
	public String getFilesArrayId() {
		return filesArrayId;
	}

	protected void setFilesArrayId(String filesArrayId) {
		this.filesArrayId = filesArrayId;
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_WORKGROUP)
	public String getWorkgroupArrayId() {
		return workgroupArrayId;
	}

	protected void setWorkgroupArrayId(String workgroupArrayId) {
		this.workgroupArrayId = workgroupArrayId;
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_RESPONSIBLE)
	public String getResponsibleValue() {
		// Persists only the object id of the referenced user, not the object; getResponsible
		// returns the full UcValueObject.
		return (responsible != null) ? responsible.getObjectId() : null;
	}

	protected void setResponsibleValue(String responsible) {
		addRelationalColumnValue(UibOrder.VT_RESPONSIBLE, responsible);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_RESPONSIBLEDESIGNATION)
	public String getResponsibleDesignationValue() {
		return (responsibleDesignation != null) ? responsibleDesignation.getText() : null;
	}

	protected void setResponsibleDesignationValue(String responsibleDesignation) {
		addRelationalColumnValue(UibOrder.VT_RESPONSIBLEDESIGNATION, responsibleDesignation);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_GRIIBMAINUSERDESIGNATION)
	public String getGriibMainUserDesignationValue() {
		return (griibMainUserDesignation != null) ? griibMainUserDesignation.getText() : null;
	}

	protected void setGriibMainUserDesignationValue(String griibMainUserDesignation) {
		addRelationalColumnValue(UibOrder.VT_GRIIBMAINUSERDESIGNATION, griibMainUserDesignation);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_GRIIBID)
	public String getGriibIdValue() {
		// Like responsible, the GRIIBID column holds just the referenced object's id, or null when
		// unset.
		return (griibId != null) ? griibId.getObjectId() : null;
	}

	protected void setGriibIdValue(String griibId) {
		addRelationalColumnValue(UibOrder.VT_GRIIBID, griibId);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_MAINORDERID)
	public String getMainOrderIdValue() {
		// MAINORDERID likewise holds only an object id, taken from the UcValueObject field.
		return (mainOrderId != null) ? mainOrderId.getObjectId() : null;
	}

	protected void setMainOrderIdValue(String mainOrderId) {
		addRelationalColumnValue(UibOrder.VT_MAINORDERID, mainOrderId);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_ISREADY)
	public boolean getIsReadyValue() {
		// A missing value is reported as false, so this primitive getter never yields null and the
		// ISREADY column is always written as true or false.
		return (isReady != null) ? isReady.getValue() : false;
	}

	protected void setIsReadyValue(Boolean isReady) {
		// Takes a boxed Boolean, so a null can be handed to the superclass store even though the
		// getter reports false for it.
		addRelationalColumnValue(UibOrder.VT_ISREADY, isReady);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_CATEGORY)
	public int getCategoryValue() {
		// Same rule as getStateValue: -1 when no category item is set, otherwise the index of the
		// first list item.
		return (category == null || category.getListItems() == null || category.getListItems().isEmpty()) ? -1 : ((UcListItem) category.getListItems().toArray()[0]).getIndex();
	}

	protected void setCategoryValue(int category) {
		addRelationalColumnValue(UibOrder.VT_CATEGORY, category);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_TIMINGS)
	public String getTimingsArrayId() {
		return timingsArrayId;
	}

	protected void setTimingsArrayId(String timingsArrayId) {
		this.timingsArrayId = timingsArrayId;
	}

	// @Lob together with Hibernate's TextType maps the protocol to a large text column instead of
	// a length-limited string.
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_PROTOCOL)
	public String getProtocolValue() {
		return (protocol != null) ? protocol.getText() : null;
	}

	protected void setProtocolValue(String protocol) {
		addRelationalColumnValue(UibOrder.VT_PROTOCOL, protocol);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_INCIDENTRULESTEXT)
	public String getIncidentRulesTextValue() {
		return (incidentRulesText != null) ? incidentRulesText.getText() : null;
	}
	
	protected void setIncidentRulesTextValue(String incidentRulesText) {
		addRelationalColumnValue(UibOrder.VT_INCIDENTRULESTEXT, incidentRulesText);
	}


	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_INCIDENTRULES)
	public String getIncidentRulesArrayId() {
		return incidentRulesArrayId;
	}

	protected void setIncidentRulesArrayId(String incidentRulesArrayId) {
		this.incidentRulesArrayId = incidentRulesArrayId;
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_ORDER_AUTOREGISTER)
	public String getAutoRegisterValue() {
		// AUTOREGISTER is persisted as text from a UcValueText, not as a boolean.
		return (autoRegister != null) ? autoRegister.getText() : null;
	}

	protected void setAutoRegisterValue(String autoRegister) {
		addRelationalColumnValue(UibOrder.VT_AUTOREGISTER, autoRegister);
	}

	/*
	 * Getter for primary object variables 
	 */
	@Transient
	public UcValueText getName() {
		// Marked @Transient so JPA does not map these object getters as extra properties; each
		// returns the cached field itself, which may be null before fillRelationalColumnValues has
		// run.
		return name;
	}

	@Transient
	public UcValueText getArea() {
		return area;
	}

	@Transient
	public UcValueText getProtocol() {
		return protocol;
	}

	@Transient
	public UcValueArray getOrgunits() {
		return orgunits;
	}

	@Transient
	public UcValueDateTime getStartdatetime() {
		return startdatetime;
	}

	@Transient
	public UcValueDateTime getEnddatetime() {
		return enddatetime;
	}

	@Transient
	public UcValueList getState() {
		return state;
	}

	@Transient
	public UcValueArray getFiles() {
		return files;
	}

	@Transient
	public UcValueArray getWorkgroup() {
		return workgroup;
	}

	@Transient
	public UcValueObject getResponsible() {
		return responsible;
	}

	@Transient
	public UcValueText getResponsibleDesignation() {
		return responsibleDesignation;
	}

	@Transient
	public UcValueText getGriibMainUserDesignation() {
		return griibMainUserDesignation;
	}

	@Transient
	public UcValueObject getGriibId() {
		return griibId;
	}

	@Transient
	public UcValueObject getMainOrderId() {
		return mainOrderId;
	}

	@Transient
	public UcValueArray getIncidentRules() {
		return incidentRules;
	}

	@Transient
	public UcValueText getIncidentRulesText() {
		return incidentRulesText;
	}

	@Transient
	public UcValueText getAutoRegister() {
		return autoRegister;
	}

	@Transient
	public UcValueArray getTimings() {
		return timings;
	}

	/*
	 * Getter of helper fields of order
	 */
	@Transient
	public UcValueObject getIncident() {
		// Helper field getters all delegate to getHelperFields, so the first call of any of them
		// creates the helper for this order.
		return getHelperFields().getIncident();
	}

	@Transient
	public UcValueBoolean getIsDelayed() {
		return getHelperFields().getIsDelayed();
	}

	@Transient
	public UcValueBoolean getSeparateAutoRegistration() {
		return getHelperFields().getSeparateAutoRegistration();
	}

	@Transient
	public UcValueBoolean getIsNotTemplate() {
		return getHelperFields().getIsNotTemplate();
	}

	@Transient
	public UcValueText getTimingDescription() {
		return getHelperFields().getTimingDescription();
	}

	@Transient
	public UcValueText getRegisterIncidentDescription() {
		return getHelperFields().getRegisterIncidentDescription();
	}

	@Transient
	public UcValueText getCloseIncidentDescription() {
		return getHelperFields().getCloseIncidentDescription();
	}

	@Transient
	public UcValueInteger getTimingLow() {
		return getHelperFields().getTimingLow();
	}

	@Transient
	public UcValueInteger getTimingMedium() {
		return getHelperFields().getTimingMedium();
	}

	@Transient
	public UcValueInteger getTimingHigh() {
		return getHelperFields().getTimingHigh();
	}

	@Transient
	public UcValueInteger getTimingCritical() {
		return getHelperFields().getTimingCritical();
	}

	// Delegates to the helper; what counts as a file is decided there.
	@Transient
	public boolean isFile() {
		return getHelperFields().isFile();
	}

	@Transient
	public UcValueFile getFile() {
		return getHelperFields().getFile();
	}

	public void deleteFile() {
		// Delegates to the helper, which creates itself first if it did not yet exist.
		getHelperFields().deleteFile();
	}

	/*
	 * Get user list for responsible
	 */
	@Transient
	public UcValueList getResponsibleList() {
		// The overload with a user list passes the given users to the helper; this one leaves the
		// choice of users to the helper.
		return getHelperFields().getResponsibleList();
	}

	@Transient
	public UcValueList getResponsibleList(List<UcObject> users) {
		return getHelperFields().getResponsibleList(users);
	}

	@Transient
	public UcValueText getComment() {
		return getHelperFields().getComment();
	}

	@Transient
	public Set<String> getIncidentRuleIds() {
		// Delegates to the helper like the other helper getters; the order's own incidentRules
		// array is not read here.
		return getHelperFields().getIncidentRuleIds();
	}

	@Transient
	public UcValueList getIncidentRulesList(List<UibIncidentRule> incidentRules) {
		// The overload with a rule list hands the given rules to the helper; the one without
		// arguments lets the helper decide.
		return getHelperFields().getIncidentRulesList(incidentRules);
	}

	@Transient
	public UcValueList getIncidentRulesList() {
		return getHelperFields().getIncidentRulesList();
	}

	@Transient
	public UcValueDate getIncidentDateFrom() {
		return getHelperFields().getIncidentDateFrom();
	}

	@Transient
	public UcValueDate getIncidentDateTo() {
		return getHelperFields().getIncidentDateTo();
	}

	@Transient
	public UcValueList getAutoRegistrationState() {
		return getHelperFields().getAutoRegistrationState();
	}

	@Transient
	public UcValueBoolean getIsReady() {
		// Unlike getIsReadyValue, this returns the raw field, which can be null.
		return isReady;
	}

	@Transient
	public UcValueList getCategory() {
		return category;
	}

	/*
	 * Pre persist, post load and refresh database interaction operations
	 */
	@Override
	@PrePersist
	public void prePersist() {
		// Only forwards to UcObject; the @PrePersist annotation makes JPA call it before the row
		// is inserted.
		super.prePersist();
	}

	/* (non-Javadoc)
	 * @see com.fennoria.lib.ucatalog.server.persistence.UcObject#postLoad()
	 */
	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		// The superclass load runs first, then the "all" view from the class annotation is
		// selected for every loaded order.
		super.postLoad();
		setDataContainerType("all");
	}

	/**
	 * starts the order
	 */
	public void startOrder() {
		// Writes the state through setStateValue, which routes it through the value store; nothing
		// is persisted here and the end datetime is left unchanged.
		setStateValue(FIELD_State_InProgress);
		// The start time is the current time when the call is made.
		Date now = new Date();
		setStartdatetimeValue(now);
	}


	@Override
	public void fillRelationalColumnValues() {
		try {
			// The superclass must fill its value store first, because each line below reads from
			// it by value type name.
			super.fillRelationalColumnValues();
			// Each cast must match the UcValue subclass the store holds for that name; a mismatch
			// throws ClassCastException, leaving the fields assigned so far with their new values
			// and the rest unchanged.
			name = (UcValueText) getRelationalColumnValue(VT_NAME);
			area = (UcValueText) getRelationalColumnValue(VT_AREA);
			startdatetime = (UcValueDateTime) getRelationalColumnValue(VT_STARTDATETIME);
			enddatetime = (UcValueDateTime) getRelationalColumnValue(VT_ENDDATETIME);
			state = (UcValueList) getRelationalColumnValue(VT_STATE);
			files = (UcValueArray) getRelationalColumnValue(VT_FILES);
			responsible = (UcValueObject) getRelationalColumnValue(VT_RESPONSIBLE);
			responsibleDesignation = (UcValueText) getRelationalColumnValue(VT_RESPONSIBLEDESIGNATION);
			griibMainUserDesignation = (UcValueText) getRelationalColumnValue(VT_GRIIBMAINUSERDESIGNATION);
			griibId = (UcValueObject) getRelationalColumnValue(VT_GRIIBID);
			mainOrderId = (UcValueObject) getRelationalColumnValue(VT_MAINORDERID);
			isReady = (UcValueBoolean ) getRelationalColumnValue(VT_ISREADY);
			category = (UcValueList) getRelationalColumnValue(VT_CATEGORY);
			timings = (UcValueArray) getRelationalColumnValue(VT_TIMINGS);
			protocol = (UcValueText) getRelationalColumnValue(VT_PROTOCOL);
			incidentRules = (UcValueArray) getRelationalColumnValue(VT_INCIDENTRULES);
			incidentRulesText = (UcValueText) getRelationalColumnValue(VT_INCIDENTRULESTEXT);
			autoRegister = (UcValueText)getRelationalColumnValue(VT_AUTOREGISTER);
		} catch (ClassCastException ccexc) {
			// stale value types: reload the object through the business data handler
			try {
				// Passing the order to the business data handler reloads it; a UCatalogException
				// is wrapped in a RuntimeException because this overriding method declares no
				// checked exceptions.
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				throw new RuntimeException(ucexc);
			}
		}
	}

	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {
		// Only the three array-valued types are handled; any other name is ignored. The new value
		// must be a non-null UcValueArray, as its id is read immediately.
		if (relationalColumnValueTypeName.equals(VT_FILES)) {
			files = (UcValueArray) newValue;
			// Copying the array's id keeps the FILES column pointing at the array object that was
			// just set.
			setFilesArrayId(files.getId());
		} else if (relationalColumnValueTypeName.equals(VT_TIMINGS)) {
			timings = (UcValueArray) newValue;
			setTimingsArrayId(timings.getId());
		} else if (relationalColumnValueTypeName.equals(VT_INCIDENTRULES)) {
			incidentRules = (UcValueArray) newValue;
			setIncidentRulesArrayId(incidentRules.getId());
		}
	}

	@Override
	public void refreshGridIrrelevantIds() {
		// Copies the current ids of all three arrays into their columns, so files, timings and
		// incidentRules must all be set before this is called.
		setFilesArrayId(files.getId());		
		setTimingsArrayId(timings.getId());		
		setIncidentRulesArrayId(incidentRules.getId());		
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantIds() {
		// A new set is built on each call, and null ids are left out, so an order with no arrays
		// yields an empty set.
		Set<String> gridIrrelevantIds = new HashSet<String>();
		if (filesArrayId != null)
			gridIrrelevantIds.add(filesArrayId);
		if (timingsArrayId != null)
			gridIrrelevantIds.add(timingsArrayId);
		if (incidentRulesArrayId != null)
			gridIrrelevantIds.add(incidentRulesArrayId);
		return gridIrrelevantIds;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantValueTypeNames() {
		// Returns the shared static set, not a copy.
		return UibOrder.gridIrrelevantValueTypeNames;
	}

	/* (non-Javadoc)
	 * @see com.fennoria.lib.ucatalog.server.persistence.UcObject#refreshRelationalColumnValues(javax.persistence.EntityManager)
	 */
	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		// After the superclass reloads its value store through the entity manager, the typed
		// fields are filled again so the getters see the reloaded values.
		super.refreshRelationalColumnValues(entityManager);
		fillRelationalColumnValues();
	}

	@Override
	public boolean equals(Object object) {
		// Any object that is not a UibOrder is unequal; for orders the result is whatever
		// UcObject.equals decides, since no order field is compared here.
		if (object instanceof UibOrder) {
			if (! super.equals(object)) return false;
		} else
			return false;
		return true;
	}

	/*
	 * Getter and setter methods
	 */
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

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues() {
		// Builds a new list in the fixed order files, timings, incident rules, leaving out any
		// that are null.
		List<UcValue> relationalReferencedValues = new ArrayList<UcValue>();
		if (files != null)
			relationalReferencedValues.add(files);
		if (timings != null)
			relationalReferencedValues.add(timings);
		if (incidentRules != null)
			relationalReferencedValues.add(incidentRules);
		return relationalReferencedValues;
	}
	
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public List<String> getRelationalReferencedValueTypeNames() {
		// Returns the shared static list holding category and state.
		return UibOrder.relationalReferencedValueTypeNames;
	}
	
	@Override
	@Transient
	public String getPresentationString() {
		// Shows the order by its name text, so name must be set when this is called.
		return getName().getText();
	}
	
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName() {
		return CLASS_RELATIONAL_TABLE_NAME_ORDER;
	}
	
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName(String valueTypeName) {
		// valueTypeName must not be null, since equals is called on it; a name with no column
		// here, such as a helper field type, gives null.
		if (valueTypeName.equals(VT_NAME)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_NAME;
		} else if (valueTypeName.equals(VT_AREA)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_AREA;
		} else if (valueTypeName.equals(VT_ORGUNITS)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_ORGUNITS;
		} else if (valueTypeName.equals(VT_STARTDATETIME)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_STARTDATETIME;
		} else if (valueTypeName.equals(VT_ENDDATETIME)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_ENDDATETIME;
		} else if (valueTypeName.equals(VT_STATE)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_STATE;
		} else if (valueTypeName.equals(VT_FILES)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_FILES;
		} else if (valueTypeName.equals(VT_WORKGROUP)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_WORKGROUP;
		} else if (valueTypeName.equals(VT_RESPONSIBLE)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_RESPONSIBLE;
		} else if (valueTypeName.equals(VT_RESPONSIBLEDESIGNATION)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_RESPONSIBLEDESIGNATION;
		} else if (valueTypeName.equals(VT_GRIIBMAINUSERDESIGNATION)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_GRIIBMAINUSERDESIGNATION;
		} else if (valueTypeName.equals(VT_GRIIBID)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_GRIIBID;
		} else if (valueTypeName.equals(VT_MAINORDERID)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_MAINORDERID;
		} else if (valueTypeName.equals(VT_ISREADY)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_ISREADY;
		} else if (valueTypeName.equals(VT_CATEGORY)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_CATEGORY;
		} else if (valueTypeName.equals(VT_TIMINGS)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_TIMINGS;
		} else if (valueTypeName.equals(VT_PROTOCOL)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_PROTOCOL;
		} else if (valueTypeName.equals(VT_INCIDENTRULES)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_INCIDENTRULES;
		} else if (valueTypeName.equals(VT_INCIDENTRULESTEXT)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_INCIDENTRULESTEXT;
		} else if (valueTypeName.equals(VT_AUTOREGISTER)) {
			return CLASS_RELATIONAL_COLUMN_NAME_ORDER_AUTOREGISTER;
		} else
			return null;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_ORDER;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName(String valueTypeName) {
		// Checks the same value type names in the same order as getSqlColumnName and likewise
		// returns null for any other name.
		if (valueTypeName.equals(VT_NAME)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_NAME;
		} else if (valueTypeName.equals(VT_AREA)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_AREA;
		} else if (valueTypeName.equals(VT_ORGUNITS)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_ORGUNITS;
		} else if (valueTypeName.equals(VT_STARTDATETIME)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_STARTDATETIME;
		} else if (valueTypeName.equals(VT_ENDDATETIME)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_ENDDATETIME;
		} else if (valueTypeName.equals(VT_STATE)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_STATE;
		} else if (valueTypeName.equals(VT_FILES)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_FILES;
		} else if (valueTypeName.equals(VT_WORKGROUP)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_WORKGROUP;
		} else if (valueTypeName.equals(VT_RESPONSIBLE)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_RESPONSIBLE;
		} else if (valueTypeName.equals(VT_RESPONSIBLEDESIGNATION)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_RESPONSIBLEDESIGNATION;
		} else if (valueTypeName.equals(VT_GRIIBMAINUSERDESIGNATION)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_GRIIBMAINUSERDESIGNATION;
		} else if (valueTypeName.equals(VT_GRIIBID)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_GRIIBID;
		} else if (valueTypeName.equals(VT_MAINORDERID)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_MAINORDERID;
		} else if (valueTypeName.equals(VT_ISREADY)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_ISREADY;
		} else if (valueTypeName.equals(VT_CATEGORY)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_CATEGORY;
		} else if (valueTypeName.equals(VT_TIMINGS)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_TIMINGS;
		} else if (valueTypeName.equals(VT_PROTOCOL)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_PROTOCOL;
		} else if (valueTypeName.equals(VT_INCIDENTRULES)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_INCIDENTRULES;
		} else if (valueTypeName.equals(VT_INCIDENTRULESTEXT)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_INCIDENTRULESTEXT;
		} else if (valueTypeName.equals(VT_AUTOREGISTER)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_ORDER_AUTOREGISTER;
		} else
			return null;
	}
	
	@Override
	public Object clone() {
		try {
			// super.clone copies the field references, so the clone shares the same UcValue
			// objects as this order.
			UibOrder obj = (UibOrder) super.clone();
			// The helper is cloned with the copy as its new owner, so helper getters on the clone
			// work against the clone; without a helper, the clone creates its own on first use.
			if (helperFields != null)	obj.helperFields = (UibOrderHelperFields<UibOrder>) helperFields.clone(obj);
			return obj;
		} catch (CloneNotSupportedException e) {
		}
		// Reached only when super.clone throws CloneNotSupportedException, in which case callers
		// receive null.
		return null;
	}

	@Transient
	@UcXmlTransientAnnotation
	public UcObject getOriginalObject() throws UCatalogException {
		// Every call fails with ERROR_ILLEGAL_USAGE; orders do not support an original object, and
		// the setter below rejects any argument the same way.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	@Override
	public void initHelperFields() {
		// getHelperFields creates the helper if needed, so init always runs on an existing
		// instance.
		getHelperFields().init();
	}

	@Transient
	@UcXmlTransientAnnotation
	private UibOrderHelperFields<UibOrder> getHelperFields() {
		// Lazy creation: the helper is bound to this order once and reused on every later call
		// until clone replaces it in the copy.
		if (helperFields == null)
			helperFields = new UibOrderHelperFields<UibOrder>(this);
		return helperFields;
	}


}
