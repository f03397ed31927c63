/*
 * A serializable object with one string field, written by TestUnit.testOutput.
 */
package com.fennoria.lib.ucatalog.common;

import java.io.Serializable;

class Test implements Serializable {
  String p1 = "123";
}
