/*
 * Layout wrapper that keeps an ordered list of child wrappers. Each child is inserted at a chosen
 * position and also registered through addChildWrapper. Data and properties are built lazily on
 * first access.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UILayoutWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UILayoutWrapperProperties;

import java.util.ArrayList;
import java.util.List;

public class UILayoutWrapper extends UIWrapper {
	/**
	 * Stays null until the first child is added, so getWrappers returns null rather than an empty
	 * list before then; isWrappers covers both null and empty.
	 */
	private List<UIWrapper> wrappers;

	public UILayoutWrapper(String name) {
		super(name);
	}

	@Override
	public UILayoutWrapperData getData() {
		if (data == null) {
			setData(new UILayoutWrapperData());
		}
		return (UILayoutWrapperData)data;
	}

	public void addWrapper(UIWrapper wrapper) {
		// Appending passes the current size as the index, which is 0 when the list does not exist
		// yet.
		int index = (wrappers != null ? wrappers.size() : 0);
		addWrapper(index, wrapper);
	}

	public void addWrapper(int index, UIWrapper wrapper) {
		if (wrappers == null) {
			wrappers = new ArrayList<UIWrapper>();
		}
		// An index at or past the end appends instead of failing, e.g. index 5 on a 3-element list
		// lands at position 3; a negative index reaches add(index, ...) and throws
		// IndexOutOfBoundsException.
		if (index < wrappers.size()) {
			wrappers.add(index,wrapper);
		} else {
			wrappers.add(wrapper);
		}
		addChildWrapper(wrapper);
	}

	public boolean isWrappers() {
		return wrappers != null && !wrappers.isEmpty();
	}

	public List<UIWrapper> getWrappers() {
		return wrappers;
	}

	@Override
	public UILayoutWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UILayoutWrapperProperties());
		}
		return (UILayoutWrapperProperties)properties;
	}

}
