/*
 * Adapts the Sopka form event handling to subject records. It chains the territorial-binding lists
 * so that each list depends on its parent, prepares two address blocks, and fills reference values
 * when calculating and before saving. Its validate first takes the superclass errors, then adds
 * code-format checks for the top "subject" container and date-order checks for each licence item.
 * It returns a map from value-type name to message, or null when there is nothing to report.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class SubjectForm_EventManager extends SopkaForm_EventManager {

	private static final long serialVersionUID = 1L;

	/**
	 * The two district lists have no parent, while the subject and locality lists name the field
	 * and list they depend on.
	 */
	@Override
	public void adjustForm() {
//		адрес территориального обособления: федеральный округ -> субъект федерации или военный округ -> Нас. пункт
		adjustGeoListField("subject_territorialBinding_federalDistrict",
				"federaldistrict", null, null, 0);
		adjustGeoListField("subject_territorialBinding_militaryDistrict",
				"militarydistrict", null, null, 0);
		adjustGeoListField("subject_territorialBinding_subjectOfFederation",
				"addressobject", "subject_territorialBinding_federalDistrict", "federaldistrict", 1);
		adjustGeoListField("subject_territorialBinding_locality",
				"addressobject", "subject_territorialBinding_subjectOfFederation", "addressobject", 4);
		this.fixResetAddressListValuePoints("subject", "territorialBinding");

		adjustAddressFields("subject", "confidentialOfficeAddress");
		adjustAddressFields("subject", "legalAddress");
	}

	@Override
	public void calculateFieldValues() {
		// The four territorial fields are filled with the flag false, while preSave fills industry
		// and legal form with true.
		fillRefValue("subject_territorialBinding_federalDistrict", false);
		fillRefValue("subject_territorialBinding_militaryDistrict", false);
		fillRefValue("subject_territorialBinding_subjectOfFederation", false);
		fillRefValue("subject_territorialBinding_locality", false);

		calculateAddressFieldValues("subject", "confidentialOfficeAddress");
		calculateAddressFieldValues("subject", "legalAddress");
	}

	@Override
	protected void preSave(UcObject dataObject) {
		fillRefValue("subject_industry", true);
		fillRefValue("subject_legalEntityForm", true);
		fillArrayRefValue("subject_responsiblePersons_responsiblePersonsItem", false);
	}

	@Override
	protected Map<String, String> validate(UcValueContainer valueContainer, String valueContainerName) {
		Map<String, String> invalidFieldErrors = super.validate(valueContainer, valueContainerName);
		// The top container is matched by exact name, but licence items by suffix, since their
		// container names carry a path in front.
		if (valueContainerName.equals("subject")) {
			if (invalidFieldErrors == null) {
				invalidFieldErrors = new HashMap<>();
			}

			UcValueText ogrn = valueContainer.getValue("subject_ogrn", UcValueText.class);
			UcValueText inn = valueContainer.getValue("subject_inn", UcValueText.class);
			UcValueText kpp = valueContainer.getValue("subject_kpp", UcValueText.class);
			// Each code is checked only when it has a value, and an empty value adds no error
			// here.
			if (!ogrn.isEmpty()) {
				String error = TextUtils.validateOgrn(ogrn.getText());
				if (error != null) {
					invalidFieldErrors.put(ogrn.getValueType().getName(), error);
				}
			}
			if (!inn.isEmpty()) {
				String error = TextUtils.validateInn(inn.getText());
				// The INN result counts as an error only if it is not blank, while the OGRN and
				// KPP results count whenever they are not null.
				if (StringUtils.isNotBlank(error)) {
					invalidFieldErrors.put(inn.getValueType().getName(), error);
				}
			}
			if (!kpp.isEmpty()) {
				// The KPP text is checked against the pattern [0-9]{9}, and on a mismatch the
				// fixed message is stored under the field's value-type name.
				String error = TextUtils.validateStringCode("[0-9]{9}", kpp.getText(), "Некорректное значение КПП (должно быть 9 цифр)");
				if (error != null) {
					invalidFieldErrors.put(kpp.getValueType().getName(), error);
				}
			}
		} else if (valueContainerName.endsWith("subject_licenses_licensesItem")) {
			// One timestamp is taken for the whole check, so both comparisons see the same moment.
			Date currentDate = new Date();
			UcValueDateTime registrationDateValue = valueContainer.
					getValue("subject_licenses_licensesItem_registrationDate", UcValueDateTime.class);
			Date registrationDate = registrationDateValue.getValue();
			UcValueDateTime validTillValue = valueContainer.
					getValue("subject_licenses_licensesItem_validTill", UcValueDateTime.class);
			Date validTill = validTillValue.getValue();
			if (invalidFieldErrors == null) {
				invalidFieldErrors = new HashMap<>();
			}
			// Registration date, when set, must lie before the current moment.
			if (registrationDate != null && registrationDate.after(currentDate)) {
				invalidFieldErrors.put(registrationDateValue.getValueType().getName(),
						registrationDateValue.getValueType().getUIExtension().getCaption() + " должна быть ранее текущей даты");
			}
			// The end date must be strictly later, so equal dates fail: a registration and an end
			// both on the same instant give "должна быть позже даты регистрации". The check is
			// skipped if either date is missing.
			if (validTill != null && registrationDate != null && !validTill.after(registrationDate)) {
				invalidFieldErrors.put(validTillValue.getValueType().getName(),
						validTillValue.getValueType().getUIExtension().getCaption() + " должна быть позже даты регистрации");
			}
		}

		// An empty map is turned into null, so callers only see null when no check failed.
		if (invalidFieldErrors != null && invalidFieldErrors.isEmpty()) {
			invalidFieldErrors = null;
		}
		return invalidFieldErrors;
	}

}
