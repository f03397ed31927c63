/*
 * System search manager. It supplies the "criteria" attribute of the root component's
 * "searchFormForm" child, which the inherited get action uses for filtering and for detecting
 * changed criteria.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.ui.proxy.smartclient.widget.AIscUIComponent;

class SopkaSystemSearchForm_EventManager extends SopkaSearchForm_EventManager {
    private static final long serialVersionUID = 1L;
    
    @Override
    protected UcValueContainer getCriteria() {
	AIscUIComponent searchFormFormUIObject = getUIObject().getRootComponent().getUIComponent("searchFormForm");
	return searchFormFormUIObject.getAttribute("criteria", UcValueContainer.class);
    }
}
