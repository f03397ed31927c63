/*
 * Prepares SOPKA detail forms for display by changing the data model and the generated form
 * metadata. It branches on the UcClass name of the edited object. adjustDetailValueTypes works on
 * the object's value tree: it hides fields, makes them read-only or mandatory, fills some values,
 * and turns plain fields into choice lists. The list entries come from dictionaries, from the user
 * list, or from other SOPKA objects fetched through the builder's data controller.
 * adjustDetailForm sets the toolbar buttons and layout properties on the form wrapper, and
 * adjustDetailFormFields attaches client-side handlers and display properties to field metadata.
 * The last two methods read the object from the request attribute "dataObject". Field names ending
 * in "_list", such as "system_subject_list", match the virtual list types that
 * prepareReferenceField creates, so the field step relies on the value-type step having run first.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

/**
 * One shared instance serves every caller, and it works only through the builder it was created
 * with.
 */
public class SopkaGeneralUIBuilderDetailFormHelper {
	
	// The builder for which this helper is used
	private SopkaGeneralUIBuilder builder;
	
	/**
	 * Created lazily by getInstance and then kept for as long as the class is loaded.
	 */
	private static SopkaGeneralUIBuilderDetailFormHelper builderHelper;
	
	
	/**
	 * Creates the instance on the first call only. The builder passed on that first call is kept
	 * for every later caller, and later arguments are not stored.
	 */
	static SopkaGeneralUIBuilderDetailFormHelper getInstance(SopkaGeneralUIBuilder builder) {
		if (builderHelper == null) {
			builderHelper = new SopkaGeneralUIBuilderDetailFormHelper(builder);
		}
		
		return builderHelper;
	}
	
	
	private SopkaGeneralUIBuilderDetailFormHelper(SopkaGeneralUIBuilder builder) {
		this.builder = builder;
	}
	
	
	/**
	 * Adjust value types of UcObject used for detail form
	 * @param request
	 * @param dataObject
	 * @throws SOZException 
	 */
	void adjustDetailValueTypes(SOZRequest request, UcObject dataObject) throws SOZException {
		// Branches on the class name. A class with no branch leaves the object unchanged. Each
		// branch casts the object's value to UcValueComposition, so that value must be a
		// composition.
		String className = dataObject.getUcClass().getName();
		if ("SOPKA_SUBJECT".equals(className)) {
			adjustDetailSubjectValueTypes(dataObject);
		}
		else if ("SOPKA_OBJECT".equals(className)) {
			adjustDetailObjectValueTypes(dataObject);
		}
		else if ("SOPKA_SYSTEM".equals(className)) {
			adjustDetailSystemValueTypes(dataObject);
		}
		else if ("SOPKA_INCIDENTREQUEST".equals(className)) {
			adjustDetailIncidentRequestValueTypes(request, dataObject);
		}
		else if ("SOPKA_INCIDENT".equals(className)) {
			adjustDetailIncidentValueTypes(dataObject);
		}
	}
	
	
	/**
	 * 
	 * @param dataObject
	 */
	private void adjustDetailIncidentValueTypes(UcObject dataObject) {
		// The cast throws ClassCastException if the object's root value is not a composition.
		UcValueComposition mainValue = (UcValueComposition) dataObject.getValue();
		
		mainValue.getValueByValueTypeName("incident_description", UcValueText.class).getValueTypeText()
			.setIsMultiple(true);
		// The update info and the four array sections are hidden, so the detail form shows only
		// the fields adjusted below.
		mainValue.getValueByValueTypeName("incident_updateInfo", UcValueComposition.class)
			.getValueType().getUIExtension().setHidden(true);
		mainValue.getValueByValueTypeName("incident_actions", UcValueArray.class).getValueType()
			.getUIExtension().setHidden(true);
		mainValue.getValueByValueTypeName("incident_comments", UcValueArray.class).getValueType()
			.getUIExtension().setHidden(true);
		mainValue.getValueByValueTypeName("incident_recommendations", UcValueArray.class).getValueType()
			.getUIExtension().setHidden(true);
		mainValue.getValueByValueTypeName("incident_messages", UcValueArray.class).getValueType()
			.getUIExtension().setHidden(true);
		
		// This throws SOZException with a validation message when no subject exists. The form is
		// then never built, and no step after this one runs.
		prepareObjectPrefilledField(mainValue, "SOPKA_SUBJECT", "incident_subject", "subject_name", true,
			"Для редактирования инцидента необходимо наличие хотя бы одного субъекта");
		
		// After the subject field has been turned into a prefilled choice, its reference type is
		// made read-only. The current subject is shown but cannot be changed here. The object
		// field below gets the same treatment.
		mainValue.getValueByValueTypeName("incident_subject").getValueType().getRefValueType()
			.getUIExtension().setReadOnly(true);
		
		prepareObjectPrefilledField(mainValue, "SOPKA_OBJECT", "incident_object", "object_name", true,
			"Для редактирования инцидента необходимо наличие хотя бы одного объекта");
		
		mainValue.getValueByValueTypeName("incident_object").getValueType().getRefValueType()
			.getUIExtension().setReadOnly(true);
		
		// Unlike subject and object, the system choice stays editable. adjustIncidentFormFields
		// attaches a change handler to its "incident_system_list" field.
		prepareObjectPrefilledField(mainValue, "SOPKA_SYSTEM", "incident_system", "system_name", true,
			"Для редактирования инцидента необходимо наличие хотя бы одной системы");
		
		// Both incident type and TLP are turned into dictionary-backed choices and then locked
		// through the type of their reference value.
		List<String> incidentTypeValues = builder.getDataController().getDictionaryValues("incidentType");
		BusinessDataHandler.preparePrefilledField(mainValue, "incident_type", true, false, incidentTypeValues);	
		
		mainValue.getValueByValueTypeName("incident_type", UcValueText.class).getRefValue().getValueType()
			.getUIExtension().setReadOnly(true);
		
		
		
		List<String> incidentTlpValues = builder.getDataController().getDictionaryValues("incidentTlp");
		BusinessDataHandler.preparePrefilledField(mainValue, "incident_tlp", true, false, incidentTlpValues);	
		
		mainValue.getValueByValueTypeName("incident_tlp", UcValueText.class).getRefValue().getValueType()
			.getUIExtension().setReadOnly(true);
		
		
		
		
		// The map is keyed by the stored incident type text and gives the dictionary value, which
		// is turned into the suffix of an impact section name. If the incident type is empty, the
		// selected value stays null, no section matches, and every impact section is hidden.
		Map<String, String> incidentTypeValuesMap = builder.getDataController()
			.getDictionaryMap("incidentType");
		UcValueText incidentType = mainValue.getValueByValueTypeName("incident_type", UcValueText.class);
		String selectedIncidentTypeValue = !incidentType.isEmpty() ? incidentTypeValuesMap.get(incidentType.getText()) : null;
		// Snake case becomes lower camel case. For example, "ddos_attacks" splits into
		// ["ddos","attacks"], is capitalized to "DdosAttacks", then uncapitalized to
		// "ddosAttacks". That matches the "incident_impacts_ddosAttacks" prefix used further down.
		if (selectedIncidentTypeValue != null  &&  selectedIncidentTypeValue.indexOf('_') != -1) {
			selectedIncidentTypeValue = StringUtils.uncapitalize(Stream.of(selectedIncidentTypeValue.split("_"))
				.map(StringUtils :: capitalize).collect(Collectors.joining()));
		}
		// The name "controlCenters" (from "control_centers") has no section of its own and is
		// mapped to the "botnets" section.
		if (StringUtils.equals("controlCenters", selectedIncidentTypeValue)) {
			selectedIncidentTypeValue = "botnets";
		}
		UcValueComposition impactsValue = mainValue.getValueByValueTypeName("incident_impacts", UcValueComposition.class);
		// Every dictionary value goes through the same conversion, so names match
		// "incident_impacts_<name>". Values with no such section give null and are skipped. Each
		// existing section is hidden unless it matches the selected type; the matching one becomes
		// mandatory instead.
		for (String incidentTypeValue : incidentTypeValuesMap.values()) {
			if (incidentTypeValue.indexOf('_') != -1) {
				incidentTypeValue = StringUtils.uncapitalize(Stream.of(incidentTypeValue.split("_"))
					.map(StringUtils :: capitalize).collect(Collectors.joining()));
			}
			if (StringUtils.equals("controlCenters", incidentTypeValue)) {
				incidentTypeValue = "botnets";
			}
			UcValue impactValue = impactsValue.getValueByValueTypeName("incident_impacts_" + incidentTypeValue, UcValue.class);
			if (impactValue != null) {
				if (! StringUtils.equals(incidentTypeValue, selectedIncidentTypeValue)) {
					impactValue.getValueType().getUIExtension().setVisible(false);
				}
				else {
					impactValue.getValueType().setMandatory(true);
				}
			}
		}
		
		// Attachment name and size can be seen but not edited, and the file link field is hidden.
		BusinessDataHandler.setFieldReadOnly(mainValue, "incident_attachments_attachmentsItem_file_name", true);
		BusinessDataHandler.setFieldReadOnly(mainValue, "incident_attachments_attachmentsItem_file_size", true);
		BusinessDataHandler.setFieldVisibility(mainValue, "incident_attachments_attachmentsItem_fileLink", false);
		
		List<String> attackTypeTypeValues = builder.getDataController()
			.getDictionaryValues("incidentImpactsDdosAttacksDdosAttacksItemAttackTypeType");
		// The DDoS attack type path is prepared twice, first on the current values and then on the
		// composition's value type. The second flag is true here, as in the helpers that pass id
		// and caption pairs.
		BusinessDataHandler.preparePrefilledField(mainValue, "incident_impacts_ddosAttacks_ddosAttacksItem_attackType_type",
			true, true, attackTypeTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(),
			"incident_impacts_ddosAttacks_ddosAttacksItem_attackType_type", true, true, attackTypeTypeValues);
	}


