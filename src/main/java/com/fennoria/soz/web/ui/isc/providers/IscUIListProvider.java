/*
 * Builds the SmartClient description of a list wrapper's screen component and answers the AJAX
 * requests that the rendered list sends back. display() assembles a VLayout holding an optional
 * toolbar row (action buttons, page navigation, record count) and a ListGrid. The grid's
 * properties, client helper names, REST data source and field metadata come from the wrapper's
 * properties and data. The field metadata is produced by an IscUcObjectMarshaller built around a
 * lazily resolved meta object. performAction() dispatches each request by operation type or action
 * name: file upload, delete and download, data refresh, paging, saving edits, selection, sorting
 * and status queries. Both paths read and change state held in the wrapper's data and properties
 * objects, so later renders and responses reflect earlier requests.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.FileParameter;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIListWrapperData;
import com.fennoria.soz.ui.wrappers.data.UINavigationListWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIListHeaderSpan;
import com.fennoria.soz.ui.wrappers.properties.UIListWrapperProperties;
import com.fennoria.soz.web.ui.isc.IscUIObject;
import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Most methods cast the inherited wrapper to UIListWrapper and its properties to
 * UIListWrapperProperties, so the provider expects a wrapper of that kind. Subclasses can change
 * the data container type, record counts, menu and field marshalling through the protected hooks.
 */
public class IscUIListProvider extends IscUIProvider {

	private static Logger logger = Logger.getLogger(IscUIListProvider.class);

	/**
	 * The ListGrid built by the most recent display() call; it stays null until display() has run.
	 */
	private IscUIObject listUIObject;

	/**
	 * Cache filled by getMetaObject(). Once it is non-null it is never recomputed, so a later
	 * change to the wrapper data's meta object does not reach this provider.
	 */
	private UcObject metaObject;

	public IscUIListProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	public IscUIObject getListUIObject() {
		return listUIObject;
	}

