/*
 * Gives a rule a computed boolean, Type_Rule_IsOutOfDate, that lives only in the owning object's
 * value composition and has no table column. The value is built on the first getIsOutOfDate call
 * and appended to that composition. clone re-links the copy's field by looking the value up by
 * name in the new owner's composition.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

public class UibRuleHelperFields<E extends UibRule> 
	extends UcObjectHelperFields<E> {
	
	public static final String VALUETYPE_NAME_RULE_OUTOFDATE = "Type_Rule_IsOutOfDate";	

	/**
	 * Null until initIsOutOfDate runs. It then refers to the same object that was added to the
	 * owner's composition.
	 */
	private UcValueBoolean isOutOfDate;
	
	public UibRuleHelperFields() {
		super();
	}
	
	public UibRuleHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	public UcValueBoolean getIsOutOfDate() {
		if (isOutOfDate == null) {
			initIsOutOfDate();
		}
		return isOutOfDate;
	}	
	
	/**
	 * Builds an in-memory boolean value type whose id and name are both the constant, marked
	 * virtual. It then creates an empty value from it and appends that value to the owner's
	 * composition. A second direct call would append another value.
	 */
	public void initIsOutOfDate() {
		UcValueType isOutOfDateValueType = new UcValueType();
		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_BOOLEAN);
		isOutOfDateValueType.setMetaType(metaType);
		isOutOfDateValueType.setId(UibRuleHelperFields.VALUETYPE_NAME_RULE_OUTOFDATE);
		isOutOfDateValueType.setName(UibRuleHelperFields.VALUETYPE_NAME_RULE_OUTOFDATE);
		isOutOfDateValueType.setVirtual(true);
		isOutOfDate = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isOutOfDateValueType);  	
		UcValueComposition ruleValue = getValue();
		ruleValue.getValues().add(isOutOfDate);
	}

	public void init() {
	}
	 
	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		// Looks the flag up by name in the new owner's composition instead of copying the field,
		// so the copy refers to its own value. The result is null if the flag was never created.
		UibRuleHelperFields<UibRule> newRuleHelperFields = (UibRuleHelperFields<UibRule>) super.clone(ucObject);
		// every helper field has to init manually
		UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();
		newRuleHelperFields.isOutOfDate = (UcValueBoolean) valueComposition.getValueByValueTypeName(UibRuleHelperFields.VALUETYPE_NAME_RULE_OUTOFDATE);
		return newRuleHelperFields;
	}
}
