/*
 * Serves the rule screens of the UI. perform sends each request either to a server-side proxy
 * branch or to a builder for one of three screens: the search page, the edit or view form, or the
 * delete confirmation. The proxy branch answers loadobjects, save, search and delete through the
 * lazily obtained RuleController. Each builder takes its rule from the request's "dataObject"
 * attribute and returns a response that carries one wrapper. The event managers on those wrappers
 * make their server calls under the name "uibRule", using the action and attribute keys that the
 * proxy branch reads, and then re-run the search on the search task.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibRule;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;
import com.fennoria.soz.ui.wrappers.data.UIListWrapperData;
import com.fennoria.soz.ui.wrappers.data.UINavigationListWrapperData;
import com.fennoria.uib.server.controller.RuleController;

import java.util.Date;
import java.util.List;

public class RuleUIController extends UIController 
{
	/**
	 * Cached per instance after the first getDataController call; stays null until then.
	 */
	private RuleController dataController;

	public RuleController getDataController() throws SOZException 
	{
		// Looked up from ControllerFactory under the key "uibRule" on first use only; later calls
		// reuse the cached instance.
		if (dataController == null)
			dataController = ControllerFactory.getController("uibRule", RuleController.class);
		return dataController;
	}

	public SOZResponse perform(SOZRequest request) throws SOZException 
	{
		SOZResponse response = null;
		String action = request.getAction();
		// The "dataController" attribute takes precedence over the action, so a proxied "delete"
		// goes to the proxy branch and not to processObjectDelete. Otherwise the action must not
		// be null. Any action not listed here leaves the response null.
		if (request.hasAttribute("dataController"))
			response = processDataControllerProxy(request);
		else if (action.equals("startsearch"))
			response = processRuleStartSearch(request);
		else if (action.equals("edit") || action.equals("add") || action.equals("view") || action.equals("display"))
			response = processRuleEdit(request);
		else if ("delete".equals(action))
			response = processObjectDelete(request);
		return response;
	}

	@SuppressWarnings("unchecked")
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException 
	{
		String action = request.getAction();
		SOZResponse response = new SOZResponse();
		if ("loadobjects".equals(action)) 
		{
			// The list of ids is passed as given, and the loaded objects are returned under
			// "objects"; DataControllerProxy.getRules reads that key.
			List<String> objectIds = (List<String>) request.getAttribute("objectIds");
			List<UcObject> objects = getDataController().getRules(objectIds);
			response.put("objects", objects);
		} 
		else if ("save".equals(action)) 
		{
			response = new SOZResponse();
			response.put("dataObject", getDataController().saveRule(request.getSession(), (UibRule)request.getAttribute("dataObject")));
		} 
		else if ("search".equals(action)) 
		{
			UibRule criteriaRule = (UibRule)request.getAttribute("criteriaRule");
			String sortFieldName = (String)request.getAttribute("sortFieldName");
			// Unboxing requires the attribute to be present; a missing value throws
			// NullPointerException here.
			boolean sortAscending = (Boolean)request.getAttribute("sortAscending");
			response = new SOZResponse();
			response.put("objectIds", getDataController().searchRuleIds(criteriaRule, sortFieldName, sortAscending));
		} 
		else if (action.equals("delete")) 
		{
			// Deletes the object passed under "dataObject" and returns an empty response instead
			// of the one built above.
			UcObject ucObject = (UcObject)request.getAttribute("dataObject");
			getDataController().deleteUcObject(request.getSession(), ucObject);
			return new SOZResponse();
		}
		return response;
	}



	private SOZResponse processRuleStartSearch(SOZRequest request) throws SOZException 
	{
		UibRule criteriaRule;
		try {
			// The criteria object is a fresh, empty rule of class "Class_Rule"; a catalog failure
			// is reported as a database-access error.
			criteriaRule = (UibRule)BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, "Class_Rule",
					getDataController().getEntityManager());
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		// Name and description become single-valued, and name, state and description become
		// optional, so that an empty criteria form does not fail mandatory checks.
		criteriaRule.getName().getValueTypeText().setIsMultiple(false);
		criteriaRule.getDescription().getValueTypeText().setIsMultiple(false);
		criteriaRule.getName().getValueType().setMandatory(false);
		criteriaRule.getState().getValueType().setMandatory(false);
		criteriaRule.getDescription().getValueType().setMandatory(false);
		criteriaRule.getIsOutOfDate();
		request.setAttribute("dataObject", criteriaRule);
		return loadRuleSearchForm(request);
	}

	private SOZResponse processRuleEdit(SOZRequest request) throws SOZException 
	{
		String action = request.getAction();
		UibRule rule=null;
		boolean isNew;
		// Only "add" builds a new rule; edit, view and display load an existing one by the "id"
		// request value.
		if (action.equals("add")) 
		{
			isNew = true;
			rule=(UibRule)getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_Rule");
			// A new rule starts with state 1, event type 0 and a start date of now.
			rule.getState().setValue(1);
			rule.getEventtype().setValue(0);
			rule.getDatefrom().setValue(new Date());
		} 
		else 
		{
			isNew = false;
			String objectId = request.get("id");
			rule = (UibRule)getDataController().getUcObject(objectId);
		}
		// Related objects are loaded once, then again after the container type is switched to
		// "detail".
		rule = (UibRule)getDataController().loadRelatedObjects(rule);
		rule.setDataContainerType("detail");
		rule = (UibRule)getDataController().loadRelatedObjects(rule);
		request.setAttribute("dataObject", rule);
		SOZResponse response = loadRuleEditDisplayPage(request);
		String taskTitle = "";
		// The task title depends only on whether the rule is new, so edit, view and display share
		// one title.
		taskTitle=isNew ? "Создание правила реагирования" : "Редактирование правила реагирования";
		response.put("taskTitle", taskTitle);

		return response;
	}

	private SOZResponse processObjectDelete(SOZRequest request) throws SOZException 
	{
		String id = request.get("id");
		// The object is loaded by "id" so that its name can appear in the dialog and so that it
		// can be stored for the confirmation handler.
		UcObject dataObject = getDataController().getUcObject(id);
		request.setAttribute("dataObject", dataObject);
		return loadDeleteConfirmDialog(request);
	}

	private SOZResponse loadDeleteConfirmDialog(SOZRequest request) throws SOZException 
	{
		UcObject dataObject = (UcObject)request.getAttribute("dataObject");
		// Casts to UibRule for the name, so only rules can be deleted through this dialog.
		String message = "Удалить правило " + ((UibRule)dataObject).getName().getText() + "?";
		UIDialogWrapper deleteConfirmDialog = UIController.createYesNoDialog("deleteRule", "Вопрос", message);
		deleteConfirmDialog.getProperties().setOneTime(true);
		// The object is kept on the dialog, so the "yes" handler deletes exactly the object shown
		// and not one looked up again.
		deleteConfirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
		deleteConfirmDialog.setEventManager(new CommonEventManager() 
		{
			public SOZResponse executeAction(SOZRequest request) throws SOZException 
			{
				if (request.getAction().equals("yes")) 
				{
					UcObject dataObject = (UcObject)getWrapper().getProperties().getAdditionalDescriptionItem("object");
					// The "delete" action and "dataObject" key match the delete branch of
					// processDataControllerProxy.
					getDataControllerProxy().invokeServerMethod(request, "uibRule", "delete", true, 
							new Object[]{"dataObject", dataObject});
					// The dialog sits over the search task, so the current task is taken to be the
					// search form, and it is re-searched to drop the deleted row.
					UISearchFormWrapper ruleSearch = (UISearchFormWrapper)getTaskExplorerWrapper().getData().getTaskWrapper(
							getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")));
					request.put("action", "search");
					ruleSearch.performAction(request);
				}
				return new SOZResponse();
			}
		});
		SOZResponse response = new SOZResponse();
		response.setWrapper(deleteConfirmDialog);
		return response;
	}

	 private SOZResponse loadRuleSearchForm(SOZRequest request) throws SOZException 
	 {
		 UibRule criteriaRule = (UibRule) request.getAttribute("dataObject");
		 UISearchFormWrapper ruleSearchForm = new UISearchFormWrapper("orderSearchForm", true);
		 ruleSearchForm.getData().setDataObject(criteriaRule);
		 ruleSearchForm.getData().addAction(new Action("search", "Поиск"));
		 // Sorts by the first column initially.
		 ruleSearchForm.getListWrapper().getData().setSortFieldNumber(0);
		 ruleSearchForm.getListWrapper().getProperties().setShowRecordsAmount(true);
		 // The eight widths add up to 10+20+12+12+12+12+10+12 = 100%.
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_Name", "10%");
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_Description", "20%");
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_State", "12%");
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_Datefrom", "12%");
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_Dateto", "12%");
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_Eventdatelength", "12%");
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_Eventcount", "10%");
		 ruleSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Rule_Eventpriority", "12%");

		 // Sent with the data set but given no column width, alongside the client cell-value
		 // function set next.
		 ruleSearchForm.getListWrapper().getProperties().addDataSetFieldName("Type_Rule_IsOutOfDate");
		 ruleSearchForm.getListWrapper().getProperties().setGetCellValueJSMethod("IscHelper.rulesGetCellValue");

		 try 
		 {
			 // Captions are set on a clone used as the list's meta object, not on the criteria
			 // object bound to the form.
			 UibRule ruleListMetaObject = (UibRule)criteriaRule.clone();
			 ruleListMetaObject.getState().getValueType().getUIExtension().setCaption("Состояние");
			 ruleListMetaObject.getDatefrom().getValueType().getUIExtension().setCaption("Начало действия");
			 ruleListMetaObject.getDateto().getValueType().getUIExtension().setCaption("Окончание действия");
			 ruleListMetaObject.getEventdatelength().getValueType().getUIExtension().setCaption("Промежуток");
			 ruleListMetaObject.getEventcount().getValueType().getUIExtension().setCaption("Количество");
			 ruleListMetaObject.getEventpriority().getValueType().getUIExtension().setCaption("Приоритет");
			 ruleSearchForm.getListWrapper().getData().setMetaObject(ruleListMetaObject);
		 }
		 catch (CloneNotSupportedException cnsexc) 
		 {
			 throw new SOZException(Constants.ERROR_FATAL_SYSTEM, cnsexc);
		 }
		 ruleSearchForm.getListWrapper().getData().setObjectClass(criteriaRule.getUcClass());

		 ruleSearchForm.getListWrapper().getProperties().addAction(new Action("add", "Создать правило"));

		 UIMenuWrapper ruleListMenu = new UIMenuWrapper(ruleSearchForm.getName() + "_Menu");

		 // The role id selects a role-specific menu file below; for example, role "X" looks for
		 // ruleList_Menu_role_X.xml.
		 String role = request.getSession().getUcSession().getRoleId();
		 // Role-specific menu first, falling back to the common menu
		 try 
		 {
			 // The path is built from the package, e.g.
			 // "/com/fennoria/uib/ui/managers/menu/ruleList_Menu_role_" + role + ".xml". Any exception,
			 // not only a missing file, selects the common menu. A failure loading the common menu
			 // is not caught.
			 ruleListMenu.getData().loadFromXml(
					 getClass().getResourceAsStream("/" + getClass().getPackage().getName().replaceAll("\\.", "/") + "/menu/ruleList_Menu_role_" + role + ".xml"));
		 }
		 catch(Exception exc) 
		 {
			 ruleListMenu.getData().loadFromXml(
					 getClass().getResourceAsStream("/" + getClass().getPackage().getName().replaceAll("\\.", "/") + "/menu/ruleList_Menu.xml"));
		 }
		 try 
		 {
			 // Loaded by reflection from the "menu" subpackage, here
			 // com.fennoria.uib.ui.managers.menu.MenuEventManager_treeList; any failure to load or
			 // instantiate it is reported as a system error.
			 ruleListMenu.setEventManager((EventManager) Class.forName(
					 getClass().getPackage().getName() + ".menu.MenuEventManager_treeList").newInstance());
		 }
		 catch(Exception exc) 
		 {
			 throw new SOZException(Constants.ERROR_SYSTEM, exc);
		 }
		 ruleSearchForm.getListWrapper().setMenu(ruleListMenu);
		 ruleSearchForm.setEventManager(new Rule_EventManager() 
		 {
			 @Override
			 public SOZResponse executeAction(SOZRequest request) throws SOZException 
				{
					SOZResponse response = null;
					if (request.getAction().equals("search")) 
					{
						UIListWrapperData listWrapperData = ((UISearchFormWrapper)getWrapper()).getListWrapper().getData();
						UibRule criteriaRule = (UibRule)((UISearchFormWrapper)getWrapper()).getData().getDataObject();

						// On the server the controller is called directly; otherwise the call goes
						// through the proxy, which reaches the "search" branch of
						// processDataControllerProxy.
						List<String> ruleIds = request.isServer() ? RuleUIController.this.getDataController().searchRuleIds(criteriaRule, listWrapperData.getSortFieldName(),
								listWrapperData.isSortAscending()) : getDataControllerProxy().searchRuleIds(request, criteriaRule, listWrapperData.getSortFieldName(),
										listWrapperData.isSortAscending());
	
						((UINavigationListWrapperData)((UISearchFormWrapper)getWrapper()).getListWrapper().getData()).setObjectIds(ruleIds);
						// Stores all matching ids, then loads the first page through a nested
						// loadobjects call, then restores the action so the caller's request still
						// reads "search".
						request.put("action", "loadobjects");
						executeAction(request);
						request.put("action", "search");
						response = new SOZResponse();
					} 
					else if (request.getAction().equals("loadobjects")) 
					{
						// Only the ids of the current page are fetched, not the whole result set.
						List<String> currentPageObjectIds = ((UINavigationListWrapperData)((UISearchFormWrapper)getWrapper()).getListWrapper().getData()).getCurrentPageObjectIds();
						List<UcObject> rules = request.isServer() ? RuleUIController.this.getDataController().getRules(currentPageObjectIds) : getDataControllerProxy().getRules(request, 
								currentPageObjectIds);
						((UISearchFormWrapper)getWrapper()).getListWrapper().getData().setObjects(rules);
						response = new SOZResponse();
					}
					else if (request.getAction().equals("add")) 
					{
						// "add" is handed to the list menu's event manager as the "createRule"
						// node. This assumes the current task of the tab is this search form.
						request.put("controller", "uibRule");
						UISearchFormWrapper ruleSearchForm = (UISearchFormWrapper)getTaskExplorerWrapper().getData().getTaskWrapper(
								getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")));
						request.put("nodeId", "createRule");
						response = ruleSearchForm.getListWrapper().getMenu().getEventManager().executeAction(request);
					}
					// Any other action returns null.
					return response;
				}
			
		 });
		 // The search runs on a clone, so the caller's request keeps its action; the list is
		 // filled before the form is returned.
		 SOZRequest searchRequest = (SOZRequest)request.clone();
		 searchRequest.put("action", "search");
		 ruleSearchForm.performAction(searchRequest);

		 SOZResponse response = new SOZResponse();
		 response.setWrapper(ruleSearchForm);
		 return response;
	 }

	private SOZResponse loadRuleEditDisplayPage(SOZRequest request) throws SOZException 
	{
		String action = request.getAction();
		UibRule rule = (UibRule)request.getAttribute("dataObject");
		// The rule id in the name makes each rule's form distinct.
		UIFormWrapper ruleDetailForm = new UIFormWrapper("ruleDetailForm_" + rule.getId());
		ruleDetailForm.getData().setDataObject(rule);
		ruleDetailForm.getProperties().setFormType(com.fennoria.soz.ui.Constants.FORM_TYPE_EDIT);
		// Edit and add stay editable; display, delete and view are read-only.
		if (action.equals("display") || action.equals("delete") || action.equals("view")) 
			ruleDetailForm.getProperties().setReadOnly(true);
		ruleDetailForm.setEventManager(new CommonEventManager() 
		{
			public SOZResponse executeAction(SOZRequest request) throws SOZException 
			{
				String action = request.getAction();
				if ("save".equals(action)) 
				{
					UibRule rule = (UibRule)((UIFormWrapper)getWrapper()).getData().getDataObject();
					// Saves through the proxy, then refreshes the parent search task. The parent
					// is looked up from the current task, so this lookup must happen before
					// closeCurrentTask.
					getDataControllerProxy().invokeServerMethod(request, "uibRule", "save", true, 
							new Object[]{"dataObject", rule});
					UISearchFormWrapper ruleSearch = (UISearchFormWrapper)getTaskExplorerWrapper().getData().getTaskWrapper(
							getTaskExplorerWrapper().getData().getCurrentParentTaskId(request.get("clientTabId")));
					request.put("action", "search");
					ruleSearch.performAction(request);
					// The info dialog is one-time and is added to the explorer before the edit
					// task closes.
					UIDialogWrapper saveReportDialog = createInfoMessageDialog(getWrapper().getName() + "_saveReportDialog", 
							"Информация", "Данные успешно сохранены", new String[]{"close"});
					saveReportDialog.getProperties().setOneTime(true);
					getTaskExplorerWrapper().addDialogWrapper(saveReportDialog);
					getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
					return new SOZResponse();
				} 
				else if (request.getAction().equals("cancel")) 
				{
					getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
					return new SOZResponse();
				}
				else
					return null;
			}
		});
		SOZResponse response = new SOZResponse();
		response.setWrapper(ruleDetailForm);
		return response;
	}
}