	/**
	 * 
	 * @param request
	 * @param dataObject
	 */
	private void adjustDetailIncidentRequestValueTypes(SOZRequest request, UcObject dataObject) {
		// The identifier and the free-text responsible name are hidden. Responsibility is chosen
		// from the user list through prepareUserPrefilledField instead.
		UcValueComposition mainValue = (UcValueComposition) dataObject.getValue();
		
		mainValue.getValueByValueTypeName("incidentrequest_id", UcValueUuid.class).getValueType()
			.getUIExtension().setHidden(true);
		
		UcValueText responsibleFioValue = mainValue.getValueByValueTypeName("incidentrequest_responsiblefio",
			UcValueText.class);
		responsibleFioValue.getValueType().getUIExtension().setHidden(true);
		
		prepareUserPrefilledField(mainValue, "incidentrequest_responsible", true);
		
		// The topic becomes a text choice with five fixed options, and the field's own caption is
		// reused.
		UcValueType topicVt = mainValue.getValueByValueTypeName("incidentrequest_topic", UcValueText.class).getValueType();
		BusinessDataHandler.prepareTextPrefilledField(mainValue, topicVt.getName(),
			topicVt.getUIExtension().getCaption(), null, true, false,
			new String[] {"субъект", "объект", "система", "ответственные исполнители", "инцидент"});
		
		// The initiator is the session's current user, who must resolve to a SozUser. The name,
		// email and phone are overwritten every time the form is built, including for a request
		// that already has an initiator.
		SozUser currentUser = builder.getDataController().getController("User", UserController.class)
			.getUser(request.getSession().getUcSession().getUserId());
		UcValueText initiatorFio = mainValue.getValueByValueTypeName("incidentrequest_initiatorfio", UcValueText.class);
		UcValueText initiatorEmail = mainValue.getValueByValueTypeName("incidentrequest_initiatoremail", UcValueText.class);
		UcValueText initiatorPhone = mainValue.getValueByValueTypeName("incidentrequest_initiatorphone", UcValueText.class);
		initiatorFio.setText(currentUser.getFio());
		initiatorEmail.setText(currentUser.getEmail());
		initiatorPhone.setText(currentUser.getPhone());
	}
	
	
	/**
	 * 
	 * @param dataObject
	 */
	private void adjustDetailSystemValueTypes(UcObject dataObject) {
		// The identifier is hidden and the name is mandatory. The update author is shown read-only
		// and its time hidden; subject and object forms apply the same pattern.
		UcValueComposition mainValue = (UcValueComposition) dataObject.getValue();
		
		mainValue.getValueByValueTypeName("system_id").getValueType().getUIExtension().setHidden(true);
		mainValue.getValueByValueTypeName("system_name").getValueType().setMandatory(true);
		mainValue.getValueByValueTypeName("system_updateInfo", UcValueComposition.class).getValueByValueTypeName("system_updateInfo_who")
			.getValueType().getUIExtension().setReadOnly(true);
		mainValue.getValueByValueTypeName("system_updateInfo", UcValueComposition.class).getValueByValueTypeName("system_updateInfo_datetime")
			.getValueType().getUIExtension().setHidden(true);
		
		// The subject and object UUID fields are replaced by virtual lists of existing objects. If
		// either class has no objects, a validation exception stops building the form.
		UcValueType subjectVt = mainValue.getValueByValueTypeName("system_subject", UcValueUuid.class).getValueType();
		prepareReferenceField(mainValue, "SOPKA_SUBJECT", subjectVt.getName(),
			subjectVt.getUIExtension().getCaption(), "subject_id", "subject_name", true,
			"Для создания системы необходимо наличие хотя бы одного субъекта");
		
		UcValueType objectVt = mainValue.getValueByValueTypeName("system_object", UcValueUuid.class).getValueType();
		prepareReferenceField(mainValue, "SOPKA_OBJECT", objectVt.getName(),
			objectVt.getUIExtension().getCaption(), "object_id", "object_name", true,
			"Для создания системы необходимо наличие хотя бы одного объекта");
		
		// Each dictionary list below is applied to a nested array path, both on the current values
		// and on the composition's value type, using the same arguments.
		List<String> systemTypeValues = builder.getDataController().getDictionaryValues("systemType");
		BusinessDataHandler.preparePrefilledField(mainValue,
			"system_referenceValueses_referenceValuesesItem_systemTypes_systemTypesItem_type", true, false, systemTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(),
			"system_referenceValueses_referenceValuesesItem_systemTypes_systemTypesItem_type", true, false, systemTypeValues);
		
		List<String> systemDataTypeValues = builder.getDataController().getDictionaryValues("systemDataType");
		BusinessDataHandler.preparePrefilledField(mainValue,
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_type", true, false, systemDataTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(),
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_type", true, false, systemDataTypeValues);
		
		List<String> systemCategoryImportanceValues = builder.getDataController().getDictionaryValues("systemCategoryImportance");
		BusinessDataHandler.preparePrefilledField(mainValue,
			"system_referenceValueses_referenceValuesesItem_categoryImportance", true, false, systemCategoryImportanceValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(),
			"system_referenceValueses_referenceValuesesItem_categoryImportance", true, false, systemCategoryImportanceValues);
		
		List<String> systemSecretTypeValues = builder.getDataController().getDictionaryValues("systemSecretType");
		BusinessDataHandler.preparePrefilledField(mainValue,
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_secrets_secretItem_type",
			true, false, systemSecretTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(),
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_secrets_secretItem_type",
			true, false, systemSecretTypeValues);
		
		List<String> systemConfidentialityTypeValues = builder.getDataController()
			.getDictionaryValues("systemConfidentialityType");
		BusinessDataHandler.preparePrefilledField(mainValue,
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_confidential_confidentialItem_type",
			true, false, systemConfidentialityTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(),
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_confidential_confidentialItem_type",
			true, false, systemConfidentialityTypeValues);
	}
	
	
	/**
	 * 
	 * @param dataObject
	 */
	private void adjustDetailObjectValueTypes(UcObject dataObject) {
		// The name is mandatory, and the update info is handled as in the system form. The subject
		// reference becomes a list of subjects and is required.
		UcValueComposition mainValue = (UcValueComposition) dataObject.getValue();
		
		mainValue.getValueByValueTypeName("object_name").getValueType().setMandatory(true);
		mainValue.getValueByValueTypeName("object_updateInfo", UcValueComposition.class).getValueByValueTypeName("object_updateInfo_who")
			.getValueType().getUIExtension().setReadOnly(true);
		mainValue.getValueByValueTypeName("object_updateInfo", UcValueComposition.class).getValueByValueTypeName("object_updateInfo_datetime")
			.getValueType().getUIExtension().setHidden(true);
		
		UcValueType subjectVt = mainValue.getValueByValueTypeName("object_subject", UcValueUuid.class).getValueType();
		prepareReferenceField(mainValue, "SOPKA_SUBJECT", subjectVt.getName(),
			subjectVt.getUIExtension().getCaption(), "subject_id", "subject_name", true,
			"Для создания объекта необходимо наличие хотя бы одного корпоративного центра");
		
		// Each address composition gets the same geographic setup. The three names must exist as
		// "object_<tab>" compositions.
		adjustAddressValue("object", mainValue, "legalAddress");
		adjustAddressValue("object", mainValue, "physicalAddress");
		adjustAddressValue("object", mainValue, "postAddress");
		
		List<String> categoryValues = builder.getDataController().getDictionaryValues("objectCategory");
		BusinessDataHandler.preparePrefilledField(mainValue, "object_category", true, false, categoryValues);
		
		List<String> objectTypeValues = builder.getDataController().getDictionaryValues("objectType");
		// The object types, processing data types and agreement services are array items. Each is
		// prepared on the values and on the value type with its dictionary.
		BusinessDataHandler.preparePrefilledField(mainValue, "object_objectTypes_objectTypesItem", true, false, objectTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(), "object_objectTypes_objectTypesItem",
			true, false, objectTypeValues);
		
		List<String> processedDataTypeValues = builder.getDataController().getDictionaryValues("processedDataType");
		BusinessDataHandler.preparePrefilledField(mainValue, "object_processingDataTypes_processingDataTypesItem", true, false, processedDataTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(), "object_processingDataTypes_processingDataTypesItem",
			true, false, processedDataTypeValues);
		
		List<String> agreementServiceTypeValues = builder.getDataController().getDictionaryValues("agreementServiceType");
		BusinessDataHandler.preparePrefilledField(mainValue,
			"object_agreements_agreementsItem_referenceValueses_referenceValuesesItem_services_servicesItem",
			true, false, agreementServiceTypeValues);
		BusinessDataHandler.preparePrefilledFieldType(mainValue.getValueTypeComposition(),
			"object_agreements_agreementsItem_referenceValueses_referenceValuesesItem_services_servicesItem",
			true, false, agreementServiceTypeValues);
		
		// Each responsible person entry becomes a choice among all users.
		prepareUserPrefilledField(mainValue, "object_responsiblePersons_responsiblePersonsItem", true);
	}
	
	
	/**
	 * 
	 * @param dataObject
	 */
	private void adjustDetailSubjectValueTypes(UcObject dataObject) {
		// The name is mandatory, and the three registration code fields are made mandatory as
		// well.
		UcValueComposition mainValue = (UcValueComposition) dataObject.getValue();
		
		mainValue.getValueByValueTypeName("subject_name").getValueType().setMandatory(true);
		mainValue.getValueByValueTypeName("subject_updateInfo", UcValueComposition.class).getValueByValueTypeName("subject_updateInfo_who")
			.getValueType().getUIExtension().setReadOnly(true);
		mainValue.getValueByValueTypeName("subject_updateInfo", UcValueComposition.class).getValueByValueTypeName("subject_updateInfo_datetime")
			.getValueType().getUIExtension().setHidden(true);
		
		mainValue.getValueByValueTypeName("subject_kpp", UcValueText.class).getValueType().setMandatory(true);
		mainValue.getValueByValueTypeName("subject_inn", UcValueText.class).getValueType().setMandatory(true);
		mainValue.getValueByValueTypeName("subject_ogrn", UcValueText.class).getValueType().setMandatory(true);
		
		BusinessDataHandler.preparePrefilledField(mainValue, "subject_industry", true, false,
			builder.getDataController().getDictionaryValues("industry"));
		// Industry passes true as its first flag and legal entity form passes false. Both lists
		// come from dictionaries.
		BusinessDataHandler.preparePrefilledField(mainValue, "subject_legalEntityForm", false, false,
			builder.getDataController().getDictionaryValues("legalEntityForm"));
		
		UcValueComposition territorialBindingValue = mainValue.getValueByValueTypeName("subject_territorialBinding",
			UcValueComposition.class);
		
		// The country is forced to "RU" every time the form is built, which replaces any stored
		// value, and it is then locked.
		UcValueText terrBindingCountryVal = territorialBindingValue.getValueByValueTypeName("subject_territorialBinding_country", UcValueText.class);
		terrBindingCountryVal.setText("RU");
		terrBindingCountryVal.getValueType().getUIExtension().setReadOnly(true);
		
		// Three district-level fields are prepared with a first flag of true, and locality with
		// false. The military district is not given a change handler in adjustSubjectFormFields.
		UcValueType federalDistrictVt = territorialBindingValue.getValueByValueTypeName("subject_territorialBinding_federalDistrict").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(territorialBindingValue, federalDistrictVt.getName(),
			federalDistrictVt.getUIExtension().getCaption(), null, true, false);
		
		UcValueType militaryDistrictVt = territorialBindingValue.getValueByValueTypeName("subject_territorialBinding_militaryDistrict").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(territorialBindingValue, militaryDistrictVt.getName(),
			militaryDistrictVt.getUIExtension().getCaption(), null, true, false);
		
		UcValueType subjectOfFederationVt = territorialBindingValue.getValueByValueTypeName("subject_territorialBinding_subjectOfFederation").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(territorialBindingValue, subjectOfFederationVt.getName(),
			subjectOfFederationVt.getUIExtension().getCaption(), null, true, false);
		
		UcValueType localityVt = territorialBindingValue.getValueByValueTypeName("subject_territorialBinding_locality").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(territorialBindingValue, localityVt.getName(),
			localityVt.getUIExtension().getCaption(), null, false, false);
		
		// The confidential office and legal addresses use the shared address setup. They must
		// exist as "subject_<tab>" compositions.
		adjustAddressValue("subject", mainValue, "confidentialOfficeAddress");
		adjustAddressValue("subject", mainValue, "legalAddress");
		
		prepareUserPrefilledField(mainValue, "subject_responsiblePersons_responsiblePersonsItem", true);
	}
	
	
	/**
	 * 
	 * @param prefix
	 * @param mainValue
	 * @param addressTabName
	 */
	private void adjustAddressValue(String prefix, UcValueComposition mainValue, String addressTabName) {
		// Names are built as prefix_tab_part. For example, prefix "object" and tab "legalAddress"
		// read "object_legalAddress" and its child "object_legalAddress_country". A missing child
		// causes a failure on the next call made on it.
		UcValueComposition addressValue = mainValue.getValueByValueTypeName(prefix + "_" + addressTabName + "",
			UcValueComposition.class);
		
		// The country is overwritten with "RU" and locked on every call.
		UcValueText addressCountryVal = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_country", UcValueText.class);
		addressCountryVal.setText("RU");
		addressCountryVal.getValueType().getUIExtension().setReadOnly(true);
		
		UcValueType federalDistrictVt = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_federalDistrict", UcValueText.class).getValueType();
		BusinessDataHandler.prepareTextPrefilledField(addressValue, federalDistrictVt.getName(),
			federalDistrictVt.getUIExtension().getCaption(), null, false, false);
		
		UcValueType subjectOfFederationVt = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_subjectOfFederation").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(addressValue, subjectOfFederationVt.getName(),
			subjectOfFederationVt.getUIExtension().getCaption(), null, false, false);
		
		UcValueType districtVt = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_district").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(addressValue, districtVt.getName(),
			districtVt.getUIExtension().getCaption(), null, false, false);
		