	@Override
	protected void display() throws SOZException {
		// The cast requires the wrapper's properties to be UIListWrapperProperties; any other type
		// fails here with a ClassCastException.
		UIListWrapperProperties listWrapperProperties = (UIListWrapperProperties) wrapper.getProperties();

		// The outer VLayout replaces any earlier guiObject; every child built below is added to it
		// or nested under it.
		guiObject = new IscUIObject("VLayout", getUIObjectID());

		if (listWrapperProperties.getHeight() != null) {
			getUIObject().addProperty("height", listWrapperProperties.getHeight());
		}
		getUIObject().addProperty("defaultLayoutAlign", "right");

		if (wrapper.isAsynchronous()) {
			getUIObject().addProperty("asynchronous", true);
		}

		// The toolbar row exists only when actions or the record count are enabled. Because the
		// paging panel is nested inside it, a paged list with neither option gets no navigation
		// controls.
		if (listWrapperProperties.isActions() || listWrapperProperties.isShowRecordsAmount()) {
			IscUIObject listInfoContainerUIObject = new IscUIObject("HLayout");
			getUIObject().addObject2Array("members", listInfoContainerUIObject);
			// The row is taller when it holds action buttons: 50 with actions, 30 with only the
			// counter or paging panel.
			listInfoContainerUIObject.addProperty("height", listWrapperProperties.isActions() ? 50 : 30);
			listInfoContainerUIObject.addProperty("width", "100%");
			listInfoContainerUIObject.addProperty("membersMargin", 10);
			listInfoContainerUIObject.addProperty("align", "right");
			listInfoContainerUIObject.addProperty("defaultLayoutAlign", "center");

			if (listWrapperProperties.isActions()) {

				IscUIObject actionsContainerUIObject = new IscUIObject("HLayout");
				listInfoContainerUIObject.addObject2Array("members", actionsContainerUIObject);
				// The container is 25 pixels taller than a button, leaving room around the
				// buttons; a configured button height of 22 gives a container height of 47.
				actionsContainerUIObject.addProperty("height",
						UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings()
								.getButtonHeight() + 25);
				actionsContainerUIObject.addProperty("width", "99%");
				actionsContainerUIObject.addProperty("membersMargin", 5);
				actionsContainerUIObject.addProperty("align", "left");
				actionsContainerUIObject.addProperty("overflow", "auto");
				actionsContainerUIObject.addProperty("defaultLayoutAlign", "center");

				// A null entry in the action list produces a flexible Canvas with width "*"
				// instead of a button, so it works as a spacer that pushes the following buttons
				// to the right.
				for (Action action : listWrapperProperties.getActions()) {
					if (action != null) {
						IscUIObject buttonUIObject = new IscUIObject("IButton");
						actionsContainerUIObject.addObject2Array("members", buttonUIObject);
						buttonUIObject.addProperty("title", action.getTitle());
						buttonUIObject.addProperty("height",
								UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings()
										.getButtonHeight());
						// The button width is the title length times the per-symbol width, plus 20
						// for padding, plus another 20 when an icon is configured for the action
						// code. For example, the title "Save" with 7 pixels per symbol gives
						// 4*7+20 = 48, or 68 with an icon.
						buttonUIObject.addProperty(
								"width",
								action.getTitle().length()
										* UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings()
												.getButtonWidthPerSymbol() + 20 + (wrapper.getProperties()
										.getButtonIcons() != null && wrapper.getProperties().getButtonIcons()
										.containsKey(action.getCode()) ? 20 : 0));
						buttonUIObject.addProperty("showDown", true);
						buttonUIObject.addProperty("showRollOver", true);
						// parentName holds the VLayout ID so client code can reach the list
						// container; the print handler below evaluates it to call saveState before
						// opening the print window.
						buttonUIObject.addProperty("parentName", getUIObject().getID());
						String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings()
								.getButtonSettings().getButtonStyle();
						if (buttonStyle != null) {
							buttonUIObject.addProperty("baseStyle", buttonStyle);
							buttonUIObject.addProperty("itemBaseStyle", buttonStyle);
							buttonUIObject.addProperty("titleStyle", buttonStyle);
						}
						if (action.isDisabled()) {
							buttonUIObject.addProperty("disabled", true);
						}
						// A null form ID is passed because the button is not part of a form; the
						// print action is handled by the override in this class and all other
						// actions by the superclass.
						buttonUIObject.addMethod("click", getActionClickMethod(null, action));
						if (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties()
								.getButtonIcons().containsKey(action.getCode())) {
							buttonUIObject.addProperty("icon", wrapper.getProperties().getButtonIcons()
									.get(action.getCode()));
						}
					} else {
						// A raw JavaScript expression is added as the member, so the client
						// evaluates it when the layout is created.
						actionsContainerUIObject.addObject2Array("members", "isc.Canvas.create({width:\"*\"})");
					}
				}
			}

			// This Canvas takes the remaining width ("*"), which pushes the paging panel and the
			// record counter to the right edge of the row.
			IscUIObject listInfoContainerMiddleUIObject = new IscUIObject("Canvas");
			listInfoContainerMiddleUIObject.addProperty("width", "*");
			listInfoContainerUIObject.addObject2Array("members", listInfoContainerMiddleUIObject);

			// The paging panel is built only for a multi-page UIListWrapper. Its data must then be
			// a UINavigationListWrapperData, or the cast on the next line fails.
			if (UIListWrapper.class.isAssignableFrom(wrapper.getClass())
					&& ((UIListWrapper) wrapper).isMultiple()) {
				UINavigationListWrapperData navigationListData = (UINavigationListWrapperData) ((UIListWrapper) wrapper).getData();

				IscUIObject multiPagePanelUIObject = new IscUIObject("HLayout", getUIObject().getID() + "_multiPagePanel");
				multiPagePanelUIObject.addProperty("width", 1);
				multiPagePanelUIObject.addProperty("membersMargin", 5);
				multiPagePanelUIObject.addProperty("height", 25);
				multiPagePanelUIObject.addProperty("defaultLayoutAlign", "center");

				// With zero or one page the panel is still built but starts hidden.
				if (navigationListData.getPagesAmount() < 2) {
					multiPagePanelUIObject.addProperty("visibility", "hidden");
				}

				// Each navigation button carries its action name (firstpage, previouspage,
				// nextpage, lastpage), and each name matches a branch of the paging code in
				// performAction.
				multiPagePanelUIObject.addObject2Array("members", createNavigationButton(getUIObject(),
						"firstpage", "images/resultset_first.png", "Перейти на первую страницу"));
				multiPagePanelUIObject.addObject2Array("members", createNavigationButton(getUIObject(),
						"previouspage", "images/resultset_previous.png", "Перейти на предыдущую страницу"));

				IscUIObject changePageDynamicForm = new IscUIObject("DynamicForm", getUIObject().getID() + "_" + "changepage");
				changePageDynamicForm.addProperty("numCols", 1);
				changePageDynamicForm.addProperty("width", 52);
				changePageDynamicForm.addProperty("cellPadding", 5);
				IscUIObject changePageFieldUIObject = new IscUIObject();
				changePageFieldUIObject.addProperty("name", "page");
				changePageFieldUIObject.addProperty("type", "comboBox");
				changePageFieldUIObject.addProperty("showTitle", false);
				changePageFieldUIObject.addProperty("width", 50);
				// The default value is the zero-based current page as a string, so it matches the
				// keys of the valueMap built below, while the user sees one-based numbers.
				changePageFieldUIObject.addProperty("defaultValue", String.valueOf(navigationListData.getCurrentPage()));
				changePageFieldUIObject.addProperty("pageAmount", navigationListData.getPagesAmount());
				changePageFieldUIObject.addProperty("prompt", "Выбрать страницу");
				changePageFieldUIObject
						.addMethod(
								"changed",
								"function(form, item, value) {IscHelper.multiListNavigationButtonClick.apply(this, [value]);}");
				// A change sends action "changepage", and performAction then parses the "page"
				// parameter as an integer, so the value must be one of the zero-based keys.
				changePageFieldUIObject.addProperty("_action_", "changepage");
				changePageFieldUIObject.addProperty("parent", getUIObject().getID());
				// The value map is built only for more than one page and maps each zero-based key
				// to a one-based label; three pages give {"0":"1","1":"2","2":"3"}.
				if (navigationListData.getPagesAmount() > 1) {
					Map<String, String> values = new LinkedHashMap<String, String>();
					for (int index = 0; index < navigationListData.getPagesAmount(); index++) {
						values.put(String.valueOf(index), String.valueOf((index + 1)));
					}
					changePageFieldUIObject.addProperty("valueMap", values);
				}
				changePageDynamicForm.addObject2Array("fields", changePageFieldUIObject);
				multiPagePanelUIObject.addObject2Array("members", changePageDynamicForm);
				multiPagePanelUIObject.addObject2Array("members", createNavigationButton(getUIObject(),
						"nextpage", "images/resultset_next.png", "Перейти на следующую страницу"));
				multiPagePanelUIObject.addObject2Array("members", createNavigationButton(getUIObject(),
						"lastpage", "images/resultset_last.png", "Перейти на последнюю страницу"));
				listInfoContainerUIObject.addObject2Array("members", multiPagePanelUIObject);
			}

			if (listWrapperProperties.isShowRecordsAmount()) {
				IscUIObject recordsAmountLabelUIObject = new IscUIObject("Label");
				listInfoContainerUIObject.addObject2Array("members", recordsAmountLabelUIObject);
				// The counter sits inside an anchor whose ID is the layout ID plus
				// "_recordsAmount". The escaped quotes become \" in the generated string so they
				// survive being embedded in a quoted JavaScript property.
				recordsAmountLabelUIObject.addProperty(
						"contents",
						"Найдено записей: <B><a id=\\\""
								+ getUIObject().getID()
								+ "_recordsAmount\\\">"
								+ getRecordsAmount() + "</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</B>");
				recordsAmountLabelUIObject.addProperty("align", "right");
				recordsAmountLabelUIObject.addProperty("height", 20);
				recordsAmountLabelUIObject.addProperty("wrap", false);
			}
		}

		// createDataUIObject appends the grid to the VLayout after the toolbar row, so the toolbar
		// is drawn above the grid.
		listUIObject = createDataUIObject();

		listUIObject.addProperty("drawAheadRatio", 10);

		if (UIAdditions.getCurrentUIAdditions().getListSettings().getBaseStyle() != null) {
			listUIObject.addProperty("baseStyle", UIAdditions.getCurrentUIAdditions().getListSettings()
					.getBaseStyle());
		}
		if (UIAdditions.getCurrentUIAdditions().getListSettings().getHeaderBaseStyle() != null) {
			listUIObject.addProperty("headerBaseStyle",
					UIAdditions.getCurrentUIAdditions().getListSettings().getHeaderBaseStyle());
		}
		// The skip flag suppresses the global header height; a global value of -1 means no height
		// is configured. This runs after addCommonProperties, which may already have set
		// headerHeight from the list's own properties.
		if (listWrapperProperties.isSkipStandardHeaderHeight()) {
			//not set header height
		} else if (UIAdditions.getCurrentUIAdditions().getListSettings().getHeaderHeight() != -1) {
			listUIObject.addProperty("headerHeight", UIAdditions.getCurrentUIAdditions().getListSettings()
					.getHeaderHeight());
		}
		listUIObject.addProperty("confirmDiscardEdits", false);

		listUIObject.addProperty("_ui_wrapper_", wrapper.getFullName());
		listUIObject.addProperty("parentName", getUIObject().getID());
		listUIObject.addMethod("headerDoubleClick", "function() {}");

		listUIObject.addProperty("editPendingCSSText", null);

		// Method values are either names of IscHelper functions or JavaScript source text; here
		// the grid's refresh delegates to a shared helper.
		listUIObject.addMethod("refreshData", "IscHelper.listTreeRefreshData");

		// Edits in an editable grid are modal, start on a single click and are not saved
		// automatically; saving goes through saveAllEdits, and the data source's update binding
		// posts action "save", which performAction handles.
		if (listWrapperProperties.isEditable()) {
			listUIObject.addProperty("canEdit", true);
			listUIObject.addProperty("canChangeNonEditableRecords",
					listWrapperProperties.isCanChangeNonEditableRecords());
			listUIObject.addProperty("autoSaveEdits", false);
			listUIObject.addProperty("modalEditing", true);
			listUIObject.addProperty("editEvent", "click");
			if (listWrapperProperties.getCheckDependantListFieldValuesJSMethod() != null) {
				listUIObject.addMethod("checkDependantListFieldValues",
						listWrapperProperties.getCheckDependantListFieldValuesJSMethod());
			}

			if (listWrapperProperties.getGetCustomEditorValueMapJSMethod() != null) {
				listUIObject.addMethod("getCustomEditorValueMap",
						listWrapperProperties.getGetCustomEditorValueMapJSMethod());
			}

			if (listWrapperProperties.getCanEditCellJSMethod() != null) {
				listUIObject.addMethod("canEditCell",
						listWrapperProperties.getCanEditCellJSMethod());
			}

			if (listWrapperProperties.getParseEditorValueJSMethod() != null) {
				listUIObject.addMethod("parseEditorValue", listWrapperProperties.getParseEditorValueJSMethod());
			}

			listUIObject.addMethod("cellClick", "IscHelper.editableListTreeCellClick");
			listUIObject.addMethod("saveAllEdits", "IscHelper.editableListSaveAllEdits");
		}

		// Only one record can be expanded at a time. The empty getExpansionField placeholder is
		// added again by marshallFieldsMeta with the first data-source field.
		if (listWrapperProperties.isCanExpandRecords()) {
			listUIObject.addProperty("canExpandRecords", true);
			listUIObject.addProperty("canExpandMultipleRecords", false);
			listUIObject.addMethod("getExpansionField", "");
			if (listWrapperProperties.getGetExpansionComponentJSMethod() != null) {
				listUIObject.addMethod("getExpansionComponent",
						listWrapperProperties.getGetExpansionComponentJSMethod());
			}
		}
		if (listWrapperProperties.getGetBaseStyleJSMethod() != null) {
			listUIObject.addMethod("getBaseStyle", listWrapperProperties.getGetBaseStyleJSMethod());
		}
		if (listWrapperProperties.getGetCellAlignJSMethod() != null) {
			listUIObject.addMethod("getCellAlign", listWrapperProperties.getGetCellAlignJSMethod());
		}
		if (listWrapperProperties.getFormatCellValueJSMethod() != null) {
			listUIObject.addMethod("customFormatCellValue", listWrapperProperties.getFormatCellValueJSMethod());
		}
		if (listWrapperProperties.getGetAddCellCSSTextJSMethod() != null) {
			listUIObject.addMethod("getCellCSSText",
					listWrapperProperties.getGetAddCellCSSTextJSMethod());
		}
		// When a custom getCellValue is supplied, the standard helper is still registered under
		// textAreaGetCellValue; otherwise the standard helper itself becomes getCellValue.
		if (listWrapperProperties.getGetCellValueJSMethod() != null) {
			listUIObject.addMethod("textAreaGetCellValue", "IscHelper.listTreeTextAreaGetCellValue");
			listUIObject.addMethod("getCellValue", listWrapperProperties.getGetCellValueJSMethod());
		} else {
			listUIObject.addMethod("getCellValue", "IscHelper.listTreeTextAreaGetCellValue");
		}
		// Per-row action components need both the flag and a JavaScript factory; if either is
		// missing, no record components are shown.
		if (listWrapperProperties.isRowActions() && listWrapperProperties.getRowActionsJSMethod() != null) {
			listUIObject.addProperty("showRecordComponents", true);
			listUIObject.addProperty("showRecordComponentsByCell", true);
			listUIObject.addMethod("createRecordComponent", listWrapperProperties.getRowActionsJSMethod());
		}
		// Any selection mode other than NO shows checkboxes. Only SINGLE sets the selection type,
		// so other modes keep the grid's default selection type.
		if (listWrapperProperties.getSelectionMode() != Constants.LIST_SELECTION_MODE_NO) {
			listUIObject.addProperty("selectionAppearance", "checkbox");
			if (listWrapperProperties.getSelectionMode() == Constants.LIST_SELECTION_MODE_SINGLE) {
				listUIObject.addProperty("selectionType", "single");
			}
		}

		// Sort settings apply only to UIListWrapper data that reports sortable field names. The
		// list sent to the client holds each name twice, with and without a leading underscore;
		// for example ["name"] becomes ["_name","name"]. The sort branch of performAction strips
		// that underscore again.
		if (listWrapperProperties.isCanSort()) {
			if (UIListWrapper.class.isAssignableFrom(wrapper.getClass())) {
				UIListWrapperData listData = ((UIListWrapper) wrapper).getData();
				if (listData.isSortableFieldNames()) {
					listUIObject.addProperty("sortField", listData.getSortFieldNumber());
					listUIObject.addProperty("sortDirection", listData.isSortAscending() ? "ascending"
							: "descending");
					listUIObject.addProperty("showSortArrow", "field");
					listUIObject.addMethod("headerClick", "IscHelper.listHeaderClick");
					List<String> sortableFieldNames = new ArrayList<String>();
					for (String sortableFieldName : listData.getSortableFieldNames()) {
						sortableFieldNames.add("_" + sortableFieldName);
					}
					sortableFieldNames.addAll(listData.getSortableFieldNames());
					listUIObject.addProperty("sortableFieldNames", sortableFieldNames);
					listUIObject.addProperty("showSortArrow", "field");
					// Client sorting is used only for single-page lists without server sorting.
					// Paged or server-sorted lists send their sort through
					// IscHelper.listServerSort.
					if (!((UIListWrapper) wrapper).isMultiple()
							&& !((UIListWrapper) wrapper).getProperties().isServerSorting()) {
						listUIObject.addProperty("clientSorting", true);
					} else {
						listUIObject.addProperty("clientSorting", false);
						listUIObject.addMethod("sort", "IscHelper.listServerSort");
					}
				}
			}
		}

		// The wrapper is cast without a type check here, so this step needs a UIListWrapper even
		// when the sort block above was skipped.
		UIWrapper gridExpansionWrapper = ((UIListWrapper) wrapper).getData().getGridExpansionWrapper();
		if (gridExpansionWrapper != null) {
			IIscSerializableUIComponent gridExpansionUIObject = ((IscUIProvider) gridExpansionWrapper
					.getUIProvider()).getSerializableUIComponent();
			listUIObject.addObject("expansionObject", gridExpansionUIObject);
			listUIObject.addProperty("expansionObjectName", gridExpansionWrapper.getName());
		}

		// The context menu's own component is embedded in the grid with the grid's ID as its
		// parent. The rowContextClick handler shows it for the clicked row and returns false,
		// which stops the grid's default context-click handling.
		UIMenuWrapper menu = getMenu();
		if (menu != null) {
			IscUIObject contextMenu = (IscUIObject) ((IscUIMenuProvider) menu.getUIProvider())
					.getSerializableUIComponent();
			contextMenu.addProperty("parent", listUIObject.getID());
			listUIObject.addObject("contextMenu", contextMenu);
			listUIObject.addMethod("rowContextClick", "function(record, rowNum) {"
					+ menu.getName() + ".showGridContextMenu(record, rowNum);return false;}");
		}

		// A double-click on a record submits the wrapper's form with the default action code and
		// the record's id.
		String defaultActionCode = ((UIListWrapperProperties) wrapper.getProperties())
				.getDefaultAction();
		if (defaultActionCode != null) {
			listUIObject.addMethod("recordDoubleClick",
							"function(viewer, record, recordNum, field, fieldNum, value, rawValue) { IscHelper.formSubmit('"
									+ wrapper.getName() + "', 'action', '"
									+ defaultActionCode
									+ "', 'id', record.id);}");
		}
		
		// This may add a second getCellCSSText after the custom one added above, under the same
		// method name.
		processCssAdditions(((UIListWrapperProperties) wrapper.getProperties()), listUIObject);

		// initialCriteria makes each fetch carry _ui_wrapper_ and action "refresh", which the
		// refresh branch of performAction answers. The update binding posts the parameters with
		// action "save". HTTP caching is disabled so every fetch reaches the server.
		if (listWrapperProperties.isFetchDataFromServer()) {
			listUIObject
					.addObject("initialCriteria", "{_ui_wrapper_: '" + wrapper.getFullName()
							+ "', action: 'refresh'}");
			IscUIObject listDataSourceUIObject = new IscUIObject("RestDataSource", wrapper.getName()
					+ "_list_dataSource");
			listUIObject.addObject("dataSource", listDataSourceUIObject);
			listDataSourceUIObject.addProperty("showPrompt", false);
			listDataSourceUIObject.addProperty("preventHTTPCaching", true);
			listDataSourceUIObject.addProperty("sendMetaData", true);
			listDataSourceUIObject.addProperty("fetchDataURL", "ajax");
			listDataSourceUIObject.addProperty("updateDataURL", "ajax");

			IscUIObject operationBindingUpdateUIObject = new IscUIObject();
			operationBindingUpdateUIObject.addProperty("operationType", "update");
			operationBindingUpdateUIObject.addProperty("dataProtocol", "postParams");
			operationBindingUpdateUIObject.addObject("defaultParams", "{_ui_wrapper_: '" + wrapper.getFullName()
					+ "', action: 'save'}");
			listDataSourceUIObject.addObject2Array("operationBindings", operationBindingUpdateUIObject);
		}

		// The group field is looked up in the meta object's value composition. Object-typed values
		// are grouped by the underscore-prefixed field name, the same naming used for sortable
		// fields.
		if (listWrapperProperties.getGroupByField() != null) {
			UcValue groupByField = ((UcValueComposition) getMetaObject().getValue())
					.getValueByValueTypeName(listWrapperProperties.getGroupByField());
			if (groupByField.getValueType().getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_OBJECT) {
				listUIObject.addProperty("groupByField", "_"
						+ listWrapperProperties.getGroupByField());
			} else {
				listUIObject.addProperty("groupByField", listWrapperProperties.getGroupByField());
			}
			if (UIAdditions.getCurrentUIAdditions().getListSettings().getListGroupNodeStyle() != null) {
				listUIObject.addProperty("groupNodeStyle", UIAdditions.getCurrentUIAdditions()
						.getListSettings().getListGroupNodeStyle());
			}

			// The group-open setting must be non-null when a group field is set. "all" or "none"
			// is passed through as is; any other value is treated as group values separated by
			// "###" and emitted as a JavaScript array literal. The "helper2" action in
			// performAction rewrites this setting.
			if (listWrapperProperties.getGroupStartOpen().equals("all")
					|| listWrapperProperties.getGroupStartOpen().equals("none")) {
				listUIObject.addProperty("groupStartOpen", listWrapperProperties.getGroupStartOpen());
			} else {
				listUIObject.addMethod("groupStartOpen",
						toJsStringArray(listWrapperProperties.getGroupStartOpen()));
			}
			listUIObject.addMethod("rowClick", "IscHelper.groupedListRowClick");
		}

		UIListWrapper listWrapper = (UIListWrapper) wrapper;
		Map<String, String> formatCellValueFunctions = getFormatCellFunctions(listWrapper.getProperties());

		// This call resolves getMetaObject(), which also fills the metaObject field that is read
		// directly a few lines below.
		IscUcObjectMarshaller metaObjectMarshaller = getObjectMarshallerMeta();
		metaObjectMarshaller.getProperties().setReadOnly(!listWrapper.getProperties().isEditable());
		metaObjectMarshaller.getProperties().setFieldWidths(listWrapper.getProperties().getFieldWidths());
		metaObjectMarshaller.getProperties().setFormatCellValueFunctions(formatCellValueFunctions);
		metaObjectMarshaller.getProperties().setListRowEditable(listWrapper.getProperties().isEditable());
		metaObjectMarshaller.getProperties().setReadOnlyFieldNames(
				listWrapper.getProperties().getReadOnlyFieldNames());
		metaObjectMarshaller.getProperties().setSkipMissingFieldNames(
				listWrapper.getProperties().isSkipMissingFieldNames());
		metaObjectMarshaller.getProperties().setDependantListFieldNames(
				listWrapper.getProperties().getDependantListFieldNames());
		metaObjectMarshaller.getProperties().setVerticalFieldNames(
				listWrapper.getProperties().getVerticalFieldNames());
		metaObjectMarshaller.getProperties().setCustomFormatCellValueFieldNames(
				listWrapper.getProperties().getCustomFormatCellValueFieldNames());
		metaObjectMarshaller.getProperties().setHandleReadonlyBoolean(true);
		// Header sort arrows in the field metadata are enabled only for multi-page lists that
		// allow sorting and have sortable field names; the marshaller in getObjectMarshaller uses
		// the same rule.
		metaObjectMarshaller.getProperties().setCanSort(
				listWrapper.getData().isSortableFieldNames()
						&& listWrapper.getProperties().isCanSort() && listWrapper.isMultiple());

		metaObjectMarshaller.getProperties().setMetaObject(metaObject);

		if (listWrapperProperties.getEditableListFieldChangedJSMethod() != null) {
			metaObjectMarshaller.getProperties().setEditableListFieldChangedJSMethod(
					listWrapperProperties.getEditableListFieldChangedJSMethod());
		}
		// A text area cell height of 0 means unset and leaves the marshaller's default in place.
		if (listWrapperProperties.getTextAreaCellHeight() != 0) {
			metaObjectMarshaller.getProperties().setTextAreaHeight(
					listWrapperProperties.getTextAreaCellHeight());
		}

		// Field descriptors are written into the data source created above, so this step must
		// follow the data source setup.
		marshallFieldsMeta(listWrapperProperties.getFieldNames(), metaObjectMarshaller, listUIObject);
		// For switch fields, the helpers take over editor type, formatting and parsing. A custom
		// formatCellValue wins over the helper. When a custom canEditCell exists, the helper is
		// registered as switchedFieldCanEditCell instead so the custom one stays. The parse helper
		// is added only when no custom parser was set.
		if (metaObjectMarshaller.getProperties().isSwitchFieldsExist()) {
			listUIObject.addMethod("getEditorType", "IscHelper.switchedFieldGetEditorType");
			if (listWrapperProperties.getFormatCellValueJSMethod() != null) {
				listUIObject.addMethod("formatCellValue",
						listWrapperProperties.getFormatCellValueJSMethod());
			} else {
				listUIObject.addMethod("formatCellValue",
						"IscHelper.switchedFieldFormatCellValue");
			}
			listUIObject.addMethod("formatEditorValue", "IscHelper.switchedFieldFormatEditorValue");
			if (listWrapperProperties.getCanEditCellJSMethod() == null) {
				listUIObject.addMethod("canEditCell", "IscHelper.switchedFieldCanEditCell");
			} else {
				listUIObject.addMethod("switchedFieldCanEditCell",
						"IscHelper.switchedFieldCanEditCell");
			}
			if (listWrapperProperties.getParseEditorValueJSMethod() == null) {
				listUIObject.addMethod("parseEditorValue", "IscHelper.switchedFieldParseEditorValue");
			}
		}

		// Each header span with at least one field becomes a JavaScript object literal. Double
		// quotes in the caption are escaped, and field names are translated through the
		// marshaller's name mappings, so spans must name fields that the marshaller produced. The
		// LinkedHashSet drops duplicate mapped names and keeps their order. For example, caption
		// Address with fields city and street gives {title: "Address", fields: ["<mapped
		// city>","<mapped street>"]}.
		if (listWrapperProperties.isHeaderSpans()) {
			for (String headerSpanCaption : listWrapperProperties.getHeaderSpans().keySet()) {
				UIListHeaderSpan headerSpan = listWrapperProperties.getHeaderSpans().get(headerSpanCaption);
				if (!headerSpan.getFieldNames().isEmpty()) {
					StringBuilder headerSpanUIObject = new StringBuilder();
					headerSpanUIObject.append("{title: \"" + headerSpanCaption.replaceAll("\"", "\\\\\"") + "\"");
					if (headerSpan.getHeight() != null) {
						headerSpanUIObject.append(", height: \"" + headerSpan.getHeight() + "\"");
					}
					Set<String> fieldNames = new LinkedHashSet<String>(headerSpan.getFieldNames().size());
					for (String fieldName : headerSpan.getFieldNames()) {
						fieldNames.add(metaObjectMarshaller.getFieldNameMappings().get(fieldName));
					}
					headerSpanUIObject.append(", fields: [\""
							+ TextUtils.stringCollection2String(fieldNames, "\",\"") + "\"]");
					headerSpanUIObject.append("}");
					listUIObject.addObject2Array("headerSpans", headerSpanUIObject.toString());
				}
			}
		}
		// The superclass display runs last, after the whole component tree is built.
		super.display();
	}

