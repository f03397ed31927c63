/*
 * Handles the answer to the confirmation dialog for copying an order. On "yes" it renames the
 * stored order, has the server copy it, refreshes the current task's list, then opens the copy for
 * editing as a new task. Whatever the answer, the dialog removes itself from its parent wrapper.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

class OrderCopyConfirmDialog_EventManager extends CommonEventManager {

	private static final long serialVersionUID = 1L;

	@Override
	public SOZResponse executeAction(SOZRequest request) throws SOZException {
		if(request.getAction().equals("yes")) {
			
			//Объект
			UcObject dataObject = (UcObject) getWrapper().getProperties().getAdditionalDescriptionItem("object");			
			// The stored "object" must be a UibOrder, or this cast throws.
			UibOrder order = (UibOrder) dataObject;
			//В имени объекта добавляем [Копия]
			order.getName().setText(order.getName().getText() + " [Копия]");
			//Копируем на сервере
			order = ((UibOrder) getDataControllerProxy().invokeServerMethod(
					request, 
					"uibOrder",
					"copy",
					true,
					new Object[] {"dataObject", order})
				.get("dataObject"));
			//Обновляем список заявок
			UIListWrapper orderList = (UIListWrapper) getTaskExplorerWrapper().getData()
					.getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")));
			// The incoming request is reused, so its action stays "refresh" when it is passed to
			// the "edit" call below.
			request.put("action", "refresh");
			orderList.performAction(request);
			//открываем новый объект для редактирования
			UIWrapper wrapper = getDataControllerProxy().invokeServerMethod(
								request, 
								"uibOrder",
								"edit",
								false,
								new Object[] {"id", order.getId()}).getWrapper();
			// The opened copy becomes a task under the current task of this client tab.
			addTask(wrapper.getName(), getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")), 
					wrapper, wrapper.getTitle(), wrapper.getTitle(), request.get("clientTabId"));
		}
		// Runs for every answer, so declining just closes the dialog.
		getWrapper().getParentWrapper().removeChildWrapper(getWrapper().getName());
		return new SOZResponse();
	}

}
