package com.fennoria.soz.ui.wrappers.data;

/**
 * Client-side enable condition of a menu item (menuitemenable), written unquoted as enableIf.
 */
public class MenuItemEnable implements IMenuItemAddition {

	private String value;

	public MenuItemEnable(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
