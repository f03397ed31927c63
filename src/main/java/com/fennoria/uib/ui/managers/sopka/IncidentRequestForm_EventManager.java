/*
 * Drives the incident-request form: perform dispatches on the request's action and moves the
 * request through the statuses NEW, OPEN, PROCESSING, FINISHED and CLOSED, handing saves to the
 * superclass under the action "continue". The handlers share the UI object's attributes
 * "dataObject", "valueContainer" and "valueContainers". The save branches and every status change
 * end in adjustForm, which rebuilds the two toolbar buttons and the editability from the current
 * status and the request's parameter kind. Incident data is fetched through
 * NeurodatIncidentClient, stored as external objects under NEURODAT_INCIDENTS, and later read back
 * for JSON download. validate adds a period check for the incident parameters, and
 * calculateFieldValues fills derived responsible-person and topic fields.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.sopka.SopkaController;
import com.fennoria.uib.server.rest.data.ExternalObject;
import com.fennoria.uib.server.rest.neurodat.client.NeurodatIncidentClient;
import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncident;
import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncidentSearchRequest;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Form event handler for an incident request; the action strings that adjustForm writes into the
 * toolbar buttons are the same strings perform dispatches on.
 */
class IncidentRequestForm_EventManager extends SopkaForm_EventManager {

	private static final long serialVersionUID = 1L;

