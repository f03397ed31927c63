/*
 * Dispatches password level requests. A request carrying a dataController attribute goes to the
 * data proxy; otherwise the action selects search, add or open, and these hand off to the lazily
 * created PasswordLevelUIBuilder. The data controller, also created on first use, loads and saves
 * records. Add and open put the record into the request's dataObject attribute before asking the
 * builder for the form.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.PasswordLevelController;
import com.fennoria.soz.ui.managers.UIController;

import java.util.Date;

import org.apache.log4j.Logger;

public class PasswordLevelUIController extends UIController
{
	/**
	 * Static, so every instance writes to the same logger named useroperations.
	 */
	private static Logger						userOperationsLogger	= Logger.getLogger("useroperations");

	private PasswordLevelController	dataController;
	private PasswordLevelUIBuilder			uiBuilder;

	@Override
	public PasswordLevelController getDataController() throws SOZException
	{
		if(dataController == null)
		{
			// Looked up once under the key uibPasswordLevel and cached for this instance.
			dataController = ControllerFactory.getController("uibPasswordLevel", PasswordLevelController.class);
		}

		return dataController;
	}

	public PasswordLevelUIBuilder getUIBuilder() throws SOZException
	{
		if(uiBuilder == null)
		{
			// The builder receives this controller and calls back into getDataController.
			uiBuilder = new PasswordLevelUIBuilder(this);
		}

		return uiBuilder;
	}

	public SOZResponse perform(SOZRequest request) throws SOZException
	{
		SOZResponse response = null;

		String action = request.getAction();
		// The dataController attribute is checked first, so it overrides any action; an action
		// that matches no branch leaves the response null.
		if(request.hasAttribute("dataController"))
		{
			response = processDataControllerProxy(request);
		}
		else if(action.equals("startsearch"))
		{
			response = processPasswordLevelStartSearch(request);
		}
		else if(action.equals("add"))
		{
			response = processPasswordLevelAdd(request);
		}
		else if(action.equals("open"))
		{
			response = processPasswordLevelOpen(request);
		}

		return response;
	}

	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException
	{
		SOZResponse response = new SOZResponse();

		String action = request.getAction();
		// Only save does work, and any other action returns an empty response. The object returned
		// by savePasswordLevel, not the submitted one, goes back under dataObject.
		if("save".equals(action))
		{
			UibPasswordLevel passwordLevel = (UibPasswordLevel) request.getAttribute("dataObject");
			passwordLevel = getDataController().savePasswordLevel(request.getSession(), passwordLevel);
			response.put("dataObject", passwordLevel);
		}
		
		return response;
	}
	
	private SOZResponse processPasswordLevelStartSearch(SOZRequest request) throws SOZException
	{
		return getUIBuilder().loadPasswordLevelSearchForm(request);
	}

	private SOZResponse processPasswordLevelAdd(SOZRequest request) throws SOZException
	{
		try
		{
			UibPasswordLevel passwordLevel = new UibPasswordLevel();
			// Gives the new record the Type_PasswordLevel composition, so its values can be looked
			// up by value type name.
			passwordLevel.setValueType((UcValueTypeComposition) getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_PasswordLevel"));

			passwordLevel.getValue();

			UcValueText userFioText = passwordLevel.getValue().getValueByValueTypeName("Type_PasswordLevel_CreatedBy", UcValueText.class);
			// The current user's designation becomes the created-by text, and the same user is
			// recorded as changer; created and changed each get a fresh timestamp.
			userFioText.setText(request.getSession().getUcSession().getUserDesignation());
			passwordLevel.setCreatedBy(userFioText.getText());
			passwordLevel.setCreated(new Date());
			passwordLevel.setChangedBy(userFioText.getText());
			passwordLevel.setChanged(new Date());
			
			// Must be set before loadPasswordLevelForm, which reads the record from this
			// attribute.
			request.setAttribute("dataObject", passwordLevel);
			return getUIBuilder().loadPasswordLevelForm(request);
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	private SOZResponse processPasswordLevelOpen(SOZRequest request) throws SOZException
	{
		String passwordLevelId = request.get("id");
		UibPasswordLevel passwordLevel = getDataController().getPasswordLevel(passwordLevelId);
		request.setAttribute("dataObject", passwordLevel);

		// The form is built before logging, so if building fails, no log line is written.
		SOZResponse response = getUIBuilder().loadPasswordLevelForm(request);

		UcSession session = request.getSession().getUcSession();
		// A semicolon-separated entry that ends with the user's designation, org unit id and level
		// name.
		userOperationsLogger.info("70;Class_PasswordLevel;302;0;" + session.getUserDesignation() + ";" + session.getOrgunitId() + ";" + passwordLevel.getName());

		return response;
	}
}
