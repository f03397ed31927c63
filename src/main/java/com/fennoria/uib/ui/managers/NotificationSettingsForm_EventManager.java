/*
 * Handles the notification settings form. The edited objects and their grid value types are kept
 * as attributes of the UI object. get returns them as JSON, and preSave copies request values into
 * them. save sends them to the server's Notification save method, closes the current task and
 * queues a one-time info dialog; other actions get an empty response.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.Collection;
import java.util.List;

class NotificationSettingsForm_EventManager extends ANotificationAnyWrapperEventManager {

	private static final long serialVersionUID = 1L;

	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest) request;
		String action = sozRequest.getAction();
		if (action == null)
			action = "get";
		SOZResponse response = new SOZResponse();
		if ("get".equals(action)) {
			List<UcObject> dataObjects = (List<UcObject>) getUIObject().getAttribute("dataObjects", List.class);
			Collection<UcValueType> gridValueTypes = (Collection<UcValueType>) getUIObject().getAttribute("gridValueTypes", Collection.class);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.objects2JSON(dataObjects, gridValueTypes));
		} else if ("preSave".equals(action)) {
			List<UcObject> dataObjects = (List<UcObject>) getUIObject().getAttribute("dataObjects", List.class);
			// In this class only preSave writes request values into the stored objects; save sends
			// them as they stand.
			IscUIHelper.request2Objects(sozRequest, dataObjects);
		} else if ("save".equals(action)) {
			List<UcObject> dataObjects = (List<UcObject>) getUIObject().getAttribute("dataObjects", List.class);
			getDataControllerProxy().invokeServerMethod((SOZRequest) request, "Notification", "save", true, 
					new Object[]{"dataObjects", dataObjects});
			// The task closed is the one named by the request's clientTabId.
			getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
			UIAnyWrapper saveReportDialog = new UIAnyWrapper(
					IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject(
							"InfoDialog.template"));
			IscUIObject saveReportDialogUIObject = saveReportDialog.getData().getAnyUIObject();
			saveReportDialogUIObject.setProperty("contents", "Новые настройки уведомлений успешно установлены");
			// The dialog, built from the InfoDialog template, is added to this same response as a
			// one-time dialog.
			addOneTimeDialog(response, saveReportDialog);
		}
		
		return response;
	}

}
