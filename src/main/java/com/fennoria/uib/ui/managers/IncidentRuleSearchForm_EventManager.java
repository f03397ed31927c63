/*
 * Serves the paged data requests of the incident rule list grid. On "get" it reads the criteria
 * from the sibling searchFormForm component and decides whether to rerun the id search: on the
 * first call, after a sort change, after a criteria change or on an explicit refresh flag. It
 * caches the comma-separated id list, its count and the sort on the grid object. It then loads
 * only the requested row window and answers with totalRows, data and, after an explicit refresh,
 * recordNum. Other actions get an empty response.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentRule;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.widget.AIscUIComponent;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

import java.util.Collection;

/**
 * Event Manager of the Incident Rule Search Form
 */
class IncidentRuleSearchForm_EventManager extends AIncidentRuleAnyWrapperEventManager
{
    private static final long serialVersionUID = 1L;

    @Override
    public IResponse perform(IRequest request)
    {
        SOZRequest sozRequest = (SOZRequest)request;
        String action = sozRequest.getAction();
        if (action == null)
            action = "get";

        SOZResponse response = new SOZResponse();
        if ("get".equals(action)) {
            AIscUIComponent searchFormFormUIObject = getUIObject().getRootComponent().getUIComponent("searchFormForm");
            UibIncidentRule criteriaObject = searchFormFormUIObject.getAttribute("criteria", UibIncidentRule.class);
            // The requested sort comes from the request. The stored sort properties start as set
            // by the builder (rule number, descending) and are updated after each reload.
            String sortField = sozRequest.getNonEmpty("sortField");
            String sortDirection = sozRequest.getNonEmpty("sortDirection");
            String originalSortField = getUIObject().getProperty("sortField", String.class);
            String originalSortDirection = getUIObject().getProperty("sortDirection", String.class);
            String objectIds = getUIObject().getAttribute("objectIds", String.class);
            /*
             * Reload the entire list of incident rule ids.
             */
            boolean refresh = objectIds == null || !originalSortField.equals(sortField) || !originalSortDirection.equals(sortDirection) || criteriaObject.getValue().isChanged();
            // An explicit refresh flag counts only when no reload is already due. Keeping the two
            // apart lets recordNum survive a requested refresh but not an automatic one.
            boolean refreshReq = !refresh && request.get("refresh") != null && Boolean.parseBoolean(request.get("refresh"));
            int recordNum;
            try {
                recordNum = getUIObject().getAttribute("recordNum", Integer.class);
            } catch (Exception exc) {
                // If reading recordNum throws, -1 is used, meaning there is no record position to
                // report.
                recordNum = -1;
            }

            if (refresh || refreshReq) {
                objectIds = getDataController().searchIncidentRuleIds(criteriaObject, sortField, sortDirection.equals("ascending"));
                // The count is the number of commas plus one, e.g. "12,7,3" gives 3. An empty id
                // string gives 0.
                getUIObject().setAttribute("totalAmount", "".equals(objectIds) ? 0 : TextUtils.countMatches(objectIds, ",") + 1);
                getUIObject().setProperty("sortField", sortField);
                getUIObject().setProperty("sortDirection", sortDirection);
                getUIObject().setAttribute("objectIds", objectIds);
                if (criteriaObject.getValue().isChanged())
                    criteriaObject.getValue().fixResetValuePoint();
                // recordNum is reported only after an explicit refresh. Every other path clears
                // it, here or in the else branch, both locally and on the grid object.
                if (!refreshReq && recordNum != -1) {
                    recordNum = -1;
                    getUIObject().setAttribute("recordNum", -1);
                }
            } else {
                recordNum = -1;
                getUIObject().setAttribute("recordNum", -1);
            }

            // totalAmount comes from the cached attribute, so a call without a reload reuses the
            // count of the last search.
            int totalAmount = getUIObject().getAttribute("totalAmount", Integer.class);
            if (totalAmount > 0) {
                String startRowParam = sozRequest.get("startRow");
                String endRowParam = sozRequest.get("endRow");
                // Without startRow the whole cached id list is loaded. When startRow is given,
                // endRow must be present too, and the window is startRow plus a count of endRow -
                // startRow, e.g. 50 and 75 give 25 ids.
                if (startRowParam != null) {
                    int startRow = Integer.parseInt(startRowParam);
                    int endRow = Integer.parseInt(endRowParam);
                    objectIds = TextUtils.substring(objectIds, ",", startRow, endRow - startRow);
                    getUIObject().setAttribute("currentObjectIds", objectIds);
                }

                Collection<String> objectIdsCollection = TextUtils.string2StringCollection(objectIds, ",");
                // gridValueTypes, set by the builder, selects the columns that make up each JSON
                // row.
                ObjectResultSet<UibIncidentRule> incidentRules = getDataController().getJSONIncidentRuleByIds(objectIdsCollection,
                    getUIObject().getAttribute("gridValueTypes", Collection.class));
                // The reply is built as text, e.g. {totalRows: 3, data: [...]}, with recordNum
                // inserted only when it is not -1.
                response.addResult("SIMPLEASYNCHRESULT", "{totalRows: " + totalAmount + (recordNum != -1 ? ", recordNum: " + recordNum : "") + ", data: " + incidentRules.getJson() + "}");
            } else
                response.addResult("SIMPLEASYNCHRESULT", "{totalRows: 0, data: []}");
        }
        return response;
    }
}
