package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

import java.util.Date;

/**
 * Event Manager of the Incident Finish Dialog
 */
class IncidentFinishDialog_EventManager extends CommonEventManager
{
    private static final long  serialVersionUID = 1L;

    /**
     * Handles the answer to the finish dialog. Only "yes" closes the incident; any other action
     * leaves the object unchanged.
     */
    @Override
    public SOZResponse executeAction(SOZRequest sozRequest) throws SOZException
    {
        if (sozRequest.getAction().equals("yes")) {
            /*
             * Get current object with new data.
             */
            UibIncident dataObject = (UibIncident)getWrapper().getProperties().getAdditionalDescriptionItem("object");
            // Set new relevant data to the object
            dataObject.getState().setValue(7); // Abgeschlossen
            // State and closure time are set on the object before "save", so the server stores
            // them in the same call.
            dataObject.getClosuretime().setValue(new Date());

            /*
             * Invoke data controller to edit the data object.
             */
            getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "save", true, new Object[] {"dataObject", dataObject});
            // Refresh the current search tab
            sozRequest.put("action", "search");
			// Runs only after the save. The action is rewritten to "search" so the current tab's
			// task wrapper searches again and shows the saved state.
			getTaskExplorerWrapper().getData().getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentTaskId(sozRequest.get("clientTabId"))).performAction(sozRequest);
        }
        return new SOZResponse();
    }
}
