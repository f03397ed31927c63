/*
 * Builds the server-side descriptions of the client widgets for the SOPKA screens: a
 * criteria-and-grid search form for a given class, a search form over JSON export user actions, a
 * detail form with one tab per composition or array child value, and the incident list of one
 * incident request. Each load method reads its inputs from the SOZRequest, turns value types into
 * field metadata with the soz IscUIHelper converter, creates widgets from named templates through
 * the session's IscUIObjectFactory, and returns them wrapped in a SOZResponse. Search and detail
 * specifics go to helper objects obtained with this builder, and event managers come from one
 * lazily created SopkaGeneralUIEventManagerBuilder shared by all load methods. Catalog-layer
 * failures are rethrown as SOZException carrying the database-access error code.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.datamart.utils.UserActionUcObject;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.server.controller.sopka.SopkaController;
import com.fennoria.uib.ui.managers.UIBuilder;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMetaFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps its own typed reference to the controller handed to the superclass, so getDataController
 * can reach the SopkaController without a cast.
 */
public class SopkaGeneralUIBuilder extends UIBuilder<SopkaGeneralUIController> {

	/**
	 * Used only for the debug dump of value containers in loadDetalForm.
	 */
	private static Logger logger = Logger.getLogger(SopkaGeneralUIBuilder.class);

	private SopkaGeneralUIController uiController;

	/**
	 * Created on the first call of getUIEventManagerBuilder and reused afterwards, so every event
	 * manager attached by this builder comes from the same instance.
	 */
	private SopkaGeneralUIEventManagerBuilder uiEventManagerBuilder;
	
	public SopkaGeneralUIBuilder(SopkaGeneralUIController uiController) {
		super(uiController);
		this.uiController = uiController;
	}
	
	public SopkaGeneralUIController getUiController(){
		return this.uiController;
	}
	
	/**
	 * Not cached: each call asks the UI controller, so the result is whatever that controller
	 * returns at the time.
	 */
	public SopkaController getDataController() throws SOZException{
		return this.getUiController().getDataController();
	}

