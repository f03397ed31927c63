/*
 * Handles one request for a UI object and returns a response.
 */
package com.ui.proxy.smartclient.widget;

public interface IIscUIObjectEventManager {

  IResponse perform(IRequest request);
  
}