	@Override
	protected String getActionClickMethod(String formId, Action action) {
		// For the print action, the handler saves the parent's state first when it supports
		// saveState and opens printUrl in a bare window from the callback; otherwise it opens the
		// window directly. The "&random=" suffix is appended with an ampersand, so printUrl is
		// expected to already hold a query string. The timestamp is taken when the handler text is
		// generated, not when the button is clicked.
		if ("print".equals(action.getCode())) {
			return "function() {\n"
					+ "\tif (this.parentName && eval(this.parentName).saveState) {\n"
					+ "\t\teval(this.parentName).saveState(null, function() {"
					+ "window.open('"
				+ wrapper.getProperties().getAdditionalDescriptionItem("printUrl") + "&random=" + System.currentTimeMillis()
						+ "', '', 'location=0,menubar=0,resizable=0,status=0,titlebar=0,toolbar=0,scrollbars=1'); return;});"
						+ "\t} else {\n"
						+ "\t\twindow.open('"
					+ wrapper.getProperties().getAdditionalDescriptionItem("printUrl") + "&random=" + System.currentTimeMillis()
						+ "', '', 'location=0,menubar=0,resizable=0,status=0,titlebar=0,toolbar=0,scrollbars=1'); return;"
						+ "\t}\n" + "}";
		}
		return super.getActionClickMethod(formId, action);
	}

