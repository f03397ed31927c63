/*
 * Holds one floating-point value with a text mirror in the base class and a baseline captured on
 * the first setValue. Object input is normalised through setValue(double): null becomes 0.0,
 * strings are parsed, another UcValueDouble is unwrapped and anything else is cast to Double.
 * isChanged compares against the baseline with exact ==. equals accepts Double or Integer
 * arguments as well as other instances of this class.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDouble;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "UC_VALUEDOUBLE")
@PrimaryKeyJoinColumn(name = "VALUEDOUBLEID", referencedColumnName = "VALUEID")
public class UcValueDouble extends UcValue
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A primitive, so nothing here holds an empty state; null input maps to 0.0.
	 */
	private double value;
	private double originalValue;
	/**
	 * Set by the first setValue call, which makes that value the baseline; until then isChanged
	 * reports false.
	 */
	private boolean loaded;

	@Column(name = "VALUE")
	public double getValue() {return value;}
	
	@Transient
	public double getOriginalValue() {return originalValue;}
	
	public void setValue(double value)
	{
		if (!loaded)
		{
			originalValue = value;
			loaded = true;
		}
		
		this.value = value;
		// The text mirror uses Double's own form, e.g. 3 becomes "3.0".
		setStringValue(String.valueOf(value));
	}

	@Override
	public void setValue(Object objValue)
	{
		// Parse failures (NumberFormatException) and objects that are not Double
		// (ClassCastException) propagate to the caller.
		if (objValue == null) setValue(0.0);
		else if (objValue instanceof UcValueDouble) setValue(((UcValueDouble) objValue).getValue());
		else if (objValue instanceof String) setValue(Double.parseDouble((String) objValue));
		else setValue(((Double) objValue).doubleValue());
		// Set string value 
		setStringValue(String.valueOf(value));
	}
	
	@Transient
	public UcValueTypeDouble getValueTypeDouble() {return (UcValueTypeDouble) getValueType();}
	
	@Override
	public void fixResetValuePoint() {originalValue = value;}
	
	/**
	 * Restores the baseline and the text mirror together.
	 */
	@Override
	public void resetValue() {value = originalValue; setStringValue(String.valueOf(value));}
	
	@Override
	@Transient
	public boolean isChanged()
	{
		if (!loaded)
			return false;
		// Exact == comparison, so 0.1+0.2 against 0.3 counts as a change and a NaN value always
		// reads as changed.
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
		UcValueDouble newValueDouble = (UcValueDouble) super.clone();
		
		newValueDouble.value = value;
		newValueDouble.originalValue = originalValue;
		newValueDouble.loaded = loaded;
		
		return newValueDouble;
	}

	@Override
	public boolean equals(Object obj)
	{
		// An Integer argument is compared numerically, e.g. value 2.0 equals Integer 2.
		if (obj instanceof Double)
			return value == ((Double) obj).doubleValue();
		else if (obj instanceof Integer)
			return value == ((Integer) obj).intValue();	
		if (!super.equals(obj))
			return false;
		
		// The cast requires super.equals to have rejected anything that is not a UcValueDouble.
		UcValueDouble valueDouble = (UcValueDouble) obj;
		return value == valueDouble.value;
	}
	
	@Transient
	public String stringValue()
	{
		// Drops a zero fraction: 3.0 gives "3" and 2.5 gives "2.5"; a value outside int range
		// fails the check and keeps its full form.
		return (int) value == value ? String.valueOf((int)value) : String.valueOf(value);
	}

	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent)
	{
		// JSON gets a bare number in Double's form, e.g. "3.0".
		return String.valueOf(getValue());
	}

	@Override
	public String toString()
	{
		return super.toString() + ", " + "value: " + value;
	}
}
