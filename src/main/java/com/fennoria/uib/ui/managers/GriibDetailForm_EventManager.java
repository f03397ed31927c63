/*
 * Handles "save" and "cancel" on the Griib detail form. "save" takes the selected record ids of
 * the user list in the second section of the parent section stack. It sends them as "users" with
 * the Griib to the "uibGriib" save, then closes the form task and refreshes the list in the task
 * that was its parent. "cancel" only closes the task, and any other action returns null.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.data.UISectionStackWrapperData;

import java.util.Set;

class GriibDetailForm_EventManager extends CommonEventManager {
    private static final long serialVersionUID = 1L;

    @Override
    public SOZResponse executeAction(SOZRequest request) throws SOZException {
        String action = request.getAction();

        // The form's object is read for every action, although only "save" uses it.
        UibGriib griib = (UibGriib) ((UIFormWrapper) getWrapper()).getData().getDataObject();

        if ("save".equals(action)) {
            // Сохранение объекта

            UIListWrapper userList = (UIListWrapper) (((((UISectionStackWrapperData) (Object) getWrapper().getParentWrapper().getData()).getSections().get(1))).getWrapper());
            // The selected record ids are sent to the server as the set of users for the Griib.
            Set<String> selectedUserIds = userList.getData().getSelectedRecordIds();

            griib =
                (UibGriib) getDataControllerProxy().invokeServerMethod(request,
                    "uibGriib", "save", true,
                    new Object[] { "dataObject", griib, "users", selectedUserIds }).get(
                        "dataObject");

            // The parent task id is read before closeCurrentTask, while the form is still the
            // current task of this tab.
            String searchGriibTaskId =
                getTaskExplorerWrapper().getData().getCurrentParentTaskId(
                    request.get("clientTabId"));

            getTaskExplorerWrapper().getData().closeCurrentTask(
                request.get("clientTabId"));


            UIListWrapper orderList =
                ((UIListWrapper) getTaskExplorerWrapper().getData().getTaskWrapper(
                    searchGriibTaskId));

            // The parent task's wrapper is cast to a list and refreshed with the same request, its
            // action rewritten to "refresh".
            request.put("action", "refresh");
            orderList.performAction(request);


            return new SOZResponse();
        } else if (request.getAction().equals(
            "cancel")) {
            getTaskExplorerWrapper().getData()
                .closeCurrentTask(request.get("clientTabId"));
            return new SOZResponse();
        }
        return null;
    }
}
