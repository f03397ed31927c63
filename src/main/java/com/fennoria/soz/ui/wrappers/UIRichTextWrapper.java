/*
 * Rich text wrapper whose data and properties objects are created on first access. Each getter
 * narrows the inherited field to the rich-text type.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIRichTextWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIRichTextWrapperProperties;

public class UIRichTextWrapper extends UIWrapper {

	public UIRichTextWrapper(String name) {
		super(name);
	}

	@Override
	public UIRichTextWrapperData getData() {
		if (data == null) {
			// Stored through setData, so the base setter sees the new object.
			setData(new UIRichTextWrapperData());
		}
		return (UIRichTextWrapperData)data;
	}

	@Override
	public UIRichTextWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UIRichTextWrapperProperties());
		}
		return (UIRichTextWrapperProperties)properties;
	}

}
