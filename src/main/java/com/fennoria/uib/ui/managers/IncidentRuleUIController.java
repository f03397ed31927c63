/*
 * Entry point for incident rule UI requests. perform dispatches on the request: one carrying a
 * dataController attribute gets an empty response, and the action "startsearch" gets the search
 * screen built by IncidentRuleUIBuilder. Anything else returns null. The data controller is looked
 * up once under the name uibIncidentRule and cached, and the builder is created on first use with
 * this controller.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.uib.server.controller.IncidentRuleController;

public class IncidentRuleUIController extends UIController
{
    /*
    * Reference of the instance of Data Controller.
    */
    private IncidentRuleController  dataController;
    /*
    * Reference of the instance of Incident Rule UIBuilder.
    */
    private IncidentRuleUIBuilder   uiBuilder;

    @Override
    public IncidentRuleController getDataController() throws SOZException
    {
        if (dataController == null) {
            dataController = ControllerFactory.getController("uibIncidentRule", IncidentRuleController.class);
        }
        return dataController;
    }

    public IncidentRuleUIBuilder getUIBuilder() throws SOZException
    {
        if (uiBuilder == null) {
            uiBuilder = new IncidentRuleUIBuilder(this);
        }
        return uiBuilder;
    }

    public SOZResponse perform(SOZRequest sozRequest) throws SOZException
    {
        SOZResponse sozResponse = null;
        String action = sozRequest.getAction();

        // The dataController attribute is checked before the action, so it wins even when the
        // action is "startsearch".
        if (sozRequest.hasAttribute("dataController")) {
            sozResponse = processDataControllerProxy(sozRequest);
        } else if (action.equals("startsearch")) {
            sozResponse = processIncidentRuleStartSearch(sozRequest);
        }

        // The response is null when neither case matches.
        return sozResponse;
    }

    private SOZResponse processDataControllerProxy(SOZRequest sozRequest) throws SOZException
    {
        return new SOZResponse();
    }

    private SOZResponse processIncidentRuleStartSearch(SOZRequest request) throws SOZException
    {
        // Initialize the incident rule search screen
        return getUIBuilder().loadIncidentRuleSearchForm(request);
    }
}
