/*
 * Builds the server-side descriptions of the user-administration screens: the orgunit tree, the
 * user search list, the user edit form, the change-password form, and the responsibility-area and
 * orgunit edit forms. Each public load method follows the same path. It reads the session role and
 * request attributes, pulls value-type metadata from the data controller and assembles a
 * UcValueTypeContainer. It then converts that container into SmartClient field metas with
 * IscUIHelper, tunes those fields by field name, and attaches them to a template UI object inside
 * a UIAnyWrapper, which is returned in an SOZResponse. Event managers for the built objects come
 * from one UserUIEventManagerBuilder created on first use and shared by all the load methods.
 * Catalog and other failures are rethrown as SOZException carrying a Constants error code.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.FileUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozOrgunit;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.ui.managers.UIBuilder;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMetaFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Subclass of the generic UIBuilder bound to UserUIController. The load methods do not depend on
 * each other; the only state they share is the lazily created event manager builder.
 */
public class UserUIBuilder extends UIBuilder<UserUIController> {

	/**
	 * The same controller is handed to the superclass; it is also kept here so getUiController can
	 * return it with its concrete type.
	 */
	private UserUIController uiController;
	/**
	 * Null until getUIEventManagerBuilder first runs; after that, every load method reuses this
	 * one instance.
	 */
	private UserUIEventManagerBuilder uiEventManagerBuilder;

	public UserUIBuilder(UserUIController uiController) {
		super(uiController);
		this.uiController = uiController;
	}
	
	public UserUIController getUiController() {
		return uiController;
	}
	
	/**
	 * Resolved through the UI controller on every call rather than cached, so it always reflects
	 * what the controller currently returns.
	 */
	public UserController getDataController() throws SOZException {
		return getUiController().getDataController();
	}
	
