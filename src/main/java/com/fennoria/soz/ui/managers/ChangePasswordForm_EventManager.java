/*
 * Handles the change-password form's requests, dispatching on the request action. The "check" and
 * "checkall" actions validate the old, new and confirmation fields held in the UI object's
 * "changePasswordObject" container against the "passwordLevel" rules and the "user" attribute.
 * They write per-rule pass flags back into that container and return a JSON string of field errors
 * and flags. "continue" reruns this check as "checkall" and, only when no errors come back, saves
 * the new password through the "User" server controller and shows a success dialog. The other
 * actions read or fill the container, or close the current task.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.common.utils.crypto.PasswordGenerator;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Менеджер событий формы смены пароля
 */
class ChangePasswordForm_EventManager extends AnyWrapperCommonEventManager {

	private static final long serialVersionUID = 1L;
	/**
	 * Контроллер бизнес-логики формы
	 */
	private transient UserController dataController;

	/**
	 * Получить контроллер бизнес-логики формы
	 * 
	 * @return контроллер бизнес-логики формы
	 * @throws SOZException
	 *             ошибка получения контроллера
	 */
	public UserController getDataController() throws SOZException {
		// The field is transient, so it is null again after deserialization; the controller is
		// looked up by the name "User" on first use and then reused.
		if (dataController == null) {
			dataController = ControllerFactory.getController(
					"User", UserController.class);
		}
		return dataController;
	}

