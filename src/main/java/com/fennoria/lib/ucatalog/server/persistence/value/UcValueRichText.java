/*
 * Holds a rich-text value that is stored in a large-object text column of its own table, joined to
 * the parent value row by key. The first call to setText records that text as the reset point and
 * sets loaded; later calls change only text, and each call mirrors the text through
 * setStringValue. fixResetValuePoint moves the reset point to the current text, and resetValue
 * restores it. isChanged compares text with the reset point and treats null and empty text as the
 * same. clone and equals extend the superclass versions with these fields.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "UC_VALUERICHTEXT")
@PrimaryKeyJoinColumn(name = "VALUERICHTEXTID", referencedColumnName = "VALUEID")
public class UcValueRichText extends UcValue {
	private static final long	serialVersionUID	= 1L;
	
	private String				text;
	private String				originalText;
	/**
	 * Becomes true on the first setText and then stays true, so originalText keeps the first value
	 * set until fixResetValuePoint is called.
	 */
	private boolean				loaded;
	
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "TEXT")
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		// With property access the persistence provider calls setText when it loads the row, so
		// the loaded text becomes the reset point.
		if (!loaded) {
			originalText = text;
			loaded = true;
		}
		
		this.text = text;
		setStringValue(text);
		return;
	}
	
	@Override
	public void setValue(Object objValue) {
		// The cast throws ClassCastException for any input that is not a String or null.
		setText((String) objValue);
		return;
	}
	
	@Override
	@Transient
	public boolean isEmpty() {
		// Only null and "" count as empty, so whitespace such as " " is not empty.
		return (text == null) || text.equals("");
	}
	
	@Override
	public void fixResetValuePoint() {
		originalText = text;
	}
	
	@Override
	public void resetValue() {
		text = originalText;
		setStringValue(text);
	}
	
	@Override
	@Transient
	public boolean isChanged() {
		// If setText was never called, the value counts as unchanged.
		if (!loaded) {
			return false;
		}
		
		// For example, original null and text "" gives false, while original "" and text "x" gives
		// true.
		if ((originalText == null) || "".equals(originalText)) {
			return (text != null) && !"".equals(text);
		}
		
		if ((text == null) || "".equals(text)) {
			return true;
		}
		
		return !text.equals(originalText);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueRichText newValueRichText = (UcValueRichText) super.clone();
		
		newValueRichText.text = text;
		newValueRichText.originalText = originalText;
		newValueRichText.loaded = loaded;
		
		return newValueRichText;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		
		if (!(obj instanceof UcValueRichText)) {
			return false;
		}
		
		UcValueRichText otherValueText = (UcValueRichText) obj;
		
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
	public String toString() {
		// Null text is printed as the word null.
		return (super.toString() + ", text: " + ((text == null) ? "null" : text));
	}
}
