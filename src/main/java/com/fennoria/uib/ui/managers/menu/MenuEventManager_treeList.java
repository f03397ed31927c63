/*
 * Handles clicks on tree-list menu nodes. It builds a task id from the node id plus an optional
 * record id. If that task is already open, it only makes it current. Otherwise it performs the
 * request and turns the result into one of three panes: a file download, a dialog, or a task tab.
 * When nothing comes back, it returns null.
 */
package com.fennoria.uib.ui.managers.menu;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.managers.menu.MenuEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

/**
 * CBI/SOZ : Обработчик, который тип предка - MenuEventManager 
 */
public class MenuEventManager_treeList extends MenuEventManager {

	@Override
	protected Pane processMenuEvent(SOZRequest request,
			UITaskExplorerWrapper taskExplorerWrapper, ISOZManager sozManager)
			throws SOZException {
		Pane pane = null;
		String nodeId = request.get("nodeId");
		// For nodeId "n" and id "7" the task id becomes "n_7", so each record under one node opens
		// and finds its own tab.
		if (request.get("id") != null) nodeId = nodeId + "_" + request.get("id");
		if (taskExplorerWrapper.getData().hasTask(nodeId)){
			taskExplorerWrapper.getData().setCurrentTaskId(nodeId, request.get("clientTabId"));
		} else {
			// True only when the key is present and parses as "true". In that case the parent of
			// this manager's wrapper handles the request instead of sozManager.
			boolean containerEvent = (request.containsKey("containerEvent") && Boolean.parseBoolean(request.get("containerEvent")));
			SOZResponse response  = containerEvent ? getWrapper().getParentWrapper().performAction(request) : sozManager.perform(request);
			// A file response wins over any wrapper the response might also carry.
			if (response != null && response.isFileDetails()){
				FilePane filePane = new FilePane();
				filePane.setResponseWithFile(response);
				pane = filePane;
			} else {
				UIWrapper wrapper = response != null ? response.getWrapper() : null;
				// A null response also ends here with a null pane.
				if (wrapper == null) return pane;
				if (UIDialogWrapper.class.isAssignableFrom(wrapper.getClass())) {
					UIDialogWrapper dialogWrapper = (UIDialogWrapper) wrapper;
					DialogPane dialogPane = new DialogPane();
					dialogPane.setWrapper(dialogWrapper);
					// An intermediate dialog that has no stored request yet gets this manager and
					// the original request attached, and is marked one-time. The null check keeps
					// an already stored request from being replaced.
					if (dialogWrapper.getProperties().isIntermediate() && dialogWrapper.getProperties().getIntermediateRequest() == null){
						dialogWrapper.getProperties().setIntermediateEventManager(this);
						dialogWrapper.getProperties().setIntermediateRequest(request);
						dialogWrapper.getProperties().setOneTime(true);
					}
					pane = dialogPane;
				}
				else {
					TaskPane trailsPane = new TaskPane();
					trailsPane.setWrapper(wrapper);
					// Unlike the main-menu handler, a tab opened here is not a root task unless
					// the request says rootTask=true.
					trailsPane.setRootTask(request.get("rootTask") != null ? Boolean.parseBoolean(request.get("rootTask")) : false);
					String title = request.get("taskTitle");
					// A missing or empty request title falls back to the response's taskTitle. The
					// response is non-null here because the wrapper came from it.
					if (title == null || "".equals(title)) {
						if (response.get("taskTitle") != null) title = response.get("taskTitle").toString();
					}
					trailsPane.setTaskTitle(title);
					// Uses the composed id, so a later click on the same node and record matches
					// hasTask above.
					trailsPane.setTaskId(nodeId);
					pane = trailsPane;
				}
			}
		}
		return pane;
	}

}
