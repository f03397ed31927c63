/*
 * Builds the UI-only values of a user-action object: lists for object class, operation and result,
 * an event date range, and text fields for object class and operation. Each init method creates a
 * value type with a fixed id, name and caption. It turns that type into an empty value through
 * BusinessDataHandler.createEmptyValue, keeps the value in a field and appends it to the
 * composition returned by the inherited getValue(). The date, state and text getters create their
 * value on first call. The class and operation lists exist only after initObjectClassList or
 * initOperationList has been given id and name lists; until then their getters return null. clone
 * re-links every field to the value with the same type name in the cloned object's composition.
 */
package com.fennoria.soz.server.controller.data.datamart.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDate;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.util.List;

/**
 * Класс хелпер для отображения, сохранения состояния полей на UI
 */
public class UserActionHelperFields<E extends UserActionUcObject>  extends UcObjectHelperFields<E> {

	/** Наименование элемента валуе таблицы - Тип объекта */
	public static final String VALUETYPE_NAME_USERACTION_OBJECTCLASSLIST = "Type_UserAction_ObjectClassList";

	/** Отображения Типа объекта */
	private static final String VALUETYPE_CAPTION_USERACTION_OBJECTCLASSLIST = "Тип объекта";

	/** Наименование элемента валуе таблицы - Действие */
	public static final String VALUETYPE_NAME_USERACTION_OPERATIONLIST = "Type_UserAction_OperationList";	

	/** Отображения Действие */
	private static final String VALUETYPE_CAPTION_USERACTION_OPERATIONLIST = "Действие";

	/** Наименование элемента валуе таблицы - Тип объекта */
	public static final String VALUETYPE_NAME_USERACTION_OBJECTCLASSTEXT = "Type_UserAction_ObjectObjectClassText";

	/** Отображения Типа объекта */
	private static final String VALUETYPE_CAPTION_USERACTION_OBJECTCLASSTEXT = "Тип объекта";

	/** Наименование элемента валуе таблицы - Действие */
	public static final String VALUETYPE_NAME_USERACTION_OPERATIONTEXT = "Type_UserAction_OperationText";

	/** Отображения Действие */
	private static final String VALUETYPE_CAPTION_USERACTION_OPERATIONTEXT = "Действие";

	/** Наименование элемента валуе таблицы - Дата с (время события) */
	public static final String VALUETYPE_NAME_USERACTION_DATEFROM = "Type_UserAction_Date_from";

	/** Отображение Дата с */
	private static final String VALUETYPE_CAPTION_USERACTION_DATEFROM = "Дата события (с)";	

	/** Наименование элемента валуе таблицы - Дата по (время события) */
	public static final String VALUETYPE_NAME_USERACTION_DATETO = "Type_UserAction_Date_to";

	/** Отображение Дата по */
	private static final String VALUETYPE_CAPTION_USERACTION_DATETO = "Дата события (по)";	

	/** Наименование элемента валуе таблицы - Результат */
	public static final String VALUETYPE_NAME_USERACTION_STATELIST = "Type_UserAction_StateList";

	/** Отображения Результата */
	private static final String VALUETYPE_CAPTION_USERACTION_STATELIST = "Результат";

	/** Константа - Операция завершилась успешно */
	public static final int Field_State_Success = 0;

	/** Константа - Операция завершилась с ошибкой */
	public static final int Field_State_Failure = 1;


	/** Тип объекта **/
	private UcValueList objectClassList;

	/** Действие **/
	private UcValueList operationList;

	/** Состояние (Результат) **/
	private UcValueList stateList;

	/** Дата с (время события) **/
	private UcValueDate dateFrom;

	/** Дата по (время события) **/
	private UcValueDate dateTo;

	/** Наименование типа объекта */
	private UcValueText objectClassText;

	/** Действие */
	private UcValueText operationText;

	/**
	 * Конструктор
	 */
	public UserActionHelperFields() {
		super();
	}
	
	/**
	 * Конструктор
	 * @param object
	 */
	public UserActionHelperFields(final UcObject object) {
		// The object goes to the superclass; every init method below later appends its value to
		// the composition that the inherited getValue() returns.
		super(object);
	}

	public UcValueDate getDateFrom() {
		// Lazy creation: the first call builds the value, and later calls return the same
		// instance. initDateFrom does not check the composition for an existing value of this type
		// name, so each direct call appends one more value. Going through this getter creates it
		// at most once per helper.
		if(dateFrom == null) {
			initDateFrom();
		}
		return dateFrom;
	}

