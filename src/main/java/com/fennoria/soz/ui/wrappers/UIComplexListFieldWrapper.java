/*
 * A named wrapper whose data and properties objects are created on first access, typed for complex
 * list fields, so callers get the specific types without casting.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIComplexListFieldWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIComplexListFieldWrapperProperties;

public class UIComplexListFieldWrapper extends UIWrapper {

	public UIComplexListFieldWrapper(String name) {
		super(name);
	}

	@Override
	public UIComplexListFieldWrapperData getData() {
		if(data == null) {
			setData(new UIComplexListFieldWrapperData());
		}
		return (UIComplexListFieldWrapperData)data;
	}

	@Override
	public UIComplexListFieldWrapperProperties getProperties() {
		if(properties == null) {
			setProperties(new UIComplexListFieldWrapperProperties());
		}
		return (UIComplexListFieldWrapperProperties)properties;
	}

}
