package com.fennoria.soz.ui.wrappers.properties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A header spanning several list columns: its caption, optional height and the fields under it.
 */
public class UIListHeaderSpan implements Serializable {

	private String caption;
	private String height;
	private List<String> fieldNames = new ArrayList<String>();

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public void addFieldName(String fieldName) {
		fieldNames.add(fieldName);
	}
}
