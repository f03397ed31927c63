/*
 * Provides typed access to the settings of an integer typedef value type: minimum, maximum, digit
 * amount and aggregation type. Each setting is a value stored inside the object's composite value.
 * Each getter looks its value up by a name constant on first call and caches the result. Each
 * setter overwrites the cache, and its @UcValueAnnotation ties it to the same name constant. The
 * class annotation lists which value names make up each view.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;

/**
 * The detail view uses HierarchyLevelList, the name the helper fields class builds, while the all
 * view uses HierarchyLevel; grid, export, criteria and report list no fields.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
		"all=Name,Description,Mandatory,Mandatory,HierarchyLevel,AggregationType", 
		"detail=Name,Description,Mandatory,HierarchyLevelList,AggregationType", 
		"grid=", 
		"export=", 
		"criteria=", 
		"report="
})
public class TypedefValueTypeInteger extends TypedefValueType {

	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_MINVALUE = "MinValue";
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_MAXVALUE = "MaxValue";
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_DIGITAMOUNT = "DigitAmount";
	// Despite the name, this setting is held as a boolean value (see the field and getter below).
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_AGGREGATIONTYPE = "AggregationType";

	// Each cache starts as null; once it is non-null, its getter returns it without reading the
	// composition again.
	private UcValueInteger minValue;
	private UcValueInteger maxValue;
	private UcValueInteger digitAmount;
	private UcValueBoolean aggregationType;

	/**
	 * @return the minValue
	 */	
	@UcXmlTransientAnnotation
	public UcValueInteger getMinValue() {
		// Both casts assume getValue() is a composition and that the named entry is an integer
		// value; any other shape throws ClassCastException.
		if (minValue == null) {
			minValue = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_MINVALUE);
		}
		return minValue;
	}

	/**
	 * @param minValue the minValue to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_MINVALUE
			)
	public void setMinValue(UcValueInteger minValue) {
		// Only the cached reference changes; nothing is written into the composition, so this
		// getter returns the argument from then on. Passing null makes the next getter read the
		// composition again.
		this.minValue = minValue;
	}

	/**
	 * @return the maxValue
	 */
	@UcXmlTransientAnnotation
	public UcValueInteger getMaxValue() {
		if (maxValue == null) {
			maxValue = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_MAXVALUE);
		}
		return maxValue;
	}

	/**
	 * @param maxValue the maxValue to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_MAXVALUE
			)
	public void setMaxValue(UcValueInteger maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @return the digitAmount
	 */
	@UcXmlTransientAnnotation
	public UcValueInteger getDigitAmount() {
		if (digitAmount == null) {
			// If the composition has no entry of this name and the lookup yields null, nothing is
			// cached and every later call repeats the lookup.
			digitAmount = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_DIGITAMOUNT);
		}
		return digitAmount;
	}

	/**
	 * @param digitAmount the digitAmount to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_DIGITAMOUNT
			)
	public void setDigitAmount(UcValueInteger digitAmount) {
		this.digitAmount = digitAmount;
	}

	/**
	 * @return the aggregationType
	 */
	@UcXmlTransientAnnotation
	public UcValueBoolean getAggregationType() {
		if (aggregationType == null) {
			// The entry named AggregationType is read as a UcValueBoolean, so the stored value
			// must be boolean-typed.
			aggregationType = (UcValueBoolean) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_AGGREGATIONTYPE);
		}
		return aggregationType;
	}

	/**
	 * @param aggregationType the aggregationType to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEINTEGER_AGGREGATIONTYPE
			)
	public void setAggregationType(UcValueBoolean aggregationType) {
		// As with the other setters, this replaces only the cache, not the entry in the
		// composition.
		this.aggregationType = aggregationType;
	}
}
