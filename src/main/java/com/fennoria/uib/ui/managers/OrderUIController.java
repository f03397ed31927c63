/*
 * Serves the order screens, where an order is a UibOrder with its phases and steps (UibStep).
 * perform routes each request one of two ways. Requests that carry a "dataController" attribute go
 * to processDataControllerProxy, which calls OrderController and returns plain data. All other
 * requests go through a process* method, which loads or creates the object and stores it in
 * request attributes such as "dataObject", "steps" and "timings". A load* method then reads those
 * attributes and builds the list, form or dialog wrapper that the response carries. The order
 * controller and the UI builder are created on first use and cached in fields.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentRule;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;
import com.fennoria.uib.server.controller.GriibController;
import com.fennoria.uib.server.controller.IncidentController;
import com.fennoria.uib.server.controller.IncidentRuleController;
import com.fennoria.uib.server.controller.OrderController;
import com.fennoria.uib.server.controller.ResponsibilityDuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no per-request state apart from the two lazily created helpers. Everything else travels in
 * SOZRequest attributes between the process and load methods.
 */
public class OrderUIController extends UIController
{

	/**
	 * Shared "useroperations" log. loadOrderEditDisplayPage writes one semicolon-separated line to
	 * it each time an order page is built.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");

	/**
	 * Filled by getDataController on first call and reused afterwards.
	 */
	private OrderController dataController;

	/**
	 * Filled by getUIBuilder on first call. It is used only to build the auto-registration form.
	 */
	private OrderUIBuilder uiBuilder;





	/**
	 * Looks up the controller registered under "uibOrder" only while the field is still null, so
	 * every later call returns the same instance.
	 */
	@Override
	public OrderController getDataController() throws SOZException
	{

		if (dataController == null) {
			dataController = ControllerFactory.getController("uibOrder", OrderController.class);
		}
		return dataController;
	}

	/**
	 * Creates the builder with this controller as its owner the first time it is needed.
	 */
	public OrderUIBuilder getUIBuilder() throws SOZException
	{
		if (uiBuilder == null) {
			uiBuilder = new OrderUIBuilder(this);
		}
		return uiBuilder;
	}




	/**
	 * The "dataController" attribute is tested before the action. A proxied "delete" or "copy"
	 * therefore runs the data operation and not the confirm dialog. "startsearch" and
	 * "searchObject" open the same search form. The four child actions all reach processStepEdit,
	 * which tells add from edit by the action again. An action that matches no branch returns
	 * null.
	 */
	public SOZResponse perform(SOZRequest request) throws SOZException
	{
		SOZResponse response = null;
		// On the UI path the action must not be null, because equals is called on it directly.
		String action = request.getAction();
		if (request.hasAttribute("dataController")) {
			response = processDataControllerProxy(request);
		} else if (action.equals("startsearch")) {
			response = processOrderStartSearch(request);
		} else if (action.equals("searchObject")) {
			response = processOrderStartSearch(request);
		} else if (action.equals("addchild1") || action.equals("addchild2")) {
			//обработать добавление шага
			response = processStepEdit(request);
		} else if (action.equals("editchild1") || action.equals("viewchild1")) {
			//обработать редактирование или просмотр шага
			response = processStepEdit(request);
		} else if (action.equals("autoRegister")) {
			response = processOrderAutoRegistrationForm(request);
		} else if (action.equals("add")) {
			response = processOrderNew(request);
		} else if (action.equals("edit") || action.equals("view") || action.equals("display")) {
			response = processOrderEdit(request);
		} else if ("delete".equals(action)) {
			response = processObjectDelete(request);
		} else if ("copy".equals(action)) {
			response = processObjectCopy(request);
		}
		return response;
	}

