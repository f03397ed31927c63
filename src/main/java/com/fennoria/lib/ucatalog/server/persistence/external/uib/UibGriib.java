/*
 * A JPA entity for table UIB_GRIIB, joined to its parent row by OBJECTID, that keeps each
 * attribute as a typed value object (UcValueText, UcValueArray, UcValueTime) while persistence
 * reads and writes plain String and Date columns through the annotated getters and setters. The
 * setters pass each loaded column to the inherited addRelationalColumnValue under its value-type
 * name, and the typed fields are only assigned later, in fillRelationalColumnValues, which
 * refreshRelationalColumnValues reruns. The users and deputy users lists are UcValueArray objects
 * stored by id in the USERS and DEPUTYUSERS columns, and several methods keep those id strings in
 * step with the arrays. Two lookup methods map value-type names to SQL column names and entity
 * property names, and user-list views are delegated to a helper object created on first use.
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
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Class: UibGriib
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {

		"all=Type_Griib_Name", 
		"presentation=Type_Griib_Name",
		"tree=", 
		"detail=", 
		"grid=", 
		"export=", 
		"criteria=",
		"report=" })
@Entity
@Table(name="UIB_GRIIB")
@PrimaryKeyJoinColumn(name="OBJECTID", referencedColumnName="OBJECTID")
public class UibGriib extends UcObject implements IObject, IUcRelationalObject {

	private static final long serialVersionUID = 1L;

	public static final String CLASS_NAME = "Class_Griib";
	// SQL names returned by getTableName and getSqlColumnName; each must match the @Table or
	// @Column name used on the matching getter, or the two naming paths disagree.
	protected static final String CLASS_RELATIONAL_TABLE_NAME_GRIIB = "UIB_GRIIB";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_NAME = "NAME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_MAINUSERID = "MAINUSERID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_MAINUSERDESIGNATION = "MAINUSERDESIGNATION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_USERSTEXT = "USERSTEXT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_USERS = "USERS";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_DEPUTYUSERSTEXT = "DEPUTYUSERSTEXT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_DEPUTYUSERS = "DEPUTYUSERS";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_ORGUNITID = "ORGUNITID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_STARTWORKINGTIME = "STARTWORKINGTIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_ENDWORKINGTIME = "ENDWORKINGTIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_GRIIBTARGET = "GRIIBTARGET";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_RESPONSIBILITYAREAID = "RESPONSIBILITYAREAID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_GRIIB_RESPONSIBILITYAREATEXT = "RESPONSIBILITYAREATEXT";

	// Entity property names returned by getEjbName and getEjbColumnName; each is the matching
	// getter's name without "get" and with a lowercase first letter, e.g. getUsersArrayId gives
	// usersArrayId.
	protected static final String CLASS_RELATIONAL_EJB_NAME_GRIIB = "UibGriib";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_NAME = "nameValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_MAINUSERID = "mainUserIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_MAINUSERDESIGNATION = "mainUserDesignationValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_USERSTEXT = "usersTextValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_USERS = "usersArrayId";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_DEPUTYUSERSTEXT = "deputyUsersTextValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_DEPUTYUSERS = "deputyUsersArrayId";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_ORGUNITID = "orgunitIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_STARTWORKINGTIMEVALUE = "startWorkingTimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_ENDWORKINGTIMEVALUE = "endWorkingTimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_GRIIBTARGET = "griibTargetValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_RESPONSIBILITYAREAID = "responsibilityAreaIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_RESPONSIBILITYAREATEXT = "responsibilityAreaTextValue";

	// ValueType names Griib
	public static final String VALUETYPE_NAME_GRIIB_NAME = "Type_Griib_Name";
	public static final String VALUETYPE_NAME_GRIIB_MAINUSERID = "Type_Griib_MainUserId";
	public static final String VALUETYPE_NAME_GRIIB_MAINUSERDESIGNATION = "Type_Griib_MainUserDesignation";
	public static final String VALUETYPE_NAME_GRIIB_USERSTEXT = "Type_Griib_UsersText";
	// Unlike the text and time types, USERS and DEPUTYUSERS are stored as an array id in their
	// columns, not as inline values.
	public static final String VALUETYPE_NAME_GRIIB_USERS = "Type_Griib_Users";
	public static final String VALUETYPE_NAME_GRIIB_DEPUTYUSERSTEXT = "Type_Griib_DeputyUsersText";
	public static final String VALUETYPE_NAME_GRIIB_DEPUTYUSERS = "Type_Griib_DeputyUsers";
	public static final String VALUETYPE_NAME_GRIIB_ORGUNITID = "Type_Griib_OrgunitId";
	public static final String VALUETYPE_NAME_GRIIB_STARTWORKINGTIME = "Type_Griib_StartWorkingTime";
	public static final String VALUETYPE_NAME_GRIIB_ENDWORKINGTIME = "Type_Griib_EndWorkingTime";
	public static final String VALUETYPE_NAME_GRIIB_GRIIBTARGET = "Type_Griib_GriibTarget";
	public static final String VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREAID = "Type_Griib_ResponsibilityAreaId";
	public static final String VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREATEXT = "Type_Griib_ResponsibilityAreaText";

	// Shared by all instances and returned as the same list object, not a copy, by
	// getRelationalReferencedValueTypeNames.
	protected static final List<String> relationalReferencedValueTypeNames = new ArrayList<>(1);
	// Filled once in the static block with the two array value types; shared by all instances and
	// returned directly by getGridIrrelevantValueTypeNames, so a caller that changes it changes it
	// for every instance.
	private static Set<String> gridIrrelevantValueTypeNames = new HashSet<>(1);

	// ValueType fields of Class Griib
	private UcValueText name;
	// The typed fields below stay null until fillRelationalColumnValues runs; the column getters
	// return null in that state.
	private UcValueText mainUserId;
	private UcValueText orgunitId;
	private UcValueText mainUserDesignation;

	// Array value whose id, not content, is persisted in USERS through usersArrayId.
	private UcValueArray users;

	// Text form of the users, persisted on its own in USERSTEXT next to the array id.
	private UcValueText usersText;
	// Persisted value of USERS; set from users.getId() by replaceRelationalColumnValue and
	// refreshGridIrrelevantIds, and read by getGridIrrelevantIds.
	private String usersArrayId;

	private UcValueArray deputyUsers;
	private UcValueText deputyUsersText;
	// Persisted value of DEPUTYUSERS, kept in step with deputyUsers the same way usersArrayId is
	// with users.
	private String deputyUsersArrayId;

	// Time values persisted as Date through getStartWorkingTimeValue and getEndWorkingTimeValue.
	private UcValueTime startWorkingTime;
	private UcValueTime endWorkingTime;
	private UcValueText griibTarget;
	private UcValueText responsibilityAreaId;
	private UcValueText responsibilityAreaText;

	// Set to "all" in postLoad; not a persisted column, since its getter is @Transient.
	private String dataContainerType;

	// Helper Fields of UibGriib
	UibGriibHelperFields<UibGriib> helperFields;

	static {
		// These two types hold arrays referenced by id, which getGridIrrelevantIds and
		// refreshGridIrrelevantIds handle apart from the inline columns.
		gridIrrelevantValueTypeNames.add(VALUETYPE_NAME_GRIIB_USERS);
		gridIrrelevantValueTypeNames.add(VALUETYPE_NAME_GRIIB_DEPUTYUSERS);
	}

	// The @Column annotations sit on getters, so persistence reads and writes each column through
	// this getter and its setter pair.
	@UcXmlTransientAnnotation
	@Column(name = "NAME")
	public String getNameValue() {
		return (name != null ? name.getText() : null);
	}

	// Does not assign the name field; the value goes to addRelationalColumnValue and the field is
	// set only when fillRelationalColumnValues runs.
	protected void setNameValue(final String name) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_NAME, name);
	}

	@UcXmlTransientAnnotation
	@Column(name = "USERSTEXT")
	public String getUsersTextValue() {
		return (usersText != null ? usersText.getText() : null);
	}

	// Like the other column setters, leaves usersText untouched until fillRelationalColumnValues.
	protected void setUsersTextValue(final String usersText) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_USERSTEXT, usersText);
	}

	@UcXmlTransientAnnotation
	@Column(name = "DEPUTYUSERSTEXT")
	public String getDeputyUsersTextValue() {
		return (deputyUsersText != null ? deputyUsersText.getText() : null);
	}

	protected void setDeputyUsersTextValue(final String deputyUsersText) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_DEPUTYUSERSTEXT, deputyUsersText);
	}

	@UcXmlTransientAnnotation
	@Column(name = "MAINUSERID")
	public String getMainUserIdValue() {
		return (mainUserId != null ? mainUserId.getText() : null);
	}

	protected void setMainUserIdValue(final String mainUserId) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_MAINUSERID, mainUserId);
	}

	@UcXmlTransientAnnotation
	@Column(name = "ORGUNITID")
	public String getOrgunitIdValue() {
		return (orgunitId != null ? orgunitId.getText() : null);
	}

	protected void setOrgunitIdValue(final String orgunitId) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_ORGUNITID, orgunitId);
	}

	@UcXmlTransientAnnotation
	@Column(name = "MAINUSERDESIGNATION")
	public String getMainUserDesignationValue() {
		return (mainUserDesignation != null ? mainUserDesignation.getText() : null);
	}

	protected void setMainUserDesignationValue(final String mainUserDesignation) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_MAINUSERDESIGNATION, mainUserDesignation);
	}

	// Returns the raw id string; USERS holds the array's id, not its entries.
	@UcXmlTransientAnnotation
	@Column(name = "USERS")
	public String getUsersArrayId() {
		return usersArrayId;
	}

	// Assigns the field directly instead of calling addRelationalColumnValue, so loading the
	// column sets only the id and not the users array.
	protected void setUsersArrayId(final String usersArrayId) {
		this.usersArrayId = usersArrayId;
	}

	@UcXmlTransientAnnotation
	@Column(name = "DEPUTYUSERS")
	public String getDeputyUsersArrayId() {
		return deputyUsersArrayId;
	}

	// Direct assignment, same as setUsersArrayId; deputyUsers itself is set only by
	// fillRelationalColumnValues or replaceRelationalColumnValue.
	protected void setDeputyUsersArrayId(final String deputyUsersArrayId) {
		this.deputyUsersArrayId = deputyUsersArrayId;
	}

	@UcXmlTransientAnnotation
	@Column(name = "STARTWORKINGTIME")
	public Date getStartWorkingTimeValue() {
		return (startWorkingTime != null ? startWorkingTime.getValue() : null);
	}

	// The Date goes through addRelationalColumnValue; startWorkingTime changes only on the next
	// fillRelationalColumnValues.
	protected void setStartWorkingTimeValue(final Date startWorkingTime) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_STARTWORKINGTIME, startWorkingTime);
	}

	@UcXmlTransientAnnotation
	@Column(name = "ENDWORKINGTIME")
	public Date getEndWorkingTimeValue() {
		return (endWorkingTime != null ? endWorkingTime.getValue() : null);
	}

	protected void setEndWorkingTimeValue(final Date endWorkingTime) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_ENDWORKINGTIME, endWorkingTime);
	}

	@UcXmlTransientAnnotation
	@Column(name = "GRIIBTARGET")
	public String getGriibTargetValue() {
		return (griibTarget != null ? griibTarget.getText() : null);
	}

	protected void setGriibTargetValue(final String griibTarget) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_GRIIBTARGET, griibTarget);
	}

	@UcXmlTransientAnnotation
	@Column(name = "RESPONSIBILITYAREAID")
	public String getResponsibilityAreaIdValue() {
		return (responsibilityAreaId != null ? responsibilityAreaId.getText() : null);
	}

	protected void setResponsibilityAreaIdValue(final String responsibilityAreaId) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREAID, responsibilityAreaId);
	}

	@UcXmlTransientAnnotation
	@Column(name = "RESPONSIBILITYAREATEXT")
	public String getResponsibilityAreaTextValue() {
		return (responsibilityAreaText != null ? responsibilityAreaText.getText() : null);
	}

	protected void setResponsibilityAreaTextValue(final String responsibilityAreaText) {
		addRelationalColumnValue(VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREATEXT, responsibilityAreaText);
	}

	// Typed accessors are @Transient, so persistence ignores them and uses only the column getters
	// above.
	@Transient
	public UcValueText getName() {
		return name;
	}

	@Transient
	public UcValueList getUsersList(final List<UcObject> users) {
		// Delegates to the helper, creating it on first use through getHelperFields.
		return getHelperFields().getUsersList(users);
	}

	@Transient
	public UcValueList getUsersList() {
		return getHelperFields().getUsersList();
	}

	@Transient
	public Set<String> getUserIds() {
		// Delegated to the helper, which is bound to this instance at creation.
		return getHelperFields().getUserIds();
	}

	@Transient
	public Set<String> getDeputyUserIds() {
		return getHelperFields().getDeputyUserIds();
	}

	@Transient
	public UcValueList getDeputyUsersList(final List<UcObject> users) {
		return getHelperFields().getDeputyUsersList(users);
	}

	@Transient
	public UcValueList getDeputyUsersList() {
		return getHelperFields().getDeputyUsersList();
	}

	public void setListUsers(final List<UcObject> users) {
		// Delegated to the helper; the users field and usersArrayId are not changed here.
		getHelperFields().setListUsers(users);
	}

	@Transient
	public List<UcObject> getListUsers() {
		return getHelperFields().getListUsers();
	}

	@Transient
	public UcValueText getUsersText() {
		return usersText;
	}

	@Transient
	public UcValueText getMainUserId() {
		return mainUserId;
	}

	@Transient
	public UcValueText getOrgunitId() {
		return orgunitId;
	}

	@Transient
	public UcValueText getMainUserDesignation() {
		return mainUserDesignation;
	}

	// Null until fillRelationalColumnValues or replaceRelationalColumnValue assigns it.
	@Transient
	public UcValueArray getUsers() {
		return users;
	}

	@Transient
	public UcValueArray getDeputyUsers() {
		return deputyUsers;
	}

	@Transient
	public UcValueText getDeputyUsersText() {
		return deputyUsersText;
	}

	@Transient
	public UcValueTime getStartWorkingTime() {
		return startWorkingTime;
	}

	@Transient
	public UcValueTime getEndWorkingTime() {
		return endWorkingTime;
	}

	@Transient
	public UcValueText getGriibTarget() {
		return griibTarget;
	}

	@Transient
	public UcValueText getResponsibilityAreaId() {
		return responsibilityAreaId;
	}

	@Transient
	public UcValueText getResponsibilityAreaText() {
		return responsibilityAreaText;
	}

	@Override
	@PrePersist
	public void prePersist() {
		super.prePersist();
	}

	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		super.postLoad();
		setDataContainerType("all");
	}

	/*
	 * Fill the instance variables from the relational column values
	 */
	@Override
	public void fillRelationalColumnValues() {
		try {
			// The parent's fill runs before any lookup here.
			super.fillRelationalColumnValues();
			name = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_NAME);
			mainUserId = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_MAINUSERID);
			orgunitId = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_ORGUNITID);
			mainUserDesignation = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_MAINUSERDESIGNATION);

			// Cast to UcValueArray; a value of another type stored under this name throws
			// ClassCastException and sends control to the catch.
			users = (UcValueArray) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_USERS);

			usersText = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_USERSTEXT);

			deputyUsers = (UcValueArray) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_DEPUTYUSERS);
			deputyUsersText = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_DEPUTYUSERSTEXT);

			startWorkingTime = (UcValueTime) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_STARTWORKINGTIME);
			endWorkingTime = (UcValueTime) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_ENDWORKINGTIME);
			griibTarget = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_GRIIBTARGET);
			responsibilityAreaId = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREAID);
			responsibilityAreaText = (UcValueText) getRelationalColumnValue(
					VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREATEXT);

		} catch (ClassCastException ccexc) {
			try {
				// On a wrong-typed value the object is handed to
				// BusinessDataHandler.postLoadUcObject with a null second argument, and a
				// UCatalogException from it is rethrown unchecked, since this method declares no
				// checked exceptions.
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				throw new RuntimeException(ucexc);
			}
		}
	}

	/*
	 * Replace the instance variable by parameter - see fillRelationalColumnValues
	 */
	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {
		// Only the two array types are handled; any other name is ignored. The id field is updated
		// with the new array's id so the persisted column follows the array. A null newValue for
		// these names throws NullPointerException at getId, and a non-array value throws
		// ClassCastException.
		if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_GRIIB_USERS)) {
			users = (UcValueArray) newValue;
			setUsersArrayId(users.getId());
		} else if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_GRIIB_DEPUTYUSERS)) {
			deputyUsers = (UcValueArray) newValue;
			setDeputyUsersArrayId(deputyUsers.getId());
		}
	}

	/*
	 * update the fields which store the array ids
	 */
	@Override
	public void refreshGridIrrelevantIds() {
		// Copies both current array ids into the persisted fields; both arrays must be non-null
		// here, otherwise getId throws NullPointerException.
		setUsersArrayId(users.getId());
		setDeputyUsersArrayId(deputyUsers.getId());
	}

	/*
	 * return the array ids of the object based on it's instance variables
	 */
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantIds() {
		// Builds a fresh set from the persisted id fields, not from the arrays, skipping nulls:
		// both null gives an empty set, and equal ids give one entry.
		Set<String> gridIrrelevantIds = new HashSet<String>();

		if (usersArrayId != null) {
			gridIrrelevantIds.add(usersArrayId);
		}

		if (deputyUsersArrayId != null) {
			gridIrrelevantIds.add(deputyUsersArrayId);
		}
		return gridIrrelevantIds;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantValueTypeNames() {
		// Returns the shared static set itself.
		return gridIrrelevantValueTypeNames;
	}

	/*
	 * Refresh the relational column values of the object
	 */
	@Override
	public void refreshRelationalColumnValues(final EntityManager entityManager) throws UCatalogException {
		// After the parent refreshes the stored values, the typed fields are reassigned from them;
		// without the second call they would keep the values from before the refresh.
		super.refreshRelationalColumnValues(entityManager);
		fillRelationalColumnValues();
	}

	@Override
	public boolean equals(final Object object) {
		// Anything that is not a UibGriib is unequal; for a UibGriib the outcome is super.equals,
		// as no field of this class is compared.
		if (object instanceof UibGriib) {
			if (!super.equals(object)) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getDataContainerType() {
		// Null on an instance that was never loaded and never had the type set.
		return dataContainerType;
	}

	@Override
	public void setDataContainerType(final String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues() {
		// Builds a new list each call, users first then deputyUsers, skipping nulls, so it holds
		// zero to two entries.
		List<UcValue> relationalReferencedValues = new ArrayList<UcValue>();
		if (users != null) {
			relationalReferencedValues.add(users);
		}
		if (deputyUsers != null) {
			relationalReferencedValues.add(deputyUsers);
		}
		return relationalReferencedValues;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public List<String> getRelationalReferencedValueTypeNames() {
		// The shared static list, not a copy.
		return relationalReferencedValueTypeNames;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName() {
		// Must match the @Table name on the class.
		return CLASS_RELATIONAL_TABLE_NAME_GRIIB;
	}

	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getSqlColumnName(final String valueTypeName) {
		// Chain of equals calls on the argument, so a null name throws NullPointerException and an
		// unknown one returns null. Example: Type_Griib_StartWorkingTime gives STARTWORKINGTIME,
		// and Type_Griib_Users gives USERS, the id column.
		if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_NAME)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_NAME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_USERS)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_USERS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_USERSTEXT)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_USERSTEXT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_DEPUTYUSERS)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_DEPUTYUSERS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_DEPUTYUSERSTEXT)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_DEPUTYUSERSTEXT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_MAINUSERID)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_MAINUSERID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_ORGUNITID)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_ORGUNITID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_MAINUSERDESIGNATION)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_MAINUSERDESIGNATION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_STARTWORKINGTIME)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_STARTWORKINGTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_ENDWORKINGTIME)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_ENDWORKINGTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_GRIIBTARGET)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_GRIIBTARGET;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREAID)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_RESPONSIBILITYAREAID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREATEXT)) {
			return CLASS_RELATIONAL_COLUMN_NAME_GRIIB_RESPONSIBILITYAREATEXT;
		}

		return null;
	}

	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getEjbName() {
		// Same value as the class's simple name, the default entity name persistence uses.
		return CLASS_RELATIONAL_EJB_NAME_GRIIB;
	}

	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getEjbColumnName(final String valueTypeName) {
		// Uses the same keys as getSqlColumnName, and a new value type must be added to both.
		// Example: Type_Griib_Users gives usersArrayId and Type_Griib_EndWorkingTime gives
		// endWorkingTimeValue; null input throws NullPointerException and unknown names return
		// null.
		if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_NAME)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_NAME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_USERS)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_USERS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_USERSTEXT)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_USERSTEXT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_DEPUTYUSERS)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_DEPUTYUSERS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_DEPUTYUSERSTEXT)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_DEPUTYUSERSTEXT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_MAINUSERID)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_MAINUSERID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_ORGUNITID)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_ORGUNITID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_MAINUSERDESIGNATION)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_MAINUSERDESIGNATION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_STARTWORKINGTIME)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_STARTWORKINGTIMEVALUE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_ENDWORKINGTIME)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_ENDWORKINGTIMEVALUE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_GRIIBTARGET)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_GRIIBTARGET;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREAID)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_RESPONSIBILITYAREAID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_GRIIB_RESPONSIBILITYAREATEXT)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_GRIIB_RESPONSIBILITYAREATEXT;
		}

		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// After the parent's clone, an existing helper is replaced by the helper's clone built for
		// the copy, so the copy's helper is bound to the copy. With no helper, the copy creates
		// its own on first use.
		UibGriib griib = (UibGriib) super.clone();
		if (helperFields != null) {
			griib.helperFields = (UibGriibHelperFields<UibGriib>) helperFields.clone(griib);
		}
		return griib;
	}

	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		// Always throws; this class gives no original object.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	public void setOriginalObject(final UcObject originalObject) throws UCatalogException {
		// Always throws, like getOriginalObject.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}
	

	@Override
	public void initHelperFields() {
		// Creates the helper if needed, then calls its init.
		getHelperFields().init();
	}

	@UcXmlTransientAnnotation
	@Transient
	private UibGriibHelperFields<UibGriib> getHelperFields() {
		if (helperFields == null) {
			helperFields = new UibGriibHelperFields<UibGriib>(this);
		}
		return helperFields;
	}

}
