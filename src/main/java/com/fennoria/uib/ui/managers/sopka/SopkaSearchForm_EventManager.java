/*
 * Handles events from a Sopka search grid. "get" pages through a cached, comma-separated list of
 * matching ids, "add" and "open" open detail tasks, and two dialog flows either send an object
 * through SopkaCenterClient or offer it as a JSON download. Search state is kept as attributes and
 * properties on the UI object (objectIds, totalAmount, recordNum, sortField, sortDirection), so a
 * repeated get reuses the id list and loads only the requested rows. Sending and downloading take
 * two steps: the action stores the selected id and shows a dialog, and the dialog callback then
 * does the work. Subclasses supply criteria through getCriteria.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.rest.sopkacenter.client.SopkaCenterClient;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class SopkaSearchForm_EventManager extends ASopkaAnyWrapperEventManager {
    
    private static Logger logger = Logger.getLogger(SopkaGeneralUIEventManagerBuilder.class);
    
    private static final long serialVersionUID = 1L;

    @Override
    public IResponse perform(IRequest request) {
	SOZRequest sozRequest = (SOZRequest)request;
	String action = sozRequest.getAction();
	// A request with no action is treated as a grid data fetch.
	if(action == null)
	    action = "get";
	SOZResponse response = new SOZResponse();
	// The object class used for both searching and adding.
	String className = getUIObject().getAttribute("CLASS_NAME", String.class);

	if("get".equals(action)) {
	    UcValueContainer criteriaObject = getCriteria();
	    String sortField = sozRequest.getNonEmpty("sortField"), sortDirection = sozRequest.getNonEmpty("sortDirection");
	    String originalSortField = getUIObject().getProperty("sortField", String.class);
	    String originalSortDirection = getUIObject().getProperty("sortDirection", String.class);
	    String objectIds = getUIObject().getAttribute("objectIds", String.class);
	    // A new search runs when no ids are cached yet, when the sort field or direction differs
	    // from the stored one, or when the criteria changed since their last reset point. For
	    // example, a stored "name"/"ascending" sort and a request for "name"/"descending" gives
	    // refresh = true.
	    boolean refresh = objectIds == null || !originalSortField.equals(sortField) || !originalSortDirection.equals(sortDirection) || (criteriaObject != null && criteriaObject.isChanged());
	    // An explicit refresh=true with nothing else changed runs the search again but keeps the
	    // remembered record position.
	    boolean refreshReload = !refresh && request.get("refresh") != null && Boolean.parseBoolean(request.get("refresh"));
	    int recordNum = -1;
	    // If the attribute is missing, the exception from the lookup or unboxing is swallowed and
	    // recordNum stays -1.
	    try {
		recordNum = getUIObject().getAttribute("recordNum", Integer.class);
	    } catch(Exception exc){}
	    UcValueTypeContainer valueTypeContainer = getUIObject().getAttribute("gridValueTypes", UcValueTypeContainer.class);
	    Collection<UcValueType> gridValueTypes = valueTypeContainer.getValueTypes();
	    
	    if(refresh || refreshReload) {
		boolean emptyStatus = false;
		UcValueList statusValue = null;
		if(criteriaObject != null) {
		    statusValue = criteriaObject.getValue("incidentrequest_status", UcValueList.class);
		    if(statusValue != null) {
			// An empty status criterion whose list has hidden items is temporarily filled with
			// every visible item, so hidden statuses are not matched. For items Open and Closed
			// (visible) and Archived (hidden), an empty selection searches Open and Closed. The
			// value is reset again with setValue(-1) after the search.
			emptyStatus = statusValue.isEmpty() && statusValue.getValueTypeList().getListItems().stream().filter(item -> !item.getVisible()).count() > 0;
			if(emptyStatus) {
			    statusValue.getNotNullListItems().addAll(statusValue.getValueTypeList().getListItems().stream().filter(UcListItem::getVisible).collect(Collectors.toList()));
			}
		    }
		}
		// Maps the sort field name to the id of the first grid value type with that name. With no
		// sort field, the search gets null.
		String sortValueTypeId = !StringUtils.isEmpty(sortField) ? gridValueTypes.stream().filter(item -> item.getName().equals(sortField)).collect(Collectors.toList()).get(0).getId() : null;
		// Any direction other than "ascending" sorts descending.
		objectIds = getDataController().searchSopkaObjectsIdsByCriteria(className, criteriaObject, sortValueTypeId, sortDirection.equals("ascending"));
		// Counts the ids as commas plus one, so "12,15,20" gives 3; the empty string gives 0.
		getUIObject().setAttribute("totalAmount", "".equals(objectIds) ? 0 : TextUtils.countMatches(objectIds, ",") + 1);
		getUIObject().setProperty("sortField", sortField);
		getUIObject().setProperty("sortDirection", sortDirection);
		getUIObject().setAttribute("objectIds", objectIds);
		// A new search drops the remembered record position unless it is a refresh reload.
		if(!refreshReload && recordNum != -1) {
		    recordNum = -1;
		    getUIObject().setAttribute("recordNum", -1);
		}
		if(emptyStatus)
		    statusValue.setValue(-1);
		// Fixing the reset point here stops the same criteria from forcing another search on the
		// next get.
		if(criteriaObject != null && criteriaObject.isChanged())
		    criteriaObject.fixResetValuePoint();
	    } else {
		// With nothing changed, the position is cleared as well, so recordNum reaches the client
		// only after a refresh reload.
		recordNum = -1;
		getUIObject().setAttribute("recordNum", -1);
	    }
	    int totalAmount = getUIObject().getAttribute("totalAmount", Integer.class);
	    if(totalAmount > 0) {
		String startRowParam = sozRequest.get("startRow"), endRowParam = sozRequest.get("endRow");
		if(startRowParam != null) {
		    // endRow must be present whenever startRow is. The window passed on is startRow plus a
		    // length of endRow - startRow, so startRow 0 and endRow 75 select the first 75 cached
		    // ids. Without startRow, every cached id is loaded.
		    int startRow = Integer.parseInt(startRowParam), endRow = Integer.parseInt(endRowParam);
		    objectIds = TextUtils.substring(objectIds, ",", startRow, endRow - startRow);
		    getUIObject().setAttribute("currentObjectIds", objectIds);
		}
		Collection<String> objectIdsCollection = TextUtils.string2StringCollection(objectIds, ",");
		ObjectResultSet<UcObject> sopkaObjects = getDataController().getJSONSopkaObjectsByIds(objectIdsCollection, gridValueTypes);
		// Builds {totalRows: N, recordNum: R, data: [...]} by string concatenation, and adds
		// recordNum only when it is not -1.
		response.addResult("SIMPLEASYNCHRESULT",
			    "{totalRows: " + totalAmount + (recordNum != -1 ? ", recordNum: " + recordNum : "") + ", data: " + sopkaObjects.getJson() + "}");
	    } else {
		response.addResult("SIMPLEASYNCHRESULT", "{totalRows: 0, data: []}");
	    }
	} else if("add".equals(action)) {
	    // The task id includes the current time in milliseconds.
	    String taskId = "sopka_add_" + className + "_" + System.currentTimeMillis();
	    if(!isTask(taskId)) {
		// The server-side "add" runs through the proxy with CLASS_NAME, and its wrapper becomes a
		// new task titled with the wrapper's title.
		response = getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", action, false, "CLASS_NAME", className);
		addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
	    } else {
		setCurrentTask(taskId, sozRequest.get("clientTabId"));
	    }
	} else if("open".equals(action)) {
	    // Open tasks are keyed by object id, so opening the same object again switches to its
	    // existing task instead of creating another.
	    String taskId = "sopka_edit_" + sozRequest.get("id");
	    if(!isTask(taskId)) {
		response = getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", action, false);
		addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
	    } else {
		setCurrentTask(taskId, sozRequest.get("clientTabId"));
	    }
	} else if("sendToCenter".equals(action) || "loadJson".equals(action)) {
	    // Stores the id for the later dialog callback. The "sopkaRequestNumber" attribute must be
	    // set, because toString is called on it.
	    getUIObject().setAttribute("selectedId", request.get("id"));
	    addOneTimeDialog(response, prepareRequestProcessingInfoDialog(sozRequest, action, getUIObject().getAttribute("sopkaRequestNumber").toString()));
	} else if(request.get("dialog") != null && request.get("dialog").equals("sendToCenterInfoDialog")) {
	    IscUIObject listUIObject = getUIObject().getProperty("searchFormListGrid", IscUIObject.class);
	    // Takes the selection from the list grid component when one is registered, and otherwise
	    // from the id stored by the earlier action.
	    String id = listUIObject == null ? getUIObject().getAttribute("selectedId", String.class) : listUIObject.getAttribute("selectedId", String.class);
	    UcObject object = getDataController().getUcObject(id);
	    String json4SopkaCenter = getDataController().getJSON2SopkaCenter(object);
	    try {
		// An object that already has an external id is updated. Otherwise it is created, and the
		// returned id is saved through the proxy so the next send becomes an update.
		if(StringUtils.isNotBlank(object.getExternalId()))
		    SopkaCenterClient.updateSopkaObject(object.getValue().getValueType().getName(), object.getExternalId(), json4SopkaCenter);
		else {
		    String externalId = SopkaCenterClient.createSopkaObject(object.getValue().getValueType().getName(), json4SopkaCenter);
		    object.setExternalId(externalId);
		    getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "save", true, "dataObject", object);
		}
	    } catch (Exception exc) {
		// Any client failure is rethrown as a system error, and the post-processing below is
		// skipped.
		throw new SOZException(Constants.ERROR_SYSTEM, exc);
	    }
	    // The post-action decides whether the current task closes. If it stays open, a success
	    // info dialog is shown.
	    boolean closeSopkaRequest = requestProcessingPostAction(sozRequest, response, object, null, null);
	    if(closeSopkaRequest)
		getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
	    else{
		UIAnyWrapper infoDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
		infoDialog.getData().getAnyUIObject().setProperty("contents", "Данные успешно отправлены в НКЦ КИ");
		addOneTimeDialog(response, infoDialog);
	    }
	} else if(request.get("dialog") != null && request.get("dialog").equals("loadJsonInfoDialog")) {
	    IscUIObject listUIObject = getUIObject().getProperty("searchFormListGrid", IscUIObject.class);
	    String id = listUIObject == null ? getUIObject().getAttribute("selectedId", String.class) : listUIObject.getAttribute("selectedId", String.class);
	    UcObject object = getDataController().getUcObject(id);
	    // The download is named after the class name and id, for example "Incident_42.json".
	    response.getFileDetails().setFileName(object.getUcClass().getName() + "_" + id + ".json");
	    response.getFileDetails().setFileMimeType(ValueTypeManager.getMimeType("json"));
	    response.getFileDetails().setFileExtension("json");
	    // The JSON is encoded as UTF-8.
	    response.getFileDetails().setFileContent(object.getJson().getBytes(StandardCharsets.UTF_8));
	    try {
		File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
		CryptoModule cryptoModule = CryptoModule.getInstance();
		// The stored copy's name is the hex digest of the download name joined with the current
		// time. It is placed under a folder named after the object key, inside the configured
		// static files folder.
		String encodedFileName = new String(cryptoModule.toHex(cryptoModule.getDigest((response.getFileDetails().getFileName() + "_" + System.currentTimeMillis()).getBytes())));
		String targetUrl = "/" + object.getObjectKey() + "/" + encodedFileName;
		File targetFile = new File(staticFilesDir.getAbsolutePath() + targetUrl);
		// Creates any missing folders before writing.
		if(!targetFile.getParentFile().exists())
		    targetFile.getParentFile().mkdirs();
		FileUtils.writeByteArrayToFile(targetFile, response.getFileDetails().getFileContent());
		boolean closeSopkaRequest = requestProcessingPostAction(sozRequest, response, object, response.getFileDetails().getFileName(), targetUrl);
		if(closeSopkaRequest)
		    getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
		else{
		    response.addResult("SIMPLEASYNCHRESULT", "true");
		}
	    } catch(Exception exc) {
		// Failures while storing the copy or running the post-action are only logged. The download
		// content is already set, so the response is still returned.
		logger.error("Cannot track load json event for object " + object.getId(), exc);
	    }
	}
	
	return response;
    }
    
    /**
     * The base manager has no criteria, so its searches never change the status criterion and
     * never refresh because criteria changed.
     */
    protected UcValueContainer getCriteria() {
	return null;
    }
}
