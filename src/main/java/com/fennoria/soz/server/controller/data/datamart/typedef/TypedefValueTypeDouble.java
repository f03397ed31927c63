/*
 * Numeric field definition that adds range, digit, rounding and aggregation entries to the base
 * fields. Each entry is looked up lazily in the composition by value type name and cached. Only
 * AggregationType takes part in the copy back to the source value type.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDouble;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;

/**
 * AggregationType is the only subclass field named in "all". Since it is a UcValueBoolean,
 * updateValueType passes it to a boolean setAggregationType on the source value type. MinValue,
 * MaxValue, the digit amounts and RoundFraction are not listed, so they are never written back
 * there.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
  "all=Name,Description,Mandatory,HierarchyLevel,AggregationType",
  "detail=Name,Description,Mandatory,HierarchyLevelList,AggregationType",
  "grid=",
  "export=",
  "criteria=",
  "report="
})
public class TypedefValueTypeDouble extends TypedefValueType {
  // Value type names used both for lookup in the composition and in each setter's
  // UcValueAnnotation; each must match the composition's entry name for the getter's cast to get
  // the right entry.
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_MINVALUE = "MinValue";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_MAXVALUE = "MaxValue";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_INTEGERDIGITAMOUNT = "IntegerDigitAmount";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_FRACTIONDIGITAMOUNT = "FractionDigitAmount";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_ROUNDFRACTION = "RoundFraction";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_AGGREGATIONTYPE = "AggregationType";
  // The range uses double entries, the digit amounts use integer entries, and the two flags use
  // boolean entries. Each stays null until fetched or set.
  private UcValueDouble minValue;
  private UcValueDouble maxValue;
  private UcValueInteger integerDigitAmount;
  private UcValueInteger fractionDigitAmount;
  private UcValueBoolean roundFraction;
  private UcValueBoolean aggregationType;

	public TypedefValueTypeDouble() {
	  super();
	}

  // On the first call, casts getValue() to a UcValueComposition and the MinValue entry to a
  // UcValueDouble; later calls return the cached entry.
  @UcXmlTransientAnnotation
  public UcValueDouble getMinValue() {
    if (minValue == null) {
      minValue = (UcValueDouble) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_MINVALUE);
    }
    return minValue;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param minValue
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_MINVALUE)
  public void setMinValue(UcValueDouble minValue) {
    this.minValue = minValue;
  }

  @UcXmlTransientAnnotation
  public UcValueDouble getMaxValue() {
    if (maxValue == null) {
      maxValue = (UcValueDouble) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_MAXVALUE);
    }
    return maxValue;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param maxValue
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_MAXVALUE)
  public void setMaxValue(UcValueDouble maxValue) {
    this.maxValue = maxValue;
  }

  // Digit amounts are integer entries, so a wrong value class under this name fails the cast here
  // rather than later.
  @UcXmlTransientAnnotation
  public UcValueInteger getIntegerDigitAmount() {
    if (integerDigitAmount == null) {
      integerDigitAmount = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_INTEGERDIGITAMOUNT);
    }
    return integerDigitAmount;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param integerDigitAmount
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_INTEGERDIGITAMOUNT)
  public void setIntegerDigitAmount(UcValueInteger integerDigitAmount) {
    this.integerDigitAmount = integerDigitAmount;
  } 

  @UcXmlTransientAnnotation
  public UcValueInteger getFractionDigitAmount() {
    if (fractionDigitAmount == null) {
      fractionDigitAmount = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_FRACTIONDIGITAMOUNT);
    }
    return fractionDigitAmount;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param fractionDigitAmount
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_FRACTIONDIGITAMOUNT)
  public void setFractionDigitAmount(UcValueInteger fractionDigitAmount) {
    this.fractionDigitAmount = fractionDigitAmount;
  }
  
  @UcXmlTransientAnnotation
  public UcValueBoolean getRoundFraction() {
    if (roundFraction == null) {
      roundFraction = (UcValueBoolean) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_ROUNDFRACTION);
    }
    return roundFraction;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param roundFraction
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_ROUNDFRACTION)
  public void setRoundFraction(UcValueBoolean roundFraction) {
    this.roundFraction = roundFraction;
  }
  
  // updateValueType reaches this getter through reflection by its exact public name, built from
  // "AggregationType", so renaming it makes the copy throw NoSuchMethodException. A null entry is
  // sent to the source as false.
  @UcXmlTransientAnnotation
  public UcValueBoolean getAggregationType() {
    if (aggregationType == null) {
      aggregationType = (UcValueBoolean) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_AGGREGATIONTYPE);
    }
    return aggregationType;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param aggregationType
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDOUBLE_AGGREGATIONTYPE)
  public void setAggregationType(UcValueBoolean aggregationType) {
    // Setting null makes the next getter call look the entry up in the composition again.
    this.aggregationType = aggregationType;
  }
}
