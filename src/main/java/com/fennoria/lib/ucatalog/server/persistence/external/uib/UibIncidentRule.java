/*
 * Holds one incident change rule as plain fields, next to a value composition built from a value
 * type set from outside. With the full constructor the rule number also serves as the id. getValue
 * creates the composition value lazily from valueType, and getCategoryList adds a virtual
 * single-choice category list to both that value and its type. Container type and class id are not
 * stored: their getters return null and their setters do nothing.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;

/**
 * Класс для работы с правилами изменений инцидентов
 */
public class UibIncidentRule implements IObject {

	private static final long serialVersionUID = 1L;
	
	public static final String CLASS_RELATIONAL_TABLE_NAME = "UIB_INCIDENTRULE";
	
	// Созданные в рамках класса
	public static final String VALUETYPE_NAME_INCIDENTRULE = "Type_IncidentRule";
	public static final String VALUETYPE_NAME_INCIDENTRULE_RULENUMBER = "Type_IncidentRule_RuleNumber";
	public static final String VALUETYPE_NAME_INCIDENTRULE_NAME = "Type_IncidentRule_Name";
	public static final String VALUETYPE_NAME_INCIDENTRULE_DESCRIPTION = "Type_IncidentRule_Description";
	public static final String VALUETYPE_NAME_INCIDENTRULE_STATE = "Type_IncidentRule_State";
	public static final String VALUETYPE_NAME_INCIDENTRULE_SOURCE = "Type_IncidentRule_Source";
	public static final String VALUETYPE_NAME_INCIDENTRULE_DATASET = "Type_IncidentRule_Dataset";
	public static final String VALUETYPE_NAME_INCIDENTRULE_CATEGORY = "Type_IncidentRule_Category";
	public static final String VALUETYPE_NAME_INCIDENTRULE_TYPE = "Type_IncidentRule_Type";
	public static final String VALUETYPE_NAME_INCIDENTRULE_INCIDENTSTATE = "Type_IncidentRule_IncidentState";
	public static final String VALUETYPE_NAME_INCIDENTRULE_RESPONSIBILITYAREAS = "Type_IncidentRule_ResponsibilityAreas";
	public static final String VALUETYPE_NAME_INCIDENTRULE_CATEGORYLIST = "Type_IncidentRule_CategoryList";
	
	/**
	 * Set to the rule number as text by the full constructor, or through setId; the no-argument
	 * constructor leaves it null.
	 */
	private String id;							// ID правила
	private int ruleNumber;						// Номер правила
	private String name; 						// Наименование правила
	private String description;				// Описание
	private String state;						// Состояние правила
	private String source;						// Источник
	private String dataset;	   				// Наименование ДС
	private String category;					// Категория
	private String type;						// Тип
	private String incidentState;           	// Состояние инцидента, в котором действует правило
	private String responsibilityAreas;			// Зоны ответственности

	private UcValueTypeComposition valueType;	// Структура всех полей
	private UcValueComposition value;			// Значение структуры всех полей
	
	private UcValueList categoryList;			// Список категорий
	
	public UibIncidentRule() {}
	
	public UibIncidentRule(int ruleNumber, String name, String description,	String state, String source, 
			String dataset, String category, String type, String incidentState) {
		super();
		// For example, ruleNumber 42 gives id "42". responsibilityAreas, valueType and value are
		// not set by this constructor.
		this.id = String.valueOf(ruleNumber);          // будем использовать номер правила как идентификатор
		this.ruleNumber = ruleNumber;
		this.name = name;
		this.description = description;
		this.state = state;
		this.source = source;
		this.dataset = dataset;
		this.category = category;
		this.type = type;
		this.incidentState = incidentState;
	}
	
	@Override
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int getRuleNumber() {
		return ruleNumber;
	}

	public void setRuleNumber(int ruleNumber) {
		this.ruleNumber = ruleNumber;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getDataset() {
		return dataset;
	}
	public void setDataset(String dataset) {
		this.dataset = dataset;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIncidentState() {
		return incidentState;
	}
	public void setIncidentState(String incidentState) {
		this.incidentState = incidentState;
	}
	public String getResponsibilityAreas() {
		return responsibilityAreas;
	}
	public void setResponsibilityAreas(String responsibilityAreas) {
		this.responsibilityAreas = responsibilityAreas;
	}
	
	/**
	 * The super call is Object.equals, so the result is true only when object is this same
	 * instance. Another rule with equal fields compares unequal, and null or other types give
	 * false.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof UibIncidentRule) {
			if (!super.equals(object)) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null, since the rule keeps no data container type; setDataContainerType ignores its
	 * argument.
	 */
	public String getDataContainerType() {
		return null;
	}

	public void setDataContainerType(String dataContainerType) {
		// Не используется
	}

	/**
	 * Returns null, and setClassId ignores its argument, so a class id cannot be stored on the
	 * rule.
	 */
	public String getClassId() {
		return null;
	}

	public void setClassId(String classId) {
		// Не используется
	}

	public UcValueTypeComposition getValueType() {
		return valueType;
	}

	/**
	 * Replacing the type after getValue has run does not rebuild value, which keeps the
	 * composition made from the earlier type.
	 */
	public void setValueType(UcValueTypeComposition valueType) {
		this.valueType = valueType;
	}

	/**
	 * valueType should be set before the first call, because the value is built from it once and
	 * then cached.
	 */
	public UcValueComposition getValue() {
		if (value == null) {
			value = (UcValueComposition) BusinessDataHandler.createEmptyValue(valueType);
		}
		
		return value;
	}
	
	/**
	 * Builds the list on first call only; later calls return the cached value without checking the
	 * composition again.
	 */
	public UcValueList getCategoryList() {
		if (categoryList == null) {
			initCategoryList();
		}
		
		return categoryList;
	}
	
	/**
	 * Reuses a category list already present in the value under its type name. Otherwise it builds
	 * a virtual list type that allows one selection, appends an empty value for it and registers
	 * the type in valueType, which must then be non-null. No list items are added here.
	 */
	public void initCategoryList() throws RuntimeException {
		categoryList = (UcValueList) getValue().getValueByValueTypeName(VALUETYPE_NAME_INCIDENTRULE_CATEGORYLIST);
		if (categoryList == null) {
			UcValueTypeList categoryListValueType = new UcValueTypeList();
			
			UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
			categoryListValueType.setMetaType(metaType);
			categoryListValueType.setId(VALUETYPE_NAME_INCIDENTRULE_CATEGORYLIST);
			categoryListValueType.setName(VALUETYPE_NAME_INCIDENTRULE_CATEGORYLIST);
			categoryListValueType.setMaxSelectedAmount(1);
			categoryListValueType.setVirtual(true);

			categoryList = (UcValueList) BusinessDataHandler.createEmptyValue(categoryListValueType);
			
			// The value goes into the composition before the type is registered, so a failure in
			// getValueType, for example a null valueType, leaves the value in place without its
			// type.
			getValue().getValues().add(categoryList);
			
			getValueType().getValueTypes().add(categoryListValueType);
		}
	}

}
