/*
 * JPA entity for a decimal value type stored in UC_VALUETYPEDOUBLE, keyed by the parent's
 * VALUETYPEID. It holds a min/max bound, digit counts before and after the comma, a rounding flag
 * and an aggregation flag, each mapped to its own column. Only the UI extension is specialized
 * here, created lazily on first request. clone copies these fields and two UI extension settings
 * onto the superclass copy.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="UC_VALUETYPEDOUBLE")
@PrimaryKeyJoinColumn(name="VALUETYPEDOUBLEID", referencedColumnName="VALUETYPEID")
public class UcValueTypeDouble extends UcValueType {

	private static final long serialVersionUID = 1L;
	/**
	 * Primitive fields start at 0.0, 0 and false, so an entity never given a range reads min 0.0
	 * and max 0.0.
	 */
	private double minValue;
	private double maxValue;
	private int integerDigitAmount;
	private int fractionDigitAmount;
	private boolean roundFraction;
	private boolean aggregationType;

	/*
	 * min value
	 */
	@Column(name="MINVALUE")
	public double getMinValue() {
		return minValue;
	}
	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/*
	 * max value
	 */
	@Column(name="MAXVALUE")
	public double getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}


	/*
	 * amount of digits before comma
	 */	
	@Column(name="INTEGERDIGITAMOUNT")
	public int getIntegerDigitAmount() {
		return integerDigitAmount;
	}
	public void setIntegerDigitAmount(int integerDigitAmount) {
		this.integerDigitAmount = integerDigitAmount;
	}

	/*
	 * amount of digits after comma
	 */	
	@Column(name="FRACTIONDIGITAMOUNT")
	public int getFractionDigitAmount() {
		return fractionDigitAmount;
	}
	public void setFractionDigitAmount(int fractionDigitAmount) {
		this.fractionDigitAmount = fractionDigitAmount;
	}

	/*
	 * rounding rule
	 */	
	@Column(name="ROUNDFRACTION")
	public boolean getRoundFraction() {
		return roundFraction;
	}
	public void setRoundFraction(boolean roundFraction) {
		this.roundFraction = roundFraction;
	}

	/*
	 * aggregation type
	 */	
	@Column(name="AGGREGATIONTYPE")
	public boolean getAggregationType() {
		return aggregationType;
	}
	public void setAggregationType(boolean aggregationType) {
		this.aggregationType = aggregationType;
	}	

	@Transient
	@Override
	public UcValueTypeDoubleUIExtension getUIExtension() {
		if(uiExtension==null) {
			uiExtension = new UcValueTypeDoubleUIExtension();
		}
		return (UcValueTypeDoubleUIExtension) uiExtension;
	}

	
	/**
	 * Fields are copied through setters; of the UI settings, only the hide-empty flag and the
	 * empty value are carried over explicitly.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueTypeDouble newValueType = (UcValueTypeDouble)super.clone();

		newValueType.setMinValue(minValue);
		newValueType.setMaxValue(maxValue);
		newValueType.setIntegerDigitAmount(integerDigitAmount);
		newValueType.setFractionDigitAmount(fractionDigitAmount);
		newValueType.setRoundFraction(roundFraction);
		newValueType.setAggregationType(aggregationType);
		// getUIExtension creates a double UI extension on either object if none exists yet, so
		// these lines never meet a null extension.
		newValueType.getUIExtension().setHideEmptyValue(getUIExtension().isHideEmptyValue());
		newValueType.getUIExtension().setEmptyValue(getUIExtension().getEmptyValue());

		return newValueType;
	}	

	/**
	 * Doubles print in Java's default form; for example, a max of 10000000 shows as 1.0E7.
	 */
	@Override
	public String toString() {
		return super.toString() + ", min value: " + minValue + ", max value: " + maxValue + ", integer digit amount: " + integerDigitAmount + 
				", fraction digit amount: " + fractionDigitAmount + ", round fraction " + roundFraction;
	}
}
