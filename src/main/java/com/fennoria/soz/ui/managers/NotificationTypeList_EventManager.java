/*
 * Handles actions of the notification type list: on "save" it sends all objects held by the list
 * wrapper to the "Notification" server method "save" and queues a one-time information dialog,
 * then closes the current task.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;

import java.util.List;

class NotificationTypeList_EventManager extends CommonEventManager {

    private static final long serialVersionUID = 1L;

    @Override
    public SOZResponse executeAction(SOZRequest request) throws SOZException {
        String action = request.getAction();
        if ("save".equals(action)) {
                List<UcObject> dataObjects = ((UIListWrapper) getWrapper()).getData().getObjects();
                getDataControllerProxy().invokeServerMethod(request, "Notification", "save", true, "dataObjects", dataObjects);
                // The dialog name is the wrapper name plus "_saveReportDialog", e.g. a wrapper
                // named "types" gives "types_saveReportDialog".
                UIDialogWrapper saveConfirmDialogWrapper = UIController.createInfoMessageDialog(
                        getWrapper().getName()+ "_" + "saveReportDialog", "Информация", "Данные успешно сохранены", "close");
                saveConfirmDialogWrapper.getProperties().setOneTime(true);
                getTaskExplorerWrapper().addDialogWrapper(saveConfirmDialogWrapper);
            
        }
        // Runs once for every action, "save" included.
        getTaskExplorerWrapper().getData().closeCurrentTask();
        
        // An empty response is returned; the confirmation dialog is queued on the task explorer,
        // not carried in the response.
        return new SOZResponse();
    }
}
