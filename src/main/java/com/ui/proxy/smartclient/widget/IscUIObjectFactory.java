/*
 * Keeps one factory per key in a static map, and in each factory keeps the objects it created,
 * indexed by ID for later lookup. Generated IDs join the template name, with dots turned into
 * underscores, to the current time in milliseconds.
 */
package com.ui.proxy.smartclient.widget;

import java.util.HashMap;
import java.util.Map;

public class IscUIObjectFactory {
  
  private static Map<String, IscUIObjectFactory> uiObjectFactoryCache = new HashMap<String, IscUIObjectFactory>();
  
  private Map<String, IscUIObject> uiObjectCache = new HashMap<String, IscUIObject>();
  
  private IscUIObjectFactory() {
    
  }
  
  public static IscUIObjectFactory getIscUIObjectFactory(String key) {
    IscUIObjectFactory uiObjectFactory = uiObjectFactoryCache.get(key); 
    if(uiObjectFactory == null) {
      uiObjectFactory = new IscUIObjectFactory();
      uiObjectFactoryCache.put(key, uiObjectFactory);
    }
    return uiObjectFactory;
  }

  public IscUIObject newIscUIObject(String templateName) {
    return newIscUIObject(templateName, nextUIObjectID(templateName.replaceAll("\\.",  "_")));
  }
  
  public IscUIObject newIscUIObject(String templateName, String objectId) {
    IscUIObject iscUIObject = new IscUIObject(templateName, objectId);
    uiObjectCache.put(objectId, iscUIObject);
    return iscUIObject;
  }

  public IscUIObject getUIObject(String objectId) {
    return uiObjectCache.get(objectId);
  }
  
  private String nextUIObjectID(String prefix) {
    String id = prefix + "_" + System.currentTimeMillis();
    String idLeft;
    int suffix = 1;
    // Objects made within the same millisecond collide. A counter is then appended until the ID is
    // free, so template "a.b" gives "a_b_<millis>" and then "a_b_<millis>_1".
    if(uiObjectCache.containsKey(id)) {
      idLeft = id;
      do {
        id = idLeft + '_' + (suffix++);
      }while(uiObjectCache.containsKey(id));
    }
    return id;
  }
  
  /**
   * Drops the cached factories for every key. This instance's own object cache is left unchanged.
   */
  public void clear() {
    uiObjectFactoryCache.clear();
  }
  
}