		UcValueType cityVt = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_city").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(addressValue, cityVt.getName(),
			cityVt.getUIExtension().getCaption(), null, false, false);
		
		// The city district field is hidden instead of prepared, and adjustAddressFormFields gives
		// it no handler.
		UcValueType cityDistrictVt = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_city_district").getValueType();
		cityDistrictVt.getUIExtension().setHidden(true);
		
		UcValueType localityVt = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_locality").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(addressValue, localityVt.getName(),
			localityVt.getUIExtension().getCaption(), null, false, false);
		
		UcValueType streetVt = addressValue.getValueByValueTypeName(prefix + "_" + addressTabName + "_street").getValueType();
		BusinessDataHandler.prepareTextPrefilledField(addressValue, streetVt.getName(),
			streetVt.getUIExtension().getCaption(), null, false, false);
	}
	
	
	/**
	 * 
	 * @param request
	 * @param valueContainers
	 * @param sopkaObjectWrapper
	 */
	void adjustDetailForm(SOZRequest request, Map<String, UcValueContainer> valueContainers, UIAnyWrapper sopkaObjectWrapper) {
		// The request must carry the "dataObject" attribute. Incident requests get their own
		// toolbar, and systems hide two fields before taking the standard toolbar. Every other
		// class gets the standard toolbar.
		UcObject dataObject = request.getAttribute("dataObject", UcObject.class);
		String className = dataObject.getUcClass().getName();
		if (className.equals("SOPKA_INCIDENTREQUEST")) {
			adjustIncidentRequestForm(request, sopkaObjectWrapper, valueContainers);
		}
		else if (className.equals("SOPKA_SYSTEM")) {
			adjustSystemForm(request, sopkaObjectWrapper, valueContainers);
		}
		else {
			adjustForm(request, sopkaObjectWrapper);
		}
	}
	
	
	/**
	 * 
	 * @param request
	 * @param mainValueTypeName
	 * @param allFormFields
	 */
	void adjustDetailFormFields(SOZRequest request, String mainValueTypeName, Map<String, List<IscUIFieldMeta>> allFormFields) {
		// Classes with no branch keep their generated field metadata unchanged.
		UcObject dataObject = request.getAttribute("dataObject", UcObject.class);
		String className = dataObject.getUcClass().getName();
		if (className.equals("SOPKA_INCIDENT")) {
			adjustIncidentFormFields(mainValueTypeName, allFormFields);
		}
		else if (className.equals("SOPKA_INCIDENTREQUEST")) {
			adjustIncidentRequestFormFields(mainValueTypeName, allFormFields);
		}
		else if (className.equals("SOPKA_SUBJECT")) {
			adjustSubjectFormFields(mainValueTypeName, allFormFields);
		}
		else if (className.equals("SOPKA_OBJECT")) {
			adjustObjectFormFields(mainValueTypeName, allFormFields);
		}
		else if (className.equals("SOPKA_SYSTEM")) {
			adjustSystemFormFields(mainValueTypeName, allFormFields);
		}
	}
	
	
	/**
	 * 
	 * @param mainValue
	 * @param refClassName
	 * @param refValueTypeName
	 * @param refValueTypeCaption
	 * @param refObjectUuidVtName
	 * @param refObjectDesignationVtName
	 * @param mandatory
	 * @param errorMessage
	 */
	private void prepareReferenceField(UcValueComposition mainValue, String refClassName, String refValueTypeName,
		String refValueTypeCaption, String refObjectUuidVtName, String refObjectDesignationVtName, boolean mandatory,
		String errorMessage)
	{
		// Hide UUID field of UCObject
		UcValueUuid refUuid = mainValue.getValueByValueTypeName(refValueTypeName, UcValueUuid.class);
		// The raw UUID field stays in the model but is hidden. Its stored object id is kept so the
		// matching list entry can be preselected.
		refUuid.getValueType().getUIExtension().setHidden(true);
		String selectedRefObjectId = refUuid.getObjectId();
		
		// The search result is a comma-separated id string, split below. When it is empty, a
		// required field throws a validation exception, while an optional one is left as a plain
		// hidden UUID field.
		String objectIds = builder.getDataController().searchSopkaObjectsIdsByCriteria(refClassName, null, null, false);
		if (StringUtils.isEmpty(objectIds)) {
			if (mandatory) {
				throw new SOZException(Constants.ERROR_VALIDATION, errorMessage, true);
			}
			
			return;
		}
		List<UcObject> refObjects =	builder.getDataController().getObjectsByIds(Stream.of(objectIds.split(","))
			.collect(Collectors.toList()));
		
		// The list type is named after the field plus "_list", for example "system_subject_list".
		// That is the name adjustSystemFormFields looks for, and it is marked virtual.
		UcValueTypeList refObjectsVtList = BusinessDataHandler.createListValueType(refValueTypeName + "_list",
			refValueTypeCaption, mandatory);
		refObjectsVtList.setVirtual(true);
		int index = 0;
		UcListItem selectedRefObjectListItem = null;
		for (UcObject refObject : refObjects) {
			UcValueComposition refObjectValue = (UcValueComposition) refObject.getValue();
			UcValueUuid refObjectId = refObjectValue.getValueByValueTypeName(refObjectUuidVtName, UcValueUuid.class);
			UcValueText refObjectDesignation = refObjectValue.getValueByValueTypeName(refObjectDesignationVtName, UcValueText.class);
			// The item id is the object id, followed by "|" and the stored UUID when that is not
			// blank. Object "42" with UUID "abc" gives "42|abc"; with a blank UUID it gives "42".
			// Indexes run from 0 in the order the controller returns objects.
			String listItemId = refObject.getId() + (StringUtils.isNotBlank(refObjectId.getUuid()) ? "|" + refObjectId.getUuid() : "");
			UcListItem refObjectListItem = new UcListItem(listItemId, index++, refObjectDesignation.getText());
			refObjectsVtList.addListItem(refObjectListItem);
			// The selection is matched on the plain object id, not on the combined item id. If the
			// referenced object is not among the results, nothing is preselected.
			if (StringUtils.equals(selectedRefObjectId, refObject.getId())) {
				selectedRefObjectListItem = refObjectListItem;
			}
		}
		
		// The UUID field is swapped for the virtual list, and the returned list value is then set
		// to the remembered index.
		UcValueList refObjectsListValue =
			BusinessDataHandler.replaceFieldWithVirtual(mainValue, refValueTypeName, refObjectsVtList);
		if (selectedRefObjectListItem != null) {
			refObjectsListValue.setValue(selectedRefObjectListItem.getIndex());
		}
	}
	
	
	/**
	 * 
	 * @param ancestorOrThisValue
	 * @param objectClassName
	 * @param vtName
	 * @param designationVtName
	 * @param mandatory
	 * @param errorMessage
	 */
	private void prepareObjectPrefilledField(UcValue ancestorOrThisValue, String objectClassName, String vtName,
		String designationVtName, boolean mandatory, String errorMessage)
	{
		// It uses the same search and empty-result rule as prepareReferenceField. Here the field
		// itself is prepared instead of being replaced by a virtual list.
		String objectIds = builder.getDataController().searchSopkaObjectsIdsByCriteria(objectClassName, null, null, false);
		if (StringUtils.isEmpty(objectIds)) {
			if (mandatory) {
				throw new SOZException(Constants.ERROR_VALIDATION, errorMessage, true);
			}
			
			return;
		}
		List<UcObject> refObjects =	builder.getDataController().getObjectsByIds(Stream.of(objectIds.split(","))
			.collect(Collectors.toList()));
		
		// The list is flat, with the id followed by the designation text for each object. For
		// example, two subjects give [id1, name1, id2, name2].
		List<String> listValues = new ArrayList<>();
		refObjects.forEach(refObject -> {
			listValues.add(refObject.getId());
			listValues.add((((UcValueComposition) refObject.getValue())
				.getValueByValueTypeName(designationVtName, UcValueText.class)).getText());
		});
		
		BusinessDataHandler.preparePrefilledField(ancestorOrThisValue, vtName, mandatory, true, listValues);
		
		// The type step uses the value type of the passed value, so nested paths such as array
		// items are covered as well.
		BusinessDataHandler.preparePrefilledFieldType(ancestorOrThisValue.getValueType(), vtName, mandatory, true, listValues);
	}
	
	
	/**
	 * 
	 * @param ancestorOrThisValue
	 * @param vtName
	 * @param mandatory
	 */
	private void prepareUserPrefilledField(UcValue ancestorOrThisValue, String vtName, boolean mandatory) {
		// Every user returned by the controller becomes an entry, listed as id then full name in
		// the same flat layout as the object choices.
		List<SozUser> users = builder.getDataController().getController("User", UserController.class).getUsers();
		
		List<String> listValues = new ArrayList<>();
		users.forEach(user -> {
			listValues.add(user.getId());
			listValues.add(user.getFio());
		});
		
		BusinessDataHandler.preparePrefilledField(ancestorOrThisValue, vtName, mandatory, true, listValues);
		
		BusinessDataHandler.preparePrefilledFieldType(ancestorOrThisValue.getValueType(), vtName, mandatory, true, listValues);
	}
	
	
	/**
	 * 
	 * @param request
	 * @param sopkaObjectWrapper
	 * @param valueContainers
	 */
	private void adjustIncidentRequestForm(SOZRequest request, UIAnyWrapper sopkaObjectWrapper,
		Map<String, UcValueContainer> valueContainers)
	{
		// The containers are keyed by value type name. The "incidentrequest" and
		// "incidentrequest_incidentparameters" entries must both be present.
		UcValueContainer mainValueContainer = valueContainers.get("incidentrequest");
		
		mainValueContainer.getValue("incidentrequest_parameters", UcValueList.class).getValueType().getUIExtension().setReadOnly(true);
		
		// Some fields are locked on the value type and others through its UI extension.
		mainValueContainer.getValue("incidentrequest_number", UcValueText.class).getValueType().setReadOnly(true);
		mainValueContainer.getValue("incidentrequest_topic", UcValueText.class).getValueType().setMandatory(true);
		
		mainValueContainer.getValue("incidentrequest_deadlinedatetime", UcValueDateTime.class).getValueType().setMandatory(true);
		mainValueContainer.getValue("incidentrequest_initiatorfio", UcValueText.class).getValueType().setMandatory(true);
		mainValueContainer.getValue("incidentrequest_initiatorfio", UcValueText.class).getValueType().setReadOnly(true);
		
		mainValueContainer.getValue("incidentrequest_initiatoremail", UcValueText.class).getValueType().setReadOnly(true);
		mainValueContainer.getValue("incidentrequest_initiatorphone", UcValueText.class).getValueType().setReadOnly(true);
		mainValueContainer.getValue("incidentrequest_responsiblefio", UcValueText.class).getValueType().setReadOnly(true);
		mainValueContainer.getValue("incidentrequest_responsibleemail", UcValueText.class).getValueType().setReadOnly(true);
		mainValueContainer.getValue("incidentrequest_responsiblephone", UcValueText.class).getValueType().setReadOnly(true);
		
		UcValueDateTime registerdatetimeValue = mainValueContainer.getValue("incidentrequest_registerdatetime", UcValueDateTime.class);
		UcValueDateTime closedatetimeValue = mainValueContainer.getValue("incidentrequest_closedatetime", UcValueDateTime.class);
		mainValueContainer.getValue("incidentrequest_report", UcValueText.class).getValueType().getUIExtension().setReadOnly(true);
		// The registration time is set to the current time only when empty, so an existing request
		// keeps its original time. The status likewise defaults to NEW only when empty.
		if (registerdatetimeValue.isEmpty()) {
			registerdatetimeValue.setValue(new Date());
		}
		registerdatetimeValue.getValueType().getUIExtension().setReadOnly(true);
		closedatetimeValue.getValueType().getUIExtension().setReadOnly(true);
		
		// The parameters composition's caption is replaced for this form.
		mainValueContainer.getValue("incidentrequest_incidentparameters", UcValueComposition.class).getValueType().getUIExtension()
			.setCaption("Параметры запроса на получение инцидентов");
		
		UcValueList statusValue = mainValueContainer.getValue("incidentrequest_status", UcValueList.class);
		if (statusValue.isEmpty()) {
			statusValue.setValue(IncidentRequestStatus.NEW.value());
		}
		statusValue.getValueType().getUIExtension().setReadOnly(true);
		
		UcValueContainer parametersVContainer = valueContainers.get("incidentrequest_incidentparameters");
		// Both ends of the event time range are shown as dates only.
		parametersVContainer.getValue("incidentrequest_incidentparameters_incidenteventtime_from", UcValueDateTime.class)
			.getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
		parametersVContainer.getValue("incidentrequest_incidentparameters_incidenteventtime_to", UcValueDateTime.class)
			.getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
		
		// Four parameter fields are hidden from the request form.
		parametersVContainer.getValue("incidentrequest_incidentparameters_vulnerabilitylevel", UcValue.class).getValueType()
			.getUIExtension().setHidden(true);
		parametersVContainer.getValue("incidentrequest_incidentparameters_ipaddresses", UcValue.class).getValueType()
			.getUIExtension().setHidden(true);
		parametersVContainer.getValue("incidentrequest_incidentparameters_identifier", UcValue.class).getValueType()
			.getUIExtension().setHidden(true);
		parametersVContainer.getValue("incidentrequest_incidentparameters_auditcriteria", UcValue.class).getValueType()
			.getUIExtension().setHidden(true);
		
		List<IscUIObject> formButtons = new ArrayList<>();
		// The form ID ties each button to this form.
		String formID = sopkaObjectWrapper.getData().getAnyUIObject().getID();
		formButtons.add(builder.prepareButton(request, formID, null, null, "IscHelper.sopkaObjectProcess", false));
		formButtons.add(builder.prepareButton(request, formID, null, null, "IscHelper.sopkaObjectProcess", false));
		sopkaObjectWrapper.setProperty("toolbarButtons", formButtons);
		
		// The left form takes 60% of the width, tabs sit on top, and the toolbar is 45 high.
		sopkaObjectWrapper.setProperty("leftFormWidth", "60%");
		
		sopkaObjectWrapper.setProperty("tabBarPosition", "top");
		
		sopkaObjectWrapper.setProperty("toolbarHeight", 45);
	}


	/**
	 * 
	 * @param request
	 * @param sopkaObjectWrapper
	 * @param valueContainers
	 */
	private void adjustSystemForm(SOZRequest request, UIAnyWrapper sopkaObjectWrapper,
		Map<String, UcValueContainer> valueContainers)
	{
		// The identifier and the object reference are hidden in the container before the standard
		// toolbar is added.
		UcValueContainer mainValueContainer = valueContainers.get("system");
		
		mainValueContainer.getValue("system_id", UcValueUuid.class).getValueType().getUIExtension().setHidden(true);
		
		mainValueContainer.getValue("system_object", UcValueUuid.class).getValueType().getUIExtension().setHidden(true);
		
		
		adjustForm(request, sopkaObjectWrapper);
	}


	/**
	 * 
	 * @param request
	 * @param sopkaObjectWrapper
	 */
	private void adjustForm(SOZRequest request, UIAnyWrapper sopkaObjectWrapper) {
		// The buttons are Save, an optional Delete, then Cancel, always in that order. The initial
		// capacity of 2 is only a hint, so three buttons still fit.
		List<IscUIObject> formButtons = new ArrayList<>(2);
		String formID = sopkaObjectWrapper.getData().getAnyUIObject().getID();
		formButtons.add(builder.prepareButton(request, formID, "continue", "Сохранить",
			"IscHelper.sopkaObjectProcess", true));
		
		sopkaObjectWrapper.setProperty("toolbarWidth", 500);
		
		UcObject dataObject = request.getAttribute("dataObject", UcObject.class);
		// Delete is offered only for an object that already has an id and is not an incident. A
		// new object, or any incident, gets only Save and Cancel.
		if (StringUtils.isNotBlank(dataObject.getId())  &&  ! dataObject.getUcClass().getName().equals("SOPKA_INCIDENT")) {
			formButtons.add(builder.prepareButton(request, formID, "delete", "Удалить",
				"IscHelper.objectDelete", true));
		}
		formButtons.add(builder.prepareButton(request, formID, "cancel", "Отмена",
			"IscHelper.objectEditCancel", true));
		sopkaObjectWrapper.setProperty("toolbarButtons", formButtons);
	}
	
	
	/**
	 * 
	 * @param mainValueTypeName
	 * @param allFormFields
	 */
	private void adjustIncidentFormFields(String mainValueTypeName, Map<String, List<IscUIFieldMeta>> allFormFields) {
		// Changing the incident's system list calls the client handler incidentFieldChanged.
		List<IscUIFieldMeta> mainFormFields = allFormFields.get(mainValueTypeName);
		
		IscUIHelper.setPropertiesConditionBased(mainFormFields, "fieldName", "incident_system_list",
			new Object [] {"method:changed", "IscHelper.incidentFieldChanged"});
	}


	/**
	 * 
	 * @param mainValueTypeName
	 * @param allFormFields
	 */
	private void adjustIncidentRequestFormFields(String mainValueTypeName, Map<String, List<IscUIFieldMeta>> allFormFields) {
		List<IscUIFieldMeta> mainFormFields = allFormFields.get(mainValueTypeName);
		List<IscUIFieldMeta> incidentParametersFormFields = allFormFields.get("incidentrequest_incidentparameters");
		
		// The topic and responsible lists call client handlers on change. The three parameter
		// choices show a fixed text when empty.
		IscUIHelper.setPropertiesConditionBased(mainFormFields, "fieldName", "incidentrequest_topic_list",
			new Object[] {"method:changed", "IscHelper.incidentRequestParametersChanged"});
		IscUIHelper.setPropertiesConditionBased(mainFormFields, "fieldName", "incidentrequest_responsible_list",
			new Object[] {"method:changed", "IscHelper.incidentRequestResponsibleChanged"});
		
		IscUIHelper.setPropertiesConditionBased(incidentParametersFormFields, "fieldName", "incidentrequest_incidentparameters_responsibilityarea",
			new Object[] {"emptyDisplayValue", "Все"});
		IscUIHelper.setPropertiesConditionBased(incidentParametersFormFields, "fieldName", "incidentrequest_incidentparameters_state",
			new Object[] {"emptyDisplayValue", "Все"});
		IscUIHelper.setPropertiesConditionBased(incidentParametersFormFields, "fieldName", "incidentrequest_incidentparameters_influence",
			new Object[] {"emptyDisplayValue", "Все"});
	}


	/**
	 * 
	 * @param mainValueTypeName
	 * @param allFormFields
	 */
	private void adjustSubjectFormFields(String mainValueTypeName, Map<String, List<IscUIFieldMeta>> allFormFields) {
		// Only the federal district and subject-of-federation lists of the territorial binding
		// trigger the geographic handler. The field list is looked up by composition name, not by
		// mainValueTypeName.
		List<IscUIFieldMeta> territorialBindingFormFields = allFormFields.get("subject_territorialBinding");
		
		IscUIHelper.setPropertiesConditionBased(territorialBindingFormFields, "fieldName", "subject_territorialBinding_federalDistrict_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
		IscUIHelper.setPropertiesConditionBased(territorialBindingFormFields, "fieldName", "subject_territorialBinding_subjectOfFederation_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
		
		adjustAddressFormFields("subject", allFormFields, "confidentialOfficeAddress");
		adjustAddressFormFields("subject", allFormFields, "legalAddress");
	}


	/**
	 * 
	 * @param mainValueTypeName
	 * @param allFormFields
	 */
	private void adjustObjectFormFields(String mainValueTypeName, Map<String, List<IscUIFieldMeta>> allFormFields) {
		List<IscUIFieldMeta> mainFormFields = allFormFields.get(mainValueTypeName);
		
		// The subject choice list is given a height of 60.
		IscUIHelper.setPropertiesConditionBased(mainFormFields, "fieldName", "object_subject_list", new Object[] {"height", 60});
		
		adjustAddressFormFields("object", allFormFields, "legalAddress");
		adjustAddressFormFields("object", allFormFields, "physicalAddress");
		adjustAddressFormFields("object", allFormFields, "postAddress");
	}


	/**
	 * 
	 * @param prefix
	 * @param allFormFields
	 * @param addressTabName
	 */
	private void adjustAddressFormFields(String prefix, Map<String, List<IscUIFieldMeta>> allFormFields, String addressTabName) {
		// The field list is keyed by the same "prefix_tab" name that adjustAddressValue uses. Six
		// list fields trigger the geographic handler when changed; the hidden city district is not
		// among them.
		List<IscUIFieldMeta> formFields = allFormFields.get(prefix + "_" + addressTabName);
		
		IscUIHelper.setPropertiesConditionBased(formFields, "fieldName", prefix + "_" + addressTabName + "_federalDistrict_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
		IscUIHelper.setPropertiesConditionBased(formFields, "fieldName", prefix + "_" + addressTabName + "_subjectOfFederation_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
		
		IscUIHelper.setPropertiesConditionBased(formFields, "fieldName", prefix + "_" + addressTabName + "_district_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
		IscUIHelper.setPropertiesConditionBased(formFields, "fieldName", prefix + "_" + addressTabName + "_city_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
		
		IscUIHelper.setPropertiesConditionBased(formFields, "fieldName", prefix + "_" + addressTabName + "_locality_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
		IscUIHelper.setPropertiesConditionBased(formFields, "fieldName", prefix + "_" + addressTabName + "_street_list",
			new Object[] {"method:changed", "IscHelper.parentGeoFieldChanged"});
	}


	/**
	 * The subject and object lists are each given a height of 60. The type list inside each data
	 * type item redraws the form on change, so the showIf handlers on its public, unclassified and
	 * restricted sections are evaluated again for the new type.
	 */
	private void adjustSystemFormFields(String mainValueTypeName, Map<String, List<IscUIFieldMeta>> allFormFields) {
		List<IscUIFieldMeta> mainFormFields = allFormFields.get(mainValueTypeName);
		
		IscUIHelper.setPropertiesConditionBased(mainFormFields, "fieldName", "system_subject_list", new Object[] {"height", 60});
		IscUIHelper.setPropertiesConditionBased(mainFormFields, "fieldName", "system_object_list", new Object[] {"height", 60});
		
		List<IscUIFieldMeta> systemReferenceValuesesReferenceValuesesItemFormFields =
			allFormFields.get("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem");
		
		IscUIHelper.setPropertiesConditionBased(systemReferenceValuesesReferenceValuesesItemFormFields, "fieldName",
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_type_list",
			new Object[] {"redrawOnChange", true});
		
		IscUIHelper.setPropertiesConditionBased(systemReferenceValuesesReferenceValuesesItemFormFields, "fieldName",
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_public",
			new Object[] {"method:showIf", "IscHelper.sopkaSystemFieldShowIf"});
		IscUIHelper.setPropertiesConditionBased(systemReferenceValuesesReferenceValuesesItemFormFields, "fieldName",
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_unclassified",
			new Object[] {"method:showIf", "IscHelper.sopkaSystemFieldShowIf"});
		IscUIHelper.setPropertiesConditionBased(systemReferenceValuesesReferenceValuesesItemFormFields, "fieldName",
			"system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted",
			new Object[] {"method:showIf", "IscHelper.sopkaSystemFieldShowIf"});
	}
}
