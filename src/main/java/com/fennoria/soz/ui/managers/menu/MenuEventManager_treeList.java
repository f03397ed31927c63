/*
 * Turns a menu or tree-list request into the pane to show. The task key is the request's "nodeId",
 * with "_" and the request's "id" appended when an id is present. If the task explorer already
 * holds that task, the task is only made current and null is returned. Otherwise the request goes
 * to the server manager, and the response picks the pane: a file response gives a FilePane, a
 * dialog wrapper gives a DialogPane, and any other wrapper gives a TaskPane.
 */
package com.fennoria.soz.ui.managers.menu;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class MenuEventManager_treeList extends MenuEventManager {

	@Override
	protected Pane processMenuEvent(SOZRequest request, UITaskExplorerWrapper taskExplorerWrapper, ISOZManager sozManager) throws SOZException {
		Pane resultPane = null;
		// For example, nodeId "users" with id "7" gives the key "users_7". Without an id, the key
		// is the bare node id.
		String nodeId = request.get("nodeId");
		if(request.get("id") != null) {
			nodeId += "_" + request.get("id");
		}
		if(taskExplorerWrapper.getData().hasTask(nodeId)) {
			// Switching to an open task skips the server call, so resultPane stays null for this
			// branch.
			taskExplorerWrapper.getData().setCurrentTaskId(nodeId);
		} else {
				SOZResponse response = sozManager.perform(request);
				if(!response.isFileDetails()) {
					UIWrapper wrapper = response.getWrapper();
					if(UIDialogWrapper.class.isAssignableFrom(wrapper.getClass())) {
						UIDialogWrapper dialogWrapper = (UIDialogWrapper)wrapper;
						
						DialogPane dialogPane = new DialogPane();
						dialogPane.setWrapper(dialogWrapper);
						
						// An intermediate dialog stores this manager and the original request, so
						// that UIDialogWrapper.performAction can replay the request once the
						// dialog is answered. They are set only when no request is stored yet, so
						// an earlier one is not overwritten. The one-time flag is set together
						// with them.
						if(dialogWrapper.getProperties().isIntermediate()) {
							if(dialogWrapper.getProperties().getIntermediateRequest() == null) {
								dialogWrapper.getProperties().setIntermediateEventManager(this);
								dialogWrapper.getProperties().setIntermediateRequest(request);
								dialogWrapper.getProperties().setOneTime(true);
							}
						}
						
						resultPane = dialogPane;
						
					} else {
						TaskPane taskPane = new TaskPane();
						taskPane.setWrapper(wrapper);
						// rootTask is false when the request lacks it, and Boolean.parseBoolean
						// also reads any text other than "true" (in any case) as false.
						taskPane.setRootTask(
								request.get("rootTask") != null ? Boolean.parseBoolean(request.get("rootTask")) : false
						);
						String taskTitle = request.get("taskTitle");
						// A missing or empty title in the request falls back to the response's
						// "taskTitle".
						if(taskTitle == null || "".equals(taskTitle)) {
							taskTitle = response.get("taskTitle").toString();
						}
						taskPane.setTaskTitle(taskTitle);
						// The task id is the wrapper's name, not the node key built above.
						taskPane.setTaskId(wrapper.getName());
						resultPane = taskPane;
					}
				} else {
					FilePane filePane = new FilePane();
					filePane.setResponseWithFile(response);
					resultPane = filePane;
				}
		}
		
		return resultPane;
	}
}
