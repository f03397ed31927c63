/*
 * Holds one integer value, an optional set of integers, and a baseline captured on the first
 * setValue. The text mirror in the base class shows zero as an empty string. Object input goes
 * through setValue(int). isChanged, equals and the JSON output work on the single value only, not
 * on the set.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "UC_VALUEINTEGER")
@PrimaryKeyJoinColumn(name = "VALUEINTEGERID", referencedColumnName = "VALUEID")
public class UcValueInteger extends UcValue
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A primitive, so null input maps to 0.
	 */
	private int value;
	private Set<Integer> values;
	private int originalValue;
	/**
	 * Set by the first setValue call, which makes that value the baseline; until then isChanged
	 * reports false.
	 */
	private boolean loaded;

	@Column(name = "VALUE")
	public int getValue() {return value;}
	
	@Transient
	public int getOriginalValue() {return originalValue;}
	
	public void setValue(int value)
	{
		if (!loaded)
		{
			originalValue = value;
			loaded = true;
		}
		
		this.value = value;
		// Zero is shown as empty text: 42 gives "42" and 0 gives "".
		setStringValue(value != 0 ? "" + value : "");
	}
	
	@Override
	public void setValue(Object objValue)
	{
		// Null becomes 0; a bad string throws NumberFormatException, and an object that is not an
		// Integer throws ClassCastException.
		if (objValue == null)
			setValue(0);
		else if (objValue instanceof UcValueInteger)
			setValue(((UcValueInteger) objValue).getValue());
		else if (objValue instanceof String)
			setValue(Integer.parseInt((String) objValue));
		else
			setValue(((Integer) objValue).intValue());
	}
	
	@Transient
	public UcValueTypeInteger getValueTypeInteger() {return (UcValueTypeInteger) getValueType();}
	
	@Transient
	public boolean isValues()
	{
		// True only for a non-null, non-empty set.
		return values != null && values.size() > 0;
	}
	
	@Transient
	public Set<Integer> getValues()
	{
		return values;
	}
	
	public void setValues(Set<Integer> values)
	{
		this.values = values;
	}
	
	@Override
	public void fixResetValuePoint() {originalValue = value;}
	
	/**
	 * Restores the baseline and rebuilds the text mirror with the same zero-as-empty rule.
	 */
	@Override
	public void resetValue() {value = originalValue; setStringValue(value != 0 ? "" + value : "");}
	
	@Override
	@Transient
	public boolean isChanged()
	{
		if (!loaded)
			return false;
		// Compares only the single value against the baseline; edits to the set never count as a
		// change.
		return value != originalValue;
	}
	
	@Override
	@Transient
	public String getPresentationValue()
	{
		return isEmpty() ? "" : String.valueOf(getValue());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		UcValueInteger newValueInteger = (UcValueInteger) super.clone();
		
		newValueInteger.value = value;
		newValueInteger.originalValue = originalValue;
		newValueInteger.loaded = loaded;
		
		return newValueInteger;
	}

	@Override
	public boolean equals(Object obj)
	{
		// An Integer argument is compared numerically with value.
		if (obj instanceof Integer)
			return value == ((Integer) obj).intValue();
		
		if (!super.equals(obj))
			return false;
		
		// The cast requires super.equals to have rejected anything that is not a UcValueInteger.
		UcValueInteger valueInteger = (UcValueInteger) obj;
		return value == valueInteger.value;
	}

	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent)
	{
		// JSON gets a bare number, and 0 is written as "0" even though the text mirror holds ""
		// for it.
		return String.valueOf(getValue());
	}

	@Override
	public String toString()
	{
		return super.toString() + ", " + "value: " + value;
	}
}
