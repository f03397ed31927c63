/*
 * A component that renders itself to script text and exposes its ID.
 */
package com.ui.proxy.smartclient.widget;

import java.io.Serializable;

public interface IIscSerializableUIComponent extends Serializable {
  
  String serialize();
  
  String getID();
  
}
