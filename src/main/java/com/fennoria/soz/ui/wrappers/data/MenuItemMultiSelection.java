package com.fennoria.soz.ui.wrappers.data;

/**
 * Has no members; its presence among the additions is the flag.
 */
public class MenuItemMultiSelection implements IMenuItemAddition {
	// Пометка о множественном выделении записей в List
}
