/*
 * Runs the checker entries of a menu item's addition list against one record or a list of records,
 * and ignores every other kind of addition. Subclasses get their settings through initialize and
 * decide each record in check(Object). The list overload and both static runChecker methods build
 * on that decision and stop at the first failure.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.common.utils.SOZException;

import java.util.List;
import java.util.Map;

public abstract class AMenuItemChecker implements IMenuItemAddition {

	abstract public void initialize(Map<String, String> params);
	
	abstract public boolean check(Object data) throws SOZException;

	/**
	 * A null or empty list yields false. Otherwise every element must pass, and the first failure
	 * ends the scan.
	 */
	public boolean check(List<Object> data) throws SOZException {
		if (data != null && !data.isEmpty()) {
			for (Object oneData: data) {
				if (!check(oneData)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	static public boolean runChecker(Object data, List<IMenuItemAddition> menuItemAdditions) throws SOZException {
		AMenuItemChecker menuItemChecker;
		for (IMenuItemAddition menuItemAddition: menuItemAdditions) {
			menuItemChecker = null;
			if (menuItemAddition instanceof AMenuItemChecker) {
				menuItemChecker = (AMenuItemChecker) menuItemAddition;
				if (!menuItemChecker.check(data)) {
					return false;
				}
			}
		} // for (IMenuItemAddition menuItemAddition: menuItemAdditions)
		return true;
	}
	
	/**
	 * With no checker in menuItemAdditions this returns true even for an empty data list. Any
	 * checker present turns an empty list into false through the list overload of check.
	 */
	static public boolean runChecker(List<Object> data, List<IMenuItemAddition> menuItemAdditions) throws SOZException {
		AMenuItemChecker menuItemChecker;
		for (IMenuItemAddition menuItemAddition: menuItemAdditions) {
			menuItemChecker = null;
			if (AMenuItemChecker.class.isAssignableFrom(menuItemAddition.getClass())) {
				menuItemChecker = (AMenuItemChecker) menuItemAddition;
				if (!menuItemChecker.check(data)) {
					return false;
				}
			}
		} // for (IMenuItemAddition menuItemAddition: menuItemAdditions)
		return true;
	}
}
