/*
 * Serves the criteria form's asynchronous requests against the UcValueContainer kept in the UI
 * object's criteria attribute. Save reads the request values and runs the period check before
 * returning the container as JSON. Get returns it as JSON unchanged, and any other action answers
 * with status 0.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

class SopkaCriteriaForm_EventManager extends ASopkaAnyWrapperEventManager {

	private static final long serialVersionUID = 1L;
	
	@Override
	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest) request;
		String action = sozRequest.getAction();
		// A request without an action is treated as get.
		if (action == null) {
			action = "get";
		}
		
		SOZResponse response = new SOZResponse();
		if ("save".equals(action)) {
			UcValueContainer criteriaObject = getUIObject().getAttribute("criteria", UcValueContainer.class);		
			BusinessDataHandler.getValueFromMap(criteriaObject.getValues(), sozRequest, false, true, null);
			// The period check runs after the request values are read in, so the JSON returned
			// reflects both steps.
			BusinessDataHandler.checkPeriodCriteria(criteriaObject);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(criteriaObject));
		} else if ("get".equals(action)) {
			UcValueContainer criteriaObject = getUIObject().getAttribute("criteria", UcValueContainer.class);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(criteriaObject));
		} else {
			// Unknown actions still receive a SIMPLEASYNCHRESULT: a fixed string carrying status 0
			// instead of the criteria.
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}

		return response;
	}
}
