/*
 * Serves the user search grid and the actions launched from it: paged search with sorting, opening
 * edit and create tasks, and exporting one user as JSON, either as a download or by sending it to
 * SopkaCenterClient. The manager keeps its search state as attributes on its UI object: the cached
 * comma-joined id list, total count, sort settings, selected row and selected user id. Each export
 * is a two-step exchange. A first request stores the chosen id and returns a confirmation dialog,
 * and the dialog's answer comes back as a second request. That request does the export and then
 * runs requestProcessingPostAction, which updates the linked request object.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.server.rest.sopkacenter.client.SopkaCenterClient;
import com.fennoria.uib.ui.managers.sopka.IncidentRequestStatus;
import com.google.gson.Gson;
import com.ui.proxy.smartclient.widget.AIscUIComponent;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class UserSearchForm_EventManager extends AnyWrapperCommonEventManager {

	private static final long serialVersionUID = 1L;

	/**
	 * Used only to log a failed copy of the downloadable JSON file to the static files folder.
	 */
	private static Logger logger = Logger.getLogger(UserUIEventManagerBuilder.class);

	/**
	 * Transient, so it is not kept if the manager is serialized; getDataController recreates it on
	 * first use.
	 */
	private transient UserController dataController;

	/**
	 * Lazily obtains the "User" controller from ControllerFactory and caches it in dataController,
	 * so later calls reuse one instance.
	 */
	public UserController getDataController() throws SOZException {
		if (dataController == null) {
			dataController = ControllerFactory.getController("User", UserController.class);
		}
		return dataController;
	}

	/**
	 * Dispatches on the action, or on the dialog parameter for confirmation answers, and always
	 * returns a SOZResponse. An unmatched action returns the empty response.
	 */
	@Override
	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest) request;
		String action = sozRequest.getAction();
		// A request without an action is treated as a grid data fetch.
		if (action == null) {
			action = "get";
		}

		SOZResponse response = new SOZResponse();

		if ("get".equals(action)) {
			// IF criteria points to fresh DS search
			AIscUIComponent searchFormFormUIObject = this.getUIObject().getRootComponent().getUIComponent("searchFormForm");
			UcValueContainer criteriaObject = searchFormFormUIObject.getAttribute("criteria", UcValueContainer.class);

			String sortField = sozRequest.getNonEmpty("sortField");
			String sortDirection = sozRequest.getNonEmpty("sortDirection");

			String originalSortField = this.getUIObject().getProperty("sortField", String.class);
			String originalSortDirection = this.getUIObject().getProperty("sortDirection", String.class);

			String objectIds = this.getUIObject().getAttribute("objectIds", String.class);

			// A new search runs when no id list is cached yet, when the sort field or direction
			// differs from the stored one, or when the search form's criteria report a change.
			boolean refresh = (objectIds == null) || !originalSortField.equals(sortField) || !originalSortDirection.equals(sortDirection) || criteriaObject.isChanged();
			// A reload is a client-forced search (refresh=true) when nothing else requires one; it
			// is the only path that keeps the stored recordNum.
			boolean refreshReload = !refresh && request.get("refresh") != null ? Boolean.parseBoolean(request.get("refresh")) : false;

			int recordNum;
			// A missing or unreadable recordNum becomes -1, which means no row to report back.
			try {
				recordNum = this.getUIObject().getAttribute("recordNum", Integer.class);
			} catch (Exception exc) {
				recordNum = -1;
			}
			if (refresh || refreshReload) {
				// The controller returns matching ids as one comma-separated string. Any
				// sortDirection other than "ascending" is passed as descending.
				objectIds = getDataController().searchUsers(criteriaObject, sortField, sortDirection.equals("ascending"));
				// The total is the number of commas plus one, except for an empty string: "5,9,12"
				// gives 3, "" gives 0.
				this.getUIObject().setAttribute("totalAmount", "".equals(objectIds) ? 0 : (TextUtils.countMatches(objectIds, ",") + 1));
				this.getUIObject().setProperty("sortField", sortField);
				this.getUIObject().setProperty("sortDirection", sortDirection);
				this.getUIObject().setAttribute("objectIds", objectIds);
				// The reset point is fixed only after the new ids are stored, so the criteria that
				// produced this list are the baseline for the next change check.
				if (criteriaObject.isChanged()) {
					criteriaObject.fixResetValuePoint();
				}

				// A plain refresh clears the row remembered by "edit", because that row position
				// is stale in a new result set.
				if (!refreshReload && recordNum != -1) {
					recordNum = -1;
					this.getUIObject().setAttribute("recordNum", -1);
				}
			} else {
				// A fetch served from the cached list never reports a selected row.
				recordNum = -1;
				this.getUIObject().setAttribute("recordNum", -1);
			}

			// Read back from the attribute rather than computed, so cached fetches reuse the count
			// from the last search.
			int totalAmount = this.getUIObject().getAttribute("totalAmount", Integer.class);
			if (totalAmount > 0) {
				String startRowParam = sozRequest.get("startRow");
				String endRowParam = sozRequest.get("endRow");

				// Without paging parameters the whole cached id list is loaded, and
				// currentObjectIds is left unchanged.
				if (startRowParam != null) {
					int startRow = Integer.parseInt(startRowParam);
					int endRow = Integer.parseInt(endRowParam);

					// Passes startRow and a row count of endRow - startRow. For example, startRow
					// 20 and endRow 75 give a count of 55.
					objectIds = TextUtils.substring(objectIds, ",", startRow, endRow - startRow);
					this.getUIObject().setAttribute("currentObjectIds", objectIds);
				}

				// Create search result

				List<SozUser> users = getDataController().getUsersByIds(objectIds);

				// The values for each row are given positionally: fio, position, email, phone.
				// This order must match the value types in the grid's meta container.
				UcValueContainer gridMetaObject = this.getUIObject().getAttribute("gridMetaObject", UcValueContainer.class);
				UcValueTypeContainer gridMetaObjectTypesContainer = gridMetaObject.getValueTypeContainer();
				List<UcValueContainer> usersObjects = new ArrayList<UcValueContainer>(users.size());
				for (SozUser user : users) {
					usersObjects.add(new UcValueContainer(user.getId(), gridMetaObjectTypesContainer, new Object[] {user.getFio(), user.getPosition(), user.getEmail(), user.getPhone()}));
				}

				// The reply is hand-built JSON. recordNum appears only when it is not -1, which
				// after the branches above means only on a reload following an edit.
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: " + totalAmount + (recordNum != -1 ? (", recordNum: " + recordNum) : "") + ", data: " + IscUIHelper.objects2JSON(usersObjects) + "}");
			} else {
				response.addResult("SIMPLEASYNCHRESULT", "{totalRows: 0, data: []}");
			}
		} else if ("edit".equals(action)) {
			// Remembering the row lets a later reload "get" tell the client which row to reselect.
			int recordNum = Integer.parseInt(sozRequest.get("recordNum"));
			String recordId = request.get("id");

			this.getUIObject().setAttribute("recordNum", recordNum);
			
			// The task id combines this UI object's id and the record id, so each user gets one
			// edit task. Opening the same user again switches to the existing task.
			String taskId = this.getUIObject().getID() + "_userEdit_" + recordId;
			
			if (!isTask(taskId)) {
				response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", action, false);
				
				UIWrapper userWrapper = response.getWrapper();
				addTask(taskId, false, userWrapper, userWrapper.getTitle(), userWrapper.getTitle(), sozRequest.get("clientTabId"));
				
			} else {
				setCurrentTask(taskId, sozRequest.get("clientTabId"));
			}

		} else if ("loadJson".equals(action) || "sendToCenter".equals(action)) {

			// The id is stored because the confirmation request that follows carries only the
			// dialog name, not the id.
			this.getUIObject().setAttribute("selectedId", request.get("id"));
			
			// Both export actions first show a confirmation dialog whose name, action plus
			// "InfoDialog", is what the branches below match on.
			addOneTimeDialog(response, prepareRequestProcessingInfoDialog(sozRequest, action, this.getUIObject().getAttribute("sopkaRequestNumber").toString()));
				
		} else if (request.get("dialog") != null && request.get("dialog").equals("sendToCenterInfoDialog")) {

			String id = this.getUIObject().getAttribute("selectedId", String.class);
			SozUser user = getDataController().getUser(id);
			String json4SopkaCenter = getJSON2SopkaCenter(user);
			try {
				// A user with a uuid is updated at the center. Otherwise a new remote object is
				// created, and its returned id is saved onto the user through the proxy.
				if (StringUtils.isNotBlank((user.getUuid()))) {
					SopkaCenterClient.updateSopkaObject("responsible-person", user.getUuid(), json4SopkaCenter);
				} else {
					String externalId = SopkaCenterClient.createSopkaObject("responsible-person", json4SopkaCenter);
					user.setUuid(externalId);
					user.setPassword(null);
					getDataControllerProxy().invokeServerMethod(sozRequest, "User", "save", true, "dataObject", user);
				}
			} catch (Exception exc) {
				// Any failure in the remote call or the save aborts the request with a system
				// error, so the request object is not updated.
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}

			// Returns true when the user ticked the close option in the dialog; the current task
			// is then closed instead of showing a success message.
			boolean closeSopkaRequest = requestProcessingPostAction(sozRequest, response, user, null);

			if (closeSopkaRequest) {
				getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
			} else {
				UIAnyWrapper sentToCenterDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
				sentToCenterDialog.getData().getAnyUIObject().setProperty("contents", "Данные успешно отправлены в НКЦ КИ");
				addOneTimeDialog(response, sentToCenterDialog);
			}
		} else if (request.get("dialog") != null && request.get("dialog").equals("loadJsonInfoDialog")) {

			String id = this.getUIObject().getAttribute("selectedId", String.class);
			SozUser user = getDataController().getUser(id);
			// The download is named user_<id>.json and holds the same UTF-8 JSON that is sent to
			// the center.
			response.getFileDetails().setFileName("user_" + id + ".json");
			response.getFileDetails().setFileMimeType(ValueTypeManager.getMimeType("json"));
			response.getFileDetails().setFileExtension("json");
			String userJson = getJSON2SopkaCenter(user);
			response.getFileDetails().setFileContent(userJson.getBytes(StandardCharsets.UTF_8));
			
			try {
				// A copy is also stored under the static files folder. The directory is the hex
				// digest of the user id, and the file name is the hex digest of the download name
				// plus the current time in milliseconds, so repeated exports of one user do not
				// overwrite each other.
				File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
				CryptoModule cryptoModule = CryptoModule.getInstance();
	
				String encodedFileName = new String(cryptoModule.toHex(cryptoModule.getDigest((response.getFileDetails().getFileName() + "_" + System.currentTimeMillis()).getBytes())));
				String targetUrl = "/" + new String(cryptoModule.toHex(cryptoModule.getDigest(user.getId().getBytes()))) + "/" + encodedFileName;
	
				File targetFile = new File(staticFilesDir.getAbsolutePath() + targetUrl);
	
				// Creates the per-user directory on its first export.
				if (!targetFile.getParentFile().exists()) {
					targetFile.getParentFile().mkdirs();
				}
				FileUtils.writeByteArrayToFile(targetFile, response.getFileDetails().getFileContent());
	
				boolean closeSopkaRequest = requestProcessingPostAction(sozRequest, response, user, targetUrl);
	
				if (closeSopkaRequest) {
					getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
				} else {
					response.addResult("SIMPLEASYNCHRESULT", "true");
				}
			} catch (Exception exc) {
				logger.error("Cannot track load json event for user " + user.getId(), exc);
			}
			
		} else if (request.getAction().equals("add")) {
			String taskId = "createUser";
			if (!isTask(taskId)) {
				response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", action, false);
				addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
				
			} else {
				setCurrentTask(taskId, sozRequest.get("clientTabId"));
			}
		}

		return response;
	}
	/**
	 * Builds the payload with a LinkedHashMap so keys keep this order, and maps each blank field
	 * to "" so every key is present. middleName is filled from getFatherName.
	 */
	private String getJSON2SopkaCenter (SozUser user) {
		Map<String, String> user4Json = new LinkedHashMap<>();

		user4Json.put("id", StringUtils.isNotBlank((user.getUuid())) ? user.getUuid(): "");
		user4Json.put("category", StringUtils.isNotBlank(user.getCategory()) ? user.getCategory(): "");
		user4Json.put("lastName", StringUtils.isNotBlank(user.getLastName()) ? user.getLastName(): "");
		user4Json.put("firstName", StringUtils.isNotBlank(user.getFirstName()) ? user.getFirstName(): "");
		user4Json.put("middleName", StringUtils.isNotBlank(user.getFatherName()) ? user.getFatherName(): "");
		user4Json.put("landlineNumber", StringUtils.isNotBlank(user.getPhone()) ? user.getPhone(): "");
		user4Json.put("mobileNumber", StringUtils.isNotBlank(user.getMobilePhone()) ? user.getMobilePhone(): "");
		user4Json.put("email", StringUtils.isNotBlank(user.getEmail()) ? user.getEmail(): "");
		user4Json.put("position", StringUtils.isNotBlank(user.getPosition()) ? user.getPosition(): "");

		Gson gson = TextUtils.getGson();

		return gson.toJson(user4Json);
	}
	/**
	 * Shared tail of both exports. It records a user action, appends the user to the request's
	 * report, optionally marks the request finished, saves it, and refreshes the parent task. It
	 * returns whether the current task should close.
	 */
	private boolean requestProcessingPostAction(SOZRequest sozRequest, SOZResponse response, SozUser user, String targetUrl) {
		String sopkaRequestId = this.getUIObject().getAttribute("sopkaRequestId", String.class);
		String sopkaRequestNumber = this.getUIObject().getAttribute("sopkaRequestNumber", String.class);
		UserActionController userActionController = getDataController().getController("UserAction", UserActionController.class);

		// targetUrl is null on the send path and the stored file path on the download path. The
		// file name comes from the response and is unset when sending.
		userActionController.addUserAction(this.getUIObject().getAttribute("userClassId", String.class), String.valueOf(Constants.OPERATION_GENERAL_EXPORT)
				, this.getUIObject().getAttribute("userDesignation", String.class), user.getFio() + ", запрос от НКЦ КИ: " + sopkaRequestNumber, true,
				response.getFileDetails().getFileName(), targetUrl);

		UcObject sopkaRequest = getDataController().getUcObject(sopkaRequestId);
		UcValueComposition sopkaRequestValue = (UcValueComposition) sopkaRequest.getValue();

		UcValueText reportValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_report", UcValueText.class);

		// The first export writes a heading line plus the user's fio; later ones append one fio
		// per line.
		if (reportValue.isEmpty()) {
			reportValue.setText("Выгружены данные:\n" + user.getFio());
		} else {
			reportValue.setText(reportValue.getText() + "\n" + user.getFio());
		}

		// Reads the checkbox built by prepareRequestProcessingInfoDialog, whose value type is
		// named closeRequestVt. A missing value parses as false.
		boolean closeSopkaRequest = Boolean.parseBoolean(sozRequest.get("closeRequestVt"));

		if (Boolean.parseBoolean(sozRequest.get("closeRequestVt"))) {
			UcValueList statusValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_status", UcValueList.class);
			statusValue.setValue(IncidentRequestStatus.FINISHED.value());
		}

		// The request object is saved even when it is not closed, so the report text persists.
		getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "save", true, "dataObject", sopkaRequest);

		// A non-UI refresh request makes the parent task reload after the request object changed.
		SOZRequest refreshParentRequest = new SOZRequest();
		refreshParentRequest.put("action", "refresh");
		refreshParentRequest.setUi(false);

		// The parent is looked up through the client tab's current task, so this must run before
		// that task is closed.
		UIWrapper parentWrapper = getTaskExplorerWrapper().getData().getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentParentTaskId(sozRequest.get("clientTabId")));

		parentWrapper.performAction(refreshParentRequest);
		return closeSopkaRequest;
	}
	/**
	 * Builds a one-time asynchronous yes/no dialog named action plus "InfoDialog". Its text and
	 * checkbox label vary by action ("loadJson" versus send), and it has one boolean field,
	 * unticked by default.
	 */
	private UIAnyWrapper prepareRequestProcessingInfoDialog(SOZRequest request, String action, String  incidentRequestNumber) {


		UIAnyWrapper requestProcessingInfoDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialogWithForm.template",
				action + "InfoDialog"));

		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("contents", "<i>" + (("loadJson".equals(action)) ? "Выгрузка": "Отправка") + " данных выполняется в рамках запроса от НКЦ КИ "
				+ incidentRequestNumber);
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("width", 420);
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("height", 250);
		UcValueType closeRequestVt = BusinessDataHandler.createBooleanValueType("closeRequestVt", "Завершить запрос после " + (("loadJson".equals(action)) ? "выгрузки json": "отправки данных"),
				false);

		UcValueTypeContainer fieldsValueTypeContainer = new UcValueTypeContainer(new UcValueType[] { closeRequestVt });

		// Converts the single value type into form field metadata, then sizes each field at 200 by
		// 50.
		List<IscUIFieldMeta> dialogFields = IscUIHelper.convertUcValueTypes(fieldsValueTypeContainer, 0, "uib");

		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(dialogFields, "width", 200, "height", 50);

		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("yesButtonTitle", "Продолжить");
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("noButtonTitle", "Отмена");
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("dataSourceFields", dialogFields);

		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());

		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("oneTime", true);

		requestProcessingInfoDialog.setAsynchronous(true);
		return requestProcessingInfoDialog;
	}
}
