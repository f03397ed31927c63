/*
 * Answers the incident rule search criteria form with the current category selection as JSON. Both
 * "save" and "get" reply with a one-value container holding the selected category index, or -1
 * when the category list is empty. Before replying, "save" first copies the request values into
 * the criteria object that the builder attached to this form. Any other action gets only a status
 * reply.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentRule;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

/**
 * Event Manager of the Incident Rule Search Form Criteria
 */
class IncidentRuleSearchFormCriteria_EventManager extends AnyWrapperCommonEventManager
{
    private static final long serialVersionUID = 1L;

    @Override
    public IResponse perform(IRequest request)
    {
        SOZRequest sozRequest = (SOZRequest)request;
        // A request without an action is treated as a plain "get".
        String action = sozRequest.getAction();
        if (action == null)
            action = "get";

        SOZResponse response = new SOZResponse();
        if ("save".equals(action)) {
            // This criteria object is the same instance that the list grid manager reads through
            // the searchFormForm component, so values saved here feed the next grid search.
            UibIncidentRule criteriaObject = getUIObject().getAttribute("criteria", UibIncidentRule.class);
            BusinessDataHandler.getValueFromMap(criteriaObject.getValue(), sozRequest, true, true, null);
            // The reply has a single field, typed by the category list's value type. An empty list
            // yields -1; otherwise the value is the index of its single item.
            UcValueContainer criteriaValueContainer= new UcValueContainer(new UcValueTypeContainer(new UcValueType[] {criteriaObject.getCategoryList().getValueType()}),
                new Object[] {criteriaObject.getCategoryList().isEmpty() ? -1 : criteriaObject.getCategoryList().getSingleListItem().getIndex()});
            response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(criteriaValueContainer));
        } else {
            if ("get".equals(action)) {
                UibIncidentRule criteriaObject = getUIObject().getAttribute("criteria", UibIncidentRule.class);
                UcValueContainer criteriaValueContainer= new UcValueContainer(new UcValueTypeContainer(new UcValueType[] {criteriaObject.getCategoryList().getValueType()}),
                    new Object[] {criteriaObject.getCategoryList().isEmpty() ? -1 : criteriaObject.getCategoryList().getSingleListItem().getIndex()});
                response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(criteriaValueContainer));
            }
            else
                response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
        }
        return response;
    }
}