	/**
	 * Maps each proxied action to OrderController calls and returns the results under fixed
	 * response keys. An action that matches no branch returns the empty response created below.
	 */
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException
	{
		String action = request.getAction();
		SOZResponse response = new SOZResponse();
		if ("loadobjects".equals(action)) {
			List<String> objectIds = (List<String>) request.getAttribute("objectIds");
			List<UcObject> objects = getDataController().getObjectsByIds(objectIds);
			objects = getDataController().loadRelatedObjects(objects);
			response.put("objects", objects);
		} else if ("save".equals(action)) {
			response = new SOZResponse();
			UcObject dataObject = (UcObject) request.getAttribute("dataObject");
			if (dataObject != null) {
				// The object's class name decides the path: "Class_Order" saves an order with its
				// timings, and any other class is saved as a step.
				if (dataObject.getUcClass().getName().equals("Class_Order"))
				{
					List<UcObject> timings = (List<UcObject>) request.getAttribute("timings");
					boolean newOrder = dataObject.getId() == null;
					// This is false only for a new order that arrives without steps, so that is
					// the one case where saveOrder may create steps. For example, an existing
					// order gives true, and a new order with a "steps" list also gives true.
					boolean doNotCreateSteps = !newOrder || (newOrder && request.getAttribute("steps") != null);
					//для нового регламента сохраняем его пачкой - вместе с этапами,
					//для существующего - сохраняется только сам регламент
					dataObject = getDataController().saveOrder(request.getSession(), (UibOrder) dataObject,
																timings, doNotCreateSteps);
					//если пришли объекты Этапов (шагов), то надо их сохранить;
					//для нового регламента шаги привязываются к сохранённому регламенту
					if (request.getAttribute("steps") != null)
					{
						List<UcObject> steps = (List<UcObject>) request.getAttribute("steps");
						// Steps are saved after the order. A new order then has its generated id,
						// and each step's order reference is pointed at the saved object before
						// that step is saved.
						for (UcObject step : steps) {
							if (newOrder) {
								((UibStep) step).getSorder().setObject(dataObject);
							}
							getDataController().saveUcObject(request.getSession(), step);
						}
					}
					response.put("dataObject", dataObject);
				} else {
					//обычное сохранение шага
					UibStep step = (UibStep) request.getAttribute("dataObject");
					// When "order" is present, the overload that takes the order is used and its
					// whole returned list goes into "steps". Otherwise the single saved step is
					// wrapped in a one-element list, so the response key holds a list either way.
					UibOrder order = (UibOrder) request.getAttribute("order");
					// A step of the order form comes without an order: it is saved with the checks
					// of that form (role and check lists, numbering, readiness of the order).
					List<UcObject> steps = order == null ? Collections.<UcObject>singletonList(getDataController().saveStep(request.getSession(), step))
							: getDataController().saveStep(request.getSession(), order, step);
					response.put("steps", steps);
				}
			} else {
				// A "save" with no dataObject stores only the responsibility durations for
				// "orderId", keyed first by an integer and then by a string. If that map is absent
				// too, the response stays empty.
				Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations = (Map<Integer, Map<String, ResponsibilityDuration>>) request
							.getAttribute("responsibilityDurations", Map.class);
				if (responsibilityDurations != null) {
					response.put(
							"responsibilityDurations",
							(getDataController().saveResponsibilityDurations(
									request.getSession(),
									request.getAttribute("orderId", String.class),
									responsibilityDurations)));
				}
			}
		} else if ("search".equals(action)) {
			UibOrder criteriaOrder = (UibOrder) request.getAttribute("criteriaOrder");
			String sortFieldName = (String) request.getAttribute("sortFieldName");
			// When "sortAscending" is missing, the search sorts descending.
			boolean sortAscending = false;
			if (request.getAttribute("sortAscending") != null)
			{
				sortAscending = (Boolean) request.getAttribute("sortAscending");
			}
			response = new SOZResponse();
			response.put("objectIds", getDataController().searchOrderIds(request.getSession(), criteriaOrder,
																		sortFieldName, sortAscending));
		} else if (action.equals("delete")) {
			UcObject ucObject = (UcObject) request.getAttribute("dataObject");
			// Orders go through deleteOrder and every other class through the generic
			// deleteUcObject. Either way a new empty response is returned at once.
			if (ucObject.getUcClass().getName().equals("Class_Order")) {
				getDataController().deleteOrder(request.getSession(), ucObject);
			} else {
				//это Шаг
				getDataController().deleteUcObject(request.getSession(), ucObject);
			}
			return new SOZResponse();
		} else if (action.equals("get")) {
			response = new SOZResponse();
			UcObject object = getDataController().getUcObject((String) request.getAttribute("id"));
			// The fetched object is passed through loadRelatedObjects before it is returned, as
			// "loadobjects" does for each list.
			object = getDataController().loadRelatedObjects(object);
			response.put("dataObject", object);
		} else if ("reset".equals(action)) {
			UibOrder order = (UibOrder) request.getAttribute("dataObject");
			String incidentId = (String) request.getAttribute("incidentId");
			// The response carries the reset order, the incident read fresh by id from the
			// incident controller, and the step list read again by the reset order's id.
			order = getDataController().resetOrder(request.getSession(), order, incidentId);
			UibIncident incident = getDataController("uibIncident", IncidentController.class)
																								.getIncident(incidentId);
			response.put("dataObject", order);
			response.put("incident", incident);
			response.put("steps", getDataController().getOrderStepsList(order.getId()));
		} else if (action.equals("start")) {
			UibOrder order = (UibOrder) request.getAttribute("dataObject");
			UibIncident incident = (UibIncident) request.getAttribute("incident");
			List<UcObject> steps = (List<UcObject>) request.getAttribute("steps");
			// Starting an order only changes stored data, so the response stays empty.
			getDataController().startOrder(request.getSession(), incident, order, steps);
		} else if ("close".equals(action)) {
			UibOrder order = (UibOrder) request.getAttribute("dataObject");
			String incidentId = (String) request.getAttribute("incidentId");
			String closureComment = (String) request.getAttribute("closure\u0421omment");
			String solution = (String) request.getAttribute("solution");
			String avoidRepeatedHint = (String) request.getAttribute("avoidRepeatedHint");
			getDataController().closeOrder(request.getSession(), order, incidentId, closureComment, solution,
																							avoidRepeatedHint);
		} else if ("copy".equals(action)) {
			UibOrder order = (UibOrder) request.getAttribute("dataObject");
			// The response carries the new copy returned by copyOrder, not the original order.
			order = getDataController().copyOrder(request.getSession(), order);
			response.put("dataObject", order);
		} else if ("searchchild1".equals(action)) {
			response.put("steps", getDataController().getOrderStepsList((String) request.getAttribute("orderId")));
		} else if ("savechild1".equals(action)) {
			List<UcObject> dataObjects = (List<UcObject>) request.getAttribute("dataObjects");
			getDataController().saveStepList(request.getSession(), dataObjects);
		}

		return response;
	}

