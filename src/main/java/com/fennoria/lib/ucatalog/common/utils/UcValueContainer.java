/*
 * Holds values keyed by value type name in insertion order. A container can be built empty, from a
 * value type container with optional defaults, or from a composition. Names are kept in order in a
 * list and values in a map by name. getValues rebuilds an ordered list view on demand, and every
 * add or replace empties it. Change tracking is delegated to each value through fixResetValuePoint
 * and isChanged.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UcValueContainer implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Holds names in insertion order. A name added twice appears twice here while the map keeps
	 * only the last value, so getValues then shows that value at both positions.
	 */
	private List<String> valueTypeNames;
	private Map<String, UcValue> values;
	/**
	 * Cache behind getValues, handed to callers as is, so a later add or replace also empties any
	 * list a caller still holds.
	 */
	private List<UcValue> valuesCollection;
	/**
	 * addValue does not update this container, so after direct adds it may list different types
	 * from the values.
	 */
	private UcValueTypeContainer valueTypeContainer;

	private Object attachment;

	public UcValueContainer() {
		valueTypeNames = new ArrayList<String>();
		values = new HashMap<String, UcValue>();
		valuesCollection = new ArrayList<UcValue>();
		valueTypeContainer = new UcValueTypeContainer();
	}

	public UcValueContainer(String id) {
		valueTypeNames = new ArrayList<String>();
		values = new HashMap<String, UcValue>();
		valuesCollection = new ArrayList<UcValue>();
		this.id = id;
		valueTypeContainer = new UcValueTypeContainer();
	}

//TODO The same code with UcValueContainer(String id, UcValueTypeContainer valueTypeContainer)
	public UcValueContainer(UcValueTypeContainer valueTypeContainer) {
		valueTypeNames = new ArrayList<String>();
		values = new HashMap<String, UcValue>();
		valuesCollection = new ArrayList<UcValue>();
		this.valueTypeContainer = valueTypeContainer;

		for (UcValueType valueType : valueTypeContainer.getValueTypes()) {
			addValue(BusinessDataHandler.createEmptyValue(valueType));
		}
	}

	public UcValueContainer(UcValueTypeContainer valueTypeContainer, Object... defaultValues) {
		valueTypeNames = new ArrayList<String>();
		values = new HashMap<String, UcValue>();
		valuesCollection = new ArrayList<UcValue>();
		this.valueTypeContainer = valueTypeContainer;

		int valueIndex = 0;
		for (UcValueType valueType : valueTypeContainer.getValueTypes()) {
			UcValue value = BusinessDataHandler.createEmptyValue(valueType);
			addValue(value);

            // defaultValues must have at least one entry per value type, matched by position, and
            // a null entry leaves that value empty. setValue runs after addValue, which works
            // because the map holds this same object.
            Object defaultValue = defaultValues[valueIndex++];
            if (defaultValue != null) {
                value.setValue(defaultValue);
            }
		}
	}

	public UcValueContainer(UcValueTypeContainer valueTypeContainer, UcValueComposition defaultValues) {
		valueTypeNames = new ArrayList<String>();
		values = new HashMap<String, UcValue>();
		valuesCollection = new ArrayList<UcValue>();
		this.valueTypeContainer = valueTypeContainer;

		UcValue value;
		for (UcValueType valueType : valueTypeContainer.getValueTypes()) {
		    // A value found in the composition under the type's name is used; a type missing from
		    // it gets an empty value.
		    value = defaultValues.getValueByValueTypeName(valueType.getName());
		    if(value == null) {
	            value = BusinessDataHandler.createEmptyValue(valueType);
            }
            addValue(value);
		}
	}

	public UcValueContainer(String id, UcValueTypeContainer valueTypeContainer) {
		valueTypeNames = new ArrayList<String>();
		values = new HashMap<String, UcValue>();
		valuesCollection = new ArrayList<UcValue>();
		this.id = id;
		this.valueTypeContainer = valueTypeContainer;

		for (UcValueType valueType : valueTypeContainer.getValueTypes()) {
			addValue(BusinessDataHandler.createEmptyValue(valueType));
		}
	}

	public UcValueContainer(String id, UcValueTypeContainer valueTypeContainer, Object... defaultValues) {
		valueTypeNames = new ArrayList<String>();
		values = new HashMap<String, UcValue>();
		valuesCollection = new ArrayList<UcValue>();
		this.id = id;
		this.valueTypeContainer = valueTypeContainer;

		int valueIndex = 0;
		for (UcValueType valueType : valueTypeContainer.getValueTypes()) {
			UcValue value = BusinessDataHandler.createEmptyValue(valueType);
			addValue(value);

			// Here a missing default leaves the remaining values empty, and extra defaults are
			// ignored.
			if (valueIndex < defaultValues.length) {
	            Object defaultValue = defaultValues[valueIndex++];
	            if (defaultValue != null) {
	                value.setValue(defaultValue);
	            }
			}
		}
	}

	public void addValue(UcValue value) {
		valueTypeNames.add(value.getValueType().getName());
		values.put(value.getValueType().getName(), value);
		if (!valuesCollection.isEmpty()) {
			valuesCollection.clear();
		}
	}

	public void replaceValue(UcValue value) {
		// A name not yet present is ignored silently. A present one is swapped in at its old
		// position, because the name list stays unchanged.
		if(!values.containsKey(value.getValueType().getName())) {
			return;
		}
		
		values.put(value.getValueType().getName(), value);
		if (!valuesCollection.isEmpty()) {
			valuesCollection.clear();
		}
	}

	public void addValues(Collection<UcValue> values) {
		for (UcValue value : values) {
			addValue(value);
		}

	}

	public String getId() {
		return id;
	}

	public UcValueTypeContainer getValueTypeContainer() {
		return valueTypeContainer;
	}

	public void fixResetValuePoint() {
		for (UcValue value : getValues()) {
			value.fixResetValuePoint();
		}
	}

	public boolean isChanged() {
		// Returns true at the first changed value; an empty container reports false.
		for (UcValue value : getValues()) {
			if (value.isChanged()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T extends UcValue> T getValue(String valueTypeName, Class<T> valueClass) {
		return (T) values.get(valueTypeName);
	}

	@SuppressWarnings("unchecked")
	public <T extends UcValue> T getValue(int index, Class<T> valueClass) {
		// Called first so the cache is filled. After any add or replace the cache is empty, and
		// indexing it directly would throw.
		getValues();
		return (T) valuesCollection.get(index);
	}

	public Collection<UcValue> getValues() {
		if (!valueTypeNames.isEmpty() && valuesCollection.isEmpty()) {
			for (String valueName : valueTypeNames) {
				valuesCollection.add(values.get(valueName));
			}
		}

		return valuesCollection;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	@Override
	public String toString() {
		// Renders each value as its name followed by its meta type name in parentheses, separated
		// by commas. For array values it adds [n], where n is the item count, or 0 when the list
		// is null.
		return getValues().stream()
				.map((item) -> item.getValueType().getName() + " (" + item.getValueType().getMetaType().getName()
						+ (item.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY
								? "[" + (((UcValueArray) item).getValues() != null
										? ((UcValueArray) item).getValues().size()
										: 0) + "]"
								: "")
						+ ")")
				.collect(Collectors.joining(", "));
	}
}
