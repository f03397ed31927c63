/*
 * A named wrapper for a control panel. Its typed data and properties objects are created lazily on
 * first access and returned already cast.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIControlPanelWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIControlPanelWrapperProperties;

public class UIControlPanelWrapper extends UIWrapper {

	public UIControlPanelWrapper(String name) {
		super(name);
	}

	@Override
	public UIControlPanelWrapperData getData() {
		if(data == null) {
			setData(new UIControlPanelWrapperData());
		}
		return (UIControlPanelWrapperData)data;
	}

	@Override
	public UIControlPanelWrapperProperties getProperties() {
		if(properties == null) {
			setProperties(new UIControlPanelWrapperProperties());
		}
		return (UIControlPanelWrapperProperties)properties;
	}

}
