/*
 * Handles events of the Griib list. "refresh" and "sort" both reload the whole list. On the server
 * they call GriibController.getGriibList with the request attribute "searchRoadId"; on the client
 * they call the "uibGriib" search with the wrapper property "searchRoadId". The objects are then
 * set into the list data, and the request action is rewritten to "search". "add" reuses or opens a
 * single "newGriib" task.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.data.UIListWrapperData;
import com.fennoria.uib.server.controller.GriibController;

import java.util.List;

/**
 * Менеджер событий списка объектов Griib.
 *
 */
class GriibList_EventManager extends CommonEventManager {
    private static final long serialVersionUID = 1L;
    /**
     * This field is transient and may be null when passed to the constructor, so getDataController
     * fetches it from ControllerFactory on first use.
     */
    private transient GriibController dataController;
    
    GriibList_EventManager(GriibController dataController){
      this.dataController = dataController;
    }
    
    /**
     * Получить контроллер управления объектами Griib
     *
     * @return Контроллер управления объектами Griib
     */
    public GriibController getDataController() throws SOZException {
      if (dataController == null) {
        dataController = ControllerFactory.getController("uibGriib", GriibController.class);
      }
      return dataController;
    }

    /** 
    * {@inheritDoc}
    */
    @Override
    public SOZResponse executeAction(SOZRequest request) throws SOZException {
        SOZResponse response = null;
        if (request.getAction().equals("refresh") ||
            request.getAction().equals("sort")) {
            UIListWrapperData listWrapperData =
                ((UIListWrapper) getWrapper()).getData();

            List<UcObject> objects = null;

            // The server side calls the controller directly; the client side goes through the
            // proxy and reads "dataObjects" from the reply.
            if (request.isServer()) {
                objects =
                    getDataController().getGriibList(
                        (Integer) request.getAttribute("searchRoadId"));
            } else {
                objects =
                    (List<UcObject>) getDataControllerProxy().invokeServerMethod(request,
                        "uibGriib", "search", true,
                        new Object[] {
                            "searchRoadId",
                            getWrapper().getProperties().getAdditionalDescriptionItem(
                                "searchRoadId") }).get("dataObjects");
            }

            listWrapperData.setObjects(objects);

            // The action is rewritten to "search" after the objects are set, so the caller
            // receives the changed request.
            request.put("action", "search");
            response = new SOZResponse();
        } else if (request.getAction().equals("add")) {
            // The task id is fixed, so a second "add" switches to the open task instead of
            // creating another.
            String taskId = "newGriib";

            if (checkTaskExists(taskId)) {
              setCurrentTask(taskId, request.get("clientTabId"));
            } else {
              SOZResponse addTaskResponse = getDataControllerProxy().invokeServerMethod(request, "uibGriib", "add", false, new Object[]{});
              
              // The new task's parent is the current task of this client tab, and the returned
              // wrapper's title is used as both its title and its description.
              addTask(taskId,
                  getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")), addTaskResponse.getWrapper(),
                  addTaskResponse.getWrapper().getTitle(), addTaskResponse.getWrapper().getTitle(), request.get("clientTabId"));
            }

            return new SOZResponse();

        }

        // Null for any action other than "refresh", "sort" or "add".
        return response;
    }

}
