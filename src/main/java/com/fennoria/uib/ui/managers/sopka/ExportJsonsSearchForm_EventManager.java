/*
 * Serves the grid of exported JSON user actions. The "get" action, which is also the default,
 * returns one page of records as a JSON string under SIMPLEASYNCHRESULT. It re-runs the search
 * only when needed and caches the matching ids on the UI object as a comma-separated list, along
 * with their count. The "loadJson" action returns one exported file as a JSON download.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.datamart.utils.UserActionUcObject;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.widget.AIscUIComponent;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * uib : Обработчик событий AnyWrapper-виджета для панели выгруженных запросов
 */
class ExportJsonsSearchForm_EventManager extends ASopkaAnyWrapperEventManager {
	private static final long serialVersionUID = 1L;

	@Override
	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		if (action == null) action = "get";
		SOZResponse response = new SOZResponse();
		if ("get".equals(action)) {
			AIscUIComponent searchFormFormUIObject = getUIObject().getRootComponent().getUIComponent("searchFormForm");
			UcValueContainer criteriaObject = searchFormFormUIObject.getAttribute("criteria", UcValueContainer.class);
			String objectIds = getUIObject().getAttribute("objectIds", String.class);
			// A search is needed when no ids are cached or the criteria changed. A reload happens
			// when the criteria are unchanged but the client explicitly asks for a refresh.
			boolean refresh = (objectIds == null || (criteriaObject != null && criteriaObject.isChanged()));
			boolean refreshReload = !refresh && (request.get("refresh") != null && Boolean.parseBoolean(request.get("refresh")));
			int recordNum;
			// Any failure reading recordNum, such as unboxing a missing value, yields -1, which
			// means no record position is sent.
			try {
				recordNum = getUIObject().getAttribute("recordNum", Integer.class);
			} catch (Exception exc){
				recordNum = -1;
			}
			Collection<UcValueType> gridValueTypes = getUIObject().getAttribute("gridValueTypes", UcValueTypeContainer.class).getValueTypes();
			if (refresh || refreshReload){
				objectIds = getDataController().searchExportJsonUserActionIds(criteriaObject);
				// The count is the number of commas plus one, with an empty string counting as 0;
				// for example "4,9,12" gives 3.
				getUIObject().setAttribute("totalAmount", "".equals(objectIds) ? 0 : TextUtils.countMatches(objectIds, ",")+1);
				getUIObject().setAttribute("objectIds", objectIds);
				// A fresh search drops any stored record position, while an explicit reload keeps
				// it.
				if (!refreshReload && recordNum != -1){
					recordNum = -1;
					getUIObject().setAttribute("recordNum", -1);
				}
				if (criteriaObject != null && criteriaObject.isChanged()){
					// Runs only when the changed criteria caused this search.
					criteriaObject.fixResetValuePoint();
				}
			} else {
				// With cached ids reused as they are, the stored record position is cleared.
				recordNum = -1;
				getUIObject().setAttribute("recordNum", -1);
			}
			int totalAmount = getUIObject().getAttribute("totalAmount", Integer.class);
			if (totalAmount > 0){
				String startRowParam = sozRequest.get("startRow");
				String endRowParam = sozRequest.get("endRow");
				if (startRowParam != null){
					int startRow = Integer.parseInt(startRowParam);
					int endRow = Integer.parseInt(endRowParam);
					// For startRow 20 and endRow 40 this passes start 20 and count 20, narrowing
					// the id list to the requested page. The page is also stored as
					// currentObjectIds.
					objectIds = TextUtils.substring(objectIds, ",", startRow, endRow-startRow);
					getUIObject().setAttribute("currentObjectIds", objectIds);
				}
				Collection<String> objectIdsCollection = TextUtils.string2StringCollection(objectIds, ",");
				ObjectResultSet<UcObject> sopkaObjects = getDataController().getExportJsonObjectsByIds(objectIdsCollection, gridValueTypes);
				// recordNum appears only when it is not -1, for example {totalRows: 3, data:
				// [...]}.
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: "+totalAmount+(recordNum != -1 ? ", recordNum: "+recordNum : "")+", data: "+sopkaObjects.getJson()+"}");
			} else {
				// With no matches, no objects are loaded and an empty page is returned.
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: 0, data: []}");
			}
		} else if ("loadJson".equals(action)){
			String id = request.get("id");
			UserActionController userActionController = getDataController().getController("UserAction", UserActionController.class);
			UserActionUcObject userAction = userActionController.getUserAction(id);
			// The file path is the static folder's absolute path concatenated directly with the
			// stored file path; no separator is inserted between them.
			File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
			response.getFileDetails().setFileName(userAction.getFileName());
			response.getFileDetails().setFileMimeType(ValueTypeManager.getMimeType("json"));
			response.getFileDetails().setFileExtension("json");
			try {
				response.getFileDetails().setFileContent(FileUtils.readFileToByteArray(new File(staticFilesDir.getAbsolutePath()+userAction.getFilePath())));
			} catch (Exception exc) {
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
			response.addResult("SIMPLEASYNCHRESULT", "true");
		}
        // Actions other than "get" and "loadJson" return an empty response.
        return response;
	}
}