	/**
	 * Builds the automatic-assignment form for one order and the current user's griib. It uses the
	 * "id" parameter, or the "id" attribute when the parameter is empty. It fills the order's
	 * rules text and responsible list, gathers the step list and the responsibility durations for
	 * this griib and for other active griibs, and passes them all to OrderUIBuilder through
	 * request attributes.
	 */
	private SOZResponse processOrderAutoRegistrationForm(SOZRequest request) throws SOZException
	{
		String orderId = request.get("id");
		if (orderId == null || "".equals(orderId))
			orderId = (String) request.getAttribute("id");
		UibOrder order = ((UibOrder) getDataController().getUcObject(orderId));

		IncidentRuleController incidentRuleController = getDataController("uibIncidentRule",
																				IncidentRuleController.class);
		// The order's category must hold a single list item, because that item's name selects the
		// incident rules.
		List<UibIncidentRule> incidentRules = incidentRuleController.getIncidentRulesByCategory(
																			order.getCategory().getSingleListItem().getName());
		UcValueList incidentRulesList = order.getIncidentRulesList(incidentRules);
		if (!incidentRulesList.isEmpty()) {
			StringBuilder incidentRulesText = new StringBuilder();
			for (UcListItem listItem : incidentRulesList.getListItems()) {
				// The newline goes only between names, so rules "A" and "B" give "A\nB" with no
				// trailing newline.
				if (incidentRulesText.length() > 0) {
					incidentRulesText.append("\n");
				}
				incidentRulesText.append(listItem.getName());
			}
			order.getIncidentRulesText().setValue(incidentRulesText.toString());
		} else {
			// With no rules the text is cleared to null, so no text from earlier remains.
			order.getIncidentRulesText().setValue(null);
		}

		GriibController griibController = getDataController("uibGriib", GriibController.class);
		UserController userController = getDataController("User", UserController.class);

		// The griib is the one that getUserGriibId returns for the session's user id with a null
		// second argument. It is then attached to the order.
		UibGriib griib = (UibGriib) getDataController().getUcObject(griibController.getUserGriibId(
																				request.getSession().getUcSession().getUserId(), null));
		order.getGriibId().setObject(griib);
		List<UcObject> users = getGriibUsers(griib, userController);
		order.getResponsibleList(users);
		List<UcObject> steps = getDataController().getOrderStepsList(orderId);
		Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations
								= getDataController().getResponsibilityDurations(orderId, griib.getId());
		request.setAttribute("order", order);
		request.setAttribute("steps", steps);
		request.setAttribute("responsibilityDurations", responsibilityDurations);
		Map<String, Map<Integer, Map<String, ResponsibilityDuration>>> otherActiveResponsibilityDurations
								= getDataController().getOtherActiveResponsibilityDurations(orderId, griib.getId());
		if (!otherActiveResponsibilityDurations.isEmpty())
		{
			// Each other griib is stored under "otherGriib_" plus its id, next to a list type of
			// its own users, so the builder can find both by the same id.
			for (String otherGriibId : otherActiveResponsibilityDurations.keySet())
			{
				UibGriib otherGriib = (UibGriib) getDataController().getUcObject(otherGriibId);
				request.setAttribute("otherGriib_" + otherGriib.getId(), otherGriib);
				List<UcObject> otherGriibUsers = getGriibUsers(otherGriib, userController);
				try
				{
					// The order's responsible list type is cloned and its items cleared. It is
					// then refilled with this griib's users, numbered from 0, so three users get
					// indexes 0, 1 and 2.
					UcValueTypeList otherGriibResponsibleListType = (UcValueTypeList) order.getResponsibleList(
																				users).getValueTypeList().clone();
					otherGriibResponsibleListType.getListItems().clear();
					int listItemIndex = 0;
					for (UcObject user : otherGriibUsers)
					{
						otherGriibResponsibleListType.addListItem(new UcListItem(user.getId(), listItemIndex++,
																user.getPresentationString()));
					}
					request.setAttribute("otherGriibResponsibleListType_" + otherGriibId, otherGriibResponsibleListType);
				}
				catch (CloneNotSupportedException cnsexc)
				{
					// A failed clone becomes a system-level SOZException.
					throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
				}
			}
		}
		// The map is stored even when empty, so the builder always finds this attribute.
		request.setAttribute("otherActiveResponsibilityDurations", otherActiveResponsibilityDurations);
		SOZResponse response = getUIBuilder().loadAutoRegistrationForm(request);
		String taskTitle = "Автоматическое назначение " + order.getName().getText();
		response.getWrapper().setTitle(taskTitle);
		return response;
	}

	/**
	 * Collects the main user, the deputies and the plain users, in that order. The LinkedHashSet
	 * drops repeated ids, and the ids are joined with commas for a single lookup. The users are
	 * then returned ordered by getFio through a TreeMap.
	 */
	public List<UcObject> getGriibUsers(UibGriib griib, UserController userController)
	{
		Set<String> griibUserIds = new LinkedHashSet<String>();
		griibUserIds.add(griib.getMainUserId().getText());
		griibUserIds.addAll(griib.getDeputyUserIds());
		griibUserIds.addAll(griib.getUserIds());
		List<SozUser> griibUsers = userController.getUsersByIds(TextUtils.stringCollection2String(griibUserIds, ","));
		Map<String, SozUser> sortedGriibUsers = new TreeMap<String, SozUser>();
		for (SozUser user : griibUsers)
		{
			String sortKey = user.getFio();
			int index = 1;
			// Equal getFio values would overwrite each other in the map, so a numeric suffix is
			// added. For example, two users with value "A" get the keys "A" and "A_1", and a third
			// gets "A_2".
			while (sortedGriibUsers.containsKey(sortKey))
			{
				sortKey = user.getFio() + "_" + index++;
			}
			sortedGriibUsers.put(sortKey, user);
		}
		return userController.convertToUcObjects(new ArrayList<SozUser>(sortedGriibUsers.values()));
	}



	/**
	 * Uses the criteria object from the request or an empty "Class_Order" object. It then relabels
	 * the state list before the search form is built.
	 */
	private SOZResponse processOrderStartSearch(SOZRequest request) throws SOZException
	{
		UibOrder criteriaOrder = (UibOrder) request.getAttribute("dataObject");
		if (criteriaOrder == null) {
			try {
				criteriaOrder = (UibOrder) BusinessDataHandler.createEmptyObject(
						Constants.UIB_DOMAINID,
						"Class_Order", getDataController().getEntityManager());
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			}
		}
		// The state list must have at least three items. Item 0 is hidden, and items 1 and 2 are
		// renamed "order preparation" and "ready for assignment to incidents", in the same way as
		// processOrderEdit.
		criteriaOrder.getState().getValueTypeList().getListItemByIndex(0).setVisible(false);
		criteriaOrder.getState().getValueTypeList().getListItemByIndex(1).setName("Подготовка регламента");
		criteriaOrder.getState().getValueTypeList().getListItemByIndex(2).setName("Готов к назначению на инциденты");
		request.setAttribute("dataObject", criteriaOrder);
		return loadOrderSearchForm(request);
	}






