/*
 * Serves the ГРИИБ screens. Every call to perform first requires at least one active item in the
 * incident org-unit list. It then sends proxied data requests to GriibController and UI actions to
 * the search, edit/view and delete handlers. Start-search works out the user's road id from the
 * session company id and builds a list with a menu and an optional add action. Edit loads the
 * group, downgrades the action to display when the user may not edit it, gathers candidate users
 * and their operator subset, and passes them through request attributes to the page builder.
 * Delete builds a yes/no dialog whose wording depends on the object's class.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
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
import com.fennoria.uib.server.controller.GriibController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GriibUIController extends UIController {
    /**
     * Receives one record for each group that is viewed or edited (see processGriibEdit).
     */
    private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	
	private GriibController dataController;

	@Override
	public GriibController getDataController() throws SOZException {
		// Created from the factory under "uibGriib" on the first call, then reused by this
		// instance.
		if (dataController == null) {
			dataController = ControllerFactory.getController(
                    "uibGriib", GriibController.class);
		}
		return dataController;
	}

	@Override
	public SOZResponse perform(SOZRequest request) throws SOZException {
        // ПРОВЕРКА, ЧТО СТРУКТУРА ОРГАНИЗАЦИИ СОЗДАНА
        try {
            UcValueTypeList incidentOrgunitList = (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                    Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
            // Any request, proxied or not, fails with a user-visible system error while this list
            // has no active items; catalogue lookup errors are wrapped as system errors.
            if (incidentOrgunitList.getActiveListItems().isEmpty()) {
                throw new SOZException(Constants.ERROR_SYSTEM, "Для начала работы необходимо создать структуру организации", true);
            }
        } catch (UCatalogException ucexc) {
            throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
        }

        SOZResponse response = null;
		
		String action = request.getAction();
		
		// A request carrying a "dataController" attribute is handled as a data call whatever its
		// action, so a proxied "delete" removes the object while a plain "delete" only opens the
		// confirmation dialog; an unmatched action leaves the response null.
		if (request.hasAttribute("dataController")) {
			response = processDataControllerProxy(request);
		} else if (action.equals("startsearch")) {
			response = processGriibStartSearch(request);
		} else if (action.equals("add")
				|| action.equals("edit")
				|| action.equals("view")
				|| action.equals("display")) {
			response = processGriibEdit(request);
		}
		
		else if ("delete".equals(action)) {
			response = processGriibDelete(request);
 	    }
		
		return response;
	}

	private SOZResponse processDataControllerProxy(SOZRequest request)
			throws SOZException {
		String action = request.getAction();
		SOZResponse response = new SOZResponse();
		// Only save, delete and search are handled here; any other action returns an empty
		// response. Save returns the same object it was given, after saveGriib has stored it with
		// the set of selected user ids.
		if ("save".equals(action)) {
			response = new SOZResponse();
			UibGriib dataObject = (UibGriib) request.getAttribute("dataObject");
            @SuppressWarnings("unchecked")
            Set<String> users = (Set<String>) request.getAttribute("users");
			getDataController().saveGriib(request.getSession(), dataObject, users);
			response.put("dataObject", dataObject);
				
		} else if (action.equals("delete")) {
			UcObject ucObject = (UcObject) request
					.getAttribute("dataObject");
			getDataController().deleteGriib(request.getSession(), ucObject);
			return new SOZResponse();
		} else if (action.equals("search")) {
			response = new SOZResponse();
            // The road filter comes from the "searchRoadId" attribute, which start-search fills
            // with -1 for global admins and with the road id otherwise.
            List<UcObject> objects = getDataController().getGriibList(request.getAttribute("searchRoadId", Integer.class));
			response.put("dataObjects", objects);
		}
		return response;
	}

	private SOZResponse processGriibStartSearch(SOZRequest request)
			throws SOZException {
        try {
            SozUserRole role = (SozUserRole) (Object) request.getSession().getUcSession().getRole();
            int roadId;
            // A missing or non-numeric company id, e.g. "" or "ABC", makes roadId -1, which marks
            // a user who is not at branch level.
            try {
                roadId = Integer.parseInt(request.getSession().getUcSession().getCompanyId());
            } catch (Exception exc) {
                roadId = -1;
            }
            // Only global admins may continue without a road. They always search with -1, while
            // roadId keeps the parsed value and later decides whether "add" is offered in
            // loadGriibSearchForm.
            if (roadId == -1 && !role.isAdminGlobal()) {
                throw new SOZException(Constants.ERROR_VALIDATION, "Для работы с ГРИИБ текущий пользователь должен быть в подразделении уровня филиала", true);
            }

            request.setAttribute("searchRoadId", role.isAdminGlobal() ? -1 : roadId);
            request.setAttribute("roadId", roadId);

			// This empty object serves only as the list's metadata template.
			UibGriib griib = BusinessDataHandler
					.createEmptyObject(Constants.UIB_DOMAINID, UibGriib.class,
						getDataController().getEntityManager());
			request.setAttribute("metaObject", griib);
			
			List<UcObject> objects = getDataController().getGriibList(role.isAdminGlobal() ? -1 : roadId);
			request.setAttribute("dataObjects", objects);
            return loadGriibSearchForm(request);
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	private SOZResponse processGriibEdit(SOZRequest request)
			throws SOZException {
		String action = request.getAction();
		String id = request.get("id");
		// The id is read from the request parameters first, with the "id" attribute as fallback;
		// an empty id means a new group is being added.
		if (StringUtils.isEmpty(id)) {
			id = (String) request.getAttribute("id");
		}

        int roadId;
        int responsibilityAreaId;
        // Road and responsibility area share the parsed company id, and any parse failure sets
        // both to -1.
        try {
            roadId = Integer.parseInt(request.getSession().getUcSession().getCompanyId());
            responsibilityAreaId = roadId;
        } catch (Exception exc) {
            roadId = -1;
            responsibilityAreaId = -1;
        }

        UibGriib griib = !StringUtils.isEmpty(id) ? ((UibGriib) getDataController().getUcObject(id)) : null;

        // Editing is downgraded to display when the user has no road or the group belongs to
        // another area, e.g. road 12 opening a group whose area text is "15". The action is
        // written back into the request so that loadGriibEditDisplayPage, which re-reads it, also
        // renders the page read-only.
        if (roadId == -1 || (griib != null && !(griib.getResponsibilityAreaId().getText().equals(String.valueOf(roadId))))) {
            action = "display";
            request.put("action", action);
        }

		boolean readOnly = action.equals("display")
				|| action.equals("delete")
				|| action.equals("view");
		boolean isNew = action.equals("add");

        List<UcObject> users;
        UserController userController = getDataController("User", UserController.class);
        if (readOnly) {
            // In read-only mode the listed users are the group's own members, and the main and
            // deputy lists are given only those members who are operators.
            Set<String> userIds = griib.getUserIds();
            List<UcObject> mgmtUsers;
            if (!userIds.isEmpty()) {
                users = userController.convertToUcObjects(userController.getUsersByIds(
                            TextUtils.stringCollection2String(userIds, ",")));

                Set<String> mgmtUserIds = new HashSet(userIds);
                Set<String> operatorUserIds = userController.getAllOperators();
                // Removes ids that are not operators, e.g. members {a, b, c} with operators {b}
                // leave {b}; an empty result skips the second user lookup.
                for (Iterator<String> mgmtUserIdsIterator = mgmtUserIds.iterator(); mgmtUserIdsIterator.hasNext(); ) {
                    if (!operatorUserIds.contains(mgmtUserIdsIterator.next())) {
                        mgmtUserIdsIterator.remove();
                    }
                }

                mgmtUsers = mgmtUserIds.isEmpty() ? new ArrayList(0) : userController.convertToUcObjects(userController.getUsersByIds(
                        TextUtils.stringCollection2String(mgmtUserIds, ",")));
            } else {
                users = Collections.emptyList();
                mgmtUsers = Collections.emptyList();
            }
            griib.getUsersList(mgmtUsers);
            griib.getDeputyUsersList(mgmtUsers);
        } else {
            // In add or edit mode the candidates are all users of the user's responsibility area;
            // if the map has no entry at all, the user lacks rights.
            Map<Integer, Set<Integer>> userIdsMap = userController.getUserIdsByResponsibilityAreas(Collections.singleton(responsibilityAreaId));
            if (userIdsMap.isEmpty()) {
                throw new SOZException(Constants.ERROR_VALIDATION, "Создание/редактирование ГРИИБ невозможно, т.к. у текущего пользователя недостаточно прав", true);
            }
            String userIds = TextUtils.objectCollection2String(userIdsMap.get(responsibilityAreaId), ",");
            users = userController.convertToUcObjects(userController.getUsersByIds(userIds));

            // The area's user ids are narrowed to operators for the main and deputy lists, the
            // same way as in the read-only branch.
            Set<String> mgmtUserIds = new HashSet(TextUtils.string2StringCollection(userIds, ","));
            Set<String> operatorUserIds = userController.getAllOperators();
            for (Iterator<String> mgmtUserIdsIterator = mgmtUserIds.iterator(); mgmtUserIdsIterator.hasNext(); ) {
                if (!operatorUserIds.contains(mgmtUserIdsIterator.next())) {
                    mgmtUserIdsIterator.remove();
                }
            }

            List<UcObject> mgmtUsers = mgmtUserIds.isEmpty() ? new ArrayList(0) : userController.convertToUcObjects(userController.getUsersByIds(
                    TextUtils.stringCollection2String(mgmtUserIds, ",")));

            // Both the full candidate list and its operator subset must be non-empty; otherwise
            // the same rights error is raised.
            if (users.isEmpty() || mgmtUsers.isEmpty()) {
                throw new SOZException(Constants.ERROR_VALIDATION, "Создание/редактирование ГРИИБ невозможно, т.к. у текущего пользователя недостаточно прав", true);
            }

            if (isNew) {
                try {
                    griib = BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, UibGriib.class, getDataController().getEntityManager());

                    // A new group takes the road as its org unit. Its responsibility area comes
                    // from the incident org-unit list item whose index is the area id: the index
                    // is copied as text and the item's note as the area name. Catalogue errors
                    // become database access errors.
                    griib.getOrgunitId().setValue(String.valueOf(roadId));
                    griib.getUsersList(mgmtUsers);

                    UcValueTypeList roadIdValueType = (UcValueTypeList) getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
                    UcListItem roadListItem = roadIdValueType.getListItemByIndex(responsibilityAreaId);
                    griib.getResponsibilityAreaId().setText(String.valueOf(roadListItem.getIndex()));
                    griib.getResponsibilityAreaText().setText(roadListItem.getNote());
                } catch (UCatalogException ucexc) {
                    throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
                }
            } else {
                griib.getUsersList(mgmtUsers);
                // For an existing group the stored main user is preselected in the users list by
                // id; if that lookup throws for any reason, the main user id is cleared instead of
                // the page failing.
                if (!griib.getMainUserId().isEmpty()) {
                    try {
                        griib.getUsersList().setValue(griib.getUsersList().getValueTypeList().getListItemById(griib.getMainUserId().getText()).getIndex());
                    } catch (Exception exc) {
                        griib.getMainUserId().setText(null);
                    }
                }
            }

            griib.setListUsers(mgmtUsers);

            griib.getDeputyUsersList(mgmtUsers);

            // Each stored deputy found in the users list is added to the deputy list's items;
            // deputies not found there are skipped.
            if (!griib.getDeputyUsers().isEmpty()) {
                for (UcValue deputyUserValue : griib.getDeputyUsers().getValues()) {
                    UcListItem userListItem = griib.getUsersList().getValueTypeList().getListItemById(deputyUserValue.getStringValue());
                    if (userListItem != null) {
                        griib.getDeputyUsersList().getNotNullListItems().add(userListItem);
                    }
                }
            }
        }

        // Views and edits, but not additions, write one semicolon-separated record with the user
        // designation, the org unit and the group name.
        if (!isNew) {
            userOperationsLogger.info("70;Class_Griib;236;0;" + request.getSession().getUcSession().getUserDesignation() + ";" + request.getSession().getUcSession().getOrgunitId() + ";" + griib.getName().getText());
        }

        // The page builder reads the group and the user list back from these attributes.
        request.setAttribute("dataObject", griib);
		request.setAttribute("users", users);

        SOZResponse response = loadGriibEditDisplayPage(request);

		// Заголовок таба
		response.put("taskTitle",
				"ГРИИБ");
		response.getWrapper().setTitle("ГРИИБ");
		return response;
	}
	
	/**
	 * Only loads the object by id and returns a confirmation dialog; nothing is deleted at this
	 * step.
	 */
	private SOZResponse processGriibDelete(SOZRequest request) throws SOZException {
		String id = request.get("id");
		UcObject dataObject = getDataController().getUcObject(id);
		request.setAttribute("dataObject", dataObject);
		return loadDeleteConfirmDialog(request);
	}
	
	private SOZResponse loadDeleteConfirmDialog(SOZRequest request) throws SOZException {
		UcObject dataObject = (UcObject) request.getAttribute("dataObject");
		String message = "";
		// Any object that is not Class_Griib or Class_Order is treated as a UibStep. A step with an
		// empty parent is worded as a phase, otherwise as a step.
		if (dataObject instanceof UibGriib) {
			message = "Удалить ГРИИБ " + ((UibGriib) dataObject).getName().getText() + "?";
		} else if (dataObject.getUcClass().getName().equals("Class_Order")) {
			message = "Удалить регламент "
					+ ((UibOrder) dataObject).getName().getText() + "?";
		}
		else {
		 	UibStep stepObject = (UibStep)dataObject;
		 	String objectTranslation = "";
		 	if (stepObject.getParent().getStringValue().equals("")) {
		 		objectTranslation = "фазу регламента";
		 	} else {
		 		objectTranslation = "шаг регламента";
		 	}
			message = "Удалить " + objectTranslation + " " + stepObject.getSnumber().getStringValue()
					+ " - " + stepObject.getDescription().getText() + "?";
		}
		// The dialog is one-time and carries the object under "object" so that
		// GriibDeleteConfirmDialog_EventManager can reach it.
		UIDialogWrapper deleteConfirmDialog = UIController.createYesNoDialog("deleteOrder", "Вопрос", message);
		deleteConfirmDialog.getProperties().setOneTime(true);
		deleteConfirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
		deleteConfirmDialog.setEventManager(new GriibDeleteConfirmDialog_EventManager());
		
		SOZResponse response = new SOZResponse();
		response.setWrapper(deleteConfirmDialog);
		return response;
	}

	/**
	 * Поиск ГРИИБ
	 */
	private SOZResponse loadGriibSearchForm(SOZRequest request)
			throws SOZException {
		
		UibGriib metaObject = (UibGriib) request.getAttribute("metaObject");

		// The list has two equally wide columns: the group name and the main user's designation.
		UIListWrapper griibList = new UIListWrapper("griibList");
		griibList.getProperties().setShowRecordsAmount(true);
		griibList.getProperties().addFieldName("Type_Griib_Name");
		griibList.getProperties().addFieldName("Type_Griib_MainUserDesignation");
        griibList.getProperties().addFieldWidth("Type_Griib_Name", "50%");
        griibList.getProperties().addFieldWidth("Type_Griib_MainUserDesignation", "50%");
		griibList.getData().setMetaObject(metaObject);

		UIMenuWrapper griibListMenu = new UIMenuWrapper(griibList.getName()+"_Menu");
        // The menu is read from the "menu" folder beside this package, e.g.
        // /com/fennoria/uib/ui/managers/menu/griibList_Menu.xml.
        griibListMenu.getData().loadFromXml(getClass().getResourceAsStream(
                "/" + getClass().getPackage().getName().replaceAll("\\.", "/") + "/menu/griibList_Menu.xml"));
		try{
			// The menu's event manager is instantiated by reflection from the menu subpackage; any
			// lookup or construction failure becomes a system error.
			griibListMenu.setEventManager((EventManager)Class
					.forName(getClass().getPackage().getName()+
							".menu.MenuEventManager_treeList")
					.newInstance());
		} catch(Exception exc) {
			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
		griibList.setMenu(griibListMenu);

        // The list keeps the start-search road filter (-1 for global admins) among its properties.
        griibList.getProperties().addAdditionalDescriptionItem("searchRoadId", request.getAttribute("searchRoadId"));
			
        // Adding is offered only to users with a road, so a global admin without one sees the list
        // but no add action.
        if (request.getAttribute("roadId", Integer.class) != -1) {
            griibList.getProperties().addAction(
                    new Action("add", "Добавить ГРИИБ"));
        }
		griibList.setEventManager(new GriibList_EventManager(getDataController()));

        // ЗАПОЛНЕНИЕ СПИСКА
        SOZRequest searchRequest = (SOZRequest) request.clone();
        // A clone with action "refresh" fills the list, which leaves the original request's action
        // unchanged.
        searchRequest.put("action", "refresh");
        griibList.performAction(searchRequest);

		// СОЗДАНИЕ ОТВЕТА
		SOZResponse response = new SOZResponse();
		response.setWrapper(griibList);
		return response;
	}

	private SOZResponse loadGriibEditDisplayPage(SOZRequest request)
			throws SOZException {

		String action = request.getAction();

		UibGriib griib = (UibGriib) request.getAttribute("dataObject");
        List<UcObject> users = (List<UcObject>) request.getAttribute("users");

		// Uses the same read-only rule as processGriibEdit, applied to the action as
		// processGriibEdit may have downgraded it.
		boolean readOnly = action.equals("display")
				|| action.equals("delete")
				|| action.equals("view");

		// The form name includes the group id, and the names of the section stack and the user
		// list are derived from it.
		UIFormWrapper griibDetailForm = new UIFormWrapper("griibDetailForm_"
				+ griib.getId());
		griibDetailForm.getData().setDataObject(griib);
		griibDetailForm.getProperties().setFormType(
				com.fennoria.soz.ui.Constants.FORM_TYPE_UNDEFINED);
		griibDetailForm.getProperties().setReadOnly(readOnly);
		griibDetailForm.getProperties().setShowFieldsAdditionalInfo(false);

        griib.getUsersList().getValueType().getUIExtension().setCaption("Руководитель ГРИИБ");

		if (!readOnly) {
			griibDetailForm.getData().addAction(
					new Action("save",
							"Сохранить"));
		}

		griibDetailForm.getProperties().addFieldName(
				"Type_Griib_Name");
		// Read-only forms show text fields for the main and deputy users; editable forms show the
		// selectable lists instead.
		griibDetailForm.getProperties().addFieldName(
				(readOnly ? "Type_Griib_MainUserDesignation" : "Type_Griib_UsersList"));
        // Замещающие ответственные
        griibDetailForm.getProperties().addFieldName(
                (readOnly ? "Type_Griib_DeputyUsersText" : "Type_Griib_DeputyUsersList"));

		griibDetailForm.getProperties().addFieldName(
				"Type_Griib_StartWorkingTime");
		griibDetailForm.getProperties().addFieldName(
				"Type_Griib_EndWorkingTime");
		griibDetailForm.getProperties().addFieldName(
				"Type_Griib_GriibTarget");
        // Структурное подразделение
        griibDetailForm.getProperties().addFieldName("Type_Griib_ResponsibilityAreaText");
        // The area name stays read-only even while editing; it is only set from the catalogue when
        // a group is created.
        griib.getResponsibilityAreaText().getValueType().getUIExtension().setReadOnly(true);

        UISectionStackWrapper griibEditSections = new UISectionStackWrapper(griibDetailForm.getName() + "_Sections");
        // A null id means creation; otherwise the section title reads information or change,
        // depending on read-only.
        griibEditSections.getData().addSection(
                griib.getId() != null ? (readOnly ? "Информация о ГРИИБ" : "Изменение ГРИИБ") : "Создание ГРИИБ",
                griibDetailForm, true, true);

        UIListWrapper userList = new UIListWrapper(griibDetailForm.getName() + "_userList");
        userList.getProperties().setCanSort(false);
        userList.getProperties().setHeight("600");
        // The first user supplies the column metadata; a group without members (read-only) takes
        // an empty user object instead.
        userList.getData().setMetaObject(users.isEmpty()
                ? getDataController("User", UserController.class).convertToUcObject(null) : users.get(0));
        // The user list is registered as a wrapper that depends on the form.
        griibDetailForm.getProperties().addDependantWrapper(userList.getName());

        griibEditSections.getData().addSection("Пользователи", userList, true, true);

        userList.getProperties().setShowRecordsAmount(false);
        userList.getProperties().addFieldName("LastName");
        userList.getProperties().addFieldName("FirstName");
        userList.getProperties().addFieldName("FatherName");
        userList.getProperties().addFieldName("UserPosition");
        userList.getProperties().addFieldName("Email");
        userList.getProperties().addFieldName("Phone");

        // The column widths add up to the full width: 4 × 18% + 2 × 14% = 100%.
        userList.getProperties().addFieldWidth("LastName", "18%");
        userList.getProperties().addFieldWidth("FirstName", "18%");
        userList.getProperties().addFieldWidth("FatherName", "18%");
        userList.getProperties().addFieldWidth("UserPosition", "18%");
        userList.getProperties().addFieldWidth("Email", "14%");
        userList.getProperties().addFieldWidth("Phone", "14%");

        // In edit mode several users can be selected, the group's current members start out
        // selected, and the group is attached to the list under "griib".
        if (!readOnly) {
            userList.getProperties().setSelectionMode(com.fennoria.soz.ui.Constants.LIST_SELECTION_MODE_MULTIPLE);
            userList.getData().setSelectedRecordIds(griib.getUserIds());
            userList.getProperties().addAdditionalDescriptionItem("griib", griib);
        }

        userList.getData().setObjects(users);


		// EVENT MANAGER
		griibDetailForm.setEventManager(new GriibDetailForm_EventManager());

		// СОЗДАНИЕ ОТВЕТА
		SOZResponse response = new SOZResponse();
        response.setWrapper(griibEditSections);
		return response;
	}

}
