/*
 * List wrapper that can carry one menu wrapper as a registered child. A multiple flag fixed at
 * construction decides which data class the first getData call creates.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIListWrapperData;
import com.fennoria.soz.ui.wrappers.data.UINavigationListWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIListWrapperProperties;

public class UIListWrapper extends UIWrapper {

	private UIMenuWrapper menu;
	/**
	 * Package-private; read by getData and isMultiple.
	 */
	boolean multiple;

	public UIListWrapper(String name) {
		this(name,false);
	}

	public UIListWrapper(String name, boolean multiple) {
		super(name);
		this.multiple = multiple;
	}

	@Override
	public UIListWrapperData getData() {
		if (data == null) {
			// Multiple selection gets navigation-list data, otherwise plain list data; the choice
			// is made once, when data is first built.
			setData(multiple ? new UINavigationListWrapperData() :
				new UIListWrapperData());
		}
		return (UIListWrapperData)data;
	}

	@Override
	public UIListWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UIListWrapperProperties());
		}
		return (UIListWrapperProperties)properties;
	}

	public UIMenuWrapper getMenu() {
		return menu;
	}

	public void setMenu(UIMenuWrapper menu) {
		// The old menu is removed from the children by name before the new one is added, so only
		// the current menu stays registered; passing null just detaches the old one.
		if (this.menu != null) {
			removeChildWrapper(this.menu.getName());
		}
		if (menu != null) {
			addChildWrapper(menu);
		}
		this.menu = menu;
	}

	public boolean isMultiple() {
		return multiple;
	}

}
