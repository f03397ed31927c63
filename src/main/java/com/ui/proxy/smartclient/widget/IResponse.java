/*
 * Response data as a map, with per-action results and a serialized form.
 */
package com.ui.proxy.smartclient.widget;

import java.util.Map;

public interface IResponse extends Map<String, Object> {

  Object getResult(String action);
  
  String serializeResult();
}
