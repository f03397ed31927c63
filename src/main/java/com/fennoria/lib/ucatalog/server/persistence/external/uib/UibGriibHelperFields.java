/*
 * Adds two virtual list fields to a UibGriib object's value composition, one offering users to
 * choose from and one offering deputy users, and also returns the user ids stored on that object.
 * Each list is first looked up by its value type name in the composition. When it is absent, an
 * existing list value type is reused, or a new one is built from the given users and registered,
 * and then an empty list value is appended. The getters that take a user list initialise on first
 * call; the no-argument getters only return the cached field, which stays null until an init
 * method or a lazy getter has run. clone points both cached fields at the values of the cloned
 * object's composition.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Класс для работы поля ГРИИБ
 *
 */
public class UibGriibHelperFields<E extends UibGriib> extends UcObjectHelperFields<E> {

	// Константы полей
	public static final String VALUETYPE_NAME_GRIIB_USERSLIST = "Type_Griib_UsersList";
	public static final String VALUETYPE_NAME_GRIIB_DEPUTYUSERSLIST = "Type_Griib_DeputyUsersList";
	
	/**
	 * Cached list value for the user choices; it is the same object held in the composition's
	 * values, so a selection made through it is part of the object's value.
	 */
	private UcValueList usersList;
	private UcValueList deputyUsersList;
	/**
	 * Kept only through setListUsers and getListUsers; nothing else here reads it.
	 */
	private List<UcObject> listUsers;
	
	
	public UibGriibHelperFields() {}
	
	public UibGriibHelperFields(UcObject relatedObject) {
		super(relatedObject);
	}
	
	// Пользователи ГРИИБ (перечисление пользователей, из которых можно выбрать)
	public UcValueList getUsersList() {
		return usersList;
	}
	
	/**
	 * Initialises only while the cache is null, so later calls ignore the users argument and keep
	 * the items of the list first built.
	 */
	public UcValueList getUsersList(List<UcObject> users) {
		if (this.usersList == null) {
			initUsersList(users);
		}
		return usersList;
	}
	
