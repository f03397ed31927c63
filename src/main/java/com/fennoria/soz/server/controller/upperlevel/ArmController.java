/*
 * Declares a controller that extends ADataController, keeps its own log4j logger and returns null
 * from getClassName.
 */
package com.fennoria.soz.server.controller.upperlevel;

import com.fennoria.soz.server.controller.ADataController;

import org.apache.log4j.Logger;

public class ArmController extends ADataController {
	private static Logger logger = Logger.getLogger(ArmController.class);

	@Override
	protected String getClassName() {
		return null;
	}
}
