/*
 * Base for event managers of a sopka-type object widget. It only gives subclasses a lazily created
 * "sopkaType" controller.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.uib.server.controller.sopka.SopkaTypeController;

import org.apache.log4j.Logger;

/**
 * uib : Родительский класс событийных менеджеров типа сопки (работающих с враппером-объектом) 
 */
abstract class ASopkaTypeAnyWrapperEventManager extends
		AnyWrapperCommonEventManager {
	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger(SopkaTypeUIEventManagerBuilder.class);
	private transient SopkaTypeController dataController;

	protected SopkaTypeController getDataController() throws SOZException {
		// Fetched on the first call and cached in a transient field. A failed lookup leaves it
		// null, so the next call retries.
		if (dataController == null) dataController = ControllerFactory.getController("sopkaType", SopkaTypeController.class);
		return dataController;
	}

}
