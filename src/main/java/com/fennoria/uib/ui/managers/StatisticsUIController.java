/*
 * Routes statistics requests to the report builder after checking that the organisational unit
 * list has at least one active item. The data controller and the builder are each created lazily
 * and kept for the controller's life. The builder calls back into this controller for the data
 * controller. Each of the two report actions gets a unique task id and its own title added to the
 * response.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.uib.server.controller.StatisticsController;

public class StatisticsUIController extends UIController {
	private StatisticsController dataController;
	private StatisticsUIBuilder uiBuilder;

	@Override
	public StatisticsController getDataController() throws SOZException {
		if (this.dataController == null) {
			// Looked up by the "uibStatistics" name on first use and cached afterwards.
			this.dataController = ControllerFactory.getController("uibStatistics", StatisticsController.class);
		}
		return (this.dataController);
	}

	public StatisticsUIBuilder getUIBuilder() throws SOZException {
		if (this.uiBuilder == null) {
			this.uiBuilder = new StatisticsUIBuilder(this);
		}
		return (this.uiBuilder);
	}

	public SOZResponse perform(SOZRequest request) throws SOZException {
		try {
			// Runs before every dispatch: an empty active list, or a catalog failure, turns into a
			// system error shown to the user.
			UcValueTypeList incidentOrgunitList = (UcValueTypeList) getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
			if(incidentOrgunitList.getActiveListItems().isEmpty()) {
				throw new SOZException(Constants.ERROR_SYSTEM, "Для начала работы необходимо создать структуру организации", true);
			}
		}
		catch(UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}

		SOZResponse response = null;

		String action = request.getAction();
		// A "dataController" attribute takes precedence over the action. An action other than
		// "statsOrgunit" or "statsPeriod" leaves the response null.
		if (request.hasAttribute("dataController")) {
			response = processDataControllerProxy(request);
		} else if ("statsOrgunit".equals(action)) {
			response = processOrgunitStatistics(request);
		} else if ("statsPeriod".equals(action)) {
			response = processPeriodStatistics(request);
		} 
		return response;
	}

	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
		request.getAction();

		return new SOZResponse();
	}

	private SOZResponse processOrgunitStatistics(SOZRequest request) throws SOZException {
		SOZResponse response = getUIBuilder().loadOrgunitStatisticsForm(request);
		
		if (request.get("taskId") != null) {
		    // The current time in milliseconds is appended so each opening of the report gets a
		    // distinct task id; with no taskId in the request none is set.
		    response.put("taskId", request.get("taskId") + "_" + System.currentTimeMillis());
		}
		
		// Fixed tab title for the organisational unit report, set whatever the request carried.
		response.put("taskTitle", "Статистический отчет - зоны ответственности");

		return(response);
	}

	private SOZResponse processPeriodStatistics(SOZRequest request) throws SOZException {
		SOZResponse response = getUIBuilder().loadPeriodStatisticsForm(request);

		if (request.get("taskId") != null) {
		    response.put("taskId", request.get("taskId") + "_" + System.currentTimeMillis());
		}
		
		// Fixed tab title for the period report; the task id is suffixed the same way as for the
		// unit report.
		response.put("taskTitle", "Статистический отчет - периоды");

		return(response);
	}
}
