/*
 * Refreshes and sorts the order list, and opens the dialog for a new order. The list's meta object
 * acts as search criteria together with its sort field and direction. Matching ids are found first
 * and then loaded as objects, either directly through the OrderController on the server side or
 * through two proxy calls otherwise.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.data.UIListWrapperData;
import com.fennoria.uib.server.controller.OrderController;

import java.util.List;

class OrderList_EventManager extends CommonEventManager {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so the controller is not serialized with the manager. It can be null, for example
     * after deserialization, and getDataController then looks it up again.
     */
    private transient OrderController dataController;

    OrderList_EventManager(OrderController controller) {
        dataController = controller;
    }

    /**
     * Returns the cached controller, or fetches the "uibOrder" controller from ControllerFactory
     * when the field is null and caches it.
     */
    public OrderController getDataController() throws SOZException {
        if (dataController == null) {
            dataController = ControllerFactory.getController("uibOrder",
                    OrderController.class);
        }
        return dataController;
    }

    @SuppressWarnings("unchecked")
    public SOZResponse executeAction(final SOZRequest request) throws SOZException {
        SOZResponse response = null;
        
        // Refresh and sort share one path, because the sort field and direction are read from the
        // list data on every call.
        if (request.getAction().equals("refresh") ||
        	request.getAction().equals("sort")) {
        	UIListWrapperData listWrapperData = ((UIListWrapper)getWrapper()).getData();

            List<UcObject> objects;
            // The server-side path queries the controller in-process. The client path makes two
            // proxy round trips: "search" for the ids, then "loadobjects" for the objects.
            if (request.isServer()) {
                List<String> orderIds = getDataController().searchOrderIds(
                        request.getSession(),
                        (UibOrder) listWrapperData.getMetaObject(),
                        listWrapperData.getSortFieldName(),
                        listWrapperData.isSortAscending());
                objects = getDataController().getObjectsByIds(orderIds);
            } else {
                List<String> orderIds = (List<String>) getDataControllerProxy()
                    .invokeServerMethod(
                        request,
                        "uibOrder",
                        "search",
                        true,
                        new Object[] {
                                "criteriaOrder", listWrapperData.getMetaObject(),
                                "sortFieldName", listWrapperData.getSortFieldName(),
                                "sortAscending", listWrapperData.isSortAscending()
                        }
                    )
                    .get("objectIds");
                objects = (List<UcObject>)getDataControllerProxy().
                    invokeServerMethod(request, "uibOrder", "loadobjects", true,
                    		new Object[] { "objectIds", orderIds }).get("objects");
            }
            // Replaces the list's contents with the loaded objects in the order the search
            // returned them.
            listWrapperData.setObjects(objects);
            
            // The request's action is rewritten to "search" before an empty response is returned.
            request.put("action", "search");
			response = new SOZResponse();;
        } else if (request.getAction().equals("add")) {
        	
            // Only one new-order task is allowed: if one with id "newOrder" already exists it is
            // made current, and no second dialog is opened.
            String taskId = "newOrder";
            if (checkTaskExists(taskId)) {
                setCurrentTask(taskId, request.get("clientTabId"));
            } else {
                addDialog(
                    getDataControllerProxy().invokeServerMethod(
                        request, "uibOrder", "add", false, new Object[] {}
                    ).getWrapper(),
                    false, null);
            }

            return new SOZResponse();
        }
        // Null for any action other than refresh, sort or add.
        return response;
    }
}
