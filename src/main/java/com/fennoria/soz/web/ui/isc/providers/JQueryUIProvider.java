/*
 * Base for providers that produce their markup as a single string. Subclasses fill uiString in
 * display, and getUIString calls display only while uiString is still null, returning the cached
 * string afterwards.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIProvider;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public abstract class JQueryUIProvider implements UIProvider {

	protected UIWrapper wrapper;
	protected String uiString;

	public JQueryUIProvider(UIWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public String getUIString() throws SOZException {

		if(uiString == null) {

			getUIString(true);
		}

		return uiString;
	}

	public String getUIObjectID() throws SOZException { return wrapper.getName() + "_rootObject"; }

	private String getUIString(boolean refresh) throws SOZException {

		if(refresh) { display(); }

		return uiString;
	}

	protected abstract void display() throws SOZException;

	/**
	 * Handles no requests and always returns null.
	 */
	public SOZResponse performAction(SOZRequest request) throws SOZException { return null; }
}
