/*
 * A named wrapper for HTML flow content. Its typed data and properties objects are created lazily
 * on first access and returned already cast.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIHTMLFlowWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIHTMLFlowWrapperProperties;

public class UIHTMLFlowWrapper extends UIWrapper {

	public UIHTMLFlowWrapper(String name) {
		super(name);
	}
	
	@Override
	public UIHTMLFlowWrapperData getData() {
		if(data == null) {
			setData(new UIHTMLFlowWrapperData());
		}
		return (UIHTMLFlowWrapperData)data;
	}

	@Override
	public UIHTMLFlowWrapperProperties getProperties() {
		if(properties == null) {
			setProperties(new UIHTMLFlowWrapperProperties());
		}
		return (UIHTMLFlowWrapperProperties)properties;
	}

}
