/*
 * Base class for event managers that hold the IscUIObject they serve. The object can be given at
 * construction or set later; IscUIObject.setEventManager fills it in only while it is still unset.
 */
package com.ui.proxy.smartclient.widget;

import java.io.Serializable;

public abstract class AIscUIObjectEventManager implements IIscUIObjectEventManager, Serializable {

  private static final long serialVersionUID = 1L;
  
  private IscUIObject uiObject;
  
  public AIscUIObjectEventManager() {
    
  }
  
  public AIscUIObjectEventManager(IscUIObject uiObject) {
    this.uiObject = uiObject;
  }
  
  public IscUIObject getUIObject() {
    return uiObject;
  }
  
  public void setUIObject(IscUIObject uiObject) {
    this.uiObject = uiObject;
  }
  
}
