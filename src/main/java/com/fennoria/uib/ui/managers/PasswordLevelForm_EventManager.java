/*
 * Drives the edit form for a password-level object kept on the UI object as "dataObject". "get"
 * and "update" return its values as JSON, and "save" first validates them and returns field errors
 * instead when any fail. "continue" copies the form values into the object's typed fields, saves
 * it through a server method, closes the task and may show a confirmation. "cancel" just closes
 * the task. The order of calls matters: save or update merges the request into dataObject's value,
 * and continue then reads that merged value.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class PasswordLevelForm_EventManager extends APasswordLevelAnyWrapperEventManager
{
	private static final long serialVersionUID = 1L;
	
	@Override public IResponse perform(IRequest request)
	{
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		// A request without an action is treated as a request for the form data.
		if (action == null)
			action = "get";
		
		SOZResponse response = new SOZResponse();
		if ("continue".equals(action)) //заполнение полей объекта из значений формы и сохранение
		{
			UibPasswordLevel dataObject = getUIObject().getAttribute("dataObject", UibPasswordLevel.class);
			
			// Each field is found by its value type name. List fields keep the number as the id of
			// their single selected item, so a selected id "8" gives a password length of 8. A
			// non-numeric id throws NumberFormatException, which is not caught here.
			dataObject.setName(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_Name", UcValueText.class).getText());
			dataObject.setPasswordLength(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_PasswordLength", UcValueList.class).getSingleListItem().getId()));
			dataObject.setSmallLettersRequired(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_SmallLettersRequired", UcValueBoolean.class).getValue());
			dataObject.setBigLettersRequired(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_BigLettersRequired", UcValueBoolean.class).getValue());
			dataObject.setDigitsRequired(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_DigitsRequired", UcValueBoolean.class).getValue());
			dataObject.setSpecialSymbolsRequired(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_SpecialSymbolsRequired", UcValueBoolean.class).getValue());
			dataObject.setCheckPasswordHistory(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_CheckPasswordHistory", UcValueList.class).getSingleListItem().getId()));
			dataObject.setAuthenticationAttemptsAmount(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_AuthenticationAttemptsAmount", UcValueList.class).getSingleListItem().getId()));
			dataObject.setLockUserTimeMin(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_LockUserTimeMin", UcValueList.class).getSingleListItem().getId()));
			dataObject.setPasswordValidDays(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_PasswordValidDays", UcValueList.class).getSingleListItem().getId()));
			dataObject.setPasswordWarningDays(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_PasswordWarningDays", UcValueList.class).getSingleListItem().getId()));
			dataObject.setPasswordRecoveryAttemptsAmount(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_PasswordRecoveryAttemptsAmount", UcValueList.class).getSingleListItem().getId()));
			dataObject.setSessionValidMinutes(Integer.parseInt(dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_SessionValidMinutes", UcValueList.class).getSingleListItem().getId()));
			
			// This is computed before the save call, from the state the user submitted: a new
			// object has an empty id, and an existing one counts only if its value changed.
			boolean showConfirmMessage = StringUtils.isEmpty(dataObject.getId()) || dataObject.getValue().isChanged();
			getDataControllerProxy().invokeServerMethod(sozRequest, "uibPasswordLevel", "save", true, new Object[]{ "dataObject", dataObject });
			// The form's task in the tab named by clientTabId is closed whether or not a dialog
			// follows.
			getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
			if (showConfirmMessage)
			{
				// The dialog comes from the session's factory using InfoDialog.template. Its text
				// says the data was saved successfully.
				UIAnyWrapper saveReportDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
				saveReportDialog.getData().getAnyUIObject().setProperty("contents", "Данные успешно сохранены");
				addOneTimeDialog(response, saveReportDialog);
			}
		}
		else if ("cancel".equals(action))
			getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
		else if ("save".equals(action) || "update".equals(action) ) //попытка сохранения
		{
			UibPasswordLevel dataObject = getUIObject().getAttribute("dataObject", UibPasswordLevel.class);
			
			// Merges the submitted field values into the object's value container, so both save
			// and update work on the edited values.
			BusinessDataHandler.getValueFromMap(dataObject.getValue(), sozRequest, true, true, null);
			boolean returnObject = true;
			// "update" skips validation and only returns the merged values.
			if ("save".equals(action)) //проверка на корректность
			{
				Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(dataObject.getValue().getValues(), false);
				UcValueText nameValue = dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_Name", UcValueText.class);
				// Uniqueness is checked only for a changed, non-empty name that differs from the
				// original, ignoring case and surrounding spaces. An original "Default" edited to
				// " default " is not checked. A new "Strict", or any name with no original, is
				// checked.
				if (nameValue.isChanged() && !nameValue.isEmpty() && 
					(nameValue.getOriginalText() == null ||	nameValue.getOriginalText() != null && !nameValue.getOriginalText().toLowerCase().trim().equals(nameValue.getText().toLowerCase().trim())))
				{
					// A duplicate name is added under the value type's name, beside any errors
					// from the generic validation.
					if (!getDataController().checkNameIsUnique(nameValue.getText()))
						invalidFields.put(nameValue.getValueType().getName(), Constants.ERROR_VALIDATION_NON_UNIQUE);
				}
				
				//установим сообщения об ошибках для исключительных ситуаций из коллекции invalidFields
				Map<String, String> invalidFieldErrors = null;
				// Each numeric error code is turned into its message text, keyed by field name.
				if (!invalidFields.isEmpty())
				{
					invalidFieldErrors = new HashMap<String, String>();
					for (String fieldName: invalidFields.keySet())
					{
						int error = invalidFields.get(fieldName);
						invalidFieldErrors.put(fieldName, Constants.getValidationMessage(error));
					}
				}
				
				if (invalidFieldErrors != null && !invalidFieldErrors.isEmpty())
				{
					// The client receives {response : {errors: {field: message}}}. returnObject is
					// set to false so the values are not sent as well.
					response.addResult("SIMPLEASYNCHRESULT", "{response : {errors: " + com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(invalidFieldErrors) + "}}");
					returnObject = false;
				}
			}
			if (returnObject)
			{
				// The values are paired with the type container stored on the UI object, so the
				// client gets both the types and the values.
				UcValueTypeContainer valueTypeContainer = getUIObject().getAttribute("valueTypeContainer", UcValueTypeContainer.class);
				UcValueContainer valueContainer = new UcValueContainer(valueTypeContainer, dataObject.getValue());
				response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(valueContainer));
			}
		}
		else if ("get".equals(action)) //получение данных объекта для заполнения формы
		{
			UibPasswordLevel dataObject = getUIObject().getAttribute("dataObject", UibPasswordLevel.class);
			UcValueTypeContainer valueTypeContainer = getUIObject().getAttribute("valueTypeContainer", UcValueTypeContainer.class);
			UcValueContainer valueContainer = new UcValueContainer(valueTypeContainer, dataObject.getValue());
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(valueContainer));
		}
		else
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		return response;		
	}
}
