package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.util.HashMap;
import java.util.Map;

/**
 * UI settings for text value types, including the set of value types the field can switch between.
 */
public class UcValueTypeTextUIExtension extends UcValueTypeUIExtension {

	private static final long serialVersionUID = 1L;
	
	private boolean fieldSwitcher;

	public boolean isFieldSwitcher() {
		return fieldSwitcher;
	}

	public void setFieldSwitcher(boolean fieldSwitcher) {
		this.fieldSwitcher = fieldSwitcher;
	}

	private Map<String, UcValueType> switchFields = null;

	/**
	 * Never returns null: the map is created on first access, and it is the live map, so callers
	 * can add to it directly.
	 */
	public Map<String, UcValueType> getSwitchFields() {
		if (switchFields == null)
			switchFields = new HashMap<String, UcValueType>();
		return switchFields;
	}

	/**
	 * Keyed by the value type's name, so a second type with the same name replaces the first. A
	 * null valueType throws NullPointerException.
	 */
	public void addSwitchField(UcValueType valueType) {
		getSwitchFields().put(valueType.getName(), valueType);
	}

	/**
	 * Name for value type used for UCatalogDB after SelectFieldDialog
	 */
	private String switchedFieldValueTypeName;

	/**
	 * Name for value type used for UCatalogDB after SelectFieldDialog.
	 * 
	 * @return the name for the value type used for UCatalogDB after the
	 *         SelectFieldDialog
	 */
	public String getSwitchedFieldValueTypeName() {
		return switchedFieldValueTypeName;
	}

	public void setSwitchedFieldValueTypeName(String switchedFieldValueTypeName) {
		this.switchedFieldValueTypeName = switchedFieldValueTypeName;
	}

	private IDetailFormValueConverter detailFormValueConverter;

	public IDetailFormValueConverter getDetailFormValueConverter() {
		return detailFormValueConverter;
	}

	public void setDetailFormValueConverter(IDetailFormValueConverter detailFormValueConverter) {
		this.detailFormValueConverter = detailFormValueConverter;
	}
}
