/*
 * Creates a new SopkaTypeForm_EventManager on each call and binds it to the given wrapper, so each
 * form gets its own manager.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.ui.managers.AUIEventManagerBuilder;

public class SopkaTypeUIEventManagerBuilder extends AUIEventManagerBuilder {

	public SopkaTypeForm_EventManager getSopkaTypeFormEventManager(UIWrapper wrapper) throws SOZException {
		SopkaTypeForm_EventManager formWrapperEventManager = new SopkaTypeForm_EventManager();
		formWrapperEventManager.setWrapper(wrapper);
		return formWrapperEventManager;
	}
}
