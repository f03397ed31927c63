/*
 * Creates event managers for the password level list grid and edit form, each bound to the wrapper
 * it is given.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class PasswordLevelUIEventManagerBuilder extends AUIEventManagerBuilder
{
	/**
	 * Returns a new manager on every call; nothing is cached, so each wrapper gets its own.
	 */
	public AnyWrapperCommonEventManager getPasswordLevelSearchFormEventManager(UIWrapper wrapper) throws SOZException
	{
		AnyWrapperCommonEventManager searchFormWrapperEventManager = new PasswordLevelSearchForm_EventManager();
		searchFormWrapperEventManager.setWrapper(wrapper);

		return searchFormWrapperEventManager;
	}

	public AnyWrapperCommonEventManager getPasswordLevelFormEventManager(UIWrapper wrapper) throws SOZException
	{
		AnyWrapperCommonEventManager formWrapperEventManager = new PasswordLevelForm_EventManager();
		formWrapperEventManager.setWrapper(wrapper);

		return formWrapperEventManager;
	}
}
