/*
 * Routes requests for the system screens: perform picks a handler by request attribute or action
 * name, forms are built by a SystemUIBuilder and data access goes through a SystemController, and
 * both are created on first use and cached.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.uib.server.controller.SystemController;

public class SystemUIController
extends UIController {

	private SystemController dataController;
	private SystemUIBuilder uiBuilder;

	@Override
	public SystemController getDataController() throws SOZException {
		if (this.dataController == null) {
			// Looked up once under "uibSystem" and reused on later calls.
			this.dataController = ControllerFactory.getController(
				"uibSystem", SystemController.class
			);
		}

		return this.dataController;
	}

	public SystemUIBuilder getUIBuilder() throws SOZException {
		if (this.uiBuilder == null) {
			this.uiBuilder = new SystemUIBuilder(this);
		}

		return this.uiBuilder;
	}

	/**
	 * A "dataController" attribute takes precedence over the action, and an action other than the
	 * two handled names returns null.
	 */
	public SOZResponse perform(SOZRequest request) throws SOZException {
		SOZResponse response = null;
		String action = request.getAction();

		if (request.hasAttribute("dataController")) {
			response = processDataControllerProxy(request);
		} else if ("systemsettings".equals(action)) {
			response = processSystemSettings(request);
		} else if ("systemindicators".equals(action)) {
			response = this.getUIBuilder().loadSystemIndicatorsForm(request);
		}

		return response;
	}

	/**
	 * Always returns an empty response, whatever the request holds.
	 */
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
		return new SOZResponse();
	}

	private SOZResponse processSystemSettings(SOZRequest request) throws SOZException {
		SOZResponse response = this.getUIBuilder().loadSystemSettingsForm(request);
		// Copies the request's taskTitle into the response, which also puts null there when the
		// request has none.
		response.put("taskTitle", request.get("taskTitle"));
		return response;
	}
}
