/*
 * Keeps value types in insertion order by name. It pairs a name list with a name-to-type map and
 * an ordered collection that is rebuilt on demand and cleared by each add. UcValueContainer
 * iterates it to create one value per type in that order.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UcValueTypeContainer implements Serializable{

	private static final long serialVersionUID = 1L;
	private List<String> valueTypeNames;
	private Map<String, UcValueType> valueTypes;
	private Collection<UcValueType> valueTypesCollection;

	public UcValueTypeContainer() {
		valueTypeNames = new ArrayList<String>();
		valueTypes = new HashMap<String, UcValueType>();
		valueTypesCollection = new ArrayList<UcValueType>();
	}

	public UcValueTypeContainer(UcObject object, String... valueTypeNames) {
		this.valueTypeNames = new ArrayList<String>();
		valueTypes = new HashMap<String, UcValueType>();
		valueTypesCollection = new ArrayList<UcValueType>();

		int valueTypeNamesLength = valueTypeNames.length;
        String valueTypeName;
		// The object's value type must be a composition or this cast throws. Requested names it
		// does not contain are skipped, so the container may hold fewer types than the names
		// given.
		UcValueTypeComposition objectValueType = (UcValueTypeComposition)object.getValue().getValueType();
		UcValueType valueType;
		for (int index = 0; index < valueTypeNamesLength; index++) {
		    valueTypeName = valueTypeNames[index];
			valueType = objectValueType.getValueTypeByValueTypeName(valueTypeName);
            if(valueType != null) {
                addValueType(valueType);
            }
		}
	}

	public UcValueTypeContainer(UcValueType... valueTypes) {
		valueTypeNames = new ArrayList<String>();
		this.valueTypes = new HashMap<String, UcValueType>();
		valueTypesCollection = new ArrayList<UcValueType>();

		int valueTypesLength = valueTypes.length;
		for (int index = 0; index < valueTypesLength; index++) {
			addValueType(valueTypes[index]);
		}
	}

	public UcValueTypeContainer(Collection<UcValueType> valueTypes) {
		valueTypeNames = new ArrayList<String>();
		this.valueTypes = new HashMap<String, UcValueType>();
		valueTypesCollection = new ArrayList<UcValueType>();

		for (UcValueType valueType : valueTypes) {
			addValueType(valueType);
		}
	}

	public void addValueType(UcValueType valueType) {
		valueTypeNames.add(valueType.getName());
		valueTypes.put(valueType.getName(), valueType);
		if (!valueTypesCollection.isEmpty()) {
			valueTypesCollection.clear();
		}
	}

	public void addValueType(int index, UcValueType valueType) {
		// Inserts the name at index, and ArrayList throws outside 0 to size. Re-adding an existing
		// name lists it twice while the map keeps the newer type.
		valueTypeNames.add(index, valueType.getName());
		valueTypes.put(valueType.getName(), valueType);
		if (!valueTypesCollection.isEmpty()) {
			valueTypesCollection.clear();
		}
	}

	public void addValueTypes(Collection<UcValueType> valueTypes) {
		// A null collection adds nothing.
		if(valueTypes != null) {
			for (UcValueType valueType : valueTypes) {
				addValueType(valueType);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends UcValueType> T getValueType(String valueTypeName, Class<T> valueTypeClass) {
		// An unknown name returns null, and the class argument only sets the return type without
		// being checked.
		return (T)valueTypes.get(valueTypeName);
	}

	public Collection<UcValueType> getValueTypes() {
		// Rebuilt only while empty, which is the case after construction or any add, and the cache
		// list itself is returned.
		if (!valueTypeNames.isEmpty() && valueTypesCollection.isEmpty()) {
			for (String valueTypeName : valueTypeNames) {
				valueTypesCollection.add(valueTypes.get(valueTypeName));
			}
		}

		return valueTypesCollection;
	}
}
