/*
 * Builds the pieces of a search screen for a catalog class from the request's class name: an
 * optional criteria form, the grid column metadata, a wrapper that joins form and grid, and the
 * grid's toolbar and record callbacks. Each entry point reads CLASS_NAME from the request
 * parameters, falls back to the request attribute, and treats a non-null "sopkaRequestId"
 * attribute as a center request. Only incident requests and systems get a criteria form and a
 * combined search-form template; other classes show the list object alone. Grid columns are value
 * types taken from the criteria object's composition, with optional trailing action columns copied
 * from an empty value type. prepareSearchForm takes the criteria form that prepareCriteriaForm
 * returned (null for other classes) together with a list object supplied by the caller.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMetaSpacer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SopkaGeneralUIBuilderSearchFormHelper {

	private SopkaGeneralUIBuilder builder;
	
	/**
	 * One shared instance for the whole process; it keeps the builder given on the first call.
	 */
	private static SopkaGeneralUIBuilderSearchFormHelper builderHelper;
	
	/**
	 * Creates the instance on the first call only; later calls return it unchanged and ignore the
	 * builder they pass.
	 */
	static SopkaGeneralUIBuilderSearchFormHelper getInstance(SopkaGeneralUIBuilder builder) {
		if (builderHelper == null) {
			builderHelper = new SopkaGeneralUIBuilderSearchFormHelper(builder);
		}
		return builderHelper;
	}
	
	private SopkaGeneralUIBuilderSearchFormHelper(SopkaGeneralUIBuilder builder) {
		super();
		this.builder = builder;
	}

	/**
	 * Returns null unless the class is SOPKA_INCIDENTREQUEST or SOPKA_SYSTEM. Otherwise it fills a
	 * fresh value-type container with the criteria fields, builds the criteria form from the
	 * template around a value container of those types, and attaches the criteria event manager.
	 */
	IscUIObject prepareCriteriaForm(SOZRequest request, UcObject criteriaObject) throws UCatalogException {
		String className = request.get("CLASS_NAME");
		// A request parameter takes precedence over an attribute of the same name; the same lookup
		// opens every public method here.
		if (className == null) className = request.getAttribute("CLASS_NAME", String.class);

		boolean allIncidentRequests = "startsearchincidentrequest2".equals(request.getAction());
		boolean incidentRequestForm = className.equals("SOPKA_INCIDENTREQUEST");
		boolean systemForm = (!incidentRequestForm && className.equals("SOPKA_SYSTEM"));
		boolean processedIncidentRequests = "startsearchincidentrequest".equals(request.getAction());
		
		IscUIObject searchCriteriaFormUIObject = null;

		if (incidentRequestForm || systemForm) {
			UcValueTypeContainer criteriaValueTypes = new UcValueTypeContainer();
			// Besides returning the field metadata, the chosen method fills criteriaValueTypes,
			// which the criteria value below is built from.
			List<IscUIFieldMeta> criteriaFields =
					incidentRequestForm ?
						adjustIncidentRequestSearchCriteriaFormFields(request, criteriaObject, criteriaValueTypes)
					:
						adjustSystemSearchCriteriaFormFields(request, criteriaObject, criteriaValueTypes);
			// Runs after the adjust methods, so the height of 35 they set is replaced by 30 on
			// every criteria field.
			IscUIHelper.setProperties(criteriaFields, "width", 250, "height", 30);
			
			searchCriteriaFormUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("uibCriteriaForm.template");
			UcValueContainer criteriaValue = new UcValueContainer(criteriaValueTypes);
			searchCriteriaFormUIObject.setAttribute("criteria", criteriaValue);
			
			// For both incident-request search actions, every list item of the parameters field
			// whose name contains the given phrase is preselected in the criteria value. The value
			// exists because the incident-request field set includes incidentrequest_parameters.
			if (processedIncidentRequests || allIncidentRequests) {
				UcValueList parametersValue = criteriaValue.getValue(
						"incidentrequest_parameters", UcValueList.class);
				for (UcListItem listItem : parametersValue.getValueTypeList().getListItems()) {
					if (listItem.getName().indexOf("по инцидентам") == -1) continue;
					parametersValue.getNotNullListItems().add(listItem);
				}
			}

			// Four columns; together with the spacer that the incident-request method inserts as
			// the fourth field, this shapes the form layout.
			searchCriteriaFormUIObject.setProperty("criteriaFormNumCols", 4);
			searchCriteriaFormUIObject.setProperty("dataSourceFields", criteriaFields);

			searchCriteriaFormUIObject.setEventManager(
					builder.getUIEventManagerBuilder().getSearchFormCriteriaEventManager());
		}
		
		return searchCriteriaFormUIObject;
	}
	
	/**
	 * Fills gridValueTypes and returns the matching grid field metadata. Incident requests use a
	 * fixed column list with no action columns, systems use a fixed list plus center-request
	 * action columns, and any other class derives its columns from the criteria object.
	 */
	List<IscUIFieldMeta> prepareGridFields(SOZRequest request, UcObject criteriaObject,
			UcValueTypeContainer gridValueTypes) throws UCatalogException {
		String className = request.get("CLASS_NAME");
		if (className == null) className = request.getAttribute("CLASS_NAME", String.class);

		// A center request is marked only by the presence of this attribute; its value is not
		// checked here.
		boolean sopkaCenterRequest = request.getAttribute("sopkaRequestId", String.class) != null;
		boolean incidentRequestForm = className.equals("SOPKA_INCIDENTREQUEST");
		boolean systemForm = className.equals("SOPKA_SYSTEM");
		
		return 
				(incidentRequestForm) ?
					adjustGridFieldsIncidentRequest(request, criteriaObject, gridValueTypes)
				:
					(systemForm) ?
							adjustGridFieldsSystem(request, criteriaObject, gridValueTypes,sopkaCenterRequest)
						:
							adjustGridFields(request, className, criteriaObject, gridValueTypes,
									null, sopkaCenterRequest);
	}
	
	UIAnyWrapper prepareSearchForm(SOZRequest request,
			IscUIObject searchCriteriaFormUIObject,
			IscUIObject searchFormListUIObject) {
		
		String className = request.get("CLASS_NAME");
		if (className == null) className = request.getAttribute("CLASS_NAME", String.class);
	
		boolean sopkaCenterRequest = request.getAttribute("sopkaRequestId", String.class) != null;
		boolean incidentRequestForm = className.equals("SOPKA_INCIDENTREQUEST");
		boolean systemForm = className.equals("SOPKA_SYSTEM");
		
		UIAnyWrapper searchFormWrapper = null;
		// Other classes show the list object alone. Incident requests and systems wrap the
		// criteria form and the grid in one search-form template, and the grid and the wrapper
		// object get the same event manager and the class name of the grid.
		if (!incidentRequestForm && !systemForm) {
			searchFormWrapper = new UIAnyWrapper(searchFormListUIObject);
			searchFormListUIObject.setEventManager(
					builder.getUIEventManagerBuilder().getSearchFormEventManager(searchFormWrapper));
		} else {
			searchFormWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("uibSearchForm.template"));
			searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormForm", searchCriteriaFormUIObject);
			searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormListGrid", searchFormListUIObject);
			searchFormWrapper.setAttribute("CLASS_NAME", className);
			if (incidentRequestForm) {
				searchFormListUIObject.setEventManager(
					builder.getUIEventManagerBuilder().getIncidentRequestSearchFormEventManager(searchFormWrapper));
				searchFormWrapper.getData().getAnyUIObject().setEventManager(
					builder.getUIEventManagerBuilder().getIncidentRequestSearchFormEventManager(searchFormWrapper));
			} else {
				searchFormListUIObject.setEventManager(
					builder.getUIEventManagerBuilder().getSystemSearchFormEventManager(searchFormWrapper));
				searchFormWrapper.getData().getAnyUIObject().setEventManager(
					builder.getUIEventManagerBuilder().getSystemSearchFormEventManager(searchFormWrapper));
			}
		}
		// Set for every class, after either branch has created the wrapper.
		searchFormWrapper.setAttribute("userDesignation", request.getSession().getUcSession().getUserDesignation());
	
		// In a center request the wrapper carries the request id and number, and for systems the
		// grid itself also gets the number.
		if (sopkaCenterRequest) {
			searchFormWrapper.setAttribute("sopkaRequestId", request.getAttribute("sopkaRequestId"));
			searchFormWrapper.setAttribute("sopkaRequestNumber", request.getAttribute("sopkaRequestNumber"));
			if (systemForm) {
				searchFormListUIObject.setAttribute("sopkaRequestNumber", request.getAttribute("sopkaRequestNumber"));
			}
		}

		return searchFormWrapper;
	}
	
	/**
	 * Configures the grid's toolbar and record callbacks; it reads only the request and changes
	 * only the given list object.
	 */
	void prepareSearchFormActions(SOZRequest request, IscUIObject searchFormListUIObject) {
		
		String className = request.get("CLASS_NAME");
		if (className == null) className = request.getAttribute("CLASS_NAME", String.class);

		boolean sopkaCenterRequest = request.getAttribute("sopkaRequestId", String.class) != null;

		boolean processedIncidentRequests = "startsearchincidentrequest".equals(request.getAction());
		boolean allIncidentRequests = "startsearchincidentrequest2".equals(request.getAction());

		// The add button appears only on ordinary lists, that is, for neither incident-request
		// action and not for a center request.
		if (!processedIncidentRequests && !allIncidentRequests && !sopkaCenterRequest) {
			IscUIObject addButtonObject = builder.prepareButton(request,
				searchFormListUIObject.getID(), "add",
				builder.getTitle(className, true, true),
				"IscHelper.objectAdd", true);
			// The toolbar is 10 wider than its single button (610 against 600).
			addButtonObject.setProperty("width", 600);
			searchFormListUIObject.setProperty("toolbarWidth", 610);
			searchFormListUIObject.setProperty("toolbarVisibility", "inherit");
			searchFormListUIObject.setProperty("toolbarButtons", Collections.singletonList(addButtonObject));
		}
		searchFormListUIObject.setMethod("recordClick", "IscHelper.objectRecordClick");

		// Record components are drawn per cell only in center requests for classes other than
		// incident requests; those grids are the ones that may carry action columns from
		// adjustGridFields.
		if (!className.equals("SOPKA_INCIDENTREQUEST")) {
			if (sopkaCenterRequest) {
				searchFormListUIObject.setProperty("showRecordComponents", true);
				searchFormListUIObject.setProperty("showRecordComponentsByCell", true);
				searchFormListUIObject.setMethod("createRecordComponent",
						"IscHelper.sopkaObjectListCreateRecordComponent");
				searchFormListUIObject.setMethod("updateRecordComponent",
						"IscHelper.sopkaObjectListUpdateRecordComponent");
			}
		}
	}

	
	/**
	 * Seven fixed columns in this order, with no action columns even in a center request.
	 */
	private List<IscUIFieldMeta> adjustGridFieldsIncidentRequest(SOZRequest request, UcObject criteriaObject,
			UcValueTypeContainer gridValueTypes) throws UCatalogException {

		String[] gridFieldNames = new String[] {
				"incidentrequest_number", "incidentrequest_topic", "incidentrequest_status"
			   ,"incidentrequest_registerdatetime", "incidentrequest_deadlinedatetime"
			   ,"incidentrequest_initiatorfio", "incidentrequest_responsiblefio"
			};
		
		return adjustGridFields(criteriaObject, gridValueTypes, gridFieldNames, 0);
	}

	/**
	 * Four fixed columns, each set to 25% width after conversion; any action columns keep the
	 * fixed width of 100 set in valueTypes2GridFields.
	 */
	private List<IscUIFieldMeta> adjustGridFieldsSystem(SOZRequest request, UcObject criteriaObject,
			UcValueTypeContainer gridValueTypes, boolean sopkaCenterRequest) throws UCatalogException {

		String[] gridFieldNames = new String[] {
				"system_id", "system_subject", "system_object", "system_name"
			};
		
		List<IscUIFieldMeta> gridFields = adjustGridFields(request, "SOPKA_SYSTEM", criteriaObject, gridValueTypes,
				gridFieldNames, sopkaCenterRequest);
		IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "system_id", "width", "25%");
		IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "system_subject", "width", "25%");
		IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "system_object", "width", "25%");
		IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "system_name", "width", "25%");
		
		return gridFields;
	}

	/**
	 * With null or empty names, the columns are every value type of the criteria composition whose
	 * meta type is in the list below, in composition order. Then the class-specific id column is
	 * dropped and the count of action columns is worked out.
	 */
	private List<IscUIFieldMeta> adjustGridFields(SOZRequest request, String className, UcObject criteriaObject,
			UcValueTypeContainer gridValueTypes, String[] gridFieldNames, boolean sopkaCenterRequest) throws UCatalogException {

		List<String> gridFieldNamesList = (gridFieldNames != null) ? Stream.of(gridFieldNames).collect(Collectors.toList()) : new ArrayList<>();
		if (gridFieldNamesList.isEmpty()) {
			for (UcValueType valueType : ((UcValueComposition)criteriaObject.getValue()).getValueTypeComposition().getValueTypes()) {
				
				// only value types of these meta types are shown as grid columns
				int metaId = valueType.getMetaType().getId();
				if (
						   metaId == Constants.METATYPE_BOOLEAN
						|| metaId == Constants.METATYPE_TEXT
						|| metaId == Constants.METATYPE_INTEGER
						|| metaId == Constants.METATYPE_DATE
						|| metaId == Constants.METATYPE_DATETIME
						|| metaId == Constants.METATYPE_TIME
						|| metaId == Constants.METATYPE_DOUBLE
						|| metaId == Constants.METATYPE_LIST
						|| metaId == Constants.METATYPE_UUID
						) {
						gridFieldNamesList.add(valueType.getName());
				}
			}
		}
		
		// One action column per center request, and one more for the four listed classes when the
		// system property "sopka.center.on" parses as true. Example: SOPKA_OBJECT with a center
		// request and the property true gives 2; with the property absent it defaults to "false",
		// giving 1; without a center request it stays 0 whatever the property says.
		int actionColumns = sopkaCenterRequest ? 1 : 0;
		if (className.equals("SOPKA_SUBJECT")) {
			// Removes by value; if the name is not in the list, the list is unchanged.
			gridFieldNamesList.remove("subject_id");
			if (sopkaCenterRequest && 
					Boolean.parseBoolean(ApplicationProperties.getSystemProperty("sopka.center.on", "false"))) {
				actionColumns++;
			}
		} else
		if (className.equals("SOPKA_OBJECT")) {
			gridFieldNamesList.remove("object_id");
			if (sopkaCenterRequest &&
					Boolean.parseBoolean(ApplicationProperties.getSystemProperty("sopka.center.on", "false"))) {
				actionColumns++;
			}
		} else
		if (className.equals("SOPKA_SYSTEM")) {
			if (sopkaCenterRequest &&
					Boolean.parseBoolean(ApplicationProperties.getSystemProperty("sopka.center.on", "false"))) {
				actionColumns++;
			}
		} else
		if (className.equals("SOPKA_INCIDENT")) {
			if (sopkaCenterRequest && 
					Boolean.parseBoolean(ApplicationProperties.getSystemProperty("sopka.center.on", "false"))) {
				actionColumns++;
			}
		}
		
		return adjustGridFields(criteriaObject, gridValueTypes, gridFieldNamesList.stream().
				toArray(String[]::new), actionColumns);
	}
	
	/**
	 * Appends the named value types to gridValueTypes in the order of the names, then converts the
	 * whole container, so types already in the container also become columns.
	 */
	private List<IscUIFieldMeta> adjustGridFields(UcObject criteriaObject, UcValueTypeContainer gridValueTypes,
			String[] gridFieldNames, int actionColumns) throws UCatalogException {

		UcValueTypeComposition criteriaObjectVt = ((UcValueComposition)criteriaObject.getValue()).getValueTypeComposition();
		for (String vtName : Arrays.asList(gridFieldNames)) {
			UcValueType valueType = criteriaObjectVt.getValueTypeByValueTypeName(vtName);
			gridValueTypes.addValueType(valueType);
		}

		return valueTypes2GridFields(gridValueTypes, actionColumns);
	}
	
	private List<IscUIFieldMeta> valueTypes2GridFields(
			UcValueTypeContainer gridValueTypes, int actionColumns) throws UCatalogException {

		// When there are no action columns the loop below never runs, so the immutable empty list
		// is never added to.
		List<UcValueType> emptyValueTypes = (actionColumns > 0) ?
				new ArrayList<>(actionColumns) : Collections.emptyList();
		for(int index=0; index<actionColumns; index++) {
			// Each action column is a copy of the "Type_Object_Empty" type of the SOZ domain, renamed
			// Type_Object_Empty_0, Type_Object_Empty_1 and so on. Being appended last, action
			// columns come after all data columns.
			UcValueType emptyValueType = builder.getDataController().getValueTypeManager().
					getValueType(com.fennoria.soz.common.constants.Constants.SOZ_DOMAINID, "Type_Object_Empty").copy();
			emptyValueType.setId("Type_Object_Empty_" + index);
			emptyValueType.setName(emptyValueType.getId());
			gridValueTypes.addValueType(emptyValueType);
			emptyValueTypes.add(emptyValueType);
		}

		// Converts while the action-column types are still in the container, so the grid fields
		// include them after all data fields.
		List<IscUIFieldMeta> gridFields = 
				com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(gridValueTypes,
						com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_GRID, "uib");

		if (actionColumns > 0) {
			// Takes the temporary action types back out, so the caller's container holds only the
			// data types while the returned fields keep the action columns.
			gridValueTypes.getValueTypes().removeAll(emptyValueTypes);
			// Each action column is 100 wide and centered, matched by its generated field name.
			emptyValueTypes.forEach(item -> 
				IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", item.getName(),
					"width", "100", "align", "center"));
		}
		
		// Applied to every field, action columns included.
		IscUIHelper.setProperties(gridFields, "height", 35);
		
		return gridFields;
	}
	
	/**
	 * Collects the incident-request criteria types in composition order, not array order, and
	 * splits each datetime field into a from/to pair. As side effects on the criteria object's own
	 * types, it hides the parameters field and some status items.
	 */
	private List<IscUIFieldMeta> adjustIncidentRequestSearchCriteriaFormFields(SOZRequest request, UcObject criteriaObject,
			UcValueTypeContainer criteriaValueTypes) throws UCatalogException {
		
		String[] criteriaFieldNames = new String[] {
				"incidentrequest_number", "incidentrequest_topic", "incidentrequest_status"
			   ,"incidentrequest_registerdatetime", "incidentrequest_deadlinedatetime"
			   ,"incidentrequest_initiatorfio", "incidentrequest_responsiblefio"
			   ,"incidentrequest_parameters"             
			};
		Set<String> criteriaFieldNamesSet = new HashSet<>(Arrays.asList(criteriaFieldNames));

		String[] criteriaDatetimeFieldNames = new String[] {
				"incidentrequest_registerdatetime", "incidentrequest_deadlinedatetime"
			};
		Set<String> criteriaDatetimeFieldNamesSet = new HashSet<>(Arrays.asList(criteriaDatetimeFieldNames));

		UcValueComposition criteriaObjectValue = (UcValueComposition)criteriaObject.getValue();
		UcValueTypeComposition criteriaObjectVt = criteriaObjectValue.getValueTypeComposition();
		for(UcValueType valueType : criteriaObjectVt.getValueTypes()) {
			String name = valueType.getName();
			if (!criteriaFieldNamesSet.contains(name)) continue;
			// A datetime field is replaced by two copies; the original itself is not added.
			// Example: incidentrequest_registerdatetime becomes
			// incidentrequest_registerdatetime_from and incidentrequest_registerdatetime_to, with
			// a suffix appended to the caption.
			if (criteriaDatetimeFieldNamesSet.contains(name)) {
				UcValueTypeDateTime fromType = (UcValueTypeDateTime)valueType.copy();
				fromType.setId(valueType.getId() + "_from");
				fromType.setName(valueType.getName() + "_from");
				fromType.getUIExtension().setCaption(
						valueType.getUIExtension().getCaption() + " (от)");
				// The bound fields show only the date part.
				fromType.getUIExtension().setShowWithoutTime(true);
				criteriaValueTypes.addValueType(fromType);
				
				UcValueTypeDateTime toType = (UcValueTypeDateTime)valueType.copy();
				toType.setId(valueType.getId() + "_to");
				toType.setName(valueType.getName() + "_to");
				toType.getUIExtension().setCaption(
						valueType.getUIExtension().getCaption() + " (до)");
				toType.getUIExtension().setShowWithoutTime(true);
				criteriaValueTypes.addValueType(toType);

			} else {		
				criteriaValueTypes.addValueType(valueType);
			}
		}
		// The parameters field stays in the criteria but is hidden; it is set through the action
		// in prepareCriteriaForm instead of being entered by the user.
		criteriaObjectVt.getValueTypeByValueTypeName("incidentrequest_parameters").
			getUIExtension().setHidden(true);
	
		// CLOSED is always hidden in the status list. For the "startsearchincidentrequest" action
		// NEW and OPEN are hidden as well, so only the remaining statuses can be picked. The
		// change is made on the criteria object's own list type.
		UcValueTypeList statusVt = (UcValueTypeList)criteriaObjectVt.getValueTypeByValueTypeName("incidentrequest_status");
		statusVt.getListItemByIndex(IncidentRequestStatus.CLOSED.value()).setVisible(false);
		if ("startsearchincidentrequest".equals(request.getAction())) {
			statusVt.getListItemByIndex(IncidentRequestStatus.NEW.value()).setVisible(false);
			statusVt.getListItemByIndex(IncidentRequestStatus.OPEN.value()).setVisible(false);
		}
		
		List<IscUIFieldMeta> gridFields = 
				com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(criteriaValueTypes,
						com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");
		// Inserting at index 3 needs at least three converted fields before it; the spacer becomes
		// the fourth field in the four-column form.
		gridFields.add(3, new IscUIFieldMetaSpacer());
		IscUIHelper.setProperties(gridFields, "height", 35);
		
		return gridFields;
	}

	/**
	 * Only system_name is offered as a criterion; each matching composition type is added to the
	 * container as it is, without copying.
	 */
	private List<IscUIFieldMeta> adjustSystemSearchCriteriaFormFields(SOZRequest request, UcObject criteriaObject,
			UcValueTypeContainer criteriaValueTypes) throws UCatalogException {
		
		String[] criteriaFieldNames = new String[] {
				"system_name"
			};
		Set<String> criteriaFieldNamesSet = new HashSet<>(Arrays.asList(criteriaFieldNames));

		UcValueComposition criteriaObjectValue = (UcValueComposition)criteriaObject.getValue();
		UcValueTypeComposition criteriaObjectVt = criteriaObjectValue.getValueTypeComposition();
		for(UcValueType valueType : criteriaObjectVt.getValueTypes()) {
			String name = valueType.getName();
			if (!criteriaFieldNamesSet.contains(name)) continue;
			criteriaValueTypes.addValueType(valueType);
		}
		
		List<IscUIFieldMeta> gridFields = 
				com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(criteriaValueTypes,
						com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");
		// This height is later replaced by 30 in prepareCriteriaForm.
		IscUIHelper.setProperties(gridFields, "height", 35);
		
		return gridFields;
	}
}
