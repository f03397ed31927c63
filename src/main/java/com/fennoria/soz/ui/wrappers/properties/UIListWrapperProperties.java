/*
 * Holds the settings for a list (grid) wrapper. These cover display flags, field name sets,
 * per-field maps for widths, CSS, images and suffixes, an action list with a lookup by code,
 * enable and disable filters, names of client script methods, and ordered header spans. Most
 * collections stay null until their first add call creates them. The is* checks treat a null
 * collection and an empty one alike, so callers can test before reading. Getters hand back the
 * stored collections themselves, except getDataSetFieldNames, which builds a merged copy of
 * fieldNames and dataSetFieldNames.
 */
package com.fennoria.soz.ui.wrappers.properties;

import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.events.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UIListWrapperProperties extends UIWrapperProperties {
	private boolean showRecordsAmount;
	private boolean startSearch;
	/**
	 * Sorting is on by default, while the other boolean flags here start false.
	 */
	private boolean canSort = true;
	private boolean serverSorting;
	/**
	 * Kept as text rather than a number, and null until setHeaderHeight is called.
	 */
	private String headerHeight = null;
	private boolean skipStandardHeaderHeight;
	private int cellHeight;
	private int textAreaCellHeight;
	/**
	 * Null until addFieldName or setFieldNames. addFieldName creates an ordered, duplicate-free
	 * set, but setFieldNames can install any collection.
	 */
	private Collection<String> fieldNames;
	/**
	 * Extra names that are only for the data set. getDataSetFieldNames merges them after
	 * fieldNames.
	 */
	private Collection<String> dataSetFieldNames;
	private Collection<String> readOnlyFieldNames;
	private boolean editable;
	private boolean canChangeNonEditableRecords;
	/**
	 * Field name to width. Only addFieldWidth fills it, and always with String values.
	 */
	private Map<String, Object> fieldWidths;
	/**
	 * Two levels: field name, then field value, then the CSS text for cells holding that value.
	 */
	private Map<String, Map<String, String>> cssAdditions;
	/**
	 * Same two-level shape as cssAdditions, but it maps a field value to an image.
	 */
	private Map<String, Map<String, String>> fieldImages;
	private Map<String, String> fieldSuffixes;
	private String defaultAction;
	private List<Action> actions;
	/**
	 * Code-to-action index. Only addAction keeps it in step with actions, so setActions leaves it
	 * unchanged.
	 */
	private Map<String, Action> actionMap;
	/**
	 * Starts at the no-reorder constant rather than at zero.
	 */
	private int recordsReorderMode = Constants.LIST_RECORDS_REORDER_MODE_NO;
	private int selectionMode;
	/**
	 * Field name to a set of values. The single-value add methods build it, and the map overloads
	 * merge into it.
	 */
	private Map<String, Collection<String>> disabledFilter;
	private Map<String, Collection<String>> enabledFilter;
	private boolean skipMissingFieldNames;
	/**
	 * On by default, unlike most flags here.
	 */
	private boolean fetchDataFromServer = true;
	private boolean synchronizeSelection;
	private String checkDependantListFieldValuesJSMethod;
	private String getCustomEditorValueMapJSMethod;
	private String customFormatCellValueJSMethod;
	private String getCellAlignJSMethod;
	private String getCellValueJSMethod;
	private String canEditCellJSMethod;
	private String parseEditorValueJSMethod;
	private String getGetAddCellCSSTextJSMethod;
	private String editableListFieldChangedJSMethod;
	private String customPreSumbitJSMethod;
	private String getBaseStyleJSMethod;
	private String groupByField;
	/**
	 * Starts as the text "all" rather than null.
	 */
	private String groupStartOpen = "all";
	private Collection<String> customFormatCellValueFieldNames;
	private Collection<String> dependantListFieldNames;
	
	private Collection<String> verticalFieldNames;
	/**
	 * Created up front, so it is never null. A LinkedHashMap keeps spans in the order
	 * addHeaderSpan first saw each caption.
	 */
	private Map<String, UIListHeaderSpan> headerSpans = new LinkedHashMap<String, UIListHeaderSpan>();

	private boolean canExpandRecords;
	private String getExpansionComponentJSMethod;
	private String scrollToRecordId;
	
	private String onRecordDropJSMethod;
	
	private boolean refreshWrapperBeforeDataFetch;

	private boolean rowActions;
	/**
	 * Default width of 40 for the row actions column.
	 */
	private int rowActionsColWidth = 40;
	private String rowActionsJSMethod;
	
	/**
	 * The header is shown unless it is turned off.
	 */
	private boolean showHeader = true;

	public UIListWrapperProperties() {
	}

	public boolean isShowRecordsAmount() {
		return showRecordsAmount;
	}

	public void setShowRecordsAmount(boolean showRecordsAmount) {
		this.showRecordsAmount = showRecordsAmount;
	}

	public boolean isStartSearch() {
		return startSearch;
	}

	public void setStartSearch(boolean startSearch) {
		this.startSearch = startSearch;
	}

	public Map<String, Object> getFieldWidths() {
		return fieldWidths;
	}

	/**
	 * Returns null both when no width was ever added and when this field has none.
	 */
	public Object getFieldWidth(String fieldName) {
		return fieldWidths != null ? fieldWidths.get(fieldName) : null;
	}

	/**
	 * Creates the map on the first call. A second call for the same field replaces the earlier
	 * width.
	 */
	public void addFieldWidth(String fieldName, String width) {
		if (fieldWidths == null) {
			fieldWidths = new HashMap<String, Object>();
		}
		fieldWidths.put(fieldName, width);
	}

	public String getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderHeight(String headerHeight) {
		this.headerHeight = headerHeight;
	}

	public boolean isSkipStandardHeaderHeight() {
		return skipStandardHeaderHeight;
	}

	public void setSkipStandardHeaderHeight(boolean skipStandardHeaderHeight) {
		this.skipStandardHeaderHeight = skipStandardHeaderHeight;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}
	
	public int getTextAreaCellHeight() {
		return textAreaCellHeight;
	}
	
	public void setTextAreaCellHeight(int textAreaCellHeight) {
		this.textAreaCellHeight = textAreaCellHeight;
	}

	/**
	 * True only when at least one field has an entry. A map that was never created counts as
	 * empty.
	 */
	public boolean isCssAdditions() {
		return cssAdditions != null && !cssAdditions.isEmpty();
	}

	public Map<String, Map<String, String>> getCssAdditions() {
		return cssAdditions;
	}

	/**
	 * Creates the outer map, then the inner map for this field, on first use. For example, adding
	 * ("status","CLOSED","color:gray") and then ("status","OPEN","color:green") gives
	 * {status={CLOSED=color:gray, OPEN=color:green}}. Repeating a field and value pair overwrites
	 * its CSS text.
	 */
	public void addCssAdditions(String fieldName, String fieldValue,
			String cssAddition) {
		if (cssAdditions == null) {
			cssAdditions = new HashMap<String, Map<String, String>>();
		}
		Map<String, String> fieldCssAdditions = cssAdditions.get(fieldName);
		if (fieldCssAdditions == null) {
			fieldCssAdditions = new HashMap<String, String>();
			cssAdditions.put(fieldName, fieldCssAdditions);
		}
		fieldCssAdditions.put(fieldValue, cssAddition);
	}

	public boolean isFieldImages() {
		return fieldImages != null && !fieldImages.isEmpty();
	}

	public Map<String, Map<String, String>> getFieldImages() {
		return fieldImages;
	}

	/**
	 * Builds the same nested map as addCssAdditions, lazily and per field. The same field and
	 * value pair keeps only its last image.
	 */
	public void addFieldImages(String fieldName, String fieldValue,
			String fieldImage) {
		if (fieldImages == null) {
			fieldImages = new HashMap<String, Map<String, String>>();
		}
		Map<String, String> fieldFieldImages = fieldImages
				.get(fieldName);
		if (fieldFieldImages == null) {
			fieldFieldImages = new HashMap<String, String>();
			fieldImages.put(fieldName, fieldFieldImages);
		}
		fieldFieldImages.put(fieldValue, fieldImage);
	}

	public boolean isFieldSuffixes() {
		return fieldSuffixes != null && !fieldSuffixes.isEmpty();
	}

	public Map<String, String> getFieldSuffixes() {
		return fieldSuffixes;
	}

	/**
	 * One suffix per field, so a later call for the same field overwrites the earlier one.
	 */
	public void addFieldSuffix(String fieldName, String fieldSuffix) {
		if (fieldSuffixes == null) {
			fieldSuffixes = new HashMap<String, String>();
		}
		fieldSuffixes.put(fieldName, fieldSuffix);
	}

	public String getDefaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(String defaultAction) {
		this.defaultAction = defaultAction;
	}

	public boolean isCanSort() {
		return canSort;
	}

	public void setCanSort(boolean canSort) {
		this.canSort = canSort;
	}

	/**
	 * Looks only in actionMap, which is filled by addAction. It returns null for unknown codes, or
	 * when actions came only from setActions.
	 */
	public Action getAction(String code) {
		return actionMap != null ? actionMap.get(code) : null;
	}

	public List<Action> getActions() {
		return actions;
	}

	/**
	 * False for both a null list and an empty one.
	 */
	public boolean isActions() {
		return actions != null && !actions.isEmpty();
	}

	/**
	 * Swaps in the list by reference. Codes that addAction registered earlier stay findable
	 * through getAction.
	 */
	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	/**
	 * The list and the code lookup map are each created on first use when still null. A null
	 * action goes into the list but not into the map. Two actions with the same code both stay in
	 * the list, but getAction returns the later one.
	 */
	public void addAction(Action action) {
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		if (actionMap == null) {
			actionMap = new HashMap<String, Action>();
		}
		actions.add(action);
		if (action != null) {
			actionMap.put(action.getCode(), action);
		}
	}

	public int getRecordsReorderMode() {
		return recordsReorderMode;
	}

	public void setRecordsReorderMode(int recordsReorderMode) {
		this.recordsReorderMode = recordsReorderMode;
	}

	public Collection<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * The first call creates a LinkedHashSet, so insertion order is kept and repeated names are
	 * ignored. After setFieldNames, names go into whatever collection was installed.
	 */
	public void addFieldName(String fieldName) {
		if (fieldNames == null) {
			fieldNames = new LinkedHashSet<String>();
		}
		fieldNames.add(fieldName);
	}
	/**
	 * Stores the given collection itself, and it may be null.
	 */
	public void setFieldNames(Collection<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	/**
	 * Builds a new LinkedHashSet on every call, with fieldNames first and then the extra names,
	 * dropping repeats. For example, [id,name] plus [name,code] gives [id,name,code]. It returns
	 * an empty set when both are null, and changing the result leaves this object untouched.
	 */
	public Collection<String> getDataSetFieldNames() {
		Set<String> dataSetFieldNames = new LinkedHashSet<String>();
		if (fieldNames != null) {
			dataSetFieldNames.addAll(fieldNames);
		}
		if (this.dataSetFieldNames != null) {
			dataSetFieldNames.addAll(this.dataSetFieldNames);
		}
		return dataSetFieldNames;
	}
	/**
	 * Adds only to the extra names. The result is visible through getDataSetFieldNames, not
	 * getFieldNames.
	 */
	public void addDataSetFieldName(String fieldName) {
		if (dataSetFieldNames == null) {
			dataSetFieldNames = new LinkedHashSet<String>();
		}
		dataSetFieldNames.add(fieldName);
	}
	/**
	 * Replaces only the extra names. getDataSetFieldNames still merges in fieldNames.
	 */
	public void setDataSetFieldNames(Collection<String> fieldNames) {
		this.dataSetFieldNames = fieldNames;
	}

	public Collection<String> getReadOnlyFieldNames() {
		return readOnlyFieldNames;
	}

	/**
	 * Lazily creates an ordered set, so adding the same name twice keeps one entry.
	 */
	public void addReadOnlyFieldName(String readOnlyFieldName) {
		if (readOnlyFieldNames == null) {
			readOnlyFieldNames = new LinkedHashSet<String>();
		}
		readOnlyFieldNames.add(readOnlyFieldName);
	}

	public void setReadOnlyFieldNames(Collection<String> readOnlyFieldNames) {
		this.readOnlyFieldNames = readOnlyFieldNames;
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isCanChangeNonEditableRecords() {
		return canChangeNonEditableRecords;
	}

	public void setCanChangeNonEditableRecords(boolean canChangeNonEditableRecords) {
		this.canChangeNonEditableRecords = canChangeNonEditableRecords;
	}

	/**
	 * Returns null when no values were added for this field.
	 */
	public Collection<String> getDisabledFilter(String fieldName) {
		return disabledFilter != null ? disabledFilter.get(fieldName) : null;
	}

	/**
	 * Values for a field go into a HashSet, so duplicates collapse and order is not kept.
	 */
	public void addDisabledFilter(String fieldName, String fieldValue) {
		if (disabledFilter == null) {
			disabledFilter = new HashMap<String, Collection<String>>();
		}
		Collection<String> fieldValues = disabledFilter.get(fieldName);
		if (fieldValues == null) {
			fieldValues = new HashSet<String>();
			disabledFilter.put(fieldName, fieldValues);
		}
		fieldValues.add(fieldValue);
	}

	/**
	 * putAll replaces the whole value collection of each field in the argument instead of merging
	 * with values added earlier. The argument's collections are stored by reference, and a null
	 * map throws NullPointerException.
	 */
	public void addDisabledFilter(
			Map<String, Collection<String>> selectionDisabledFilter) {
		if (disabledFilter == null) {
			disabledFilter = new HashMap<String, Collection<String>>();
		}
		disabledFilter.putAll(selectionDisabledFilter);
	}

	public Map<String, Collection<String>> getDisabledFilter() {
		return disabledFilter;
	}

	public Collection<String> getEnabledFilter(String fieldName) {
		return enabledFilter != null ? enabledFilter.get(fieldName) : null;
	}

	/**
	 * Same lazy per-field HashSet building as addDisabledFilter, applied to the enabled filter.
	 */
	public void addEnabledFilter(String fieldName, String fieldValue) {
		if (enabledFilter == null) {
			enabledFilter = new HashMap<String, Collection<String>>();
		}
		Collection<String> fieldValues = enabledFilter.get(fieldName);
		if (fieldValues == null) {
			fieldValues = new HashSet<String>();
			enabledFilter.put(fieldName, fieldValues);
		}
		fieldValues.add(fieldValue);
	}

	/**
	 * Like the disabled overload: each listed field's values are replaced, not merged, and a null
	 * map throws NullPointerException.
	 */
	public void addEnabledFilter(
			Map<String, Collection<String>> selectionEnabledFilter) {
		if (enabledFilter == null) {
			enabledFilter = new HashMap<String, Collection<String>>();
		}
		enabledFilter.putAll(selectionEnabledFilter);
	}

	public Map<String, Collection<String>> getEnabledFilter() {
		return enabledFilter;
	}

	public boolean isSkipMissingFieldNames() {
		return skipMissingFieldNames;
	}

	public void setSkipMissingFieldNames(boolean skipMissingFieldNames) {
		this.skipMissingFieldNames = skipMissingFieldNames;
	}

	public boolean isFetchDataFromServer() {
		return fetchDataFromServer;
	}

	public void setFetchDataFromServer(boolean fetchDataFromServer) {
		this.fetchDataFromServer = fetchDataFromServer;
	}

	public boolean isSynchronizeSelection() {
		return synchronizeSelection;
	}

	public void setSynchronizeSelection(boolean synchronizeSelection) {
		this.synchronizeSelection = synchronizeSelection;
	}

	public String getCheckDependantListFieldValuesJSMethod() {
		return checkDependantListFieldValuesJSMethod;
	}

	public void setCheckDependantListFieldValuesJSMethod(
			String checkDependantListFieldValuesJSMethod) {
		this.checkDependantListFieldValuesJSMethod = checkDependantListFieldValuesJSMethod;
	}

	public String getGetCustomEditorValueMapJSMethod() {
		return getCustomEditorValueMapJSMethod;
	}

	public void setGetCustomEditorValueMapJSMethod(
			String getCustomEditorValueMapJSMethod) {
		this.getCustomEditorValueMapJSMethod = getCustomEditorValueMapJSMethod;
	}

	/**
	 * Reads the customFormatCellValueJSMethod field even though the accessor names drop "custom".
	 */
	public String getFormatCellValueJSMethod() {
		return customFormatCellValueJSMethod;
	}

	public void setFormatCellValueJSMethod(String formatCellValueJSMethod) {
		this.customFormatCellValueJSMethod = formatCellValueJSMethod;
	}

	public boolean isDependantListFieldNames() {
		return dependantListFieldNames != null && !dependantListFieldNames.isEmpty();
	}

	public Collection<String> getDependantListFieldNames() {
		return dependantListFieldNames;
	}

	/**
	 * Backed by an ArrayList, so repeated names are kept, unlike the set-backed field name
	 * collections.
	 */
	public void addDependantListFieldName(String dependantListFieldName) {
		if (dependantListFieldNames == null) {
			dependantListFieldNames = new ArrayList<String>();
		}
		dependantListFieldNames.add(dependantListFieldName);
	}
	
	public boolean isVerticalFieldNames() {
		return verticalFieldNames != null && !verticalFieldNames.isEmpty();
	}

	public Collection<String> getVerticalFieldNames() {
		return verticalFieldNames;
	}

	/**
	 * ArrayList-backed as well, so order and duplicates are both kept.
	 */
	public void addVerticalFieldName(String verticalFieldName) {
		if (verticalFieldNames == null) {
			verticalFieldNames = new ArrayList<String>();
		}
		verticalFieldNames.add(verticalFieldName);
	}

	public boolean isCustomFormatCellValueFieldNames() {
		return customFormatCellValueFieldNames != null && !customFormatCellValueFieldNames.isEmpty();
	}

	public Collection<String> getCustomFormatCellValueFieldNames() {
		return customFormatCellValueFieldNames;
	}

	/**
	 * ArrayList-backed and created on first use. isCustomFormatCellValueFieldNames reports whether
	 * any were added.
	 */
	public void addCustomFormatCellValueFieldName(
			String customFormatCellValueFieldName) {
		if (customFormatCellValueFieldNames == null) {
			customFormatCellValueFieldNames = new ArrayList<String>();
		}
		customFormatCellValueFieldNames.add(customFormatCellValueFieldName);
	}

	public String getCanEditCellJSMethod() {
		return canEditCellJSMethod;
	}

	public void setCanEditCellJSMethod(String canEditCellJSMethod) {
		this.canEditCellJSMethod = canEditCellJSMethod;
	}

	public String getParseEditorValueJSMethod() {
		return parseEditorValueJSMethod;
	}

	public void setParseEditorValueJSMethod(String parseEditorValueJSMethod) {
		this.parseEditorValueJSMethod = parseEditorValueJSMethod;
	}

	public String getGetAddCellCSSTextJSMethod() {
		return getGetAddCellCSSTextJSMethod;
	}

	public void setGetAddCellCSSTextJSMethod(String getAddCellCSSTextJSMethod) {
		this.getGetAddCellCSSTextJSMethod = getAddCellCSSTextJSMethod;
	}

	public String getEditableListFieldChangedJSMethod() {
		return editableListFieldChangedJSMethod;
	}

	public void setEditableListFieldChangedJSMethod(
			String editableListFieldChangedJSMethod) {
		this.editableListFieldChangedJSMethod = editableListFieldChangedJSMethod;
	}

	public String getCustomPreSumbitJSMethod() {
		return customPreSumbitJSMethod;
	}

	public void setCustomPreSumbitJSMethod(String customPreSumbitJSMethod) {
		this.customPreSumbitJSMethod = customPreSumbitJSMethod;
	}

	public String getGetBaseStyleJSMethod() {
		return getBaseStyleJSMethod;
	}

	public void setGetBaseStyleJSMethod(String getBaseStyleJSMethod) {
		this.getBaseStyleJSMethod = getBaseStyleJSMethod;
	}

	public String getGetCellValueJSMethod() {
		return getCellValueJSMethod;
	}

	public void setGetCellValueJSMethod(String getCellValueJSMethod) {
		this.getCellValueJSMethod = getCellValueJSMethod;
	}

	public String getGetCellAlignJSMethod() {
		return getCellAlignJSMethod;
	}

	public void setGetCellAlignJSMethod(String getCellAlignJSMethod) {
		this.getCellAlignJSMethod = getCellAlignJSMethod;
	}

	/**
	 * Creates a span holding only its caption, stores it under that caption and returns it for
	 * further setup. Reusing a caption replaces the stored span but keeps its original position in
	 * the order.
	 */
	public UIListHeaderSpan addHeaderSpan(String caption) {
		UIListHeaderSpan headerSpan = new UIListHeaderSpan();
		headerSpan.setCaption(caption);
		headerSpans.put(caption, headerSpan);
		return headerSpan;
	}

	/**
	 * No null check is needed, because headerSpans is created with the object.
	 */
	public boolean isHeaderSpans() {
		return !headerSpans.isEmpty();
	}

	public Map<String, UIListHeaderSpan> getHeaderSpans() {
		return headerSpans;
	}

	public String getGroupByField() {
		return groupByField;
	}

	public void setGroupByField(String groupByField) {
		this.groupByField = groupByField;
	}

	public String getGroupStartOpen() {
		return groupStartOpen;
	}

	public void setGroupStartOpen(String groupStartOpen) {
		this.groupStartOpen = groupStartOpen;
	}

	public boolean isRowActions() {
		return rowActions;
	}

	public void setRowActions(boolean rowActions) {
		this.rowActions = rowActions;
	}

	public int getRowActionsColWidth() {
		return rowActionsColWidth;
	}

	public void setRowActionsColWidth(int rowActionsColWidth) {
		this.rowActionsColWidth = rowActionsColWidth;
	}

	public String getRowActionsJSMethod() {
		return rowActionsJSMethod;
	}

	public void setRowActionsJSMethod(String rowActionsJSMethod) {
		this.rowActionsJSMethod = rowActionsJSMethod;
	}

	public boolean isCanExpandRecords() {
		return canExpandRecords;
	}

	public void setCanExpandRecords(boolean canExpandRecords) {
		this.canExpandRecords = canExpandRecords;
	}

	public String getGetExpansionComponentJSMethod() {
		return getExpansionComponentJSMethod;
	}

	public void setGetExpansionComponentJSMethod(
			String getExpansionComponentJSMethod) {
		this.getExpansionComponentJSMethod = getExpansionComponentJSMethod;
	}

	public String getScrollToRecordId() {
		return scrollToRecordId;
	}

	public void setScrollToRecordId(String scrollToRecordId) {
		this.scrollToRecordId = scrollToRecordId;
	}

	public String getOnRecordDropJSMethod() {
		return onRecordDropJSMethod;
	}

	public void setOnRecordDropJSMethod(String onRecordDropJSMethod) {
		this.onRecordDropJSMethod = onRecordDropJSMethod;
	}

	public boolean isRefreshWrapperBeforeDataFetch() {
		return refreshWrapperBeforeDataFetch;
	}

	public void setRefreshWrapperBeforeDataFetch(
			boolean refreshWrapperBeforeDataFetch) {
		this.refreshWrapperBeforeDataFetch = refreshWrapperBeforeDataFetch;
	}

	public boolean isServerSorting() {
		return serverSorting;
	}

	public void setServerSorting(boolean serverSorting) {
		this.serverSorting = serverSorting;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}
	
	public boolean isShowHeader() {
		return showHeader;
	}
	
}
