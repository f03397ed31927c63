/*
 * Data controller that adds only a logger to ADataController and returns null as its class name.
 */
package com.fennoria.soz.server.controller.upperlevel;

import com.fennoria.soz.server.controller.ADataController;

import org.apache.log4j.Logger;

public class UIWrapperController extends ADataController {
	private static Logger logger = Logger.getLogger(UIWrapperController.class);

	@Override
	protected String getClassName() {
		return null;
	}
}
