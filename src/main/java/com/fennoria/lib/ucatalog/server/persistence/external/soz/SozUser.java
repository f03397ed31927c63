/*
 * Holds one user's profile as a plain bean implementing IObject: name parts, contacts, login and
 * two password fields, org unit data, road, role and several flags. Besides the accessors, it
 * builds three virtual value types for forms. The first is a mandatory password-level list filled
 * from supplied UibPasswordLevel entries. The other two are text types, one for the old password
 * and one for role-admin org units; both are created lazily on first get and then cached.
 * initPasswordLevelList reads passwordLevel to choose the selected entry, so that field must be
 * set before the call. Equality reduces to Object identity, and the IObject container-type and
 * class-id members store nothing.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.soz;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SozUser implements IObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Value-type names for the user's fields; of these, only the VT_ constants below are used in
	 * this class, as both id and name of the types it builds.
	 */
	public static final String VALUETYPE_NAME_USER_LASTNAME = "Type_User_LastName";
	public static final String VALUETYPE_NAME_USER_FIRSTNAME = "Type_User_FirstName";
	public static final String VALUETYPE_NAME_USER_FATHERNAME = "Type_User_FatherName";
	public static final String VALUETYPE_NAME_USER_FIO = "Type_User_Fio";
	public static final String VALUETYPE_NAME_USER_POSITION = "Type_User_UserPosition";
	public static final String VALUETYPE_NAME_USER_PHONE = "Type_User_Phone";
	public static final String VALUETYPE_NAME_USER_MOBILEPHONE = "Type_User_MobilePhone";
	public static final String VALUETYPE_NAME_USER_EMAIL = "Type_User_Email";
	public static final String VALUETYPE_NAME_USER_LOGIN = "Type_User_Login";
	public static final String VALUETYPE_NAME_USER_PWD = "Type_User_Password";
	public static final String VALUETYPE_NAME_USER_PWD2 = "Type_User_Password2";
	public static final String VALUETYPE_NAME_USER_ORGUNIT = "Type_User_Orgunit";
	public static final String VALUETYPE_NAME_USER_ORGUNITID = "Type_User_OrgunitId";
	public static final String VALUETYPE_NAME_USER_ORGUNITLIST = "Type_User_OrgunitList";
	public static final String VALUETYPE_NAME_USER_ROAD = "Type_User_Road";
	public static final String VALUETYPE_NAME_USER_ROLE = "Type_User_Role";
	public static final String VALUETYPE_NAME_USER_ROLELIST = "Type_User_RoleList";
	public static final String VALUETYPE_NAME_USER_UUID = "Type_User_Uuid";
	public static final String VALUETYPE_NAME_USER_CATEGORY = "Type_User_Category";
	public static final String VT_PWDLEVEL = "Type_User_PasswordLevel";
	public static final String VT_PWDLEVELLIST = "Type_User_PasswordLevelList";
	public static final String VT_OLDPWD = "Type_User_OldPassword";
	public static final String VT_ROLEADMINORGUNITS = "Type_User_RoleAdminOrgunits";

	/**
	 * Russian UI captions for the generated types. VT_PWDLEVELLIST_DEFAULT is the list item name
	 * picked when no passwordLevel is set.
	 */
	private static final String VT_CAPTION_PWDLEVELLIST = "Набор требований к паролю";
	private static final String VT_CAPTION_OLDPWD = "Текущий пароль";
	private static final String VT_PWDLEVELLIST_DEFAULT = "низкий";

	public static final int ISK_SYSTEM_ROLE_NONE = -2;
	public static final int ISK_SYSTEM_ROLE_ADMINISTRATOR = 1410;
	public static final int ISK_SYSTEM_ROLE_EDITOR_PLUS = 1420;
	public static final int ISK_SYSTEM_ROLE_EDITOR = 1430;
	public static final int ISK_SYSTEM_ROLE_USER = 1440;

	public static final int ISKUSER_STATETYPE_DELETED = 205;
	
	private String id;
	private String lastName;
	private String firstName;
	private String fatherName;
	private String position;
	private String phone;
	private String mobilePhone;
	private String email;
	private String login;	
	private String password;
	private String password2;
	private String orgunit;
	private String orgunitId;
	private String orgunitList;
	private String road;
	private String role; 
	private SozUserRole userRole;
	private boolean iskUser;
	private boolean uibUser;
	private int iskRole;
	/**
	 * Holds a password level id, which initPasswordLevelList matches against list item ids, not
	 * names.
	 */
	private String passwordLevel;
	private String uuid;
	private String category;
	
	private Date passwordCreatedDate;
	private int passwordRecoveryAttempts;
	
	/**
	 * Null until initPasswordLevelList runs; getPasswordLevelList returns whatever the last call
	 * built.
	 */
	private UcValueList passwordLevelList;
	/**
	 * Both text types are built on first request by their getters and reused afterwards; no
	 * locking guards the lazy creation.
	 */
	private UcValueTypeText oldPasswordType;
	private UcValueTypeText roleAdminOrgunitsType;

	public SozUser() {
	}
	
	/**
	 * Parameter order puts orgunitId before orgunit, so positional callers must match it. Fields
	 * not listed here, such as the passwords, orgunitList, flags and iskRole, keep their defaults.
	 */
	public SozUser(String id, String lastName, String firstName,
			String fatherName, String position, String phone,
			String mobilePhone, String email, String login, String orgunitId,
			String orgunit, String road, String role) {
		this.id = id;
		this.lastName = lastName;
		this.firstName = firstName;
		this.fatherName = fatherName;
		this.position = position;		
		this.phone = phone;
		this.mobilePhone = mobilePhone;
		this.email = email;
		this.login = login;		
		this.orgunit = orgunit;
		this.orgunitId = orgunitId;
		this.road = road;		
		this.role = role;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFatherName() {
		return fatherName;
	}

	public void setFatherName(String fatherName) {
		this.fatherName = fatherName;
	}
	
	/**
	 * Joins last, first and father name with single spaces, skipping null or empty parts so no
	 * double spaces appear. For example, lastName "X", firstName "" and fatherName "Z" append "X "
	 * and "Z ", then the trailing space is cut, giving "X Z". If all three are empty, the result
	 * is "".
	 */
	public String getFio() {		
		StringBuilder fio = new StringBuilder();
		if (!StringUtils.isEmpty(lastName)) {
			fio.append(lastName);
			fio.append(' ');
		}
		if (!StringUtils.isEmpty(firstName)) {
			fio.append(firstName);
			fio.append(' ');
		}
		if (!StringUtils.isEmpty(fatherName)) {
			fio.append(fatherName);
			fio.append(' ');
		}
		// Drop the trailing space, if any part was appended
		if (fio.length() > 0) {
			fio.deleteCharAt(fio.length() - 1);
		}
		return fio.toString();
	}

	public String getPosition() {
		return position;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getEmail() {
		return email;
	}	

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}	

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword2() {
		return password2;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}

	public String getOrgunit() {
		return orgunit;
	}

	public void setOrgunit(String orgunit) {
		this.orgunit = orgunit;
	}
	
	public String getOrgunitId() {
		return orgunitId;
	}
	
	public void setOrgunitId(String orgunitId) {
		this.orgunitId = orgunitId;
	}
	
	public String getOrgunitList() {
		return orgunitList;
	}

	/**
	 * Stores into orgunitList, so getOrgunitList returns the value passed here.
	 */
	public void setOrgunitTree(String orgunitTree) {
		this.orgunitList = orgunitTree;
	}

	public String getRoad() {
		return road;
	}

	public void setRoad(String road) {
		this.road = road;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
	
	public SozUserRole getUserRole() {
		return userRole;
	}
	
	public void setUserRole(SozUserRole userRole) {
		this.userRole = userRole;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean getIskUser() {
		return iskUser;
	}

	public void setIskUser(boolean iskUser) {
		this.iskUser = iskUser;
	}

	public boolean getUibUser() {
		return uibUser;
	}

	public void setUibUser(boolean uibUser) {
		this.uibUser = uibUser;
	}

	public int getIskRole() {
		return iskRole;
	}

	public void setIskRole(int iskRole) {
		this.iskRole = iskRole;
	}

	public String getPasswordLevel() {
		return passwordLevel;
	}

	public void setPasswordLevel(String passwordLevel) {
		this.passwordLevel = passwordLevel;
	}

	public UcValueList getPasswordLevelList() {
		return passwordLevelList;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Fill list of password levels (value type "Type_User_PasswordLevelList" list of system password levels)
	 */
	public void initPasswordLevelList(List<UibPasswordLevel> passwordLevels) throws RuntimeException {
		UcValueTypeList passwordLevelListValueType = new UcValueTypeList();
		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_LIST);

		passwordLevelListValueType.setMetaType(metaType);
		passwordLevelListValueType.setId(VT_PWDLEVELLIST);
		passwordLevelListValueType.setName(VT_PWDLEVELLIST);
		passwordLevelListValueType.setVirtual(true);
		passwordLevelListValueType.setMandatory(true);

		int index = 0;
		for (UibPasswordLevel passwordLevel : passwordLevels) {
			passwordLevelListValueType.addListItem(new UcListItem(passwordLevel.getId(), index++, passwordLevel.getName()));
		}

		// Captions
		passwordLevelListValueType.getUIExtension().setCaption(VT_CAPTION_PWDLEVELLIST);

		// Creates the value through BusinessDataHandler so it carries the generated type. On an
		// empty list, no selection is made and the value stays as created.
		passwordLevelList = (UcValueList)BusinessDataHandler.createEmptyValue(passwordLevelListValueType);
		if (!passwordLevels.isEmpty()) {
			UcListItem listItem = null;
			// A set passwordLevel is looked up by item id; otherwise the default item is looked up
			// by name. For example, with levels whose ids are "7" and "9" and passwordLevel "9",
			// the item found has index 1, so 1 is stored. An unknown id or a missing default name
			// falls back to index 0, the first level.
			if (!StringUtils.isEmpty(getPasswordLevel())) {
				listItem = passwordLevelListValueType.getListItemById(getPasswordLevel());
			} else {
				listItem = passwordLevelListValueType.getListItemByName(VT_PWDLEVELLIST_DEFAULT);
			}
			passwordLevelList.setValue(listItem != null ? listItem.getIndex() : 0);
		}
	}

	/**
	 * Returns the old password type
	 * @return Old password type
	 */
	public UcValueTypeText getOldPasswordType() {
		// The first call builds and caches the type; later calls return the same instance.
		if (this.oldPasswordType == null) {
			initOldPasswordType();
		}
		return this.oldPasswordType;
	}

	/**
	 * Inits the value type for old password 
	 */
	private void initOldPasswordType() throws RuntimeException {
		// A virtual text type with id and name VT_OLDPWD, whose caption comes from
		// VT_CAPTION_OLDPWD.
		this.oldPasswordType = new UcValueTypeText();

		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_TEXT);

		this.oldPasswordType.setMetaType(metaType);
		this.oldPasswordType.setId(VT_OLDPWD);
		this.oldPasswordType.setName(VT_OLDPWD);
		this.oldPasswordType.setVirtual(true);

		this.oldPasswordType.getUIExtension().setCaption(VT_CAPTION_OLDPWD);
	}

	/**
	 * Returns roleAdminOrgunitsType
	 * @return roleAdminOrgunitsType
	 */
	public UcValueTypeText getRoleAdminOrgunitsType() {
		// Lazily created and cached like getOldPasswordType.
		if (this.roleAdminOrgunitsType == null) {
			initRoleAdminOrgunitsType();
		}
		return this.roleAdminOrgunitsType;
	}

	/**
	 * Inits the value type for parameter roleAdminOrgunits
	 */
	private void initRoleAdminOrgunitsType() throws RuntimeException {
		// Built the same way as the old-password type, but no caption is set on its UI extension.
		this.roleAdminOrgunitsType = new UcValueTypeText();

		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_TEXT);

		this.roleAdminOrgunitsType.setMetaType(metaType);
		this.roleAdminOrgunitsType.setId(VT_ROLEADMINORGUNITS);
		this.roleAdminOrgunitsType.setName(VT_ROLEADMINORGUNITS);
		this.roleAdminOrgunitsType.setVirtual(true);
	}
	
	@Override 
	 public boolean equals(Object object) { 
		 // The superclass is Object, so super.equals compares references. Two distinct SozUser
		 // instances are therefore never equal, even with the same id, and this stays consistent
		 // with the inherited hashCode. Non-SozUser arguments, including null, return false.
		 if (object instanceof SozUser) {
			 if (!super.equals(object)) {
				 return false;
			 }
		 }
		 else { 
			 return false; 
		 }
		 return true; 
	 }
	
	/**
	 * The IObject container-type and class-id members hold no state: both getters return null, and
	 * the setters discard their arguments.
	 */
	public String getDataContainerType() {
		return null;
	}

	public void setDataContainerType(String dataContainerType) {
		
	}

	public String getClassId() {
		return null;
	}

	public void setClassId(String classId) {
		
	}

}
