/*
 * Builds the script text for one UI object from a named template. The template is fetched and
 * checked for a single ID placeholder, then filled from properties. Relation, title and save-state
 * settings are spliced in before its last closing brace, and any unfilled placeholders take their
 * commented defaults. Attaching an event manager links that manager back to this object if it has
 * none yet.
 */
package com.ui.proxy.smartclient.widget;

public class IscUIObject extends AIscUIComponent {

  private static final long serialVersionUID = 1L;
  
  private String template;

  private String title;
  
  private IIscUIObjectEventManager eventManager;
  
  public IscUIObject() {
  }
  
  public IscUIObject(String template, String ID) {
    this.template = template;
    setProperty("ID",  ID);
  }
  
  public IIscUIObjectEventManager getEventManager() {
    return eventManager;
  }

  public void setEventManager(IIscUIObjectEventManager eventManager) {
    this.eventManager = eventManager;
    if(eventManager instanceof AIscUIObjectEventManager && ((AIscUIObjectEventManager) eventManager).getUIObject() == null) {
      ((AIscUIObjectEventManager) eventManager).setUIObject(this);
    }
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
  
  public String serializeComponent() {
    String template = IscUIObjectTemplateFactory.getIscUIObjectFactory().getTemplate(this.template);
    String findFirstID = template.replaceFirst("(\\s|,)ID *: *\"#ID#\"(\\s|,)", "");
    // Removing the first ID assignment must change the text, and removing a second must not, so
    // only a template with exactly one "#ID#" assignment bounded by whitespace or commas passes.
    boolean checkID = ((!findFirstID.equals(template) && findFirstID.replaceFirst("(\\s|,)ID *: *\"#ID#\"(\\s|,)", "").equals(findFirstID)));
    if(!checkID) {
      throw new RuntimeException("One and only one isc object in template must have ID assignment: (ID: \"#ID#\")");
    }
    StringBuilder iscUIObjectStr = new StringBuilder(template);
    boolean saveStateDefined = iscUIObjectStr.indexOf("saveState:") != -1;
    // A template that sets saveState through its placeholder counts as defining it only when the
    // saveState property is actually set.
    if(saveStateDefined && iscUIObjectStr.indexOf("#saveState#") != -1 && getProperty("saveState") == null) {
      saveStateDefined = false;
    }
    // Protect literal "{#}" from placeholder processing; restored for the top-level object only
    int index = 0;
    while((index = iscUIObjectStr.indexOf("{#}", index)) != -1) {
      iscUIObjectStr.replace(index, index + 3, "$$$sharp$$$");
    }
    serializeProperties(iscUIObjectStr);
    
    StringBuilder otherSettingsStr = new StringBuilder(serializeUIComponentRelations() + ",");
    
    if(title != null && !"".equals(title)) {
      // The title is written twice: single-quoted as title, and double-quoted as _taskTitle_. Each
      // copy escapes its own quote character.
      otherSettingsStr.append("\ntitle: \'" + title.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n") + "\',");
    }
    if(saveStateDefined) {
      otherSettingsStr.append("initWidget: IscHelper.initWidgetWithSaveState,");
      otherSettingsStr.append("destroy: IscHelper.destroyWidgetWithSaveState,");
    }
    if(getTitle() != null) {
      otherSettingsStr.append("_taskTitle_: \"" + getTitle().replace("\\", "\\\\").replace("\r", "\\r").replaceAll("\n", "\\\\n").replaceAll("'", "\\\\'").replace("\"", "\\\"") + "\","); 
    }

    // The buffer always holds at least the relations, so after its trailing comma is dropped it is
    // spliced in at the template's last '}'.
    if(otherSettingsStr.length() > 0) {
      if(otherSettingsStr.lastIndexOf(",") == otherSettingsStr.length() - 1) {
        otherSettingsStr.deleteCharAt(otherSettingsStr.length() - 1);
      }
      int otherSettingsIndex = iscUIObjectStr.lastIndexOf("}");
      iscUIObjectStr.replace(otherSettingsIndex, otherSettingsIndex + 1, ',' + otherSettingsStr.toString() + '}');
    }
    
    serializeDefaultPropertyValues(iscUIObjectStr);
    
    // A child's text is embedded into its parent's template, so the marker must survive until the
    // outermost object's pass. Restoring it earlier would expose a '#' to the parent's placeholder
    // scans.
    if(getParentComponent() == null) {
      index = 0;
      while((index = iscUIObjectStr.indexOf("$$$sharp$$$", index)) != -1) {
        iscUIObjectStr.replace(index, index + 11, "#");
      }      
    }
    return iscUIObjectStr.toString();
  }
  
}
