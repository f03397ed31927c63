/*
 * Serves a paged, sortable grid of nodes that match a criteria incident, and opens an incident
 * search from that grid. "get" fetches a window of rows and, on refresh, caches the total count
 * and the current sort on the UI object, so later pages reuse them. "open" searches with a copy of
 * the criteria, updated with the request's values, and shows the result as a new task. The node
 * controller is obtained lazily through getDataController.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibNodeObject;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.uib.server.controller.NodeController;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

/**
 * Здесь реализуется логика взаимодействия с формой
 * узлов
 *
 */
class NodeForm_EventManager extends AnyWrapperCommonEventManager {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The field is transient and is not serialized. The getter fetches the controller again
	 * whenever the field is null.
	 */
	private transient NodeController dataController;
    
    public NodeController getDataController() throws SOZException {
        if (dataController == null)
        {
            dataController = ControllerFactory.getController(
                    "uibNode", NodeController.class);
        }

        return dataController;
    }

    @Override
    public IResponse perform(IRequest request) {
        SOZRequest sozRequest = (SOZRequest) request;

        String action = sozRequest.getAction();
        if (action == null) //хак
            action = "get";

        SOZResponse response = new SOZResponse();
        if ("get".equals(action)) {
            // A value of -1 means no total has been counted yet.
            int totalAmount = (getUIObject().getAttribute("totalAmount") == null
                    ? -1
                    : getUIObject().getAttribute("totalAmount", Integer.class));

            String sortField = sozRequest.getNonEmpty("sortField");
            String sortDirection = sozRequest.getNonEmpty("sortDirection");
            String originalSortField = getUIObject().getProperty("sortField", String.class);
            String originalSortDirection = getUIObject().getProperty("sortDirection", String.class);

            // A refresh happens when there is no count yet or the sort field or direction has
            // changed. It expects both stored sort properties to be non-null.
            boolean refresh =
                    (totalAmount == -1)
                    || !originalSortField.equals(sortField)
                    || !originalSortDirection.equals(sortDirection);

            // Both bounds are parsed as integers from the request and are replaced when a refresh
            // happens.
            int startRow = Integer.parseInt(request.get("startRow"));
            int endRow = Integer.parseInt(request.get("endRow"));
            // On refresh the window restarts at rows 0 to 75, whatever the client asked for.
            if (refresh) {
                startRow = 0;
                endRow = 75;
            }

            UibIncident criteriaIncident = getUIObject().getAttribute("criteriaObject", UibIncident.class);

            UcValueTypeContainer nodeObjectValueTypeContainer = getUIObject().getAttribute(
                    "gridValueTypesContainer", UcValueTypeContainer.class);

            // The requested rows come back as JSON, limited to the value types held in the grid
            // container.
            ObjectResultSet<UibNodeObject> nodeObjects = getDataController().getJSONNodes(
                    criteriaIncident, startRow, endRow,
                    sortField, sortDirection,
                    nodeObjectValueTypeContainer.getValueTypes());

            // The count query runs only on refresh. The count and the new sort are stored so the
            // next request can detect a change.
            if (refresh) {
                totalAmount = getDataController().getNodesAmount(criteriaIncident);
                getUIObject().setAttribute("totalAmount", totalAmount);
                getUIObject().setProperty("sortField", sortField);
                getUIObject().setProperty("sortDirection", sortDirection);
            }

            // The result is a JSON-like object whose totalRows is the cached count and whose data
            // is the rows for this window.
            response.addResult(
                    "SIMPLEASYNCHRESULT",
                    "{"
                    + "totalRows: " + totalAmount + ", "
                    + "data: " + nodeObjects.getJson()
                    + "}");
        } else if ("open".equals(action)) {
            UibIncident criteriaIncident = getUIObject().getAttribute(
                    "criteriaObject", UibIncident.class);
            String taskTitle = "Инциденты ИБ";

            try
            {
                // A clone is used so that setting "repeated" and the request values do not alter
                // the criteria stored on the form.
                criteriaIncident = (UibIncident) criteriaIncident.clone();
                criteriaIncident.getRepeated().setValue(false);
            } catch (CloneNotSupportedException cnsexc)
            {
                throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
            }
            
            BusinessDataHandler.getValueFromMap(
            		criteriaIncident.getValue(), sozRequest, true, true, null
            );
            
            // The response is replaced by the one from the search call, whose wrapper becomes the
            // new task.
            response = getDataControllerProxy().invokeServerMethod(
                    sozRequest, "uibIncident", "startsearch", //
                            false, new Object[] { "criteriaObject", criteriaIncident });

            // The task name joins the form ID and the current milliseconds, so repeated opens get
            // distinct names.
            addTask(getUIObject().getID() + "_" + System.currentTimeMillis(), //
                    false, response.getWrapper(), taskTitle, taskTitle, sozRequest.get("clientTabId"));
        } else {
            // Any unrecognised action gets a fixed status object.
            response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
        }

        return response;
    }
}
