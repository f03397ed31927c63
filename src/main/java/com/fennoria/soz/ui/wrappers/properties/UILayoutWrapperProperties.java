package com.fennoria.soz.ui.wrappers.properties;

import com.fennoria.soz.ui.Constants;

public class UILayoutWrapperProperties extends UIWrapperProperties {

  /**
   * Starts at 10, while the other int fields here start at 0; the setter accepts any int without
   * checking.
   */
  private int layoutType = Constants.LAYOUT_TYPE_VERTICAL;
  /**
   * Both margins start at 0, and their setters accept negative values unchanged.
   */
  private int layoutMargin;
  private int membersMargin;
  /**
   * Null until set, so callers must handle a missing alignment.
   */
  private String defaultLayoutAlign;

  /**
   * Default constructor.
   */
  public UILayoutWrapperProperties() {
    super();
  }

  /**
   * Get layout type.
   * @return int 
   */
  public int getLayoutType() {
    return layoutType;
  }
  /**
   * Set layout type.
   * @param layoutType the new layout type
   */
  public void setLayoutType(int layoutType) {
    this.layoutType = layoutType;
  }
  
  /**
   * Get layout margin.
   * @return int
   */
  public int getLayoutMargin() {
    return layoutMargin;
  }
  /**
   * Set layout margin.
   * @param layoutMargin the new layout margin
   */
  public void setLayoutMargin(int layoutMargin) {
    this.layoutMargin = layoutMargin;
  }
  
  /**
   * Get members margin.
   * @return int
   */
  public int getMembersMargin() {
    return membersMargin;
  }
  
  /**
   * Set members margin.
   * @param membersMargin the new members margin
   */
  public void setMembersMargin(int membersMargin) {
    this.membersMargin = membersMargin;
  }
  
  /**
   * Get default layout align.
   * @return String align
   */
  public String getDefaultLayoutAlign() {
    return defaultLayoutAlign;
  }
  
  /**
   * Set default layout align.
   * @param defaultLayoutAlign the new default layout align
   */
  public void setDefaultLayoutAlign(String defaultLayoutAlign) {
    this.defaultLayoutAlign = defaultLayoutAlign;
  }
  
}
