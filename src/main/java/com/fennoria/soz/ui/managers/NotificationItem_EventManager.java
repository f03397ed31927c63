/*
 * Gives notification managers a lazily created proxy whose methods call server methods of the
 * "Notification" controller with named arguments. searchNotificationItemIds runs "search" with a
 * criteria item and sort settings and returns the "objectIds" entry of the result. getObjectsByIds
 * passes a list of such ids to "loadobjects" and returns the "objects" entry. setMessagesAsRead
 * sends ids to "read".
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

import java.util.List;

abstract class NotificationItem_EventManager extends CommonEventManager {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is null after deserialization; the getter then builds a new proxy.
     */
    private transient DataControllerProxy dataControllerProxy;

    @Override
    public DataControllerProxy getDataControllerProxy() {
        if (this.dataControllerProxy == null) {
            this.dataControllerProxy = new DataControllerProxy();
        }
        return this.dataControllerProxy;
    }

    class DataControllerProxy extends CommonEventManager.ADataControllerProxy {

        public List<String> searchNotificationItemIds(
                SOZRequest request,
                SozNotificationItem criteriaNotificationItem, 
                String sortFieldName, 
                boolean sortAscending) throws SOZException {
            // The ids come back as an unchecked cast of the result entry, ordered by the server
            // according to sortFieldName and sortAscending.
            return (List<String>) invokeServerMethod(
                            request,
                            "Notification",
                            "search",
                            true,
                            "criteriaNotificationItem",
                            criteriaNotificationItem,
                            "sortFieldName",
                            sortFieldName,
                            "sortAscending",
                            sortAscending).get("objectIds");
        }
        public List<UcObject> getObjectsByIds(
                SOZRequest request,
                List<String> currentPageObjectIds) throws SOZException {
            // Loads full objects only for the ids given, so callers can fetch one page of search
            // results at a time.
            return (List<UcObject>) invokeServerMethod(
                    request,
                    "Notification",
                    "loadobjects",
                    true,
                    "objectIds",
                    currentPageObjectIds).get("objects");
        }
        public void setMessagesAsRead(
                SOZRequest request,
                List<String> notificationItemIds) throws SOZException {
            // The result of the call is ignored; only the server-side "read" effect matters.
            invokeServerMethod(
                    request,
                    "Notification",
                    "read",
                    true,
                    "notificationItemIds",
                    notificationItemIds);
        }
    }
}
