/*
 * Handles the actions of a form that lists the incidents tied to an incident request: loading the
 * grid data, opening incident edit or view tabs, sending one incident through SopkaCenterClient,
 * and exporting incidents as a JSON download. State passes between calls through attributes on the
 * UI object: "get" stores totalAmount, "loadJson" stores incidentIds, and "sendToCenter" stores
 * selectedId. The later dialog callbacks read these back, so each action must run before its
 * matching confirmation dialog. The export also writes a copy under the static files folder,
 * records a user action, appends to the request's report and refreshes the parent task.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.server.rest.sopkacenter.client.SopkaCenterClient;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class UibIncidentSearchForm_EventManager extends ASopkaAnyWrapperEventManager{
	private static Logger logger = Logger.getLogger(SopkaGeneralUIEventManagerBuilder.class);
	private static final long serialVersionUID = 1L;

	@Override
	public IResponse perform(IRequest req){
		SOZRequest request = (SOZRequest)req;
		String action = request.getAction();
		// A request with no action is treated as a list load.
		if (action == null) action = "get";
		
		SOZResponse response = new SOZResponse();
		// The result is a script object literal with unquoted keys; two incident JSONs "{a}" and
		// "{b}" give "{totalRows: 2, data: [{a},{b}]}".
		if ("get".equals(action)){
			String incidentRequestId = getUIObject().getAttribute("incidentRequestId", String.class);
			List<String> jsonObjects = getDataController().getUibIncidentJSONs(incidentRequestId);
			// Stored so the export dialog can tell whether only part of the list was chosen.
			getUIObject().setAttribute("totalAmount", jsonObjects.size());
			if (!jsonObjects.isEmpty()){
				String json = jsonObjects.stream().collect(Collectors.joining(","));
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: " + jsonObjects.size() + ", data: [" + json + "]}");
			}else{
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: 0, data: []}");
			}
		}else if("edit".equals(action)){
			String incidentRequestId = getUIObject().getAttribute("incidentRequestId", String.class);
			String id = request.get("id");
			// One task per incident id, so opening an incident that is already open switches to
			// its existing tab instead of building a second one.
			String taskId = "incident_edit_" + request.get("id");

			//открываем окно редактирования (просмотра) инцидента
			if (!isTask(taskId)){
				String sopkaRequestId = getUIObject().getAttribute("sopkaRequestId", String.class);
				// The server method depends on whether a sopkaRequestId attribute is set:
				// "incidentEdit" if it is, "incidentView" if not.
				response = getDataControllerProxy().invokeServerMethod(request, "sopkaGeneral", sopkaRequestId != null ? "incidentEdit" : "incidentView", false, new Object[]{"incidentRequestId", incidentRequestId, "incidentId", id});
				addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), request.get("clientTabId"));
			}else{
				setCurrentTask(taskId, request.get("clientTabId"));
			}
		}else if ("loadJson".equals(action)){
			// The raw comma-separated id list is kept for the loadJsonInfoDialog callback, which
			// does the export.
			getUIObject().setAttribute("incidentIds", request.get("incidentIds"));
			// The sopkaRequestNumber attribute must be set, because toString is called on it
			// directly.
			addOneTimeDialog(response, prepareRequestProcessingInfoDialog(request, action, getUIObject().getAttribute("sopkaRequestNumber").toString()));
		}else if ("sendToCenter".equals(action)){
			String id = req.get("id");
			//проверяем обязательное поле incident_system
			String sopkaRequestId = getUIObject().getAttribute("incidentRequestId", String.class);
			// The variable named sopkaRequestId holds the incidentRequestId attribute, the same
			// lookup the send dialog callback uses.
			UcObject incidentObject = getDataController().getIncidentForExternal(null, sopkaRequestId, id);
			// The incident_system value is the required field checked here; if it is empty, only
			// the warning dialog is returned and nothing is sent.
			if (((UcValueComposition)incidentObject.getValue()).getValueByValueTypeName("incident_system", UcValue.class).isEmpty()){
				UIAnyWrapper requiredFieldsDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("InfoDialog.template"));
				requiredFieldsDialog.getData().getAnyUIObject().setProperty("contents", "Перед отправкой в НКЦ КИ необходимо заполнить обязательные поля инцидента");
				addOneTimeDialog(response, requiredFieldsDialog);
			}else{
				// Used by the send dialog callback when the form has no searchFormListGrid
				// property.
				getUIObject().setAttribute("selectedId", id);
				//открываем окно с информацией
				addOneTimeDialog(response, prepareRequestProcessingInfoDialog(request, action, getUIObject().getAttribute("sopkaRequestNumber").toString()));
			}
		}else if (req.get("dialog") != null && req.get("dialog").equals("sendToCenterInfoDialog")){
			IscUIObject listUIObject = getUIObject().getProperty("searchFormListGrid", IscUIObject.class);
			// The grid's own selection takes priority; the attribute saved by "sendToCenter" is
			// the fallback.
			String id = listUIObject == null ? getUIObject().getAttribute("selectedId", String.class) : listUIObject.getAttribute("selectedId", String.class);
			String sopkaRequestId = getUIObject().getAttribute("incidentRequestId", String.class);
			UcObject incidentObject = getDataController().getIncidentForExternal(null, sopkaRequestId, id);
			String json = getDataController().getJSON2SopkaCenter(incidentObject);
			try{
				// There are three cases. An external id means the center already holds the object,
				// so it is updated. A request id without an external id means it was sent and is
				// still pending. With neither, a new object is created and its returned request id
				// is saved on the incident.
				if (StringUtils.isNotBlank(incidentObject.getExternalId())){
					SopkaCenterClient.updateSopkaObject(incidentObject.getValue().getValueType().getName(), incidentObject.getExternalId(), json);
				}else if (StringUtils.isNotBlank(incidentObject.getRequestId())){
					UIAnyWrapper alreadySentDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("InfoDialog.template"));
					alreadySentDialog.getData().getAnyUIObject().setProperty("contents", "Инцидент уже ранее был отправлен в НКЦ КИ и ожидает обработки");
					addOneTimeDialog(response, alreadySentDialog);
					// Returning here skips the post-action, so the task is not closed.
					return response;
				}else{
					String requestId = SopkaCenterClient.createSopkaObject(incidentObject.getValue().getValueType().getName(), json);
					incidentObject.setRequestId(requestId);
					getDataControllerProxy().invokeServerMethod(request, "sopkaGeneral", "save", true, new Object[]{"dataObject", incidentObject});
				}
			}catch(Exception exc){
				// SOZException passes through unchanged; any other failure is wrapped with
				// ERROR_SYSTEM.
				if (exc instanceof SOZException)
					throw (SOZException)exc;
				else
					throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
			// The inherited post-action decides the outcome: true closes the current tab, false
			// shows a success dialog.
			boolean closeSopkaRequest = requestProcessingPostAction(request, response, incidentObject, null, null);
			if (closeSopkaRequest)
				getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
			else{
				UIAnyWrapper sentInfoDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("InfoDialog.template"));
				sentInfoDialog.getData().getAnyUIObject().setProperty("contents", "Данные успешно отправлены в НКЦ КИ");
				addOneTimeDialog(response, sentInfoDialog);
			}
		}else if (req.get("dialog") != null && req.get("dialog").equals("loadJsonInfoDialog")){
			// Unboxed to int, so "get" must have stored totalAmount first.
			int totalAmount = getUIObject().getAttribute("totalAmount", Integer.class);
			String incidentIds = getUIObject().getAttribute("incidentIds", String.class);
			// Counts ids by commas, so "5,7,9" gives 3.
			int incidentsAmount = TextUtils.countMatches(incidentIds, ",") + 1;
			
			String incidentRequestId = getUIObject().getAttribute("incidentRequestId", String.class);
			UcObject requestObject = getDataController().getUcObject(incidentRequestId);
			// The id filter is passed only when fewer incidents were chosen than were listed. With
			// 3 chosen out of 3 listed, null is passed and the whole request is exported.
			String json = getDataController().getIncidentJsonsForExternal(incidentRequestId, incidentsAmount < totalAmount ? incidentIds : null);
			// The download is named after the request's incidentrequest_number value plus ".json".
			String fileName = (((UcValueComposition)requestObject.getValue()).getValueByValueTypeName("incidentrequest_number", UcValueText.class)).getText() + ".json";
			response.getFileDetails().setFileName(fileName);
			response.getFileDetails().setFileMimeType(ValueTypeManager.getMimeType("json"));
			response.getFileDetails().setFileExtension("json");
			// The file details are set before the try block, so the download is returned even if
			// the later bookkeeping fails.
			response.getFileDetails().setFileContent(json.getBytes(StandardCharsets.UTF_8));
			try{
				File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
				CryptoModule cryptoModule = CryptoModule.getInstance();
				// Hashing the file name together with the current milliseconds gives each export a
				// distinct hex name, so repeated exports of the same request do not overwrite each
				// other.
				String encodedFileName = new String(cryptoModule.toHex(cryptoModule.getDigest((response.getFileDetails().getFileName() + "_" + System.currentTimeMillis()).getBytes())));
				// Files are grouped in a folder per request object key; the same relative path is
				// recorded as the action's URL.
				String targetUrl = "/" + requestObject.getObjectKey() + "/" + encodedFileName;
				File targetFile = new File(staticFilesDir.getAbsolutePath() + targetUrl);
				// Creates the per-request folder on first export.
				if (!targetFile.getParentFile().exists())
					targetFile.getParentFile().mkdirs();

				FileUtils.writeByteArrayToFile(targetFile, response.getFileDetails().getFileContent());
				String sopkaRequestId = getUIObject().getAttribute("sopkaRequestId", String.class);
				String sopkaRequestNumber = getUIObject().getAttribute("sopkaRequestNumber", String.class);
				UserActionController userActionController = getDataController().getController("UserAction", UserActionController.class);
				userActionController.addUserAction(
					requestObject.getClassId(), 
					String.valueOf(Constants.OPERATION_GENERAL_EXPORT), 
					getUIObject().getAttribute("userDesignation", String.class), 
					"Инциденты (кол-во: " + incidentsAmount + "), запрос от НКЦ КИ: " + sopkaRequestNumber, true, response.getFileDetails().getFileName(), targetUrl);

				UcObject sopkaRequest = getDataController().getUcObject(sopkaRequestId);
				UcValueComposition sopkaRequestValue = (UcValueComposition)sopkaRequest.getValue();
				UcValueText reportValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_report", UcValueText.class);
				// An empty report starts with a heading line; otherwise the new entry is appended
				// after the existing text.
				if (reportValue.isEmpty()){
					reportValue.setText("Выгружены данные:\nИнциденты (кол-во: " + incidentsAmount + ")");
				}else
					reportValue.setText(reportValue.getText() + ":\nИнциденты (кол-во: " + incidentsAmount + ")");

				// A missing closeRequestVt parameter parses as false, leaving the request open.
				boolean closeSopkaRequest = Boolean.parseBoolean(req.get("closeRequestVt"));
				if (closeSopkaRequest){
					UcValueList statusValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_status", UcValueList.class);
					statusValue.setValue(IncidentRequestStatus.FINISHED.value());
				}
				// The report text, and the status if it was changed, are stored only by this save.
				getDataControllerProxy().invokeServerMethod(request, "sopkaGeneral", "save", true, new Object[]{"dataObject", sopkaRequest});
				// A non-UI refresh request makes the parent task reload its data so that it shows
				// the new report and status.
				SOZRequest refreshRequest = new SOZRequest();
				refreshRequest.put("action", "refresh");
				refreshRequest.setUi(false);
				UIWrapper parentUIWrapper = getTaskExplorerWrapper().getData().getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentParentTaskId(request.get("clientTabId")));
				parentUIWrapper.performAction(refreshRequest);
				if (closeSopkaRequest)
					getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
				else response.addResult("SIMPLEASYNCHRESULT", "true");
			}catch(Exception exc){
				// Any failure from writing the file through the refresh is only logged; the file
				// content is still returned to the client.
				logger.error("Cannot track load json event for object " + requestObject.getId(), exc);
			}
		}
		return response;
	}
}
