/*
 * A named form wrapper whose typed data and properties objects are created lazily when first
 * requested.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIFormWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIFormWrapperProperties;

public class UIFormWrapper extends UIWrapper {

	public UIFormWrapper(String name) {
		super(name);
	}

	@Override
	public UIFormWrapperData getData() {
		if(data == null) {
			setData(new UIFormWrapperData());
		}
		return (UIFormWrapperData)data;
	}

	@Override
	public UIFormWrapperProperties getProperties() {
		if(properties == null) {
			setProperties(new UIFormWrapperProperties());
		}
		return (UIFormWrapperProperties)properties;
	}

}