	private SOZResponse processOrderNew(SOZRequest request) throws SOZException
	{
		UibOrder order = null;
		order = (UibOrder) getDataController().createEmptyUcObject(Integer.valueOf(Constants.UIB_DOMAINID), "Class_Order");
		// A new order starts in state 1, the item labelled "order preparation" on these forms.
		order.getState().setValue(1);
		request.setAttribute("dataObject", order);
		return loadCreateNewOrderDialog(request);
	}

	/**
	 * Loads the order by the "id" parameter, or by the attribute when the parameter is empty. It
	 * makes the state mandatory with item 0 hidden, prepares the incident rules list, and passes
	 * the order, steps and timings to loadOrderEditDisplayPage.
	 */
	private SOZResponse processOrderEdit(SOZRequest request) throws SOZException
	{
		String id = request.get("id");
		if (id == null || "".equals(id))
			id = (String) request.getAttribute("id");
		UibOrder order = getDataController().getUibOrder(id);
		order.setDataContainerType("detail");
		order = (UibOrder) getDataController().loadRelatedObjects(order);
		order.getState().getValueType().setMandatory(true);
		order.getState().getValueTypeList().getListItemByIndex(0).setVisible(false);
		order.getState().getValueTypeList().getListItemByIndex(1).setName("Подготовка регламента");
		order.getState().getValueTypeList().getListItemByIndex(2).setName("Готов к назначению на инциденты");
		// Item 0 is hidden, so an empty state or index 0 is moved to 1. For example, an order
		// stored with index 0 opens showing "order preparation".
		if (order.getState().isEmpty() || order.getState().getSingleListItem().getIndex() == 0) {
			order.getState().setValue(1);
		}

		IncidentRuleController incidentRuleController = getDataController("uibIncidentRule",
																				IncidentRuleController.class);
		List<UibIncidentRule> incidentRules = incidentRuleController.getIncidentRulesByCategory(
																		order.getCategory().getSingleListItem().getName());
		UcValueList incidentRulesList = order.getIncidentRulesList(incidentRules);
		incidentRulesList.fixResetValuePoint();
		List<UcObject> steps = getDataController().getOrderStepsList(id);
		List<UcObject> timings = getDataController().getOrderTimings(order);
		request.setAttribute("dataObject", order);
		request.setAttribute("steps", steps);
		request.setAttribute("timings", timings);
		SOZResponse response = loadOrderEditDisplayPage(request);
		response.put("taskTitle", "Регламент");
		response.getWrapper().setTitle("Регламент");
		return response;
	}

