package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UISectionStackWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UISectionStackWrapperProperties;

public class UISectionStackWrapper extends UIWrapper {

	/**
	 * Data and properties are created on first access through setData and setProperties, so
	 * callers need not set them.
	 */
	public UISectionStackWrapper(String name) {
		super(name);
	}

	@Override
	public UISectionStackWrapperData getData() {
		if (data == null) {
			setData(new UISectionStackWrapperData());
		}
		return (UISectionStackWrapperData)data;
	}

	@Override
	public UISectionStackWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UISectionStackWrapperProperties());
		}
		return (UISectionStackWrapperProperties)properties;
	}

}