	/**
	 * Creates the ListGrid, named after the wrapper so it can be addressed by that name on the
	 * client. It appends the grid to the VLayout and records its name under "list". Only one
	 * saveState helper is chosen, in priority order: selection, editable, reorder, custom
	 * pre-submit. An editable list with selection therefore gets the selection helper, and a list
	 * with none of these gets no saveState.
	 */
	protected IscUIObject createDataUIObject() throws SOZException {
		String listVar = wrapper.getName();

		UIListWrapper listWrapper = (UIListWrapper) wrapper;

		IscUIObject listUIObject = new IscUIObject("ListGrid", listVar);
		listUIObject.addProperty("height", "100%");
		// addCommonProperties sets height to "*" after the "100%" set just above.
		addCommonProperties(listUIObject, listWrapper.getProperties());

		getUIObject().addObject2Array("members", listUIObject);
		getUIObject().addProperty("list", listVar);

		listUIObject.addMethod("dataArrived", "IscHelper.listDataArrived");

		if (listWrapper.getProperties().getSelectionMode() != Constants.LIST_SELECTION_MODE_NO) {
			listUIObject.addMethod("saveState", "IscHelper.selectionListSaveState");
		} else if (listWrapper.getProperties().isEditable()) {
			listUIObject.addMethod("saveState", "IscHelper.editableListSaveState");
		} else if (listWrapper.getProperties().getRecordsReorderMode() != Constants.LIST_RECORDS_REORDER_MODE_NO) {
			listUIObject.addMethod("saveState", "IscHelper.sortListSaveState");
		} else if (listWrapper.getProperties().getCustomPreSumbitJSMethod() != null) {
			listUIObject.addMethod("saveState", listWrapper.getProperties().getCustomPreSumbitJSMethod());
		}
		// Reordering without reparenting embeds a warning dialog that is built but not shown
		// automatically and is meant to be shown once; the text itself is fixed here.
		if (listWrapper.getProperties().getRecordsReorderMode() == Constants.LIST_RECORDS_REORDER_MODE_WITHOUT_REPARENT) {
			UIDialogWrapper dialogWrapper = UIController
					.createInfoMessageDialog(
							wrapper.getName() + "treeGridReparentWarning",
							"Предупреждение",
							"ВНИМАНИЕ: Допускается упорядочивать элементы только в пределах текущего родительского элемента",
							new String[] {"cancel"});
			dialogWrapper.getProperties().setAutoShow(false);
			dialogWrapper.getProperties().setOneTime(true);
			dialogWrapper.obtainUIProvider(IscUIProviderFactory.getProviderFactory());
			listUIObject.addObject("treeGridReparentWarning",
					((IscUIProvider) dialogWrapper.getUIProvider()).getSerializableUIComponent());
		}
		// Ids selected earlier are passed to the client so the selection can be restored when the
		// grid is drawn.
		if (listWrapper.getData().isSelectedRecordIds()) {
			listUIObject.addProperty("selectedRecordIds", listWrapper.getData().getSelectedRecordIds());
		}
		// Custom properties registered under the "list" key are copied onto the grid after all
		// built-in properties.
		if (wrapper.getProperties().isCustomProperties("list")) {
			Map<String, Object> listCustomProperties = wrapper.getProperties().getCustomProperties("list");
			for(String key : listCustomProperties.keySet()) {
				listUIObject.addProperty(key, listCustomProperties.get(key));
			}
		}
		return listUIObject;
	}

