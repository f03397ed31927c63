/*
 * Declares a serializable contract that maps one string value to another.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;

public interface IDetailFormValueConverter extends Serializable {
  String convertValue(String value);
}
