/*
 * Keeps JSON fragments and typed objects keyed by id, and builds one JSON array from the fragments
 * in the order of objectIds. The array text is built on the first getJson() call and cached, so
 * ids or fragments added later do not change it.
 */
package com.ui.proxy.smartclient.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectResultSet<T> {

    private List<String> objectIds = new ArrayList<String>();
    private Map<String, String> jsonStrings = new HashMap<String, String>();
    private Map<String, T> objects;
    private String json;

    public List<String> getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(List<String> objectIds) {
        this.objectIds = objectIds;
    }

    public void addObject(String id, String jsonString) {
        jsonStrings.put(id, jsonString);
    }

    public void addObject(String id, T object) {
        if (objects == null) {
            objects = new HashMap<String, T>();
        }
        objects.put(id, object);
    }

    public boolean isObject(String id) {
        return objects != null && objects.containsKey(id);
    }

    public String getJson() {
        if (json == null) {
            StringBuilder jsonStr = new StringBuilder("[");
            if (!objectIds.isEmpty()) {
                for (String id : objectIds) {
                    // Each fragment is wrapped in braces: ids [a, b] with fragments "x:1" and
                    // "y:2" give "[{x:1}, {y:2}]". An id with no fragment yields "{null}".
                    jsonStr.append("{" + jsonStrings.get(id) + "}, ");
                }
                // Drops the trailing ", " left by the last id; it is skipped when there are no ids
                // so "[" is kept.
                jsonStr.delete(jsonStr.length() - 2, jsonStr.length());
            }
            jsonStr.append("]");
            // Newlines inside fragments become "<br />" so the array stays on one line.
            json = jsonStr.toString().replaceAll("\n", "<br />");
        }
        return json;
    }
    
    public String getJson(String id) {
        return jsonStrings.get(id);
    }

}
