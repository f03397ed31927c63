/*
 * Base holder that ties UI data to its wrapper; subclasses register child wrappers on it.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.ui.wrappers.UIWrapper;

import java.io.Serializable;

public class UIWrapperData implements Serializable {

	private UIWrapper wrapper;

	public UIWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(UIWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
}
