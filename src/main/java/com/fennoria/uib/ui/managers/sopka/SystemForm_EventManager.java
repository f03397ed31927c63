/*
 * Adapts the Sopka form event handling to system records. Before saving, it copies the subject and
 * object references into the data object and fills the reference values of five nested array
 * fields. Its validate adds a check for each data-types item, based on the name of the chosen data
 * type. Depending on that name, it requires a matching text field, or requires both restricted
 * sections to exist in the form's "valueContainers" attribute.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class SystemForm_EventManager extends SopkaForm_EventManager {

	private static final long serialVersionUID = 1L;

	@Override
	protected void preSave(UcObject dataObject) {
		// These two are set directly on the data object being saved, while the array fields below
		// are filled by field name.
		setRefValue(dataObject, "system_subject");
		setRefValue(dataObject, "system_object");
		fillArrayRefValue("system_referenceValueses_referenceValuesesItem_systemTypes_systemTypesItem_type", true);
		fillArrayRefValue("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_type", true);
		fillArrayRefValue("system_referenceValueses_referenceValuesesItem_categoryImportance", true);
		fillArrayRefValue("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_secrets_secretItem_type", true);
		fillArrayRefValue("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_confidential_confidentialItem_type", true);
	}

	@Override
	protected Map<String, String> validate(UcValueContainer valueContainer, String valueContainerName) {
		Map<String, String> invalidFieldErrors = super.validate(valueContainer, valueContainerName);
		// Applies to every data-types item container, whatever path precedes it in the container
		// name.
		if (valueContainerName.endsWith("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem")) {
			if (invalidFieldErrors == null) {
				invalidFieldErrors = new HashMap<>();
			}
			UcValueText dataType = valueContainer.
					getValue("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_type", UcValueText.class);
			// No check is made until a data type is chosen, and the chosen list is expected to
			// hold a single item.
			if (!dataType.getRefValue().isEmpty()) {
				String checkTextEmptyFieldName = null;
				UcValueList dataTypeList = (UcValueList) dataType.getRefValue();
				// Public and unclassified types each need their own text field filled. Secret
				// types need the confidential and secrets sections instead. Any other name adds
				// nothing.
				if ("общедоступная информация".equals(dataTypeList.getSingleListItem().getName())) {
					checkTextEmptyFieldName = "system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_public";
				} else if ("неклассифицированная информация".equals(dataTypeList.getSingleListItem().getName())) {
					checkTextEmptyFieldName = "system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_unclassified";
				} else if ("секретная информация".equals(dataTypeList.getSingleListItem().getName())) {
					Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainers", Map.class);
					// The key joins the item container name, the restricted group and the section
					// name with "___", then adds "__0" to point at the section's first entry. For
					// an item named X, the confidential key is
					// X___…_restricted___…_restricted_confidential__0.
					UcValueContainer valueContainerConfidential = valueContainers.get(
							valueContainerName + "___" +
							"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted" + "___" +
							"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_confidential" + "__" + 0);
					UcValueContainer valueContainerSecret = valueContainers.get(
							valueContainerName + "___" +
							"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted" + "___" +
							"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_secrets" + "__" + 0);
					// If either section is missing, one error is stored under the data type's
					// reference value-type name.
					if (valueContainerConfidential == null || valueContainerSecret == null) {
						invalidFieldErrors.put(dataType.getRefValue().getValueType().getName(),
								"Необходимо указать данные в разделах 'Секретная информация' и 'Конфиденциальность'");
					}
				}
				if (checkTextEmptyFieldName != null) {
					UcValueText checkEmptyField = valueContainer.
							getValue(checkTextEmptyFieldName, UcValueText.class);
					// Null, empty and whitespace-only text all count as missing and get
					// "Обязательное поле".
					if (StringUtils.isBlank(checkEmptyField.getText())) {
						invalidFieldErrors.put(checkTextEmptyFieldName, "Обязательное поле");
					}
				}
			}
		}
		// An empty map becomes null, so null means the item passed.
		if (invalidFieldErrors != null && invalidFieldErrors.isEmpty()) {
			invalidFieldErrors = null;
		}
		return invalidFieldErrors;
	}
}
