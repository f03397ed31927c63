package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;

import java.util.Date;

/**
 * Handles the confirmation to start a step. The step is set to the started state with the current
 * start time and saved.
 */
class StartStepConfirmDialog_EventManager extends CommonEventManager 
{
	private static final long serialVersionUID = 1L;

	@Override
	public SOZResponse executeAction(SOZRequest request) throws SOZException 
	{
		if (request.getAction().equals("yes")) 
		{
			UibStep dataObject = (UibStep)getWrapper().getProperties().getAdditionalDescriptionItem("object");
			dataObject.getState().setValue(2);
			// One timestamp is used for both the step and its phase, so their start times are
			// equal.
			Date now = new Date();
			dataObject.getDatetimefrom().setValue(now);
			getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true, 
					new Object[]{"dataObject", dataObject, "order", dataObject.getSorder().getObject()});
			// A step inside a phase also starts the phase if it has not started yet
			if (!dataObject.getParent().isEmpty()) 
			{
				// For a step with a parent, "phaseObject" must be stored on the dialog, or this
				// throws NullPointerException.
				UibStep phaseObject = (UibStep)getWrapper().getProperties().getAdditionalDescriptionItem("phaseObject");
				// Only a phase whose state index is still 0 is changed, so an already started
				// phase keeps its start time.
				if (phaseObject.getState().getIndex() == 0) 
				{
					phaseObject.getState().setValue(2);
					phaseObject.getDatetimefrom().setValue(now);
					getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true, 
							new Object[]{"dataObject", phaseObject, "order", dataObject.getSorder().getObject()});	
				}
			}
			// The current task must be the processing order page of the incident, a section stack
			// whose second child wrapper is the step list. That list is reloaded to show the new state.
			UIListWrapper treeWrapper = (UIListWrapper)((UISectionStackWrapper)getTaskExplorerWrapper().getData().getTaskWrapper(
					getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")))).getChildWrappers(true,true).get(1);
			request.put("action", "searchchild1");
			treeWrapper.performAction(request);
		}
		// Also returned for answers other than "yes", which change nothing.
		return new SOZResponse();
	}

}