	/**
	 * Dispatches on the action string; branches that save rewrite the action to continue and call
	 * the superclass handler directly, and any unmatched action falls through to the superclass.
	 */
	@Override
	public IResponse perform(IRequest request) {
		
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		// A request without an action is treated as "get", which no branch below matches, so it
		// ends in the superclass handler.
		if(action == null){
			action = "get";
		}
		SOZResponse response = null;
		// Set on every request before dispatch, so the superclass sees it whichever branch runs.
		sozRequest.setAttribute("keepOpen", true);
		if("refresh".equals(action)){
			// Reloads the stored object by the id of the one held in the UI, pushes its values
			// into the existing value containers and keeps the reloaded object, so the form shows
			// server state; response stays null in this branch.
			UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
			dataObject = getDataController().getUcObject(dataObject.getId());
			Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>)getUIObject().getAttribute("valueContainers", Map.class);
			BusinessDataHandler.replaceValueContainer(dataObject.getValue(), valueContainers, null, false);

			getUIObject().setAttribute("dataObject", dataObject);
			
			adjustForm();
		}
		else if("continue".equals(action)){
			// Plain save through the superclass; when the response does not report a result, the
			// form is readjusted and the wrapper is sent back for redraw.
			response = (SOZResponse)super.perform(request);
			if(!response.isResult()){
				adjustForm();
				response.addResult("REFRESHWRAPPER", this.getWrapper());
			}
		}
		else if("register".equals(action)){
			// Registration sets the target status before saving; since the superclass runs on the
			// same request object, the action is rewritten to continue first.
			UcValueContainer mainValueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
			UcValueList statusValue = mainValueContainer.getValue("incidentrequest_status", UcValueList.class);
			UcValueList parametersValue = mainValueContainer.getValue("incidentrequest_parameters", UcValueList.class);
			UcListItem parametersListItem = parametersValue.getSingleListItem();
			// The request kind is recognised here by the list item name containing "по
			// инцидентам", whereas adjustForm and validate compare the item index with
			// INCIDENTREQUEST_PARAM_INCIDENT, so renaming list items changes this test only.
			boolean incidentsRequest = parametersListItem.getName().indexOf("по инцидентам") != -1;
			// статус - "открыта", если происходит запрос сведений об инцидентах, иначе - в работе
			statusValue.setValue(incidentsRequest?IncidentRequestStatus.OPEN.value():IncidentRequestStatus.PROCESSING.value());			
			// The save is reached through super.perform with action continue rather than this
			// class's perform, so the register branch is not re-entered.
			sozRequest.put("action", "continue");
			response = (SOZResponse)super.perform(request);
			if(!response.isResult()){
				adjustForm();
				response.addResult("REFRESHWRAPPER", this.getWrapper());
			}
			else{
				// When the response reports a result, the in-memory status is put back to NEW,
				// undoing the change made before the save.
				statusValue.setValue(IncidentRequestStatus.NEW.value());
			}
		}
		else if("getData".equals(action)){

			// Search filters come from the secondary container
			// "incidentrequest_incidentparameters" kept in the valueContainers map.
			UcValueContainer parametersValueContainer = ((Map<String, UcValueContainer>)getUIObject().getAttribute("valueContainers", Map.class)).get("incidentrequest_incidentparameters");

			
			NeurodatIncidentClient incidentClient = new NeurodatIncidentClient();

			NeurodatIncidentSearchRequest incidentSearchRequest = new NeurodatIncidentSearchRequest();

			UcValueList category = parametersValueContainer.getValue("incidentrequest_incidentparameters_category", UcValueList.class);
			// With no category chosen, every item of the category value type is sent, so the
			// search always carries a category filter; names are joined with bare commas, e.g.
			// items A and B give "A,B".
			Set<UcListItem> listItems = !category.isEmpty() ? category.getListItems() : category.getValueTypeList().getListItems();
			incidentSearchRequest.setCategory(listItems.stream().map(UcListItem::getName).collect(Collectors.joining(",")));

			UcValueList influence = parametersValueContainer.getValue("incidentrequest_incidentparameters_influence", UcValueList.class);
			if(!influence.isEmpty()){
				// Unlike category, influence and state names are quoted and joined, so items A and
				// B become "'A','B'"; an empty selection leaves the filter unset.
				incidentSearchRequest.setInfluence("'" + influence.getListItems().stream().map(item -> item.getName()).collect(Collectors.joining("','")) + "'");
			}
			
			UcValueList state = parametersValueContainer.getValue("incidentrequest_incidentparameters_state", UcValueList.class);
			if(!state.isEmpty()){
				incidentSearchRequest.setState("'" + state.getListItems().stream().map(item -> item.getName()).collect(Collectors.joining("','")) + "'");
			}

			UcValueText as = parametersValueContainer.getValue("incidentrequest_incidentparameters_as", UcValueText.class);
			// The text filter is skipped when blank, so spaces alone count as no filter, while the
			// responsibility-area filter below relies on the value's own isEmpty test.
			if(StringUtils.isNotBlank(as.getText())){
				incidentSearchRequest.setAs(as.getText());
			}

			UcValueText responsibilityarea = parametersValueContainer.getValue("incidentrequest_incidentparameters_responsibilityarea", UcValueText.class);
			if(!responsibilityarea.isEmpty()){
				incidentSearchRequest.setResponsibilityarea(responsibilityarea.getText());
			}

			// Both period bounds are optional and sent independently; their order is checked in
			// validate, not here.
			UcValueDateTime incidenteventtimeFrom = parametersValueContainer.getValue("incidentrequest_incidentparameters_incidenteventtime_from", UcValueDateTime.class);
			if(!incidenteventtimeFrom.isEmpty()){
				incidentSearchRequest.setIncidenteventtimeFrom(incidenteventtimeFrom.getValue());
			}

			UcValueDateTime incidenteventtimeTo = parametersValueContainer.getValue("incidentrequest_incidentparameters_incidenteventtime_to", UcValueDateTime.class);
			if(!incidenteventtimeTo.isEmpty()){
				incidentSearchRequest.setIncidenteventtimeTo(incidenteventtimeTo.getValue());
			}
			
			// The incident.source system property picks the search: only the exact value "uib"
			// calls searchIncidentsInUIB, and any other value, including the default
			// "localhost:8080", calls searchIncidents.
			String incidentSource = ApplicationProperties.getSystemProperty("incident.source", "localhost:8080");
			List<NeurodatIncident> incidents = "uib".equals(incidentSource)
				? incidentClient.searchIncidentsInUIB(incidentSearchRequest)
				: incidentClient.searchIncidents(incidentSearchRequest);
			
			if(!incidents.isEmpty()){

				UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
				
				// Found incidents are saved as external objects in table NEURODAT_INCIDENTS keyed
				// by this request's id, which is what downloadData reads back; the status then
				// moves to PROCESSING through changeStatus.
				getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "saveExternalObjects", true, new Object[]{
						"tableName", "NEURODAT_INCIDENTS",
						"incidentRequestId", dataObject.getId(),
						"objects", incidents.stream().map(item -> item).collect(Collectors.toList())
						});				
				response = changeStatus(sozRequest, IncidentRequestStatus.PROCESSING.value());
			}
			else{
				// With no incidents the status stays as it was and the user gets a one-time info
				// dialog saying no data was found.
				UIAnyWrapper dataNotFound = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
				dataNotFound.getData().getAnyUIObject().setProperty("contents", "Данные не найдены");
				response = new SOZResponse();
				addOneTimeDialog(response, dataNotFound);
			}
			
		}
		else if("uibData".equals(action)){
			UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
			// One task per request: the id is "uibData_" plus the object id, e.g. "uibData_42", so
			// a second click switches to the open task instead of starting another search.
			String taskId = action + "_" + dataObject.getId();
			if(!isTask(taskId)){
				UcValueContainer mainValueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
				
				
				UcValueList parametersValue = mainValueContainer.getValue("incidentrequest_parameters", UcValueList.class);
				UcListItem parametersListItem = parametersValue.getSingleListItem();

				UcValueText numberValue = mainValueContainer.getValue("incidentrequest_number", UcValueText.class);
				
				// The parameter kind picks the search: subject, object and system map to SOPKA_*
				// classes on sopkaGeneral, responsible persons search users on the User
				// controller, and any other index calls sopkaGeneral with action uibData and the
				// request id.
				switch(parametersListItem.getIndex()){
					case SopkaController.INCIDENTREQUEST_PARAM_SUBJECT:
						
						response = getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "startsearch", false, new Object[]{
								"CLASS_NAME", "SOPKA_SUBJECT",
								"taskTitle", "Корпоративный центр СОПКА ОАО «Альфа»",
								"sopkaRequestId", dataObject.getId(),
								"sopkaRequestNumber", numberValue.getText()
						});
						
						break;
					case SopkaController.INCIDENTREQUEST_PARAM_OBJECT:

						response = getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "startsearch", false, new Object[]{
								"CLASS_NAME", "SOPKA_OBJECT",
								"taskTitle", "Объекты",
								"sopkaRequestId", dataObject.getId(),
								"sopkaRequestNumber", numberValue.getText()
						});
						
						break;
					case SopkaController.INCIDENTREQUEST_PARAM_SYSTEM:

						response = getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "startsearch", false, new Object[]{
								"CLASS_NAME", "SOPKA_SYSTEM",
								"taskTitle", "Системы",
								"sopkaRequestId", dataObject.getId(),
								"sopkaRequestNumber", numberValue.getText()
						});
						
						break;
					case SopkaController.INCIDENTREQUEST_PARAM_RESPONSIBLE:

						response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", "startsearch", false, new Object[]{
								"area", "users",
								"taskTitle", "Пользователи",
								"sopkaRequestId", dataObject.getId(),
								"sopkaRequestNumber", numberValue.getText()
						});
						
						break;
					default:

						response = getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", action, false, new Object[]{"id", dataObject.getId()});
						break;
				}
				
				
				// The new task is titled from the returned wrapper and bound to the client tab the
				// request came from.
				addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
			}
			else{
				response = new SOZResponse();
				// Task already open: only brings it to the front, with an empty response.
				setCurrentTask(taskId, sozRequest.get("clientTabId"));
			}
		}
		else if("refreshParameters".equals(action)){

			UcValueContainer mainValueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
			UcValueList parametersValue = mainValueContainer.getValue("incidentrequest_parameters", UcValueList.class);
			
			response = new SOZResponse();
			// Only a changed parameter kind redraws the form; fixing the reset point afterwards
			// marks the current value as the baseline, so a later call returns the lightweight
			// status 0 result unless the value changes again.
			if(parametersValue.isChanged()){
				adjustForm();
				parametersValue.fixResetValuePoint();
				response.addResult("REFRESHWRAPPER", this.getWrapper());
			}
			else{
				response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
			}
			
		}
		else if("downloadData".equals(action)){
			response = new SOZResponse();

			UcValueContainer mainValueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
			UcValueText numberValue = mainValueContainer.getValue("incidentrequest_number", UcValueText.class);
			
			// The file is named after the request number, e.g. number 17 gives "17.json".
			response.getFileDetails().setFileName(numberValue.getText() + ".json");
			response.getFileDetails().setFileMimeType(ValueTypeManager.getMimeType("json"));
			response.getFileDetails().setFileExtension("json");
			
			UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
			List<ExternalObject>incidents = getDataController().getExternalObjects("NEURODAT_INCIDENTS", dataObject.getId());
			try {
				// Wraps the stored JSON texts in a JSON array joined by ", ", e.g. two objects
				// give "[{...}, {...}]" and none gives "[]"; every Java platform must support
				// UTF-8, so the catch only satisfies the checked exception of getBytes(String).
				response.getFileDetails().setFileContent(("[" + incidents.stream().map(ExternalObject::getJson).collect(Collectors.joining(", ")) + "]").getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ueexc) {
				throw new SOZException(Constants.ERROR_FATAL_SYSTEM, ueexc);
			}
			
			response.addResult("SIMPLEASYNCHRESULT", "true");
		}
		else if("finish".equals(action)){
			// finish and close differ only in the status they store; both save and redraw through
			// changeStatus.
			response = changeStatus(sozRequest, IncidentRequestStatus.FINISHED.value());
		}
		else if("close".equals(action)){
			response = changeStatus(sozRequest, IncidentRequestStatus.CLOSED.value());
		}
		else{
			response = (SOZResponse)super.perform(sozRequest);
		}
		return response;
	}

	/**
	 * Empty override that does not call the superclass preSave, so nothing runs here before saving
	 * for this form.
	 */
	@Override
	protected void preSave(UcObject dataObject) {
	}
	
	/**
	 * Adds a period check on top of the superclass result, and only for the incident parameters
	 * container of a request whose kind is INCIDENTREQUEST_PARAM_INCIDENT.
	 */
	@Override
	protected Map<String, String> validate(UcValueContainer valueContainer, String valueContainerName) {

		Map<String, String> invalidFieldErrors = super.validate(valueContainer, valueContainerName);

		if(!StringUtils.equals(valueContainerName, "incidentrequest_incidentparameters"))
			return invalidFieldErrors;

		UcValueContainer mainValueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
		
		UcValueList parametersValue = mainValueContainer.getValue("incidentrequest_parameters", UcValueList.class);
		UcListItem parametersListItem = parametersValue.getSingleListItem();
		
		if(parametersListItem != null && parametersListItem.getIndex() == SopkaController.INCIDENTREQUEST_PARAM_INCIDENT){

			UcValueContainer parametersVContainer = ((Map<String, UcValueContainer>)getUIObject().getAttribute("valueContainers", Map.class)).get("incidentrequest_incidentparameters");

			UcValueDateTime eventTimeFrom = parametersVContainer.getValue("incidentrequest_incidentparameters_incidenteventtime_from", UcValueDateTime.class);
			UcValueDateTime eventTimeTo = parametersVContainer.getValue("incidentrequest_incidentparameters_incidenteventtime_to", UcValueDateTime.class);

			// Both bounds must be set; only from strictly after to is an error, so equal times
			// pass, while from 18:00 to 09:00 of one day marks both fields with "Некорректно задан
			// период".
			if(eventTimeFrom != null && !eventTimeFrom.isEmpty() && eventTimeTo !=  null && !eventTimeTo.isEmpty() && eventTimeFrom.getValue().after(eventTimeTo.getValue())){
				// The superclass may return null, so the map is created only when an error has to
				// be added.
				if(invalidFieldErrors == null){
					invalidFieldErrors = new HashMap<>();
				}
				invalidFieldErrors.put(eventTimeFrom.getValueType().getName(), "Некорректно задан период");			
				invalidFieldErrors.put(eventTimeTo.getValueType().getName(), "Некорректно задан период");			
			}
		}
		
		return invalidFieldErrors;
	}

	/**
	 * Stores the new status, saves through the superclass under action continue, then readjusts
	 * the form and returns the wrapper for redraw whatever the save reported.
	 */
	private SOZResponse changeStatus(SOZRequest sozRequest, int newStatus){
		UcValueContainer mainValueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
		UcValueList statusValue = mainValueContainer.getValue("incidentrequest_status", UcValueList.class);
		statusValue.setValue(newStatus);
		sozRequest.put("action", "continue");
		SOZResponse response = (SOZResponse)super.perform(sozRequest);
		adjustForm();
		response.addResult("REFRESHWRAPPER", this.getWrapper());
		return response;
	}
	
	/**
	 * Rebuilds the toolbar from status and kind; the wrapper must hold at least two
	 * toolbarButtons, of which the first two are used, and a status not matched below leaves both
	 * buttons as they were.
	 */
	@Override
	public void adjustForm(){

		UIAnyWrapper sopkaObjectWrapper = (UIAnyWrapper)getWrapper();
		UcObject dataObject = sopkaObjectWrapper.getAttribute("dataObject", UcObject.class);
		UcValueContainer mainValueContainer = sopkaObjectWrapper.getAttribute("valueContainer", UcValueContainer.class);
		
		List<IscUIObject> formButtons = (List<IscUIObject>)sopkaObjectWrapper.getProperty("toolbarButtons", List.class);
		IscUIObject button1 = formButtons.get(0);
		IscUIObject button2 = formButtons.get(1);
		
		UcValueList statusValue = mainValueContainer.getValue("incidentrequest_status", UcValueList.class);
		// The form is editable only while the status is NEW.
		sopkaObjectWrapper.setProperty("canEdit", statusValue.equals(IncidentRequestStatus.NEW.value()));
		
		UcValueList parametersValue = mainValueContainer.getValue("incidentrequest_parameters", UcValueList.class);
		UcListItem parametersListItem = parametersValue.getSingleListItem();
		boolean incidentsRequest = parametersListItem != null && parametersListItem.getIndex() == SopkaController.INCIDENTREQUEST_PARAM_INCIDENT;
		
		if(!statusValue.equals(IncidentRequestStatus.CLOSED.value())){
			if(statusValue.equals(IncidentRequestStatus.NEW.value())){
				// An empty id means the object was never saved, so the first button reads
				// "Создать" and registration stays hidden until a save gives it an id.
				boolean isNew = StringUtils.isEmpty(dataObject.getId());
				button1
					.setProperty("title", isNew
							? "Создать"
							: "Сохранить")
					.setProperty("action", "continue")
					.setProperty("visibility", "inherit")
					.setProperty("width", 150)
					.setMethod("click", "IscHelper.sopkaObjectProcess");
				
				if(!isNew){
					button2
						.setProperty("title", "Зарегистрировать")
						.setProperty("action", "register")
						.setProperty("width", 180)
						.setProperty("visibility", "inherit");
				}
				else{
					button2.setProperty("visibility", "hidden");
				}
			}
			else if(statusValue.equals(IncidentRequestStatus.OPEN.value())){
				// In OPEN only an incident request gets a button, which fetches data via getData;
				// other kinds get no action here.
				if(incidentsRequest){
					button1
						.setProperty("title", "Получить данные")
						.setProperty("action", "getData")
						.setProperty("visibility", "inherit")
						.setProperty("width", 180)
						.setMethod("click", "IscHelper.sopkaObjectProcess");
				}
				else{
					button1.setProperty("visibility", "hidden");
				}
				button2.setProperty("visibility", "hidden");
			}
			else if(statusValue.equals(IncidentRequestStatus.PROCESSING.value())){

				String caption;
				// The caption follows the parameter kind, matching the search that the uibData
				// branch starts for the same kind.
				switch(parametersListItem.getIndex()){
					case SopkaController.INCIDENTREQUEST_PARAM_SUBJECT:
						caption = "Корп. центр";
						break;
					case SopkaController.INCIDENTREQUEST_PARAM_OBJECT:
						caption = "Объекты";
						break;
					case SopkaController.INCIDENTREQUEST_PARAM_SYSTEM:
						caption = "Системы";
						break;
					case SopkaController.INCIDENTREQUEST_PARAM_RESPONSIBLE:
						caption = "Ответственные";
						break;
					default:
						caption = "Инциденты ИБ";
						break;
				}
				button1
					.setProperty("title", caption)
					.setProperty("action", "uibData")
					.setProperty("width", 180)
					.setProperty("visibility", "inherit");

				UcValueText reportValue = mainValueContainer.getValue("incidentrequest_report", UcValueText.class);
				// Finishing is offered only once the report field holds text.
				if(!reportValue.isEmpty()){
					button2
						.setProperty("title", "Завершить работу")
						.setProperty("action", "finish")
						.setProperty("width", 200)
						.setProperty("visibility", "inherit");
				}
				else{
					button2.setProperty("visibility", "hidden");
				}
			}
			else if(statusValue.equals(IncidentRequestStatus.FINISHED.value())){
				if(incidentsRequest){
					button1
						.setProperty("title", "Инциденты ИБ")
						.setProperty("action", "uibData")
						.setProperty("width", 150)
						.setProperty("visibility", "inherit");
				}
				else{
					button1.setProperty("visibility", "hidden");
				}
				button2.setProperty("visibility", "hidden");
				
			}
		}
		else{
			// A closed request keeps only the incidents button, and only for incident requests.
			if(incidentsRequest){
				button1
					.setProperty("title", "Инциденты ИБ")
					.setProperty("action", "uibData")
					.setProperty("visibility", "inherit");
			}
			else{
				button1.setProperty("visibility", "hidden");
			}
			button2.setProperty("visibility",  "hidden");
		}

		// Width is 190 per visible button: both visible gives 380, one gives 190, none gives 0;
		// the tab set is shown only for incident requests.
		int buttonAmount = (StringUtils.equals(button1.getProperty("visibility", String.class), "hidden") ? 0 : 1)
				+ (StringUtils.equals(button2.getProperty("visibility", String.class), "hidden") ? 0 : 1);
		sopkaObjectWrapper.setProperty("toolbarWidth", buttonAmount * 190);
		sopkaObjectWrapper.setProperty("tabsetVisibility", incidentsRequest ? "inherit" : "hidden");
	}

	/**
	 * Derives fields from user input: the responsible person's details first, then the topic.
	 */
	@Override
	public void calculateFieldValues() {

		UIAnyWrapper sopkaObjectWrapper = (UIAnyWrapper)getWrapper();
		UcValueContainer mainValueContainer = sopkaObjectWrapper.getAttribute("valueContainer", UcValueContainer.class);
		setUserRefValue(mainValueContainer);
		setTopicValue(mainValueContainer);
		
	}
	
	private void setUserRefValue(UcValueContainer mainValueContainer){
		String refValueTypeName = "incidentrequest_responsible";
		// fillRefValue runs first, then details are copied only when the reference changed and is
		// set, so an unchanged reference causes no user lookup.
		fillRefValue(refValueTypeName, false);
		UcValueUuid responsible = mainValueContainer.getValue(refValueTypeName, UcValueUuid.class);
		if(responsible.isChanged() && !responsible.isEmpty()){

			// Looks the user up via the User controller and copies full name, email and phone into
			// the text fields, also using the full name as the reference's display text.
			SozUser user = getDataController().getController("User", UserController.class).getUser(responsible.getObjectId());
			mainValueContainer.getValue("incidentrequest_responsiblefio", UcValueText.class).setValue(user.getFio());
			mainValueContainer.getValue("incidentrequest_responsibleemail", UcValueText.class).setValue(user.getEmail());
			mainValueContainer.getValue("incidentrequest_responsiblephone", UcValueText.class).setValue(user.getPhone());
			
			responsible.setObjectInfo(user.getFio());
		}
	}

	private void setTopicValue(UcValueContainer mainValueContainer){
		
		String topicVtName = "incidentrequest_topic";
		
		UcValueList topicListValue = mainValueContainer.getValue(topicVtName + "_list", UcValueList.class);
		// The helper list "incidentrequest_topic_list" may be absent, hence the null test; a fresh
		// non-empty choice is copied into the topic text.
		if(topicListValue != null && topicListValue.isChanged() && !topicListValue.isEmpty()){
			// тема завки устанавливается из списка
			
			UcValueText refText = mainValueContainer.getValue(topicVtName, UcValueText.class);
			UcListItem topicListItem = topicListValue.getSingleListItem();
			refText.setText(topicListItem.getName());

			// если значение темы заявки было установлено, то устанавливаем параметр запроса
			
			mainValueContainer.getValue("incidentrequest_parameters", UcValueList.class).setValue(topicListItem.getIndex());
		}
	}
}
