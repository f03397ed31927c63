package com.ui.proxy.smartclient.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AIscUIComponent implements Cloneable, IIscHierarchicalUIComponent, IIscSerializableUIComponent {

  private static final long serialVersionUID = 1L;
  
  private Map<String, Object> attributes;
  
  private Map<String, Object> properties;
  
  private Set<String> methods;
  
  private IscUIObject rootComponent;
  
  private AIscUIComponent parentComponent;
  
  private String serializeCache;
  
  private Map<String, AIscUIComponent> childComponents;
  
  private Map<String, List<AIscUIComponent>> childComponentLists;
  
  private Map<String, Map<String, AIscUIComponent>> childComponentMaps;
  
  public boolean hasAttribute(String key) {
    return attributes != null && attributes.containsKey(key);
  }

  public <T> T getAttribute(String key, Class<T> objectClass) {
    return (T) getAttribute(key);
  }
  
  public Object getAttribute(String key) {
    return attributes != null ? attributes.get(key) : null;
  }
  
  public AIscUIComponent setAttribute(String key, Object value) {
    if(attributes == null) {
      attributes = new HashMap<String, Object>();
    }
    attributes.put(key, value);
    return this;
  }
  
  public boolean deleteAttribute(String key) {
    if(getAttribute(key) != null) {
      attributes.remove(key);
      return true;
    }else {
      return false;
    }    
  }

  public <T> T getProperty(String key, Class<T> objectClass) {
    return (T) getProperty(key);
  }
  
  public Object getProperty(String key) {
    return properties != null ? properties.get(key) : null;
  }
  
  public boolean hasProperty(String key) {
    return properties != null && properties.containsKey(key);
  }
  
  public Map<String, Object> getProperties() {
    Map<String, Object> result;
    
    if(properties != null) {
      result = properties;
    }else {
      result = Collections.emptyMap();
    }
    
    return result;
  }

  public String getID() {
    return getProperty("ID", String.class);
  }
  
  public AIscUIComponent setProperty(String key, Object value) {
    if(properties == null) {
      properties = new HashMap<String, Object>();
    }
    properties.put(key, value);
    resetSerializeCache();
    return this;
  }

  public AIscUIComponent setMethod(String key, String method) {
    if(methods == null) {
      methods = new HashSet<String>();
    }
    methods.add(key);
    setProperty(key, method);
    return this;
  }
  
  public IscUIObject getRootComponent() {
    if(rootComponent == null) {
      if(this instanceof IscUIObject && ((IscUIObject) this).getID() != null) {
        return ((IscUIObject) this);
      }else {
        throw new RuntimeException("Root UI component must be of class IscUIObject and have ID property");
      }
    }else {
      return rootComponent;
    }
  }
  
  public AIscUIComponent getParentComponent() {
    return parentComponent;
  }
  
  public AIscUIComponent getUIComponentFromMap(String mapKey, String keyInMap) {
    return childComponentMaps.get(mapKey).get(keyInMap);
  }

  public AIscUIComponent getUIComponentFromArray(String key, int index) {
    return childComponentLists.get(key).get(index);
  }

  public AIscUIComponent getUIComponent(String key) {
    return childComponents.get(key);
  }
  
  public void clear() {
    if(properties != null) {
      String id = (String) properties.get("ID");
      properties.clear();
      if(id != null) {
        setProperty("ID", id);
      }
      resetSerializeCache();
    }
  }
  
  public String serialize() {
    String serializeResult;
    if(isSerializeCache()) {
      serializeResult = getSerializeCache();
    }else {
      serializeResult = serializeComponent();
      saveSerializeCache(serializeResult);
    }
    return serializeResult;
  }
  
  protected abstract String serializeComponent();
  
  // Replaces every #key# placeholder in the template with the serialized property value
  protected void serializeProperties(StringBuilder iscUIComponentStr) {
    resetChildComponentsCache();
    
    if(properties != null && !properties.isEmpty()) {
      for(String key : properties.keySet()) {
        String expression = '#' + key + '#';
        if(iscUIComponentStr.indexOf(expression) == -1) {
          continue;
        }
        Object value = properties.get(key);
        String valueStr;
        boolean withQuotes = false;
        if(value == null) {
          valueStr = "null";
        }else if(value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float || value instanceof Boolean) {
          valueStr = String.valueOf(value);
        }else if(value instanceof String[]) {
          StringBuilder valueStrBld = new StringBuilder("[");
          String[] values = (String[]) value;
          int valuesLength = values.length;
          for(int index = 0; index < valuesLength; index++) {
            valueStrBld.append("\"" + String.valueOf(values[index]).replace("\r", "\\r").replace("\n", "\\n") + "\",");
          }
          if(valuesLength > 0) {
            valueStrBld.deleteCharAt(valueStrBld.length() - 1);
          }
          valueStrBld.append("]");
          valueStr = valueStrBld.toString();
        }else if(Collection.class.isAssignableFrom(value.getClass())) {
          StringBuilder valueStrBld = new StringBuilder("[");
          Collection values = (Collection) value;
          for(Object valueItem : values) {
            valueStrBld.append(serializeValue(valueItem, key) + ',');
          }
          if(!values.isEmpty()) {
            valueStrBld.deleteCharAt(valueStrBld.length() - 1);
          }
          valueStrBld.append("]");
          valueStr = valueStrBld.toString();
        }else if(Map.class.isAssignableFrom(value.getClass())) {
          StringBuilder valueStrBld = new StringBuilder("{");
          Map values = (Map) value;
          for(Object valueKey : values.keySet()) {
            String valueKeyStr = valueKey.toString();
            valueStrBld.append(valueKeyStr + ": " + serializeValue(values.get(valueKey), key, valueKeyStr) + ",");
          }
          if(!values.isEmpty()) {
            valueStrBld.deleteCharAt(valueStrBld.length() - 1);
          }
          valueStrBld.append("}");
          valueStr = valueStrBld.toString();
        }else if(AIscUIComponent.class.isAssignableFrom(value.getClass())) {
          valueStr = serializeValue(value, key);
        }else {
          valueStr = value.toString();
          withQuotes = !isMethod(key);
        }
        int expressionLength = expression.length();
        int lastIndex = 0;
        while(true) {
          int index = iscUIComponentStr.indexOf(expression, lastIndex);
          if(index == -1) {
            break;
          }
          String valueForReplace = valueStr;
          if(withQuotes) {
            // Quote plain values only when they stand unquoted as the value of an object field; line
            // breaks are written as \r and \n, since a string literal cannot span lines
            char oneCharBefore = iscUIComponentStr.charAt(index - 1);
            char twoCharBefore = iscUIComponentStr.charAt(index - 2);
            char firstChar = valueStr.length() > 0 ? valueStr.charAt(0) : '\u0000';
            char oneCharAfter = iscUIComponentStr.charAt(index + expressionLength);
            if((oneCharBefore == ':' || (twoCharBefore == ':' && oneCharBefore != '\'' && oneCharBefore != '"'))
                && firstChar != '[' && firstChar != '{' &&  (oneCharAfter == ' ' || oneCharAfter == ',' || oneCharAfter == ';'
                || oneCharAfter == '\r' || oneCharAfter == '\n')) {
              valueForReplace = '"' + valueStr.replace("\r", "\\r").replace("\n", "\\n") + '"';
            }
          }
          iscUIComponentStr.replace(index, index + expressionLength, valueForReplace);
          lastIndex = index + valueForReplace.length();
        }
      }
    }

  }
  
  // Replaces remaining #name# placeholders with the default value given in the following /* ... */ comment
  protected void serializeDefaultPropertyValues(StringBuilder iscUIComponentStr) {
    int propertyIndex = 0;
    while((propertyIndex = iscUIComponentStr.indexOf("#", propertyIndex)) != -1) {
      int propertyEndindex = iscUIComponentStr.indexOf("#", propertyIndex + 1);
      // A '#' of a value (no closing '#', or more than a name up to the next one) is left as it is
      String propertyName = propertyEndindex != -1 ? iscUIComponentStr.substring(propertyIndex + 1, propertyEndindex) : "";
      if(!propertyName.matches("\\w+")) {
        propertyIndex++;
      }else {
        int defaultPropertyValueStartIndex = iscUIComponentStr.indexOf("/*", propertyIndex) + 2;
        String defaultPropertyValue = iscUIComponentStr.substring(defaultPropertyValueStartIndex, iscUIComponentStr.indexOf("*/", defaultPropertyValueStartIndex)).trim();
        boolean replaceWithQuotes = "null".equals(defaultPropertyValue) && (iscUIComponentStr.charAt(propertyIndex - 1) == '"' || iscUIComponentStr.charAt(propertyIndex - 1) == '\'');
        iscUIComponentStr.replace(propertyIndex - (replaceWithQuotes ? 1 : 0), propertyEndindex + 1 + (replaceWithQuotes ? 1 : 0), defaultPropertyValue);
        propertyIndex += defaultPropertyValue.length();
      }
    }
  }

  protected boolean isMethod(String key) {
    return methods != null && methods.contains(key);
  }
  
  protected boolean isSerializeCache() {
    return serializeCache != null;
  }
  
  protected String getSerializeCache() {
    return serializeCache;
  }
  
  public void resetSerializeCache() {
    if(rootComponent != null && rootComponent != this) {
      rootComponent.resetSerializeCache();
    }
    if(isSerializeCache()) {
      serializeCache = null;
    }
  }
  
  protected void saveSerializeCache(String serializeCache) {
    this.serializeCache = serializeCache;
  }
  
  private void setRootComponent(IscUIObject rootComponent) {
    this.rootComponent = rootComponent;    
  }
  
  private void setParentComponent(AIscUIComponent parentComponent) {
    this.parentComponent = parentComponent;
    
  }

  private void resetChildComponentsCache() {
    if(childComponents == null) {
      childComponents = new HashMap<String, AIscUIComponent>();
    }else {
      childComponents.clear();
    }
    if(childComponentLists == null) {
      childComponentLists = new HashMap<String, List<AIscUIComponent>>();
    }else {
      childComponentLists.clear();
    }
    if(childComponentMaps == null) {
      childComponentMaps = new HashMap<String, Map<String, AIscUIComponent>>();
    }else {
      childComponentMaps.clear();
    }    
  }
  
  private String serializeValue(Object valueItem, String...key) {
    String result = null;
    if(valueItem instanceof Integer || valueItem instanceof Boolean) {
      result = String.valueOf(valueItem);
    }else if(AIscUIComponent.class.isAssignableFrom(valueItem.getClass())) {
      AIscUIComponent uiComponent = (AIscUIComponent) valueItem;
      uiComponent.setProperty("parentComponentId", getID());
      addChildComponent(uiComponent, key);
      result = uiComponent.serialize();
    }else {
      result = ("\"" + valueItem.toString().replace("\r", "\\r").replace("\n", "\\n") + "\"");
    }
    return result;
  }
  
  private void addChildComponent(AIscUIComponent childComponent, String...key) {
    childComponent.setRootComponent(getRootComponent());
    childComponent.setParentComponent(this);
    
    if(childComponent.getID() == null) {
      return;
    }
    
    if(key.length == 2) {
      Map<String, AIscUIComponent> childComponents = childComponentMaps.get(key[0]);
      if(childComponents == null) {
        childComponents = new HashMap<String, AIscUIComponent>();
        childComponentMaps.put(key[0], childComponents);
      }
      childComponents.put(key[1], childComponent);
    }else if(childComponentLists.get(key[0]) != null) {
      List<AIscUIComponent> uiComponentList = childComponentLists.get(key[0]);
      uiComponentList.add(childComponent);
    }else if(this.childComponents.get(key[0]) != null) {
      List<AIscUIComponent> uiComponentList = new ArrayList<AIscUIComponent>();
      childComponentLists.put(key[0], uiComponentList);
      uiComponentList.add(this.childComponents.get(key[0]));
      uiComponentList.add(childComponent);
    }else {
      this.childComponents.put(key[0], childComponent);
    }
  }
  
  protected String serializeUIComponentRelations() {
    StringBuilder serializedUIComponentRelations = new StringBuilder();
    serializedUIComponentRelations.append("getRootComponent: IscHelper.getRootComponent,\n");
    serializedUIComponentRelations.append("rootComponentId: '" + getRootComponent().getID() + "'\n");
    if(getParentComponent() != null) {
      serializedUIComponentRelations.append(",getParentComponent: IscHelper.getParentComponent,\n");
      serializedUIComponentRelations.append("parentComponentId: '" + getParentComponent().getID() + "'");
    }
    
    serializeChildComponentRelations(serializedUIComponentRelations);
    
    serializeChildComponentListRelations(serializedUIComponentRelations);
    
    return serializeChildComponentMapRelations(serializedUIComponentRelations);
  }

  private String serializeChildComponentMapRelations(StringBuilder serializedUIComponentRelations) {
    if(!childComponentMaps.isEmpty()) {
      serializedUIComponentRelations.append(",\ngetUIComponentFromMap: IscHelper.getUIComponentFromMap");
      serializedUIComponentRelations.append(",\nchildComponentMaps: {");
      for(String key : childComponentMaps.keySet()) {
        serializedUIComponentRelations.append("\n" + key + ": {");
        Map<String, AIscUIComponent> childComponents = childComponentMaps.get(key);
        for(String childComponentKey : childComponents.keySet()) {
          serializedUIComponentRelations.append("'" + childComponentKey + "': '" + childComponents.get(childComponentKey).getID() + "',");
        }
        serializedUIComponentRelations.deleteCharAt(serializedUIComponentRelations.length() - 1);
        serializedUIComponentRelations.append("},");
      }
      serializedUIComponentRelations.deleteCharAt(serializedUIComponentRelations.length() - 1);
      serializedUIComponentRelations.append("\n}");
    }    
    
    return serializedUIComponentRelations.toString();
  }

  private void serializeChildComponentListRelations(StringBuilder serializedUIComponentRelations) {
    if(!childComponentLists.isEmpty()) {
      serializedUIComponentRelations.append(",\ngetUIComponentFromArray: IscHelper.getUIComponentFromArray");
      serializedUIComponentRelations.append(",\nchildComponentLists: {");
      for(String key : childComponentLists.keySet()) {
        serializedUIComponentRelations.append("\n'" + key + "': [");
        for(AIscUIComponent childComponent : childComponentLists.get(key)) {
          serializedUIComponentRelations.append("'" + childComponent.getID() + "',");
        }
        serializedUIComponentRelations.deleteCharAt(serializedUIComponentRelations.length() - 1);
        serializedUIComponentRelations.append("],");
      }
      serializedUIComponentRelations.deleteCharAt(serializedUIComponentRelations.length() - 1);
      serializedUIComponentRelations.append("\n}");
    }
  }

  private void serializeChildComponentRelations(StringBuilder serializedUIComponentRelations) {
    if(!childComponents.isEmpty()) {
      serializedUIComponentRelations.append(",\ngetUIComponent: IscHelper.getUIComponent");
      serializedUIComponentRelations.append(",\nchildComponents: {");
      for(String key : childComponents.keySet()) {
        serializedUIComponentRelations.append("\'" + key + "': '" + childComponents.get(key).getID() + "',");
      }
      serializedUIComponentRelations.deleteCharAt(serializedUIComponentRelations.length() - 1);
      serializedUIComponentRelations.append("}");
    }
  }
  
  protected AIscUIComponent clone() {
    AIscUIComponent clone;
    try {
      clone = (AIscUIComponent) super.clone();
    } catch (CloneNotSupportedException cnsexc) {
      throw new RuntimeException(cnsexc);
    }
    if(attributes != null) {
      clone.attributes = new HashMap<String, Object>(attributes);
    }
    if(properties != null) {
      clone.properties = new HashMap<String, Object>(properties);
    }
    if(methods != null) {
      clone.methods = new HashSet<String>(methods);
    }
    if(childComponents != null) {
      clone.childComponents = new HashMap<String, AIscUIComponent>(childComponents);
    }
    if(childComponentLists != null) {
      clone.childComponentLists = new HashMap<String, List<AIscUIComponent>>(childComponentLists);
    }
    if(childComponentMaps != null) {
      clone.childComponentMaps = new HashMap<String, Map<String, AIscUIComponent>>(childComponentMaps);
    }
    return clone;
  }
  
}