	/**
	 * There are three outcomes: an existing value under this type name is cached as is; otherwise
	 * an existing list value type is reused without touching its items; otherwise a new type is
	 * built from users. In the last two cases a fresh empty value is appended to the composition.
	 * users is iterated only when the type has to be built, so only then must it be non-null.
	 */
	public void initUsersList(List<UcObject> users) {
		UcValueComposition griibValue = getValue();
		
		this.usersList = (UcValueList) griibValue.getValueByValueTypeName(VALUETYPE_NAME_GRIIB_USERSLIST);
		if (this.usersList == null) {
			UcValueTypeList usersListValueType = (UcValueTypeList) griibValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_GRIIB_USERSLIST);
						
			if (usersListValueType == null) {
				usersListValueType = new UcValueTypeList();
			
				UcMetaType metaType = new UcMetaType();
					metaType.setId(Constants.METATYPE_LIST);
				usersListValueType.setMetaType(metaType);
				usersListValueType.setId(VALUETYPE_NAME_GRIIB_USERSLIST);
				usersListValueType.setName(VALUETYPE_NAME_GRIIB_USERSLIST);
				// The caption is copied from the main user id field, so that field and its value
				// type must be present on the UibGriib.
				usersListValueType.getUIExtension().setCaption(((UibGriib) getUcObject())
						.getMainUserId().getValueType().getUIExtension().getCaption());
				usersListValueType.setMandatory(true);
				usersListValueType.setVirtual(true);
					
				// Items are numbered by their position in users: for users A, B, C the indices are
				// 0, 1, 2, each carrying the user's id and presentation string.
				int listItemIndex = 0;
				for (UcObject user : users) {
					usersListValueType.addListItem(new UcListItem(user.getId(), listItemIndex++
							, user.getPresentationString()));
				}
				
				// Registering the new type in the composition lets a later init find it by name
				// and reuse it instead of building it again.
				griibValue.getValueTypeComposition().getValueTypes().add(usersListValueType);
			}
			
			this.usersList = (UcValueList) BusinessDataHandler.createEmptyValue(usersListValueType);
			griibValue.getValues().add(this.usersList);
		}
	}	
	
	// Пользователи-заместители ГРИИБ
	public UcValueList getDeputyUsersList() {
		return deputyUsersList;
	}
	
	/**
	 * Same lazy rule as getUsersList: deputyUsers is used only on the first call that finds the
	 * cache empty.
	 */
	public UcValueList getDeputyUsersList(List<UcObject> deputyUsers) {
		if (this.deputyUsersList == null) {
			initDeputyUsersList(deputyUsers);
		}
		return deputyUsersList;
	}
	
	/**
	 * Follows the same lookup order as initUsersList, under the deputy type name; the built type
	 * differs only in where its caption comes from and in its limit on selected items.
	 */
	public void initDeputyUsersList(List<UcObject> deputyUsers) {
		UcValueComposition griibValue = getValue();
		
		this.deputyUsersList = (UcValueList) griibValue.getValueByValueTypeName(VALUETYPE_NAME_GRIIB_DEPUTYUSERSLIST);
		if (this.deputyUsersList == null) {
			UcValueTypeList deputyUsersListValueType = (UcValueTypeList) griibValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_GRIIB_DEPUTYUSERSLIST);
						
			if (deputyUsersListValueType == null) {
				deputyUsersListValueType = new UcValueTypeList();
			
				UcMetaType metaType = new UcMetaType();
					metaType.setId(Constants.METATYPE_LIST);
				deputyUsersListValueType.setMetaType(metaType);
				deputyUsersListValueType.setId(VALUETYPE_NAME_GRIIB_DEPUTYUSERSLIST);
				deputyUsersListValueType.setName(VALUETYPE_NAME_GRIIB_DEPUTYUSERSLIST);
				deputyUsersListValueType.getUIExtension().setCaption(((UibGriib) getUcObject())
						.getDeputyUsers().getValueType().getUIExtension().getCaption());
				deputyUsersListValueType.setMandatory(true);
				// Up to 100 deputies can be selected at once, whereas the users list sets no limit
				// here.
				deputyUsersListValueType.setMaxSelectedAmount(100);
				deputyUsersListValueType.setVirtual(true);
					
				int listItemIndex = 0;
				for (UcObject user : deputyUsers) {
					deputyUsersListValueType.addListItem(new UcListItem(user.getId(), listItemIndex++
							, user.getPresentationString()));
				}
				
				griibValue.getValueTypeComposition().getValueTypes().add(deputyUsersListValueType);
			}
			
			this.deputyUsersList = (UcValueList) BusinessDataHandler.createEmptyValue(deputyUsersListValueType);
			griibValue.getValues().add(this.deputyUsersList);
		}
	}
	
	public void setListUsers(List<UcObject> listUsers) {
		this.listUsers = listUsers;
	}
	
	public List<UcObject> getListUsers() {
		return this.listUsers;
	}
	
	/**
	 * Метод получения идентификаторов пользователей группы ГРИИБ (usersList)
	 * @return идентификаторы пользователей группы ГРИИБ
	 */
	public Set<String> getUserIds() {
		Set<String> userIds = new HashSet<String>();
		
		for (UcValue userValue : ((UibGriib) getUcObject()).getUsers().getValues()) {
			UcValueObject userObjectValue = (UcValueObject) userValue;
			userIds.add(userObjectValue.getObjectId());
		}
		
		return userIds;
	}
	
	/**
	 * Метод получения идентификаторов пользователей-замесителей группы ГРИИБ (deputyUsersList)
	 * @return идентификаторы пользователей-замесителей группы ГРИИБ
	 */
	public Set<String> getDeputyUserIds() {
		Set<String> userIds = new HashSet<String>();
		
		for (UcValue userValue : ((UibGriib) getUcObject()).getDeputyUsers().getValues()) {
			UcValueObject userObjectValue = (UcValueObject) userValue;
			userIds.add(userObjectValue.getObjectId());
		}
		
		return userIds;
	}
	
	/**
	 * Does nothing; the lists are built only by their init methods or lazy getters.
	 */
	public void init() {}
	
	/**
	 * Both cached lists are looked up again by type name in relatedObject's composition, so the
	 * copy refers to the cloned values and not to this helper's; either stays null when that
	 * composition has no such value.
	 */
	@Override
	public Object clone(UcObject relatedObject) throws CloneNotSupportedException {
		UibGriibHelperFields<UibGriib> newGriibHelperFields = 
				(UibGriibHelperFields<UibGriib>) super.clone(relatedObject);
		
		// Ссылаемся на клонированное значение
		UcValueComposition valueComposition = (UcValueComposition) relatedObject.getValue();
		
		newGriibHelperFields.usersList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_GRIIB_USERSLIST);
		newGriibHelperFields.deputyUsersList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_GRIIB_DEPUTYUSERSLIST);
		
		return newGriibHelperFields;
	}
	
}
