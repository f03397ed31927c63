/*
 * Describes a text value type as a JPA entity whose row in UC_VALUETYPETEXT shares its key with
 * the parent value type row. It holds minimum and maximum character counts, a validation pattern
 * and a multiple flag, and lazily attaches text-specific UI and DB extensions. clone and toString
 * extend the parent versions with these fields.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Text values
 */
@Entity
@Table(name = "UC_VALUETYPETEXT")
@PrimaryKeyJoinColumn(name = "VALUETYPETEXTID", referencedColumnName = "VALUETYPEID")
public class UcValueTypeText extends UcValueType {

	private static final long serialVersionUID = 1L;
	
	private int minCharsAmount;

	@Column(name = "MINCHARSAMOUNT")
	public int getMinCharsAmount() {
		return minCharsAmount;
	}

	public void setMinCharsAmount(int minCharsAmount) {
		this.minCharsAmount = minCharsAmount;
	}

	private int maxCharsAmount;

	@Column(name = "MAXCHARSAMOUNT")
	public int getMaxCharsAmount() {
		return maxCharsAmount;
	}

	public void setMaxCharsAmount(int maxCharsAmount) {
		this.maxCharsAmount = maxCharsAmount;
	}
	
	private String validationRegExp;

	@Column(name = "VALIDATIONREGEXP")
	public String getValidationRegExp() {
		return this.validationRegExp;
	}

	public void setValidationRegExp(String validationRegExp) {
		this.validationRegExp = validationRegExp;
	}
	
	private boolean isMultiple;
	@Column(name = "ISMULTIPLE")
	public boolean getIsMultiple() {
		return this.isMultiple;
	}

	public void setIsMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}
	

	@Override
	@Transient
	public UcValueTypeTextUIExtension getUIExtension() {
		// Created on the first call and kept in the inherited field, so later calls return the
		// same object; the cast needs that field to hold a UcValueTypeTextUIExtension.
		if (uiExtension == null)
			uiExtension = new UcValueTypeTextUIExtension();
		return (UcValueTypeTextUIExtension) uiExtension;
	}
	
	@Override
	@Transient
	public UcValueTypeDBExtension getDBExtension() {
		// The text DB extension selects the column with backslashes, line breaks and quotes
		// escaped, and turns null into an empty string.
		if (dbExtension == null)
			dbExtension = new UcValueTypeTextDBExtension();
		return dbExtension;
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueTypeText newValueType = (UcValueTypeText) super.clone();
		newValueType.setMinCharsAmount(minCharsAmount);
		newValueType.setMaxCharsAmount(maxCharsAmount);
		newValueType.setValidationRegExp(validationRegExp);
		newValueType.setIsMultiple(isMultiple);
		return newValueType;
	}

	@Override
	public String toString() {
		return super.toString() + ", min chars amount: " + minCharsAmount + ", max chars amount: " + maxCharsAmount + ", is multiple: " + isMultiple;
	}

}
