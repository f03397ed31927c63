/*
 * Serves the incident search result grid and the actions launched from it. On "get" it decides
 * whether to rerun the server search. That happens when there are no cached ids, the sort changed,
 * the criteria changed, or checkIncidentListChanged sees a newer version or a different count. It
 * caches the comma-separated id list, total, sort and last version on the UI object, then returns
 * one page of incidents as JSON. "check" tells the client whether to reload. "close", "edit" and
 * "add" manage a preview child wrapper and open tasks. Collapse and expand set the criteria
 * section flag.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.widget.AIscUIComponent;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.Collection;

class IncidentSearchForm_EventManager extends AIncidentAnyWrapperEventManager {

	private static final long serialVersionUID = 1L;

	@Override
	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
			if(action==null) action="get";
		SOZResponse response = new SOZResponse();

		if("get".equals(action)) {
			// The criteria live on the searchFormForm component, which is found from the root
			// component, not on this grid object.
			AIscUIComponent searchFormFormUIObject = getUIObject().getRootComponent().getUIComponent("searchFormForm");
			UibIncident criteriaObject = searchFormFormUIObject.getAttribute("criteria",UibIncident.class);
			String sortField = sozRequest.getNonEmpty("sortField"),
				   sortDirection = sozRequest.getNonEmpty("sortDirection"),
				   originalSortField = getUIObject().getProperty("sortField",String.class),
				   originalSortDirection = getUIObject().getProperty("sortDirection",String.class);
			String objectIds = getUIObject().getAttribute("objectIds",String.class);
			// refresh forces a new search. refreshReload is true only when the client asks for a
			// refresh and none of the refresh conditions hold. For example, with the same sort,
			// unchanged criteria and refresh=true, the search reruns but the remembered recordNum
			// is kept.
			boolean refresh = objectIds==null || !originalSortField.equals(sortField) || !originalSortDirection.equals(sortDirection) || criteriaObject.isChanged(),
					refreshReload = !refresh && request.get("refresh")!=null && Boolean.parseBoolean(request.get("refresh"));
			int recordNum;
			try {
				// A missing or unconvertible attribute throws here, so recordNum falls back to -1,
				// meaning no remembered row.
				recordNum = (int)getUIObject().getAttribute("recordNum",Integer.class);
			} catch(Exception exc) {
				recordNum = -1;
			}

			if(!refresh && !refreshReload) {
				// The server is only asked when nothing already demands a search. A newer version
				// or a changed count both trigger one.
				boolean[] checkRefresh = checkIncidentListChanged(sozRequest);
				refresh = checkRefresh[0] || checkRefresh[1];
			}

			// Nothing changed, so the cached ids are reused and the remembered row is cleared,
			// which keeps recordNum out of the response.
			if(!refresh && !refreshReload) {
				recordNum = -1;
				getUIObject().setAttribute("recordNum",recordNum);
			} else {
				// The search returns every matching id as one comma-separated string.
				objectIds = (String)getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "search", true,
								    				 	"criteriaIncident",criteriaObject,
								    				 	"sortFieldName",sortField,
								    				 	"sortAscending",sortDirection.equals("ascending")).get("objectIds");
				// The count is commas plus one, so "12,15,20" gives 3. An empty string gives 0.
				getUIObject().setAttribute("totalAmount","".equals(objectIds) ? 0 : TextUtils.countMatches(objectIds,",")+1);
				getUIObject().setProperty("sortField",sortField); getUIObject().setProperty("sortDirection",sortDirection);
				getUIObject().setAttribute("objectIds",objectIds);
				if(criteriaObject.isChanged())
					criteriaObject.getValue().fixResetValuePoint();
				// An ordinary refresh drops the remembered row. A client-requested reload keeps it
				// so it can be sent back.
				if(!refreshReload && recordNum!=-1) {
					recordNum = -1;
					getUIObject().setAttribute("recordNum",recordNum);
				}
			}
			int totalAmount = (int)getUIObject().getAttribute("totalAmount",Integer.class);
			if(totalAmount>0) {
				String startRowParam = sozRequest.get("startRow"),
					   endRowParam = sozRequest.get("endRow");
				// The window passes startRow and a count of endRow-startRow, so rows 50 to 75 ask
				// for 25 ids. endRow must be sent whenever startRow is. Without startRow the whole
				// cached list is loaded and currentObjectIds is left as it was.
				if(startRowParam!=null) {
					int startRow = Integer.parseInt(startRowParam),
				    	endRow = Integer.parseInt(endRowParam);
					objectIds = TextUtils.substring(objectIds,",",startRow,endRow-startRow);
					getUIObject().setAttribute("currentObjectIds",objectIds);
				}
				try {
					ObjectResultSet<UibIncident> incidents = getDataController().getJSONIncidentByIds(TextUtils.string2StringCollection(objectIds,","),getUIObject().getAttribute("gridValueTypes",Collection.class));
					// The version of the page just sent is stored so later checks compare against
					// it.
					long lastVersion = getDataController().getIncidentsLastVersion(objectIds,1);
					getUIObject().setAttribute("lastVersion",lastVersion);
					// recordNum is included only when it is not -1, for example {totalRows: 3,
					// recordNum: 1, data: [...]}.
					response.addResult("SIMPLEASYNCHRESULT",
							"{totalRows: "+totalAmount+(recordNum!=-1 ? ", recordNum: "+recordNum : "")+", data: "+incidents.getJson()+"}");
				} catch(UCatalogException ucexc) {
					throw new SOZException(Constants.ERROR_DATABASE_ACCESS,ucexc);
				}
			} else
				response.addResult("SIMPLEASYNCHRESULT","{totalRows: 0, data: []}");
		} else if("check".equals(action)) {
			boolean[] refresh = checkIncidentListChanged(sozRequest);
			// refresh is set if either flag is set. forceRefresh is set only when the match count
			// changed.
			response.addResult("SIMPLEASYNCHRESULT","{refresh: "+(refresh[0] || refresh[1])+", forceRefresh: "+refresh[1]+"}");
		} else if("close".equals(action)) {
			// Clears the preview selection and drops the preview child wrapper if one was
			// registered.
			getUIObject().setProperty("recordId",null);
			getUIObject().setProperty("recordIndex",-1);
			if(getUIObject().getAttribute("incidentPreviewWrapperName")!=null)
				getWrapper().removeChildWrapper((String)getUIObject().getAttribute("incidentPreviewWrapperName"));
			response.addResult("ASYNCHRESULT", "DUMMY");
		} else if("edit".equals(action)) {
			int recordNum = Integer.parseInt(sozRequest.get("recordNum"));
			final String recordId = request.get("id");

			getUIObject().setAttribute("recordNum",recordNum);

			// The task id is unique per grid object and record, so reopening an open record
			// switches to its existing task.
			String taskId = getUIObject().getID()+"_incidentEdit_"+recordId;

			if(!isTask(taskId)) {
				UIWrapper incidentWrapper = null;
				boolean previewMode = request.get("previewMode")!=null && Boolean.parseBoolean(request.get("previewMode"));
				if(previewMode) {
					// The existing preview wrapper is reused only when the same record is already
					// being previewed.
					if(getUIObject().getProperty("recordId")!=null && recordId.equals((String)getUIObject().getProperty("recordId")) && getUIObject().getAttribute("incidentPreviewWrapperName")!=null)
						incidentWrapper = getWrapper().getChildWrapper( (String)getUIObject().getAttribute("incidentPreviewWrapperName") );
					if(incidentWrapper==null) {
						response = getDataControllerProxy().invokeServerMethod(sozRequest,"uibIncident", action, false);
						incidentWrapper = response.getWrapper();
						// The fetched form decides whether preview really applies. If it reports
						// false, the code falls through to full editing with the wrapper already
						// fetched.
						previewMode = (boolean)((UIAnyWrapper)incidentWrapper).getData().getAnyUIObject().getAttribute("previewMode",Boolean.class);
						if(previewMode) {
							getWrapper().addChildWrapper(incidentWrapper);
							getUIObject().setAttribute("incidentPreviewWrapperName",incidentWrapper.getName());
						}
					}
					if(previewMode) {
						getUIObject().setProperty("recordId",recordId);
						getUIObject().setProperty("recordIndex",recordNum);
						response.addResult("SIMPLEASYNCHRESULT", incidentWrapper);
					}
				}
				// For full editing the preview state is cleared and a task is opened. The edit
				// form's own manager then handles the same request with its action replaced by
				// refreshPrevNextRefs.
				if(!previewMode) {
					if(incidentWrapper==null) {
						response = getDataControllerProxy().invokeServerMethod(sozRequest,"uibIncident", action, false);
						incidentWrapper = response.getWrapper();
					}
					getUIObject().setProperty("recordId",null);
					getUIObject().setProperty("recordIndex",-1);
					if(getUIObject().getAttribute("incidentPreviewWrapperName")!=null)
						getWrapper().removeChildWrapper((String)getUIObject().getAttribute("incidentPreviewWrapperName"));
					addTask(taskId, false, incidentWrapper, incidentWrapper.getTitle(),incidentWrapper.getTitle(),
							sozRequest.get("clientTabId"));
					sozRequest.put("action", "refreshPrevNextRefs");
					((UIAnyWrapper)incidentWrapper).getData().getAnyUIObject().getEventManager().perform(sozRequest);
				}
			} else {
				setCurrentTask(taskId,sozRequest.get("clientTabId"));
			}
		} else if(request.getAction().equals("add")) {
			// The fixed task id allows only one create task at a time. A second "add" just
			// switches to it.
			String taskId = "createIncident";
			if(!isTask(taskId)) {
				response = getDataControllerProxy().invokeServerMethod(sozRequest,"uibIncident", action, false);
				addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(),
						sozRequest.get("clientTabId"));
			} else {
				setCurrentTask(taskId,sozRequest.get("clientTabId"));
			}
		} else if(request.getAction().equals("addSummary")) {
			// Builds a dialog from the InfoDialog template and shows it once.
			UIAnyWrapper errorMessageDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
			errorMessageDialog.getData().getAnyUIObject().setProperty("contents","dasdasdasdasdasdas");
			addOneTimeDialog(response,errorMessageDialog);
		} else if("collapseSection".equals(action) || "expandSection".equals(action)) {
			IscUIObject uiObject = ((UIAnyWrapper)getWrapper()).getData().getAnyUIObject();
			// Unlike the criteria form manager, this sets the flag directly from the action name
			// instead of toggling it.
			uiObject.setProperty("criteriaFormExpanded","expandSection".equals(action));
			uiObject.resetSerializeCache();
			response.addResult("ASYNCHRESULT","DUMMY");
		}
		return response;
	}

	private boolean[] checkIncidentListChanged(SOZRequest sozRequest) {
		// Index 0 marks a newer version and index 1 a changed count. The count is checked only
		// when the version is not newer.
		boolean[] refresh = new boolean[2];

		String objectIds = getUIObject().getAttribute("currentObjectIds", String.class);
		long lastVersion;
		try {
			// A missing version counts as 0, so any positive server version reports a change.
			lastVersion = getUIObject().getAttribute("lastVersion", long.class).longValue();
		} catch(Exception exc) {
			lastVersion = 0;
		}
		long newLastVersion = getDataController().getIncidentsLastVersion(objectIds, 1);
		if(newLastVersion>lastVersion) {
			refresh[0] = true;
			// The stored version is advanced so the same change is reported only once.
			getUIObject().setAttribute("lastVersion",newLastVersion);
		} else {
			int totalAmount;
			try {
				totalAmount = getUIObject().getAttribute("totalAmount", int.class).intValue();
			} catch(Exception exc) {
				totalAmount = 0;
			}
			AIscUIComponent searchFormFormUIObject = getUIObject().getRootComponent().getUIComponent("searchFormForm");
			UibIncident criteriaObject = searchFormFormUIObject.getAttribute("criteria", UibIncident.class);
			String sortField = getUIObject().getProperty("sortField", String.class),
				   sortDirection = getUIObject().getProperty("sortDirection", String.class);
			// The count is rerun with the current criteria and the stored sort, and compared with
			// the cached total.
			int newTotalAmount = (int)getDataControllerProxy().
							 invokeServerMethod(sozRequest, "uibIncident", "getAmount", true,
							    				 "criteriaIncident",criteriaObject,
							    				 "sortFieldName",sortField,
							    				 "sortAscending",sortDirection.equals("ascending")).get("amount");
			if(totalAmount!=newTotalAmount)
				refresh[1] = true;
		}
		return refresh;
	}
}
