/*
 * Applies key/value settings to collections of field metadata, and turns maps and values into
 * object-literal text with unquoted keys. setProperties applies every pair to every field.
 * setPropertiesConditionBased applies them only to fields whose condition property equals a given
 * value. It reads that value from the field's own properties or, failing that, finds it by
 * scanning the field's text template through checkIfPropertyInTemplate. serializeMap2JSON and
 * serializeValue2JSON call each other to handle nested maps and collections.
 */
package com.ui.proxy.smartclient.utils;

import com.ui.proxy.smartclient.widget.AIscUIComponent;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.Collection;
import java.util.Map;

public class IscUIHelper {

    /**
     * properties must alternate String keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    public static void setProperties(Collection<IscUIFieldMeta> fields, Object... properties) {
        int propertiesLength = properties.length;
        for (IscUIFieldMeta field : fields) {
            for (int index = 0; index < propertiesLength; index += 2) {
                String propertyKey = (String) properties[index];
                Object propertyValue = properties[index + 1];
                final boolean isMethod;
                // A "method:" prefix sends the pair to setMethod: "method:click" sets method
                // "click", and its value must be a String.
                if (propertyKey.startsWith("method:")) {
                    isMethod = true;
                    propertyKey = propertyKey.substring("method:".length());
                } else {
                    isMethod = false;
                }
                if (isMethod) {
                    field.setMethod(propertyKey, (String) propertyValue);
                } else {
                    field.setProperty(propertyKey, propertyValue);
                }
            }
        }
    }

    // TODO : This is too tricky, we need to work a bit more on this.
    public static void setPropertiesConditionBased(Collection<IscUIFieldMeta> fields, String conditionPropertyKey,
            Object conditionPropertyValue,
            Object... properties) {
        int propertiesLength = properties.length;
        for (IscUIFieldMeta field : fields) {
            for (int index = 0; index < propertiesLength; index += 2) {
                String propertyKey = (String) properties[index];
                Object propertyValue = properties[index + 1];
                final boolean isMethod;
                if (propertyKey.startsWith("method:")) {
                    isMethod = true;
                    propertyKey = propertyKey.substring("method:".length());
                } else {
                    isMethod = false;
                }
                // A value held directly on the field wins over the template; two nulls count as
                // equal.
                if (field.hasProperty(conditionPropertyKey)) {
                    if ((field.getProperty(conditionPropertyKey) == null && conditionPropertyValue == null) ||
                            (field.getProperty(conditionPropertyKey) != null && conditionPropertyValue != null && field.getProperty(conditionPropertyKey).equals(conditionPropertyValue))) {
                        if (isMethod) {
                            field.setMethod(propertyKey, (String) propertyValue);
                        } else {
                            field.setProperty(propertyKey, propertyValue);
                        }
                    }
                } else {
                    // Without a stored property, the condition value is looked up as text inside
                    // the field's template.
                    String fieldMetaTemplate = field.getFieldMetaTemplate();
                    int propertyIndex;
                    if ((propertyIndex = checkIfPropertyInTemplate(fieldMetaTemplate, conditionPropertyKey)) != -1) {
                        // The property's text ends at the first "\r" after it, else the first
                        // "\n", else the first "}".
                        int propertyStringEndIndex = fieldMetaTemplate.indexOf("\r", propertyIndex);
                        if (propertyStringEndIndex == -1) {
                            propertyStringEndIndex = fieldMetaTemplate.indexOf("\n", propertyIndex);
                            if (propertyStringEndIndex == -1) {
                                propertyStringEndIndex = fieldMetaTemplate.indexOf("}", propertyIndex);
                            }
                        }

                        // For a template line ` type: "text",` and key "type", propertyString is
                        // `: "text",`.
                        String propertyString = fieldMetaTemplate.substring(propertyIndex + conditionPropertyKey.length(),
                                propertyStringEndIndex);
                        // A null condition value is matched against the literal text "null".
                        String conditionPropertyValueStr = conditionPropertyValue == null ? "null" : conditionPropertyValue.toString();
                        int valueIndex;
                        // Only the first occurrence is checked. It must start the text or follow a
                        // quote, colon or whitespace, so "text" does not match inside "context";
                        // in `: "text",` it sits at index 3, after '"'.
                        if ((valueIndex = propertyString.indexOf(conditionPropertyValueStr)) != -1 && (valueIndex == 0
                                || propertyString.charAt(valueIndex - 1) == '"' || propertyString.charAt(valueIndex - 1) == ':'
                                || Character.isWhitespace(propertyString.charAt(valueIndex - 1)))) {
                            String afterValueString = propertyString.substring(valueIndex + conditionPropertyValueStr.length())
                                    .replaceAll(" ", "");
                            // After spaces are removed, only a closing quote, an optional comma or
                            // a comment may follow the value. So `: "text",` matches, while an
                            // unquoted `: 5,` does not.
                            if (afterValueString.equals("\",") || afterValueString.equals("\"") ||
                                    afterValueString.startsWith("/*") || afterValueString.startsWith("\",/*") ||
                                    afterValueString.startsWith("\"/*")) {
                                if (isMethod) {
                                    field.setMethod(propertyKey, (String) propertyValue);
                                } else {
                                    field.setProperty(propertyKey, propertyValue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first occurrence of the key that stands alone and sits at depth one
     * in the template. Standing alone means whitespace before it and whitespace or ':' after it.
     * Depth one means exactly one more "{" than "}" before it and one more "}" than "{" after it.
     * Returns -1 when none qualifies.
     */
    private static int checkIfPropertyInTemplate(String fieldMetaTemplate, String propertyKey) {
        int propertyIndex = 0;
        while (true) {
            if ((propertyIndex = fieldMetaTemplate.indexOf(propertyKey, propertyIndex)) == -1) {
                break;
            }
            char charBefore = fieldMetaTemplate.charAt(propertyIndex - 1);
            char charAfter = fieldMetaTemplate.charAt(propertyIndex + propertyKey.length());
            if (Character.isWhitespace(charBefore) && (Character.isWhitespace(charAfter) || charAfter == ':')) {
                String stringBefore = fieldMetaTemplate.substring(0, propertyIndex);
                String stringAfter = fieldMetaTemplate.substring(propertyIndex);
                if ((TextUtils.countMatches(stringBefore, "{") == TextUtils.countMatches(stringBefore, "}") + 1) &&
                        (TextUtils.countMatches(stringAfter, "}") == TextUtils.countMatches(stringAfter, "{") + 1)) {
                    break;
                }
            }
            // Moves one character past a rejected hit so the next indexOf finds a later
            // occurrence.
            propertyIndex++;
        }
        return propertyIndex;
    }

