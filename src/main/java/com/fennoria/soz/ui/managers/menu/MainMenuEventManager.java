/*
 * Handles a main menu click by treating the request's "nodeId" as a task id. An open task is just
 * made current, and no pane is returned. Otherwise the request is performed on the server and the
 * returned wrapper is wrapped in a DialogPane or a TaskPane, for MenuEventManager.executeAction to
 * register.
 */
package com.fennoria.soz.ui.managers.menu;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class MainMenuEventManager extends MenuEventManager
{
	@Override
	protected Pane processMenuEvent(SOZRequest request, 
			UITaskExplorerWrapper tabSetWrapper, ISOZManager sozManager) throws SOZException
	{
        Pane pane = null;
        
		String nodeId = request.get("nodeId");
		
		if (tabSetWrapper.getData().hasTask(nodeId))
		{
			// No pane is returned here, so executeAction answers with its dummy asynchronous
			// result.
			tabSetWrapper.getData().setCurrentTaskId(nodeId);
		} else {
			SOZResponse response = sozManager.perform(request);

			UIWrapper wrapper = response.getWrapper();
			if (UIDialogWrapper.class.isAssignableFrom(wrapper.getClass()))
			{
				UIDialogWrapper dialogWrapper = (UIDialogWrapper) wrapper;
				DialogPane dialogPane = new DialogPane();
				dialogPane.setWrapper(dialogWrapper);
				// A first-time intermediate dialog remembers this manager and the request, and is
				// marked one-time.
				if (dialogWrapper.getProperties().isIntermediate() && dialogWrapper.getProperties().getIntermediateRequest() == null)
				{
					dialogWrapper.getProperties().setIntermediateEventManager(this);
					dialogWrapper.getProperties().setIntermediateRequest(request);
					dialogWrapper.getProperties().setOneTime(true);
				}
				pane = dialogPane;
			} else {
				TaskPane taskPane = new TaskPane();
				taskPane.setTaskId(nodeId);
				taskPane.setWrapper(wrapper);
				// rootTask defaults to true when the parameter is absent. Any value other than
				// "true", ignoring case, gives false.
				taskPane.setRootTask(request.get("rootTask") != null ?
						Boolean.parseBoolean(request.get("rootTask")) : true);
				taskPane.setTaskTitle(request.get("taskTitle"));
				pane = taskPane;
			}
		}
		
		return pane;
	}
}
