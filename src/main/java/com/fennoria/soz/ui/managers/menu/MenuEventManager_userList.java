/*
 * Extends the tree-list handling for the user list. After the parent builds the pane, an "edit"
 * action retitles the new task pane with text taken from the selected user row of the current
 * list.
 */
package com.fennoria.soz.ui.managers.menu;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.datamart.iskdata.RzdIskUserUcObject;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class MenuEventManager_userList extends MenuEventManager_treeList {
	@Override
	protected Pane processMenuEvent(SOZRequest request, UITaskExplorerWrapper taskExplorerWrapper, ISOZManager sozManager) throws SOZException {
		Pane resultPane = super.processMenuEvent(request, taskExplorerWrapper, sozManager);
		// Only a non-null pane is retitled, so re-selecting an already open task (which returns
		// null) keeps its old title.
		if(resultPane != null && request.getAction().equals("edit")) {
			// The current task for the request's client tab is looked up. A search form holds its
			// list in an inner list wrapper; any other task wrapper is used as the list itself.
			UIWrapper wrapper = getTaskExplorerWrapper().getData().getTaskWrapper(
					getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId"))
			);
			UIListWrapper userList;
			if(wrapper instanceof UISearchFormWrapper) {
				userList = ((UISearchFormWrapper)wrapper).getListWrapper();
			} else {
				userList = (UIListWrapper)wrapper;
			}
			// The request's "id" picks the row, and its getFio text goes into the title in
			// parentheses.
			RzdIskUserUcObject user = (RzdIskUserUcObject)userList.getData().getObject(request.get("id"));
			TaskPane taskPane = (TaskPane)resultPane;
			taskPane.setTaskTitle("Редактирование пользовательской роли (" + user.getFio().getText() + ')');
		}
		return resultPane;
	}
}
