/*
 * Provides typed access to the settings of a text typedef value type: minimum and maximum
 * character counts, a validation pattern and a multiplicity flag. Each setting is a value inside
 * the object's composite value. Each getter looks its value up by name on first call and caches
 * it; each setter replaces the cache. The annotation on each setter ties it to the same name the
 * getter reads.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

/**
 * Of this class's four names, only IsMultiple appears in a view; the all view uses HierarchyLevel
 * and the detail view uses HierarchyLevelList.
 */
@UcDataContainerTypeAnnotation(
		dataContainerTypeDefinitions = { 
		"all=Name,Description,Mandatory,IsMultiple,HierarchyLevel", 
		"detail=Name,Description,Mandatory,IsMultiple,HierarchyLevelList", 
		"grid=", 
		"export=", 
		"criteria=", 
		"report="
}
)
public class TypedefValueTypeText extends TypedefValueType {
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_MINCHARSAMOUNT = "MinCharsAmount";
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_MAXCHARSAMOUNT = "MaxCharsAmount";
	// The pattern is kept as a text value; nothing in this class compiles it or applies it.
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_VALIDATIONREGEXP = "ValidationRegExp";
	public static final String VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_ISMULTIPLE = "IsMultiple";

	// All four caches start as null and are filled by the first getter call, or by a setter.
	private UcValueInteger minCharsAmount;
	private UcValueInteger maxCharsAmount;
	private UcValueText validationRegExp;
	private UcValueBoolean isMultiple;

	/**
	 * @return the minCharsAmount
	 */
	@UcXmlTransientAnnotation
	public UcValueInteger getMinCharsAmount() {
		// Both casts must match, meaning a composition holding an integer value under this name; a
		// null lookup result is retried on the next call.
		if (minCharsAmount == null) {
			minCharsAmount = (UcValueInteger) ((UcValueComposition) getValue())
					.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_MINCHARSAMOUNT);
		}
		return minCharsAmount;
	}

	/**
	 * @param minCharsAmount the minCharsAmount to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_MINCHARSAMOUNT
			)
	public void setMinCharsAmount(UcValueInteger minCharsAmount) {
		// Stores only the reference; the composition is not updated.
		this.minCharsAmount = minCharsAmount;
	}

	/**
	 * @return the maxCharsAmount
	 */
	@UcXmlTransientAnnotation
	public UcValueInteger getMaxCharsAmount() {
		if (maxCharsAmount == null) {
			maxCharsAmount = (UcValueInteger) ((UcValueComposition) getValue())
					.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_MAXCHARSAMOUNT);
		}
		return maxCharsAmount;
	}

	/**
	 * @param maxCharsAmount the maxCharsAmount to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_MAXCHARSAMOUNT
			)
	public void setMaxCharsAmount(UcValueInteger maxCharsAmount) {
		this.maxCharsAmount = maxCharsAmount;
	}

	/**
	 * @return the validationRegExp
	 */
	@UcXmlTransientAnnotation
	public UcValueText getValidationRegExp() {
		if (validationRegExp == null) {
			// The entry must be a text value, or the cast throws ClassCastException.
			validationRegExp = (UcValueText) ((UcValueComposition) getValue())
					.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_VALIDATIONREGEXP);
		}
		return validationRegExp;
	}

	/**
	 * @param validationRegExp the validationRegExp to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_VALIDATIONREGEXP
			)
	public void setValidationRegExp(UcValueText validationRegExp) {
		this.validationRegExp = validationRegExp;
	}

	/**
	 * @return the isMultiple
	 */
	public UcValueBoolean getIsMultiple() {
		// Unlike the other three getters, this one carries no @UcXmlTransientAnnotation.
		if (isMultiple == null) {
			isMultiple = (UcValueBoolean) ((UcValueComposition) getValue())
					.getValueByValueTypeName(VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_ISMULTIPLE);
		}
		return isMultiple;
	}

	/**
	 * @param isMultiple the isMultiple to set
	 */
	@UcValueAnnotation(
			valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPETEXT_ISMULTIPLE
			)
	public void setIsMultiple(UcValueBoolean isMultiple) {
		// A null argument clears the cache, so the next getIsMultiple call reads the composition
		// again.
		this.isMultiple = isMultiple;
	}
}
