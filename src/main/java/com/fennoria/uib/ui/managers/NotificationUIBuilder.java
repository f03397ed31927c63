/*
 * Builds the server-side descriptions of two notification screens: a search form that combines a
 * criteria form with a list grid of notification items, and an editable grid of notification
 * types. Each load method creates empty catalog objects through the data controller to get
 * value-type metadata. It turns the field names configured for "criteria" or "grid" into
 * SmartClient field metadata and adjusts their sizes and sorting. It then creates templates from
 * the session's UI object factory and attaches event managers from a lazily created
 * NotificationUIEventManagerBuilder. The result is a new SOZResponse that carries the top-level
 * wrapper.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.NotificationController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.NotificationUIController;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.Collection;
import java.util.List;

public class NotificationUIBuilder extends UIBuilder<NotificationUIController> {
	/**
	 * Same controller that is passed to the superclass constructor, kept here with its concrete
	 * type so getUiController can return it without a cast.
	 */
	private NotificationUIController uiController;
	/**
	 * Stays null until getUIEventManagerBuilder first runs.
	 */
	private NotificationUIEventManagerBuilder uiEventManagerBuilder;

	public NotificationUIBuilder(NotificationUIController uiController) {
		super(uiController);
		this.uiController = uiController;
	}

	public NotificationUIController getUiController() {
		return uiController;
	}

	/**
	 * Looked up through the UI controller on every call rather than cached; it creates the empty
	 * catalog objects and loads notification types.
	 */
	public NotificationController getDataController() throws SOZException {
		return getUiController().getDataController();
	}

	public NotificationUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		// The builder is created once per NotificationUIBuilder, and later calls reuse the same
		// instance.
		if (uiEventManagerBuilder == null) {
			uiEventManagerBuilder = new NotificationUIEventManagerBuilder();
		}
		return uiEventManagerBuilder;
	}

	/**
	 * A "criteriaObject" attribute on the request is reused as the form's criteria; without it a
	 * fresh criteria object is built, and the criteria form starts expanded.
	 */
	public SOZResponse loadNotificationSearchForm(SOZRequest request) throws SOZException {
		Collection<String> criteriaValueTypeNames = BusinessDataHandler.getFieldNamesFromDataContainerType(
				SozNotificationItem.class,
				"criteria");
		SozNotificationItem criteriaObject = request.getAttribute("criteriaObject",
				SozNotificationItem.class);
		// Only a newly created criteria object gets these defaults; a supplied one is used
		// unchanged.
		if (criteriaObject == null) {
			criteriaObject = getDataController().createEmptyUcObject(Constants.SOZ_DOMAINID,
					SozNotificationItem.class);
			// Preselects the current session user as the delivery user.
			criteriaObject.getDeliveryUserId()
					.setObjectId(request.getSession().getUcSession().getUserId());
			// Both date criteria are shown without their time part.
			criteriaObject.getDateFrom().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
			criteriaObject.getDateTo().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
		}
		// The cast requires the class's value type to be a composition; any other type throws
		// ClassCastException.
		UcValueTypeComposition criteriaValueType = (UcValueTypeComposition) criteriaObject.getUcClass()
				.getValueType();
		Collection<UcValueType> criteriaValueTypes = BusinessDataHandler.getValueTypesByFieldNames(criteriaValueType,
				criteriaValueTypeNames);
		// The same named value types become criteria-form field metadata, and criteriaValueTypes
		// is attached to the form as an attribute below.
		List<IscUIFieldMeta> criteriaFields = IscUIHelper.convertUcValueTypes(criteriaValueType, criteriaValueTypeNames,
				IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaFields, "width", 250,
				"height", 30);
		// Fields are matched by fieldName against the value-type name, so only the two date fields
		// get a non-editable text box.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName",
				criteriaObject.getDateFrom().getValueType().getName(),
				"textFieldProperties", "{canEdit: false}");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName",
				criteriaObject.getDateTo().getValueType().getName(),
				"textFieldProperties", "{canEdit: false}");
		Collection<String> gridValueTypeNames = BusinessDataHandler.getFieldNamesFromDataContainerType(SozNotificationItem.class,
				"grid");
		// A separate empty object serves only as the metadata source for grid columns and stays
		// independent of the criteria object.
		SozNotificationItem gridMetaObject = getDataController().createEmptyUcObject(Constants.SOZ_DOMAINID,
				SozNotificationItem.class);
		UcValueTypeComposition gridValueType = (UcValueTypeComposition) gridMetaObject.getUcClass().getValueType();
		Collection<UcValueType> gridValueTypes = BusinessDataHandler.getValueTypesByFieldNames(gridValueType, gridValueTypeNames);
		List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueType, gridValueTypeNames,
				IscUIHelper.TARGET_UI_GRID,
				"uib");
		// Added after gridFields is built, so IsMessageSent is in the gridValueTypes attribute but
		// is not one of the converted grid columns.
		gridValueTypes.add(gridMetaObject.getIsMessageSent().getValueType());
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, "height", 35);
		// Column widths of 20%, 15% and 65% add up to 100%.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationItem_Date", "width", "20%");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationItem_UserDescription", "width", "15%");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationItem_Description", "width", "65%");
		// The date column sorts descending, and its sortNormalizer is set to the client-side
		// IscHelper.dateTimeSortNormalizer function.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationItem_Date",
				"sortDirection", "descending", "method:sortNormalizer",
				"IscHelper.dateTimeSortNormalizer");
		// The outer search-form template holds the criteria form and the list grid as the
		// properties "searchFormForm" and "searchFormListGrid" of its UI object.
		UIAnyWrapper searchFormWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId())
						.newIscUIObject("uibNotificationSearchForm.template"));
		IscUIObject searchFormFormUIObject = IscUIObjectFactory
				.getIscUIObjectFactory(request.getSessionId()).newIscUIObject(
						"uibNotificationCriteriaForm.template");
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormForm", searchFormFormUIObject);
		searchFormFormUIObject.setAttribute("criteria", criteriaObject);
		searchFormFormUIObject.setAttribute("criteriaValueTypes", criteriaValueTypes);
		searchFormFormUIObject.setProperty("dataSourceFields", criteriaFields);
		// The criteria form gets its own event manager, which is not bound to a wrapper.
		searchFormFormUIObject.setEventManager(getUIEventManagerBuilder().getNotificationSearchFormCriteriaEventManager());
		IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId())
				.newIscUIObject("uibNotificationListGrid.template");
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormListGrid", searchFormListUIObject);
		searchFormListUIObject.setAttribute("gridValueTypes", gridValueTypes);
		searchFormListUIObject.setProperty("dataSourceFields", gridFields);
		searchFormListUIObject.setProperty("autoFetchData", true);
		// Together with the next line, the list opens sorted by the date field, newest first.
		searchFormListUIObject.setProperty("sortField", gridMetaObject.getDate().getValueType().getName());
		searchFormListUIObject.setProperty("sortDirection", "descending");
		// True only when the request carried no criteriaObject, which is the case where defaults
		// were built above.
		searchFormWrapper.getData().getAnyUIObject().setProperty("criteriaFormExpanded", request.getAttribute("criteriaObject") == null);
		searchFormListUIObject.setEventManager(getUIEventManagerBuilder().getNotificationSearchFormEventManager(searchFormWrapper));
		// The wrapper's UI object shares the list grid's manager instance, and that manager is
		// bound to the whole wrapper.
		searchFormWrapper.getData().getAnyUIObject().setEventManager(searchFormListUIObject.getEventManager());
		SOZResponse response = new SOZResponse();
		response.setWrapper(searchFormWrapper);
		return response;
	}

	/**
	 * An optional "userId" attribute switches to per-user mode: it filters the query by that user,
	 * picks the user canEditCell function and is passed on to the grid.
	 */
	public SOZResponse loadNotificationSettingsForm(SOZRequest request)
			throws SOZException {
		SozNotificationType notificationType = getDataController()
				.createEmptyUcObject(Constants.SOZ_DOMAINID, SozNotificationType.class);
		if (request.getAttribute("userId") != null) {
			notificationType.getUserId().setObjectId((String) request.getAttribute("userId"));
		}
		// Turns off first-option defaulting for the three list fields of the object that is passed
		// as the query template.
		notificationType.getDeliveryScheduleType().getValueTypeList().getUIExtension().setDefaultToFirstOption(false);
		notificationType.getDeliveryType().getValueTypeList().getUIExtension().setDefaultToFirstOption(false);
		notificationType.getState().getValueTypeList().getUIExtension().setDefaultToFirstOption(false);
		// The returned objects are attached to the grid as "dataObjects" below.
		List<UcObject> dataObjects = getDataController().getNotificationTypes(request.getSession(),
				notificationType, true, true, true);
		Collection<String> gridValueTypeNames = BusinessDataHandler.getFieldNamesFromDataContainerType(SozNotificationType.class,
				"grid");
		SozNotificationType gridMetaObject = getDataController().createEmptyUcObject(Constants.SOZ_DOMAINID,
				SozNotificationType.class);
		// Within the writable grid, the name column cannot be edited.
		gridMetaObject.getName().getValueType().getUIExtension().setReadOnly(true);
		UcValueTypeComposition gridValueType = (UcValueTypeComposition) gridMetaObject.getUcClass().getValueType();
		Collection<UcValueType> gridValueTypes = BusinessDataHandler.getValueTypesByFieldNames(gridValueType, gridValueTypeNames);
		List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueType, gridValueTypeNames,
				IscUIHelper.TARGET_UI_WRITABLE_GRID, "uib");
		// Added after gridFields is built, so Operation is in gridValueTypes but is not a
		// converted column.
		gridValueTypes.add(gridMetaObject.getOperation().getValueType());
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, "height", 35);
		// Widths of 64% plus three times 12% make up 100%.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationType_Name", "width", "64%");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationType_DeliveryScheduleType", "width", "12%");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationType_DeliveryType", "width", "12%");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationType_State", "width", "12%");
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NotificationItem_Date",
				"sortDirection", "descending", "method:sortNormalizer",
				"IscHelper.dateTimeSortNormalizer");
		UIAnyWrapper settingsListGridWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId())
						.newIscUIObject("uibNotificationSettingsListGrid.template"));
		// Unlike the search form, here the wrapper's own UI object is the grid itself and is not
		// nested.
		IscUIObject settingsListGridUIObject = settingsListGridWrapper.getData().getAnyUIObject();
		settingsListGridUIObject.setProperty("dataSourceFields", gridFields);
		settingsListGridUIObject.setProperty("autoFetchData", true);
		// Example: a request with userId gets notificationTypeUserCanEditCell, and one without it
		// gets notificationTypeSystemCanEditCell.
		settingsListGridUIObject.setMethod("canEditCell", request.getAttribute("userId") != null ?
				"IscHelper.notificationTypeUserCanEditCell" : "IscHelper.notificationTypeSystemCanEditCell");
		settingsListGridUIObject.setAttribute("gridValueTypes", gridValueTypes);
		settingsListGridUIObject.setAttribute("dataObjects", dataObjects);
		if (request.getAttribute("userId") != null) {
			settingsListGridUIObject.setAttribute("userId", request.getAttribute("userId"));
		}
		// The settings event manager is bound to the same wrapper that the response returns.
		settingsListGridUIObject.setEventManager(getUIEventManagerBuilder().getNotificationSettingsFormEventManager(settingsListGridWrapper));
		SOZResponse response = new SOZResponse();
		response.setWrapper(settingsListGridWrapper);
		return response;
	}

}
