package com.fennoria.soz.ui.wrappers.properties;

/**
 * Properties of a dialog: its window title and whether it is shown once (closed, not hidden,
 * by its cancel button).
 */
public class UIDialogWrapperProperties extends UIWrapperProperties {

	private String title;
	private boolean oneTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isOneTime() {
		return oneTime;
	}

	public void setOneTime(boolean oneTime) {
		this.oneTime = oneTime;
	}
}
