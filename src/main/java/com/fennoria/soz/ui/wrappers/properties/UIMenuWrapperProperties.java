/*
 * Holds settings for a menu wrapper: context and client-only flags, a button width and optional
 * layout strings. Each value has a plain getter and setter.
 */
package com.fennoria.soz.ui.wrappers.properties;

public class UIMenuWrapperProperties extends UIWrapperProperties {
	/**
	 * The menu starts as a context menu and is not client-only.
	 */
	private boolean context = true;
	private boolean clientOnly = false;
	/**
	 * Button width defaults to 200.
	 */
	private int buttonWidth = 200;
	/**
	 * The background image, alignment and left and right blocks stay null until they are set.
	 */
	private String backgroundImage = null;
	private String align = null;
	private String leftBlock = null;
	private String rightBlock = null;

	public UIMenuWrapperProperties() {
	}
	
	public boolean isContext() {
		return context;
	}
	public void setContext(boolean context) {
		this.context = context;
	}
	public int getButtonWidth() {
		return buttonWidth;
	}
	public void setButtonWidth(int buttonWidth) {
		this.buttonWidth = buttonWidth;
	}

	public boolean isClientOnly() {
		return clientOnly;
	}

	public void setClientOnly(boolean clientOnly) {
		this.clientOnly = clientOnly;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getLeftBlock() {
		return leftBlock;
	}

	public void setLeftBlock(String leftBlock) {
		this.leftBlock = leftBlock;
	}

	public String getRightBlock() {
		return rightBlock;
	}

	public void setRightBlock(String rightBlock) {
		this.rightBlock = rightBlock;
	}
	

}
