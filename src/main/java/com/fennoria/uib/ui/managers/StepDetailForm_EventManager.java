package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;

/**
 * Обработчик событий формы правила для заданий
 */
class StepDetailForm_EventManager extends CommonEventManager {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see com.fennoria.soz.ui.managers.menu.CommonEventManager#executeAction(com.fennoria.soz.server.controller.data.SOZRequest)
	 */
	@Override
	public SOZResponse executeAction(SOZRequest request) throws SOZException {

		// Order matters: the step is saved through the "uibOrder" controller first, then the
		// parent tree is reloaded, then this task is closed.
		if(request.getAction().equals("save")) {
			UcObject stepObject = ((UIFormWrapper)this.getWrapper()).getData().getDataObject();

			this.getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true, new Object[]{"dataObject",stepObject});

			UISectionStackWrapper documentObjectStack = (UISectionStackWrapper) this.getTaskExplorerWrapper().getData().getTaskWrapper(this.getTaskExplorerWrapper().getData().getCurrentParentTaskId(request.get("clientTabId")));

			// The step list is found by position, as the third child of the parent task's section
			// stack (the order page), so changing that stack's layout shifts this index.
			UIListWrapper treeWrapper = (UIListWrapper) documentObjectStack.getChildWrappers(true, true).get(2);
			// The same request object is reused with its action replaced, so it no longer reads
			// "save" after this line.
			request.put("action", "searchchild1");
			treeWrapper.performAction(request);
			this.getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));

			return new SOZResponse();
		}else if(request.getAction().equals("cancel")){
			// Cancel is forwarded to the parent wrapper as "close".
			request.put("action", "close");
			return this.getWrapper().getParentWrapper().performAction(request); 
		}

		// Any other action yields null.
		return null;
	}

}
