package com.fennoria.soz.ui.wrappers.data;

/**
 * Data of a message dialog (types 10 to 40): the message text shown above the buttons.
 */
public class UIMessageDialogWrapperData extends UIDialogWrapperData {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
