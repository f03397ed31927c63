package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;

class DocumentCatalogueSortTreeDialog_EventManager extends CommonEventManager {

	private static final long serialVersionUID = 1L;

	
	public SOZResponse executeAction(SOZRequest request)
			throws SOZException {
		if (request.getAction().equals("save")) {
			// Save runs with the dialog's criteria and the posted "indexes". The current task's own
			// tree, not a parent's, is then re-searched to show the result.
			getDataControllerProxy().invokeServerMethod(request,
					"uibDocCatalogue", "save", true, new Object[] {"criteria", getWrapper().getProperties().getAdditionalDescriptionItem("criteria")});
			
			UITreeWrapper treeWrapper =	(UITreeWrapper)getTaskExplorerWrapper().getData().
							getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")));
			
			request.put("action", "search");
			treeWrapper.performAction(request);
		}
		return new SOZResponse();
	}

}
