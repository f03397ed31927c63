/*
 * Base for UI builders that keep the controller given at construction, typed by its subclass.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.ui.managers.UIController;

public abstract class UIBuilder<T extends UIController> {

	private T uiController;

	protected UIBuilder(T uiController) {
		this.uiController = uiController;
	}

	public T getUIController() {
		return uiController;
	}

}
