/*
 * Adds only an explicit no-argument constructor to the inherited wrapper settings.
 */
package com.fennoria.soz.ui.wrappers.properties;

public class UIIntervalWrapperProperties extends UIWrapperProperties {

  public UIIntervalWrapperProperties() {
    super();
  }

}
