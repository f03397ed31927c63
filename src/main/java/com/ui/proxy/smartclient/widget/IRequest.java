/*
 * Request parameters as a string map, plus the name of the requested action.
 */
package com.ui.proxy.smartclient.widget;

import java.util.Map;

public interface IRequest extends Map<String, String>  {

  public String getAction();
  
}
