/*
 * Base for system event managers, providing the SystemController registered as "uibSystem", which
 * is fetched once from ControllerFactory and kept.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.uib.server.controller.SystemController;

import org.apache.log4j.Logger;

abstract class ASystemAnyWrapperEventManager extends AnyWrapperCommonEventManager {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(SystemUIEventManagerBuilder.class);

	/**
	 * Transient, so it is not serialized; the getter's null check fetches it again after
	 * deserialization.
	 */
	private transient SystemController dataController;
	
	protected SystemController getDataController() throws SOZException {
		if (dataController == null) {
			dataController = ControllerFactory.getController("uibSystem", SystemController.class);
		}
		return dataController;
	}
}
