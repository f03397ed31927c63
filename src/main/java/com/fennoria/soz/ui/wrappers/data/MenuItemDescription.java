package com.fennoria.soz.ui.wrappers.data;

/**
 * Hover description of a menu item (menuitemdescription).
 */
public class MenuItemDescription implements IMenuItemAddition {

	private String value;

	public MenuItemDescription(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
