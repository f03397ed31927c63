/*
 * Drives the system settings form around a UcValueContainer kept in the UI object's
 * "systemSettingsValues" attribute. "get", the default when no action is given, returns that
 * container as JSON. "update" and "save" copy request values into it and validate them, returning
 * either field errors or the updated values. Values reach the server only on "continue", which
 * sends them to the "uibSystem" SystemController with the "userName" attribute and closes the
 * task. "cancel" closes the task without sending anything.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.SystemController;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Обработчик событий формы для отображения системных настроек.
 */
class SystemSettingsForm_EventManager extends AnyWrapperCommonEventManager {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 1L;
	
    /** Reference to business logic. */
    private transient SystemController dataController;
    
    /**
     * Gets the data controller.
     * 
     * @return the data controller
     */
    protected SystemController getDataController() throws SOZException {
        // The controller is looked up on first use. Because the field is transient, it is empty
        // again after deserialization and is fetched anew here.
        if (this.dataController == null) {
            this.dataController = ControllerFactory.getController("uibSystem", SystemController.class);
        }

        return this.dataController;
    }
    
	
	@Override
	public IResponse perform(IRequest req) {
		SOZRequest request = (SOZRequest) req;
		String action = request.getAction();
		
		if (action == null) {
			action = "get";
		}
		SOZResponse response = new SOZResponse();
		
		if ("get".equals(action)) {
			UcValueContainer systemSettingsValues = getUIObject().getAttribute("systemSettingsValues", UcValueContainer.class);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(systemSettingsValues));
		} else if ("cancel".equals(action)) {
			this.getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
		} else if ("update".equals(action) || "save".equals(action)) {
			UcValueContainer systemSettingsValues = getUIObject().getAttribute("systemSettingsValues", UcValueContainer.class);
			// Request values are written into the container before validation, so it holds them
			// whether or not they pass.
			BusinessDataHandler.getValueFromMap(systemSettingsValues.getValues(), request, false, true, null);
			Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(systemSettingsValues.getValues(), false);
			
			Map<String, String> invalidFieldErrors = null;
			if (!invalidFields.isEmpty()) {
				invalidFieldErrors = new HashMap<String, String>();
				for (String fieldName : invalidFields.keySet()) {
					// Each invalid field maps to a numeric code, which is turned into its message.
					// The errors go back wrapped as {response : {errors: {...}}}.
					int error = invalidFields.get(fieldName);
					invalidFieldErrors.put(fieldName, Constants.getValidationMessage(error));
				}
				
				response.addResult("SIMPLEASYNCHRESULT", "{response : {errors: " + com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(invalidFieldErrors) + "}}");
			} else {
				response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(systemSettingsValues));
			}
		} else {
			if ("continue".equals(action)) {
				UcValueContainer systemSettingsValues = getUIObject().getAttribute("systemSettingsValues", UcValueContainer.class);
				// Each value's type name becomes its key with "$" replaced by "." ("a$b" gives
				// "a.b"). Empty text values are sent as "" and all others as their string value.
				// Two names that map to the same key make Collectors.toMap throw
				// IllegalStateException.
				Map<String, String> systemSettings = systemSettingsValues.getValues().stream().collect(Collectors.toMap(item -> StringUtils.replace(item.getValueType().getName(), "$", "."), item -> item.getValueType().getMetaType().getId() == Constants.METATYPE_TEXT && item.isEmpty() ? "" : item.getStringValue()));
				getDataController().saveSystemSettings(getUIObject().getAttribute("userName", String.class), systemSettings);
				
				// The task is closed before the confirmation dialog is added to the response.
				this.getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
				final UIAnyWrapper saveReportDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("InfoDialog.template"));
				saveReportDialog.getData().getAnyUIObject().setProperty("contents", "Новые настройки успешно установлены");
				addOneTimeDialog(response, saveReportDialog);				
			}
		}
		return response;
	}
}
