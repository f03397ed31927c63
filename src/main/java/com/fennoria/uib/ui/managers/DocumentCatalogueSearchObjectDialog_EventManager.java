/*
 * Handles the object-search dialog that the detail form's searchObject action opens. On "continue"
 * it joins the ids selected in the dialog's tree with commas, so ids 3 and 7 give "3,7". It stores
 * that string as the "selection" attribute on the request the dialog carries, which the detail
 * form reads on its second pass.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;

class DocumentCatalogueSearchObjectDialog_EventManager extends CommonEventManager{

	private static final long serialVersionUID = 1L;

	public SOZResponse executeAction(SOZRequest request) throws SOZException {
		if (request.getAction().equals("continue")) {
			UIDialogWrapper dialog = (UIDialogWrapper)getWrapper();
			UIContainerDialogWrapperData containerData = (UIContainerDialogWrapperData)dialog.getData();
			UITreeWrapper tree = (UITreeWrapper)containerData.getContent();
			String strSelection= TextUtils.objectCollection2String(tree.getData().getSelectedRecordIds(), ",");
			// Any other action changes nothing and still returns an empty response.
			dialog.getProperties().getIntermediateRequest().setAttribute("selection", strSelection);
		}
		return new SOZResponse();
	}

}
