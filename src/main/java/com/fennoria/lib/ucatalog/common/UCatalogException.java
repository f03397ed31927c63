/*
 * Carries a numeric error code, such as one of the Constants.ERROR_* values, beside the usual
 * message and cause. Only one constructor sets the attachment; otherwise it stays null.
 */
package com.fennoria.lib.ucatalog.common;

/**
 * Исключение общего назначения для всех сервисов.
 */
public class UCatalogException extends Exception {
  /**
   * Both fields are package-private, so classes in this package can read or set them directly.
   */
  int code;
  Object attachment;

  public UCatalogException(int code) {
    super();
    this.code = code;
  }

  public UCatalogException(int code, Throwable cause) {
    super(cause);
    this.code = code;
  }

  public UCatalogException(int code, String message) {
    super(message);

    this.code = code;
  }

  public UCatalogException(int code, String message, Object attachment) {
    super(message);

    this.code = code;
    this.attachment = attachment;
  }

  public UCatalogException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public Object getAttachment() {
    return attachment;
  }
}
