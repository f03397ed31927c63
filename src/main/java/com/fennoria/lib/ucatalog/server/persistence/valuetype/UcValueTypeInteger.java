/*
 * JPA entity for a whole-number value type stored in UC_VALUETYPEINTEGER, keyed by the parent's
 * VALUETYPEID. It holds min/max bounds, a digit count and an aggregation flag, each mapped to a
 * column. Only the UI extension is specialized, created lazily on first request. clone copies the
 * fields and two UI settings onto the superclass copy.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="UC_VALUETYPEINTEGER")
@PrimaryKeyJoinColumn(name="VALUETYPEINTEGERID", referencedColumnName="VALUETYPEID")
public class UcValueTypeInteger extends UcValueType {

	private static final long serialVersionUID = 1L;
	/**
	 * Unset bounds both read 0, the int default.
	 */
	private int minValue;
	private int maxValue;
	private int digitAmount;
	private boolean aggregationType;

	/*
	 * min value
	 */
	@Column(name="MINVALUE")
	public int getMinValue() {
		return minValue;
	}
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/*
	 * max value
	 */
	@Column(name="MAXVALUE")
	public int getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}


	/*
	 * amount of digits
	 */	
	@Column(name="DIGITAMOUNT")
	public int getDigitAmount() {
		return digitAmount;
	}
	public void setDigitAmount(int digitAmount) {
		this.digitAmount = digitAmount;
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

	/**
	 * Created on first call and then reused; the cast assumes the inherited field holds an integer
	 * extension.
	 */
	@Transient
	@Override
	public UcValueTypeIntegerUIExtension getUIExtension() {
		if(uiExtension==null) {
			uiExtension = new UcValueTypeIntegerUIExtension();
		}
		return (UcValueTypeIntegerUIExtension) uiExtension;
	}
	

	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueTypeInteger newValueType = (UcValueTypeInteger)super.clone();

		newValueType.setMinValue(minValue);
		newValueType.setMaxValue(maxValue);
		newValueType.setDigitAmount(digitAmount);
		newValueType.setAggregationType(aggregationType);
		// Copies the hide-empty flag and the empty value; getUIExtension creates the extension on
		// either object if it is missing.
		newValueType.getUIExtension().setHideEmptyValue(getUIExtension().isHideEmptyValue());
		newValueType.getUIExtension().setEmptyValue(getUIExtension().getEmptyValue());

		return newValueType;
	}	

	/**
	 * Prints the bounds and the digit count; the aggregation flag is not included.
	 */
	@Override
	public String toString() {
		return super.toString() + ", min value: " + minValue + ", max value: " + maxValue + ", digit amount: " + digitAmount;
	}
}