	/**
	 * Applies the grid settings shared by lists built through this provider. A header height of
	 * null and a cell height of 0 mean unset and are skipped. Reordering enables record drag and
	 * drop within the grid and attaches the optional onRecordDrop handler.
	 */
	protected void addCommonProperties(IscUIObject uiObject, UIListWrapperProperties properties) {
		uiObject.addProperty("canSort", properties.isCanSort());
		uiObject.addProperty("autoFetchData", true);

		uiObject.addProperty("width", "100%");
		uiObject.addProperty("height", "*");

		if (properties.getHeaderHeight() != null) {
			uiObject.addProperty("headerHeight", properties.getHeaderHeight());
		}

		if (properties.getCellHeight() != 0) {
			uiObject.addProperty("cellHeight", properties.getCellHeight());
		}

		uiObject.addProperty("alternateRecordStyles", true);
		uiObject.addProperty("wrapCells", true);
		uiObject.addProperty("fixedRecordHeights", false);
		uiObject.addProperty("showHeaderContextMenu", false);

		uiObject.addProperty("showHeader", properties.isShowHeader());

		uiObject.addProperty("showEmptyMessage", false);

		if (properties.getRecordsReorderMode() != Constants.LIST_RECORDS_REORDER_MODE_NO) {
			uiObject.addProperty("canReorderRecords", true);
			uiObject.addProperty("dragDataAction", "none");
			uiObject.addProperty("dragTrackerMode", "none");
			uiObject.addProperty("canAcceptDroppedRecords", true);

			if (properties.getOnRecordDropJSMethod() != null) {
				uiObject.addMethod("onRecordDrop", properties.getOnRecordDropJSMethod());
			}
		}

		// Discard confirmation is turned off for reorderable or grouped lists; display() also
		// turns it off for every list.
		if (properties.getRecordsReorderMode() != Constants.LIST_RECORDS_REORDER_MODE_NO
				|| properties.getGroupByField() != null) {
			uiObject.addProperty("confirmDiscardEdits", false);
		}
	}

	/**
	 * Container type passed to the marshaller for both field metadata and record data; subclasses
	 * may return another type.
	 */
	protected String getDataContainerType() {
		return "grid";
	}

	/**
	 * Total record count reported by the wrapper data, shown in the toolbar counter and in the
	 * "helper1" response.
	 */
	protected int getRecordsAmount() {
		return ((UIListWrapper) wrapper).getData().getRecordsAmount();
	}
	
	/**
	 * Count of records the client can see; the refresh response reports it as totalRows and skips
	 * marshalling records when it is 0.
	 */
	protected int getShownRecordsAmount() {
		return ((UIListWrapper) wrapper).getData().getShownRecordsAmount();
	}

	/**
	 * Writes field descriptors into the data source's "fields" array. For expandable records, the
	 * first descriptor is moved out: its string form is embedded as the return value of
	 * getExpansionField and it is removed from the regular fields. This step needs at least one
	 * field.
	 */
	protected void marshallFieldsMeta(Collection<String> fieldNames,
			IscUcObjectMarshaller metaObjectMarshaller, IscUIObject listUIObject) throws SOZException {
		metaObjectMarshaller.marshallFieldsMeta(fieldNames, getDataContainerType(), "fields",
				(IscUIObject) listUIObject.getObject("dataSource"), wrapper.getFullName(),
				wrapper.getName(), ((UIListWrapper) wrapper).getProperties().isRowActions(),
				((UIListWrapper) wrapper).getProperties().getRowActionsColWidth());
		if (((UIListWrapper) wrapper).getProperties().isCanExpandRecords()) {
			IscUIObject dataSourceUIObject = (IscUIObject) listUIObject.getObject("dataSource");
			List<Object> fields = dataSourceUIObject.getObjectArray("fields");
			// the first field becomes the expansion field and is removed from the regular fields
			listUIObject.addMethod("getExpansionField", "function() {var field = " + fields.get(0)
					+ "; return field;}");
			fields.remove(0);
		}
	}

	/**
	 * Hook for the context menu; the default takes it from the list wrapper.
	 */
	protected UIMenuWrapper getMenu() {
		return ((UIListWrapper) wrapper).getMenu();
	}

	/**
	 * Builds a getCellCSSText function from a map of field name to (field value to CSS text).
	 * Values of one field form an if/else chain, while different fields get separate chains, so
	 * CSS from several fields is concatenated. For example, {status: {"A": "color:red;"}} yields
	 * if (record.status == "A") {cssAddition += "color:red;";} return cssAddition;.
	 */
	private void processCssAdditions(UIListWrapperProperties properties, IscUIObject listUIObject) {
		if (properties.isCssAdditions()) {
			StringBuilder getCellCSSTextFunction = new StringBuilder("function (record) {var cssAddition = \"\";");
			Map<String, Map<String, String>> cssAdditions = properties.getCssAdditions();
			for(String fieldName : cssAdditions.keySet()) {
				Map<String, String> fieldCssAddition = cssAdditions.get(fieldName);
				boolean firstAdded = false;
				for (String fieldValue : fieldCssAddition.keySet()) {
					if (firstAdded) {
						getCellCSSTextFunction.append(" else ");
					} else {
						firstAdded = true;
					}
					getCellCSSTextFunction.append("if (record." + fieldName + " == \"" + fieldValue + "\") {");
					getCellCSSTextFunction.append("cssAddition += \"" + fieldCssAddition.get(fieldValue) + "\";");
					getCellCSSTextFunction.append("}");
				}
			}
			getCellCSSTextFunction.append("return cssAddition;}");
			listUIObject.addMethod("getCellCSSText", getCellCSSTextFunction.toString());
		}
	}