	@Override
	public IResponse perform(IRequest request) {
		SOZRequest req = (SOZRequest) request;
		String action = req.getAction();
		// A request without an action is treated as "get", which just returns the container as
		// JSON.
		if (action == null) {
			action = "get";
		}
		SOZResponse response = new SOZResponse();
		SozUser currentUser = getUIObject().getAttribute("user",
				SozUser.class);
		// Both actions run the same checks; they differ only in that "checkall" also reports empty
		// old, new and confirmation fields as errors, while "check" leaves them silent.
		if ("check".equals(action) || "checkall".equals(action)) {
			UcValueContainer value = getUIObject().getAttribute(
					"changePasswordObject", UcValueContainer.class);
			UibPasswordLevel passwordLev = getUIObject().getAttribute(
					"passwordLevel", UibPasswordLevel.class);
			Map<String, String> errors = new HashMap<String, String>();
			Map<String, Boolean> checkPasswordValues = new HashMap<String, Boolean>();
			// The old password entry is looked up under the name of the user's old-password type,
			// not under a fixed key.
			UcValueText oldPasswordValue = value.getValue(currentUser.getOldPasswordType().getName(),
					UcValueText.class);
			String oldPasswordCandidate = oldPasswordValue.getText();
			// A null text is replaced by an empty string before the emptiness check; the candidate
			// read just before keeps the original value.
			boolean forAllIsEmptyError = oldPasswordValue.getText() == null;
			if (forAllIsEmptyError) {
				oldPasswordValue.setText("");
			}
			if (oldPasswordValue.isEmpty()) {
				if ("checkall".equals(action)) {
					errors.put("Type_User_OldPassword",
							"Поле должно быть заполнено");
				}
			} else {
				boolean oldPasswordCheck = CryptoModule.getInstance().matchesSHA256(
						oldPasswordCandidate, currentUser.getPassword());
				if (!oldPasswordCheck) {
					errors.put("Type_User_OldPassword",
							"Неправильно указан текущий пароль");
				}
			}
			UcValueText passwordValue = value.getValue("Type_User_Password",
					UcValueText.class);
			// The same null replacement is needed here because length() and toLowerCase() are
			// called on this text further down.
			forAllIsEmptyError = passwordValue.getText() == null;
			if (forAllIsEmptyError) {
				passwordValue.setText("");
			}
			// Result order follows the rule array: small letters, capitals, digits, special
			// symbols. ruleResults[0..3] below depend on this order.
			boolean[] ruleResults = PasswordGenerator.validatePasswordByRule(passwordValue.getText(), new boolean[] {
					passwordLev.isSmallLettersRequired(),
					passwordLev.isBigLettersRequired(),
					passwordLev.isDigitsRequired(),
					passwordLev.isSpecialSymbolsRequired()
				});
			// Each of these four rule flags may be absent from the container; a missing one is
			// skipped and left out of checkPasswordValues, whereas the length, name and history
			// flags below are written unconditionally.
			UcValueBoolean smallLettersRequiredValue = value.getValue(
					"Type_PasswordLevel_SmallLettersRequired",
					UcValueBoolean.class);
			UcValueBoolean bigLettersRequiredValue = value.getValue(
					"Type_PasswordLevel_BigLettersRequired",
					UcValueBoolean.class);
			UcValueBoolean digitsRequiredValue = value.getValue(
					"Type_PasswordLevel_DigitsRequired", UcValueBoolean.class);
			UcValueBoolean specialSymbolsRequiredValue = value.getValue(
					"Type_PasswordLevel_SpecialSymbolsRequired",
					UcValueBoolean.class);
			if (smallLettersRequiredValue != null) {
				smallLettersRequiredValue.setValue(ruleResults[0]);
				checkPasswordValues.put(
						"Type_PasswordLevel_SmallLettersRequired",
						smallLettersRequiredValue.getValue());
			}
			if (bigLettersRequiredValue != null) {
				bigLettersRequiredValue.setValue(ruleResults[1]);
				checkPasswordValues.put(
						"Type_PasswordLevel_BigLettersRequired",
						bigLettersRequiredValue.getValue());
			}
			if (digitsRequiredValue != null) {
				digitsRequiredValue.setValue(ruleResults[2]);
				checkPasswordValues.put("Type_PasswordLevel_DigitsRequired",
						digitsRequiredValue.getValue());
			}
			if (specialSymbolsRequiredValue != null) {
				specialSymbolsRequiredValue.setValue(ruleResults[3]);
				checkPasswordValues.put(
						"Type_PasswordLevel_SpecialSymbolsRequired",
						specialSymbolsRequiredValue.getValue());
			}
			// Example: a required length of 10 and an 8-character password give lengthIncorrect
			// true, so the PasswordLength flag becomes false and a non-empty password is rejected
			// below.
			boolean lengthIncorrect = ((passwordLev.getPasswordLength() > passwordValue.getText().length()));
			UcValueBoolean passwordLengthValue = value.getValue(
					"Type_PasswordLevel_PasswordLength", UcValueBoolean.class);
			passwordLengthValue.setValue(!lengthIncorrect);
			checkPasswordValues.put("Type_PasswordLevel_PasswordLength",
					!lengthIncorrect);
			// пароль не должен содержать логин, имя, отчество или фамилию пользователя
			boolean userNameCompareIncorrect =  (
					passwordValue.isEmpty()
					|| passwordValue.getText().toLowerCase()
							.indexOf(currentUser.getLogin().toLowerCase())!=-1
				);
			// An empty password, or one containing the login ignoring case, already fails; first,
			// father and last name are then tried in turn, each only while no match has been found
			// and only if that name is non-empty. Example: login "admin" fails the password
			// "MyAdmin#7".
			if (!userNameCompareIncorrect && !StringUtils.isEmpty(currentUser.getFirstName())) {
				userNameCompareIncorrect = passwordValue.getText().toLowerCase()
						.indexOf(currentUser.getFirstName().toLowerCase())!=-1;
			}
			if (!userNameCompareIncorrect && !StringUtils.isEmpty(currentUser.getFatherName())) {
				userNameCompareIncorrect = passwordValue.getText().toLowerCase()
						.indexOf(currentUser.getFatherName().toLowerCase())!=-1;
			}
			if (!userNameCompareIncorrect && !StringUtils.isEmpty(currentUser.getLastName())) {
				userNameCompareIncorrect = passwordValue.getText().toLowerCase()
						.indexOf(currentUser.getLastName().toLowerCase())!=-1;
			}
			UcValueBoolean passwordCompareValue = value.getValue(
					"Type_PasswordLevel_PasswordCompare", UcValueBoolean.class);
			passwordCompareValue.setValue(!userNameCompareIncorrect);
			checkPasswordValues.put("Type_PasswordLevel_PasswordCompare",
					!userNameCompareIncorrect);
			// новый пароль не должен совпадать с текущим и с паролями из истории
			boolean checkPasswordHistoryIncorrect = ( passwordValue.isEmpty()
							|| CryptoModule.getInstance().matchesSHA256(
							passwordValue.getText(), currentUser.getPassword())
				);
			// The server history is consulted only when the new password is non-empty and differs
			// from the stored one; the configured history depth is passed minus one, the current
			// password having been compared just above.
			if (!checkPasswordHistoryIncorrect) {
				checkPasswordHistoryIncorrect = !getDataController().checkPasswordHistory(
						currentUser.getId(),
						passwordValue.getText(),
						passwordLev.getCheckPasswordHistory() - 1);
			}
			UcValueBoolean passwordHistoryValue = value.getValue(
					"Type_PasswordLevel_CheckPasswordHistory",
					UcValueBoolean.class);
			passwordHistoryValue.setValue((!checkPasswordHistoryIncorrect));
			checkPasswordValues.put("Type_PasswordLevel_CheckPasswordHistory",
					(!checkPasswordHistoryIncorrect));
			// A non-empty new password gets one generic error if the length, any character rule,
			// the name check or the history check fails; the individual causes show only in
			// checkPasswordValues.
			if (passwordValue.isEmpty()) {
				if ("checkall".equals(action)) {
					errors.put("Type_User_Password",
							"Поле должно быть заполнено");
				}
			} else {
				if (!lengthIncorrect && ruleResults[0] && ruleResults[1] && ruleResults[2] && ruleResults[3]) {
					if (userNameCompareIncorrect || checkPasswordHistoryIncorrect) {
						errors.put("Type_User_Password",
								"Новый пароль не удовлетворяет требованиям к паролю");
					}
				} else {
					errors.put("Type_User_Password",
							"Новый пароль не удовлетворяет требованиям к паролю");
				}
			}
			UcValueText passwordConfirmValue = value.getValue("Type_User_Password2",
					UcValueText.class);
			// The confirmation is compared with equals on the two value objects, not on their
			// texts, and a mismatch is reported for both "check" and "checkall".
			if (passwordConfirmValue.isEmpty()) {
				if ("checkall".equals(action)) {
					errors.put("Type_User_Password2", "Поле должно быть заполнено");
				}
			} else if (!passwordConfirmValue.equals(passwordValue)) {
				errors.put("Type_User_Password2",
						"Подтверждение пароля указано неверно");
			}
			// The result is a hand-built string of the form {errors: {...}, checkPasswordValues:
			// {...}}; the "continue" branch searches this text for an empty errors map.
			response.addResult(
					"SIMPLEASYNCHRESULT",
					"{errors: " + com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(errors)
							+ ", checkPasswordValues: "
							+ com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(checkPasswordValues)
							+ "}");
		} else if ("continue".equals(action)) {
			// The action is rewritten to "checkall" on the request and perform is called again, so
			// saving also requires the old, new and confirmation fields to be non-empty.
			request.put("action", "checkall");
			SOZResponse checkResponse = (SOZResponse) perform(req);
			String checkResult = checkResponse.getResult(
					"SIMPLEASYNCHRESULT", String.class);
			// Success means the serialized errors map is empty, in either of the two spacings
			// tested; any other result is passed back unchanged so the form can show the errors.
			if (checkResult.contains("errors: {}") || checkResult.contains("errors: { }")) {
				UcValueContainer value = getUIObject()
						.getAttribute("changePasswordObject",
								UcValueContainer.class);
				UcValueText password = value.getValue(
						"Type_User_Password", UcValueText.class);
				// The plain new password is set on the user object, which is then sent to the
				// server method savePassword with oneTime false.
				currentUser.setPassword(password.getText());
				getDataControllerProxy().invokeServerMethod(
						(SOZRequest) request, 
						"User", "savePassword", true, 
						"user", currentUser, 
						"oneTime", false);
				UIAnyWrapper messageDialog = new UIAnyWrapper(
						IscUIObjectFactory.getIscUIObjectFactory(req
								.getSessionId()).newIscUIObject(
								"InfoDialog.template"));
				messageDialog.getData().getAnyUIObject().setProperty("contents", "Пароль успешно изменен");
				// With a "changePassword" attribute present, the dialog is bound to this component
				// and the response is flagged passwordChanged; otherwise a one-time dialog is
				// shown and the current tab is closed.
				if (getUIObject().getAttribute("changePassword") != null) {
					messageDialog.getData().getAnyUIObject().setProperty("componentID", getUIObject().getID());
					messageDialog.getData().getAnyUIObject().setProperty("oneTime", false);
					response.put("passwordChanged", true);
					this.addDialog(response, messageDialog);
				} else {
					this.addOneTimeDialog(response, messageDialog);
					this.getTaskExplorerWrapper().getData().closeCurrentTask(req.get("clientTabId"));
				}
			} else {
				response.addResult("SIMPLEASYNCHRESULT", checkResult);
			}
		} else if ("save".equals(action)) {
			UcValueContainer value = getUIObject().getAttribute(
					"changePasswordObject", UcValueContainer.class);
			// Copies submitted field values from the request into the container's values, then
			// returns the updated container as JSON.
			BusinessDataHandler.getValueFromMap(value.getValues(), req, true, true, null);
			response.addResult("SIMPLEASYNCHRESULT",
					IscUIHelper.object2JSON(value));
		} else if ("get".equals(action)) {
			UcValueContainer value = getUIObject().getAttribute(
					"changePasswordObject", UcValueContainer.class);
			response.addResult("SIMPLEASYNCHRESULT",
					IscUIHelper.object2JSON(value));
		} else if ("cancel".equals(action)) {
			// Closes the tab identified by clientTabId without saving anything.
			this.getTaskExplorerWrapper().getData().closeCurrentTask(req.get("clientTabId"));
		} else if ("yes".equals(action)) {
			// Closes the tab, re-enables task switching and asks the client to refresh the page.
			this.getTaskExplorerWrapper().getData().closeCurrentTask(req.get("clientTabId"));
			getTaskExplorerWrapper().getProperties().setAllowTaskSwitch(true);
			response.addResult("ASYNCHRESULT", "REFRESHPAGE");
		} else {
			// Unrecognised actions get a status-0 reply.
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
		return response;
	}
}
