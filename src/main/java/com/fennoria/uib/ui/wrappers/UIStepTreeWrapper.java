/*
 * Tree wrapper for steps that keeps its own lazily created UIStepWrapperData, linked back to this
 * wrapper on creation, and lazily installs UIStepWrapperProperties through setProperties; the
 * provider is named as a fully qualified class-name string.
 */
package com.fennoria.uib.ui.wrappers;

import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.soz.ui.wrappers.special.ICustomWrapper;
import com.fennoria.uib.ui.wrappers.data.UIStepWrapperData;
import com.fennoria.uib.ui.wrappers.properties.UIStepWrapperProperties;

public class UIStepTreeWrapper extends UITreeWrapper implements ICustomWrapper {

	/**
	 * Null until the first getData call; the class offers no setter for it.
	 */
	private UIStepWrapperData data;
	
	public UIStepTreeWrapper(String name) {
		super(name);
	}
	
	public UIStepWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UIStepWrapperProperties());
		}
		return (UIStepWrapperProperties)properties;
	}

	public UIStepWrapperData getData() {
		if (data == null) {
			data = new UIStepWrapperData();
			data.setWrapper(this);
		}
		return data;
	}
	
	public String getIscProviderClassName() {
		return "com.fennoria.uib.web.ui.isc.providers.IscUIStepProvider";
	}
}
