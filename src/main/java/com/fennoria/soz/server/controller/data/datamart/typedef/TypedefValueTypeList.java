/*
 * Provides typed access to the settings of a list typedef value type: its items, a
 * multiple-selection flag, a user-value flag and an attached file value. The two flags and the
 * file are read lazily from the object's composite value by name and then cached. The item set is
 * a plain field with no lookup. Each setter replaces only its field, and the setter annotations
 * bind each one to its value name.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.util.Set;

/**
 * The all view includes ListItems and HierarchyLevel, while the detail view drops ListItems and
 * uses HierarchyLevelList; ValueTypeFile appears in neither view.
 */
@UcDataContainerTypeAnnotation(
		dataContainerTypeDefinitions = { 
		"all=Name,Description,Mandatory,MultipleSelection,UserValueAllowed,ListItems,HierarchyLevel", 
		"detail=Name,Description,Mandatory,MultipleSelection,UserValueAllowed,HierarchyLevelList", 
		"grid=", 
		"export=", 
		"criteria=", 
		"report="
}
)
public class TypedefValueTypeList extends TypedefValueType {

	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPELIST_LISTITEMS = "ListItems";
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPELIST_MULTIPLESELECTION = "MultipleSelection";
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPELIST_USERVALUEALLOWED = "UserValueAllowed";
	// The accessors for this name are called listItemFile, not valueTypeFile.
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPELIST_VALUETYPEFILE = "ValueTypeFile";

	// Unlike the other fields, this one is never filled from the composition.
	private Set<UcListItem> listItems;
	private UcValueBoolean multipleSelection;
	private UcValueBoolean userValueAllowed;
	private UcValueFile listItemFile;

	/**
	 * @return the listItems
	 */
	public Set<UcListItem> getListItems() {
		// Returns the stored set as is; it is null until setListItems is called.
		return listItems;
	}

	/**
	 * @param listItems the listItems to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPELIST_LISTITEMS
			)
	public void setListItems(Set<UcListItem> listItems) {
		this.listItems = listItems;
	}

	/**
	 * @return the multipleSelection
	 */
	public UcValueBoolean getMultipleSelection() {
		// Lazy lookup: a null result is not cached, so the next call looks up the name again.
		if (multipleSelection == null) {
			multipleSelection = (UcValueBoolean) ((UcValueComposition) getValue())
					.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPELIST_MULTIPLESELECTION);
		}
		return multipleSelection;
	}

	/**
	 * @param multipleSelection the multipleSelection to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPELIST_MULTIPLESELECTION
			)
	public void setMultipleSelection(UcValueBoolean multipleSelection) {
		// Overwrites the cache, so later getter calls skip the composition.
		this.multipleSelection = multipleSelection;
	}

	/**
	 * @return the userValueAllowed
	 */
	public UcValueBoolean getUserValueAllowed() {
		if (userValueAllowed == null) {
			userValueAllowed = (UcValueBoolean) ((UcValueComposition) getValue())
					.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPELIST_USERVALUEALLOWED);
		}
		return userValueAllowed;
	}

	/**
	 * @param userValueAllowed the userValueAllowed to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPELIST_USERVALUEALLOWED
			)
	public void setUserValueAllowed(UcValueBoolean userValueAllowed) {
		this.userValueAllowed = userValueAllowed;
	}
	
	/**
	 * @return the ListItemFile
	 */
	public UcValueFile getListItemFile() {
		if (listItemFile == null) {
			// The cast assumes the ValueTypeFile entry is a file value; otherwise
			// ClassCastException is thrown.
			listItemFile = (UcValueFile) ((UcValueComposition) getValue())
					.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPELIST_VALUETYPEFILE);
		}
		return listItemFile;
	}
	
	/**
	 * @param listItemFile the listItemFile to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPELIST_VALUETYPEFILE
			)
	public void setListItemFile(UcValueFile listItemFile) {
		// Replaces only the cached file value; the composition entry is left untouched.
		this.listItemFile = listItemFile;
	}
}
