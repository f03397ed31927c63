/*
 * Handles asynchronous requests from the incident search criteria form, treating a missing action
 * as "get". "save" merges the submitted request values into the "criteria" UibIncident attribute
 * and returns it as JSON, while "get" only returns it. Both serialize the incident using the
 * "criteriaValueTypes" collection. The collapse and expand actions flip the form's expanded flag.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

import java.util.Collection;

class IncidentSearchFormCriteria_EventManager extends AnyWrapperCommonEventManager {

	private static final long serialVersionUID = 1L;

	@Override
	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
			if(action==null) action="get";
		SOZResponse response = new SOZResponse();

		if ("save".equals(action)) {
			// Copy submitted form values into the criteria
			UibIncident criteriaObject = getUIObject().getAttribute("criteria",UibIncident.class);
			// Values are written into the existing criteria value in place, so the attribute holds
			// the edited criteria after the call.
			BusinessDataHandler.getValueFromMap(criteriaObject.getValue(),sozRequest,true,true,null);
			response.addResult("SIMPLEASYNCHRESULT",IscUIHelper.object2JSON(criteriaObject,getUIObject().getAttribute("criteriaValueTypes",Collection.class)));
		} else if("get".equals(action)) {
			UibIncident criteriaObject = getUIObject().getAttribute("criteria",UibIncident.class);
			response.addResult("SIMPLEASYNCHRESULT",IscUIHelper.object2JSON(criteriaObject,getUIObject().getAttribute("criteriaValueTypes",Collection.class)));
		} else if("collapseSection".equals(action) || "expandSection".equals(action)) {
			// Both actions toggle rather than set the flag. A null property counts like true, so
			// null becomes false, false becomes true and true becomes false.
			getUIObject().setProperty("criteriaFormExpanded",getUIObject().getProperty("criteriaFormExpanded")!=null && !getUIObject().getProperty("criteriaFormExpanded",Boolean.class));
			// The cache is reset so the next serialization reflects the new flag.
			getUIObject().resetSerializeCache();
			response.addResult("ASYNCHRESULT","DUMMY");
		} else {
			// Unknown actions still get a status reply rather than an empty response.
			response.addResult("SIMPLEASYNCHRESULT","{status: 0}");
		}
		return response;
	}

}
