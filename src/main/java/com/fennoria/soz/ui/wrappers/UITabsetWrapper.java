/*
 * Tab set wrapper whose actions act on its data using the "index" request parameter. A "close"
 * action deletes a tab, and any other action makes a tab current.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.data.UITabsetWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UITabsetWrapperProperties;

public class UITabsetWrapper extends UIWrapper {

	public UITabsetWrapper(String name) {
		super(name);
	}

	@Override
	public UITabsetWrapperData getData() {
		if (data == null) {
			setData(new UITabsetWrapperData());
		}
		return (UITabsetWrapperData)data;
	}

	@Override
	public UITabsetWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UITabsetWrapperProperties());
		}
		return (UITabsetWrapperProperties)properties;
	}

	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		int index;
		try {
			// Any parse failure, including a missing parameter, is caught and turned into -1; e.g.
			// "abc" or null gives -1.
			index = Integer.parseInt(request.get("index"));
		} catch (Exception exc) {
			index = -1;
		}
		if (request.getAction().equals("close")) {
			// With no valid index, close deletes the current tab; with index "2" it deletes tab 2.
			getData().delete(index != -1 ? index : getData().getCurrentIndex());
		} else {
			// Any other action sets the current index, which is -1 when parsing failed.
			getData().setCurrentIndex(index);
		}
		return new SOZResponse();
	}

}
