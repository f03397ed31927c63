/*
 * Keeps a "HierarchyLevelList" list value attached to a typedef value type's composite value. On
 * first use, the getter calls initHierarchyLevelList, which builds an in-memory list value type
 * with three fixed items. It then creates an empty value of that type and appends it to the
 * composition returned by getValue(). clone does not build a new value; it points the copy's field
 * at the value of that name already held in the given object's composition.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;

/**
 * Класс полей, значения которых являются значениями которых являются элементами
 * набора TypedefValueTypes Используется для доступа к значениям через паттерн
 * "Хелпер".
 * 
 * @param <E> - тип, расширяемый от UcObject
 */
public class TypedefValueTypeHelperFields<E extends TypedefValueType> extends UcObjectHelperFields<E> {

	/**
	 * This string serves as both the id and the name of the built value type, and clone uses it as
	 * the lookup key to find the value again.
	 */
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_HIERARCHYLEVELLIST = "HierarchyLevelList";
	private static final String VALUETYPE_CAPTION_TYPEDEFVALUETYPE_HIERARCHYLEVELLIST = "Уровень иерархии";

	public TypedefValueTypeHelperFields() {
	}

	public TypedefValueTypeHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	/**
	 * Stays null until the getter, initHierarchyLevelList or clone sets it.
	 */
	private UcValueList hierarchyLevelList;

	public UcValueList getHierarchyLevelList() {
		// Lazy creation: only the first call on a fresh instance builds the value and appends it
		// to the composition.
		if (hierarchyLevelList == null) {
			initHierarchyLevelList();
		}
		return hierarchyLevelList;
	}
	
	/**
	 * Each call builds a new value type, replaces the cached field and appends one more value to
	 * the composition; the getter calls it only while the field is null.
	 */
	public void initHierarchyLevelList() {
		UcValueTypeList hierarchyLevelListValueType= new UcValueTypeList();
		
			UcMetaType metaType = new UcMetaType();
			// meta type id of a list value type
			metaType.setId(Constants.METATYPE_LIST);
			hierarchyLevelListValueType.setMetaType(metaType);
			hierarchyLevelListValueType.setId(VALUETYPE_NAME_TYPEDEFVALUETYPE_HIERARCHYLEVELLIST);
			hierarchyLevelListValueType.setName(VALUETYPE_NAME_TYPEDEFVALUETYPE_HIERARCHYLEVELLIST);
			hierarchyLevelListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_TYPEDEFVALUETYPE_HIERARCHYLEVELLIST);
			// The list is fixed at three items; the first two constructor arguments run 0 to 2,
			// while the third runs 1 to 3.
			hierarchyLevelListValueType.addListItem(new UcListItem("0", 0, "1"));
			hierarchyLevelListValueType.addListItem(new UcListItem("1", 1, "2"));
			hierarchyLevelListValueType.addListItem(new UcListItem("2", 2, "3"));
		
		// The cast expects the handler to return a UcValueList for this value type; any other
		// result throws ClassCastException here.
		hierarchyLevelList = (UcValueList) BusinessDataHandler.createEmptyValue(hierarchyLevelListValueType);

		UcValueComposition typedefValueTypeValue = getValue();
		// Appending to the composition's values is what lets clone later find this value by name.
		typedefValueTypeValue.getValues().add(hierarchyLevelList);	
	}

	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		// This is an unchecked cast: the superclass clone result is treated as helper fields of
		// TypedefValueType.
		TypedefValueTypeHelperFields<TypedefValueType> newTypedefValueTypeHelperFields = (TypedefValueTypeHelperFields<TypedefValueType>) super.clone(ucObject);			
		UcValueComposition valueComposition = (UcValueComposition)ucObject.getValue();		
		// The field is taken from the passed object's composition, not copied from this instance;
		// if the lookup returns null, the copy's getter will build a new value.
		newTypedefValueTypeHelperFields.hierarchyLevelList = (UcValueList)valueComposition.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPE_HIERARCHYLEVELLIST);
		return newTypedefValueTypeHelperFields;
	}
}
