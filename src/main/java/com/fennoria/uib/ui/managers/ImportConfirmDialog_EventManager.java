package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

/**
 * Event Manager of the Import Confirm Dialog
 */
class ImportConfirmDialog_EventManager extends CommonEventManager
{
    private static final long  serialVersionUID = 1L;

    /**
     * Handles the answer to the import confirmation. Only "yes" calls the server; any other action
     * returns an empty response and imports nothing.
     */
    @Override
    public SOZResponse executeAction(SOZRequest sozRequest) throws SOZException
    {
        // The object comes from the dialog's "object" description item and is passed to "helper1"
        // as a name/value pair.
        if (sozRequest.getAction().equals("yes")) {
            /*
             * Get the object to be imported.
             */
            UcObject dataObject = (UcObject)getWrapper().getProperties().getAdditionalDescriptionItem("object");
            /*
             * Invoke data controller to process the data object.
             */
            getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "helper1", true, new Object[] {"dataObject", dataObject});
        }
        return new SOZResponse();
    }
}
