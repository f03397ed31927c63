/*
 * Holds one date value for a catalog entry and keeps it in step with a text form held by the base
 * class. The first setValue call records the baseline in originalValue. isChanged compares against
 * that baseline, fixResetValuePoint moves it to the current value and resetValue restores it. Text
 * input is parsed as a date first and as a millisecond count second. The text form uses a
 * date-time or a date-only pattern, depending on the value type's UI extension.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDate;

import java.text.ParseException;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Entity
@Table(name = "UC_VALUEDATE")
@PrimaryKeyJoinColumn(name = "VALUEDATEID", referencedColumnName = "VALUEID")
public class UcValueDate extends UcValue
{
	private static Logger logger = Logger.getLogger(UcValueDate.class);

	private static final long serialVersionUID = 1L;
	
	private Date value;
	private Date originalValue;
	/**
	 * Set by the first setValue call, so the value supplied then, typically by the persistence
	 * provider through the annotated getter/setter pair, becomes the baseline; until then
	 * isChanged reports false.
	 */
	private boolean loaded;

	@Column(name = "VALUE")
	public Date getValue() {return value;}
	
	@Transient
	public Date getOriginalValue() {return originalValue;}
	
	public void setValue(Date value)
	{
		if (!loaded)
		{
			originalValue = value;
			loaded = true;
		}
		
		this.value = value;
		
		if (value == null)
			setStringValue(null);
		else
		{
			// The value type may still be null here, for example while the entity is being
			// populated, and then the date-only pattern is used.
			if (getValueTypeDate() != null && getValueTypeDate().getUIExtension().isShowWithTime())
				setStringValue(DateTimeUtils.dateTimeInputFormat().format(value));
			else
				setStringValue(DateTimeUtils.dateInputFormat().format(value));				
		}
	}

	@Override
	public void setValue(Object objValue)
	{
		if (objValue instanceof String)
		{
			String strValue = (String) objValue;
			try
			{
				// Blank text clears the value; any other text is tried with the date-only input
				// pattern first.
				if (StringUtils.isNotBlank(strValue))
					setValue(DateTimeUtils.dateInputFormat().parse(strValue));
				else
					setValue(null);
			}
			catch(ParseException pe)
			{
				try
				{
					// Fallback for text that is a millisecond count, e.g. "86400000" becomes the
					// Date one day after the epoch; text that is neither is logged and leaves
					// value untouched.
					setValue(new Date(Long.valueOf(strValue).longValue()));
				}
				catch(Exception e) { logger.error("error", e);}
			}
		}
		else if (objValue instanceof UcValueDate)
			setValue(((UcValueDate) objValue).getValue());
		else
			setValue((Date) objValue);
	}
	
	@Transient
	public UcValueTypeDate getValueTypeDate() {return (UcValueTypeDate) getValueType();}
	
	@Override
	@Transient
	public boolean isEmpty()
	{
		return value == null;
	}

	/**
	 * Makes the current value the new baseline, so isChanged returns false until the next edit.
	 */
	@Override
	public void fixResetValuePoint() {originalValue = value;}
	
	/**
	 * Restores only value; the text form is rebuilt on the next getStringValue call.
	 */
	@Override
	public void resetValue() {value = originalValue;}
	
	@Override
	@Transient
	public boolean isChanged()
	{
		if (!loaded)
			return false;
		// Null-aware comparison: null against a date, either way round, counts as a change, while
		// two nulls do not.
		return (value == null && originalValue != null) || 
			   (value != null && originalValue == null) || 
			   (value != null && originalValue != null && !value.equals(originalValue));		
	}

	@Override
	@Transient
	public String getPresentationValue()
	{
		// Display uses dateFormat, which may differ from the input patterns used for the stored
		// text.
		return isEmpty() ? "" : DateTimeUtils.dateFormat().format(getValue());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The baseline and loaded flag are copied too, so the clone reports the same change state;
		// the Date objects are shared, not copied.
		UcValueDate newValueDate = (UcValueDate) super.clone();
		
		newValueDate.value = value;
		newValueDate.originalValue = originalValue;
		newValueDate.loaded = loaded;
		
		return newValueDate;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A null argument counts as equal to an empty value, and a bare Date is compared directly
		// with value.
		if (obj == null)
			return value == null;
		
		if (obj instanceof Date)
			return value != null && value.equals(obj);
		
		if (!super.equals(obj))
			return false;
		
		// The cast requires super.equals to have rejected anything that is not a UcValueDate.
		UcValueDate valueDate = (UcValueDate) obj;
		if (value == null && valueDate.value == null)
			return true;
		else if ((value == null && valueDate.value != null) || (value != null && valueDate.value == null))
			return false;
		
		return value.equals(valueDate.value);
	}

	@Override
	@Transient
	public String getStringValue()
	{
		// Rebuilds the base-class text from value on every read; with a non-null value this needs
		// a value type with a UI extension.
		if (value == null)
			setStringValue(null);
		else
		{
			if (getValueTypeDate().getUIExtension().isShowWithTime())
				setStringValue(DateTimeUtils.dateTimeInputFormat().format(value));
			else
				setStringValue(DateTimeUtils.dateInputFormat().format(value));
		}
		
		return super.getStringValue();
	}

	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent)
	{
		// An empty value becomes the JSON string ""; otherwise the date is written as a quoted
		// string in the date-only input pattern.
		return isEmpty() ? "\"\"" : "\"" + DateTimeUtils.dateInputFormat().format(getValue().getTime()) + "\"";
	}

	@Override
	public String toString()
	{
		return super.toString() + ", " + "value: " + value;
	}
}
