/*
 * Handles the new-order dialog. On "continue" it saves the order edited in the dialog's form,
 * refreshes the current task and opens the saved order for editing as a new task. For every
 * action, including those other than "continue", the dialog's wrapper is then removed from its
 * parent.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;

/**
 * Здесь реализуется логика взаимодействия с диалоговым окном создания нового заказа
 *
 */
class NewOrderDialog_EventManager extends CommonEventManager
{

    private static final long serialVersionUID = 1L;

    @Override
    public SOZResponse executeAction(SOZRequest request) throws SOZException
    {
        if (request.getAction().equals("continue"))
        {
            // The order is the data object of the form wrapped inside the dialog's container.
            UibOrder order = (UibOrder) ((UIFormWrapper) ((UIContainerDialogWrapperData) ((UIDialogWrapper) getWrapper())
                    .getData()).getContent()).getData().getDataObject();

            // The saved object replaces the edited one, so its id can be used to open the editor.
            order = (UibOrder) getDataControllerProxy().invokeServerMethod(
                    request, "uibOrder", "save", true, //
                    new Object[] { "dataObject", order }).get("dataObject");

            // The parent is the task currently open in the client's tab, looked up before a new
            // task is added.
            UIWrapper parentWrapper = getTaskExplorerWrapper().getData().getTaskWrapper(
                    getTaskExplorerWrapper().getData().getCurrentTaskId(
                            request.get("clientTabId")));
            // обновление родительской задачи
            request.put("action", "refresh");
            // The same request object, with its action now set to "refresh", is passed to the
            // parent and then reused for the "edit" call.
            parentWrapper.performAction(request);

            UIWrapper wrapper = getDataControllerProxy().invokeServerMethod(request, "uibOrder",
                    "edit", false, //
                    new Object[] { "id", order.getId() }).getWrapper();

            // The editor is added as a new task named after its wrapper, under the current task of
            // the same tab.
            addTask(wrapper.getName(), getTaskExplorerWrapper().getData().getCurrentTaskId(
                    request.get("clientTabId")), wrapper, wrapper.getTitle(), wrapper.getTitle(),
                    request.get("clientTabId"));
        }
        // Removal runs for every action, so the dialog disappears whether or not anything was
        // saved.
        getWrapper().getParentWrapper().removeChildWrapper(getWrapper().getName());
        return new SOZResponse();
    }

}