	/**
	 * Lazy creation; code that needs the event manager builder goes through this getter, never the
	 * field, so it is never seen as null.
	 */
	public SopkaGeneralUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		if (this.uiEventManagerBuilder == null)
			this.uiEventManagerBuilder = new SopkaGeneralUIEventManagerBuilder();
		return this.uiEventManagerBuilder;
	}
	
	/**
	 * The helper is looked up through getInstance with this builder on every call rather than
	 * stored in a field.
	 */
	private SopkaGeneralUIBuilderSearchFormHelper getSearchFormHelper(){
		return SopkaGeneralUIBuilderSearchFormHelper.getInstance(this);
	}
	
	private SopkaGeneralUIBuilderDetailFormHelper getDetailFormHelper(){
		return SopkaGeneralUIBuilderDetailFormHelper.getInstance(this);
	}
	
	//------------------------------------------------------------------------------------------------------------
	//------------------------------------------ load javascript elements ----------------------------------------
	//------------------------------------------------------------------------------------------------------------

    public SOZResponse loadSearchForm(SOZRequest request) throws SOZException{
        try {
        	// The class name comes from the request parameters first and falls back to the request
        	// attribute of the same key when no parameter is present.
        	String className = request.get("CLASS_NAME");
        	if (className == null)
        		className = request.getAttribute("CLASS_NAME", String.class);
        	
        	// prepare criteria set
			UcObject criteriaObject = this.getDataController().createEmptyUcObject(Constants.SOPKA_DOMAINID, className);
			// An empty object of the requested class in the SOPKA domain is the single source for
			// both the criteria form here and the grid columns below.
			IscUIObject searchCriteriaFormUIObject = this.getSearchFormHelper().prepareCriteriaForm(request, criteriaObject);
	        		
			// prepare list fields set
			UcValueTypeContainer gridValueTypes = new UcValueTypeContainer();
			// The helper fills gridValueTypes as a side effect while building the field list,
			// which is why the container is created beforehand and later attached to the grid as
			// an attribute.
			List<IscUIFieldMeta> gridFields = this.getSearchFormHelper().prepareGridFields(request, criteriaObject, gridValueTypes);
			// set list grid property
			IscUIHelper.setProperties(gridFields, new Object[]{
					"height", 50,
					"align", "center"
			});

			// prepare list grid widget
			IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibListGrid.template");
			// Matches the height of 50 just given to every grid field, so rows and field cells
			// line up.
			searchFormListUIObject.setProperty("cellHeight", 50); 
			// CLASS_NAME and gridValueTypes are stored as attributes of the grid object, apart
			// from its widget properties such as dataSourceFields and autoFetchData.
			searchFormListUIObject.setAttribute("CLASS_NAME", className);
			searchFormListUIObject.setAttribute("gridValueTypes", gridValueTypes);
			searchFormListUIObject.setProperty("dataSourceFields", gridFields);
			searchFormListUIObject.setProperty("autoFetchData", true);
			// Runs once the grid is fully configured and before the grid and criteria form are
			// combined into the layout.
			this.getSearchFormHelper().prepareSearchFormActions(request, searchFormListUIObject);
			
	        // prepare search form: vertical split layout with search criteria form and list grid 
			UIAnyWrapper searchFormWrapper = this.getSearchFormHelper().prepareSearchForm(request, searchCriteriaFormUIObject, searchFormListUIObject);
			// set wrapper title
			String title = request.get("taskTitle");
			// Same parameter-then-attribute fallback as for CLASS_NAME; if both are absent the
			// title is set to null.
			if (title == null)
				title = request.getAttribute("taskTitle", String.class);
			searchFormWrapper.setTitle(title);
			
			SOZResponse response = new SOZResponse();
			response.setWrapper(searchFormWrapper);
			return response;
		} catch (UCatalogException ucexc) {
			// Only UCatalogException is converted here; SOZException from the helpers and runtime
			// exceptions pass through unchanged.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
    }
	
    /**
     * The criteria are the UserAction date range plus a list of exportable SOPKA classes; the grid
     * columns are text types carrying their own select expressions over a table aliased a, so no
     * catalog class backs the grid.
     */
    public SOZResponse loadJsonExports(SOZRequest request) throws SOZException{
        // The empty UserAction object in the SOZ domain supplies only the value types of its
        // date-from and date-to values; the cast relies on the handler returning a
        // UserActionUcObject for Class_UserAction.
        try {
        	// prepare criteria set
			UserActionUcObject criteriaUserAction = (UserActionUcObject)BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID, "Class_UserAction", (this.getDataController()).getEntityManager());
			
			// The class list value is built in memory from the controller's export classes, not
			// read from the catalog.
			UcValueList sopkaObjectClassList = this.getSopkaObjectClassList();
			
			// Field order in the criteria form follows this array: date from, date to, then the
			// class list.
			UcValueTypeContainer criteriaObjectTypeContainer = new UcValueTypeContainer(new UcValueType[]{
					criteriaUserAction.getDateFrom().getValueType(),
					criteriaUserAction.getDateTo().getValueType(),
					sopkaObjectClassList.getValueType()
			});
			List<IscUIFieldMeta> criteriaFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(criteriaObjectTypeContainer, com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_FORM, "uib");
			// Defaults for every criteria field come first; the class-list override on the next
			// statement must follow it, because setting these defaults afterwards would overwrite
			// its width.
			IscUIHelper.setProperties(criteriaFields, new Object[]{
					"width", 250,
					"height", 30
			});
			// Only the class-list field is widened to 655 and spans all 4 columns of the criteria
			// form, so it takes a whole row below the two dates.
			IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", sopkaObjectClassList.getValueType().getName(), new Object[]{
					"width", "655",
					"colSpan", 4
			});
				
			// prepare list fields set
			UcValueTypeText valueTypeText = this.getDataController().getValueTypeText();
			// Each grid column is a clone of the controller's text value type with its own id,
			// name, caption and column expression; the date column turns EVENTDATETIME into
			// DD.MM.YYYY text, the other two read DESCRIPTION and USERDESIGNATION directly.
			UcValueTypeText exportActionDateVt = (UcValueTypeText)valueTypeText.clone(); 
			exportActionDateVt.setId("exportActionDate");
			exportActionDateVt.setName("exportActionDate");
			exportActionDateVt.getUIExtension().setCaption("Дата выгрузки JSON");
			exportActionDateVt.getDBExtension().setDbSelect("to_char(a.EVENTDATETIME, 'DD.MM.YYYY')");
			UcValueTypeText objectDesignationVt = (UcValueTypeText)valueTypeText.clone(); 
			objectDesignationVt.setId("objectDesignation");
			objectDesignationVt.setName("objectDesignation");
			objectDesignationVt.getUIExtension().setCaption("Сведения об объекте");
			objectDesignationVt.getDBExtension().setDbSelect("a.DESCRIPTION");
			UcValueTypeText userDesignationVt = (UcValueTypeText)valueTypeText.clone(); 
			userDesignationVt.setId("userDesignation");
			userDesignationVt.setName("userDesignation");
			userDesignationVt.getUIExtension().setCaption("Пользователь");
			userDesignationVt.getDBExtension().setDbSelect("a.USERDESIGNATION");
			
			// set uiValue for sopka object class list 
			StringBuilder classListDbSelect = new StringBuilder();
			// Builds a SQL CASE expression from the list items, e.g. items (id1, name1) and (id2,
			// name2) give "case when a.OBJECTCLASSID = 'id1' then 'name1' when a.OBJECTCLASSID =
			// 'id2' then 'name2' end"; a class id matching no item yields null under SQL CASE
			// rules.
			classListDbSelect.append("case "); 
			for (UcListItem listItem : sopkaObjectClassList.getValueTypeList().getListItems()) {
				classListDbSelect.append("when a.OBJECTCLASSID = '" + listItem.getId() + "' then '" + listItem.getName() + "' ");
			}
			classListDbSelect.append("end");
			// The label now comes from the CASE expression, so the join is cleared and the column
			// needs no second table.
			sopkaObjectClassList.getValueTypeList().getDBExtension().setDbSelect(classListDbSelect.toString());
			sopkaObjectClassList.getValueTypeList().getDBExtension().setDbJoin(null);
			
			// set list grid property
			UcValueTypeContainer gridObjectTypeContainer = new UcValueTypeContainer(new UcValueType[]{
					exportActionDateVt,
					sopkaObjectClassList.getValueType(),
					objectDesignationVt,
					userDesignationVt
			});
			// A separate try is needed because this call throws the checked UCatalogException; the
			// outer catch then wraps the resulting SOZException once more.
			UcValueType emptyValueType1;
			try {
				emptyValueType1 = this.getDataController().getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_Object_Empty");
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			} 
			// The empty type is added only so the converter emits an extra grid column for it; it
			// is removed again right after conversion so the gridValueTypes attribute lists only
			// the four data columns.
			gridObjectTypeContainer.addValueType(emptyValueType1);
			List<IscUIFieldMeta> gridFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(gridObjectTypeContainer, com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_GRID, "uib");
			gridObjectTypeContainer.getValueTypes().remove(emptyValueType1);
			// Every column gets height 35 and sorting off; the following statement narrows just
			// the empty column to 100 and centers it.
			IscUIHelper.setProperties(gridFields, new Object[]{
					"height", 35,
					"canSort", false
			});
			IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", emptyValueType1.getName(), new Object[]{
					"width", "100",
					"align", "center"
			});
			
	        // prepare search form: vertical split layout with search criteria form and list grid 
			UIAnyWrapper searchFormWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibSearchForm.template"));
			IscUIObject searchFormFormUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibCriteriaForm.template");
			searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormForm", searchFormFormUIObject);
			// The criteria attribute is a value container over the same type container the
			// criteria fields were converted from, so field names and values match.
			searchFormFormUIObject.setAttribute("criteria", new UcValueContainer(criteriaObjectTypeContainer));
			// Four columns as two label/field pairs, 180 for labels and 300 for editors.
			searchFormFormUIObject.setProperty("criteriaFormNumCols", 4);
			searchFormFormUIObject.setProperty("criteriaFormColWidths", "[180, 300, 180, 300]");
			searchFormFormUIObject.setProperty("dataSourceFields", criteriaFields);
			searchFormFormUIObject.setEventManager(this.getUIEventManagerBuilder().getSearchFormCriteriaEventManager());
	
			// prepare list grid widget
			IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibListGrid.template");
			searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormListGrid", searchFormListUIObject);
			searchFormListUIObject.setProperty("dataSourceFields", gridFields);
			searchFormListUIObject.setProperty("autoFetchData", true);
			// Rows are ordered by the formatted export date column, newest first.
			searchFormListUIObject.setProperty("sortField", exportActionDateVt.getName());
			searchFormListUIObject.setProperty("sortDirection", "descending");
			searchFormListUIObject.setAttribute("gridValueTypes", gridObjectTypeContainer);
			searchFormListUIObject.setProperty("showRecordComponents", true);
			searchFormListUIObject.setProperty("showRecordComponentsByCell", true);
			// With record components shown per cell, these client functions create and refresh the
			// widgets in cells such as the empty column.
			searchFormListUIObject.setMethod("createRecordComponent", "IscHelper.sopkaObjectListCreateRecordComponent");
			searchFormListUIObject.setMethod("updateRecordComponent", "IscHelper.sopkaObjectListUpdateRecordComponent");
			searchFormListUIObject.setEventManager(this.getUIEventManagerBuilder().getExportJsonsSearchFormEventManager(searchFormWrapper));
	
			// The outer form shares the grid's event manager, so events on the form and on the
			// grid reach the same handler.
			searchFormWrapper.getData().getAnyUIObject().setEventManager(searchFormListUIObject.getEventManager());
			
			// set wrapper title
			String title = request.get("taskTitle");
			searchFormWrapper.setTitle(title);
	
			SOZResponse response = new SOZResponse();
			response.setWrapper(searchFormWrapper);
			return response;
        } catch (Exception exc){
        	throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
    }

	/**
	 * Builds a list value type in memory with the list metatype and one item per export class
	 * entry: the item id is the map key, the index counts from 0 in the map's iteration order, and
	 * the name is a title. For example entries k1 to SOPKA_SUBJECT and k2 to SOPKA_INCIDENTREQUEST
	 * give items (k1, 0, "Субъект") and (k2, 1, "Инциденты ИБ").
	 */
	private UcValueList getSopkaObjectClassList() {
		UcValueTypeList objectClassVtList = new UcValueTypeList();
		UcMetaType metaType = new UcMetaType();
		metaType.setId(com.fennoria.lib.ucatalog.common.Constants.METATYPE_LIST);
		objectClassVtList.setMetaType(metaType);
		objectClassVtList.setId("sopkaObjectClassList");
		objectClassVtList.setName("sopkaObjectClassList");
		objectClassVtList.getUIExtension().setCaption("Тип объекта СОПКА");
		Map<String, String> exportSopkaClasses = this.getDataController().getExportSopkaClasses();
		int index = 0;
		for (Map.Entry<String, String> entry : exportSopkaClasses.entrySet()) {
			String className = entry.getValue();
			// The incident request class gets a fixed label instead of the "Запрос от НКЦ КИ" that
			// getTitle would return; any class unknown to getTitle is labelled "Редактирование
			// ...".
			String listItemName = className.equals("SOPKA_INCIDENTREQUEST") ? "Инциденты ИБ" : this.getTitle(className, false, false);
			objectClassVtList.addListItem(new UcListItem(entry.getKey(), index++, listItemName));
		}
		// Returns an empty value whose value type carries the list items, which both the criteria
		// form and the grid CASE expression read.
		return (UcValueList)BusinessDataHandler.createEmptyValue(objectClassVtList);
	}
	
    /**
     * Requires a dataObject attribute whose value is a UcValueComposition. The value is split into
     * containers keyed by value type name, the main form is built from the main key's fields, and
     * each composition or array child becomes a tab whose form holds one canvas field; the class
     * decides the event manager and title.
     */
    public SOZResponse loadDetalForm(SOZRequest request) throws SOZException{
    	// get detail form parent object
        UcObject dataObject = request.getAttribute("dataObject", UcObject.class);
		// get detail object name - class name
        String className = dataObject.getUcClass().getName();
        // StringUtils.isEmpty treats both a null and an empty id as a new, unsaved object.
        boolean isNew = (StringUtils.isEmpty(dataObject.getId()));
        
		// Only the action "view" makes the forms read-only; any other action gives editable forms
		// with a toolbar.
		boolean readOnly = request.getAction().equals("view");
		// The three maps share keys, the value type names; formIdsByValueContainerKeys is filled
		// with the main form id and then each tab form id so the client can find which form shows
		// which container.
		Map<String, UcValueContainer> valueContainers = new HashMap<String, UcValueContainer>();
		Map<String, UcValueTypeContainer> valueTypeContainers = new HashMap<String, UcValueTypeContainer>();
		Map<String, String> formIdsByValueContainerKeys = new HashMap<String, String>();
		// The main key is read before the detail helper adjusts value types and before the
		// containers are filled; the main value's data is found in the maps under this key, as the
		// lookups below rely on.
		String mainValueTypeName = dataObject.getValue().getValueType().getName();
		
		// adjust detail value types before creating detail tab forms according to request, parent object and its value json 
		this.getDetailFormHelper().adjustDetailValueTypes(request, dataObject);
		
		// prepare data for main and tab forms compositions 
		BusinessDataHandler.fillValueContainer(dataObject.getValue(), valueContainers, valueTypeContainers, false, null, null, false);
		
		// Keys go through a TreeSet so the debug dump lists containers in sorted order.
		logger.debug("loadSopkaObjectForm: \n"
				+ new TreeSet<String>(valueContainers.keySet()).stream().map(item -> item + ": " + valueContainers.get(item)).collect(Collectors.joining("\n"))
		);
		
		// prepare sopka object tabs
		Set<String> tabIds = new LinkedHashSet<String>();
		for (UcValue childValue : ((UcValueComposition)dataObject.getValue()).getSortedValues()) {
			int mTypeId = childValue.getValueType().getMetaType().getId();
			if (mTypeId != com.fennoria.lib.ucatalog.common.Constants.METATYPE_COMPOSITION && mTypeId != com.fennoria.lib.ucatalog.common.Constants.METATYPE_ARRAY) {
				continue;
			}
			tabIds.add(childValue.getValueType().getName());
		}
		
		// prepare main sopka object form
		String templateName = "sopkaObjectForm.template";
		// The main form's data methods and properties are set on the wrapper; saveState is bound
		// to a client function by name.
		UIAnyWrapper sopkaObjectWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject(templateName));
		sopkaObjectWrapper.setMethod("saveState", "IscHelper.formSaveState");
		sopkaObjectWrapper.setProperty("autoFetchData", true);
		sopkaObjectWrapper.setProperty("canEdit", !readOnly);
		
		// The main form's generated id becomes the data request parameter, and each tab form below
		// reuses it with its own form key so requests from both land on the same object.
		String formID = sopkaObjectWrapper.getData().getAnyUIObject().getID();
		sopkaObjectWrapper.setProperty("dataURLParams", "ID=" + formID);
		// A view-only form hides its toolbar; an editable one inherits the template's visibility.
		if (!readOnly) { // view only form has no toolbar
			sopkaObjectWrapper.setProperty("toolbarVisibility", "inherit");
		} else {
			sopkaObjectWrapper.setProperty("toolbarVisibility", "hidden");
		}
		// Two columns of 500 each for the main form.
		String[] colWidths = new String[] {"500", "500"};
		sopkaObjectWrapper.setProperty("colWidths", colWidths);

		// set attributes for client side
		sopkaObjectWrapper.setAttribute("dataObject", dataObject);
		// Only the main container goes into this attribute; the full map is attached after the
		// tabs are built.
		sopkaObjectWrapper.setAttribute("valueContainer", valueContainers.get(mainValueTypeName));
		sopkaObjectWrapper.setAttribute("readOnly", readOnly);
		// The main form's id is registered under the main key.
		formIdsByValueContainerKeys.put(mainValueTypeName, sopkaObjectWrapper.getData().getAnyUIObject().getID());
		
		// adjust detail form and detail value containers if required
		this.getDetailFormHelper().adjustDetailForm(request, valueContainers, sopkaObjectWrapper);
		
		// prepare form fields
		Map<String, List<IscUIFieldMeta>> allFormFields = new HashMap<String, List<IscUIFieldMeta>>();
		// Keys are sorted so the containers are converted in a fixed order; each gets default
		// field size 300 by 30, and text areas are then raised to 200 high with a read-only
		// display style.
		List<String> valueTypeContainerKeys = new ArrayList<String>(valueTypeContainers.keySet());
		Collections.sort(valueTypeContainerKeys);
		for (String key : valueTypeContainerKeys) {
			UcValueTypeContainer valueTypeContainer = valueTypeContainers.get(key);
			List<IscUIFieldMeta> formFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(valueTypeContainer, com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_FORM, "uib");
			// set object form properties
			IscUIHelper.setProperties(formFields, new Object[]{
					"width", 300,
					"height", 30
			});

			// set properties for text area field
			IscUIHelper.setPropertiesConditionBased(formFields, "type", "textArea", new Object[]{
					"height", 200,
					"readOnlyDisplay", "readOnly"
			});
			// remember fields to set them on the client side
			allFormFields.put(key, formFields);
			
			// create tab form parameter fields
			int valueTypeIndex = 0;
			// valueTypeIndex is the 1-based position of the type in its container, counted for
			// every type, including those skipped.
			for (UcValueType valueType : valueTypeContainer.getValueTypes()) {
				valueTypeIndex++;
				int mTypeId = valueType.getMetaType().getId();
				if (mTypeId != com.fennoria.lib.ucatalog.common.Constants.METATYPE_COMPOSITION && mTypeId != com.fennoria.lib.ucatalog.common.Constants.METATYPE_ARRAY) {
					continue;
				}
				// One canvas field per composition or array type; param1 and param2 pass its
				// metatype id and name to the client createCanvas function, and visible comes from
				// the type's UI extension.
				IscUIFieldMeta fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate("FieldMetaCanvas.fld");
				fieldMeta.setProperty("fieldCaption", valueType.getUIExtension().getCaption());
				fieldMeta.setProperty("fieldName", valueType.getName());
				fieldMeta.setMethod("createCanvas", "IscHelper.sopkaObjectCreateCanvas");
				fieldMeta.setProperty("visible", valueType.getUIExtension().isVisible());
				fieldMeta.setProperty("param1", mTypeId);
				fieldMeta.setProperty("param2", valueType.getName());
				// For the main container each child gets its own list under name plus "_tab"
				// holding only this canvas field, and the main field list is left without it;
				// later the tab form of that child uses this list.
				if (key.equals(mainValueTypeName)) {
					formFields = new ArrayList<IscUIFieldMeta>();
					allFormFields.put(valueType.getName()+"_tab", formFields);
					formFields.add(fieldMeta);
				} else {
					// In any other container the canvas field is inserted at the type's own
					// position, e.g. a composition third in the container goes in at list index 2,
					// ahead of the field that was there; the list is the same object already
					// stored in allFormFields.
					formFields.add(valueTypeIndex-1, fieldMeta);
				}
			}
		}
		// The detail helper may still rework any list in the map before the main form takes its
		// fields.
		this.getDetailFormHelper().adjustDetailFormFields(request, mainValueTypeName, allFormFields);
		// The main form gets only its own list; child compositions reach the user through the
		// tabs.
		sopkaObjectWrapper.setProperty("dataSourceFields", allFormFields.get(mainValueTypeName));
		
		List<IscUIObject> tabs = new ArrayList<IscUIObject>();
		// prepare tabs
		for (UcValue childValue : ((UcValueComposition)dataObject.getValue()).getSortedValues()) {
			// && binds tighter than ||, so a child is skipped when it is neither a composition nor
			// an array, or when its UI extension marks it hidden.
			int mTypeId = childValue.getValueType().getMetaType().getId();
			if (mTypeId != com.fennoria.lib.ucatalog.common.Constants.METATYPE_COMPOSITION && mTypeId != com.fennoria.lib.ucatalog.common.Constants.METATYPE_ARRAY || childValue.getValueType().getUIExtension().isHidden()) {
				continue;
			}
			
			String key = childValue.getValueType().getName();
			UIAnyWrapper tabSetPaneWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("TabSetPane.template"));
			String caption = childValue.getValueType().getUIExtension().getCaption();
			// Tab captions are split with HTML line breaks using a length of 20.
			caption = TextUtils.splitWithHtmlBr(caption, 20);
			tabSetPaneWrapper.setProperty("title", caption);
			tabSetPaneWrapper.setProperty("param1", key);
			
			// Tab forms use a 220-wide title column and the rest for the field, and follow the
			// main form's read-only setting.
			UIAnyWrapper tabFormWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Form.template"));
			String[] tabColWidths = new String[] {"220", "100%"};
			tabFormWrapper.setProperty("colWidths", tabColWidths);
			tabFormWrapper.setProperty("titleAlign", "left");
			tabFormWrapper.setProperty("canEdit", !readOnly);
			// _ui_wrapper_ and the ID parameter point back to the main form, and the form
			// parameter names this tab's container key.
			tabFormWrapper.setProperty("_ui_wrapper_", formID);
			tabFormWrapper.setProperty("dataURLParams", "ID=" + formID + "&form=" + key);
			// Tabs do not fetch on creation, unlike the main form.
			tabFormWrapper.setProperty("autoFetchData", false);
			// The key plus "_tab" list was made in the field loop for each composition or array
			// child of the main container and holds its single canvas field.
			tabFormWrapper.setProperty("dataSourceFields", allFormFields.get(key+"_tab"));
			tabFormWrapper.setProperty("toolbarVisibility", "hidden");
			
			// The tab form becomes the pane of the tab, and the tab object itself is collected for
			// the main form.
			tabSetPaneWrapper.setProperty("pane", tabFormWrapper.getData().getAnyUIObject());
			
			tabs.add(tabSetPaneWrapper.getData().getAnyUIObject());
			
			formIdsByValueContainerKeys.put(key, tabFormWrapper.getData().getAnyUIObject().getID());
		}
		// With no visible tabs neither the tabs nor the tabsetVisibility property is set, so the
		// template defaults apply.
		if (!tabs.isEmpty()) {
			sopkaObjectWrapper.setProperty("tabs", tabs);
			// For an incident request the tabset is shown only when the status is not NEW and the
			// parameters item name contains "по инцидентам"; for example a NEW request keeps the
			// template's tabset visibility. Every other class with tabs shows them.
			if (className.equals("SOPKA_INCIDENTREQUEST")) {
				// определение необходимости отображения вкладок заявки
				UcValueComposition mainValue = (UcValueComposition)dataObject.getValue();
				boolean isNewRequest = mainValue.getValueByValueTypeName("incidentrequest_status", UcValueList.class).getSingleListItem().getIndex() == IncidentRequestStatus.NEW.value();
				if (!isNewRequest) {
					UcListItem parametersValue = mainValue.getValueByValueTypeName("incidentrequest_parameters", UcValueList.class).getSingleListItem();
					boolean incidentsRequest = parametersValue.getName().indexOf("по инцидентам") != -1;
					if (incidentsRequest) {
						sopkaObjectWrapper.setProperty("tabsetVisibility", "inherit");
					}
				}
			} else {
				sopkaObjectWrapper.setProperty("tabsetVisibility", "inherit");
			}
		}
		// All maps are attached whole so the client can reach every container, type container,
		// field list and form id by key.
		sopkaObjectWrapper.setAttribute("formFields", allFormFields);
		sopkaObjectWrapper.setAttribute("valueContainers", valueContainers);
		sopkaObjectWrapper.setAttribute("valueTypeContainers", valueTypeContainers);
		sopkaObjectWrapper.setAttribute("formIdsByValueContainerKeys", formIdsByValueContainerKeys);

		// The event manager is attached to the form object before adjustForm runs, so the
		// adjustment works on the fully built form.
		SopkaForm_EventManager sopkaFormEventManager = getEventManager(sopkaObjectWrapper, className);
		sopkaObjectWrapper.getData().getAnyUIObject().setEventManager(sopkaFormEventManager);
		sopkaFormEventManager.adjustForm();
		
		// Titles depend only on the class and on whether the object is new.
		String title = this.getTitle(className, isNew, false);
		sopkaObjectWrapper.setTitle(title);
		// register user action for opening an existing object
		if (!isNew) {
			// Opening an existing object records a general view action with the object's class id,
			// the session user's designation and the object designation; new objects record
			// nothing.
			String objectDesignation = SopkaController.getObjectDesignation(dataObject);
			UserActionController userActionController = this.getDataController().getController("UserAction", UserActionController.class);
			userActionController.addUserAction(dataObject.getClassId(), String.valueOf(Constants.OPERATION_GENERAL_VIEW), request.getSession().getUcSession().getUserDesignation(), objectDesignation, true, null, null);
		}

		// return main sopka object form
		SOZResponse response = new SOZResponse();
		response.setWrapper(sopkaObjectWrapper);
		return response;
    }

    /**
     * The request attribute "id" names the incident request object. Its status decides whether the
     * list is still editable: an editable list gets a JSON export toolbar and the request id and
     * number as wrapper attributes, a finished one gets neither.
     */
    public SOZResponse loadUibIncidentList(SOZRequest request) throws SOZException {
    	try {
    		String incidentRequestId = request.getAttribute("id", String.class);
    		UcObject sopkaRequest = this.getDataController().getUcObject(incidentRequestId);
            UcValueComposition sopkaRequestValue = (UcValueComposition)sopkaRequest.getValue();
    		UcValueList statusValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_status", UcValueList.class);
    		// Finished means the status item index is at or above FINISHED, so every status
    		// ordered after FINISHED also counts as finished.
    		boolean finished = statusValue.getSingleListItem().getIndex() >= IncidentRequestStatus.FINISHED.value();
    		// list fields set
    		UcValueTypeContainer gridValueTypes = new UcValueTypeContainer();
    		// All columns are copies of Type_Text renamed per column; the six data columns keep
    		// the copied id and differ only by name, while the blank-captioned spacer columns also
    		// get their own ids.
    		UcValueType emptyValueType = this.getDataController().getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_Text");
    		UcValueType numberValueType = emptyValueType.copy();
    		numberValueType.setName("number");
    		numberValueType.getUIExtension().setCaption("Номер инцидента");
    		gridValueTypes.addValueType(numberValueType);
    		UcValueType categoryTypeValueType = emptyValueType.copy();
    		categoryTypeValueType.setName("categoryType");
    		categoryTypeValueType.getUIExtension().setCaption("Тип КА");
    		gridValueTypes.addValueType(categoryTypeValueType);
    		UcValueType influenceValueType = emptyValueType.copy();
    		influenceValueType.setName("influence");
    		influenceValueType.getUIExtension().setCaption("Уровень влияния");
    		gridValueTypes.addValueType(influenceValueType);
    		UcValueType stateValueType = emptyValueType.copy();
    		stateValueType.setName("state");
    		stateValueType.getUIExtension().setCaption("Статус");
    		gridValueTypes.addValueType(stateValueType);
    		UcValueType responsibilityAreaValueType = emptyValueType.copy();
    		responsibilityAreaValueType.setName("responsibilityarea");
    		responsibilityAreaValueType.getUIExtension().setCaption("Зона ответственности");
    		gridValueTypes.addValueType(responsibilityAreaValueType);
    		UcValueType eventTimeValueType = emptyValueType.copy();
    		eventTimeValueType.setName("eventtime");
    		eventTimeValueType.getUIExtension().setCaption("Время возникновения");
    		gridValueTypes.addValueType(eventTimeValueType);
    		UcValueType emptyValueType1;
    		emptyValueType1 = emptyValueType.copy();
    		emptyValueType1.setId("Type_Object_Empty_1");
    		emptyValueType1.setName("Type_Object_Empty_1");
    		emptyValueType1.getUIExtension().setCaption(" ");
    		gridValueTypes.addValueType(emptyValueType1);
    		// The second spacer column exists only when the system property sopka.center.on parses
    		// as true; Boolean.parseBoolean ignores case and gives false for a missing or other
    		// value, and the default here is "false".
    		UcValueType emptyValueType2 = null;
    		
    		boolean sendToCenter = Boolean.parseBoolean(ApplicationProperties.getSystemProperty("sopka.center.on", "false"));
    		if (sendToCenter) {
        		emptyValueType2 = emptyValueType.copy();
        		emptyValueType2.setId("Type_Object_Empty_2");
        		emptyValueType2.setName("Type_Object_Empty_2");
        		emptyValueType2.getUIExtension().setCaption(" ");
        		gridValueTypes.addValueType(emptyValueType2);
    		}
    		
    		List<IscUIFieldMeta> gridFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(gridValueTypes, com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_GRID, "uib");
    		
    		// With the second spacer the first is 120 wide and the second 50; without it the
    		// single spacer is 50 wide. The later height and align settings do not touch these
    		// widths.
    		if (sendToCenter) {
        		IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", emptyValueType1.getName(), new Object[] {
        				"width", "120",
        				"align", "center"
        		});
        		IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", emptyValueType2.getName(), new Object[] {
        				"width", "50",
        				"align", "center"
        		});
    		} else {
        		IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", emptyValueType1.getName(), new Object[] {
        				"width", "50",
        				"align", "center"
        		});
    		}
    		// set list grid property
    		IscUIHelper.setProperties(gridFields, new Object[]{
    				"height", 50,
    				"align", "center"
    		});
    		
    		// list grid widget
    		IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibListGrid.template");
    		// The wrapper is built before the event manager so the manager can be given it.
    		UIAnyWrapper listWrapper = new UIAnyWrapper(searchFormListUIObject);
    		searchFormListUIObject.setAttribute("incidentRequestId", incidentRequestId);
    		searchFormListUIObject.setProperty("cellHeight", 50);
    		searchFormListUIObject.setProperty("canSort", false);
    		searchFormListUIObject.setProperty("dataSourceFields", gridFields);
    		searchFormListUIObject.setProperty("autoFetchData", true);
    		searchFormListUIObject.setProperty("showRecordComponents", true);
    		searchFormListUIObject.setProperty("showRecordComponentsByCell", true);
    		searchFormListUIObject.setMethod("createRecordComponent", "IscHelper.incidentListCreateRecordComponent");
    		searchFormListUIObject.setMethod("updateRecordComponent", "IscHelper.incidentListUpdateRecordComponent");

        	// Only an unfinished request gets the export toolbar: the JSON button is visible and
        	// the cancel button starts hidden, both tied to this grid's id.
        	if (!finished) {
    	        IscUIObject loadJsonButton = this.prepareButton(request, searchFormListUIObject.getID(), "loadJson", "Выгрузить JSON", "IscHelper.incidentListJsonDownloadClick", true);
    	        IscUIObject loadJsonCancelButton = this.prepareButton(request, searchFormListUIObject.getID(), "cancel", "Отмена", "IscHelper.incidentListJsonDownloadCancel", false);
    	        IscUIObject[] buttons = new IscUIObject[] {loadJsonButton, loadJsonCancelButton};
    	        
    	        searchFormListUIObject.setProperty("toolbarWidth", 370);
    	        searchFormListUIObject.setProperty("toolbarVisibility", "inherit");
    	        searchFormListUIObject.setProperty("toolbarButtons", Arrays.asList(buttons));
    		}
    		searchFormListUIObject.setEventManager(this.getUIEventManagerBuilder().getUibIncidentSearchFormEventManager(listWrapper));

    		// The user designation is set in every case; the request id and number only for an
    		// unfinished request, matching the toolbar.
    		listWrapper.setAttribute("userDesignation", request.getSession().getUcSession().getUserDesignation());
    		if (!finished) {
    			UcValueText numberValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_number", UcValueText.class);
    			listWrapper.setAttribute("sopkaRequestId", incidentRequestId);
    			listWrapper.setAttribute("sopkaRequestNumber", numberValue.getText());
    		}
    		
    		listWrapper.setTitle("Инциденты ИБ");
    		SOZResponse response = new SOZResponse();
    		response.setWrapper(listWrapper);
    		return response;
    	} catch (UCatalogException ucexc){
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	/**
	 * Any class name not matched in the chain falls through to the generic SOPKA form event
	 * manager.
	 */
	private SopkaForm_EventManager getEventManager(UIWrapper wrapper, String className) {
		return className.equals("SOPKA_INCIDENTREQUEST") ? this.getUIEventManagerBuilder().getIncidentRequestFormEventManager(wrapper) :
			   	className.equals("SOPKA_SUBJECT") ? this.getUIEventManagerBuilder().getSubjectFormEventManager(wrapper) :
			   		className.equals("SOPKA_OBJECT") ? this.getUIEventManagerBuilder().getObjectFormEventManager(wrapper) :
			   			className.equals("SOPKA_SYSTEM") ? this.getUIEventManagerBuilder().getSystemFormEventManager(wrapper) :
							className.equals("SOPKA_INCIDENT") ? this.getUIEventManagerBuilder().getIncidentFormEventManager(wrapper) :
								this.getUIEventManagerBuilder().getSopkaFormEventManager(wrapper);
	}

	/**
	 * Builds a 140-wide button from the button template, tied to the component with the given id
	 * and bound to a client click function by name; a button with visible false starts hidden.
	 */
	IscUIObject prepareButton(SOZRequest request, String formID, String action, String title, String click, boolean visible) {
		IscUIObject buttonObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template");
		buttonObject.setProperty("title", title);
		buttonObject.setProperty("action", action);
        buttonObject.setProperty("width", 140);
        buttonObject.setProperty("parentComponentID", formID);
        if (!visible) {
            buttonObject.setProperty("visibility", "hidden");
        }
		buttonObject.setMethod("click", click);
		return buttonObject;
	}
	
	/**
	 * isButton does not affect the result. New objects have titles only for subject, object,
	 * system and incident request, so getTitle("SOPKA_INCIDENT", true, false) gives "Новый ..."
	 * while the same call with isNew false gives the incident title.
	 */
	String getTitle(String className, boolean isNew, boolean isButton) {
		String title;
    	if (isNew) {
    		if (className.equals("SOPKA_SUBJECT")) {
    			title = "Новый субъект";
    		} else if (className.equals("SOPKA_OBJECT")) {
    			title = "Новый объект";
    		} else if (className.equals("SOPKA_SYSTEM")) {
    			title = "Новая система";
    		} else if (className.equals("SOPKA_INCIDENTREQUEST")) {
    			title = "Новый запрос от НКЦ КИ";
    		} else {
        		title = "Новый ...";
    		}
    	} else {
    		// Existing objects also cover SOPKA_INCIDENT and Class_RzdIskUser; any other class
    		// gets "Редактирование ...".
    		if (className.equals("SOPKA_SUBJECT")) {
    			title = "Субъект";
    		} else if (className.equals("SOPKA_OBJECT")) {
    			title = "Объект";
    		} else if (className.equals("SOPKA_SYSTEM")) {
    			title = "Система";
    		} else if (className.equals("SOPKA_INCIDENTREQUEST")) {
    			title = "Запрос от НКЦ КИ";
    		} else if (className.equals("SOPKA_INCIDENT")) {
    			title = "Компьютерный инцидент, предоставляемый в НКЦ КИ";
    		} else if (className.equals("Class_RzdIskUser")) {
    			title = "Ответственный исполнитель";
    		} else {
    			title = "Редактирование ...";
    		}
    	}
    	return title;
	}
	
}
