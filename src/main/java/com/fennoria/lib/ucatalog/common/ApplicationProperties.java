/*
 * Reads and writes JVM system properties under a per-application namespace. Each method puts
 * Constants.WEBAPP_NAME and an underscore before the key when that name is non-blank, so "mode"
 * becomes "sopka_mode". getSystemProperties reverses this by keeping only the prefixed entries and
 * stripping the prefix.
 */
package com.fennoria.lib.ucatalog.common;

import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Обеспечивает доступ к параметрам приложения.
 */
public class ApplicationProperties {

  public static void setSystemProperty(String key, String value) {
    key = StringUtils.isNotBlank(Constants.WEBAPP_NAME) ? Constants.WEBAPP_NAME + "_" + key : key;
    System.setProperty(key, value);
  }

  public static String getSystemProperty(String key) {
    return getSystemProperty(key, null);
  }
  
  public static Properties getSystemProperties() {
    Properties props = System.getProperties();
    String keyPrefix = StringUtils.isNotBlank(Constants.WEBAPP_NAME) ? Constants.WEBAPP_NAME + "_" : null;
    // With the prefix "sopka_", an entry "sopka_mode=on" comes back as "mode=on" and
    // "java.version" is dropped; stripped keys cannot collide because every kept key loses a
    // prefix of the same length.
    Map<Object, Object> searchedProps = props.entrySet().stream()
    .filter(p -> keyPrefix == null || StringUtils.startsWith(p.getKey().toString(), keyPrefix))
    .collect(Collectors.toMap(
      p -> p.getKey().toString().substring(keyPrefix != null ? keyPrefix.length() : 0), 
      e -> e.getValue()));
    props = new Properties();
    props.putAll(searchedProps);
    return props;
  }
  
  public static String getSystemProperty(String key, String defaultValue) {
    key = StringUtils.isNotBlank(Constants.WEBAPP_NAME) ? Constants.WEBAPP_NAME + "_" + key : key;
    return System.getProperty(key, defaultValue);
  }

  public static boolean getBooleanProperty(String key) {
    // Boolean.getBoolean is true only when the prefixed property exists and equals "true",
    // ignoring case; a missing property or any other value gives false.
    key = StringUtils.isNotBlank(Constants.WEBAPP_NAME) ? Constants.WEBAPP_NAME + "_" + key : key;
    return Boolean.getBoolean(key);
  }
}
