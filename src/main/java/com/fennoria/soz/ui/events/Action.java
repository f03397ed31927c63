package com.fennoria.soz.ui.events;

import java.io.Serializable;

/**
 * A button/link action of a wrapper: the code sent back with the request and its title.
 */
public class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String title;
	private boolean disabled;

	public Action(String code, String title) {
		this.code = code;
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
