/*
 * Creates two computed values for a target object, a text number and an integer percentage, which
 * are not table columns. Each is built on first access from a value type made in memory and then
 * appended to the owning object's value composition, returned by getValue(). The getters cache
 * each value in a field so that it is built only once per helper. clone rebinds both fields to the
 * same-named values in the new owner's composition.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.soz;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

public class SozTargetObjectHelperFields<E extends SozTargetObject> extends UcObjectHelperFields<E> {

	/**
	 * Of these names, only NUMBER and PERCENTAGE are used in this class.
	 */
	public static final String VALUETYPE_NAME_TARGETOBJECT_SOZASSIGNMENT = "Type_TargetObject_SozAssignment";
	public static final String VALUETYPE_NAME_TARGETOBJECT_NEARESTSENDDATE = "Type_TargetObject_NearestSendDate";
	public static final String VALUETYPE_NAME_TARGETOBJECT_INQUIRERFORMTYPESAMOUNT = "Type_TargetObject_InquirerFormTypesAmount";
	public static final String VALUETYPE_NAME_TARGETOBJECT_NOTREADYINQUIRERFORMTYPESAMOUNT = "Type_TargetObject_NotReadyInquirerFormTypesAmount";
	public static final String VALUETYPE_NAME_TARGETOBJECT_INQUIRERFORMUNITSTATE = "Type_TargetObject_InquirerFormUnitState";
	
	public static final String VALUETYPE_NAME_TARGETOBJECT_NUMBER = "Type_TargetObject_Number";
	public static final String VALUETYPE_NAME_TARGETOBJECT_PERCENTAGE = "Type_TargetObject_Percentage";

	public static final String VALUETYPE_NAME_TARGETOBJECT_ACCESSDISABLED = "Type_TargetObject_AccessDisabled";

	public static final String VALUETYPE_NAME_TARGETOBJECT_ASSIGNEDORGUNITS = "Type_TargetObject_AssignedOrgunits";
	public static final String VALUETYPE_NAME_TARGETOBJECT_RESPONSIBLEUSERS = "Type_TargetObject_ResponsibleUsers";
	
	/**
	 * These captions are set on the UI extension of the value types built below.
	 */
	private static final String VALUETYPE_CAPTION_TARGETOBJECT_NUMBER = "№";
	private static final String VALUETYPE_CAPTION_TARGETOBJECT_PERCENTAGE = "Процент выполнения";
	
	/**
	 * Both fields stay null until their getter or init method first runs.
	 */
	private UcValueInteger percentage;
	private UcValueText number;

	public SozTargetObjectHelperFields() {
	}

	public SozTargetObjectHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	public UcValueText getNumber() {
		// init runs only while number is null; calling initNumber directly again would append a
		// second value and replace the field.
		if (number ==null)
			initNumber();
		return number;
	}
	
	public void initNumber(){
		// The value type is built with the text meta type, a fixed id and the number name, and
		// then an empty value is made from it.
		UcValueTypeText numberValueType = new UcValueTypeText();
        UcMetaType metaType = new UcMetaType();
        metaType.setId(Constants.METATYPE_TEXT);
        numberValueType.setMetaType(metaType);
        numberValueType.setId("-10007");
        numberValueType.setName(VALUETYPE_NAME_TARGETOBJECT_NUMBER);
        numberValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_TARGETOBJECT_NUMBER);
        number = (UcValueText) BusinessDataHandler.createEmptyValue(numberValueType);
        
        // Adding the value to the owner's composition lets clone find it again by value type name.
        UcValueComposition targetObjectValue = getValue(); 
        targetObjectValue.getValues().add(number);
	}
	
	public UcValueInteger getPercentage() {
		if (percentage ==null)
			initPercentage();
		return percentage;
	}
	
	public void initPercentage(){
        UcValueType percentageValueType = new UcValueTypeInteger();
        UcMetaType metaType = new UcMetaType();
        metaType.setId(Constants.METATYPE_INTEGER);
        percentageValueType.setMetaType(metaType);
        // The percentage value type uses the same fixed id as the number value type.
        percentageValueType.setId("-10007");
        percentageValueType.setName(VALUETYPE_NAME_TARGETOBJECT_PERCENTAGE);
        percentageValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_TARGETOBJECT_PERCENTAGE);
        percentage = (UcValueInteger) BusinessDataHandler.createEmptyValue(percentageValueType);
        
        UcValueComposition targetObjectValue = getValue(); 
        targetObjectValue.getValues().add(percentage);
	}
	
	
	
	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		SozTargetObjectHelperFields<SozTargetObject> newTargetObjectHelperFields = 
				(SozTargetObjectHelperFields<SozTargetObject>) super.clone(ucObject);

		// The composition comes from the new owner, so the copied fields point at that object's
		// values and not at the original's.
		UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue(); 

		newTargetObjectHelperFields.number = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_TARGETOBJECT_NUMBER); 
		newTargetObjectHelperFields.percentage = (UcValueInteger) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_TARGETOBJECT_PERCENTAGE); 

		return newTargetObjectHelperFields;
	}
	
	
}
