package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base UI settings shared by all value types; subclasses add type-specific ones. Because it is
 * Serializable, every non-transient field, including those added in subclasses, must be
 * serializable too. Defaults: visible and displayAsRequired are true, both spans are 1,
 * titleVAlign is "middle", the icon is icon_comment.gif, the other flags are false and the
 * condition maps are null.
 */
public class UcValueTypeUIExtension implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Caption of widget
	 */
	private String caption;

	/**
	 * Caption Hint Text of widget
	 */
	private String captionHint;

	/**
	 * Text to display under the caption as Hint Text of widget
	 */
	private String underCaptionHint;
	/**
	 * Whether widget is read only
	 */
	private boolean readOnly;

	/**
	 * Whether the field is visible, false will set the field to not visible
	 * ever.
	 */
	private boolean visible = true;

	/**
	 * Whether widget is read only, but with these differences: disabled widgets
	 * are available for reading (view/selection of text), but are not
	 * available for change.
	 */
	private boolean readOnlyWithChangePossibility;

	/**
	 * Shall the field be displayed as "Required" (* to the left)?
	 */
	private boolean displayAsRequired = true;

	/**
	 * Visible conditions fieldName -> value
	 */
	private Map<String, String> visibleConditions;

	/**
	 * visibleConditions getter
	 * @return
	 */
	public Map<String, String> getVisibleConditions() {
		// Returns null until addVisibleCondition is first called, so callers must check for null.
		// The result is the live map, not a copy.
		return visibleConditions;
	}

	/**
	 * visibleConditions setter
	 * @param fieldName
	 * @param values
	 */
	public void addVisibleCondition(String fieldName, String values) {
		// The map is created on first use and holds one entry per field name, so adding the same
		// field name again replaces its earlier values string.
		if (visibleConditions == null)
			visibleConditions = new HashMap<String, String>();
		visibleConditions.put(fieldName, values);
	}

	/**
	 * Not visible conditions fieldName -> value
	 */
	private Map<String, String> notVisibleConditions;

	/**
	 * notVisibleConditions getter
	 * @return
	 */
	public Map<String, String> getNotVisibleConditions() {
		// Returns null until addNotVisibleCondition is first called; the result is the live map.
		return notVisibleConditions;
	}

	/**
	 * notVisibleConditions setter
	 * @param fieldName
	 * @param values
	 */
	public void addNotVisibleCondition(String fieldName, String values) {
		// Created on first use; a repeated field name overwrites the earlier entry.
		if (notVisibleConditions == null)
			notVisibleConditions = new HashMap<String, String>();
		notVisibleConditions.put(fieldName, values);
	}

	/**
	 * enabledConditions: Enabled conditions fieldName -> value
	 */
	private Map<String, String> enabledConditions;

	/**
	 * enabledConditions getter
	 * @return
	 */
	public Map<String, String> getEnabledConditions() {
		// Returns null until addEnabledCondition is first called; the result is the live map.
		return enabledConditions;
	}

	/**
	 * enabledConditions setter
	 * @param fieldName
	 * @param values
	 */
	public void addEnabledCondition(String fieldName, String values) {
		// Created on first use; a repeated field name overwrites the earlier entry.
		if (enabledConditions == null)
			enabledConditions = new HashMap<String, String>();
		enabledConditions.put(fieldName, values);
	}

	/**
	 * If the form should be refreshed after change
	 */
	private boolean refreshFormAfterChange;

	/**
	 * If field should be refreshed after change
	 * @return
	 */
	public boolean isRefreshFormAfterChange() {
		return refreshFormAfterChange;
	}

	public void setRefreshFormAfterChange(boolean refreshFormAfterChange) {
		this.refreshFormAfterChange = refreshFormAfterChange;
	}

	/**
	 * If the entire form and actual vt object is to be reloaded after
	 * change.
	 */
	private boolean reloadFormAfterChange;

	public boolean isReloadFormAfterChange() {
		return reloadFormAfterChange;
	}

	public void setReloadFormAfterChange(boolean reloadFormAfterChange) {
		this.reloadFormAfterChange = reloadFormAfterChange;
	}

	/**
	 * Flag of secured field
	 */
	private boolean secured;

	/**
	 * Flag of hidden field
	 */
	private boolean hidden;
	
	/**
	 * Spanned amount of columns in the element form
	 */
	private int colSpan = 1;
	
	/**
	 * Spanned amount of rows in the element form
	 */
	private int rowSpan = 1;

	/**
	 * What is to be displayed  in the field if the value is empty/null
	 */
	private String emptyDesignation;

	private String fieldExplanation;

	/*
	 * Hide the title (label) of  field if this is set to true
	 */
	private boolean hideTitle;

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}
	
	public String getCaptionHint() {
		return captionHint;
	}

	public void setCaptionHint(String captionHint) {
		this.captionHint = captionHint;
	}

	public String getUnderCaptionHint() {
		return underCaptionHint;
	}

	public void setUnderCaptionHint(String underCaptionHint) {
		this.underCaptionHint = underCaptionHint;
	}

	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly() {
		// readOnly, readOnlyWithChangePossibility and readOnlyAsDisabled are independent flags;
		// setting one never changes the others.
		return readOnly;
	}

	/**
	 * @param readOnly
	 *            the readOnly to set
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		// This flag is stored apart from the visible and not-visible condition maps; setting it
		// does not touch them.
		this.visible = visible;
	}
	
	/**
	 * @return the readOnlyWithChangePossibility
	 */
	public boolean isReadOnlyWithChangePossibility() {
		return readOnlyWithChangePossibility;
	}

	/**
	 * @param readOnlyWithChangePossibility
	 *            the readOnlyWithChangePossibility to set
	 */
	public void setReadOnlyWithChangePossibility(boolean readOnlyWithChangePossibility) {
		this.readOnlyWithChangePossibility = readOnlyWithChangePossibility;
	}
	
	/**
	 * @return the emptyDesignation
	 */
	public String getEmptyDesignation() {
		return emptyDesignation;
	}

	/**
	 * @param emptyDesignation the emptyDesignation to set
	 */
	public void setEmptyDesignation(String emptyDesignation) {
		this.emptyDesignation = emptyDesignation;
	}
	
	/**
	 * @return the secured
	 */
	public boolean isSecured() {
		return secured;
	}

	/**
	 * @param secured the secured to set
	 */
	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	/**
	 * @return amount of columns in the element form
	 */
	public int getColSpan() {
		return colSpan;
	}
	
	/**
	 * Sets amount of columns in the element form
	 */
	public void setColSpan(int colSpan) {
		// Stored as given with no range check; the default is 1 column.
		this.colSpan = colSpan;
	}

	/**
	 * @return amount of rows in the element form
	 */
	public int getRowSpan() {
		return rowSpan;
	}

	/**
	 * Sets amount of rows in the element form
	 */
	public void setRowSpan(int rowSpan) {
		// Stored as given with no range check; the default is 1 row.
		this.rowSpan = rowSpan;
	}

	/**
	 * Names of list fields whose value(s) this value type depends on.
	 */
	private Collection<String> dependantListFieldNames;

	/**
	 * Checks whether this value type depends on another list value.
	 * 
	 * @return
	 */
	public boolean isDependantListFieldNames() {
		// True only when at least one name has been added; a null collection and an empty one both
		// count as no dependency.
		return dependantListFieldNames != null && !dependantListFieldNames.isEmpty();
	}

	/**
	 * Returns null until addDependantListFieldName is first called, so unlike
	 * isDependantListFieldNames the caller must handle null.
	 */
	public Collection<String> getDependantListFieldNames() {
		return dependantListFieldNames;
	}

	/**
	 * Names keep their insertion order and duplicates are not removed.
	 */
	public void addDependantListFieldName(String dependantListFieldName) {
		if (dependantListFieldNames == null)
			dependantListFieldNames = new ArrayList<String>();
		dependantListFieldNames.add(dependantListFieldName);
	}
	
	/**
	 * Field additional info window title
	 */
	private String additionalFieldInfoTitle = "\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043e \u043f\u043e\u043b\u0435...";

	/**
	 * @return the additionalFieldInfoTitle
	 */
	public String getAdditionalFieldInfoTitle() {
		// The default is a built-in literal title; the setter overrides it for this field and
		// stores null as given.
		return additionalFieldInfoTitle;
	}

	/**
	 * @param additionalFieldInfoTitle the additionalFieldInfoTitle to set
	 */
	public void setAdditionalFieldInfoTitle(String additionalFieldInfoTitle) {
		this.additionalFieldInfoTitle = additionalFieldInfoTitle;
	}

	/**
	 * Field additional info window button icon
	 */
	private String additionalFieldInfoIcon = "icon_comment.gif";

	/**
	 * @return the additionalFieldInfoIcon
	 */
	public String getAdditionalFieldInfoIcon() {
		return additionalFieldInfoIcon;
	}

	/**
	 * @param additionalFieldInfoIcon the additionalFieldInfoIcon to set
	 */
	public void setAdditionalFieldInfoIcon(String additionalFieldInfoIcon) {
		this.additionalFieldInfoIcon = additionalFieldInfoIcon;
	}

	/**
	 * @return the fieldExplanation
	 */
	public String getFieldExplanation() {
		return fieldExplanation;
	}

	/**
	 * @param fieldExplanation the fieldExplanation to set
	 */
	public void setFieldExplanation(String fieldExplanation) {
		this.fieldExplanation = fieldExplanation;
	}

	/**
	 * @return the hideTitle
	 */
	public boolean isHideTitle() {
		return hideTitle;
	}

	/**
	 * @param hideTitle the hideTitle to set
	 */
	public void setHideTitle(boolean hideTitle) {
		this.hideTitle = hideTitle;
	}

	/**
	 * Defines the field height.
	 */
	private int height;

	/**
	 * @return the height
	 */
	public int getHeight() {
		// Primitive int, so it is 0 when never set.
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Defines whether read only fields should be displayed as disabled fields.
	 */
	private boolean readOnlyAsDisabled;

	/**
	 * @return the readOnlyAsDisabled
	 */
	public boolean isReadOnlyAsDisabled() {
		return readOnlyAsDisabled;
	}

	/**
	 * @param readOnlyAsDisabled the readOnlyAsDisabled to set
	 */
	public void setReadOnlyAsDisabled(boolean readOnlyAsDisabled) {
		this.readOnlyAsDisabled = readOnlyAsDisabled;
	}

	/**
	 * @return the displayAsRequired
	 */
	public boolean isDisplayAsRequired() {
		// Defaults to true, so every field is marked as required unless this is set to false.
		return displayAsRequired;
	}

	/**
	 * @param displayAsRequired the displayAsRequired to set
	 */
	public void setDisplayAsRequired(boolean displayAsRequired) {
		this.displayAsRequired = displayAsRequired;
	}

	/**
	 * Defines the vertical alignment of the title (label). <br>
	 * (valid values are baseline|top|text-top|middle|bottom|text-bottom
	 * or percentage values)
	 */
	private String titleVAlign = "middle";

	/**
	 * @return the titleVAlign
	 */
	public String getTitleVAlign() {
		// Not validated here; the field comment lists the values meant to be used.
		return titleVAlign;
	}

	/**
	 * @param titleVAlign the titleVAlign to set
	 */
	public void setTitleVAlign(String titleVAlign) {
		this.titleVAlign = titleVAlign;
	}
}
