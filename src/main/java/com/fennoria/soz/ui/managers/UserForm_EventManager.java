/*
 * Handles the actions of the user edit form, choosing a branch in perform from the request's
 * action string, with a missing action treated as "get". The "continue" action validates the
 * form's value container and copies it into the SozUser. It then saves that user through the
 * server proxy. "delete" opens a confirmation dialog, and only its "yes" reply deletes the user.
 * "save" and "get" update or return the container as JSON, and "generatePassword" fills the
 * password field from the chosen password level. The container and the user are both attributes of
 * the UI object, so every action works on the same shared state.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.crypto.PasswordGenerator;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.PasswordLevelController;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

class UserForm_EventManager extends AnyWrapperCommonEventManager
{	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled on first use by getDataController; transient, so after deserialization it is null and
	 * the getter fetches the "User" controller from the factory again.
	 */
	private transient UserController dataController = null; 
	
	public UserController getDataController() throws SOZException
	{
		if(dataController == null)
		{
			dataController = ControllerFactory.getController("User", UserController.class);
		}
		return dataController;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public IResponse perform(IRequest request)
	{	
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		if(action == null)
			action = "get";

		SOZResponse response = new SOZResponse();
		
		// Validation fills two maps: invalidFields holds numeric codes from the library validator,
		// and invalidFieldErrors holds ready message text. invalidFieldErrors stays null until the
		// first text error, and the user is saved only when invalidFields is empty and
		// invalidFieldErrors is still null.
		if("continue".equals(action))
		{
			UcValueContainer userObject = getUIObject().getAttribute("userObject", UcValueContainer.class);
			
			UcValueList roleValue = userObject.getValue("Type_User_RoleList", UcValueList.class);
			UcValueList adminOrgunitValue = null;
			Map<String,String> invalidFieldErrors = null;
			
			if(roleValue != null)
			{
				adminOrgunitValue = userObject.getValue("Type_User_OrgunitList", UcValueList.class);
				// The org unit list is mandatory exactly when the role list contains 3; this is
				// set before validateValue runs further down.
				adminOrgunitValue.getValueType().setMandatory(roleValue.contains(3));
				
				// Without this permission, the presence of the list item with index 2 must not
				// change. The original items are scanned for index 2 and compared with the current
				// list, and any difference, whether added or removed, is reported against the role
				// list.
				boolean canChangeGlobalRole = getUIObject().getAttribute("canChangeGlobalRole", Boolean.class);
				if(!canChangeGlobalRole)
				{
					boolean wasOperatorGlobal = false;
					if(roleValue.getOriginalListItems() != null)
						for(UcListItem listItem : roleValue.getOriginalListItems())
							if(listItem.getIndex() == 2)
								wasOperatorGlobal = true;
					
					if(wasOperatorGlobal != roleValue.hasListItem(2))
					{
						if(invalidFieldErrors == null)
							invalidFieldErrors = new HashMap<String,String>();
						
						invalidFieldErrors.put("Type_User_RoleList",
								"Роли Аудитор ИБ КЦ СОПКА и Администратор КЦ СОПКА может " +
								"менять только Администратор КЦ СОПКА");
					}
				}
			}
			
			UcValueText emailValue = userObject.getValue("Type_User_Email", UcValueText.class);
			// The email is trimmed inside the container, so both the checks below and the saved
			// value use the trimmed text.
			if(! emailValue.isEmpty())
				emailValue.setText(emailValue.getText().trim());

    		UcValueText loginValue = userObject.getValue("Type_User_Login", UcValueText.class);
			
			// Maps each failing field name to an error code; the email/login pair code is added to
			// the same map, and all codes become messages in the else branch.
			Map<String,Integer> invalidFields = BusinessDataHandler.validateValue(userObject.getValues(), false); 

    		//Адрес ЭП когда задан не может входить в логин пользователя
			if(!emailValue.isEmpty() && !loginValue.isEmpty())
				if(loginValue.getText().toLowerCase().indexOf(emailValue.getText().toLowerCase()) != -1)
					invalidFields.put("Type_User_Email", Constants.ERROR_VALIDATION_FIELD_PAIR);
			
			// A container without an id is a new user: a password must already have been
			// generated, and the login must not already exist according to the controller.
			if(StringUtils.isEmpty(userObject.getId()))
			{
				if(userObject.getValue("Type_User_Password", UcValueText.class).isEmpty()) {
					if(invalidFieldErrors == null)
						invalidFieldErrors = new HashMap<String,String>();
					invalidFieldErrors.put("Type_User_Login",
							"Для регистрации пользователя необходимо выполнить генерацию пароля");
				}
				
				if(! userObject.getValue("Type_User_Login", UcValueText.class).isEmpty()
						&& getDataController().checkLoginExists(userObject.getValue("Type_User_Login", UcValueText.class).getText()))
				{
					if(invalidFieldErrors == null)
						invalidFieldErrors = new HashMap<String,String>();
					invalidFieldErrors.put("Type_User_Login",
							"Пользователь с указанным значением поля уже существует");
				}
			}
			
    		// Проверяем адрес ЭП на соответствие регулярному выражению
			String email = userObject.getValue("Type_User_Email", UcValueText.class).getText();
			if(! StringUtils.isEmpty(email))
			{
				email = email.toLowerCase();

			    String EMAIL_REGEX = "^[\\w!#$%&’*+/=?`{|}~^-]+(?:\\.[\\w!#$%&’*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";

		        Pattern pattern = Pattern.compile(EMAIL_REGEX);
		        Matcher matcher = pattern.matcher(email);

		        if(!matcher.matches())
		        {
		        	if(invalidFieldErrors == null)
						invalidFieldErrors = new HashMap<String,String>();
		        	invalidFieldErrors.put(
		        			"Type_User_Email", "Некорректное значение поля");
		        }
			}

    		// Проверяем телефон на соответствие регулярному выражению
			String mobile = userObject.getValue("Type_User_MobilePhone", UcValueText.class).getText();
			if(! StringUtils.isEmpty(mobile))
			{
				mobile = mobile.toLowerCase();

			    // Accepts "+7(912)345-67-89" or "8(912)345-67-89"; spaces or missing dashes make
			    // it fail.
			    String MOBILE_REGEX = "^((\\+7|8)+\\(([0-9]){3})\\)([0-9]){3}-([0-9]){2}-([0-9]){2}$";

		        Pattern pattern = Pattern.compile(MOBILE_REGEX);
		        Matcher matcher = pattern.matcher(mobile);

		        if(!matcher.matches())
		        {
		        	if(invalidFieldErrors == null)
						invalidFieldErrors = new HashMap<String,String>();

		        	invalidFieldErrors.put(
		        			"Type_User_MobilePhone", "Некорректное значение поля, допустимый формат +7(XXX)XXX-XX-XX");
		        }
			}
			
			if(invalidFields.size() <= 0 && invalidFieldErrors == null )
			{
				SozUser user = getUIObject().getAttribute("user", SozUser.class);
				
		    	// isNew is taken before the save because setId below overwrites the id.
		    	boolean isNew = user.getId() == null;

		    	user.setLastName(userObject.getValue("Type_User_LastName", UcValueText.class).getText());
				user.setFirstName(userObject.getValue("Type_User_FirstName", UcValueText.class).getText());
				user.setFatherName(userObject.getValue("Type_User_FatherName", UcValueText.class).getText());
				user.setPosition(userObject.getValue("Type_User_UserPosition", UcValueText.class).getText());
				user.setPhone(userObject.getValue("Type_User_Phone", UcValueText.class).getText());
				user.setMobilePhone(userObject.getValue("Type_User_MobilePhone", UcValueText.class).getText());
				user.setEmail(userObject.getValue("Type_User_Email", UcValueText.class).getText());
				user.setPasswordLevel(userObject.getValue("Type_User_PasswordLevelList", UcValueList.class).getSingleListItem().getId());
				user.setPassword(userObject.getValue("Type_User_Password", UcValueText.class).getText());
				
				// The login is copied only for a user without an id, so the form cannot change an
				// existing user's login.
				if(StringUtils.isEmpty(user.getId()))
					user.setLogin(userObject.getValue("Type_User_Login", UcValueText.class).getText());
				
				// When the ISK role list exists, its selected id is parsed as an int, and any
				// value other than -2 marks an ISK user; for example id "5" gives iskRole 5 and
				// iskUser true.
				UcValueList iskRoleValue = userObject.getValue("Type_User_RoleList_ISK", UcValueList.class);
				if(iskRoleValue != null)
				{
					user.setIskRole(Integer.parseInt(iskRoleValue.getSingleListItem().getId()));
					user.setIskUser(user.getIskRole() != -2);
				}

				// The category is read through the text value's reference list: an empty list
				// clears the category, and a missing list leaves it unchanged.
				UcValueText categoryValue = userObject.getValue("Type_User_Category", UcValueText.class);
				UcValueList categoryListValue = (UcValueList)categoryValue.getRefValue();
				if(categoryListValue != null)
				{
					if(! categoryListValue.isEmpty())
						user.setCategory(categoryListValue.getSingleListItem().getId());
					else
						user.setCategory(null);
				}
				
		    	try
				{
					// The server save returns the user's id as the "userId" result, and it is
					// written back onto the shared user.
					String userId = getDataControllerProxy().invokeServerMethod(
							(SOZRequest) request, "User", "save", true, "dataObject", user, "valueContainer", userObject).get("userId", String.class);
					
					user.setId(userId);
					
					// Only a newly created user with a non-blank email is notified, and only after
					// the save returned.
					if(isNew && user.getEmail() != null && 
							! "".equals(user.getEmail().trim()))	
					{
						try
						{
							getDataControllerProxy().invokeServerMethod(
									(SOZRequest) request, "User", "notify", true, "user", user);
						}
						catch(Exception e)
						{
							// a failed notification does not prevent the save
						}
					}
		
					// Reached only when the save did not throw, since a failed notify is caught
					// above.
					getTaskExplorerWrapper().getData().closeCurrentTask(
							sozRequest.get("clientTabId"));

				}catch (Exception exc)
				{
					// A message naming the login unique constraint becomes a login field error. A
					// SOZException cause is matched against the field captions. Anything else is
					// wrapped as a database access error and rethrown.
					SOZException sozexc = null;
					
					if( StringUtils.contains(exc.getMessage(), "ISKSMIB.UIB_USER_LOGIN_UNIQUE") )
					{
						if(invalidFieldErrors == null)
							invalidFieldErrors = new HashMap<String,String>();
						invalidFieldErrors.put("Type_User_Login",
								"Пользователь с указанным логином уже существует");
						
						response.addResult("SIMPLEASYNCHRESULT",
								IscUIHelper.serializeMap2JSON(invalidFieldErrors));
					}
					else
					if( exc.getCause() != null &&
							exc.getCause() instanceof SOZException)
					{
						sozexc = (SOZException)exc.getCause();
						String message = sozexc.getMessage();
						String messageLowerCase = StringUtils.lowerCase(message);
						if(! StringUtils.isEmpty(message))
						{
							if(invalidFieldErrors == null)
								invalidFieldErrors = new HashMap<String,String>();
							
							// Every field whose caption appears in the message, ignoring case,
							// gets the message as its error, with quotes and newlines escaped for
							// the JSON reply.
							for(UcValue value : userObject.getValues())
							{
								if(messageLowerCase.indexOf(value.getValueType().getUIExtension().getCaption().
										toLowerCase()) != -1)
								{
									invalidFieldErrors.put(value.getValueType().getName(),
											message.replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n"));
								}
							}
							
							if(! invalidFieldErrors.isEmpty())
							{
								response.addResult("SIMPLEASYNCHRESULT",
										IscUIHelper.serializeMap2JSON(invalidFieldErrors));
								
								// Clearing sozexc stops the rethrow once at least one field
								// matched; if no caption matched, the cause itself is thrown.
								sozexc = null;
							}
						}
					}
					else
						sozexc = new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, exc);
					
					if(sozexc != null)
						throw sozexc;
				}
			}
			else
			{
				// Error codes are turned into text and merged with the text errors; two messages
				// for the same field are joined with "; ".
				if(invalidFieldErrors == null)
					invalidFieldErrors = new HashMap<String,String>();
		    	
				// The pair code gets one shared message on both the email and login fields. It is
				// then removed so the loop below does not add the generic pair message to email
				// again.
				if(invalidFields.get("Type_User_Email") != null &&
						(invalidFields.get("Type_User_Email").intValue() == Constants.ERROR_VALIDATION_FIELD_PAIR ))
				{
					String errorText = "Логин пользователя не должен содержать наименование адреса электронной почты";
					
					if(invalidFieldErrors.containsKey("Type_User_Email"))
						invalidFieldErrors.put("Type_User_Email",
								invalidFieldErrors.get("Type_User_Email") + "; " + errorText);
					else
						invalidFieldErrors.put("Type_User_Email", errorText);

					if(invalidFieldErrors.containsKey("Type_User_Login"))
						invalidFieldErrors.put("Type_User_Login",
								invalidFieldErrors.get("Type_User_Login") + "; " + errorText);
					else
						invalidFieldErrors.put("Type_User_Login", errorText);

					invalidFields.remove("Type_User_Email");
				}
				
		    	for(String fieldName : invalidFields.keySet())
				{
					int error = invalidFields.get(fieldName);
					String errorText = Constants.getValidationMessage(error);
					if(invalidFieldErrors.containsKey(fieldName))
						invalidFieldErrors.put(fieldName, invalidFieldErrors.get(fieldName) + "; " + errorText);
					else
						invalidFieldErrors.put(fieldName, errorText);
				}

	    		response.addResult("SIMPLEASYNCHRESULT",
	    				IscUIHelper.serializeMap2JSON(invalidFieldErrors));
			}
		}
	    else if("delete".equals(action))
		{
	    	SozUser user = getUIObject().getAttribute("user", SozUser.class);
	    	
	    	// Nothing is deleted here: a one-time yes/no dialog named deleteConfirmDialog is
	    	// shown, and its reply comes back as a request carrying that dialog name. Login and
	    	// full name are HTML-escaped because contents is HTML markup.
	    	UIAnyWrapper deleteConfirmDialog = new UIAnyWrapper(
	    			IscUIObjectFactory.getIscUIObjectFactory
					(sozRequest.getSessionId()).newIscUIObject(
							"YesNoDialog.template", "deleteConfirmDialog"));

	    	deleteConfirmDialog.getData().getAnyUIObject().setProperty(
					"contents",
					"<i>Удалить пользователя " + StringEscapeUtils.escapeHtml(user.getLogin()) +
					", " + StringEscapeUtils.escapeHtml(user.getFio()) + "?</i>");
	    	
	    	deleteConfirmDialog.getData().getAnyUIObject().setProperty(
					"componentID", getUIObject().getID());
	    	
	    	deleteConfirmDialog.getData().getAnyUIObject().setProperty(
					"oneTime", true);
			
	    	addOneTimeDialog(response, deleteConfirmDialog);
		}
		else if("save".equals(action))
		{
	    	UcValueContainer userObject = getUIObject().getAttribute(
					"userObject", UcValueContainer.class);

			// Writes the submitted field values into the shared container, then returns the
			// container as JSON so the client sees the stored state.
			BusinessDataHandler.getValueFromMap(userObject.getValues(), sozRequest, true, true, null);
			
			response.addResult("SIMPLEASYNCHRESULT",
					com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(userObject));
		}	    
		else if("get".equals(action))
		{
			UcValueContainer userObject = getUIObject().getAttribute(
					"userObject", UcValueContainer.class);

			response.addResult("SIMPLEASYNCHRESULT",
					com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(userObject));
		}
		else if("generatePassword".equals(action))
		{
			UcValueContainer userObject = getUIObject().getAttribute(
					"userObject", UcValueContainer.class);
			
			UcValueList passwordLevelList = userObject.getValue(
					"Type_User_PasswordLevelList", UcValueList.class);
			
			// Without a selected password level, only an error for that field is returned and no
			// password is generated.
			if(passwordLevelList.isEmpty())
			{
				Map<String,String> invalidFieldErrors = new HashMap<String,String>();
				String errorMessage =
						"Для генерации одноразового пароля необходимо выбрать значение поля «Набор требований к паролю»";
				invalidFieldErrors.put("Type_User_PasswordLevelList", errorMessage);
				response.addResult("SIMPLEASYNCHRESULT",
						IscUIHelper.serializeMap2JSON(invalidFieldErrors));
			}
			else
			{
				// The level's four flags are passed in this fixed order: small letters, big
				// letters, digits, special symbols.
				UibPasswordLevel passwordLevel = (
						getDataController().getController(
								"uibPasswordLevel", PasswordLevelController.class)).getPasswordLevel(
										passwordLevelList.getSingleListItem().getId());
						
				userObject.getValue("Type_User_Password", UcValueText.class).setText(
						PasswordGenerator.generatePassword(new boolean[] {
								passwordLevel.isSmallLettersRequired(),
								passwordLevel.isBigLettersRequired(),
								passwordLevel.isDigitsRequired(),
								passwordLevel.isSpecialSymbolsRequired()
							}
						)
				);

				// The password field is made visible in the form's field metadata, and the whole
				// wrapper is refreshed so the client shows the new password.
				List<IscUIFieldMeta> userFields =
						(List<IscUIFieldMeta>)getUIObject().getProperty(
								"dataSourceFields", List.class);
				
				IscUIHelper.setPropertiesConditionBased(
						userFields, "fieldName", "Type_User_Password", "visible", true);
				
				response.addResult("REFRESHWRAPPER", getWrapper());
			}
		}
	    else if(request.get("dialog") != null &&
				"deleteConfirmDialog".equals(request.get("dialog")))
		{
			if("yes".equals(action))
			{
				SozUser user = getUIObject().getAttribute(
						"user", SozUser.class);
				
				getDataControllerProxy().invokeServerMethod(
						(SOZRequest) request, "User", "delete", true, "id", user.getId());
				
				getTaskExplorerWrapper().getData().closeCurrentTask(
						sozRequest.get("clientTabId"));
			}
		}
	    else
		{
    		// Any other action gets a status 0 reply.
    		response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
		
		return response;
	}
}
