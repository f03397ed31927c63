/*
 * Routes node screen requests and lazily creates the node data controller (fetched from
 * ControllerFactory under "uibNode") and the NodeUIBuilder, keeping each one for later calls.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.uib.server.controller.NodeController;

public class NodeUIController extends UIController {

	private NodeController dataController;
	private NodeUIBuilder uiBuilder;

	@Override
	public NodeController getDataController() throws SOZException {
		if (dataController == null)
			dataController = ControllerFactory.getController("uibNode", NodeController.class);
		return dataController;
	}

	/**
	 * The builder receives this controller and reaches the data controller through it.
	 */
	public NodeUIBuilder getUIBuilder() throws SOZException {
		if (uiBuilder == null)
			uiBuilder = new NodeUIBuilder(this);
		return uiBuilder;
	}

	public SOZResponse perform(SOZRequest request) throws SOZException {
		SOZResponse response = null;
		String action = request.getAction();
		// A dataController attribute takes precedence over the action. "startsearch" builds the
		// node list, and any other action leaves the response null.
		if (request.hasAttribute("dataController"))
			response = processDataControllerProxy(request);
		else if (action.equals("startsearch"))
			response = processNodeSearch(request);
		return response;
	}

	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
		return new SOZResponse();
	}

	private SOZResponse processNodeSearch(SOZRequest request) throws SOZException {
		return getUIBuilder().loadNodeList(request);
	}

}
