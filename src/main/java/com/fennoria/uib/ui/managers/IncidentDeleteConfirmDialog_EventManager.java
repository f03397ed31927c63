package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

/**
 * Event Manager of the Search Screen Delete Dialog
 */
class IncidentDeleteConfirmDialog_EventManager extends CommonEventManager
{
    private static final long  serialVersionUID = 1L;

    /**
     * Handles the answer to the delete confirmation. Any action other than "yes" returns an empty
     * response without deleting.
     */
    @Override
    public SOZResponse executeAction(SOZRequest sozRequest) throws SOZException
    {
        if (sozRequest.getAction().equals("yes")) {
            /*
             * Get the object to be deleted.
             */
            UcObject dataObject = (UcObject)getWrapper().getProperties().getAdditionalDescriptionItem("object");
            /*
             * Invoke data controller to delete the data object.
             */
            getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "delete", true, new Object[] {"dataObject", dataObject});
            /*
             * Refresh the list of the incidents after data object deletion.
             */
			UIWrapper incidentSearch = getTaskExplorerWrapper().getData().getTaskWrapper(
                getTaskExplorerWrapper().getData().getCurrentTaskId(sozRequest.get("clientTabId")));
            // The delete must come first so the refreshed list no longer holds the object. The
            // same request is reused: its action is overwritten with "search", and "clientTabId"
            // picks the current task wrapper that runs it.
            sozRequest.put("action", "search");
            incidentSearch.performAction(sozRequest);
        }
        return new SOZResponse();
    }
}
