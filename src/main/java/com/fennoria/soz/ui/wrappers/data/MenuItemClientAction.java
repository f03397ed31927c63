package com.fennoria.soz.ui.wrappers.data;

/**
 * Client-side action of a menu item (menuitemclientaction), a script function run instead of a submit.
 */
public class MenuItemClientAction implements IMenuItemAddition {

	private String value;

	public MenuItemClientAction(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
