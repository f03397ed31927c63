/*
 * Creates the event managers that NotificationUIBuilder attaches to its UI objects. Each call
 * returns a new instance, and the search-list and settings managers are bound to the wrapper they
 * serve.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class NotificationUIEventManagerBuilder extends AUIEventManagerBuilder {

	/**
	 * Returned without a wrapper; NotificationUIBuilder uses it only for the nested criteria form.
	 */
	public AnyWrapperCommonEventManager getNotificationSearchFormCriteriaEventManager()
			throws SOZException {
		return new NotificationSearchFormCriteria_EventManager();
	}

	public AnyWrapperCommonEventManager getNotificationSearchFormEventManager(UIWrapper wrapper)
			throws SOZException {
		AnyWrapperCommonEventManager searchFormWrapperEventManager = new NotificationSearchForm_EventManager();
		searchFormWrapperEventManager.setWrapper(wrapper);
		return searchFormWrapperEventManager;
	}

	public AnyWrapperCommonEventManager getNotificationSettingsFormEventManager(UIWrapper wrapper)
			throws SOZException {
		AnyWrapperCommonEventManager settingsFormWrapperEventManager = new NotificationSettingsForm_EventManager();
		settingsFormWrapperEventManager.setWrapper(wrapper);
		return settingsFormWrapperEventManager;
	}

}
