/*
 * Routes requests for the Sopka object-type screen. A request carrying a dataController attribute
 * is handled as a data call, where only "save" does any work. A "typeEdit" action opens the form
 * through the lazily created SopkaTypeUIBuilder. The data controller is fetched once from
 * ControllerFactory under "sopkaType" and cached.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.uib.server.controller.sopka.SopkaTypeController;

public class SopkaTypeUIController extends UIController {

	private SopkaTypeController dataController;

	private SopkaTypeUIBuilder uiBuilder;

	@Override
	public SopkaTypeController getDataController() throws SOZException {
		if (dataController == null) {
			dataController = ControllerFactory.getController("sopkaType",
					SopkaTypeController.class);
		}

		return dataController;
	}

	public SopkaTypeUIBuilder getUIBuilder() throws SOZException {
		if (uiBuilder == null) {
			uiBuilder = new SopkaTypeUIBuilder(this);
		}

		return uiBuilder;
	}

	/**
	 * The dataController attribute is checked first, so it wins over any action. Any other request
	 * returns null, and when the attribute is absent the action must not be null.
	 */
	public SOZResponse perform(SOZRequest request) throws SOZException {
		SOZResponse response = null;

		String action = request.getAction();

		if (request.hasAttribute("dataController")) {
			response = processDataControllerProxy(request);
		} else if (action.equals("typeEdit")) {
			response = processOpen(request);
		}

		return response;
	}

	/**
	 * "save" stores the request's dataObject through the data controller under the caller's
	 * catalog session. Every action, including save, gets back an empty response.
	 */
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
		SOZResponse response = new SOZResponse();
		String action = request.getAction();

		if ("save".equals(action)) {
			UcObject sopkaObject = request.getAttribute("dataObject", UcObject.class);
			getDataController().saveSopkaObject(request.getSession().getUcSession(), sopkaObject);
		}

		return response;
	}

	private SOZResponse processOpen(SOZRequest request) throws SOZException {
		return getUIBuilder().loadSopkaObjectTypeForm(request);
	}
}
