/*
 * Supplies a new NodeForm_EventManager bound to the given wrapper on each call; NodeUIBuilder
 * attaches it to the node list grid.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class NodeUIEventManagerBuilder extends AUIEventManagerBuilder {

	public AnyWrapperCommonEventManager getNodeReportEventManager(UIWrapper wrapper) throws SOZException {
		AnyWrapperCommonEventManager nodeFormEventManager = new NodeForm_EventManager();
		nodeFormEventManager.setWrapper(wrapper);
		return nodeFormEventManager;
	}

}