	/**
	 * Lazy creation: the first call builds the event manager builder and every later call returns
	 * that same object.
	 */
	public UserUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		if (uiEventManagerBuilder == null)
			uiEventManagerBuilder = new UserUIEventManagerBuilder();
		return uiEventManagerBuilder;
	}

	/**
	 * Builds the orgunit tree view. A session role containing 3 must get a non-empty string from
	 * getAdminOrgunitChildOrgunitIds, or a validation error stops the build; the string itself is
	 * not used further in this method. The grid shows five columns, while the data source carries
	 * six value types, because the tree also needs parent-link, folder and open-state fields that
	 * are not displayed.
	 */
	@SuppressWarnings("unchecked")
	public SOZResponse loadOrgunitTree(SOZRequest request) throws SOZException {
		try {
			// The cast assumes the session role is a SozUserRole; any other role type raises
			// ClassCastException, which neither catch clause below handles.
			SozUserRole userRole = (SozUserRole) request.getSession().getUcSession().getRole();
			if (userRole.getRole().contains(3)) {
				String availableOrgunitIds = getDataController().getAdminOrgunitChildOrgunitIds(userRole);
				if (StringUtils.isEmpty(availableOrgunitIds))
					throw new SOZException(Constants.ERROR_VALIDATION, "Отсутствуют права доступа к подразделениям", true);
			}
			
			// The displayed and data-source value types are taken by name from the Class_Orgunit
			// composition, so these names must exist in that class's value type.
			UcClass metaClass = getDataController().getUcClass(Constants.SOZ_DOMAINID, "Class_Orgunit");
			UcValueTypeComposition metaValueType = (UcValueTypeComposition) metaClass.getValueType();

			UcValueType emptyValueType1 = getDataController().getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_Object_Empty");
			// The clones get suffixed ids and names so that the grid holds three separate filler
			// columns: an original name N becomes N_2 and N_3. With a shared name, the three
			// columns would have the same fieldName, and the per-name width settings further down
			// could not address them one by one.
			UcValueType emptyValueType2 = (UcValueType) emptyValueType1.clone();
			emptyValueType2.setId(emptyValueType1.getId() + "_2");
			emptyValueType2.setName(emptyValueType1.getName() + "_2");
			UcValueType emptyValueType3 = (UcValueType) emptyValueType1.clone();
			emptyValueType3.setId(emptyValueType1.getId() + "_3");
			emptyValueType3.setName(emptyValueType1.getName() + "_3");
			// Visible grid columns, in order: orgunit name, user amount, then the three empty
			// filler columns.
			UcValueTypeContainer gridValueTypesContainer = new UcValueTypeContainer(
					new UcValueType[] { 
							metaValueType.getValueTypeByValueTypeName("Type_Orgunit_Name"),
							metaValueType.getValueTypeByValueTypeName("Type_Orgunit_UserAmount"),
							emptyValueType1,
							emptyValueType2,
							emptyValueType3,
							});
			// Data-source fields are the two displayed values plus parent id, the is-road flag and
			// the hierarchy folder and open flags; parentIdField, isOpenField and isFolderField
			// below refer to three of these by name.
			UcValueTypeContainer dataSourceValueTypesContainer = new UcValueTypeContainer(
					new UcValueType[] { 
							metaValueType.getValueTypeByValueTypeName("Type_Orgunit_Name"),
							metaValueType.getValueTypeByValueTypeName("Type_Orgunit_UserAmount"),
							metaValueType.getValueTypeByValueTypeName("Type_Orgunit_ParentOrgunitId"),
							metaValueType.getValueTypeByValueTypeName("Type_Orgunit_IsRoad"),
							getDataController().getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_HierarchyObject_IsFolder"),
							getDataController().getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_HierarchyObject_IsOpen"),
							});
							
			List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueTypesContainer, 2, "uib");
			// The UI object factory is looked up per session id, and the tree starts from the
			// uibOrgunitTree template; the wrapper is what the response finally carries.
			UIAnyWrapper orgunitListWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibOrgunitTree.template"));
			IscUIObject orgunitListUIObject = orgunitListWrapper.getData().getAnyUIObject();
			orgunitListUIObject.setAttribute("dataSourceValueTypesContainer", dataSourceValueTypesContainer);
			// param1 passes the role level to the client. Role 4 is tested first, so a role
			// holding both 4 and 3 yields 4; a role holding neither yields 0.
			if (userRole.getRole().contains(4))
				orgunitListUIObject.setProperty("param1", 4);
			else if (userRole.getRole().contains(3))
				orgunitListUIObject.setProperty("param1", 3);
			else
				orgunitListUIObject.setProperty("param1", 0);
			// Row components are created and refreshed by client-side IscHelper functions named
			// here as strings, so renaming those functions on the client means changing these
			// strings too.
			orgunitListUIObject.setMethod("createRecordComponent", "IscHelper.uibOrgunitTreeCreateRecordComponent");
			orgunitListUIObject.setMethod("updateRecordComponent", "IscHelper.uibOrgunitTreeUpdateRecordComponent");
			// These property values must equal value-type names in dataSourceValueTypesContainer,
			// because the tree takes the parent link, open state and folder flag from the record
			// fields carrying those names.
			orgunitListUIObject.setProperty("parentIdField", "Type_Orgunit_ParentOrgunitId");
			orgunitListUIObject.setProperty("isOpenField", "Type_HierarchyObject_IsOpen");
			orgunitListUIObject.setProperty("isFolderField", "Type_HierarchyObject_IsFolder");
			orgunitListUIObject.setProperty("dataSourceFields", gridFields);
			// The event manager is built around the wrapper rather than the inner UI object.
			orgunitListUIObject.setEventManager(getUIEventManagerBuilder().getOrgunitTreeEventManager(orgunitListWrapper));

			// The fields are tuned after the list was already set as dataSourceFields; the same
			// list object was passed, so these calls change the entries of that list. Every field
			// gets height 30.
			com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, "height", 30);
			// The user-amount column is centered, and each of the three filler columns, addressed
			// by its distinct name, is set to width 40.
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_Orgunit_UserAmount", "align", "center");
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", emptyValueType1.getName(), "width", "40");
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", emptyValueType2.getName(), "width", "40");
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", emptyValueType3.getName(), "width", "40");
			
			// Only a role containing 3 sends the current session user id to the client.
			if (userRole.getRole().contains(3))
				orgunitListUIObject.setAttribute("userId", request.getSession().getUcSession().getUserId());
			
			SOZResponse response = new SOZResponse();
			response.setWrapper(orgunitListWrapper);
			response.put("taskTitle", "Структура организации");
			return response;
		} catch (CloneNotSupportedException cnsexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, cnsexc);
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Builds the user search screen: a criteria form with orgunit list and name fields above a
	 * user list grid, both placed inside the uibUserSearchForm template. When the request carries
	 * sopkaRequestId, the grid gains empty action columns and record components. A role containing
	 * 3 is limited to the orgunits in its admin list.
	 */
	@SuppressWarnings({ "unchecked" })
	public SOZResponse loadUserList(SOZRequest request) throws SOZException {
		SozUserRole userRole = (SozUserRole) request.getSession().getUcSession().getRole();
		// Only the presence of the attribute matters here; its value is forwarded to the grid near
		// the end of the method.
		boolean sopkaCenterRequest = request.getAttribute("sopkaRequestId", String.class) != null;
		String availableOrgunitIds = null;
		// availableOrgunitIds stays null for any role without 3. For a role with 3 it is
		// non-empty, or the method throws, so the later null and empty checks pick out exactly the
		// role-3 case.
		if (userRole.getRole().contains(3)) {
			availableOrgunitIds = getDataController().getAdminOrgunitChildOrgunitIds(userRole);
			if (StringUtils.isEmpty(availableOrgunitIds))
				throw new SOZException(Constants.ERROR_VALIDATION, "Отсутствуют права доступа к подразделениям", true);
		}
		// Session roles are refreshed after the access check and before any metadata is read.
		getDataController().refreshUserRoles(request.getSession());
		
		UcClass metaClass = getDataController().getUcClass(Constants.SOZ_DOMAINID, "Class_User");
		UcValueTypeComposition metaValueType = (UcValueTypeComposition) metaClass.getValueType();

		// The orgunit list type is marked hidden on the Class_User composition itself, before it
		// is placed into the criteria container.
		metaValueType.getValueTypeByValueTypeName("Type_User_OrgunitList").getUIExtension().setHidden(true);
		UcValueTypeContainer criteriaObjectType = new UcValueTypeContainer(
				new UcValueType[] { 
						metaValueType.getValueTypeByValueTypeName("Type_User_OrgunitList"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Fio"),
						});
		// The criteria container id is the current user id only when availableOrgunitIds is
		// non-empty, which by the check above means role 3; for every other role it is null.
		UcValueContainer criteriaObject = new UcValueContainer(
				!StringUtils.isEmpty(availableOrgunitIds) ? request.getSession().getUcSession().getUserId() : null, 
				criteriaObjectType);
		UcValueTypeList orgunitListValueType = criteriaObject.getValueTypeContainer().getValueType("Type_User_OrgunitList", UcValueTypeList.class);
		// Items are added only when the list has no active items, so a list that already holds
		// items is not filled a second time. The orgunits are loaded, roads are injected, and for
		// role 3 the list is filtered by the comma-separated ids.
		if (orgunitListValueType.getActiveListItems().isEmpty()) {
			List<IHierarchyObject> orgunits = getDataController().getOrgunitsList(-1, true);
			orgunits = getDataController().injectRoads2OrgunitList(orgunits);
			if (availableOrgunitIds != null)
				BusinessDataHandler.filterHierarchyObjects(orgunits, TextUtils.string2StringSet(availableOrgunitIds, ","), true);
			
			int listItemIndex = 0;
			for (IHierarchyObject orgunitObject: orgunits) {
				StringBuilder listItemName = new StringBuilder();
				// Indentation is four &nbsp; entities per hierarchy level before the name: level 0
				// gets none, level 2 gets eight. Item indexes run 0, 1, 2 in list order, while
				// item ids are the orgunit ids.
				for (int level = 0; level < orgunitObject.getLevel(); level++) 
					listItemName.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				// The cast assumes every hierarchy object in the list, including the injected
				// roads, is a SozOrgunit.
				SozOrgunit orgunit = (SozOrgunit) orgunitObject;
				listItemName.append(orgunit.getName());
				orgunitListValueType.addListItem(new UcListItem(orgunit.getId(), listItemIndex++, listItemName.toString()));
			}
		}
		// Every criteria field is set to width 250 and height 30. The orgunit list is then widened
		// to 730 and spans three columns, so that field's width setting must come after the
		// general one.
		List<IscUIFieldMeta> criteriaFields = IscUIHelper.convertUcValueTypes(criteriaObject.getValueTypeContainer(), 0, "uib");
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaFields, "width", 250, "height", 30);
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", "Type_User_OrgunitList", "width", 730);
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", "Type_User_OrgunitList", "colSpan", 3);

		UcValueTypeContainer gridObjectType = new UcValueTypeContainer(
				new UcValueType[] { 
						metaValueType.getValueTypeByValueTypeName("Type_User_Fio"),
						metaValueType.getValueTypeByValueTypeName("Type_User_UserPosition"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Email"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Phone"),
						});
		// gridMetaObject wraps gridObjectType at this point. The empty action types added below go
		// into this same container and are removed again after conversion.
		UcValueContainer gridMetaObject = new UcValueContainer(gridObjectType);
		
		// empty columns that host the record action components of a SOPKA request
		int actionColumns = (sopkaCenterRequest) ? 1 : 0;
		// Column count: without sopkaRequestId it is 0, and the system property is not read at
		// all. With sopkaRequestId it is 1, plus 1 more when sopka.center.on parses as true
		// (default "false"), for a total of 2.
		if (sopkaCenterRequest && Boolean.parseBoolean(ApplicationProperties.getSystemProperty("sopka.center.on", "false"))) 
			actionColumns++;
		// With zero columns, an empty list is used; nothing is ever added to it because the loop
		// below is skipped.
		List<UcValueType> emptyValueTypes = (actionColumns > 0) ? new ArrayList<UcValueType>(actionColumns) : Collections.<UcValueType>emptyList();
		if (actionColumns > 0) {
			try {
				for (int index = 0; index < actionColumns; index++) {
					// Each action column gets its own value type from Type_Object_Empty, with id
					// and name Type_Object_Empty_0, Type_Object_Empty_1 and so on, so each field
					// can be addressed separately by name.
					UcValueType emptyValueType = getDataController().getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_Object_Empty").copy();
					emptyValueType.setId("Type_Object_Empty_" + index);
					emptyValueType.setName(emptyValueType.getId());
					gridObjectType.addValueType(emptyValueType);
					emptyValueTypes.add(emptyValueType);
				}
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			}
		}
		// The conversion runs while the empty types are still in gridObjectType, so gridFields
		// contains one field for each action column.
		List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridObjectType, 2, "uib");
		if (actionColumns > 0) {
			// Removing the empty types afterwards leaves only the four user value types in the
			// grid meta object, while the field list keeps the action columns. Each action column
			// is then given width 100 and centered.
			gridObjectType.getValueTypes().removeAll(emptyValueTypes);
			emptyValueTypes.forEach(item -> com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", item.getName(), "width", "100", "align", "center"));
		}
		// Every grid field gets height 35, including the action columns.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, "height", 35);
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_User_Role", "canSort", false);

		// The outer search form; the criteria form and the grid are attached to it as its
		// searchFormForm and searchFormListGrid properties.
		UIAnyWrapper searchFormWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibUserSearchForm.template"));

		IscUIObject searchFormFormUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibUserCriteriaForm.template");
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormForm", searchFormFormUIObject);
		// The criteria form carries the criteria container built above, including its role-3
		// container id.
		searchFormFormUIObject.setAttribute("criteria", criteriaObject);
		searchFormFormUIObject.setProperty("dataSourceFields", criteriaFields);
		searchFormFormUIObject.setEventManager(getUIEventManagerBuilder().getUserSearchFormCriteriaEventManager());

		IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibUserListGrid.template");
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormListGrid", searchFormListUIObject);
		searchFormListUIObject.setAttribute("gridMetaObject", gridMetaObject);
		searchFormListUIObject.setAttribute("userDesignation", request.getSession().getUcSession().getUserDesignation());
		// The id of the Class_RzdIskUser class is passed to the grid as userClassId.
		searchFormListUIObject.setAttribute("userClassId", getDataController().getUcClass(Constants.SOZ_DOMAINID, "Class_RzdIskUser").getId());
		searchFormListUIObject.setProperty("dataSourceFields", gridFields);
		// The grid fetches data as soon as it loads, sorted ascending by Type_User_Fio.
		searchFormListUIObject.setProperty("autoFetchData", true);
		searchFormListUIObject.setProperty("sortField", "Type_User_Fio");
		searchFormListUIObject.setProperty("sortDirection", "ascending");
		// The role is read from the session again with the same cast. The create-user control is
		// set to "inherit" only for a global or orgunit admin; otherwise the template's own
		// setting stays.
		SozUserRole role = (SozUserRole) request.getSession().getUcSession().getRole();
		if (role.isAdminGlobal() || role.isAdminOrgunit()) searchFormListUIObject.setProperty("createUser_visibility", "inherit");
		// Record components are switched on only in SOPKA mode, which is also the only mode with
		// action columns to hold them.
		if (sopkaCenterRequest) {
			searchFormListUIObject.setProperty("showRecordComponents", true);
			searchFormListUIObject.setProperty("showRecordComponentsByCell", true);
			searchFormListUIObject.setMethod("createRecordComponent", "IscHelper.userListCreateRecordComponent");
			searchFormListUIObject.setMethod("updateRecordComponent", "IscHelper.userListUpdateRecordComponent");
		}
		searchFormListUIObject.setEventManager(getUIEventManagerBuilder().getUserSearchFormEventManager(searchFormWrapper));
		// The outer container reuses the grid's event manager, so the grid's manager must be set
		// first, as it is on the line above.
		searchFormWrapper.getData().getAnyUIObject().setEventManager(searchFormListUIObject.getEventManager());

		// The request id and number are copied onto the grid only in SOPKA mode, for use by the
		// client's record-component functions.
		if (sopkaCenterRequest) {
			searchFormListUIObject.setAttribute("sopkaRequestId", request.getAttribute("sopkaRequestId"));
			searchFormListUIObject.setAttribute("sopkaRequestNumber", request.getAttribute("sopkaRequestNumber"));
		}
		// The title is set on the wrapper, and the wrapper becomes the response's only payload.
		searchFormWrapper.setTitle("Пользователи");
		SOZResponse response = new SOZResponse();
		response.setWrapper(searchFormWrapper);
		return response;
	}
	
	/**
	 * Builds the user edit form. Its value types are taken from the Class_User composition, plus
	 * the password-level list type taken from the user's own list. The values are then filled in
	 * order from the SozUser getters before the fields are tuned and wrapped.
	 */
	@SuppressWarnings({ "unchecked" })
	public SOZResponse loadUserForm(SOZRequest request) throws SOZException {
		// The user must be present in the request, since its id and all of its getters are read
		// below.
		SozUser user = (SozUser) request.getAttribute("user");
		SozOrgunit orgunit = (SozOrgunit) request.getAttribute("orgunit");
		UcClass metaClass = getDataController().getUcClass(Constants.SOZ_DOMAINID, "Class_User");
		UcValueTypeComposition metaValueType = (UcValueTypeComposition) metaClass.getValueType();

		boolean showRole = (StringUtils.isEmpty(user.getId()) || !user.getId().equals("1510")) ? true : false;
		// role editing section is switched off
		showRole = false;
		UcValueTypeList userRoleListValueType = null;
		UcValueTypeList orgunitListValueType = null;
		if (showRole) {
			userRoleListValueType = (UcValueTypeList) metaValueType.getValueTypeByValueTypeName("Type_User_RoleList");
			userRoleListValueType.setMandatory(true);
			userRoleListValueType.getUIExtension().setUnderCaptionHint("(при нажатии на Ctrl возможно<br />назначить пользователю более одной<br />роли)");
			orgunitListValueType = (UcValueTypeList) metaValueType.getValueTypeByValueTypeName("Type_User_OrgunitList");
			orgunitListValueType.setMaxSelectedAmount(100);
		}
		// Form field order; Type_User_Password is the last type.
		UcValueTypeContainer userObjectType = new UcValueTypeContainer(
				new UcValueType[] { 
						metaValueType.getValueTypeByValueTypeName("Type_User_Uuid"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Orgunit"),
						metaValueType.getValueTypeByValueTypeName("Type_User_LastName"),
						metaValueType.getValueTypeByValueTypeName("Type_User_FirstName"),
						metaValueType.getValueTypeByValueTypeName("Type_User_FatherName"),
						metaValueType.getValueTypeByValueTypeName("Type_User_UserPosition"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Category"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Email"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Phone"),
						metaValueType.getValueTypeByValueTypeName("Type_User_MobilePhone"),
						metaValueType.getValueTypeByValueTypeName("Type_User_Login"),
						user.getPasswordLevelList().getValueType(),
						metaValueType.getValueTypeByValueTypeName("Type_User_Password"),
						});
		if (showRole) {
			userObjectType.addValueType(userObjectType.getValueTypes().size()-1, orgunitListValueType);
			userObjectType.addValueType(userObjectType.getValueTypes().size()-2, userRoleListValueType);
		}
		// Twelve initial values listed in the same order as the first twelve value types; the
		// password type is given no initial value. The password-level value is the index of the
		// user's single selected list item.
		UcValueContainer userObject = new UcValueContainer(user.getId(), userObjectType, new Object[] {
				user.getUuid(),
				user.getOrgunit(),
				user.getLastName(),
				user.getFirstName(),
				user.getFatherName(),
				user.getPosition(),
				user.getCategory(),
				user.getEmail(),
				user.getPhone(),
				user.getMobilePhone(),
				user.getLogin(),
				user.getPasswordLevelList().getSingleListItem().getIndex(),
				});
		// The password field is reused as an optional, read-only field captioned as a one-time
		// password.
		UcValueType oneTimePasswordValueType = userObject.getValue("Type_User_Password", UcValueText.class).getValueType();
		oneTimePasswordValueType.setMandatory(false);
		oneTimePasswordValueType.getUIExtension().setReadOnly(true);
		oneTimePasswordValueType.getUIExtension().setCaption("Одноразовый пароль");

		// The UUID is shown but cannot be edited.
		userObject.getValue("Type_User_Uuid", UcValueText.class).
				getValueType().getUIExtension().setReadOnly(true);
		UcValueText category = userObject.getValue("Type_User_Category", UcValueText.class);
		// The dictionary is flattened into value-then-key pairs: an entry with key "k" and value
		// "v" adds "v" and then "k". The pair order follows the map's iteration order. The
		// resulting list prefills the category field.
		Map<String, String> personCategoryValuesMap = getDataController().getDictionaryMap("personCategory");
		List<String> personCategoryValues = new ArrayList<String>();
		personCategoryValuesMap.entrySet().forEach(item -> {
			personCategoryValues.add(item.getValue());
			personCategoryValues.add(item.getKey());
		});
		BusinessDataHandler.preparePrefilledField(category, "Type_User_Category", true, true, personCategoryValues);
		
		// The session user's role, as opposed to the edited user's; it feeds canChangeGlobalRole
		// below.
		SozUserRole currentUserRole = (SozUserRole) request.getSession().getUcSession().getRole();
		SozUserRole userRole = null;
		String rolesHelpText = null;
		if (showRole) {
			if (!StringUtils.isEmpty(user.getId())) {
				userRole = getDataController().getUserRole(user.getId());
			} else {
				userRole = getDataController().createEmptyUcObject(Constants.SOZ_DOMAINID, SozUserRole.class);
				userRole.getRole().setValue(0);
			}
			UcValueList userRoleValue = userObject.getValue("Type_User_RoleList", UcValueList.class);
			userRoleListValueType.setMaxSelectedAmount(100);
			for (UcListItem roleItem: userRole.getRole().getValueTypeList().getListItems()) {
				if (roleItem.getIndex() != 4) {
						userRoleListValueType.addListItem(roleItem);
				}
			}
			for (UcListItem roleListItem: userRole.getRole().getListItems()) {
				if (roleListItem.getIndex() != 4)
					userRoleValue.getNotNullListItems().add(roleListItem);
			}
	
			List<IHierarchyObject> orgunits = getDataController().getOrgunitsList(orgunit.getRoadId(), false);
			orgunits = new ArrayList<IHierarchyObject>(BusinessDataHandler.rangeHierarchyObjects(orgunits).values());
			if (currentUserRole.getRole().contains(3)) {
				String availableOrgunitIds = getDataController().getAdminOrgunitChildOrgunitIds(currentUserRole);
				BusinessDataHandler.filterHierarchyObjects(orgunits, TextUtils.string2StringSet(availableOrgunitIds, ","), true);
			}
	
			int listItemIndex = 0;
			for (IHierarchyObject orgunitObject: orgunits) {
				StringBuilder listItemName = new StringBuilder();
				for (int level = 0; level < orgunitObject.getLevel(); level++) 
					listItemName.append("&nbsp;&nbsp;&nbsp;");
				listItemName.append(((SozOrgunit) orgunitObject).getName());
				orgunitListValueType.addListItem(new UcListItem(orgunitObject.getId(), listItemIndex++, listItemName.toString()));
			}
			UcValueList userRoleOrgunitListValue = userObject.getValue("Type_User_OrgunitList", UcValueList.class);
			for (UcValue orgunitAdminValue: userRole.getOrgunitAdminArray().getValues()) {
				UcValueObject orgunitAdminValueObject = (UcValueObject) orgunitAdminValue;
				UcListItem orgunitListItem = orgunitListValueType.getListItemById(orgunitAdminValueObject.getObjectId());
				if (orgunitListItem != null) userRoleOrgunitListValue.getNotNullListItems().add(orgunitListItem);
			}

			rolesHelpText = null;
			try { rolesHelpText = FileUtils.file2String(new File(ApplicationProperties.getSystemProperty("soz_settings.role_longDescription"))); } catch (Exception exc) {}
		}

		List<IscUIFieldMeta> userFields = IscUIHelper.convertUcValueTypes(userObjectType, 0, "uib");
		if (showRole) {
			IscUIFieldMeta sectionSystem = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate("uibFieldMetaSectionItem.fld");
			sectionSystem
				.setProperty("sectionName", "sectionRoleUib")
				.setProperty("sectionCaption", "Роль")
				.setProperty("fieldNames", 
					TextUtils.string2StringCollection("Type_User_RoleList,Type_User_OrgunitList", ","));
			userFields.add(userObjectType.getValueTypes().size()-3, sectionSystem);
		}
		// Every field gets height 30 and the orgunit field is never editable. The login becomes
		// read-only once the user has an id, so it can be entered only for a new user.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(userFields, "height", 30);
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(userFields, "fieldName", "Type_User_Orgunit", "canEdit", false);
		if (!StringUtils.isEmpty(user.getId())) com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(userFields, "fieldName", "Type_User_Login", "canEdit", false);
		// Any section-type field in the list gets width 650, the uibFormSectionHeader class and
		// starts expanded.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(userFields, "type", "section", "width", 650, "sectionHeaderClass", "uibFormSectionHeader", "sectionExpanded", true);
		if (showRole) {
			Set<Integer> roadListItemIndicies = new HashSet<Integer>();
			for (UcListItem orgunitListItem: orgunitListValueType.getActiveListItems()) {
				try {if (Integer.parseInt(orgunitListItem.getId()) < 100) roadListItemIndicies.add(orgunitListItem.getIndex());} catch (Exception exc) {}
			}
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(userFields, "fieldName", "Type_User_RoleList", "multipleAppearance", "grid", "height", 100, "redrawOnChange", true, "showIcons", true, "helpDialogHeight", 870, "helpDialogTitle", "Описание ролей", "helpText", rolesHelpText.replaceAll("\r\n", "<br />").replaceAll("\n", "<br />").replaceAll("\"", "\\\\\""));
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(userFields, "fieldName", "Type_User_OrgunitList", "disabledItems", roadListItemIndicies, "method:showIf", "IscHelper.userEditRoleOrgunitFieldAdminShowIf");
		}
		// The password-level field gets a help icon with a fixed note about where password
		// requirements are viewed.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(userFields, "fieldName", "Type_User_PasswordLevelList", "showIcons", true, "helpDialogHeight", 150, "helpDialogTitle", "Примечание", "helpText", "Просмотр требований к паролю доступен в пункте меню «Администрирование - Настройка требований к паролю»");
		// The password field is not visible, is displayed read-only when shown, and carries a help
		// note about the generated one-time password.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(userFields, "fieldName", "Type_User_Password", "readOnlyDisplay", "readOnly", "visible", false, "showIcons", true, "helpDialogHeight", 180, "helpDialogTitle", "Примечание", "helpText", "После сохранения данных сгенерированный одноразовый пароль не будет автоматически отправлен регистрируемому пользователю на указанный адрес электронной почты. Одноразовый пароль требуется изменить на форме «Изменение пароля» при успешном доступе в КЦ СОПКА»");
		// Reset points are fixed only after every value has been filled, so they capture the
		// loaded user data.
		for (UcValue value: userObject.getValues()) value.fixResetValuePoint();
		if (userRole != null) userRole.getValue().fixResetValuePoint();
		UIAnyWrapper formWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibUserForm.template"));
		IscUIObject formUIObject = formWrapper.getData().getAnyUIObject();
		// canChangeGlobalRole is true when the session user id is "1510" or the session role is a
		// global admin.
		formUIObject.setAttribute("canChangeGlobalRole", (request.getSession().getUcSession().getUserId().equals("1510") || currentUserRole.isAdminGlobal()));
		formUIObject.setAttribute("user", user);
		formUIObject.setAttribute("userObject", userObject);
		if (userRole != null) formUIObject.setAttribute("userRoleObject", userRole);
		formUIObject.setProperty("dataSourceFields", userFields);
		// The delete control is hidden for a user with no id or with id "1510".
		if (user.getId() == null || user.getId().equals("1510"))
			formUIObject.setProperty("delete_visibility", "hidden");
		// The event manager is built around the wrapper, which is also the response payload.
		formUIObject.setEventManager(getUIEventManagerBuilder().getUserFormEventManager(formWrapper));
		SOZResponse response = new SOZResponse();
		response.setWrapper(formWrapper);
		formWrapper.setTitle("Пользователь");
		return response;
	}

	/**
	 * Builds the change-password form: old, new and confirm password fields, followed by read-only
	 * indicator fields for each requirement of the given password level, grouped under one
	 * section. Both the user and the passwordLevel request attributes must be present.
	 */
	public SOZResponse loadChangePasswordForm(SOZRequest request) throws SOZException {
		SozUser user = (SozUser) request.getAttribute("user");
		UibPasswordLevel passwordLevel = (UibPasswordLevel) request.getAttribute("passwordLevel");
		UcClass userClass = getDataController().getUcClass(Constants.SOZ_DOMAINID, "Class_User");
		UcValueTypeComposition userValueType = (UcValueTypeComposition) userClass.getValueType();
		UcValueType newPasswordType = userValueType.getValueTypeByValueTypeName("Type_User_Password");
		UcValueType newPasswordConfirmType = userValueType.getValueTypeByValueTypeName("Type_User_Password2");
		
		// The old-password type comes from the user object, while the new and confirm types come
		// from the Class_User composition.
		UcValueTypeContainer changePasswordObjectType = new UcValueTypeContainer(
				new UcValueType[] { 
						user.getOldPasswordType(),
						newPasswordType,
						newPasswordConfirmType
						});
		// All three password inputs are masked.
		user.getOldPasswordType().getUIExtension().setSecured(true);
		newPasswordType.getUIExtension().setSecured(true);
		newPasswordConfirmType.getUIExtension().setSecured(true);
		newPasswordType.getUIExtension().setCaption("Новый пароль");

		// The counter starts at 3 for the length, history and compare indicators, which are always
		// added; each optional requirement adds 1. For example, with small letters and digits
		// required, it reaches 5 and the container holds 3 + 5 = 8 types.
		int passwordLevelRequirementsAmount = 3;
		changePasswordObjectType.addValueType(passwordLevel.getPasswordLengthValidateType());
		UcValueType smallLettersRequiredType = passwordLevel.getValueType().getValueTypeByValueTypeName("Type_PasswordLevel_SmallLettersRequired");
		UcValueType bigLettersRequiredType = passwordLevel.getValueType().getValueTypeByValueTypeName("Type_PasswordLevel_BigLettersRequired");
		UcValueType digitsRequiredType = passwordLevel.getValueType().getValueTypeByValueTypeName("Type_PasswordLevel_DigitsRequired");
		UcValueType specialSymbolsRequiredType = passwordLevel.getValueType().getValueTypeByValueTypeName("Type_PasswordLevel_SpecialSymbolsRequired");
		// Optional indicators are appended only when the level requires them, in the fixed order
		// small letters, capital letters, digits, special symbols, and always between the length
		// indicator and the history indicator.
		if (passwordLevel.isSmallLettersRequired()) {
			changePasswordObjectType.addValueType(smallLettersRequiredType);
			passwordLevelRequirementsAmount++;
		}
		if (passwordLevel.isBigLettersRequired()) {
			changePasswordObjectType.addValueType(bigLettersRequiredType);
			passwordLevelRequirementsAmount++;
		}
		if (passwordLevel.isDigitsRequired()) {
			changePasswordObjectType.addValueType(digitsRequiredType);
			passwordLevelRequirementsAmount++;
		}
		if (passwordLevel.isSpecialSymbolsRequired()) {
			changePasswordObjectType.addValueType(specialSymbolsRequiredType);
			passwordLevelRequirementsAmount++;
		}
		changePasswordObjectType.addValueType(passwordLevel.getPasswordHistoryValidateType());
		changePasswordObjectType.addValueType(passwordLevel.getPasswordCompareValidateType());
		
		// The new and confirm password types are made optional for this form.
		newPasswordType.setMandatory(false);
		newPasswordConfirmType.setMandatory(false);
		// The container takes the user's id as its id.
		UcValueContainer changePasswordObject = new UcValueContainer(user.getId(), changePasswordObjectType);
		
		IscUIFieldMeta sectionSystem = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate("uibFieldMetaSectionItem.fld");
		sectionSystem
			.setProperty("sectionName", "sectionRoleUib")
			.setProperty("sectionCaption", "Требования к паролю")
			.setProperty("fieldNames", 
				TextUtils.string2StringCollection(
						passwordLevel.getPasswordLengthValidateType() + "," +
						smallLettersRequiredType + "," +
						bigLettersRequiredType + "," +
						digitsRequiredType + "," +
						specialSymbolsRequiredType + "," +
						passwordLevel.getPasswordHistoryValidateType() + "," +
						passwordLevel.getPasswordCompareValidateType(), ","));
		List<IscUIFieldMeta> changePasswordFields = IscUIHelper.convertUcValueTypes(changePasswordObjectType, 0, "uib");
		// Insert index = size − amount = (3 + amount) − amount = 3 for any set of active
		// requirements, so the section item lands right after the three password fields. In the
		// example above, 8 − 5 = 3.
		changePasswordFields.add(changePasswordObjectType.getValueTypes().size()-passwordLevelRequirementsAmount, sectionSystem);
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(changePasswordFields, "height", 30);
		// Only the old and new password fields get the blur handler; the confirm field has none.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", user.getOldPasswordType().getName(), "method:blur", "IscHelper.changePasswordBlur");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", newPasswordType.getName(), "method:blur", "IscHelper.changePasswordBlur");
		// Requirement indicators are read-only and drawn with the tick images.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", passwordLevel.getPasswordLengthValidateType().getName(), "canEdit", false, "checkedImage", "/sopka/images/uibTickChecked.png", "uncheckedImage", "/sopka/images/uibTickUnchecked.png");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", smallLettersRequiredType.getName(), "canEdit", false, "checkedImage", "/sopka/images/uibTickChecked.png", "uncheckedImage", "/sopka/images/uibTickUnchecked.png");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", bigLettersRequiredType.getName(), "canEdit", false, "checkedImage", "/sopka/images/uibTickChecked.png", "uncheckedImage", "/sopka/images/uibTickUnchecked.png");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", digitsRequiredType.getName(), "canEdit", false, "checkedImage", "/sopka/images/uibTickChecked.png", "uncheckedImage", "/sopka/images/uibTickUnchecked.png");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", specialSymbolsRequiredType.getName(), "canEdit", false, "checkedImage", "/sopka/images/uibTickChecked.png", "uncheckedImage", "/sopka/images/uibTickUnchecked.png");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", passwordLevel.getPasswordHistoryValidateType().getName(), "canEdit", false, "checkedImage", "/sopka/images/uibTickChecked.png", "uncheckedImage", "/sopka/images/uibTickUnchecked.png");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "fieldName", passwordLevel.getPasswordCompareValidateType().getName(), "canEdit", false, "checkedImage", "/sopka/images/uibTickChecked.png", "uncheckedImage", "/sopka/images/uibTickUnchecked.png");
		// Section items are 800 wide, expanded and cannot be collapsed.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(changePasswordFields, "type", "section", "width", 800, "sectionHeaderClass", "uibFormSectionHeader", "sectionExpanded", true, "canCollapse", false);
		
		UIAnyWrapper formWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Form.template"));
		IscUIObject formUIObject = formWrapper.getData().getAnyUIObject();
		formUIObject.setAttribute("user", user);
		formUIObject.setAttribute("passwordLevel", passwordLevel);
		formUIObject.setAttribute("changePasswordObject", changePasswordObject);
		// dataURLParams carries this form object's ID.
		formUIObject.setProperty("dataURLParams", "ID=" + formUIObject.getID());
		formUIObject.setProperty("autoFetchData", true);
		formUIObject.setProperty("dataSourceFields", changePasswordFields);
		// When the session is in change-password mode, the client is told so; the same session
		// flag also selects the cancel behaviour below.
		if (request.getSession().getUcSession().isChangePassword()) formUIObject.setAttribute("changePassword", true);
		formUIObject.setMethod("saveState", "IscHelper.saveFormStateWithBlock");
		UIAnyWrapper saveButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
		saveButtonWrapper.setProperty("title", "Сохранить");
		saveButtonWrapper.setProperty("action", "save");
		saveButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
		saveButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.changePasswordSave");
		UIAnyWrapper cancelButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
		cancelButtonWrapper.setProperty("title", "Отмена");
		cancelButtonWrapper.setProperty("action", "cancel");
		cancelButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
		// In change-password mode, cancel sends the browser to utils/logoff.jsp; otherwise it
		// calls IscHelper.changePasswordAction.
		if (request.getSession().getUcSession().isChangePassword()) cancelButtonWrapper.getData().getAnyUIObject().setMethod("click", "function() {location.href = 'utils/logoff.jsp';}");
		else cancelButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.changePasswordAction");
		// Toolbar order is save, then cancel.
		IscUIObject[] formButtons = new IscUIObject[] { saveButtonWrapper.getData().getAnyUIObject(), cancelButtonWrapper.getData().getAnyUIObject() };
		formWrapper.setProperty("toolbarButtons", Arrays.asList(formButtons));		
		formUIObject.setEventManager(getUIEventManagerBuilder().getChangePasswordFormEventManager(formWrapper));
		SOZResponse response = new SOZResponse();
		response.setWrapper(formWrapper);
		formWrapper.setTitle("Пользователь");
		return response;
	}

	/**
	 * Builds the responsibility-area edit form with three mandatory text fields built from clones
	 * of Type_Text. A missing responsibilityArea attribute means a new area; an existing one is
	 * loaded from the list item's fields. Which toolbar buttons appear depends on whether the
	 * session role contains 4.
	 */
	@SuppressWarnings({ "unchecked" })
	public SOZResponse loadResponsibilityAreaForm(SOZRequest request) throws SOZException {
		try {
			UcListItem responsibilityAreaListItem = request.getAttribute("responsibilityArea", UcListItem.class);
			
			// Three clones of the UIB-domain Type_Text are made so that each can receive its own
			// name, caption and mandatory flag.
			UcValueTypeText valueTypeText = (UcValueTypeText) getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Text");
			UcValueTypeText valueTypeShortName = (UcValueTypeText) valueTypeText.clone();
			UcValueTypeText valueTypeName = (UcValueTypeText) valueTypeText.clone();
			UcValueTypeText valueTypeCode = (UcValueTypeText) valueTypeText.clone();
			valueTypeShortName.setName("ShortName");
			valueTypeShortName.getUIExtension().setCaption("Краткое наименование");
			valueTypeShortName.setMandatory(true);
			valueTypeName.setName("Name");
			valueTypeName.getUIExtension().setCaption("Наименование");
			valueTypeName.setMandatory(true);
			valueTypeCode.setName("Code");
			valueTypeCode.getUIExtension().setCaption("Код");
			valueTypeCode.setMandatory(true);
			UcValueTypeContainer responsibilityAreaObjectType = new UcValueTypeContainer(
					new UcValueType[] { 
							valueTypeShortName,
							valueTypeName,
							valueTypeCode,
							});
			UcValueContainer responsibilityArea = new UcValueContainer(responsibilityAreaObjectType);
			if (responsibilityAreaListItem != null) {
				// For an existing area, the container id is the list item's index as a string, and
				// the fields map as ShortName from the note, Name from the description and Code
				// from the item name.
				responsibilityArea = new UcValueContainer(String.valueOf(responsibilityAreaListItem.getIndex()), responsibilityAreaObjectType);
				responsibilityArea.getValue("ShortName", UcValueText.class).setText(responsibilityAreaListItem.getNote());
				responsibilityArea.getValue("Name", UcValueText.class).setText(responsibilityAreaListItem.getDescription());
				responsibilityArea.getValue("Code", UcValueText.class).setText(responsibilityAreaListItem.getName());
			} else responsibilityArea = new UcValueContainer(responsibilityAreaObjectType);
						
			List<IscUIFieldMeta> responsibilityAreaFields = IscUIHelper.convertUcValueTypes(responsibilityAreaObjectType, 0, "uib");
			com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(responsibilityAreaFields, "height", 30, "width", 500);
			
			UIAnyWrapper formWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Form.template"));
			IscUIObject formUIObject = formWrapper.getData().getAnyUIObject();
			formWrapper.setMethod("saveState", "IscHelper.formSaveState");
			formWrapper.setProperty("titleAlign", "left");
			formWrapper.setProperty("dataURLParams", "ID=" + formUIObject.getID());
			formWrapper.setProperty("autoFetchData", true);
			formWrapper.setProperty("dataSourceFields", responsibilityAreaFields);
			
			SozUserRole userRole = (SozUserRole) request.getSession().getUcSession().getRole();
			// Toolbar size: role 4 with an existing item gives 3 (save, delete, cancel); role 4
			// with a new item gives 2 (save, cancel); any other role gives 1 (cancel). The else
			// binds to the inner if, matching the indentation.
			int toolbarLength = 1;
			if (userRole.getRole().contains(4))
				if (responsibilityAreaListItem != null)
					toolbarLength += 2;
				else
					toolbarLength += 1;
			IscUIObject[] formButtons = new IscUIObject[toolbarLength];
			int formButtonsIndex = 0;
			// Buttons are filled in the same order as they were counted, so formButtonsIndex ends
			// equal to the array length and no slot is left null.
			if (userRole.getRole().contains(4)) {
				UIAnyWrapper saveButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
				saveButtonWrapper.setProperty("title", "Сохранить");
				saveButtonWrapper.setProperty("action", "save");
				saveButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
				saveButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.responsibilityAreaSave");
				formButtons[formButtonsIndex++] = saveButtonWrapper.getData().getAnyUIObject();
				if (responsibilityAreaListItem != null) {
					UIAnyWrapper deleteButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
					deleteButtonWrapper.setProperty("title", "Удалить");
					deleteButtonWrapper.setProperty("action", "delete");
					deleteButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
					deleteButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.responsibilityAreaFormAction");
					formButtons[formButtonsIndex++] = deleteButtonWrapper.getData().getAnyUIObject();
				}
			}
			UIAnyWrapper cancelButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
			cancelButtonWrapper.setProperty("title", "Отмена");
			cancelButtonWrapper.setProperty("action", "cancel");
			cancelButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
			// Delete and cancel share the responsibilityAreaFormAction handler and differ in their
			// action property.
			cancelButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.responsibilityAreaFormAction");
			formButtons[formButtonsIndex++] = cancelButtonWrapper.getData().getAnyUIObject();
			formWrapper.setProperty("toolbarButtons", Arrays.asList(formButtons));
			formUIObject.setAttribute("responsibilityArea", responsibilityArea);
			formUIObject.setProperty("dataSourceFields", responsibilityAreaFields);
			// The session user's designation and orgunit id are passed to the client alongside the
			// area container.
			formUIObject.setAttribute("userDesignation", request.getSession().getUcSession().getUserDesignation());
			formUIObject.setAttribute("userOrgunitId", request.getSession().getUcSession().getOrgunitId());
			formUIObject.setEventManager(getUIEventManagerBuilder().getResponsibilityAreaFormEventManager(formWrapper));
			
			SOZResponse response = new SOZResponse();
			response.setWrapper(formWrapper);
			formWrapper.setTitle("Зона ответственности");
			return response;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
	}

	/**
	 * Builds the orgunit edit form with extended name, parent and name fields. An orgunit with an
	 * id gets its values filled and a delete button. The parent field shows either the parent's
	 * name or the responsibility-area text, and is always read-only.
	 */
	@SuppressWarnings({ "unchecked" })
	public SOZResponse loadOrgunitForm(SOZRequest request) throws SOZException {
		try {
			SozOrgunit orgunit = request.getAttribute("orgunit", SozOrgunit.class);
			
			UcValueTypeComposition orgunitValueType = (UcValueTypeComposition) getDataController().getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_Orgunit");
			// The three value types are picked from the Type_Orgunit composition by field name, in
			// the listed order.
			UcValueTypeContainer orgunitTypeContainer = new UcValueTypeContainer(
					BusinessDataHandler.getValueTypesByFieldNames(orgunitValueType, new String[] { 
							"Type_Orgunit_ExtendedName", 
							"Type_Orgunit_ParentOrgunitId", 
							"Type_Orgunit_Name",
							}));
			UcValueContainer orgunitContainer = new UcValueContainer(orgunit.getId(), orgunitTypeContainer);
			// A new orgunit, with a null id, leaves the name and extended-name fields empty.
			if (orgunit.getId() != null) {
				orgunitContainer.getValue("Type_Orgunit_Name", UcValueText.class).setText(orgunit.getName());
				orgunitContainer.getValue("Type_Orgunit_ExtendedName", UcValueText.class).setText(orgunit.getExtendedName());
			}
			UcValueText parentOrgunitValue = orgunitContainer.getValue("Type_Orgunit_ParentOrgunitId", UcValueText.class);
			// With a parent id, the parentOrgunit request attribute must be present, and its name,
			// not its id, is shown in the parent field. Without one, the field shows the
			// responsibilityArea string attribute, and its caption is changed to match.
			if (orgunit.getParentOrgunitId() != null) {
				SozOrgunit parentOrgunit = request.getAttribute("parentOrgunit", SozOrgunit.class);
				parentOrgunitValue.setText(parentOrgunit.getName());
			} else {
				parentOrgunitValue.setText(request.getAttribute("responsibilityArea", String.class));
				parentOrgunitValue.getValueType().getUIExtension().setCaption("Зона ответственности");
			}
			// The parent field is read-only in both cases.
			parentOrgunitValue.getValueType().getUIExtension().setReadOnly(true);
			// Reset points are fixed after filling, so they capture the loaded values.
			for (UcValue value: orgunitContainer.getValues()) value.fixResetValuePoint();
			List<IscUIFieldMeta> orgunitFields = IscUIHelper.convertUcValueTypes(orgunitTypeContainer, "uib");
			// Every orgunit field gets height 30 and width 500.
			com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(orgunitFields, "height", 30, "width", 500);
			
			UIAnyWrapper formWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Form.template"));
			IscUIObject formUIObject = formWrapper.getData().getAnyUIObject();
			formWrapper.setMethod("saveState", "IscHelper.formSaveState");
			formWrapper.setProperty("titleAlign", "left");
			formWrapper.setProperty("dataURLParams", "ID=" + formUIObject.getID());
			formWrapper.setProperty("autoFetchData", true);
			formWrapper.setProperty("dataSourceFields", orgunitFields);
			UIAnyWrapper saveButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
			saveButtonWrapper.setProperty("title", "Сохранить");
			saveButtonWrapper.setProperty("action", "save");
			saveButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
			saveButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.orgunitSave");
			int formButtonsIndex = 0;
			// The array size is 3 or 2 to match save, the optional delete, and cancel, filled in
			// that order.
			IscUIObject[] formButtons = new IscUIObject[(orgunit.getId() != null) ? 3 : 2];
			formButtons[formButtonsIndex++] = saveButtonWrapper.getData().getAnyUIObject();
			if (orgunit.getId() != null) {
				UIAnyWrapper deleteButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
				deleteButtonWrapper.setProperty("title", "Удалить");
				deleteButtonWrapper.setProperty("action", "delete");
				deleteButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
				deleteButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.orgunitFormAction");
				formButtons[formButtonsIndex++] = deleteButtonWrapper.getData().getAnyUIObject();
			}
			UIAnyWrapper cancelButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
			cancelButtonWrapper.setProperty("title", "Отмена");
			cancelButtonWrapper.setProperty("action", "cancel");
			cancelButtonWrapper.setProperty("parentComponentID", formUIObject.getID());
			cancelButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.orgunitFormAction");
			formButtons[formButtonsIndex++] = cancelButtonWrapper.getData().getAnyUIObject();
			formWrapper.setProperty("toolbarButtons", Arrays.asList(formButtons));
			formUIObject.setAttribute("orgunit", orgunit);
			formUIObject.setAttribute("orgunitContainer", orgunitContainer);
			formUIObject.setProperty("dataSourceFields", orgunitFields);
			// The event manager is built around the wrapper that the response returns.
			formUIObject.setEventManager(getUIEventManagerBuilder().getOrgunitFormEventManager(formWrapper));
			
			SOZResponse response = new SOZResponse();
			response.setWrapper(formWrapper);
			formWrapper.setTitle("Подразделение");
			return response;
		} catch (Exception exc) {
			// As in the responsibility-area form, every exception, including SOZException, is
			// rewrapped with ERROR_SYSTEM.
			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
	}		
}
