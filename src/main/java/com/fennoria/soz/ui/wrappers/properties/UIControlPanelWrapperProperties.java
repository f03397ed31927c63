package com.fennoria.soz.ui.wrappers.properties;

public class UIControlPanelWrapperProperties extends UIWrapperProperties {

  private String edgeImage;
  private String edgeImageEmphasized;
  /**
   * Starts at 0; the setter takes any int, negative included, without checking.
   */
  private int heightDelta = 0;
  /**
   * Used unless replaced through the setter; titleCSSClass, unlike this one, starts null.
   */
  private String controlPanelTitleClass = "controlPanelWrapper_controlPanelTitle";
  private String title;
  private String titleCSSClass;
  
  public UIControlPanelWrapperProperties() {
    super();
  }
  
  /**
   * Get Edge Image.
   * @return String edge image
   */
  public String getEdgeImage() {
    return edgeImage;
  }
  
  /**
   * Set edge image.
   * @param edgeImage the new edge image
   */
  public void setEdgeImage(String edgeImage) {
    this.edgeImage = edgeImage;
  }
  
  /**
   * Get edge image emphasized.
   * @return String image emphasized
   */
  public String getEdgeImageEmphasized() {
    return edgeImageEmphasized;
  }
  
  /**
   * Set edge image emphasized.
   * @param edgeImageEmphasized the new edge image emphasized
   */
  public void setEdgeImageEmphasized(String edgeImageEmphasized) {
    this.edgeImageEmphasized = edgeImageEmphasized;
  }
  
  /**
   * Get height delta.
   * @return int
   */
  public int getHeightDelta() {
    return heightDelta;
  }
  
  /**
   * Set height delta.
   * @param heightDelta the new height delta
   */
  public void setHeightDelta(int heightDelta) {
    this.heightDelta = heightDelta;
  }
  
  /**
   * Get control panel title class.
   * @return String class
   */
  public String getControlPanelTitleClass() {
    return controlPanelTitleClass;
  }
  
  /**
   * Set control panel title class.
   * @param controlPanelTitleClass the new control panel title class
   */
  public void setControlPanelTitleClass(String controlPanelTitleClass) {
    this.controlPanelTitleClass = controlPanelTitleClass;
  }
  
  /**
   * Tell if is title.
   * @return true if is title, else false
   */
  public boolean isTitle() {
    // A null or empty title counts as no title, but a title of only spaces still counts as one.
    return title != null && !"".equals(title);
  }
  
  /**
   * Get title.
   * @return String title
   */
  public String getTitle() {
    return title;
  }

  /**
   * Set title.
   * @param title the new title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Get title CSS class.
   * @return String class
   */
  public String getTitleCSSClass() {
    return titleCSSClass;
  }

  /**
   * Set title CSS class.
   * @param titleCSSClass the new title CSS class
   */
  public void setTitleCSSClass(String titleCSSClass) {
    this.titleCSSClass = titleCSSClass;
  }

}