	private static String toJsStringArray(String values) {
		StringBuilder result = new StringBuilder("[");
		String[] items = values.split("###", -1);
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				result.append(',');
			}
			result.append('\'');
			for (char c : items[i].toCharArray()) {
				switch (c) {
				case '\\': result.append("\\\\"); break;
				case '\'': result.append("\\'"); break;
				case '"': result.append("\\\""); break;
				case '\n': result.append("\\n"); break;
				case '\r': result.append("\\r"); break;
				case '<': result.append("\\u003c"); break;
				case '>': result.append("\\u003e"); break;
				case '\u2028': result.append("\\u2028"); break;
				case '\u2029': result.append("\\u2029"); break;
				default: result.append(c);
				}
			}
			result.append('\'');
		}
		return result.append(']').toString();
	}

	/**
	 * Returns a map from field name to a JavaScript formatCellValue function, or null when neither
	 * field images nor suffixes are configured. With images, fields come from the image map plus
	 * the suffix map, so a field in both is processed twice and the second put stores the same
	 * text again.
	 */
	private Map<String, String> getFormatCellFunctions(UIListWrapperProperties properties) {
		Map<String, String> formatCellValueFunctions = null;
		Map<String, String> fieldSuffixes = properties.getFieldSuffixes();
		if (properties.isFieldImages()) {
			formatCellValueFunctions = new HashMap<String, String>();
			Map<String, Map<String, String>> fieldImages = properties.getFieldImages();
			List<String> fieldNames = new ArrayList<String>(fieldImages.keySet());
			if (properties.isFieldSuffixes()) {
				fieldNames.addAll(fieldSuffixes.keySet());
			}
			for (String fieldName : fieldNames) {
				StringBuilder formatCellValueFunction = new StringBuilder(
						"function (value, record) {");
				Map<String, String> fieldImage = fieldImages.get(fieldName);
				String fieldSuffix = properties.isFieldSuffixes() ? fieldSuffixes.get(fieldName) : null;
				// For an image field, each value gets a branch returning an img tag, the value and
				// the suffix, and other values fall through to value plus suffix. For example,
				// state with {"1": "ok.png"} and suffix " pcs" returns the image before "1 pcs"
				// when state is 1, the value plus " pcs" otherwise, and '' for undefined values.
				if (fieldImage != null) {
					boolean firstAdded = false;
					for (String fieldValue : fieldImage.keySet()) {
						if (firstAdded) {
							formatCellValueFunction.append(" else ");
						} else {
							firstAdded = true;
						}
						formatCellValueFunction.append("if (record." + fieldName + " == \""
								+ fieldValue + "\") {");
						formatCellValueFunction.append("return \""
								+ "<img src=\\\"" + fieldImage.get(fieldValue)
								+ "\\\" />&nbsp;\" + value + '"
								+ (fieldSuffix != null ? fieldSuffix : "") + "';");
						formatCellValueFunction.append("}");
					}
					formatCellValueFunction.append(" else {return value != undefined ? value + '"
							+ (fieldSuffix != null ? fieldSuffix : "") + "' : '';}");
				} else if (fieldSuffix != null) {
					formatCellValueFunction.append("return value != undefined ? value + '"
							+ (fieldSuffix != null ? fieldSuffix : "") + "' : '';");
				}
				formatCellValueFunction.append("}");
				formatCellValueFunctions.put(fieldName, formatCellValueFunction.toString());
			}
		} else if (properties.isFieldSuffixes()) {
			formatCellValueFunctions = new HashMap<String, String>();
			for (String fieldName : properties.getFieldSuffixes().keySet()) {
				String fieldSuffix = fieldSuffixes.get(fieldName);
				StringBuilder formatCellValueFunction = new StringBuilder(
						"function (value, record) {");
				formatCellValueFunction.append("return value != undefined ? value + '"
						+ fieldSuffix + "' : '';");
				formatCellValueFunction.append("}");
				formatCellValueFunctions.put(fieldName, formatCellValueFunction.toString());
			}
		}
		return formatCellValueFunctions;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		// Dispatch order: an upload operation with attached files, then deleteFile, then the
		// action name. A request with none of these gets a null response.
		String operationType = request.get("_operationType");
		// An upload finds the record by recordId and its file value by valueTypeId, then stores
		// the "itemFile" content. File.getName drops any directory part and the extension is taken
		// after the last dot, so docs/report.final.pdf gives the name report.final.pdf and the
		// extension pdf. A name without a dot leaves the old extension unchanged.
		if (operationType != null && operationType.equals("upload")
				&& !request.getFileParameters().isEmpty()) {
			UIListWrapper listWrapper = (UIListWrapper) wrapper;
			String valueTypeId = request.get("valueTypeId");
			String objectId = request.get("recordId");
			UcObject dataObject = listWrapper.getData().getObject(objectId);
			UcValueFile valueFile = (UcValueFile) ((UcValueComposition) dataObject.getValue())
					.getValueByValueTypeId(valueTypeId);
			FileParameter fileParameter = request.getFileParameters().get(
					"itemFile");
			File file = new File(fileParameter.getFileName());
			valueFile.setData(fileParameter.getFileContent());
			valueFile.setFileName(file.getName());
			valueFile.setFileType(null);
			valueFile.setUsage(com.fennoria.lib.ucatalog.common.Constants.FILEVALUE_USAGE_VALUEFILE);
			if (file.getName().indexOf('.') != -1) {
				valueFile.setFileExtension(file.getName().substring(
						file.getName().lastIndexOf('.') + 1));
			}
			// When the value type asks for a reload after change, the request is reissued as a
			// "refresh" through the wrapper's event manager.
			if (valueFile.getValueType().getUIExtension().isReloadFormAfterChange()) {
				request.put("action", "refresh");
				listWrapper.getEventManager().executeAction(request);
			}
			return new SOZResponse();
		} else if (operationType != null && operationType.equals("deleteFile")) {
			UIListWrapper listWrapper = (UIListWrapper) wrapper;
			String valueTypeId = request.get("valueTypeId");
			String objectId = request.get("recordId");
			UcObject dataObject = listWrapper.getData().getObject(objectId);
			UcValueFile valueFile = (UcValueFile) ((UcValueComposition) dataObject.getValue())
					.getValueByValueTypeId(valueTypeId);
			valueFile.setData(null);
			valueFile.setFileName(null);
			valueFile.setFileExtension(null);
			valueFile.setFileType(null);
			if (valueFile.getValueType().getUIExtension().isReloadFormAfterChange()) {
				request.put("action", "refresh");
				listWrapper.getEventManager().executeAction(request);
			}
			return new SOZResponse();
		} else if (request.getAction() != null) {
			// The event manager runs before the fetch only when both the flag and a manager are
			// present. Records are marshalled only when at least one is shown, and the total is
			// prefixed as a totalRows element, so an empty list answers <totalRows>0</totalRows>.
			if (request.getAction().equals("refresh")) {
				UIListWrapper listWrapper = ((UIListWrapper) wrapper);
				if (listWrapper.getProperties().isRefreshWrapperBeforeDataFetch()
						&& listWrapper.getEventManager() != null) {
					listWrapper.getEventManager().executeAction(request);
				}
				String ajaxResponse;
				if (getShownRecordsAmount() > 0) {
					IscUcObjectMarshaller objectMarshaller = getObjectMarshaller();
					// The HTML form ID combines the wrapper's class simple name and full name, for
					// example form_MyList_orders.list.
					String formId = "form_" + wrapper.getClass().getSimpleName() + "_"
							+ wrapper.getFullName();
					objectMarshaller.getProperties().setHtmlFormId(formId);

					Object listData = UIListWrapper.class.isAssignableFrom(wrapper.getClass()) ? ((UIListWrapper) wrapper)
							.getData() : ((UITreeWrapper) wrapper).getData();
					// Stored selections are sent only when the list is in a selecting mode and the
					// data holds selected ids.
					if (((UIListWrapperProperties) wrapper.getProperties()).getSelectionMode() != Constants.LIST_SELECTION_MODE_NO
							&& ((UIListWrapperData) listData).isSelectedRecordIds()) {
						objectMarshaller.getProperties().setSelectedRecordIds(
								((UIListWrapperData) listData).getSelectedRecordIds());
					}

					ajaxResponse = objectMarshaller
							.marshallObjects2REST(
									((UIListWrapperProperties) wrapper.getProperties())
											.getDataSetFieldNames(), getDataContainerType(), wrapper
											.getFullName(), null, wrapper.getName() + "VLayout");
				} else {
					ajaxResponse = "";
				}
				ajaxResponse = "<totalRows>" + getShownRecordsAmount() + "</totalRows>"
						+ ajaxResponse;

				SOZResponse response = new SOZResponse();
				response.put("ajaxResponse", ajaxResponse);
				return response;
			} else if (request.getAction().equals("firstpage")
					|| request.getAction().equals("lastpage")
					|| request.getAction().equals("nextpage")
					|| request.getAction().equals("previouspage")
					|| request.getAction().equals("changepage")) {
				// Page indexes are zero-based. firstpage keeps 0, lastpage takes pages-1, nextpage
				// stops at the last page, previouspage stops at 0, and changepage parses "page",
				// so a non-numeric value throws NumberFormatException. The data is reloaded as a
				// non-UI "loadobjects" action only when the index is not negative and differs from
				// the current page. With 5 pages on page 4, nextpage keeps 4 and reloads nothing;
				// lastpage with 0 pages gives -1 and is skipped.
				UINavigationListWrapperData listWrapperData = (UINavigationListWrapperData) ((UIListWrapper) wrapper)
						.getData();
				int pageIndex = 0;
				if (request.getAction().equals("lastpage")) {
					pageIndex = listWrapperData.getPagesAmount() - 1;
				} else if (request.getAction().equals("nextpage")) {
					pageIndex = listWrapperData.getPagesAmount() > listWrapperData
							.getCurrentPage() + 1 ? listWrapperData
							.getCurrentPage() + 1 : listWrapperData.getCurrentPage();
				} else if (request.getAction().equals("previouspage")) {
					pageIndex = listWrapperData.getCurrentPage() > 0 ? listWrapperData.getCurrentPage() - 1 : 0;
				} else if (request.getAction().equals("changepage")) {
					pageIndex = Integer.parseInt(request.get("page"));
				}
				if (pageIndex > -1 && pageIndex != listWrapperData.getCurrentPage()) {
					listWrapperData.setCurrentPage(pageIndex);
					request.setUi(false);
					request.put("action", "loadobjects");
					wrapper.performAction(request);
				}
				return new SOZResponse();
			} else if (request.getAction().equals("save")) {
				// parameter names have the form fieldName___recordId
				Map<String, Map<String, String>> objectValues = new HashMap<String, Map<String, String>>();
				for (String paramName : request.keySet()) {
					int delimeterIndex = paramName.indexOf("___");
					if (delimeterIndex != -1) {
						String id = paramName.substring(delimeterIndex + 3);
						String fieldName = paramName.substring(0, delimeterIndex);
						String fieldValue = request.get(paramName);
						if (!objectValues.containsKey(id)) {
							objectValues.put(id, new HashMap<String, String>());
						}
						objectValues.get(id).put(fieldName, fieldValue);
					}
				}
				Object listData = UIListWrapper.class.isAssignableFrom(wrapper.getClass()) ? ((UIListWrapper) wrapper)
						.getData() : ((UITreeWrapper) wrapper).getData();
				for (String id : objectValues.keySet()) {
					UcObject object = ((UIListWrapperData) listData).getObject(id);
					if (object != null) {
						BusinessDataHandler.getValueFromMap(object.getValue(),
								objectValues.get(id), true, true, null);
					}
				}
				return new SOZResponse();
			} else if (request.getAction().equals("helper1")) {
				String ajaxResponse = "<recordsAmount>" + getRecordsAmount() + "</recordsAmount>";
				if (UIListWrapper.class.isAssignableFrom(wrapper.getClass())
						&& ((UIListWrapper) wrapper).isMultiple()) {
					UINavigationListWrapperData navigationListData = (UINavigationListWrapperData) ((UIListWrapper) wrapper)
							.getData();
					ajaxResponse = "<pageAmount>" + navigationListData.getPagesAmount()
							+ "</pageAmount>" + ajaxResponse;
				}

				// The reload flag is reported once and then cleared, so later calls do not ask
				// again.
				if (wrapper.getProperties().isReloadPage()) {
					ajaxResponse = "<reloadPage>true</reloadPage>" + ajaxResponse;
					wrapper.getProperties().setReloadPage(false);
				}

				UIListWrapperProperties listWrapperProperties = (UIListWrapperProperties) wrapper
						.getProperties();
				// The scroll row is the position of the requested id among all objects, or among
				// the navigation data's objectIds for paged lists; an id that is not found gives
				// -1 and no element is added.
				if (listWrapperProperties.getScrollToRecordId() != null) {
					int scrollToRowNum;
					UIListWrapperData listWrapperData = ((UIListWrapper) wrapper).getData();
					if (!(listWrapperData instanceof UINavigationListWrapperData)) {
						List<UcObject> objects = listWrapperData.getObjects();
						List<String> objectIds = new ArrayList<String>(BusinessDataHandler.getObjectIds(objects));
						scrollToRowNum = objectIds.indexOf(listWrapperProperties
								.getScrollToRecordId());
					} else {
						UINavigationListWrapperData navigationListData = (UINavigationListWrapperData) listWrapperData;
						scrollToRowNum = navigationListData.getObjectIds().indexOf(
								listWrapperProperties.getScrollToRecordId());
					}
					if (scrollToRowNum != -1) {
						ajaxResponse = "<scrollToRowNum>" + scrollToRowNum + "</scrollToRowNum>"
								+ ajaxResponse;
					}
				}
				SOZResponse response = new SOZResponse();
				response.put("ajaxResponse", ajaxResponse);
				return response;
			} else if (request.getAction().equals("helper2")) {
				String groupedValue = request.get("groupedValue");
				if (groupedValue == null || "null".equals(groupedValue)) {
					groupedValue = "none";
				}
				UIListWrapperProperties listWrapperProperties = (UIListWrapperProperties) wrapper
						.getProperties();
				listWrapperProperties.setGroupStartOpen(groupedValue);
				SOZResponse response = new SOZResponse();
				response.put("ajaxResponse", "");
				return response;
			} else if (request.getAction().equals("select")) {
				String selectedRecordIdsStr = request.get("selectedRecordIds");
				Set<String> selectedRecordIds = new LinkedHashSet<String>();
				if (selectedRecordIdsStr != null) {
					StringTokenizer selectedRecordIdsTokenizer = new StringTokenizer(
							selectedRecordIdsStr, ",");
					while (selectedRecordIdsTokenizer.hasMoreTokens()) {
						selectedRecordIds.add(selectedRecordIdsTokenizer.nextToken());
					}
				}
				if (!UITreeWrapper.class.isAssignableFrom(wrapper.getClass())
						&& ((UIListWrapper) wrapper).isMultiple()) {
					UINavigationListWrapperData listWrapperData = (UINavigationListWrapperData) ((UIListWrapper) wrapper)
							.getData();
					Set<String> originalSelectedRecordIds = listWrapperData.getSelectedRecordIds();
					if ((originalSelectedRecordIds != null && !originalSelectedRecordIds.isEmpty())
							|| !selectedRecordIds.isEmpty()) {
						if (originalSelectedRecordIds == null) {
							listWrapperData.setSelectedRecordIds(selectedRecordIds);
						} else {
							List<String> currentPageObjectIds = listWrapperData
									.getCurrentPageObjectIds();
							for (String objectId : currentPageObjectIds) {
								if (selectedRecordIds.contains(objectId)
										&& !originalSelectedRecordIds.contains(objectId)) {
									originalSelectedRecordIds.add(objectId);
								} else if (!selectedRecordIds.contains(objectId)
										&& originalSelectedRecordIds.contains(objectId)) {
									originalSelectedRecordIds.remove(objectId);
								}
							}
						}
					}
				} else {
					((UITreeWrapper.class.isAssignableFrom(wrapper.getClass()) ? ((UITreeWrapper) wrapper)
							.getData() : ((UIListWrapper) wrapper).getData()))
							.setSelectedRecordIds(selectedRecordIds);
				}
				return new SOZResponse();
			} else if (request.getAction().equals("sort")) {
				if (request.get("indexes") != null) {
					System.out.println("indexes");
					return new SOZResponse();
				}
				// A leading underscore is stripped from the sort field name, so _name is stored as
				// name, matching the doubled names sent by display(). A missing sortFieldNumber
				// makes parseInt throw, and the sort is then delegated to the event manager if one
				// exists.
				String sortValueTypeName = request.get("sortValueTypeName");
				int sortFieldNumber = Integer.parseInt(request.get("sortFieldNumber"));
				boolean sortAscending = Boolean
						.parseBoolean(request.get("sortAscending"));
				UIListWrapper listWrapper = (UIListWrapper) wrapper;
				Object listData = UIListWrapper.class.isAssignableFrom(wrapper.getClass()) ? ((UIListWrapper) wrapper)
						.getData() : ((UITreeWrapper) wrapper).getData();
				((UIListWrapperData) listData).setSortFieldName(sortValueTypeName.indexOf('_') == 0 ? sortValueTypeName
						.substring(1) : sortValueTypeName);
				((UIListWrapperData) listData).setSortFieldNumber(sortFieldNumber);
				((UIListWrapperData) listData).setSortAscending(sortAscending);
				return listWrapper.getEventManager() != null ? listWrapper
						.getEventManager().executeAction(request) : new SOZResponse();
			} else if ("downloadFile".equals(request.getAction())) {
				SOZResponse response = new SOZResponse();
				UIListWrapper listWrapper = (UIListWrapper) wrapper;
				String valueTypeId = request.get("valueTypeId");
				String objectId = request.get("recordId");
				UcObject dataObject = listWrapper.getData().getObject(objectId);
				UcValueFile valueFile = (UcValueFile) ((UcValueComposition) dataObject
						.getValue()).getValueByValueTypeId(valueTypeId);
				response.getFileDetails().setFileId(valueFile.getId());
				response.getFileDetails().setFileName(valueFile.getFileName());
				response.getFileDetails().setFileLocation("uc_valuefile");
				response.getFileDetails().setFileMimeType(
						valueFile.getFileType() != null ? valueFile.getFileType()
								.getMimeType() : null);
				response.getFileDetails().setFileExtension(
						valueFile.getFileType() != null ? valueFile.getFileType()
								.getExtension() : valueFile.getFileExtension());
				response.getFileDetails().setFileContent(valueFile.getData());
				return response;
			} else if (wrapper.getParentWrapper() != null) {
				return wrapper.getParentWrapper().getUIProvider().performAction(request);
			} else {
				return super.performAction(request);
			}
		} else {
			return null;
		}
	}

	/**
	 * A new marshaller around the meta object is created on each call, marked as a list grid.
	 */
	protected IscUcObjectMarshaller getObjectMarshallerMeta() {
		IscUcObjectMarshaller objectMarshaller = null;
		objectMarshaller = new IscUcObjectMarshaller(getMetaObject());
		objectMarshaller.getProperties().setListGrid(true);
		return objectMarshaller;
	}

	/**
	 * The meta object is resolved in this order: the data's explicit meta object, then the first
	 * loaded object, then a new empty object of the data's object class. If creating the empty
	 * object fails, the exception is only logged at debug level and the field stays null, so the
	 * next call tries again.
	 */
	protected UcObject getMetaObject() {
		if (metaObject == null) {
			UIListWrapper listWrapper = (UIListWrapper) wrapper;
			if (listWrapper.getData().getMetaObject() != null) {
				metaObject = listWrapper.getData().getMetaObject();
			} else if (listWrapper.getData().getObjects() != null
					&& !listWrapper.getData().getObjects().isEmpty()) {
				metaObject = listWrapper.getData().getObjects().get(0);
			} else {
				try {
					metaObject = BusinessDataHandler.createEmptyObject(listWrapper.getData()
							.getObjectClass());
				} catch (UCatalogException ucexc) {
					logger.debug("создание пустого объекта не должно вызывать исключительных ситуаций поэтому данный блок не будет выполняться"
							+ ucexc.getMessage());
				}
			}
		}
		return metaObject;
	}

	protected IscUcObjectMarshaller getObjectMarshaller() {
		return getObjectMarshaller(null);
	}

	/**
	 * Marshals one given object, or all of the list's objects when null is passed. Values are
	 * read-only unless the list is editable, false booleans are shown, and the enabled and
	 * disabled filters come from the properties. The sort flag follows the same rule as in
	 * display().
	 */
	protected IscUcObjectMarshaller getObjectMarshaller(UcObject object) {
		UIListWrapper listWrapper = (UIListWrapper) wrapper;
		IscUcObjectMarshaller objectMarshaller = null;
		objectMarshaller = object != null ? new IscUcObjectMarshaller(object)
				: new IscUcObjectMarshaller(listWrapper.getData().getObjects());
		objectMarshaller.getProperties().setReadOnly(
				!((UIListWrapperProperties) wrapper.getProperties()).isEditable());
		objectMarshaller.getProperties().setReadOnlyFieldNames(
				listWrapper.getProperties().getReadOnlyFieldNames());
		objectMarshaller.getProperties().setShowFalseBoolean(true);
		objectMarshaller.getProperties().setHandleReadonlyBoolean(true);

		objectMarshaller.getProperties().setDisabledFilter(
				listWrapper.getProperties().getDisabledFilter());
		objectMarshaller.getProperties().setEnabledFilter(
				listWrapper.getProperties().getEnabledFilter());
		objectMarshaller.getProperties().setListGrid(true);
		objectMarshaller.getProperties().setCanSort(
				listWrapper.getData().isSortableFieldNames()
						&& listWrapper.getProperties().isCanSort() && listWrapper.isMultiple());
		objectMarshaller.getProperties().setMetaObject(getMetaObject());
		return objectMarshaller;
	}

	/**
	 * Builds an icon-only paging button whose ID is the parent ID plus "_" and the action name.
	 * Clicks go through IscHelper.multiListNavigationButtonClick with the action and parent ID
	 * attached, and a button icon configured for the action name replaces the default icon set
	 * earlier.
	 */
	private IscUIObject createNavigationButton(IscUIObject parentUIObject, String action,
			String icon, String prompt) throws SOZException {
		IscUIObject navigationButtonUIObject = new IscUIObject("IButton", parentUIObject.getID()
				+ '_' + action);
		navigationButtonUIObject.addProperty("width", 26);
		navigationButtonUIObject.addProperty("iconSize", 16);
		navigationButtonUIObject.addProperty("icon", icon);
		navigationButtonUIObject.addProperty("title", "");
		navigationButtonUIObject.addProperty("iconAlign", "center");
		navigationButtonUIObject.addProperty("showRollOver", false);
		navigationButtonUIObject.addProperty("showFocused", false);
		navigationButtonUIObject.addProperty("actionType", "button");
		navigationButtonUIObject.addProperty("prompt", prompt);
		navigationButtonUIObject.addMethod("action", "IscHelper.multiListNavigationButtonClick");
		navigationButtonUIObject.addProperty("_action_", action);
		navigationButtonUIObject.addProperty("parent", parentUIObject.getID());
		String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings()
				.getButtonSettings().getButtonStyle();
		if (buttonStyle != null) {
			navigationButtonUIObject.addProperty("baseStyle", buttonStyle);
			navigationButtonUIObject.addProperty("itemBaseStyle", buttonStyle);
			navigationButtonUIObject.addProperty("titleStyle", buttonStyle);
		}
		if (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties()
				.getButtonIcons().containsKey(action)) {
			navigationButtonUIObject.addProperty("icon", wrapper.getProperties().getButtonIcons()
					.get(action));
		}
		return navigationButtonUIObject;
	}
}
