/*
 * Maps one row of the SOZ_USERROLE table to an entity that holds a user reference, a role
 * designation text, a role state list and three value arrays. JPA reads and writes plain strings
 * through the column getters and setters. The setters store the raw values under value type names,
 * and fillRelationalColumnValues later casts the stored values into the typed fields. If a cast
 * fails, it falls back to BusinessDataHandler.postLoadUcObject. The role checks test fixed indexes
 * of the role list, and the derived lookups go through a SozUserRoleHelperFields instance that is
 * created on first use and rebound to the copy in clone.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.soz;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.IUserRole;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostLoad;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * class for: Entity SOZ_USERROLE
 */
@UcDataContainerTypeAnnotation( dataContainerTypeDefinitions = {
		"all=" +
		// User
		"Type_UserRole_UserId," +
		"Type_UserRole_RoleDesignation," +
		// array members/element
		"Type_UserRole_OrgunitAdminArray," +
		"Type_UserRole_OrgunitOperatorArray," +
		"Type_UserRole_ObjectRoadsOperatorArray," +
		// list values
		"Type_UserRole_RoleList",
		"detail=Type_UserRole_RoleList",
		// invisible values
		"invisible=Type_UserRole_OrgunitAdmin,Type_UserRole_OrgunitOperator,Type_UserRole_ObjectRoadsOperator",
		"presentation=Type_UserRole_RoleDesignation", 
		"grid=",
		"export=",
		"criteria=",
		"report="
} )
@XmlRootElement(name = "UserRole")
@Entity
@Table(name = "SOZ_USERROLE")
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
public class SozUserRole extends UcObject implements IObject,
		IUcRelationalObject, IUserRole {

	public static final String CLASS_NAME = "Class_UserRole";

	private static final long serialVersionUID = 1L;

	// persistence layer
	// database
	protected static final String CLASS_RELATIONAL_TABLE_NAME_USERROLE = "SOZ_USERROLE";	
	// These SQL column names are used in two ways: as @Column names on the getters, and as return
	// values of getSqlColumnName, which maps only USERID and ROLEDESIGNATION.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_USERROLE_USERID = "USERID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ROLEDESIGNATION = "ROLEDESIGNATION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ORGUNITADMINARRAYID = "ORGUNITADMINARRAYID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ORGUNITOPERATORARRAYID = "ORGUNITOPERATORARRAYID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_USERROLE_OBJECTROADSOPERATORARRAYID = "OBJECTROADSOPERATORARRAYID";
	// The role list id is stored in the column USERROLELISTID, not ROLELISTID.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ROLELISTID = "USERROLELISTID";

	// jpa
	protected static final String CLASS_RELATIONAL_EJB_NAME_USERROLE = "SozUserRole";	
	// These JPA property names come from the getters getUserIdValue and getRoleDesignationValue,
	// and getEjbColumnName returns them.
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_USERROLE_USERID = "userIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_USERROLE_ROLEDESIGNATION = "roleDesignationValue";

	// business layer
	// values are private, but accessible with setter
	protected static final String VALUETYPE_NAME_USERROLE_USERID = "Type_UserRole_UserId";
	// These value type names are the keys passed to addRelationalColumnValue and
	// getRelationalColumnValue, and they match the names listed in the class-level data container
	// annotation.
	protected static final String VALUETYPE_NAME_USERROLE_ROLEDESIGNATION = "Type_UserRole_RoleDesignation";
	protected static final String VALUETYPE_NAME_USERROLE_ORGUNITADMINARRAYID = "Type_UserRole_OrgunitAdminArray";
	protected static final String VALUETYPE_NAME_USERROLE_ORGUNITOPERATORARRAYID = "Type_UserRole_OrgunitOperatorArray";
	protected static final String VALUETYPE_NAME_USERROLE_OBJECTROADSOPERATORARRAYID = "Type_UserRole_ObjectRoadsOperatorArray";
	public static final String VALUETYPE_NAME_USERROLE_ROLELISTID = "Type_UserRole_RoleList";


	// indexes for user role state object
	public static final int USERROLE_STATE_INDEX_USER = 0;
	// These are positions in the role list tested by hasListItem: isOperatorOrgunit checks 1,
	// isOperatorGlobal 2, isAdminOrgunit 3 and isAdminGlobal 4.
	public static final int USERROLE_STATE_INDEX_OPERATOR_ORGUNIT = 1;
	public static final int USERROLE_STATE_INDEX_OPERATOR_SOZ = 2;
	public static final int USERROLE_STATE_INDEX_ADMIN_ORGUNIT = 3;
	public static final int USERROLE_STATE_INDEX_ADMIN_SOZ = 4;

	// The set repeats the literals of the four array and list value type names. They correspond to
	// the ids that getGridIrrelevantIds collects, and all instances share the one set.
	private static Set<String> gridIrrelevantValueTypeNames = new HashSet<String>(
			4);
	static {
		gridIrrelevantValueTypeNames.add("Type_UserRole_OrgunitAdminArray");
		gridIrrelevantValueTypeNames.add("Type_UserRole_OrgunitOperatorArray");
		gridIrrelevantValueTypeNames
				.add("Type_UserRole_ObjectRoadsOperatorArray");
		gridIrrelevantValueTypeNames.add("Type_UserRole_RoleList");
	}

	// values
	private UcValueObject userId;
	// The role list stays null until fillRelationalColumnValues or replaceRelationalColumnValue
	// assigns it. The four role checks dereference it without a null test.
	private UcValueList role;
	private UcValueText roleDesignation;
	
	// array items ids
	private String orgunitsAdminValueArrayId;
	// The ids below are the persisted column values. refreshGridIrrelevantIds copies them from the
	// container fields.
	private String orgunitsOperatorValueArrayId;
	private String roleValueListId;
	private String objectRoadsOperatorArrayId;

	// array containers
	private UcValueArray orgunitsAdmin;
	private UcValueArray orgunitsOperator;
	private UcValueArray objectRoadsOperator;

	// additional fields for direct business layer access
	SozUserRoleHelperFields<SozUserRole> helperFields;

	// postLoad sets this to "all", the name of the first group in the class annotation.
	private String dataContainerType;
	
	// accessors for jpa access of the persistence layer columns
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_USERROLE_USERID)
	public String getUserIdValue() {
		// Returns the object id of the referenced user, or null while the typed field is not yet
		// filled.
		return userId != null ? userId.getObjectId() : null;
	}

	protected void setUserIdValue(String userId) {
		// Does not assign the typed field. The raw string is stored under the value type name, and
		// the field becomes a UcValueObject only when fillRelationalColumnValues runs.
		this.addRelationalColumnValue(VALUETYPE_NAME_USERROLE_USERID, userId);
	}

	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ROLEDESIGNATION)
	public String getRoleDesignationValue() {
		return roleDesignation != null ? roleDesignation.getText() : null;
	}

	protected void setRoleDesignationValue(String roleDesignation) {
		// Same path as setUserIdValue: the raw text waits in the relational column values until
		// fillRelationalColumnValues casts it to UcValueText.
		this.addRelationalColumnValue(VALUETYPE_NAME_USERROLE_ROLEDESIGNATION, roleDesignation);
	}

	// The list is exported to XML as RoleList but is transient for JPA. Only its id is persisted,
	// through getRoleValueListId.
	@XmlElement(name = "RoleList", nillable = true)
	@Transient
	public UcValueList getRole() {
		return role;
	}

	// The id is persisted in USERROLELISTID and also written to XML, unlike the array ids, which
	// are XmlTransient.
	@XmlElement
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ROLELISTID)
	public String getRoleValueListId() {
		return roleValueListId;
	}

	protected void setRoleValueListId(String roleValueListId) {
		this.roleValueListId = roleValueListId;
	}

	@XmlElement(name = "OrgunitAdminArray", nillable = true)
	@Transient
	public UcValueArray getOrgunitAdminArray() {
		return orgunitsAdmin;
	}

	// The container itself is exported as OrgunitAdminArray, while this id stays out of XML and
	// goes only to the database column.
	@XmlTransient
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ORGUNITADMINARRAYID)
	public String getOrgunitsAdminValueArrayId() {
		return orgunitsAdminValueArrayId;
	}

	protected void setOrgunitsAdminValueArrayId(String orgunitsAdminValueArrayId) {
		this.orgunitsAdminValueArrayId = orgunitsAdminValueArrayId;
	}

	@XmlElement(name = "ObjectRoadsOperatorArray", nillable = true)
	@Transient
	public UcValueArray getObjectRoadsOperatorArray() {
		return objectRoadsOperator;
	}

	@XmlTransient
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_USERROLE_OBJECTROADSOPERATORARRAYID)
	public String getObjectRoadsOperatorArrayId() {
		return objectRoadsOperatorArrayId;
	}

	protected void setObjectRoadsOperatorArrayId(String objectRoadsOperatorArrayId) {
		this.objectRoadsOperatorArrayId = objectRoadsOperatorArrayId;
	}

	@XmlElement(name = "OrgunitOperatorArray", nillable = true)
	@Transient
	public UcValueArray getOrgunitOperatorArray() {
		return orgunitsOperator;
	}

	@XmlTransient
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ORGUNITOPERATORARRAYID)
	public String getOrgunitsOperatorValueArrayId() {
		return orgunitsOperatorValueArrayId;
	}

	protected void setOrgunitsOperatorValueArrayId(String orgunitsOperatorValueArrayId) {
		this.orgunitsOperatorValueArrayId = orgunitsOperatorValueArrayId;
	}

	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		// The super call runs first so the base object is loaded before the data container type is
		// fixed to the "all" group.
		super.postLoad();

		this.setDataContainerType("all");

	}

	// getter for business layer
	@XmlTransient
	@Transient
	public UcValueObject getUserId() {
		return this.userId;
	}

	@XmlTransient
	@Transient
	public UcValueText getRoleDesignation() {
		return this.roleDesignation;
	}

	@XmlTransient
	@Transient
	public UcValueObject getOrgunitAdminObject() {
		// Delegates to the helper fields and creates them on the first call.
		return this.getHelperFields().getOrgunitAdmin();
	}

	@XmlTransient
	@Transient
	public boolean isOrgunitAdminIsNotEmpty() {
		// Delegates the emptiness test to the helper fields, so the result follows their view of
		// the org unit admin value.
		return this.getHelperFields().isOrgunitAdminIsNotEmpty();
	}

	@XmlTransient
	@Transient
	public UcValueObject getOrgunitOperatorObject() {
		return this.getHelperFields().getOrgunitOperator();
	}

	@XmlTransient
	@Transient
	public boolean isOrgunitOperatorIsNotEmpty() {
		return this.getHelperFields().isOrgunitOperatorIsNotEmpty();
	}

	@XmlTransient
	@Transient
	public UcValueList getObjectRoadsOperatorList() {
		// The helper fields build this list; the entity returns it unchanged.
		return this.getHelperFields().getObjectRoadsOperatorList();
	}

	@XmlTransient
	@Transient
	public boolean isAdminGlobal() {
		// Returns true when the role list has an item at index 4, and fails with
		// NullPointerException if the role list was never filled.
		return this.getRole().hasListItem(USERROLE_STATE_INDEX_ADMIN_SOZ);
	}

	@XmlTransient
	@Transient
	public boolean isAdminOrgunit() {
		return this.getRole().hasListItem(USERROLE_STATE_INDEX_ADMIN_ORGUNIT);
	}

	@XmlTransient
	@Transient
	public boolean isOperatorGlobal() {
		return this.getRole().hasListItem(USERROLE_STATE_INDEX_OPERATOR_SOZ);
	}

	@XmlTransient
	@Transient
	public boolean isOperatorOrgunit() {
		return this.getRole().hasListItem(USERROLE_STATE_INDEX_OPERATOR_ORGUNIT);
	}

	@XmlTransient
	@Transient
	public UcValueText getRoleDescription() {
		return this.getHelperFields().getRoleDescription();
	}
	
	@Override
	public void fillRelationalColumnValues() {
		// The super call fills the base values before this class reads its own. If a stored value
		// is not of the expected type, for example a raw string set by a setter, the cast throws.
		// The handler then reloads the object through BusinessDataHandler with a null second
		// argument. Fields assigned before the failing cast keep their new values.
		try {
			// super call
			super.fillRelationalColumnValues();
			// own class
			this.userId = (UcValueObject) this.getRelationalColumnValue(VALUETYPE_NAME_USERROLE_USERID);
			this.roleDesignation = (UcValueText) this.getRelationalColumnValue(VALUETYPE_NAME_USERROLE_ROLEDESIGNATION);
			this.orgunitsAdmin = (UcValueArray) this.getRelationalColumnValue(VALUETYPE_NAME_USERROLE_ORGUNITADMINARRAYID);
			this.orgunitsOperator = (UcValueArray) this.getRelationalColumnValue(VALUETYPE_NAME_USERROLE_ORGUNITOPERATORARRAYID);
			this.objectRoadsOperator = (UcValueArray) this.getRelationalColumnValue(VALUETYPE_NAME_USERROLE_OBJECTROADSOPERATORARRAYID);			
			this.role = (UcValueList) this.getRelationalColumnValue(VALUETYPE_NAME_USERROLE_ROLELISTID);			
		} catch (ClassCastException ccexc) {
			// fall back to loading the values through the business data handler
			try {
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				// The method declares no checked exception, so a loader failure is wrapped in
				// RuntimeException.
				throw new RuntimeException(ucexc);
			}
		}
	}

	@Override
	public void replaceRelationalColumnValue(
			String relationalColumnValueTypeName, UcValue newValue) {
		// Only the three arrays and the role list can be replaced. The user id, the designation
		// and any unknown name fall through and change nothing. A newValue of the wrong type
		// throws ClassCastException.
		if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_USERROLE_ORGUNITADMINARRAYID)) {
			this.orgunitsAdmin = (UcValueArray)newValue;
		} else if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_USERROLE_ORGUNITOPERATORARRAYID)) {
			this.orgunitsOperator = (UcValueArray)newValue;
		} else if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_USERROLE_OBJECTROADSOPERATORARRAYID)) {
			this.objectRoadsOperator = (UcValueArray)newValue;
		} else if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_USERROLE_ROLELISTID)) {
			this.role = (UcValueList)newValue;
		}
	}

	/**
	 * refresh relational column values and refill the own value fields
	 */
	@Override
	public void refreshRelationalColumnValues( EntityManager entityManager )
			throws UCatalogException {

		// Refreshes the base values first, then recasts this class's fields from the refreshed
		// values so they do not keep stale objects.
		super.refreshRelationalColumnValues(entityManager);

		this.fillRelationalColumnValues();

	}

	@Override
	public void refreshGridIrrelevantIds() {
		// Copies each container's id into the persisted id field. All four containers must be
		// non-null here, or this throws NullPointerException.
		this.setOrgunitsAdminValueArrayId(this.orgunitsAdmin.getId());
		this.setOrgunitsOperatorValueArrayId(this.orgunitsOperator.getId());
		this.setRoleValueListId(this.role.getId());
		this.setObjectRoadsOperatorArrayId(this.objectRoadsOperator.getId());
	}

	@Override
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantIds() {
		// Builds a new set on each call and skips null ids. For example, if only roleValueListId
		// is set, the result holds one element.
		Set<String> gridIrrelevantIds = new HashSet<String>();
		if (this.orgunitsAdminValueArrayId != null) {
			gridIrrelevantIds.add(this.orgunitsAdminValueArrayId);
		}
		if (this.orgunitsOperatorValueArrayId != null) {
			gridIrrelevantIds.add(this.orgunitsOperatorValueArrayId);
		}
		if (this.roleValueListId != null) {
			gridIrrelevantIds.add(this.roleValueListId);
		}
		if (this.objectRoadsOperatorArrayId != null) {
			gridIrrelevantIds.add(this.objectRoadsOperatorArrayId);
		}
		return gridIrrelevantIds;
	}

	@Override
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantValueTypeNames() {
		// Returns the shared static set itself, not a copy.
		return gridIrrelevantValueTypeNames;
	}

	@Override
	public boolean equals(Object object) {
		// The test covers only the type plus super.equals. No field of this class is compared, so
		// two user roles are equal exactly when UcObject says so.
		if (object instanceof SozUserRole) {
			if (super.equals(object) == false) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	@XmlTransient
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
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues() {
		// Collects the containers in the order admin, operator, role list, roads operator, leaving
		// out those still null.
		List<UcValue> relationalReferencedValues = new ArrayList<UcValue>();
		if (this.orgunitsAdmin != null) {
			relationalReferencedValues.add(this.orgunitsAdmin);
		}
		if (this.orgunitsOperator != null) {
			relationalReferencedValues.add(this.orgunitsOperator);
		}
		if (this.role != null) {
			relationalReferencedValues.add(this.role);
		}
		if (this.objectRoadsOperator != null) {
			relationalReferencedValues.add(this.objectRoadsOperator);
		}
		return relationalReferencedValues;
	}

	@Override
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName() {
		return CLASS_RELATIONAL_TABLE_NAME_USERROLE;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName( String valueTypeName) {
		// Only the user id and the designation have a direct column mapping here. Array and list
		// value types return null, because their ids go through their own @Column getters.
		if (valueTypeName.equals(VALUETYPE_NAME_USERROLE_USERID)) {
				return CLASS_RELATIONAL_COLUMN_NAME_USERROLE_USERID;
		}
		if (valueTypeName.equals(VALUETYPE_NAME_USERROLE_ROLEDESIGNATION)) {
				return CLASS_RELATIONAL_COLUMN_NAME_USERROLE_ROLEDESIGNATION;
		}
		return null;
	}

	@Override
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_USERROLE;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName( String valueTypeName) {
		// Mirrors getSqlColumnName but returns JPA property names, and gives null for any other
		// value type name.
		if (valueTypeName.equals(VALUETYPE_NAME_USERROLE_USERID)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_USERROLE_USERID;
		}
		if (valueTypeName.equals(VALUETYPE_NAME_USERROLE_ROLEDESIGNATION)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_USERROLE_ROLEDESIGNATION;
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// UcObject part
		SozUserRole newUserRole = (SozUserRole)super.clone();
		// helper fields are cloned for the new instance
		if (helperFields != null) {
			// The helper fields are cloned and bound to the new instance so the copy's helper
			// reads the copy, not this object. A null helper stays null and is created lazily
			// later.
			newUserRole.helperFields = (SozUserRoleHelperFields<SozUserRole>)helperFields.clone(newUserRole);
		}
		// result
		return newUserRole;
	}

	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		// Always throws UCatalogException with ERROR_ILLEGAL_USAGE; this entity gives no access to
		// an original object.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	public void setOriginalObject( UcObject originalObject ) throws UCatalogException {
		// Setting an original object fails the same way, whatever the argument.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	/**
	 * @return the helperFields
	 */
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	private SozUserRoleHelperFields<SozUserRole> getHelperFields() {
		// Creates the helper bound to this instance on first use; later calls return the same
		// object.
		if (helperFields == null) {
			helperFields = new SozUserRoleHelperFields<SozUserRole>(
					this);
		}
		return helperFields;
	}

}
