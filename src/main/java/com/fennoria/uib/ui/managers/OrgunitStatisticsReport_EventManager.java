/*
 * Handles UI requests for an organisational-unit statistics report, letting the inherited perform
 * answer first and acting only when it returns null. On "changePeriod" it reads the period from
 * the request, or from the UI object if that fails. It passes the period to obtainStartEndDate
 * with the shared statistics criteria, puts the designation into the task title and stores both
 * values back. Any other action gets a plain status reply.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

class OrgunitStatisticsReport_EventManager extends AStatisticsReport_EventManager
{
	private static final long serialVersionUID = 1L;

	@Override public IResponse perform(IRequest request)
	{
		// A non-null result means the base class already handled this action, so it is returned
		// unchanged.
		SOZResponse response = (SOZResponse)super.perform(request);
		if (response != null)
			return response;
		response = new SOZResponse();
		
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		if ("changePeriod".equals(action))
		{
			int periodSelection;
			String periodDesignation;
			try
			{
				periodSelection = Integer.parseInt(request.get("periodSelection"));
				periodDesignation = request.get("periodDesignation");
			}
			catch (Exception exc)
			{
				// parseInt throws on a missing or non-numeric value before periodDesignation is
				// read, so both values then come from the pair stored at the end of the previous
				// changePeriod.
				periodSelection = getUIObject().getProperty("periodSelection", Integer.class);
				periodDesignation = getUIObject().getProperty("periodDesignation", String.class);
			}
			
			UibStatisticsObject statisticsCriteria = getUIObject().getAttribute("statisticsCriteria", UibStatisticsObject.class);
			// The time-based flag is cleared on the shared criteria object before
			// obtainStartEndDate is given the new period.
			statisticsCriteria.setTimeBasedSearch(false);
			obtainStartEndDate(periodSelection, periodDesignation, statisticsCriteria);
			
			//показывать выбранное значение в заголовке задачи
			String periodDesignationHtmlWrapper = getUIObject().getAttribute("periodDesignationHtmlWrapper", String.class);
			// The stored HTML template holds the placeholder #periodDesignation#, for example
			// "<b>#periodDesignation#</b>" with "Q1" becomes "<b>Q1</b>".
			getWrapper().setAdditionalTitle(periodDesignationHtmlWrapper.replaceAll("#periodDesignation#", periodDesignation));
			// Each double quote becomes a backslash and a quote, for example a"b becomes a\"b, so
			// the title can sit inside a quoted string.
			getUIObject().setProperty("taskTitleAdditional", getWrapper().getAdditionalTitle().replaceAll("\"", "\\\\\""));
			getUIObject().setProperty("periodSelection", periodSelection);
			getUIObject().setProperty("periodDesignation", periodDesignation);
			
			response.addResult("ASYNCHRESULT", "DUMMY");
		}
		else
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		
		return response;
	}
}
