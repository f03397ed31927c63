/*
 * Tree variant of the list wrapper with its own tree data and properties and its own menu field,
 * which this getter and setter use in place of the list wrapper's field. Tree data is assigned
 * directly and linked back with setWrapper.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UITreeWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UITreeWrapperProperties;

public class UITreeWrapper extends UIListWrapper {

	private UIMenuWrapper menu;

	public UITreeWrapper(String name) {
		// The one-argument list constructor leaves multiple false.
		super(name);
	}

	@Override
	public UITreeWrapperData getData() {
		if (data == null) {
			data = new UITreeWrapperData();
			data.setWrapper(this);
		}
		return (UITreeWrapperData)data;
	}

	@Override
	public UITreeWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UITreeWrapperProperties());
		}
		return (UITreeWrapperProperties)properties;
	}

	@Override
	public UIMenuWrapper getMenu() {
		return menu;
	}

	@Override
	public void setMenu(UIMenuWrapper menu) {
		if (this.menu != null) {
			removeChildWrapper(this.menu.getName());
		}
		// The old menu is removed from the children by name. The new one is then stored and
		// registered as a child without a null check.
		this.menu = menu;
		addChildWrapper(menu);
	}

}