	/**
	 * Конструирование элемента Валуе Таблицы - Дата с (время события)
	 */
	public void initDateFrom() {
		final UcValueTypeDate valueType = new UcValueTypeDate();
		final UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_DATE);
		valueType.setMetaType(metaType);		
		valueType.setId(VALUETYPE_NAME_USERACTION_DATEFROM);
		valueType.setName(VALUETYPE_NAME_USERACTION_DATEFROM);
		valueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERACTION_DATEFROM);
		// Marked virtual like the other date and text types; the three list types built below
		// never call setVirtual.
		valueType.setVirtual(true);

		// The cast relies on createEmptyValue returning a UcValueDate for a type whose meta type
		// is Constants.METATYPE_DATE.
		dateFrom = (UcValueDate) BusinessDataHandler.createEmptyValue(valueType);

		final UcValueComposition value = this.getValue();
		// Adding the value to the composition makes it findable by its type name, which is how
		// clone locates it in a copied object.
		value.getValues().add(dateFrom);
	}

	public UcValueDate getDateTo() {
		if(dateTo == null) {
			initDateTo();
		}
		return dateTo;
	}

	/**
	 * Конструирование элемента Валуе Таблицы - Дата по (время события)
	 */
	public void initDateTo() {
		final UcValueTypeDate valueType = new UcValueTypeDate();
		final UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_DATE);
		valueType.setMetaType(metaType);		
		valueType.setId(VALUETYPE_NAME_USERACTION_DATETO);
		valueType.setName(VALUETYPE_NAME_USERACTION_DATETO);
		valueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERACTION_DATETO);
		valueType.setVirtual(true);

		// Same steps as for dateFrom; only the type name and caption differ, so both dates sit
		// side by side in the composition.
		dateTo = (UcValueDate) BusinessDataHandler.createEmptyValue(valueType);

		final UcValueComposition value = this.getValue();
		value.getValues().add(dateTo);
	}

	public UcValueList getObjectClassList() {
		// Returns null until initObjectClassList has built the list on this helper; there is no
		// lazy creation, because the items need caller-supplied id and name lists.
		return objectClassList;
	}

	/**
	 * Конструирование элемента Валуе Таблицы - Тип объекта
	 * @param classesIds - список ID классов
	 * @param classesNames - список наименований классов
	 */
	public void initObjectClassList(final List<String> classesIds, final List<String> classesNames) {

		final UcValueComposition value = this.getValue();
		// If the composition already holds a value of this type name, the method returns without
		// touching objectClassList. That keeps a second call from adding a duplicate list, but it
		// also leaves the field as it was.
		if(value.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OBJECTCLASSLIST) != null) {
			return;
		}

		final UcValueTypeList objectClassValueType = new UcValueTypeList();
		final UcMetaType  metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_LIST);
		objectClassValueType.setMetaType(metaType);
		objectClassValueType.setId(VALUETYPE_NAME_USERACTION_OBJECTCLASSLIST);
		objectClassValueType.setName(VALUETYPE_NAME_USERACTION_OBJECTCLASSLIST);
		objectClassValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERACTION_OBJECTCLASSLIST);

		// The loop length comes from classesIds alone, so classesNames needs at least as many
		// entries or get throws IndexOutOfBoundsException; surplus names are ignored.
		final int listSize = classesIds.size();
		for (int listItemIndex=0; listItemIndex < listSize; listItemIndex++ ) {
			// Ids and names are paired by position, and the loop index is the second argument. For
			// example, ids ["C1","C2"] with names ["A","B"] give items (C1,0,A) and (C2,1,B).
			objectClassValueType.addListItem(new UcListItem(classesIds.get(listItemIndex),
					listItemIndex,
					classesNames.get(listItemIndex))
					);
		}

		objectClassList =  (UcValueList) BusinessDataHandler.createEmptyValue(objectClassValueType);
		value.getValues().add(objectClassList);
	}

	public UcValueList getOperationList() {
		return operationList;
	}

	/**
	 * Конструирование элемента Валуе Таблицы - Действие
	 * @param operationsIds - список ID операций
	 * @param operationsNames - список наименований операций
	 */
	public void initOperationList(final List<String> operationsIds, final List<String> operationsNames) {

		final UcValueComposition value = this.getValue();
		// Same duplicate guard as for the class list: an existing operation list stops the method,
		// and operationList keeps its previous value.
		if(value.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OPERATIONLIST) != null) {
			return;
		}

		final UcValueTypeList operationValueType = new UcValueTypeList();
		final UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_LIST);
		operationValueType.setMetaType(metaType);
		operationValueType.setId(VALUETYPE_NAME_USERACTION_OPERATIONLIST);
		operationValueType.setName(VALUETYPE_NAME_USERACTION_OPERATIONLIST);
		operationValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERACTION_OPERATIONLIST);

		// Pairing works exactly as for classes: the size of operationsIds sets the count, and
		// operationsNames must be at least as long.
		final int listSize = operationsIds.size();
		for (int listItemIndex=0; listItemIndex < listSize; listItemIndex++ ) {
			operationValueType.addListItem(new UcListItem(operationsIds.get(listItemIndex),
					listItemIndex,
					operationsNames.get(listItemIndex))
					);
		}

		operationList =  (UcValueList) BusinessDataHandler.createEmptyValue(operationValueType);
		value.getValues().add(operationList);
	}

	public UcValueList getStateList() {
		// Lazily built. Because initStateList also adopts an existing value, this getter works for
		// an object whose composition already holds the result list.
		if(stateList == null) {
			initStateList();
		}
		return stateList;
	}

	/**
	 * Конструирование элемента Валуе Таблицы - Результат
	 */
	public void initStateList() {
		final UcValueComposition value = this.getValue();
		// Unlike the class and operation lists, an existing value is stored in stateList before
		// returning. The getter then hands back the composition's own value, and no second one is
		// appended.
		if(value.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_STATELIST) != null) {
			stateList = (UcValueList) value.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_STATELIST);
			return;
		}

		final UcValueTypeList stateValueType = new UcValueTypeList();
		final UcMetaType  metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_LIST);
		stateValueType.setMetaType(metaType);
		stateValueType.setId(VALUETYPE_NAME_USERACTION_STATELIST);
		stateValueType.setName(VALUETYPE_NAME_USERACTION_STATELIST);
		stateValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USERACTION_STATELIST);
		// Two fixed items. Their ids come from String.valueOf, so success has id "0" and number 0,
		// and failure has id "1" and number 1; the ids match the numeric constants.
		stateValueType.addListItem(new UcListItem(String.valueOf(Field_State_Success), Field_State_Success,"Выполнено успешно"));
		stateValueType.addListItem(new UcListItem(String.valueOf(Field_State_Failure), Field_State_Failure,"Выполнено с ошибкой"));
		stateList =  (UcValueList) BusinessDataHandler.createEmptyValue(stateValueType);
		value.getValues().add(stateList);
	}

	public UcValueText getObjectClassText() {
		// Lazy like the dates, and with no duplicate check in initObjectClassText. Only the getter
		// guarantees a single value per helper.
		if(objectClassText == null) {
			initObjectClassText();
		}
		return objectClassText;
	}

	/**
	 * Конструирование элемента Валуе Таблицы - Тип объекта
	 */
	public void initObjectClassText() {
		final UcValueTypeText classValueType = new UcValueTypeText();	     
		final UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_TEXT);
		classValueType.setMetaType(metaType);		
		classValueType.setId(UserActionHelperFields.VALUETYPE_NAME_USERACTION_OBJECTCLASSTEXT);
		classValueType.setName(UserActionHelperFields.VALUETYPE_NAME_USERACTION_OBJECTCLASSTEXT);
		classValueType.getUIExtension().setCaption(UserActionHelperFields.VALUETYPE_CAPTION_USERACTION_OBJECTCLASSTEXT);
		classValueType.setVirtual(true);

		objectClassText = (UcValueText) BusinessDataHandler.createEmptyValue(classValueType);

		final UcValueComposition userActionValue = this.getValue();
		userActionValue.getValues().add(objectClassText);
	}

	public UcValueText getOperationText() {
		if(operationText == null) {
			// Created on first access; a direct initOperationText call would replace operationText
			// and append a further value.
			initOperationText();
		}
		return operationText;
	}

	/**
	 * Конструирование элемента Валуе Таблицы - Действие
	 */
	public void initOperationText() {
		final UcValueTypeText operationValueType = new UcValueTypeText();
		final UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_TEXT);
		operationValueType.setMetaType(metaType);		
		operationValueType.setId(UserActionHelperFields.VALUETYPE_NAME_USERACTION_OPERATIONTEXT);
		operationValueType.setName(UserActionHelperFields.VALUETYPE_NAME_USERACTION_OPERATIONTEXT);
		operationValueType.getUIExtension().setCaption(UserActionHelperFields.VALUETYPE_CAPTION_USERACTION_OPERATIONTEXT);
		operationValueType.setVirtual(true);

		operationText = (UcValueText) BusinessDataHandler.createEmptyValue(operationValueType);

		final UcValueComposition userActionValue = this.getValue();
		userActionValue.getValues().add(operationText);
	}


	/**
	 * Empty; all values are built by the getters and init methods instead.
	 */
	public void init() throws UCatalogException {
		// NOP
	}

	/**
	 * @return clone
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object clone(UcObject clone) throws CloneNotSupportedException {
		// super.clone(clone) produces the new helper. Its value fields are then reassigned, so
		// they do not point at this helper's values.
		final UserActionHelperFields<UserActionUcObject> newUserActionHelperFields = (UserActionHelperFields<UserActionUcObject>) super.clone(clone);			
		// The composition is read from the passed clone object, not from this helper, so every
		// field of the new helper points into the copy's values.
		final UcValueComposition valueComposition = (UcValueComposition) clone.getValue();

		// A field comes back null when its type name was never added to the composition. The lazy
		// getters then create a fresh value in the copy, but the class and operation list fields
		// stay null until their init methods run.
		newUserActionHelperFields.objectClassList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OBJECTCLASSLIST);
		newUserActionHelperFields.operationList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OPERATIONLIST);
		newUserActionHelperFields.stateList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_STATELIST);
		newUserActionHelperFields.objectClassText = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OBJECTCLASSTEXT);
		newUserActionHelperFields.operationText = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_OPERATIONTEXT);
		newUserActionHelperFields.dateFrom = (UcValueDate) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_DATEFROM);
		newUserActionHelperFields.dateTo = (UcValueDate) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USERACTION_DATETO);
		return newUserActionHelperFields;
	}

}
