/*
 * Serves a paged grid of password levels and opens tasks to create or edit one. "get" caches a
 * comma-separated id list on the UI object and fetches it again when it is missing, when the sort
 * changes or when a refresh is asked for. It then returns the requested slice with the total
 * count. "add" reads the totalAmount that an earlier "get" cached and refuses to add beyond ten
 * levels; otherwise it starts or switches to the creation task. "open" does the same with one task
 * per object id.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.Collection;

class PasswordLevelSearchForm_EventManager extends APasswordLevelAnyWrapperEventManager
{
	private static final long serialVersionUID = 1L;

	@Override public IResponse perform(IRequest request)
	{
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		if (action == null)
			action = "get";
		
		SOZResponse response = new SOZResponse();
		if ("get".equals(action))
		{
			String sortField = sozRequest.getNonEmpty("sortField");
			String sortDirection = sozRequest.getNonEmpty("sortDirection");
			
			String originalSortField = getUIObject().getProperty("sortField", String.class);
			String originalSortDirection = getUIObject().getProperty("sortDirection", String.class);
			// если список объектов ещё не получен или изменилась сортировка - обновим список
			String objectIds = getUIObject().getAttribute("objectIds", String.class);
			// The list is fetched again when no ids are cached yet, or when the field or direction
			// differs from those stored with the cached list.
			boolean refresh = objectIds == null || !originalSortField.equals(sortField) || !originalSortDirection.equals(sortDirection);
			
			// An explicit reload applies only when a refresh is not already due and the "refresh"
			// parameter parses as true.
			boolean refreshReload = !refresh && request.get("refresh") != null && Boolean.parseBoolean(request.get("refresh"));
			int recordNum;
			try
			{
				recordNum = getUIObject().getAttribute("recordNum", Integer.class);
			}
			catch (Exception exc) //нет аттрибута
			{
				// Any failure reading the attribute, such as when it is absent, is treated as "no
				// record selected", which is -1.
				recordNum = -1;
			}
			
			if (refresh || refreshReload)
			{
				// Only the exact direction "ascending" sorts ascending; any other value sorts
				// descending.
				objectIds = getDataController().searchPasswordLevelIds(sortField, sortDirection.equals("ascending"));
				
				// The count is the number of commas plus one, so "a,b,c" gives 3 and an empty
				// string gives 0.
				int totalAmount = "".equals(objectIds) ? 0 : (TextUtils.countMatches(objectIds, ",") + 1);
				getUIObject().setAttribute("totalAmount", totalAmount);
				getUIObject().setProperty("sortField", sortField);
				getUIObject().setProperty("sortDirection", sortDirection);
				getUIObject().setAttribute("objectIds", objectIds);
				// An ordinary refresh clears the selected record. An explicit reload keeps it, so
				// the reply can still carry recordNum.
				if (!refreshReload && recordNum != -1)
				{
					recordNum = -1;
					getUIObject().setAttribute("recordNum", -1);
				}
			}
			else
			{
				// When the cached list is reused, the selected record is cleared.
				recordNum = -1;
				getUIObject().setAttribute("recordNum", -1);
			}
			// Read from the cache, whether it was just stored or set by an earlier call.
			int totalAmount = getUIObject().getAttribute("totalAmount", Integer.class);
				
			if (totalAmount > 0)
			{
				//поддерживается постраничная загрузка
				String startRowParam = sozRequest.get("startRow");
				String endRowParam = sozRequest.get("endRow");
				if (startRowParam != null)
				{
					int startRow = Integer.parseInt(startRowParam);
					int endRow = Integer.parseInt(endRowParam);
					// The slice starts at startRow and takes endRow - startRow ids, so startRow 0
					// and endRow 75 ask for 75 ids. The slice is also stored as currentObjectIds.
					objectIds = TextUtils.substring(objectIds, ",", startRow, endRow - startRow);
					getUIObject().setAttribute("currentObjectIds", objectIds);
				}
				Collection<String> objectIdsCollection = TextUtils.string2StringCollection(objectIds, ",");
				@SuppressWarnings({"unchecked", "rawtypes"})
				ObjectResultSet<UibPasswordLevel> passwordLevels = getDataController().getJSONPasswordLevelByIds(objectIdsCollection, getUIObject().getAttribute("gridValueTypes", Collection.class));
				// The JSON is built by hand: totalRows, recordNum only when a record is selected,
				// then the data array.
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: " + totalAmount + (recordNum != -1 ? ", recordNum: " + recordNum : "") + ", data: " + passwordLevels.getJson() + "}");
			}
			else //возвращаем пустой список
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: 0, data: []}");
		}
		else if ("add".equals(action))
		{
			int totalAmount = getUIObject().getAttribute("totalAmount", Integer.class);
			// The limit uses the totalAmount cached by the last "get", so levels added since then
			// are not counted.
			if (totalAmount >= 10) // не более 10 наборов требований к паролю: показываем окно ошибки
			{
				UIAnyWrapper errorMessageDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
				errorMessageDialog.getData().getAnyUIObject().setProperty("contents", "Максимальное количество наименований наборов требований к паролю не более 10. Для задания новых требований к паролю отредактируйте имеющийся набор требований к паролю");
				addOneTimeDialog(response, errorMessageDialog);
			}
			else //не запрещаем запускать задачу
			{
				String taskId = "createPasswordLevel";
				// Only one creation task exists at a time, and pressing add again switches to it.
				if (!isTask(taskId))
				{
					response = getDataControllerProxy().invokeServerMethod(sozRequest, "uibPasswordLevel", action, false, new Object[0]);
					addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));				
				}
				else
					setCurrentTask(taskId, sozRequest.get("clientTabId"));
			}
		}
		else if ("open".equals(action))
		{
			//сначала проверка по taskId: если задача уже запущена - переключаемся на неё
			String taskId = "createPasswordLevel_" + sozRequest.get("id");
			if (!isTask(taskId))
			{
				response = getDataControllerProxy().invokeServerMethod(sozRequest, "uibPasswordLevel", action, false, new Object[0]);
				addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));				
			}
			else
				setCurrentTask(taskId, sozRequest.get("clientTabId"));
		}
		// For add and open, the reply may be the server method's response, which carries the new
		// task's wrapper.
		return response;
	}
}
