/*
 * Creates event managers for the two system forms; each call builds a new manager of that form's
 * type and binds it to the wrapper it was given.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class SystemUIEventManagerBuilder
extends AUIEventManagerBuilder {

	/**
	 * Nothing is cached here, so two calls with different wrappers give two separate managers.
	 */
	public AnyWrapperCommonEventManager getSystemIndicatorsFormEventManager(UIWrapper wrapper) throws SOZException {
		AnyWrapperCommonEventManager systemIndicatorsFormEventManager = new SystemIndicatorsForm_EventManager();
		systemIndicatorsFormEventManager.setWrapper(wrapper);

		return systemIndicatorsFormEventManager;
	}

	public AnyWrapperCommonEventManager getSystemSettingsFormEventManager(UIWrapper wrapper) throws SOZException {
		AnyWrapperCommonEventManager settingsFormWrapperEventManager = new SystemSettingsForm_EventManager();
		settingsFormWrapperEventManager.setWrapper(wrapper);

		return settingsFormWrapperEventManager;
	}

}
