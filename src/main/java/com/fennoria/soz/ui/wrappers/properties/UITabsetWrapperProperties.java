/*
 * Holds settings for a tab set wrapper, namely size type, horizontal alignment, tab position and a
 * close button flag. Each has a plain getter and setter.
 */
package com.fennoria.soz.ui.wrappers.properties;

public class UITabsetWrapperProperties extends UIWrapperProperties {
	/**
	 * The defaults are "SMALL" size, "left" alignment and "top" position, and there is no close
	 * button.
	 */
	private String sizeType = "SMALL";
	private String hAlign = "left";
	private String position = "top";
	private boolean closeButton;

	public UITabsetWrapperProperties() {
	}

	public String getSizeType() {
		return sizeType;
	}

	public void setSizeType(String sizeType) {
		this.sizeType = sizeType;
	}

	public String getHAlign() {
		return hAlign;
	}

	/**
	 * Takes a parameter named align and stores it in hAlign.
	 */
	public void setHAlign(String align) {
		this.hAlign = align;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean isCloseButton() {
		return closeButton;
	}

	public void setCloseButton(boolean closeButton) {
		this.closeButton = closeButton;
	}
}
