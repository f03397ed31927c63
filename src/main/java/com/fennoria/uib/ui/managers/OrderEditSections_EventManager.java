/*
 * Serves the print action of the order edit section stack. It takes the order stored on the step
 * list as the "order" additional description item, plus the step objects, and renders them through
 * the inherited prepareOrderHtml. The HTML goes back under the "print" key, and any other action
 * returns an empty response.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;

import java.util.List;

class OrderEditSections_EventManager extends Order_EventManager {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public SOZResponse executeAction(final SOZRequest request) throws SOZException {
        SOZResponse response = new SOZResponse();
        
        // Here the wrapper is the section stack itself, not its parent, and section 2 is expected
        // to be the step list.
        UIListWrapper stepList = (UIListWrapper) (((UISectionStackWrapper) getWrapper())
                .getData().getSections().get(2)).getWrapper();
        UibOrder order = (UibOrder) stepList.getProperties().getAdditionalDescriptionItem("order");
        List<UcObject> steps = stepList.getData().getObjects();
        
        if (request.getAction().equals("print")) {
        	response.put("print", prepareOrderHtml(request, order, steps, false).toString()
                    .replaceAll("<body>", "<body onLoad=\"window.print();\">"));
        }
        return response;
    }
}
