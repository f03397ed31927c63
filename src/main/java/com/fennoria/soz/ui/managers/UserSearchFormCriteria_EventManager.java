/*
 * Serves the user search form's criteria container, which is stored as the "criteria" attribute of
 * the UI object. "save" copies the submitted values from the request into that container and
 * returns it as JSON. "get", also used when no action is given, only returns it, and any other
 * action gets a status 0 reply.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

class UserSearchFormCriteria_EventManager extends AnyWrapperCommonEventManager
{	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled on first use by getDataController and null again after deserialization; perform does
	 * not use it.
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
	public IResponse perform(IRequest request)
	{
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		if(action == null)
			action = "get";

		SOZResponse response = new SOZResponse();
		
		if("save".equals(action))
		{
			UcValueContainer criteriaObject = getUIObject().getAttribute("criteria", UcValueContainer.class);

			// The container is updated in place, so a later "get" returns the saved criteria.
			BusinessDataHandler.getValueFromMap(criteriaObject.getValues(), sozRequest, true, true, null);
			
			response.addResult("SIMPLEASYNCHRESULT",
					IscUIHelper.object2JSON(criteriaObject));
		}
		else if("get".equals(action))
		{
			UcValueContainer criteriaObject = getUIObject().getAttribute("criteria", UcValueContainer.class);

			response.addResult("SIMPLEASYNCHRESULT",
					IscUIHelper.object2JSON(criteriaObject));
		}
		else
		{
    		response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
		
		return response;
	}
}
