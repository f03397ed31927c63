package com.fennoria.soz.ui.wrappers.properties;

import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.UIAdditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UIFormWrapperProperties extends UIWrapperProperties {

  /**
   * Read from the current UIAdditions form settings once, when each instance is built, so later
   * changes to those settings leave existing instances untouched. With a title width of 150 the
   * form is 650 wide, and the 150-wide label column set just below leaves 500 for the value
   * column.
   */
  private int formWidth = UIAdditions.getCurrentUIAdditions().getFormSettings().getTitleWidth() + 500;
  private int columnAmount = 2;
  //setting default colWidths
  //(labelWidth + valueWidth = formWidth)
  private String[] colWidths = new String[]{String.valueOf(UIAdditions.getCurrentUIAdditions().getFormSettings().getTitleWidth()), "*"};
  private String labelAlign = "left";
  private boolean wrapItemTitles;
  private boolean autoFetchData = true;
  private boolean readOnly;
  private int buttonsLocation = Constants.FORM_BUTTONS_LOCATION_RIGHT_BOTTOM;
  /**
   * Null until addFieldName or setFieldNames is called, so getFieldNames may return null.
   */
  private Collection<String> fieldNames;
  private String dataContainerType = "detail";
  /**
   * Only addFieldWidth is shown filling it, and it stores Strings.
   */
  private Map<String, Object> fieldWidths;
  private int formType = Constants.FORM_TYPE_UNDEFINED;
  private List<Section> formSections; 
  /**
   * Null until the first toggle; isSectionOpen treats null as all closed.
   */
  private Set<String> openedSectionNames;
  private boolean showFieldsAdditionalInfo = true;
  private boolean enableOwnListItems = false;
  private int sectionTitleLength = 70;
  private boolean showSectionTitleAsField = false;
  private boolean encodeFieldNames;
  private boolean scrollForm = false;
  
  private boolean filterValueTypesInHttpSave;

  private String titleOrientation = "left";
  
  /**
   * Created on first addAsynchronousAction; an action code added twice is kept once.
   */
  private Set<String> asynchronousActions;

  /**
   * Default constructor.
   */
  public UIFormWrapperProperties() {
    //default height for form wrapper is undefined
    setHeight(null);
  }
  
  /**
   * Get form width.
   * @return the int
   */
  public int getFormWidth() {
    return formWidth;
  }

  /**
   * Set form width.
   * @param formWidth the new form width
   */
  public void setFormWidth(int formWidth) {
    this.formWidth = formWidth;
  }


  /**
   * Get column amount.
   * @return amount of columns
   */
  public int getColumnAmount() {
    return columnAmount;
  }
  /**
   * Sets amount of columns.
   * @param columnAmount amount of columns for displaying form items
   */
  public void setColumnAmount(int columnAmount) {
    this.columnAmount = columnAmount;
  }
  /**
   * Get column widths.
   * @return String array of columns widths
   */
  public String[] getColWidths() {
    return colWidths;
  }
  /**
   * Sets column widths; 
   * this is a string array: the first element should be a label width and the second is an item entry width 
   * @param colWidths column widths of form items
   */
  public void setColWidths(String[] colWidths) {
    this.colWidths = colWidths;
  }
  /**
   * Get label align.
   * @return String of the label align
   */
  public String getLabelAlign() {
    return labelAlign;
  }
  /**
   * Sets label align of form items.
   * @param labelAlign specify how form labels will be aligned. 
   *                   This is required in the case where one or more items have long titles (taking up two lines), 
   *                   or one or more items displays a validation message on a separate line.
   */
  public void setLabelAlign(String labelAlign) {
    this.labelAlign = labelAlign;
  }
  
  /**
   * If Item Titles should be wrapped or not.
   * @return boolean wrapItemTitles
   */
  public boolean isWrapItemTitles() {
    return wrapItemTitles;
  }

  /**
   * Set if Item Titles should be wrapped or not.
   * @param wrapItemTitles the new wrap item titles value
   */
  public void setWrapItemTitles(boolean wrapItemTitles) {
    this.wrapItemTitles = wrapItemTitles;
  }

  /**
   * Get buttons location.
   * @return buttons location
   */
  public int getButtonsLocation() {
    return buttonsLocation;
  }
  /**
   * Sets buttons location.
   * @param buttonsLocation specify where buttons will be placed (top, bottom)
   */
  public void setButtonsLocation(int buttonsLocation) {
    this.buttonsLocation = buttonsLocation;
  }
  
  /**
   * Tell if responsible for auto fetching his data.
   * @return true if responsible for auto fetching his data
   */
  public boolean isAutoFetchData() {
    return autoFetchData;
  }
  
  /**
   * Set if responsible for auto fetching his data.
   * @param autoFetchData the new auto fetch data value
   */
  public void setAutoFetchData(boolean autoFetchData) {
    this.autoFetchData = autoFetchData;
  }

  /**
   * Get dataContainerType.
   * @return the dataContainerType
   */
  public String getDataContainerType() {
    return dataContainerType;
  }

  /**
   * Set dataContainerType: might be 'detail' or 'list'.
   * @param dataContainerType the dataContainerType to set
   */
  public void setDataContainerType(String dataContainerType) {
    this.dataContainerType = dataContainerType;
  }
  /**
   * Get form type.
   * @return int type of form, one of the next values: detail or filter.
   */
  public int getFormType() {
    return formType;
  }
  /**
   * Sets type of form, one of the next values: detail or filter.
   * @param formType form type
   */
  public void setFormType(int formType) {
    this.formType = formType;
  }  

  /**
   * Get all names of fields that should be presented on form. 
   * Order of this names is order of appearance on form.
   * @return collection of field names associated with this form.
   */
  public Collection<String> getFieldNames() {
    return fieldNames;
  }

  /**
   * The first call creates a LinkedHashSet, which keeps the order of appearance and ignores a
   * repeated name, leaving it in its first position. After setFieldNames, names go into whatever
   * collection was stored there instead.
   */
  public void addFieldName(String fieldName) {
    if (fieldNames == null) {
      fieldNames = new LinkedHashSet<String>();
    }
    fieldNames.add(fieldName);
  }
  /**
   * Set field names.
   * @param fieldNames the collection of field names
   */
  public void setFieldNames(Collection<String> fieldNames) {
    // Stores the given collection itself, not a copy; later changes made through it show up here.
    this.fieldNames = fieldNames;
  }
  
  /**
   * Get widths of fields presented on form.
   * @return map of field names to their width expressions
   */
  public Map<String, Object> getFieldWidths() {
    return fieldWidths;
  }
  
  /**
   * Tells which width has the field with the given parameter name.
   * @param fieldName a parameter name of field
   * @return the width expression
   */
  public Object getFieldWidth(String fieldName) {
    // Returns null both when no widths were added at all and when this field has none.
    return fieldWidths == null ? null : fieldWidths.get(fieldName);
  }
  /**
   * Sets width of field presented on a form with name fieldName
   * @param fieldName parameter name of field
   * @param width expression for field width 
   */
  public void addFieldWidth(String fieldName, String width) {
    if (fieldWidths == null) {
      fieldWidths = new HashMap<String, Object>();
    }
    // A second width for the same field replaces the first.
    fieldWidths.put(fieldName, width);
  }

  /**
   * Tells if form and it's contains are should be available for modifing by 
   * current user.
   * @return boolean
   */
  public boolean isReadOnly() {
    return readOnly;
  }
  /**
   * Set if form and it's contains are should be available for modifing by 
   * current user.
   * @param readOnly true if is readonly
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
  
  /**
   * Sections keep the order they were added; a repeated name gives a second section rather than
   * merging into the first.
   */
  public void addSection(Section section) {
    if (formSections == null) {
      formSections = new ArrayList<Section>();
    }
    formSections.add(section);
  }
  /**
   * Tell if form has sections.
   * @return true if exists sections
   */
  public boolean isSections() {
    // False both before any section is added and for an empty list.
    return formSections != null && !formSections.isEmpty();
  }
  /**
   * Get all sections of the form.
   * @return list of sections
   */
  public List<Section> getSections() {
    // Null until the first addSection; check isSections first.
    return formSections;
  }
  /**
   * Tell if section with given name is oppened.
   * @param name a name of section
   * @return true is oppened
   */
  public boolean isSectionOpen(String name) {
    // Sections start closed; only names toggled an odd number of times count as open.
    return openedSectionNames != null && openedSectionNames.contains(name);
  }
  /**
   * Changes section state (oppened/closed).
   * @param name section name
   */
  public void sectionOpenClose(String name) {
    // Flips the current state, so two calls restore it; there is no way to set open or closed
    // directly.
    if (openedSectionNames == null) {
      openedSectionNames = new HashSet<String>();
    }
    if (openedSectionNames.contains(name)) {      
      openedSectionNames.remove(name);
    } else {
      openedSectionNames.add(name);
    }
  }
   
  /**
   * Field names here go into an ArrayList, which keeps duplicates, unlike the form-level
   * LinkedHashSet. The condition maps and the field list are created on first use and stay null
   * until then.
   */
  public static class Section implements Serializable {
    /**
     * Package-private, so same-package code can read and change these without accessors.
     */
    String name;
    String title;
    boolean frozen;
    
    Collection<String> fieldNames;
    
    private Map<String,String> visibleConditions;
    private Map<String,String> notVisibleConditions;
    private Map<String,String> enabledConditions;
    
    public Section(String name, String title) {
      this.name = name;
      this.title = title;
    }

    public String getTitle(){
      return title;
    }
    public String getName(){
      return name;
    }
    
    public void addFieldName(String fieldName){
      if (fieldNames == null) {
        fieldNames = new ArrayList<String>();
      }
      fieldNames.add(fieldName);
    }
    public Collection<String> getFieldNames(){
      return fieldNames;
    }
    
    public Map<String,String> getVisibleConditions() {
      return visibleConditions;
    }
    /**
     * Holds one values string per field; adding the same field again replaces its earlier values.
     * The other two condition maps behave the same way.
     */
    public void addVisibleCondition(String fieldName, String values) {
      if (visibleConditions == null) {
        visibleConditions = new HashMap<String,String>();
      }
      visibleConditions.put(fieldName, values);
    }
    
    public Map<String,String> getNotVisibleConditions() {
      return notVisibleConditions;
    }
    public void addNotVisibleCondition(String fieldName, String values) {
      if (notVisibleConditions == null) {
        notVisibleConditions = new HashMap<String,String>();
      }
      notVisibleConditions.put(fieldName, values);
    }
    
    public Map<String,String> getEnabledConditions() {
      return enabledConditions;
    }
    public void addEnabledCondition(String fieldName, String values) {
      if (enabledConditions == null) {
        enabledConditions = new HashMap<String,String>();
      }
      enabledConditions.put(fieldName, values);
    }
    
    public boolean isFrozen() {
      return frozen;
    }
    
    public void setFrozen(boolean frozen) {
      this.frozen = frozen;
    }    
  }
  /**
   * Get if show fields additional info.
   * @return true if show fields additional info
   */
  public boolean isShowFieldsAdditionalInfo() {
    return showFieldsAdditionalInfo;
  }
  
  /**
   * Set if show fields additional info.
   * @param showFieldsAdditionalInfo the new show fields additional info value
   */
  public void setShowFieldsAdditionalInfo(boolean showFieldsAdditionalInfo) {
    this.showFieldsAdditionalInfo = showFieldsAdditionalInfo;
  }
  
  /**
   * Get if can enable own list items.
   * @return boolean
   */
  public boolean isEnableOwnListItems() {
    return enableOwnListItems;
  }
  
  /**
   * Set if can enable own list items.
   * @param enableOwnListItems the new value if can enable own list items
   */
  public void setEnableOwnListItems(boolean enableOwnListItems) {
    this.enableOwnListItems = enableOwnListItems;
  }
  
  /**
   * Get if scroll form.
   * @return true if can scroll form
   */
  public boolean isScrollForm() {
    return scrollForm;
  }
  
  /**
   * Set scroll form.
   * @param scrollForm the new scroll form value
   */
  public void setScrollForm(boolean scrollForm) {
    this.scrollForm = scrollForm;
  }

  /**
   * Get section title length.
   * @return int
   */
  public int getSectionTitleLength() {
    return sectionTitleLength;
  }

  /**
   * Set section title length.
   * @param sectionTitleLength the new section title length
   */
  public void setSectionTitleLength(int sectionTitleLength) {
    this.sectionTitleLength = sectionTitleLength;
  }

  /**
   * Get if show section title as field.
   * @return boolean
   */
  public boolean isShowSectionTitleAsField() {
    return showSectionTitleAsField;
  }
  
  /**
   * Set if show section title as field.
   * @param showSectionTitleAsField the new value if show section title as field
   */
  public void setShowSectionTitleAsField(boolean showSectionTitleAsField) {
    this.showSectionTitleAsField = showSectionTitleAsField;
  }

  /**
   * Get encode filed names attribute.
   * @return true if field names sholud be encoded into XHTML-safe IDs for client field IDs
   */
  public boolean isEncodeFieldNames() {
    return encodeFieldNames;
  }

  /**
   * Set encode filed names attribute.
   * @param encodeFieldNames determine if filed names sholud be encoded 
   *                         into XHTML-safe IDs for client field IDs
   */
  public void setEncodeFieldNames(boolean encodeFieldNames) {
    this.encodeFieldNames = encodeFieldNames;
  }

  /**
   * Get filterValueTypesInHttpSave.
   * @return value of filterValueTypesInHttpSave
   */
  public boolean isFilterValueTypesInHttpSave() {
    return filterValueTypesInHttpSave;
  }

  /**
   * Set filterValueTypesInHttpSave.
   * @param filterValueTypesInHttpSave the filterValueTypesInHttpSave value to set
   */
  public void setFilterValueTypesInHttpSave(boolean filterValueTypesInHttpSave) {
    this.filterValueTypesInHttpSave = filterValueTypesInHttpSave;
  }

  /**
   * Retrieve the element titles position in the form.
   * @return String of titleOrientation
   */
  public String getTitleOrientation() {
    return titleOrientation;
  }

  /**
   * Set the element titles position in the form.
   * @param titleOrientation the titleOrientation to set
   */
  public void setTitleOrientation(String titleOrientation) {
    this.titleOrientation = titleOrientation;
  }  
  
  
  /**
   * Add asynchronous action to the form.
   * @param actionCode associated action code
   */
  public void addAsynchronousAction(String actionCode) {
    if (asynchronousActions == null) {
      asynchronousActions = new HashSet<String>();
    }
    asynchronousActions.add(actionCode);
  }
  
  /**
   * Tell is action is asynchronous.
   * @param actionCode associated action code
   * @return true if asynchronous, else false
   */
  public boolean isAsynchronousAction(String actionCode) {
    // False for every code when no action has been added.
    return asynchronousActions != null && asynchronousActions.contains(actionCode);
  }
  
}
