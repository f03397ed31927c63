/*
 * Title wrapper whose data and properties objects are created on first access. Each getter narrows
 * the inherited field to the title type.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UITitleWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UITitleWrapperProperties;

public class UITitleWrapper extends UIWrapper {

	public UITitleWrapper(String name) {
		super(name);
	}

	@Override
	public UITitleWrapperData getData() {
		if (data == null) {
			// Stored through setData, so the base setter sees the new object.
			setData(new UITitleWrapperData());
		}
		return (UITitleWrapperData)data;
	}

	@Override
	public UITitleWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UITitleWrapperProperties());
		}
		return (UITitleWrapperProperties)properties;
	}

}
