/*
 * Holds a time value as a Date in its own table, joined to the parent value row by key, with a
 * string mirror formatted by DateTimeUtils.timeInputFormat. setValue(Object) parses strings with
 * that format, tries the format without seconds if parsing fails, and treats blank strings as
 * clearing the value. The first setValue(Date) records the reset point. fixResetValuePoint moves
 * that point, resetValue restores it, and isChanged compares the value with it. JSON output uses
 * the format without seconds, while the presentation value uses the format with seconds.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeTime;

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
@Table(name = "UC_VALUETIME")
@PrimaryKeyJoinColumn(name = "VALUETIMEID", referencedColumnName = "VALUEID")
public class UcValueTime extends UcValue {
	private static Logger		logger				= Logger.getLogger(UcValueTime.class);
	private static final long	serialVersionUID	= 1L;
	
	private Date				value;
	private Date				originalValue;
	/**
	 * Becomes true on the first setValue(Date), so originalValue keeps the first value set, which
	 * is the loaded value when the provider populates the entity.
	 */
	private boolean				loaded;
	
	@Column(name = "VALUE")
	public Date getValue() {
		return value;
	}
	
	@Transient
	public Date getOriginalValue() {
		return originalValue;
	}
	
	public void setValue(Date value) {
		if (!loaded) {
			originalValue = value;
			loaded = true;
		}
		
		this.value = value;
		// A null time clears the string mirror instead of formatting it.
		if (value == null) {
			setStringValue(null);
		}
		else {
			setStringValue(DateTimeUtils.timeInputFormat().format(value));
		}
		
		return;
	}
	
	@Override
	public void setValue(Object objValue) {
		if (objValue instanceof String) {
			String strValue = (String) objValue;
			try {
				// A whitespace-only string such as "  " clears the value instead of being parsed.
				if (StringUtils.isNotBlank(strValue)) {
					setValue(DateTimeUtils.timeInputFormat().parse((strValue)));
				}
				else {
					setValue(null);
				}
			}
			catch (ParseException pe) {
				// fall back to the format without seconds
				try {
					setValue(DateTimeUtils.timeInputFormatWoSec().parse((strValue)));
				}
				catch (ParseException pe2) {
					// If both formats fail, the error is logged and the value, reset point and
					// loaded flag are left untouched.
					logger.error("error", pe2);
				}
			}
		}
		else if (objValue instanceof UcValueTime) {
			setValue(((UcValueTime) objValue).getValue());
		}
		else {
			// Null and Date inputs reach here. A null input clears the value, and any other type
			// throws ClassCastException.
			setValue((Date) objValue);
		}
		
		return;
	}
	
	@Transient
	public UcValueTypeTime getValueTypeTime() {
		return (UcValueTypeTime) getValueType();
	}
	
	@Override
	public void fixResetValuePoint() {
		originalValue = value;
	}
	
	@Override
	public void resetValue() {
		value = originalValue;
		setStringValue(value == null ? null : DateTimeUtils.timeInputFormat().format(value));
	}
	
	@Override
	@Transient
	public boolean isChanged() {
		if (!loaded) {
			return false;
		}
		
		// True when exactly one of the two is null, or when both are set and Date.equals finds
		// different millisecond times.
		return (((value == null) && (originalValue != null)) || ((value != null) && (originalValue == null)) ||
				((value != null) && (originalValue != null) && !value.equals(originalValue)));
	}
	
	@Override
	@Transient
	public String getPresentationValue() {
		return isEmpty() ? "" : DateTimeUtils.timeInputFormat().format(getValue());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueTime newValueTime = (UcValueTime) super.clone();
		
		newValueTime.value = value;
		newValueTime.originalValue = originalValue;
		newValueTime.loaded = loaded;
		return newValueTime;
	}
	
	@Override
	public boolean equals(Object obj) {
		// A null argument matches only an unset value.
		if (obj == null) {
			return value == null;
		}
		
		// A Date argument is compared directly with the stored value.
		if (obj instanceof Date) {
			return (value != null) && value.equals(obj);
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		UcValueTime valueTime = (UcValueTime) obj;
		
		if ((value == null) && (valueTime.value == null)) {
			return true;
		}
		
		if (((value == null) && (valueTime.value != null)) ||
			((value != null) && (valueTime.value == null))) {
			return false;
		}
		
		return value.equals(valueTime.value);
	}
	
	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent) {
		// The format without seconds drops the seconds in JSON, so a value set to 10:15:30 and one
		// set to 10:15:00 produce the same output.
		return isEmpty() ? "\"\"" : "\"" + DateTimeUtils.timeInputFormatWoSec().format(getValue()) + "\"";
	}
	
	@Override
	public String toString() {
		return (super.toString() + ", value: " + value);
	}
}
