/*
 * Menu wrapper with lazily built menu data and properties. Its constructor clears the height and
 * sets the width to "*".
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIMenuWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIMenuWrapperProperties;

public class UIMenuWrapper extends UIWrapper {

	public UIMenuWrapper(String name) {
		super(name);
		// Calling getProperties here creates the properties object during construction, so these
		// size defaults are already in place before any caller reads them.
		getProperties().setHeight(null);
		getProperties().setWidth("*");
	}

	@Override
	public UIMenuWrapperData getData() {
		if (data == null) {
			setData(new UIMenuWrapperData());
		}
		return (UIMenuWrapperData)data;
	}

	@Override
	public UIMenuWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UIMenuWrapperProperties());
		}
		return (UIMenuWrapperProperties)properties;
	}

}
