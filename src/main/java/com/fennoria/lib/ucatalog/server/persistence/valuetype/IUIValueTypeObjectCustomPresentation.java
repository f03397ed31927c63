/*
 * Declares a serializable contract that turns a UcValueObject into a string for display.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;

import java.io.Serializable;

public interface IUIValueTypeObjectCustomPresentation extends Serializable {
  public String getPresentationString(final UcValueObject value);
}