	/**
	 * Prepares one phase or step for loadStepEditForm. "addchild1" and "addchild2" create a new
	 * object, and the other actions load an existing one by "id". For non-phases it fills the role
	 * choice list and the check-condition list. For phases those fields are hidden.
	 */
	private SOZResponse processStepEdit(SOZRequest request) throws SOZException
	{
		String action = request.getAction();
		UibStep stepObject = null;
		boolean isNew = false;
		if (action.equals("addchild1") || action.equals("addchild2"))
		{
			//добавление шага
			isNew = true;
			// A new object starts in state 0 and belongs to the order given by the "orderId"
			// parameter. "Type_Step_Snumber" is an optional Integer attribute that sets its
			// number.
			stepObject = getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, UibStep.class);
			// A new phase belongs to the order named by the "orderId" parameter, a new step to the
			// order of its phase and takes the phase's type (set below).
			stepObject.getSorder().setObjectId(request.get("orderId"));
			stepObject.getState().setValue(0);
			if (request.getAttribute("Type_Step_Snumber") != null) {
				stepObject.getSnumber().setValue((Integer) request.getAttribute("Type_Step_Snumber"));
			}
			// A non-empty "id" on an add action names the parent phase. The new step takes that
			// phase as its parent, takes the phase's order (overriding "orderId") and copies the
			// phase's type.
			if (request.get("id") != null && !"".equals(request.get("id"))) {
				//новый шаг внутри фазы с идентификатором id
				UibStep phaseObject = (UibStep) getDataController().getUcObject(request.get("id"));
				stepObject.getParent().setObjectId(phaseObject.getId());
				stepObject.getSorder().setObjectId(phaseObject.getSorder().getObjectId());
				stepObject.getType().setValue(phaseObject.getType());
			} else {
				//без родителя - новая фаза
				stepObject.getIsphase().setValue(true);
			}
			// "addchild1" sets activity type 0. "addchild2" sets activity type 1 and relabels the
			// description caption to "Check".
			if (action.equals("addchild1"))
			{
				stepObject.getActivityType().setValue(0);
			}
			else
				if (action.equals("addchild2")) {
					stepObject.getActivityType().setValue(1);
					stepObject.getDescription().getValueType().getUIExtension().setCaption("Проверка");
				}
		}
		else
		{
			//редактирование или просмотр шага
			isNew = false;
			stepObject = (UibStep) getDataController().getUcObject(request.get("id"));
		}
		// Related objects are loaded for the "detail" and "presentation" containers before the
		// form reads any fields.
		stepObject = (UibStep) getDataController().loadRelatedObjects(stepObject, "detail", "presentation");
		request.setAttribute("dataObject", stepObject);
		// Roles are the distinct non-empty responsible roles of the order's non-phase steps, in
		// first-seen order. Item ids are the indexes as strings. For example, roles "R1" and "R2"
		// with the step's role "R2" select list value 1.
		if (!stepObject.getIsphase().getValue())
		{
			//список ролей, уже заданных в шагах регламента
			List<IHierarchyObject> steps = getDataController().getOrderSteps(stepObject.getSorder().getObjectId());
			Set<String> roles = new LinkedHashSet<String>();
			for (IHierarchyObject orderStepObject : steps)
			{
				UibStep orderStep = (UibStep) orderStepObject;
				if (!orderStep.getIsphase().getValue() && !orderStep.getResponsibleRole().isEmpty())
				{
					roles.add(orderStep.getResponsibleRole().getText());
				}
			}
			if (!roles.isEmpty())
			{
				int index = 0;
				for (String role : roles)
				{
					stepObject.getResponsibleRoleList().getValueTypeList()
							.addListItem(new UcListItem(String.valueOf(index), index, role));
					if (!stepObject.getResponsibleRole().isEmpty()
							&& stepObject.getResponsibleRole().getText().equals(role))
					{
						stepObject.getResponsibleRoleList().setValue(index);
					}
					index++;
				}
				// When a role list exists, the free-text role field is hidden and the list gets an
				// "add role" icon. With no roles, only the list is hidden and the text field stays
				// visible.
				stepObject.getResponsibleRole().getValueType().getUIExtension().setHidden(true);
				stepObject.getResponsibleRoleList().getValueType().getUIExtension()
						.setAdditionalFieldInfoIcon("icon_add.gif");
				stepObject.getResponsibleRoleList().getValueType().getUIExtension()
						.setAdditionalFieldInfoTitle("Добавить роль");
			}
			else
			{
				stepObject.getResponsibleRoleList().getValueType().getUIExtension().setHidden(true);
			}
			//шаги проверки родительской фазы (кроме самого редактируемого шага)
			List<UcObject> checkSteps = getDataController()
					.getCheckStepsOfThePhase(stepObject.getParent().getObjectId());
			if (!checkSteps.isEmpty())
			{
				int index = 0;
				for (UibStep checkStep : BusinessDataHandler.convert2ObjectList(checkSteps, UibStep.class))
				{
					// When editing, the step itself is skipped, and index advances only for items
					// that are added. For example, checks C1, self and C3 become C1 at index 0 and
					// C3 at index 1.
					if (!isNew && checkStep.getId().equals(stepObject.getId()))
					{
						continue;
					}
					stepObject.getConditionCheckList().getValueTypeList()
							.addListItem(new UcListItem(checkStep.getId(), index, checkStep.getDescription().getText()));
					if (!stepObject.getConditionCheck().isEmpty()
							&& stepObject.getConditionCheck().getObjectId().equals(checkStep.getId()))
					{
						stepObject.getConditionCheckList().setValue(index);
					}
					index++;
				}
			}
			// With no check choices, both the check list and the condition result are hidden.
			if (stepObject.getConditionCheckList().getValueTypeList().getListItems() == null
					|| stepObject.getConditionCheckList().getValueTypeList().getListItems().isEmpty())
			{
				stepObject.getConditionCheckList().getValueType().getUIExtension().setHidden(true);
				stepObject.getConditionResult().getValueType().getUIExtension().setHidden(true);
			}
		}
		else
		{
			//фаза: не показывать поля ролей и условий
			stepObject.getResponsibleRole().getValueType().getUIExtension().setHidden(true);
			stepObject.getResponsibleRoleList().getValueType().getUIExtension().setHidden(true);
			stepObject.getConditionCheckList().getValueType().getUIExtension().setHidden(true);
			stepObject.getConditionResult().getValueType().getUIExtension().setHidden(true);
		}
		SOZResponse response = loadStepEditForm(request);
		if (!isNew)
		{
			// The title is "Phase" or "Step" for an existing object, and "New phase" or "New step"
			// for an added one.
			response.put("taskTitle", stepObject.getIsphase().getValue() ? "Фаза" : "Шаг");
		}
		else
		{
			response.put("taskTitle", "Нов" + (stepObject.getIsphase().getValue() ? "ая фаза" : "ый шаг"));
		}
		return response;
	}

	/**
	 * Builds a delete confirmation for the object with the given id. Only steps are checked for
	 * access, and only when their order is linked to an incident.
	 */
	private SOZResponse processObjectDelete(SOZRequest request) throws SOZException
	{
		String id = request.get("id");
		UcObject dataObject = getDataController().getUcObject(id);
		if (dataObject instanceof UibStep) {
			//для шага проверить права доступа
			UibStep step = getDataController().getUibStep(id);
			// The step's order must be loaded, because its incident is read from it.
			UibOrder order = (UibOrder) step.getSorder().getObject();
			UibIncident incident = (UibIncident) order.getIncident().getObject();
			if (incident != null)
			{
				IncidentController incidentController = getDataController("uibIncident",
																				IncidentController.class);
				// Deletion is refused only when the incident state index is not 0 and the user is
				// none of the following: an admin with access to the incident, the user
				// responsible for the incident, or the user responsible for the step. An incident
				// in state 0 lets anyone through.
				if (incident.getState().getSingleListItem().getIndex() != 0
						&& !incidentController.checkAdminAccessToIncident(request.getSession(), incident)
						&& !incidentController.checkResponsibleUserAccessToIncident(request.getSession(), incident)
						&& !incidentController.checkResponsibleUserAccessToStep(request.getSession(), step))
				{
					throw new SOZException(Constants.ERROR_VALIDATION, "Невозможно удалить шаг по причине отсутствия доступа к шагу (пользователь д.б. ответственным за инцидент, за шаг или администратором подразделения, в котором зафиксирован инцидент)", true);
				}
			}
		}
		request.setAttribute("dataObject", dataObject);
		return loadDeleteConfirmDialog(request);
	}

	/**
	 * Copy has no access check and goes straight to its confirmation dialog.
	 */
	private SOZResponse processObjectCopy(SOZRequest request) throws SOZException
	{
		String id = request.get("id");
		UcObject dataObject = getDataController().getUcObject(id);
		request.setAttribute("dataObject", dataObject);
		return loadCopyConfirmDialog(request);
	}

	/**
	 * The confirmation text depends on the class. A step whose parent is the empty string counts
	 * as a phase. The object is attached under "object" so that
	 * OrderDeleteConfirmDialog_EventManager can act on the answer.
	 */
	private SOZResponse loadDeleteConfirmDialog(SOZRequest request) throws SOZException
	{
		UcObject dataObject = (UcObject) request.getAttribute("dataObject");
		String message;
		if (dataObject.getUcClass().getName().equals("Class_Order"))
		{
			message = "Удалить регламент " + ((UibOrder) dataObject).getName().getText() + "?";
		}
		else
		{
			UibStep stepObject = (UibStep) dataObject;
			String objectTranslation = "";
			if (stepObject.getParent().getStringValue().equals(""))
			{
				objectTranslation = "фазу регламента";
			}
			else
			{
				objectTranslation = "шаг регламента";
			}
			message = "Удалить " + objectTranslation + " " + stepObject.getSnumber().getStringValue() +
						" - " + stepObject.getDescription().getText() + "?";
		}
		UIDialogWrapper deleteConfirmDialog = UIController.createYesNoDialog("deleteOrder", "Вопрос", message);
		deleteConfirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
		deleteConfirmDialog.setEventManager(new OrderDeleteConfirmDialog_EventManager());
		SOZResponse response = new SOZResponse();
		response.setWrapper(deleteConfirmDialog);
		return response;
	}

	/**
	 * Mirrors loadDeleteConfirmDialog with "copyOrder" and the copy wording, and attaches the
	 * object under "object" for OrderCopyConfirmDialog_EventManager.
	 */
	private SOZResponse loadCopyConfirmDialog(SOZRequest request) throws SOZException
	{
		UcObject dataObject = (UcObject) request.getAttribute("dataObject");
		String message;
		if (dataObject.getUcClass().getName().equals("Class_Order"))
		{
			message = "Копировать регламент " + ((UibOrder) dataObject).getName().getText() + "?";
		}
		else
		{
			UibStep stepObject = (UibStep) dataObject;
			String objectTranslation = "";
			if (stepObject.getParent().getStringValue().equals(""))
			{
				objectTranslation = "фазу регламента";
			}
			else
			{
				objectTranslation = "шаг регламента";
			}
			message = "Копировать " + objectTranslation + " " + stepObject.getSnumber().getStringValue() +
						" - " + stepObject.getDescription().getText() + "?";
		}
		UIDialogWrapper confirmDialog = UIController.createYesNoDialog("copyOrder", "Вопрос", message);
		confirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
		confirmDialog.setEventManager(new OrderCopyConfirmDialog_EventManager());
		SOZResponse response = new SOZResponse();
		response.setWrapper(confirmDialog);
		return response;
	}


	/**
	 * Builds the order list, with the criteria order as its metaobject, the five columns, a
	 * role-specific menu and the "add" action. It then fills the list once before returning it.
	 */
	private SOZResponse loadOrderSearchForm(SOZRequest request) throws SOZException
	{
		UibOrder criteriaOrder = (UibOrder) request.getAttribute("dataObject");
		UIListWrapper orderList = new UIListWrapper("orderList");
		orderList.getData().setSortFieldNumber(0);
		orderList.getData().addSortableFieldName("Type_Order_Name");
		orderList.getProperties().setShowRecordsAmount(true);
		orderList.getProperties().addFieldName("Type_Order_Name");
		orderList.getProperties().addFieldName("Type_Order_Category");
		orderList.getProperties().addFieldName("Type_Order_IncidentRulesText");
		orderList.getProperties().addFieldName("Type_Order_State");
		orderList.getProperties().addFieldName("Type_Order_AutoRegister");
		orderList.getProperties().addFieldWidth("Type_Order_Name", "21%");
		orderList.getProperties().addFieldWidth("Type_Order_Category", "21%");
		orderList.getProperties().addFieldWidth("Type_Order_IncidentRulesText", "32%");
		orderList.getProperties().addFieldWidth("Type_Order_State", "12%");
		orderList.getProperties().addFieldWidth("Type_Order_AutoRegister", "12%");
		orderList.getData().setMetaObject(criteriaOrder);
		UIMenuWrapper orderListMenu = new UIMenuWrapper(orderList.getName() + "_Menu");
		String role = request.getSession().getUcSession().getRoleId();
		try
		{
			// The role-specific menu file is resolved from this package's path. For example, role
			// 5 reads com/fennoria/uib/ui/managers/menu/orderList_Menu_role_5.xml. Any exception falls
			// back to orderList_Menu.xml.
			orderListMenu.getData().loadFromXml(
					getClass().getResourceAsStream(
							"/" + getClass().getPackage().getName().replaceAll("\\.", "/") + "/menu/"
									+ "orderList_Menu_role_" + role + ".xml"));
		}
		catch (Exception exc)
		{
			orderListMenu.getData().loadFromXml(
					getClass().getResourceAsStream(
							"/" + getClass().getPackage().getName().replaceAll("\\.", "/") + "/menu/"
									+ "orderList_Menu.xml"));
		}
		try
		{
			// The menu's event manager is loaded by class name from the "menu" sub-package. Any
			// failure to load or create it becomes a system error.
			orderListMenu.setEventManager((EventManager) Class.forName(
					getClass().getPackage().getName() + ".menu.MenuEventManager_treeList").newInstance());
		}
		catch (Exception exc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
		orderList.setMenu(orderListMenu);
		SozUserRole userRole = (SozUserRole) request.getSession().getUcSession().getRole();
		// Only global or orgunit administrators get the "add order" action.
		if (userRole.isAdminGlobal() || userRole.isAdminOrgunit())
		{
			orderList.getProperties().addAction(new Action("add", "Добавить регламент"));
		}
		orderList.setEventManager(new OrderList_EventManager(getDataController()));
		// A cloned request with action "refresh" runs the first search on the list. The response
		// then already holds rows, and the caller's request keeps its own action.
		SOZRequest searchRequest = (SOZRequest) request.clone();
		searchRequest.put("action", "refresh");
		orderList.performAction(searchRequest);
		SOZResponse response = new SOZResponse();
		response.setWrapper(orderList);
		return response;
	}


	/**
	 * Builds a section stack of three parts: the order form, the timing list and the step list.
	 * The form is read-only for the "display", "delete" and "view" actions, or for any user who is
	 * not a global or orgunit administrator. It expects the "dataObject", "steps" and "timings"
	 * attributes that processOrderEdit stores.
	 */
	private SOZResponse loadOrderEditDisplayPage(SOZRequest request) throws SOZException
	{
		String action = request.getAction();
		UibOrder order = (UibOrder) request.getAttribute("dataObject");
		List<UcObject> steps = (List<UcObject>) request.getAttribute("steps");
		List<UcObject> timings = (List<UcObject>) request.getAttribute("timings");
		UIFormWrapper orderDetailForm = new UIFormWrapper("orderDetailForm_" + order.getId());
		orderDetailForm.getData().setDataObject(order);
		SozUserRole userRole = (SozUserRole) request.getSession().getUcSession().getRole();
		boolean readOnly = action.equals("display") || action.equals("delete") || action.equals("view")
				|| (!userRole.isAdminGlobal() && !userRole.isAdminOrgunit());
		orderDetailForm.getProperties().setFormType(com.fennoria.soz.ui.Constants.FORM_TYPE_UNDEFINED);
		if (!readOnly)
		{
			orderDetailForm.getData().addAction(new Action("save", "Сохранить"));
			orderDetailForm.getData().addAction(new Action("saveAs", "Сохранить как..."));
			orderDetailForm.getProperties().addAsynchronousAction("saveAs");
		}
		//если пользователь - представитель ГРИИБ, вставить кнопку
		//"Автоматическое назначение" в DetailForm
		if (!StringUtils.isEmpty(
				getDataController().getController("uibGriib", GriibController.class)
						.getUserGriibId(request.getSession().getUcSession().getUserId(), null)))
		{
			orderDetailForm.getData().addAction(new Action("autoRegister", "Автоматическое назначение"));
			orderDetailForm.getProperties().addAsynchronousAction("autoRegister");
		}
		orderDetailForm.getProperties().setReadOnly(readOnly);
		orderDetailForm.getProperties().addFieldName("Type_Order_Name");
		orderDetailForm.getProperties().addFieldName("Type_Order_Category");
		orderDetailForm.getProperties().addFieldName("Type_Order_IncidentRulesList");
		orderDetailForm.getProperties().addFieldName("Type_Order_Area");
		orderDetailForm.getProperties().addFieldName("Type_File");
		orderDetailForm.getProperties().addFieldName("Type_Order_State");
		if (!readOnly)
		{
			// In edit mode the auto-register field itself stays read-only, and only the other
			// fields can be changed.
			order.getAutoRegister().getValueType().getUIExtension().setReadOnly(true);
		}
		orderDetailForm.getProperties().setShowFieldsAdditionalInfo(false);   //не показывать описания полей
		UISectionStackWrapper orderEditSections = new UISectionStackWrapper(orderDetailForm.getName() + "_Sections");
		orderEditSections.getData().addSection("Общая информация", orderDetailForm, true, true);
		UIListWrapper timingList = new UIListWrapper(orderDetailForm.getName() + "_timing");
		timingList.getProperties().setCanSort(false);
		timingList.getProperties().setHeight("200");
		orderDetailForm.getProperties().addDependantWrapper(timingList.getName());
		orderDetailForm.getProperties().addAdditionalDescriptionItem("order", order);
		orderEditSections.getData().addSection("Временные характеристики", timingList, true, true);
		// The timings list must not be empty. Its first entry serves as the column metaobject,
		// with the description column read-only.
		UibOrder timingListMetaObject = (UibOrder) timings.get(0);
		timingListMetaObject.getTimingDescription().getValueType().getUIExtension().setReadOnly(true);
		timingList.getData().setMetaObject(timingListMetaObject);
		timingList.getData().setObjects(timings);
		timingList.getProperties().setShowRecordsAmount(false);
		timingList.getProperties().addFieldName("Type_Order_TimingDescription");
		timingList.getProperties().addFieldWidth("Type_Order_TimingDescription", "40%");
		timingList.getProperties().addFieldName("Type_Order_TimingLow");
		timingList.getProperties().addFieldWidth("Type_Order_TimingLow", "15%");
		timingList.getProperties().addFieldName("Type_Order_TimingMedium");
		timingList.getProperties().addFieldWidth("Type_Order_TimingMedium", "15%");
		timingList.getProperties().addFieldName("Type_Order_TimingHigh");
		timingList.getProperties().addFieldWidth("Type_Order_TimingHigh", "15%");
		timingList.getProperties().addFieldName("Type_Order_TimingCritical");
		timingList.getProperties().addFieldWidth("Type_Order_TimingCritical", "15%");
		timingList.getProperties().setEditable(!readOnly);
		timingList.getProperties().setCellHeight(60);
		UIListWrapper stepList = new UIListWrapper(orderDetailForm.getName() + "_stepList");
		stepList.getProperties().setCanSort(false);
		stepList.getProperties().setHeight("600");
		orderDetailForm.getProperties().addDependantWrapper(stepList.getName());
		orderEditSections.getData().addSection("Задания по реагированию на инциденты ИБ", stepList, true, true);
		try
		{
			//отдельный метаобъект с изменёнными заголовками колонок
			UibStep metaObject = (UibStep) BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, "Class_Step",
					getDataController().getEntityManager());
			metaObject.getDescription().getValueTypeText().getUIExtension().setCaption(" ");
			metaObject.getType().getValueType().getUIExtension().setCaption("Задание");
			stepList.getData().setMetaObject(metaObject);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		stepList.getProperties().setShowHeader(false);
		stepList.getProperties().setShowRecordsAmount(false);
		stepList.getProperties().addFieldName("Type_Step_Description");
		stepList.getProperties().addFieldWidth("Type_Step_Description", "100%");
		stepList.getProperties().addDataSetFieldName("Type_Step_Task");
		stepList.getProperties().addDataSetFieldName("Type_Step_Actions");
		stepList.getProperties().addDataSetFieldName("Type_Step_Type");
		stepList.getProperties().setRowActions(true);
		stepList.getProperties().setRowActionsColWidth(40);
		stepList.getProperties().setRowActionsJSMethod("IscHelper.orderPhasesListActions");
		stepList.getProperties().setCanExpandRecords(true);
		stepList.getProperties().setGetExpansionComponentJSMethod(
				"IscHelper.incidentRegistrationStepGetExpansionComponent");
		//кнопка "Печать"
		stepList.getProperties().addAction(new Action("print", "Печать"));
		//адрес для печати
		stepList.getProperties().addAdditionalDescriptionItem("printUrl",
				request.getAttribute("contextUrl") + "/print?_ui_wrapper_=#_ui_wrapper_&"
						+ "action" + "=" + "print");
		//объект "Регламент" для печати
		stepList.getProperties().addAdditionalDescriptionItem("order", order);
		stepList.getData().setObjects(steps);
		orderEditSections.setEventManager(new OrderEditSections_EventManager());
		stepList.setEventManager(new StepList_EventManager());
		orderDetailForm.setEventManager(new OrderDetailForm_EventManager());
		// Fields are separated by semicolons and include the operation constant, the user
		// designation, the orgunit id and the order name.
		userOperationsLogger.info("70;Class_Order;" + Constants.OPERATION_UIB_VIEW_ORDER + ";0;"
				+ request.getSession().getUcSession().getUserDesignation() + ";"
				+ request.getSession().getUcSession().getOrgunitId() + ";регламент: " + order.getName().getText());
		SOZResponse response = new SOZResponse();
		response.setWrapper(orderEditSections);
		return response;
	}


   /**
    * Builds the phase or step form from "dataObject". Phases and the "viewchild1" action always
    * give a display form. For non-phase steps it adds the read-only parent field and numbers the
    * step under its phase.
    */
   private SOZResponse loadStepEditForm(SOZRequest request) throws SOZException
   {
      UibStep uibStep = (UibStep)request.getAttribute("dataObject");
      uibStep.setDataContainerType("detail");
		boolean readOnly = request.getAction().equals("viewchild1") || uibStep.getIsphase().getValue();
      UIFormWrapper stepEditDetailForm = new UIFormWrapper("stepEditDetailForm_");
      stepEditDetailForm.getData().setDataObject(uibStep);
		stepEditDetailForm.getProperties().setFormType(readOnly ? com.fennoria.soz.ui.Constants.FORM_TYPE_DISPLAY
																		: com.fennoria.soz.ui.Constants.FORM_TYPE_EDIT);
      stepEditDetailForm.getProperties().addFieldName("Type_Step_Snumber");
      stepEditDetailForm.getProperties().addFieldName("Type_Step_Sorder");
      if (!uibStep.getIsphase().getValue())
      {
         stepEditDetailForm.getProperties().addFieldName("Type_Step_Parent");
         uibStep.getParent().getValueType().getUIExtension().setCaption("Фаза");
         uibStep.getParent().getValueType().getUIExtension().setReadOnly(true);
         // Needs a loaded parent object. For example, caption "No" and parent number 2 give "No
         // (2.)".
         uibStep.getSnumber().getValueType().getUIExtension().setCaption(uibStep.getSnumber().getValueType().getUIExtension().getCaption() +
               " (" + ((UibStep)uibStep.getParent().getObject()).getSnumber().getValue() + ".)");
      }
		stepEditDetailForm.getProperties().setReadOnly(readOnly);
      stepEditDetailForm.getProperties().addFieldName("Type_Step_Description");
      if (!uibStep.getIsphase().getValue())
      {
         stepEditDetailForm.getProperties().addFieldName("Type_Step_Actions");
      }
      stepEditDetailForm.getProperties().addFieldName("Type_Step_ResponsibleRole");
      stepEditDetailForm.getProperties().addFieldName("Type_Step_ResponsibleRoleList");
      stepEditDetailForm.getProperties().addFieldName("Type_Step_ConditionCheckList");
      stepEditDetailForm.getProperties().addFieldName("Type_Step_ConditionResult");
      // Own list items are allowed only while the role list is visible, which processStepEdit
      // decides from the roles found in the order.
      if (!uibStep.getResponsibleRoleList().getValueTypeList().getUIExtension().isHidden())
      {
         stepEditDetailForm.getProperties().setEnableOwnListItems(true);
      }

      // The order reference is always read-only here, whatever readOnly is.
      uibStep.getSorder().getValueType().getUIExtension().setReadOnly(true);
      stepEditDetailForm.setEventManager(new StepDetailForm_EventManager());
      SOZResponse response = new SOZResponse();
      response.setWrapper(stepEditDetailForm);
      return response;
   }

   /**
    * Wraps a form with the name and category fields in a container dialog that shows itself and
    * offers "Continue" and "Cancel". NewOrderDialog_EventManager handles both actions.
    */
   private SOZResponse loadCreateNewOrderDialog(SOZRequest request) throws SOZException
	{
		UibOrder order = (UibOrder) request.getAttribute("dataObject");
		String title = "Новый регламент";
		UIFormWrapper formWrapper = new UIFormWrapper("orderNewForm");
		formWrapper.getData().setDataObject(order);
		formWrapper.getProperties().setFormType(com.fennoria.soz.ui.Constants.FORM_TYPE_UNDEFINED);
		formWrapper.getProperties().addFieldName("Type_Order_Name");
		formWrapper.getProperties().addFieldName("Type_Order_Category");
		formWrapper.getProperties().setShowFieldsAdditionalInfo(false);
		UIDialogWrapper orderNewDialog = new UIDialogWrapper("orderNewFormDialog", com.fennoria.soz.ui.Constants.DIALOG_TYPE_CONTAINER);
		orderNewDialog.getProperties().setTitle(title);
		orderNewDialog.getProperties().setAutoShow(true);
		orderNewDialog.getProperties().setOneTime(false);
		orderNewDialog.getData().addAction(new Action("continue", "Продолжить"));
		orderNewDialog.getData().addAction(new Action("cancel", "Отмена"));
		orderNewDialog.setEventManager(new NewOrderDialog_EventManager());
		((UIContainerDialogWrapperData) orderNewDialog.getData()).setContent(formWrapper);
		SOZResponse response = new SOZResponse();
		response.setWrapper(orderNewDialog);
		return response;
	}



}
