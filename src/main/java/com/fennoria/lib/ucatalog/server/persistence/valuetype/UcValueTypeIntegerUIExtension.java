/*
 * Display settings for whole-number value types: a hide-empty flag, false by default, and an int
 * empty value, 0 by default, both copied by UcValueTypeInteger.clone.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeIntegerUIExtension extends UcValueTypeUIExtension {

	private static final long serialVersionUID = 1L;
	
	private boolean hideEmptyValue = false;
	private int emptyValue = 0;
	
	
	public boolean isHideEmptyValue() {
		return hideEmptyValue;
	}
	public void setHideEmptyValue(boolean hideEmptyValue) {
		this.hideEmptyValue = hideEmptyValue;
	}
	
	public int getEmptyValue() {
		return emptyValue;
	}
	public void setEmptyValue(int emptyValue) {
		this.emptyValue = emptyValue;
	}
	
	
	
}
