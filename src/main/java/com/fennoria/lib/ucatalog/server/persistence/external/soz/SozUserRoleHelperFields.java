package com.fennoria.lib.ucatalog.server.persistence.external.soz;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

/**
 * Вспомогательный класс, нужный для частичной доработки серверного класса
 */
public class SozUserRoleHelperFields<E extends SozUserRole> extends UcObjectHelperFields<E> {

	/**
	 * Дополнительное поле экземпляра объекта для размещения реквизита в составе
	 * контейнера реквизитов Подразделение (Администратор)
	 */
	public static final String VALUETYPE_NAME_USERROLE_ORGUNITADMIN = "Type_UserRole_OrgunitAdmin";

	private static final String VALUETYPE_CAPTION_USERROLE_ORGUNITADMIN = "Подразделение (Администратор)";

	/**
	 * Дополнительное поле экземпляра объекта для размещения реквизита в составе
	 * контейнера реквизитов Подразделение (Оператор)
	 */
	public static final String VALUETYPE_NAME_USERROLE_ORGUNITOPERATOR = "Type_UserRole_OrgunitOperator";

	private static final String VALUETYPE_CAPTION_USERROLE_ORGUNITOPERATOR = "Подразделение (Оператор)";

	/**
	 * Дополнительное поле экземпляра объекта для размещения реквизита в составе
	 * контейнера реквизитов АИТС на зонах ответственности (Оператор)
	 */
	public static final String VALUETYPE_NAME_USERROLE_OBJECTROADSOPERATOR = "Type_UserRole_ObjectRoadsOperator";

	private static final String VALUETYPE_CAPTION_USERROLE_OBJECTROADSOPERATOR = "АИТС на зонах отвественности (Оператор)";

	/**
	 * Дополнительное поле экземпляра объекта для размещения реквизита в составе
	 * контейнера реквизитов Описание Роли
	 */
	public static final String VALUETYPE_NAME_USERROLE_ROLEDESCRIPTION = "Type_UserRole_RoleDescription";

	/**
	 * Экземпляр дополнительного виртуального реквизита Подразделение
	 * (Администратор)
	 */
	private UcValueObject orgunitAdmin;

	/**
	 * Экземпляр дополнительного виртуального реквизита Подразделение (Оператор)
	 */
	private UcValueObject orgunitOperator;

	/**
	 * Экземпляр дополнительного виртуального реквизита АИТС на зонах
	 * ответственности (Оператор)
	 */
	private UcValueList objectRoadsOperator;

	/**
	 * Экземпляр дополнительного виртуального реквизита Описание Роли
	 */
	private UcValueText roleDescription;

	/**
	 * Конструктор по умолчанию
	 */
	public SozUserRoleHelperFields() {
		super();
	}

	/**
	 * Конструктор экземпляра класса по базовому экземпляру
	 * 
	 * @param ucObject
	 *            Базовый экземпляр объекта
	 */
	public SozUserRoleHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	/**
	 * Возвращение экземпляра дополнительного виртуального реквизита
	 * Подразделение (Администратор), если экземпляра нет, то выполняет создание
	 * нового
	 * 
	 * @return Экземпляр дополнительного виртуального реквизита Подразделение
	 *         (Администратор)
	 */
	public UcValueObject getOrgunitAdmin() {
		// Created only while the field is null; later calls return the same instance, so one
		// getter path adds one value to the composition per helper.
		if (this.orgunitAdmin == null) {
			this.initOrgunitAdmin();
		}
		return this.orgunitAdmin;
	}

