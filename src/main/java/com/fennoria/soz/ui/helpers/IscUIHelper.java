package com.fennoria.soz.ui.helpers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMetaFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IscUIHelper {

	private static Logger generalLogger = Logger.getLogger(UibIncident.class);

	public static final int TARGET_UI_FORM = 0;
	public static final int TARGET_UI_CRITERIA_FORM = 1;
	public static final int TARGET_UI_GRID = 2;
	public static final int TARGET_UI_WRITABLE_GRID = 3;

	/**
	 * Convert a given value type into the respective SC field definition
	 * @param valueType
	 * @return the converted field
	 */
	public static IscUIFieldMeta convertUcValueType(final UcValueType valueType) {
		return convertUcValueType(valueType, TARGET_UI_FORM);
	}
	
	public static IscUIFieldMeta convertUcValueType(final UcValueType valueType, String fieldMetaPrefix) {
		return convertUcValueType(valueType, TARGET_UI_FORM, fieldMetaPrefix);
	}

	public static IscUIFieldMeta convertUcValueType(final UcValueType valueType, final int targetUI) {
		return convertUcValueType(valueType, targetUI, null);
	}
	
	/**
	 * Convert a given value type into the respective SC field definition
	 * 
	 * @param valueType -
	 *            the UC value type which is to be converted
	 * @param targetUI -
	 *            the kind of UI the field is to be displayed in
	 * @param fieldMetaPrefix -
	 *            optional prefix of the field template name
	 * @return the converted field
	 */
	public static IscUIFieldMeta convertUcValueType(final UcValueType valueType, final int targetUI, String fieldMetaPrefix) {
		if (valueType.getRefValueType() != null) {
			return convertUcValueType(valueType.getRefValueType(), targetUI, fieldMetaPrefix);
		}
		IscUIFieldMeta fieldMeta;
		if ((valueType.getMetaType().getId()) == 110 && ((UcValueTypeObject) valueType).getUIExtension().isShowReference()) {
			// create generic link field
			fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaLink.fld");
		} else if ((targetUI != TARGET_UI_GRID) && !(targetUI == TARGET_UI_WRITABLE_GRID && valueType.getUIExtension().isReadOnly())) {
			if ((valueType.getMetaType().getId()) == 30) {
				// create date field
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaDate.fld");
			} else if ((valueType.getMetaType().getId()) == 40) {
				final UcValueTypeDateTime valueTypeDateTime = (UcValueTypeDateTime) valueType;
				if (valueTypeDateTime.getUIExtension().isShowWithoutTime()) {
					// create date field
					fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaDate.fld");
				} else {
					// create date time field
					fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaDateTime.fld");
				}
			} else if ((valueType.getMetaType().getId()) == 60) {
				final UcValueTypeList valueTypeList = (UcValueTypeList) valueType;
				// create selectItem Field
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaSelect.fld");
				// add the list items to the valueMap
				fillListFieldValueMap(fieldMeta, valueTypeList);
				// if mandatory is on ==> remove empty value
				if (valueType.getMandatory()) {
					if (targetUI == TARGET_UI_FORM || (targetUI == TARGET_UI_WRITABLE_GRID && !valueType.getUIExtension().isReadOnly())) {
						fieldMeta.setProperty("allowEmptyValue", false);
					}
				}
				if (targetUI == TARGET_UI_WRITABLE_GRID && !valueType.getUIExtension().isReadOnly()) {
					fieldMeta.setMethod("change", "IscHelper.editableListFieldChanged");
				}
				// mark field as multiple select if maxSelectedAmount > 1
				if (valueTypeList.getMaxSelectedAmount() > 1) {
					fieldMeta.setProperty("multiple", true);
				}

			} else if ((valueType.getMetaType().getId()) == 80) {
				// create boolean field
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaBoolean.fld");
			} else if ((valueType.getMetaType().getId()) == 90) {
				// create integer field
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaInteger.fld");
			} else if (((valueType.getMetaType().getId()) == 70) && !valueType.getUIExtension().isReadOnly()) {
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaFile.fld");
			} else if ((valueType.getMetaType().getId()) == 20
					&& ((UcValueTypeText) valueType).getIsMultiple()) {
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaTextArea.fld");
			} else {
				// create item field
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate(
					(fieldMetaPrefix != null ? fieldMetaPrefix : "") + (valueType.getUIExtension().isSecured() ? "FieldMetaPassword.fld" : "FieldMetaText.fld"));
			}
		} else {
			if (valueType.getMetaType().getId() == Constants.METATYPE_TEXT && ((UcValueTypeText) valueType).getIsMultiple()) {
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate((fieldMetaPrefix != null ? fieldMetaPrefix : "") + "FieldMetaTextArea.fld");
			} else {
				fieldMeta = IscUIFieldMetaFactory.getIscUIObjectFactory().getTemplate(
					(fieldMetaPrefix != null ? fieldMetaPrefix : "")
						+ (valueType.getUIExtension().isSecured() ? "FieldMetaPassword.fld" : "FieldMetaText.fld"));
			}
		}

		// set the field name
		fieldMeta.setProperty("fieldName", valueType.getName());
		// set the caption
		String fieldCaption = valueType.getUIExtension().getCaption();
		if (!StringUtils.isEmpty(valueType.getUIExtension().getUnderCaptionHint())) {
			fieldCaption += "&nbsp;<span style=\\\"font-weight: normal\\\"><small><i>" + valueType.getUIExtension().getUnderCaptionHint() + "</i></small></span>";
		}
		fieldMeta.setProperty("fieldCaption", fieldCaption);
		if (valueType.getUIExtension().getCaptionHint() != null)
			fieldMeta.setProperty("fieldCaptionHint", valueType.getUIExtension().getCaptionHint());

		// set the required property
		if (targetUI == TARGET_UI_FORM || (targetUI == TARGET_UI_WRITABLE_GRID && !valueType.getUIExtension().isReadOnly())) {
			fieldMeta.setProperty("required", valueType.getMandatory());
		}
		if (valueType.getUIExtension().isReadOnly())
			fieldMeta.setProperty("canEdit", false);
		if (!valueType.getUIExtension().isVisible())
			fieldMeta.setProperty("visible", false);
		// property for empty display
		if (valueType.getUIExtension().getEmptyDesignation() != null && !"".equals(valueType.getUIExtension().getEmptyDesignation())) {
			fieldMeta.setProperty("emptyDisplayValue", valueType.getUIExtension().getEmptyDesignation());
		}
		return fieldMeta;
	}

	/**
	 * Helper method to put the values of a list valueType into the field
	 * 
	 * @param fieldMetaList -
	 *            the fieldlist which contains the desired field
	 * @param valueTypeList -
	 *            the value type provider
	 */
	public static void fillListFieldValueMap(List<IscUIFieldMeta> fieldMetaList, UcValueTypeList valueTypeList) {
		IscUIFieldMeta fieldMeta = fieldMetaList.stream().collect(
			Collectors.toMap(item -> (String) item.getProperty("fieldName"), Function.identity())).get(valueTypeList.getName());
		if (fieldMeta != null) {
			fillListFieldValueMap(fieldMeta, valueTypeList);
		}
	}

	/**
	 * Helper method to put the values of a list valueType into the field
	 * 
	 * @param fieldMeta -
	 *            the field whose valueMap has to be set
	 * @param valueTypeList -
	 *            the value type provider
	 */
	public static void fillListFieldValueMap(IscUIFieldMeta fieldMeta, UcValueTypeList valueTypeList) {
		StringBuilder valueMap = new StringBuilder();
		boolean showNotes = valueTypeList.getUIExtension().isShowNotes();

		// check if there are list items
		if (!valueTypeList.getActiveListItems().isEmpty()) {
			for (UcListItem listItem : valueTypeList.getActiveListItems()) {
				if (!listItem.getVisible()) {
					continue;
				}
				// if showNotes == false use item names
				valueMap.append(listItem.getIndex()
					+ ": '"
					+ escapeJsLiteral(showNotes && listItem.getNote() != null && !"".equals(listItem.getNote()) ? listItem.getNote() : listItem.getName())
					+ "'");
				valueMap.append(",");
			}
			valueMap.insert(0, "{");
			if (valueMap.length() > 1) {
				valueMap.replace(valueMap.length() - 1, valueMap.length(), "}");
			} else {
				valueMap.append("}");
			}
		} else {
			valueMap.append("{}");
		}
		// add the value map to the field
		fieldMeta.setProperty("values", valueMap.toString());
	}

	/**
	 * Convert the fields of a given composition to SC fields
	 * 
	 * @param compositionValueType -
	 *            the given valueTypeComposition
	 * @return a List of converted fields
	 */
	public static List<IscUIFieldMeta> convertUcValueTypes(
		final UcValueTypeComposition compositionValueType,
		Collection<String> containerFields) {
		return convertUcValueTypes(compositionValueType, containerFields, TARGET_UI_FORM);
	}

	/**
	 * Convert the fields of a given composition to SC fields
	 * 
	 * @param compositionValueType -
	 *            the given valueTypeComposition
	 * @return a List of converted fields
	 */
	public static List<IscUIFieldMeta> convertUcValueTypes(
		final UcValueTypeComposition compositionValueType,
		Collection<String> containerFields,
		String fieldMetaPrefix) {
		return convertUcValueTypes(compositionValueType, containerFields, TARGET_UI_FORM, fieldMetaPrefix);
	}

	public static List<IscUIFieldMeta> convertUcValueTypes(
		final UcValueTypeComposition compositionValueType,
		Collection<String> containerFields,
		int targetUI) {
		return convertUcValueTypes(compositionValueType, containerFields, targetUI, null);
	}

	/**
	 * Convert the fields of a given composition to SC fields
	 * 
	 * @param compositionValueType -
	 *            the given valueTypeComposition
	 * @return a List of converted fields
	 */
	public static List<IscUIFieldMeta> convertUcValueTypes(
		final UcValueTypeComposition compositionValueType,
		Collection<String> containerFields,
		int targetUI,
		String fieldMetaPrefix) {
		final List<IscUIFieldMeta> fields = new ArrayList<IscUIFieldMeta>();
		UcValueType valueType;
		// traverse the requested composition value types
		for (String valueTypeName : containerFields) {
			valueType = compositionValueType.getValueTypeByValueTypeName(valueTypeName);
			if (valueType != null) {
				fields.add(convertUcValueType(valueType, targetUI, fieldMetaPrefix));
			}
		}
		return fields;
	}
	
	/**
	 * Converts all value types
	 * 
	 * @param valueTypeContainer
	 * @return a List of converted fields
	 */
	public static List<IscUIFieldMeta> convertUcValueTypes(final UcValueTypeContainer valueTypeContainer) {
		return convertUcValueTypes(valueTypeContainer, TARGET_UI_FORM, null);
	}
	
	/**
	 * Converts all value types
	 * 
	 * @param valueTypeContainer
	 * @param fieldMetaPrefix
	 * @return a List of converted fields
	 */
	public static List<IscUIFieldMeta> convertUcValueTypes(final UcValueTypeContainer valueTypeContainer, String fieldMetaPrefix) {
		return convertUcValueTypes(valueTypeContainer, TARGET_UI_FORM, fieldMetaPrefix);
	}

	/**
	 * Converts all value types
	 * 
	 * @param valueTypeContainer
	 * @param targetUI
	 * @param fieldMetaPrefix
	 * @return a List of converted fields
	 */
	public static List<IscUIFieldMeta> convertUcValueTypes(final UcValueTypeContainer valueTypeContainer, int targetUI, String fieldMetaPrefix) {
		final List<IscUIFieldMeta> fields = new ArrayList<IscUIFieldMeta>();
		
		int mTypeId;
		
		// traverse all container value types
		for (UcValueType valueType : valueTypeContainer.getValueTypes()) {	
			mTypeId = valueType.getMetaType().getId();
			
			// skip meta types 10 and 130 and hidden value types
			if (!(		mTypeId == Constants.METATYPE_COMPOSITION
					||	mTypeId == Constants.METATYPE_ARRAY
					||	valueType.getUIExtension().isHidden())) {
				fields.add(convertUcValueType(valueType, targetUI, fieldMetaPrefix));
			}
		}
		return fields;
	}

	/**
     * @param valueTypeComposition
     * @return the names of the editable value types
     */
    public static Set<String> getDynamicFormEditableValueTypeNames(UcValueTypeComposition valueTypeComposition) {
        Set<String> editableValueTypeNames = new HashSet<String>();
        
        for (UcValueType childValueType : valueTypeComposition.getValueTypes()) {
				// do not add read-only fields, links and files to the set of editable fields
				if (!(childValueType.getUIExtension().isReadOnly() ||
					  childValueType.getMetaType().getId() == Constants.METATYPE_OBJECT ||
					  childValueType.getMetaType().getId() == Constants.METATYPE_FILE)) {
						editableValueTypeNames.add(childValueType.getName());
				}
        }
        
        return editableValueTypeNames;
    }

	public static String object2JSON(UcObject object, Collection<UcValueType> valueTypes) {
		UcValueComposition valueComposition = (UcValueComposition) object.getValue();
		StringBuilder result = new StringBuilder("{id: '" + (object.getId() == null ? "_empty_" : escapeJsLiteral(object.getId())) + "',");
		UcValue value;
		for (UcValueType valueType : valueTypes) {
			value = valueComposition.getValueByValueTypeId(valueType.getId());
			value2JSON(result, value);
		}
		if (result.length() > 1)
			result.deleteCharAt(result.length() - 1);
		result.append("}");
		return result.toString();
	}

	/**
	 * Convert a given object into a JSON representation
	 * 
	 * @param object -
	 *            the object, which is to be converted
	 * @param valueTypeNames -
	 *            the names of the value types, which should be converted
	 * @return the JSON representation
	 */
	public static String object2JSON(UcObject object, final String... valueTypeNames) {
		UcValueComposition valueComposition = (UcValueComposition) object.getValue();
		StringBuilder result = new StringBuilder("{id: '" + (object.getId() == null ? "_empty_" : escapeJsLiteral(object.getId())) + "',");
		UcValue value;
		for (int index = 0, valueTypeNamesLength = valueTypeNames.length; index < valueTypeNamesLength; index++) {
			value = valueComposition.getValueByValueTypeName(valueTypeNames[index]);
			value2JSON(result, value);
		}
		if (result.length() > 1)
			result.deleteCharAt(result.length() - 1);
		result.append("}");
		return result.toString();
	}

	/**
	 * Convert a given object into a JSON representation
	 * 
	 * @param object -
	 *            the object, which is to be converted
	 * @return the JSON representation
	 */
	public static String object2JSON(UcObject object) {
		UcValueComposition valueComposition = (UcValueComposition) object.getValue();
		StringBuilder result = new StringBuilder("{id: '" + (object.getId() == null ? "_empty_" : escapeJsLiteral(object.getId())) + "',");
		for (UcValue value : valueComposition.getValues()) {
			value2JSON(result, value);
		}

		if (result.length() > 1)
			result.deleteCharAt(result.length() - 1);
		result.append("}");
		return result.toString();
	}

	/**
	 * Convert a given value container into a JSON representation
	 * 
	 * @param valueContainer -
	 *            the value container, which is to be converted
	 * @return the JSON representation
	 */
	public static String object2JSON(UcValueContainer valueContainer) {
		StringBuilder result = new StringBuilder("{id: '" + (valueContainer.getId() != null ? escapeJsLiteral(valueContainer.getId()) : "_empty_") + "',");
		for (UcValue value : valueContainer.getValues()) {
			value2JSON(result, value);
		}

		if (result.length() > 1)
			result.deleteCharAt(result.length() - 1);
		result.append("}");
		return result.toString();
	}

	/**
	 * Convert a given object into a JSON representation
	 * 
	 * @param objectId -
	 *            the id of the object, which is to be converted
	 * @param values -
	 *            the values, which should be converted
	 * @return the JSON representation
	 */
	public static String object2JSON(String objectId, Collection<UcValue> values) {
		StringBuilder result = new StringBuilder("{id: '" + (objectId == null ? "_empty_" : escapeJsLiteral(objectId)) + "',");
		for (UcValue value : values) {
			value2JSON(result, value);
		}
		if (result.length() > 1)
			result.deleteCharAt(result.length() - 1);
		result.append("}");
		return result.toString();
	}

	/**
	 * Convert a set of entities to the interface representation
	 * 
	 * @param valueContainers -
	 *            the set of entities, which should be converted
	 * @return the JSON representation
	 */
	public static String objects2JSON(List<UcValueContainer> valueContainers) {
		StringBuilder result = new StringBuilder("[");
		int id;

		if (valueContainers != null && !valueContainers.isEmpty()) {
			UcValueText idValue;

			id = 1;
			for (UcValueContainer valueContainer : valueContainers) {
				result.append("{");

				// add the id if there is no value object, which contains the id
				idValue = valueContainer.getValue("id", UcValueText.class);
				if (idValue == null) {
					if (valueContainer.getId() != null) {
						result.append("id: '" + escapeJsLiteral(valueContainer.getId()) + "',");
					} else {
						result.append("id: '" + (id++) + "',");
					}

				}

				// add the other values and ids
				for (UcValue value : valueContainer.getValues()) {
					value2JSON(result, value);
				}

				// remove last comma
				result.deleteCharAt(result.length() - 1);

				// close object
				result.append("},");
			}

			// remove last comma
			result.deleteCharAt(result.length() - 1);
		}

		// close array
		result.append("]");

		return result.toString();
	}

	/**
	 * Helper method to convert a list of given object into a JSON representation
	 * 
	 * @param objects -
	 *            the objects, which are to be converted
	 * @param valueTypes -
	 *            the valueTypes which are to be included
	 * @return the JSON representation
	 */
	public static String objects2JSON(List<UcObject> objects, Collection<UcValueType> valueTypes) {
		StringBuilder result = new StringBuilder("[");
		if (objects != null && !objects.isEmpty()) {
			for (UcObject object : objects) {
				result.append(object2JSON(object, valueTypes));
				result.append(',');
			}
			result.deleteCharAt(result.length() - 1);
		}
		result.append("]");
		return result.toString();
	}

	private static void value2JSON(StringBuilder result, UcValue value) {
		if (value != null && value.getRefValue() != null) {
			value2JSON(result, value.getRefValue());
		} else if (value != null && (!value.isEmpty() || value.getValueType().getMetaType().getId() == Constants.METATYPE_BOOLEAN)) {
			switch (value.getValueType().getMetaType().getId()) {
				case Constants.METATYPE_TEXT: // text
					UcValueText valueText = (UcValueText) value;
					String stringValue = ((UcValueText) value).getText();

					if (valueText.getValueTypeText().getUIExtension().getDetailFormValueConverter() != null) {
						stringValue = valueText.getValueTypeText().getUIExtension().getDetailFormValueConverter().convertValue(stringValue);
					} else {
						stringValue = stringValue.replaceAll("\\\\", "\\\\\\\\").replaceAll("\'", "\\\\\'").replaceAll("\"", "\\\\\"")
							.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n");
						if (valueText.getValueTypeText().getIsMultiple()) {
							stringValue = stringValue.replaceAll("\n", "\\\\n");
						}
					}

					result.append(value.getValueType().getName() + ": '" + stringValue + "',");
					break;

				case Constants.METATYPE_DATE: // date
					UcValueDate valueDate = (UcValueDate) value;
					String valueDateStr;
					if (!valueDate.getValueTypeDate().getUIExtension().isShowWithTime()) {
						DateFormat dateFormat = new SimpleDateFormat("'new Date('yyyy', ('MM' - 1), 'dd')'");
						dateFormat.setTimeZone(TimeZone
							.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
						valueDateStr = dateFormat.format(valueDate.getValue());
					} else {
						// use the configured time zone shift
						DateFormat dateFormat = new SimpleDateFormat("'new Date('yyyy', ('MM' - 1), 'dd', 'HH', 'mm', 'ss')'");
						dateFormat.setTimeZone(TimeZone
							.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
						valueDateStr = dateFormat.format(valueDate.getValue());
					}
					generalLogger.debug("value2JSON --> " + valueDate.getValue() + " - " + valueDateStr);
					result.append(value.getValueType().getName() + ": " + valueDateStr + ",");
					break;

				case Constants.METATYPE_DATETIME: // date time
					UcValueDateTime valueDateTime = (UcValueDateTime) value;
					String valueDateTimeStr;
					if (valueDateTime.getValueTypeDateTime().getUIExtension().isShowWithoutTime()) {
						DateFormat dateFormat = new SimpleDateFormat("'new Date('yyyy', ('MM' - 1), 'dd')'");
						dateFormat.setTimeZone(TimeZone
							.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
						valueDateTimeStr = dateFormat.format(valueDateTime.getValue());
					} else {
						// use the configured time zone shift
						DateFormat dateFormat = new SimpleDateFormat("'new Date('yyyy', ('MM' - 1), 'dd', 'HH', 'mm', 'ss')'");
						dateFormat.setTimeZone(TimeZone
							.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
						valueDateTimeStr = dateFormat.format(valueDateTime.getValue());
					}
					generalLogger.debug("value2JSON --> " + valueDateTime.getValue() + " - " + valueDateTimeStr);
					result.append(value.getValueType().getName() + ": " + valueDateTimeStr + ",");
					break;

				case Constants.METATYPE_LIST: // list
					UcValueList valueList = (UcValueList) value;
					// single selection list
					if (valueList.getValueTypeList().getMaxSelectedAmount() < 2) {
						result.append(value.getValueType().getName() + ":'" + ((UcValueList) value).getSingleListItem().getIndex() + "',");
					} else { // if more than one ListItem can be selected
						List<Integer> indices = new ArrayList<Integer>(valueList.getListItems().size());
						for (UcListItem listItem : valueList.getListItems()) {
							indices.add(listItem.getIndex());
						}
						Collections.sort(indices);
						result.append(value.getValueType().getName() + ": [" + TextUtils.objectCollection2String(indices, ",") + "],");
					}
					break;
				case Constants.METATYPE_FILE: // file
					UcValueFile valueFile = (UcValueFile) value;
					StringBuilder stringFileValue = new StringBuilder();
					if (valueFile.getFileName() != null && !"".equals(valueFile.getFileName()))
						stringFileValue.append(value.getValueType().getName()
							+ ":'"
							+ valueFile.getFileName().replaceAll("\\\\", "\\\\\\\\").replaceAll("\n", "\\\\n").replaceAll("\'", "\\\\\'").replaceAll("\"", "\\\\\"")
							+ "',");
					result.append(stringFileValue.toString());
					break;

				case Constants.METATYPE_BOOLEAN: // boolean
					UcValueBoolean valueBoolean = (UcValueBoolean) value;
					result.append(value.getValueType().getName() + ":" + valueBoolean.getValue() + ",");
					break;

				case Constants.METATYPE_INTEGER: // integer
					UcValueInteger valueInteger = (UcValueInteger) value;
					result.append(value.getValueType().getName() + ":" + valueInteger.getValue() + ",");
					break;

				case Constants.METATYPE_OBJECT: // object link
					UcValueObject valueObject = (UcValueObject) value;
					result.append(value.getValueType().getName()
						+ ": '"
						+ ((!valueObject.isEmpty()) ? ((valueObject.getObject() != null) ? escapeJsLiteral(valueObject.getObject().getPresentationString()
							.trim()) : escapeJsLiteral(valueObject.getObjectId())) : ("")) + "',");
					break;

				case Constants.METATYPE_UUID: // uuid
					UcValueUuid valueUuid = (UcValueUuid) value;
					result.append(value.getValueType().getName() + ": '" + escapeJsLiteral(valueUuid.getUuid()) + "',");
					break;

				default:
					break;
			}
		}
	}

	public static void request2Objects(SOZRequest request, List<UcObject> objects) {
		Map<String, Map<String, String>> objectValues = new HashMap<String, Map<String, String>>();
		String paramName, id, fieldName, fieldValue;
		int delimeterIndex;

		for (Iterator<String> paramNames = request.keySet().iterator(); paramNames.hasNext();) {
			paramName = paramNames.next();
			delimeterIndex = paramName.indexOf("___");
			if (delimeterIndex != -1) {
				id = paramName.substring(delimeterIndex + 3);
				fieldName = paramName.substring(0, delimeterIndex);
				fieldValue = request.get(paramName);
				if (!objectValues.containsKey(id))
					objectValues.put(id, new HashMap<String, String>());
				objectValues.get(id).put(fieldName, fieldValue);
			}
		}

		Map<String, UcObject> objectMap = BusinessDataHandler.convertUcObjectCollection2Map(objects);

		UcObject object;
		for (String objectId : objectValues.keySet()) {
			object = objectMap.get(objectId);
			if (object != null) {
				BusinessDataHandler.getValueFromMap(object.getValue(), objectValues.get(objectId), true, true, null);
			}
		}
	}

	/**
	 * @param source
	 * @return converted string
	 */
	public static String stringValue2JSON(String source) {
		if (source != null && !"".equals(source)) {
			source = source.replaceAll("\\\\", "\\\\\\\\").replaceAll("\n", "<br />").replaceAll("\'", "\\\\\'")
				.replaceAll("\"", "\\\\\"");
		}
		return source;
	}

	private static String escapeJsLiteral(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
			.replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3C").replace(">", "\\x3E");
	}
	
}
