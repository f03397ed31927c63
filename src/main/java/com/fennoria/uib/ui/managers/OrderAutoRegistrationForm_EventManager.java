/*
 * Serves the order auto-registration form, a tabbed form with one tab for all influences and one
 * tab per influence, where a responsible user, a period and a state are edited. perform branches
 * on the request action: "get" serializes a form, "changeSeparateAutoRegistration" stores the flag
 * and flips the cached records, and "save"/"update" load request values into a form's value
 * container, with "save" also validating and sending records to the server. All shared state lives
 * as attributes on the UI object: the order, responsibilityDurations keyed by influence and then
 * by order or step id, otherGriibsPerInfluence, formValueContainers and steps. updateFormState
 * derives tab enabling and warning icons from that state, so it runs after each change to the flag
 * or the records.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.server.controller.OrderController;
import com.fennoria.uib.server.controller.ResponsibilityDuration;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class OrderAutoRegistrationForm_EventManager extends AnyWrapperCommonEventManager implements IOrderAutoRegistrationFormEventManager {
	
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(OrderUIEventManagerBuilder.class);
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	
	/**
	 * Transient, so it is not serialized with the manager; the getter recreates it lazily whenever
	 * it is null, including after deserialization.
	 */
	private transient OrderController dataController;
	protected OrderController getDataController() throws SOZException {
		if(dataController == null)
			dataController = ControllerFactory.getController("uibOrder", OrderController.class);
		return dataController;
	}

	@Override
	public void updateFormState(SOZRequest request) {
		// The tab with index 1 is selected when auto-registration is separate, and the tab with
		// index 0 otherwise.
		UibOrder order = getUIObject().getAttribute("order", UibOrder.class);
		//Текущее значение признака
		boolean separateAutoRegistration = order.getSeparateAutoRegistration().getValue();
		//Карта с данными по ответственному по влияниям и этапам
		Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations = getUIObject().getAttribute("responsibilityDurations", Map.class);
		//Доп. ГРИИБы
		Map<String, UibGriib> otherGriibsPerInfluence = getUIObject().getAttribute("otherGriibsPerInfluence", Map.class);
		//Активная вкладка
		getUIObject().setProperty("selectedTab", separateAutoRegistration ? 1 : 0);
		//Вкладки
		List<IscUIObject> tabs = getUIObject().getProperty("tabs", List.class);
		// Only the first tab in the list is treated as the all-influences tab, so tab order in the
		// "tabs" property matters.
		boolean allInfluencesTab = true;
		for(IscUIObject tab : tabs) {
			// Unboxed to int, so every tab must carry an "influence" attribute or this throws a
			// NullPointerException.
			int influence = tab.getAttribute("influence", Integer.class);
			// With separate = true the first tab gets true == true and is disabled, while later
			// tabs get false == true and are enabled; with separate = false the result is
			// reversed.
			boolean disabled = (allInfluencesTab == separateAutoRegistration);
			tab.setProperty("disabled", disabled);
			allInfluencesTab = false;
			// Tabs whose influence is a key of otherGriibsPerInfluence keep their current icon,
			// param1 and prompt.
			if(otherGriibsPerInfluence.containsKey(influence))
				continue;
			// A tab counts as having no data when its influence has no entry in
			// responsibilityDurations.
			boolean noData = !responsibilityDurations.containsKey(influence);
			// An enabled tab without data shows the warning icon in "icon" and gets the prompt; a
			// disabled tab without data has its icon cleared and the same image put in "param1"
			// instead.
			tab.setProperty("icon", disabled ? null : noData ? "images/exclamation.png" : null);
			tab.setProperty("param1", !disabled ? null : noData ? "images/exclamation.png" : null);
			tab.setProperty("prompt", disabled ? null : noData ? "Данные не заполнены" : null);
		}
		// Called once, after every tab property has been set.
		getUIObject().resetSerializeCache();
	}

	@Override
	public IResponse perform(IRequest request) {
		SOZRequest sozRequest =  (SOZRequest) request;
		String action = sozRequest.getAction();
		// A request without an action is handled as "get".
		if(action == null) {
			action = "get";
		}
		SOZResponse response = new SOZResponse();
		// "continue" only acknowledges the request with status 0.
		if("continue".equals(action)) {
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
		//Получение записи или секции значений на форме
		else if("get".equals(action)) {
			UibOrder order = getUIObject().getAttribute("order", UibOrder.class);
			// "mainForm" serializes the order limited to mainFormValueTypes; any other name is
			// looked up in formValueContainers, so the name must be a key of that map.
			String form = request.get("form");
			if(form != null) {
				//Главная форма
				if("mainForm".equals(form)) {
					Collection<UcValueType> mainFormValueTypes =  getUIObject().getAttribute(
							"mainFormValueTypes", Collection.class);
					response.addResult("SIMPLEASYNCHRESULT", 
							com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(order, mainFormValueTypes));
				} 
				//Форма с данными по ответственному
				else {
					@SuppressWarnings("unchecked")
					Map<String, UcValueContainer> formValueContainers = 
							(Map<String, UcValueContainer>) getUIObject().getAttribute("formValueContainers", Map.class);
					response.addResult("SIMPLEASYNCHRESULT",
							com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(formValueContainers.get(form)));
				}
			} else {
				// Without a form parameter "get" returns only status 0.
				response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
			}
		} 
		//Изменение признака
		else if("changeSeparateAutoRegistration".equals(action)) {
			// Boolean.parseBoolean yields false for a missing value or any text other than "true"
			// in any letter case.
			boolean separateAutoRegistration = Boolean.parseBoolean(sozRequest.get("separateAutoRegistration"));
			UibOrder order = getUIObject().getAttribute("order", UibOrder.class);
			//В хранилище
			getDataController().changeSeparateAutoRegistration(order.getId(), order.getGriibId().getObjectId(), separateAutoRegistration);
			//В окно и перестраиваем форму
			order.getSeparateAutoRegistration().setValue(separateAutoRegistration);
			// Must follow the setValue above, because updateFormState reads the flag from the
			// order.
			updateFormState(sozRequest);
			//Инвертируем признак действительности у всех данных по ответственному
			Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations = getUIObject().getAttribute("responsibilityDurations", Map.class);
			// The active flag of each cached record is inverted no matter which value was sent.
			for(Map<String, ResponsibilityDuration> influenceResponsibilityDurations : responsibilityDurations.values())
				for(ResponsibilityDuration responsibilityDuration  : influenceResponsibilityDurations.values()) {
					responsibilityDuration.setActive(!responsibilityDuration.isActive());
				}
			//Обновляем список заявок
			try {
				// The order list is the wrapper of the parent task of the current parent task for
				// the client tab.
				UIWrapper orderList = getTaskExplorerWrapper().getData().getTaskWrapper(
						getTaskExplorerWrapper().getData().getTask(getTaskExplorerWrapper().getData().getCurrentParentTaskId(request.get("clientTabId"))).getParentTaskId());
				// A clone is used so that setting the action to "refresh" and ui to false leaves
				// the incoming request unchanged.
				SOZRequest searchRequest = (SOZRequest) sozRequest.clone();
				searchRequest.put("action", "refresh");
				searchRequest.setUi(false);
				orderList.performAction(searchRequest);
			} catch(Exception e) {
			}
				// Status 0 is returned even when refreshing the order list throws, because the
				// catch block discards the exception.
				response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
		//Сохранение на форме данных по ответственному или самой формы
		else if("save".equals(action) || "update".equals(action)) {
			String form = request.get("form");
			if(form != null) {
				@SuppressWarnings({ "unchecked" })
				Map<String, UcValueContainer> formValueContainers = 
						(Map<String, UcValueContainer>) getUIObject().getAttribute("formValueContainers", Map.class);
				// The form name must be a key of formValueContainers; the request values are
				// copied into this container before either action goes on.
				UcValueContainer formValueContainer = formValueContainers.get(form);
				BusinessDataHandler.getValueFromMap(formValueContainer.getValues(), sozRequest, true, true, null);
				//Сохраняем
				if("save".equals(action)) {
					//Ошибки
					Map<String, String> invalidFieldErrors = new HashMap<String, String>();
					//Сам ответственный
					UcValueList responsibleListValue = formValueContainer.getValue("Type_Order_ResponsibleList", UcValueList.class);
					// Every validation rule below writes into invalidFieldErrors keyed by field
					// name, so all errors are collected before anything is saved.
					if(responsibleListValue.isEmpty()) {
						invalidFieldErrors.put("Type_Order_ResponsibleList", "Поле должно быть заполнено");
					}
					//Период
					UcValueDate incidentDateFrom = formValueContainer.getValue("Type_Order_IncidentDateFrom", UcValueDate.class);
					UcValueDate incidentDateTo = formValueContainer.getValue("Type_Order_IncidentDateTo", UcValueDate.class);
					// The reference date for the "not earlier than today" checks is the current
					// time passed through floorHourMinSec.
					Date currentDate = DateTimeUtils.floorHourMinSec(new Date());
					if(incidentDateFrom.isEmpty()) {
						invalidFieldErrors.put("Type_Order_IncidentDateFrom", "Поле должно быть заполнено");
					}
					else {
						// The start date is checked against today only when it was changed, while
						// the end date at the next check is checked on every save.
						if(incidentDateFrom.isChanged() && incidentDateFrom.getValue().before(currentDate))
							invalidFieldErrors.put("Type_Order_IncidentDateFrom", "Дата начала периода должна быть не ранее текущей даты");
					}
					if(incidentDateTo.isEmpty()) {
						invalidFieldErrors.put("Type_Order_IncidentDateTo", "Поле должно быть заполнено");
					}
					else {
						if(incidentDateTo.getValue().before(currentDate))
							invalidFieldErrors.put("Type_Order_IncidentDateTo", "Дата окончания периода должна быть не ранее текущей даты");
					}
					// Rounding runs only when both dates are present and it writes back into the
					// container, so the rounded values are the ones saved and echoed to the
					// client.
					if(!incidentDateFrom.isEmpty() && !incidentDateTo.isEmpty()) {
						incidentDateFrom.setValue(DateTimeUtils.floorHourMinSec(incidentDateFrom.getValue()));
						incidentDateTo.setValue(DateTimeUtils.ceilHourMinSec(incidentDateTo.getValue()));
						String error = null;
						// The end must be strictly after the start once both are rounded, so equal
						// values are rejected.
						if(!incidentDateTo.getValue().after(incidentDateFrom.getValue()))
							error = "Неправильно задан период";
						else if(incidentDateTo.getValue().getTime() - incidentDateFrom.getValue().getTime() >= (long)31 * 24 * 60 * 60 * 1000)
							error = "Период назначения не должен быть больше одного месяца";
						if(error != null) {
							// A period error replaces any earlier message for both date fields,
							// because put overwrites the key.
							invalidFieldErrors.put("Type_Order_IncidentDateFrom", error);
							invalidFieldErrors.put("Type_Order_IncidentDateTo", error);
						}
					}
					//Состояние
					UcValueList autoRegistrationStateListValue = formValueContainer.getValue("Type_Order_AutoRegistrationState", UcValueList.class);
					if(autoRegistrationStateListValue.isEmpty()) {
						invalidFieldErrors.put("Type_Order_AutoRegistrationState", "Поле должно быть заполнено");
					}
					// If any error is present the client gets {response : {errors: {...}}} and
					// nothing is sent to the server.
					if(!invalidFieldErrors.isEmpty()) {
						response.addResult(
								"SIMPLEASYNCHRESULT", 
								"{response : {errors: " + com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(invalidFieldErrors)  + "}}");
					} else {
						int influence = -1;
						// The influence is the text after the first underscore of the form name,
						// so "form_3" gives 3. A name without an underscore is parsed whole, and
						// any parse failure leaves -1, the key used for the all-influences form.
						try { influence = Integer.parseInt(form.substring(form.indexOf('_') + 1)); } catch(Exception e) {}
						Integer influenceKey = influence;
						UibOrder order = getUIObject().getAttribute("order", UibOrder.class);
						//Карта с данными по ответственному по влияниям и этапам
						Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations = getUIObject().getAttribute("responsibilityDurations", Map.class);
						// A new influence starts with an empty map, which enters
						// responsibilityDurations only when the server result is stored.
						Map<String, ResponsibilityDuration> influenceResponsibilityDurations = responsibilityDurations.get(influenceKey);
						if(influenceResponsibilityDurations == null) {
							influenceResponsibilityDurations = new HashMap<String, ResponsibilityDuration>();
						}
						//Данные по ответственному на всю заявку
						fillResponsibilityDuration(order, order.getId(), responsibleListValue, incidentDateFrom, incidentDateTo, 
								autoRegistrationStateListValue, influence, influenceResponsibilityDurations);
						//По шагам
						List<UcObject> steps =  getUIObject().getAttribute("steps", List.class);
						// Each step may have its own responsible field, named for example
						// "Type_Order_ResponsibleList_2_S1" for influence 2 and step id S1, or
						// with "all" in place of the number when influence is -1.
						for(UcObject step : steps) {
							UcValueList stepResponsibleListValue = formValueContainer.getValue("Type_Order_ResponsibleList" + "_" + (influence != -1 ? influence : "all") + "_" + step.getId(), UcValueList.class);
							// Steps without such a field in this container are skipped and keep
							// their cached record.
							if(stepResponsibleListValue == null)
								continue;
							fillResponsibilityDuration(order, step.getId(), stepResponsibleListValue, incidentDateFrom, incidentDateTo, 
									autoRegistrationStateListValue, influence, influenceResponsibilityDurations);
						}
						//Сохраняем, присваиваем для нового влияния или заменяем для текущего
						influenceResponsibilityDurations = 
								(Map<String, ResponsibilityDuration>)(getDataControllerProxy().invokeServerMethod(
										sozRequest, 
										"uibOrder",
										"save",
										true,
										new Object[] {"orderId", order.getId(), "responsibilityDurations", Collections.singletonMap(influenceKey, influenceResponsibilityDurations)})
								.get("responsibilityDurations", Map.class)).get(influenceKey);
						// The cache entry for this influence is replaced by the map the server
						// returned, not by the map filled above.
						responsibilityDurations.put(influenceKey, influenceResponsibilityDurations);
						//Поле с указанием ответственного для заявки
						UcValueText responsibleDesignationValue = formValueContainer.getValue("Type_Order_ResponsibleDesignation", UcValueText.class);
						// This requires the returned map to hold a record keyed by the order id,
						// which the order-level fill call above creates when it is missing.
						responsibleDesignationValue.setValue(influenceResponsibilityDurations.get(order.getId()).getUserChanged());
						response.addResult(
								"SIMPLEASYNCHRESULT", 
								com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(formValueContainer));
						//Обновляем признаки у вкладок
						updateFormState(sozRequest);
						formValueContainer.fixResetValuePoint();
						//Обновляем список заявок
						try {
							UIWrapper orderList = getTaskExplorerWrapper().getData().getTaskWrapper(
									getTaskExplorerWrapper().getData().getTask(getTaskExplorerWrapper().getData().getCurrentParentTaskId(request.get("clientTabId"))).getParentTaskId());
							SOZRequest searchRequest = (SOZRequest) sozRequest.clone();
							searchRequest.put("action", "refresh");
							searchRequest.setUi(false);
							orderList.performAction(searchRequest);
						} catch(Exception e) {
						}
					}
				}
				//Обновление значений формы без сохранения
				else {
					// "update" only echoes the container with the request values loaded, without
					// validation or saving.
					response.addResult(
							"SIMPLEASYNCHRESULT", 
							com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(formValueContainer));		
				}
			} else {
				// Save or update without a form parameter only returns status 0.
				response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
			}
		}
		return response;
	}

	//Обновление данных по ответственному
	public void fillResponsibilityDuration(UibOrder order, String stepId, UcValueList responsibleListValue, UcValueDate incidentDateFrom, 
			UcValueDate incidentDateTo, UcValueList autoRegistrationStateListValue, 
			int influence, Map<String, ResponsibilityDuration> influenceResponsibilityDurations) {
		// Records are keyed by step id, and the order id serves as the key for the order-wide
		// record.
		ResponsibilityDuration responsibilityDuration = influenceResponsibilityDurations.get(stepId);
		// Assumes exactly one state is selected; save validation rejects an empty state list
		// before this is called.
		int state = autoRegistrationStateListValue.getSingleListItem().getIndex();
		if(responsibilityDuration == null) {
			// A new record is stored in the map right away, so a later call with the same key
			// updates it rather than creating another.
			responsibilityDuration = new ResponsibilityDuration(0, order.getId(), 
					order.getGriibId().getObjectId(), 
					!responsibleListValue.isEmpty() ? responsibleListValue.getSingleListItem().getId() : null, 
					incidentDateFrom.getValue(), incidentDateTo.getValue(), stepId, influence, state, true, null);
			influenceResponsibilityDurations.put(stepId, responsibilityDuration);
		} else {
			// An empty responsible list gives a null user, which is allowed for step-level fields.
			String userId = !responsibleListValue.isEmpty() ? responsibleListValue.getSingleListItem().getId() : null;
			//Если ответственный задан, состояние 1 и прежний ответственный отсутствовал или состояние либо ответственный стали другими
			if(!StringUtils.isEmpty(userId) && state == 1 && (state > responsibilityDuration.getState() 
					|| StringUtils.isEmpty(responsibilityDuration.getUserId()) 
					|| !userId.equals(responsibilityDuration.getUserId())))
				responsibilityDuration.setUserIdChanged(true);
			// The comparison above reads the old state and user, so it must run before these
			// setters overwrite them. For example, old state 0 and new state 1 with a user marks
			// the record, while state 1 kept with the same user does not. The flag is only ever
			// set to true here, never cleared.
			responsibilityDuration.setUserId(userId);
			responsibilityDuration.setStartDate(incidentDateFrom.getValue());
			responsibilityDuration.setEndDate(incidentDateTo.getValue());
			responsibilityDuration.setState(state);
			// Saving always makes the record active again, even if the separate-registration
			// toggle had inverted it.
			responsibilityDuration.setActive(true);
		}				
	}

}
