/*
 * Adds one read-only flag, false unless set, to the inherited wrapper settings.
 */
package com.fennoria.soz.ui.wrappers.properties;

public class UIComplexListFieldWrapperProperties extends UIWrapperProperties {
  boolean readOnly;

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

}
