/*
 * Wrapper for an interval element that builds its data and properties objects on first access.
 * Each getter narrows the shared inherited field to the interval-specific type.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIIntervalWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIIntervalWrapperProperties;

public class UIIntervalWrapper extends UIWrapper {

	public UIIntervalWrapper(String name) {
		super(name);
	}

	@Override
	public UIIntervalWrapperData getData() {
		if (data == null) {
			// The new object is stored through setData, so the base setter handles it like any
			// other data assignment.
			setData(new UIIntervalWrapperData());
		}
		return (UIIntervalWrapperData)data;
	}

	@Override
	public UIIntervalWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UIIntervalWrapperProperties());
		}
		return (UIIntervalWrapperProperties)properties;
	}

}
