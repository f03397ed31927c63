/*
 * Answers asynchronous calls from the notification search criteria form. The criteria object and
 * the value types used to serialise it live as attributes of the UI object. save writes request
 * values into that object and returns it as JSON, and get only returns it. collapse or expand
 * flips the form's expanded flag, and any other action gets a status-0 reply.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

import java.util.Collection;

class NotificationSearchFormCriteria_EventManager extends AnyWrapperCommonEventManager {

	private static final long serialVersionUID = 1L;

	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest) request;
		String action = sozRequest.getAction();
		// A request without an action is treated as get.
		if (action == null)
			action = "get";
		SOZResponse response = new SOZResponse();
		if ("save".equals(action)) {
			SozNotificationItem criteriaObject = getUIObject().getAttribute("criteria",
					SozNotificationItem.class);
			// Values are copied into the stored criteria object itself, so later readers of the
			// criteria attribute see them; the period criteria are checked afterwards.
			BusinessDataHandler.getValueFromMap(criteriaObject.getValue(), sozRequest, true, true, null);
			BusinessDataHandler.checkPeriodCriteria(criteriaObject);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(criteriaObject,
					(Collection<UcValueType>) getUIObject().getAttribute("criteriaValueTypes", Collection.class)));
		} else if ("get".equals(action)) {
			SozNotificationItem criteriaObject = getUIObject().getAttribute("criteria",
					SozNotificationItem.class);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(criteriaObject,
					(Collection<UcValueType>) getUIObject().getAttribute("criteriaValueTypes", Collection.class)));
		} else if ("collapseSection".equals(action) || "expandSection".equals(action)) {
			// Both actions flip the flag, whatever its current value; an unset flag becomes false.
			getUIObject().setProperty(
					"criteriaFormExpanded",
					getUIObject().getProperty("criteriaFormExpanded") != null
							&& !getUIObject().getProperty("criteriaFormExpanded", Boolean.class));
			getUIObject().resetSerializeCache();
			response.addResult("ASYNCHRESULT", "DUMMY");
		} else
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		return response;
	}

}
