package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UISectionStackWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UISectionStackWrapperProperties;

/**
 * W is the kind of wrapper its sections hold; callers that don't care use it raw or as {@code <?>}.
 */
public class UISectionStackWrapper<W extends UIWrapper> extends UIWrapper {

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
