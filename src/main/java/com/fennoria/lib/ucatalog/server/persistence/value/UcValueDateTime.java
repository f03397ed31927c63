/*
 * Holds one date-and-time value in the same way as the date value, but it always uses the
 * date-time pattern for its text form, for parsing and in resetValue. The first setValue call
 * fixes the baseline used by isChanged, and fixResetValuePoint and resetValue move or restore it.
 * JSON output depends on the value type's external reference: it writes epoch seconds for
 * "datetime" and a formatted quoted string otherwise.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;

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
@Table(name = "UC_VALUEDATETIME")
@PrimaryKeyJoinColumn(name = "VALUEDATETIMEID", referencedColumnName = "VALUEID")
public class UcValueDateTime extends UcValue
{
	private static Logger logger = Logger.getLogger(UcValueDateTime.class);

	private static final long serialVersionUID = 1L;
	
	private Date value;
	private Date originalValue;
	/**
	 * Set by the first setValue call, which makes that value the baseline; until then isChanged
	 * reports false.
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
			// The text form always includes the time, whatever the value type's settings are.
			setStringValue(DateTimeUtils.dateTimeInputFormat().format(value));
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
				// Blank text clears the value; other text must match the date-time input pattern,
				// so a date-only string falls through to the millisecond fallback below.
				if (StringUtils.isNotBlank(strValue))
					setValue(DateTimeUtils.dateTimeInputFormat().parse(strValue));
				else
					setValue(null);
			}
			catch(ParseException pe)
			{
				try
				{
					// Text such as "90000" is read as milliseconds since the epoch; if that also
					// fails, the error is logged and value is left as it was.
					setValue(new Date(Long.valueOf(strValue).longValue()));
				}
				catch(Exception e) { logger.error("error", e);}
			}
		}
		else if (objValue instanceof UcValueDateTime)
			setValue(((UcValueDateTime) objValue).getValue());
		else
			setValue((Date) objValue);
	}
	
	@Transient
	public UcValueTypeDateTime getValueTypeDateTime() {return (UcValueTypeDateTime) getValueType();}
	
	@Override
	@Transient
	public boolean isEmpty()
	{
		return value == null;
	}

	@Override
	public void fixResetValuePoint() {originalValue = value;}
	
	/**
	 * Restores the baseline and rebuilds the text form at once, so the stored text and value agree
	 * after a reset.
	 */
	@Override
	public void resetValue() {value = originalValue; setStringValue(value == null ? null : DateTimeUtils.dateTimeInputFormat().format(value));}
	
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
		// Display uses a separate display pattern rather than the input pattern used for the
		// stored text.
		return isEmpty() ? "" : DateTimeUtils.dateTimeDisplayFormat().format(getValue());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The baseline and loaded flag are carried over; the Date objects are shared with the
		// clone.
		UcValueDateTime newValueDateTime = (UcValueDateTime) super.clone();
		
		newValueDateTime.value = value;
		newValueDateTime.originalValue = originalValue;
		newValueDateTime.loaded = loaded;
		
		return newValueDateTime;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A null argument equals an empty value, and a bare Date is compared directly with value.
		if (obj == null)
			return value == null;
		
		if (obj instanceof Date)
			return value != null && value.equals(obj);
		
		if (!super.equals(obj))
			return false;
		
		// Holds the other side's date; it stays null when obj is not a UcValueDateTime, and then
		// obj compares equal only to an empty value.
		Date otherValue = null;
		if (obj instanceof UcValueDateTime)
		{
			UcValueDateTime valueDateTime = (UcValueDateTime) obj;
			otherValue = valueDateTime.value;
		}
		else if (obj instanceof Date)
			otherValue = (Date) obj;
				
		if (value == null && otherValue == null)
			return true;
		else if ((value == null && otherValue != null) || (value != null && otherValue == null))
			return false;
		
		return value.equals(otherValue);
	}

	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent)
	{
		// Exact match on "datetime" writes a bare number of whole epoch seconds, truncated by
		// integer division, e.g. getTime() 90500 gives 90; an empty value gives 0.
		if (StringUtils.equals(getValueType().getExternalRef(), "datetime"))
		{
			return isEmpty() ? "0" : String.valueOf(getValue().getTime() / 1000L);
		}
		else
			return "\"" + (isEmpty() ? "" : DateTimeUtils.dateTimeFormatJson().format(getValue())) + "\"";
	}

	@Override
	public String toString()
	{
		return super.toString() + ", " + "value: " + value;
	}
}
