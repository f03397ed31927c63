/*
 * Serves the notification search grid. For get it reads the criteria from the searchFormForm
 * component and reruns the search only when needed. The sorted result ids are cached on the UI
 * object as one comma-separated string, together with their count. It then loads one page of
 * notifications by id, invokes the server's read method for them and returns the page as JSON.
 * check compares the cached count with the current count for the criteria, and collapse or expand
 * sets the form's expanded flag from the action name.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.widget.AIscUIComponent;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;

import java.util.Collection;

class NotificationSearchForm_EventManager extends ANotificationAnyWrapperEventManager {

	private static final long serialVersionUID = 1L;

	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest) request;
		String action = sozRequest.getAction();
		if (action == null)
			action = "get";
		SOZResponse response = new SOZResponse();
		if ("get".equals(action)) {
			AIscUIComponent searchFormFormUIObject = getUIObject().getRootComponent().getUIComponent("searchFormForm");
			SozNotificationItem criteriaObject = searchFormFormUIObject.getAttribute("criteria",
					SozNotificationItem.class);

			String sortField = sozRequest.getNonEmpty("sortField");
			String sortDirection = sozRequest.getNonEmpty("sortDirection");
			String originalSortField = getUIObject().getProperty("sortField", String.class);
			String originalSortDirection = getUIObject().getProperty("sortDirection", String.class);
			String objectIds = getUIObject().getAttribute("objectIds", String.class);
			// A new search runs when no ids are cached yet, when the requested sort differs from
			// the stored one, or when the criteria changed; otherwise a client refresh flag can
			// still force one.
			boolean refresh = objectIds == null || !originalSortField.equals(sortField)
					|| !originalSortDirection.equals(sortDirection) || criteriaObject.isChanged();
			boolean refreshReload = false;
			if (!refresh) {
				refreshReload = request.get("refresh") == null ? false : Boolean.parseBoolean(request
						.get("refresh"));
			}
			int recordNum;
			// A missing or unreadable recordNum counts as -1, which keeps it out of the reply.
			try {
				recordNum = getUIObject().getAttribute("recordNum", Integer.class);
			} catch (Exception exc) {
				recordNum = -1;
			}
			if (refresh || refreshReload) {
				objectIds = getDataController().searchNotificationItemIds(criteriaObject, sortField, sortDirection.equals("ascending"));
				// Count taken from the comma string: "" gives 0, "12,15,20" gives 3.
				getUIObject().setAttribute(
						"totalAmount",
						"".equals(objectIds) ? 0 : TextUtils.countMatches(objectIds, ",") + 1);
				getUIObject().setProperty("sortField", sortField);
				getUIObject().setProperty("sortDirection", sortDirection);
				getUIObject().setAttribute("objectIds", objectIds);
				if (criteriaObject.isChanged())
					criteriaObject.getValue().fixResetValuePoint();
				// recordNum survives only a client-requested reload; a new search and a plain page
				// read both reset it to -1.
				if (!refreshReload && recordNum != -1) {
					recordNum = -1;
					getUIObject().setAttribute("recordNum", -1);
				}
			} else {
				recordNum = -1;
				getUIObject().setAttribute("recordNum", -1);
			}
			int totalAmount = getUIObject().getAttribute("totalAmount", Integer.class);
			if (totalAmount > 0) {
				String startRowParam = sozRequest.get("startRow");
				String endRowParam = sozRequest.get("endRow");
				// Without startRow the whole cached id list is loaded. With it, the slice asks for
				// endRow - startRow ids from startRow on, e.g. 50 and 75 give 25 ids.
				if (startRowParam != null) {
					int startRow = Integer.parseInt(startRowParam);
					int endRow = Integer.parseInt(endRowParam);
					objectIds = TextUtils.substring(objectIds, ",", startRow, (endRow - startRow));
					getUIObject().setAttribute("currentObjectIds", objectIds);
				}
				try {
					Collection<String> objectIdsCollection = TextUtils.string2StringCollection(objectIds, ",");
					ObjectResultSet<SozNotificationItem> notifications = getDataController().getJSONNotificationItemByIds(objectIdsCollection,
							(Collection<UcValueType>) getUIObject().getAttribute("gridValueTypes", Collection.class));
					// The ids of the page just loaded are passed to the Notification read method
					// on the server.
					getDataControllerProxy().invokeServerMethod(
							(SOZRequest) request,
							"Notification",
							"read",
							true,
							new Object[] { "notificationItemIds", objectIdsCollection });
					// Reply shape: {totalRows: 3, recordNum: 1, data: [...]}, with recordNum
					// present only when it is not -1.
					response.addResult(
							"SIMPLEASYNCHRESULT",
							"{totalRows: " + totalAmount
									+ (recordNum != -1 ? ", recordNum: " + recordNum : "") + ", data: "
									+ notifications.getJson() + "}");
				} catch (UCatalogException ucexc) {
					// Catalog failures while loading the page surface as a database access error.
					throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
				}
			} else
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: 0, data: []}");
		} else if ("check".equals(action)) {
			boolean refresh = false;
			boolean forceRefresh = false;
			int totalAmount;
			try {
				// A missing total counts as 0.
				totalAmount = getUIObject().getAttribute("totalAmount", int.class).intValue();
			} catch (Exception exc) {
				totalAmount = 0;
			}
			AIscUIComponent searchFormFormUIObject = getUIObject().getRootComponent().getUIComponent("searchFormForm");
			SozNotificationItem criteriaObject = searchFormFormUIObject.getAttribute("criteria",
					SozNotificationItem.class);
			// Refresh is signalled only when the cached total differs from the current count for
			// the criteria, and in that case both flags are true.
			if (totalAmount != getDataController().getNotificationItemAmount(criteriaObject))
				forceRefresh = true;
			response.addResult("SIMPLEASYNCHRESULT", "{refresh: " + (refresh || forceRefresh) + ", forceRefresh: " + forceRefresh
					+ "}");
		} else if ("collapseSection".equals(action) || "expandSection".equals(action)) {
			// Unlike the criteria form, the flag here is set from the action name, on the
			// wrapper's UI object.
			IscUIObject uiObject = ((UIAnyWrapper) getWrapper()).getData().getAnyUIObject();
			uiObject.setProperty(
					"criteriaFormExpanded",
					"expandSection".equals(action));
			uiObject.resetSerializeCache();
			response.addResult("ASYNCHRESULT", "DUMMY");
		}
		return response;
	}

}
