/*
 * Display settings for decimal value types: a hide-empty flag (false by default), an empty value
 * (0.0 by default) and a display precision that starts at -1. UcValueTypeDouble.clone copies the
 * first two but not the precision.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeDoubleUIExtension extends UcValueTypeUIExtension {

	private static final long serialVersionUID = 1L;
	
	private boolean hideEmptyValue = false;
	private double emptyValue = 0.0;
	private int displayPrecision = -1;
	
	
	public boolean isHideEmptyValue() {
		return hideEmptyValue;
	}
	public void setHideEmptyValue(boolean hideEmptyValue) {
		this.hideEmptyValue = hideEmptyValue;
	}
	
	public double getEmptyValue() {
		return emptyValue;
	}
	public void setEmptyValue(double emptyValue) {
		this.emptyValue = emptyValue;
	}

	public int getDisplayPrecision() {
		return displayPrecision;
	}
	public void setDisplayPrecision(int displayPrecision) {
		this.displayPrecision = displayPrecision;
	}
	
	
	
}
