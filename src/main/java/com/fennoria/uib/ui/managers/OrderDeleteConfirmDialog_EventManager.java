/*
 * Handles the answer to the confirmation dialog for deleting an order or an object inside an
 * order. On "yes" it sends the stored object to the server's "delete" method, then refreshes
 * either the order list or the step list of the current order page. The dialog removes itself from
 * its parent in every case.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;

class OrderDeleteConfirmDialog_EventManager extends CommonEventManager {

	private static final long serialVersionUID = 1L;

	@Override
	public SOZResponse executeAction(SOZRequest request) throws SOZException {
		// Any answer other than "yes" skips deletion and only closes the dialog.
		if(request.getAction().equals("yes")) {			
			//Объект
			UcObject dataObject = (UcObject) getWrapper().getProperties().getAdditionalDescriptionItem("object");			
			//Удаляем
			getDataControllerProxy().invokeServerMethod(
					request, 
					"uibOrder",
					"delete",
					true,
					new Object[] {"dataObject", dataObject});
			//Если удалена заявка, то обновляем список заявок
			if(dataObject instanceof UibOrder) {
				// For an order, the current task's wrapper must be a list wrapper, or this cast
				// throws.
				UIListWrapper orderList = (UIListWrapper) getTaskExplorerWrapper().getData()
						.getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")));
				request.put("action", "refresh");
				orderList.performAction(request);
			}
			//...иначе обновляем дерево в секциях текущей задачи
			else {
	    		// For any other object, the current task's wrapper must be a section stack, or
	    		// this cast throws.
	    		UISectionStackWrapper sectionStackWrapper = ((UISectionStackWrapper) getTaskExplorerWrapper().getData()
						.getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId"))));
	    		// The step list is the third child of the order page (form, timings, steps), where
	    		// StepDetailForm_EventManager finds it as well.
	    		UIListWrapper treeWrapper = (UIListWrapper) sectionStackWrapper
	    				.getChildWrappers(true, true).get(2);
				// The request is reused with its action set to "searchchild1" to reload the step
				// list.
				request.put("action", "searchchild1");
				treeWrapper.performAction(request);
			}
		}
		// Runs for every answer, so the dialog closes whether or not anything was deleted.
		getWrapper().getParentWrapper().removeChildWrapper(getWrapper().getName());
		return new SOZResponse();
	}

}
