/*
 * Holds a plain text value in its own table, joined to the parent value row by key. It converts
 * input to text, keeps the text mirrored through setStringValue, and renders it for display and
 * JSON. The first call to setText records the reset point. fixResetValuePoint moves that point to
 * the current text, resetValue restores it, and isChanged compares the two with null and ""
 * treated alike. equals also accepts a bare String or null, so a value can be compared directly
 * with raw text.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.google.gson.Gson;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "UC_VALUETEXT")
@PrimaryKeyJoinColumn(name = "VALUETEXTID", referencedColumnName = "VALUEID")
public class UcValueText extends UcValue {
	private static final long	serialVersionUID	= 1L;
	
	private String				text;
	private String				originalText;
	private boolean				loaded;
	/**
	 * Starts at Constants.METATYPE_TEXT. It is transient and is not copied by this class's clone.
	 */
	private int					currentMetaTypeId	= Constants.METATYPE_TEXT;
	
	@Column(name = "TEXT")
	public String getText() {
		return text;
	}
	
	@Transient
	public String getOriginalText() {
		return originalText;
	}
	
	public void setText(String text) {
		// With property access the provider's load call to setText is the first call, so the
		// loaded text becomes the reset point.
		if (!loaded) {
			originalText = text;
			loaded = true;
		}
		
		this.text = text;
		setStringValue(text);
		return;
	}
	
	@Override
	@Transient
	public Object getObjValue() {
		return getText();
	}
	
	@Override
	public void setValue(Object objValue) {
		if (objValue == null) {
			// A null input stores null, not the text "null".
			setText((String) null);
		}
		else if (objValue instanceof UcValueText) {
			setText(((UcValueText) objValue).getText());
		}
		else if (objValue instanceof String) {
			setText((String) objValue);
		}
		else if (objValue instanceof byte[]) {
			// A byte array is decoded with the platform default charset.
			setText(new String((byte[]) objValue));
		}
		else {
			// Any other object is stored as its String.valueOf form, for example Integer 42
			// becomes "42".
			setText(String.valueOf(objValue));
		}
		return;
	}
	
	@Transient
	public UcValueTypeText getValueTypeText() {
		// The cast throws ClassCastException if the value type is not a UcValueTypeText.
		return (UcValueTypeText) getValueType();
	}
	
	@Override
	@Transient
	public boolean isEmpty() {
		// isEmpty treats "  " as non-empty, while isBlank treats it as empty.
		return StringUtils.isEmpty(text);
	}
	
	@Transient
	public boolean isBlank() {
		return StringUtils.isBlank(text);
	}
	
	@Override
	public void fixResetValuePoint() {
		originalText = text;
	}
	
	@Override
	public void resetValue() {
		text = originalText;
		setStringValue(originalText);
	}
	
	@Override
	@Transient
	public boolean isChanged() {
		if (!loaded) {
			return false;
		}
		
		// For example, original "" and text null gives false, and original "a" and text "" gives
		// true.
		if ((originalText == null) || "".equals(originalText)) {
			return (text != null) && !"".equals(text);
		}
		
		if ((text == null) || "".equals(text)) {
			return true;
		}
		
		return !text.equals(originalText);
	}
	
	@Transient
	public int getCurrentMetaTypeId() {
		return currentMetaTypeId;
	}
	
	public void setCurrentMetaTypeId(int currentMetaTypeId) {
		this.currentMetaTypeId = currentMetaTypeId;
	}
	
	@Override
	@Transient
	public String getPresentationValue() {
		return isEmpty() ? "" : getText();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueText newValueText = (UcValueText) super.clone();
		
		newValueText.text = text;
		newValueText.originalText = originalText;
		newValueText.loaded = loaded;
		
		return newValueText;
	}
	
	@Override
	public boolean equals(Object obj) {
		// A null argument matches only null text, so text "" does not equal null here even though
		// two values with null and "" text are equal.
		if (obj == null) {
			return text == null;
		}
		
		if (obj instanceof String) {
			// A String argument is compared directly with the text.
			return (text != null) && text.equals(obj);
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		UcValueText otherValueText = (UcValueText) obj;
		
		if ((getText() == null) || (otherValueText.getText() == null)) {
			// null and empty text are treated as equal
			if (((getText() != null) && !"".equals(getText())) ||
				((otherValueText.getText() != null) && !"".equals(otherValueText.getText()))) {
				return false;
			}
			
			return true;
		}
		
		// compare
		return getText().equals(otherValueText.getText());
	}
	
	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent) {
		// Empty text yields the JSON empty string. Otherwise Gson writes the text as a quoted JSON
		// string with its special characters escaped.
		if (isEmpty()) {
			return "\"\"";
		}
		
		Gson gson = TextUtils.getGson();
		return gson.toJson(getText());
	}
	
	@Override
	public String toString() {
		return (super.toString() + ", text: " + text);
	}
}
