/*
 * Navigation over a component tree: the root, the parent, and children found by property key, list
 * index or map key.
 */
package com.ui.proxy.smartclient.widget;

public interface IIscHierarchicalUIComponent {
  
  public IscUIObject getRootComponent();
  
  public AIscUIComponent getParentComponent();
  
  public AIscUIComponent getUIComponentFromMap(String mapKey, String keyInMap);
  
  public AIscUIComponent getUIComponentFromArray(String key, int index);

  public AIscUIComponent getUIComponent(String key);
  
}