	/**
	 * Инициализация экземпляра дополнительного виртуального реквизита
	 * Подразделение (Администратор)
	 */
	public void initOrgunitAdmin() {
		// Создание описание типа дополнительного реквизита
		UcValueType orgunitAdminValueType = new UcValueTypeObject();
		// This method does not look for an existing value or type. Every call builds a new type
		// and appends a new value, so calling it directly a second time leaves two values of this
		// name in the composition.
		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_OBJECT);
		orgunitAdminValueType.setMetaType(metaType);
		orgunitAdminValueType.setId(VALUETYPE_NAME_USERROLE_ORGUNITADMIN);
		// The name must equal VALUETYPE_NAME_USERROLE_ORGUNITADMIN because clone finds this value
		// by type name. With any other name, the copied field stays null.
		orgunitAdminValueType.setName(VALUETYPE_NAME_USERROLE_ORGUNITADMIN);
		orgunitAdminValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERROLE_ORGUNITADMIN);

		// Создание и добавление в состав свойств полученного дополнительного
		// свойства UC
		this.orgunitAdmin = (UcValueObject) BusinessDataHandler.createEmptyValue(orgunitAdminValueType);
		// Throws ClassCastException if the object's value is not a UcValueComposition.
		UcValueComposition userRoleValue = this.getValue();
		// Only the value is appended here. The type is reachable through the value, not through
		// the composition's type list.
		userRoleValue.getValues().add(this.orgunitAdmin);
	}

	/**
	 * Reads the field without creating it, so it returns false while the getter has never run. The
	 * && binds tighter than ||, so the test reads id != null || (ids != null && !ids.isEmpty()).
	 * For example, id null with ids [5] gives true, and id null with ids [] gives false.
	 */
	public boolean isOrgunitAdminIsNotEmpty() {
		if (this.orgunitAdmin != null
				&& (this.orgunitAdmin.getObjectId() != null || this.orgunitAdmin.getObjectIds() != null && !this.orgunitAdmin.getObjectIds().isEmpty())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Возвращение экземпляра дополнительного виртуального реквизита
	 * Подразделение (Оператор), если экземпляра нет, то выполняет создание
	 * нового
	 * 
	 * @return Экземпляр дополнительного виртуального реквизита Подразделение
	 *         (Оператор)
	 */
	public UcValueObject getOrgunitOperator() {
		// Same lazy rule as getOrgunitAdmin, for the operator field.
		if (this.orgunitOperator == null) {
			this.initOrgunitOperator();
		}
		return this.orgunitOperator;
	}

	/**
	 * Инициализация экземпляра дополнительного виртуального реквизита
	 * Подразделение (Оператор)
	 */
	public void initOrgunitOperator() {
		// Создание описание типа дополнительного реквизита
		UcValueType orgunitOperatorValueType = new UcValueTypeObject();
		// Same append-on-every-call rule as initOrgunitAdmin. Only the name and caption differ.
		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_OBJECT);
		orgunitOperatorValueType.setMetaType(metaType);
		orgunitOperatorValueType.setId(VALUETYPE_NAME_USERROLE_ORGUNITOPERATOR);
		orgunitOperatorValueType.setName(VALUETYPE_NAME_USERROLE_ORGUNITOPERATOR);
		orgunitOperatorValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERROLE_ORGUNITOPERATOR);

		// Создание и добавление в состав свойств полученного дополнительного
		// свойства UC
		this.orgunitOperator = (UcValueObject) BusinessDataHandler.createEmptyValue(orgunitOperatorValueType);
		UcValueComposition userRoleValue = this.getValue();
		userRoleValue.getValues().add(this.orgunitOperator);
	}

	/**
	 * Same test as isOrgunitAdminIsNotEmpty, applied to the operator field. It is false while that
	 * field is null.
	 */
	public boolean isOrgunitOperatorIsNotEmpty() {
		if (this.orgunitOperator != null
				&& (this.orgunitOperator.getObjectId() != null || this.orgunitOperator.getObjectIds() != null && !this.orgunitOperator.getObjectIds().isEmpty())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Возвращение экземпляра дополнительного виртуального реквизита АИТС на
	 * зонах ответственности (Оператор), если экземпляра нет, то выполняет
	 * создание нового
	 * 
	 * @return Экземпляр дополнительного виртуального реквизита АИТС на зонах
	 *         ответственности (Оператор)
	 */
	public UcValueList getObjectRoadsOperatorList() {
		if (this.objectRoadsOperator == null) {
			this.initObjectRoadsOperator();
		}
		return this.objectRoadsOperator;
	}

	/**
	 * Инициализация экземпляра дополнительного виртуального реквизита АИТС на
	 * зонах ответственности (Оператор)
	 */
	public void initObjectRoadsOperator() {
		// Создание описание типа дополнительного реквизита
		UcValueTypeList objectRoadsOperatorValueType = new UcValueTypeList();
		// A list type rather than an object type. Every call again appends a new value, as in
		// initOrgunitAdmin.
		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_LIST);
		objectRoadsOperatorValueType.setMetaType(metaType);
		objectRoadsOperatorValueType.setId(VALUETYPE_NAME_USERROLE_OBJECTROADSOPERATOR);
		objectRoadsOperatorValueType.setName(VALUETYPE_NAME_USERROLE_OBJECTROADSOPERATOR);
		objectRoadsOperatorValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERROLE_OBJECTROADSOPERATOR);
		// Sets the selection limit of this list to 100 entries.
		objectRoadsOperatorValueType.setMaxSelectedAmount(100);

		// Создание и добавление в состав свойств полученного дополнительного
		// свойства UC
		this.objectRoadsOperator = (UcValueList) BusinessDataHandler.createEmptyValue(objectRoadsOperatorValueType);
		UcValueComposition userRoleValue = this.getValue();
		userRoleValue.getValues().add(this.objectRoadsOperator);
	}

	/**
	 * Возвращение экземпляра дополнительного виртуального реквизита Описание
	 * Роли, если экземпляра нет, то выполняет создание нового
	 * 
	 * @return Экземпляр дополнительного виртуального реквизита Описание Роли
	 */
	public UcValueText getRoleDescription() {
		if (this.roleDescription == null) {
			this.initRoleDescription();
		}
		return this.roleDescription;
	}

	/**
	 * Инициализация экземпляра дополнительного виртуального реквизита Описание
	 * Роли
	 */
	public void initRoleDescription() {
		// Просмотр реквизитного состава объекта
		UcValueComposition objectValue = this.getValue();

		// Если дополнительное поле отсутствует, то производим его создание
		if ((this.roleDescription = (UcValueText) objectValue.getValueByValueTypeName(VALUETYPE_NAME_USERROLE_ROLEDESCRIPTION)) == null) {
			// По станадарту проверяется описание реквизита на наличие уже
			// существующего описания
			UcValueTypeText helperValueValueType = (UcValueTypeText) objectValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_USERROLE_ROLEDESCRIPTION);
			// Reached only when the composition holds no value of this name; otherwise the
			// assignment in the condition has already bound the existing value. An existing type
			// of this name is reused, so the type list never gains a second entry for it.
			if (helperValueValueType == null) {

				// Создание описание типа дополнительного реквизита
				helperValueValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				helperValueValueType.setMetaType(metaType);
				helperValueValueType.setId(VALUETYPE_NAME_USERROLE_ROLEDESCRIPTION);
				helperValueValueType.setName(VALUETYPE_NAME_USERROLE_ROLEDESCRIPTION);
				helperValueValueType.setIsMultiple(true);
				helperValueValueType.setVirtual(true);
				helperValueValueType.getUIExtension().setReadOnly(true);
				helperValueValueType.getUIExtension().setRowSpan(2);
				helperValueValueType.getUIExtension().setHeight(300);
				helperValueValueType.getUIExtension().setHideTitle(true);

				// Добавление в состав типа специфики объекта нового
				// дополнительного типа
				objectValue.getValueTypeComposition().getValueTypes().add(helperValueValueType);
			}

			// Создание и добавление в состав свойств полученного дополнительного
			// свойства UC
			this.roleDescription = (UcValueText) BusinessDataHandler.createEmptyValue(helperValueValueType);
			// Appended only on this branch, so the composition holds at most one value of this
			// name after any number of calls.
			objectValue.getValues().add(this.roleDescription);
		}
	}

	/**
	 * Выполняет клонирование экземпляра вспомогательного класса SozUserRole
	 */
	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		// Выполняется клонирование базовых полей
		SozUserRoleHelperFields<SozUserRole> newUserRoleHelperFields = (SozUserRoleHelperFields<SozUserRole>) super.clone(ucObject);

		// Делается необходимая настройка после клонирования
		UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();
		// Rebinds each field to the value found by type name in ucObject's composition, so the
		// copy refers to ucObject's values rather than to this instance's. A missing name yields
		// null, and the matching getter then creates a new value on next access.
		newUserRoleHelperFields.orgunitAdmin = (UcValueObject) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERROLE_ORGUNITADMIN);
		newUserRoleHelperFields.orgunitOperator = (UcValueObject) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERROLE_ORGUNITOPERATOR);
		newUserRoleHelperFields.objectRoadsOperator = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERROLE_OBJECTROADSOPERATOR);
		newUserRoleHelperFields.roleDescription = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERROLE_ROLEDESCRIPTION);
		return newUserRoleHelperFields;
	}
}
