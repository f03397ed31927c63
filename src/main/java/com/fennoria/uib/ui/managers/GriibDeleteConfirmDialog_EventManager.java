/*
 * Handles the answer of the delete-confirmation dialog. On "yes" it sends the object stored in the
 * wrapper property "object" to the "uibGriib" delete, then refreshes the current task of the
 * client tab. Every answer returns an empty response.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;

class GriibDeleteConfirmDialog_EventManager extends CommonEventManager {
  private static final long serialVersionUID = 1L;

  @Override
  public SOZResponse executeAction(SOZRequest request) throws SOZException {
    if (request.getAction().equals("yes")) {
      UcObject dataObject = (UcObject) getWrapper().getProperties().getAdditionalDescriptionItem(
          "object");

      getDataControllerProxy().invokeServerMethod(request, "uibGriib",
          "delete", true, new Object[] { "dataObject", dataObject });

      // A GRIIB or an order refreshes the list of the current task; anything else the tree.
      if (dataObject instanceof UibGriib || dataObject instanceof UibOrder) {
        // The current task's wrapper is assumed to be a list, and it is refreshed by rewriting the
        // action of the same request to "refresh".
        UIListWrapper orderList = ((UIListWrapper) getTaskExplorerWrapper().getData().getTaskWrapper(
            getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId"))));

        request.put("action", "refresh");
        orderList.performAction(request);
      } else {
        // Обновление дерева во второй секции текущей вкладки
        UITreeWrapper treeWrapper = (UITreeWrapper)((UISectionStackWrapper)getTaskExplorerWrapper().getData().getTaskWrapper(
          getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")))).getChildWrappers(true, true).get(1);

        // Child wrapper index 1 is the second section; the action "searchchild1" makes its tree
        // reload.
        request.put("action", "searchchild1");
        treeWrapper.performAction(request);
      }
    }

    return new SOZResponse();
  }
}
