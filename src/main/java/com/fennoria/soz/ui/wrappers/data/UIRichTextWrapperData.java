package com.fennoria.soz.ui.wrappers.data;

/**
 * Rich text wrapper data
 * 
 */
public class UIRichTextWrapperData extends UIWrapperData {
	/**
	 * text of rich text wrapper
	 */
	private String richText;

	public String getRichText() {
		return richText;
	}
	
	/**
	 * The text is stored as given, null included. Nothing here escapes or checks it.
	 */
	public void setRichText(String richText) {
		this.richText = richText;
	}
}