    /**
     * Keys are written unquoted through toString, in the map's iteration order: {a=1, b=x} gives
     * {a: 1,b: "x"}. Null values become null and nested maps recurse.
     */
    public static String serializeMap2JSON(Map map) {
        StringBuilder valueStrBld = new StringBuilder("{");
        for (Object valueKey : map.keySet()) {
            String valueKeyStr = valueKey.toString();
            valueStrBld.append(valueKeyStr + ": ");
            Object value = map.get(valueKey);
            if (value == null) {
                valueStrBld.append("null");
            } else if (value instanceof Map) {
                valueStrBld.append(serializeMap2JSON((Map) value));
            } else {
                valueStrBld.append(serializeValue2JSON(value));
            }
            valueStrBld.append(",");
        }
        if (!map.isEmpty()) {
            // Removes the comma after the last entry; an empty map gives "{}".
            valueStrBld.deleteCharAt(valueStrBld.length() - 1);
        }
        valueStrBld.append("}");
        return valueStrBld.toString();
    }

    /**
     * Integer, Boolean and Double are written bare. Other numbers such as Long fall through to the
     * quoted branch. The value must be non-null, and both callers here check that first.
     */
    public static String serializeValue2JSON(Object valueItem) {
        String result = null;
        if (valueItem instanceof Integer || valueItem instanceof Boolean || valueItem instanceof Double) {
            result = String.valueOf(valueItem);
        } else if (AIscUIComponent.class.isAssignableFrom(valueItem.getClass())) {
            AIscUIComponent uiComponent = (AIscUIComponent) valueItem;
            result = uiComponent.serialize();
        } else if (Collection.class.isAssignableFrom(valueItem.getClass())) {
            StringBuilder resultStr = new StringBuilder("[");
            Collection collection = (Collection) valueItem;
            for (Object obj : collection) {
                // A comma is added only once something follows the opening "[".
                if (resultStr.length() > 1) {
                    resultStr.append(',');
                }
                if (obj != null) {
                    resultStr.append(serializeValue2JSON(obj));
                } else {
                    resultStr.append("null");
                }
            }
            resultStr.append("]");
            result = resultStr.toString();
        } else {
            // The text is quoted as toString gives it, with no escaping of quotes inside.
            result = "\"" + valueItem + "\"";
        }
        return result;
    }
}
