/*
 * Manages the object form. The legal, physical and postal address fields go through the parent's
 * address helpers both when the form is adjusted and when values are calculated. Reference and
 * array-reference fields are prepared before saving. Validation adds rules chosen by the name of
 * the container being checked: the top-level object needs at least one object type and one
 * processing data type, each IP info item needs at least one filled value, and each agreement item
 * must not start after it ends.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class ObjectForm_EventManager extends SopkaForm_EventManager {

	private static final long serialVersionUID = 1L;	
	
	@Override
	public void adjustForm() {
		adjustAddressFields("object", "legalAddress");
		adjustAddressFields("object", "physicalAddress");
		adjustAddressFields("object", "postAddress");
	}

	@Override
	public void calculateFieldValues() {
		calculateAddressFieldValues("object", "legalAddress");
		calculateAddressFieldValues("object", "physicalAddress");
		calculateAddressFieldValues("object", "postAddress");
	}
	
	@Override
	protected void preSave(UcObject dataObject) {
		// object_subject goes through setRefValue on the saved object. The others use fillRefValue
		// or fillArrayRefValue, with true for the category and the three type lists and false for
		// responsible persons.
		setRefValue(dataObject, "object_subject");
		fillRefValue("object_category", true);
		fillArrayRefValue("object_objectTypes_objectTypesItem", true);
		fillArrayRefValue("object_processingDataTypes_processingDataTypesItem", true);
		fillArrayRefValue("object_agreements_agreementsItem_referenceValueses_referenceValuesesItem_services_servicesItem", true);
		fillArrayRefValue("object_responsiblePersons_responsiblePersonsItem", false);
	}	
	
	@Override
	protected Map<String, String> validate(UcValueContainer valueContainer,	String valueContainerName) {

		Map<String, String> invalidFieldErrors = super.validate(valueContainer, valueContainerName); 

		// Nested containers are matched by name suffix, so each repeated IP info or agreement item
		// is validated on its own.
		if (valueContainerName.equals("object")) {
			invalidFieldErrors = validateArrayIsNotEmpty(valueContainer, "object_objectTypes",
					"Необходимо указать хотя бы один тип объекта", invalidFieldErrors);
			invalidFieldErrors = validateArrayIsNotEmpty(valueContainer, "object_processingDataTypes",
					"Необходимо указать хотя бы один тип обрабатываемой информации", invalidFieldErrors);
		}
		else if (valueContainerName.endsWith("object_agreements_agreementsItem_referenceValueses_referenceValuesesItem_ipInfos_ipInfosItem")) {
			if (invalidFieldErrors == null) {
				invalidFieldErrors = new HashMap<String, String>();
			}
			// At least one field must be filled: these errors are dropped as soon as a non-empty one is found
			Map<String, String> emptyFieldErrors = new HashMap<String, String>();
			// Errors pile up while leading values are empty. The first non-empty value clears them
			// and stops the loop, so [empty, filled] keeps no error, while an all-empty item gets
			// one error per value.
			for (UcValue childValue : valueContainer.getValues()) {
				if (childValue.isEmpty()) {
					emptyFieldErrors.put(childValue.getValueType().getName(), "Хотя бы один элемент должен быть указан");
				} else {
					emptyFieldErrors.clear();
					break;
				}
			}
			invalidFieldErrors.putAll(emptyFieldErrors);
		}
		else if (valueContainerName.endsWith("object_agreements_agreementsItem")) {
			UcValueDateTime startDateValue = valueContainer.getValue("object_agreements_agreementsItem_startDate", UcValueDateTime.class);
			Date startDate = startDateValue.getValue();
			UcValueDateTime endDateValue = valueContainer.getValue("object_agreements_agreementsItem_endDate", UcValueDateTime.class);
			Date endDate = endDateValue.getValue();
			if (invalidFieldErrors == null) {
				invalidFieldErrors = new HashMap<String, String>();
			}
			// A missing date skips the check, and equal dates pass. If the start is after the end,
			// for example day 10 against day 1, the same message is put on both date fields.
			if (startDate != null && endDate != null && startDate.after(endDate)) {
				String error = "Дата начала действия должна раньше даты окончания действия";
				invalidFieldErrors.put(startDateValue.getValueType().getName(), error);
				invalidFieldErrors.put(endDateValue.getValueType().getName(), error);
			}
		}

		// Every branch ends here, so an empty map from any of them is returned as null.
		if(invalidFieldErrors !=null && invalidFieldErrors.isEmpty()) {
			invalidFieldErrors = null;
		}

		return invalidFieldErrors;
	}
	
}
