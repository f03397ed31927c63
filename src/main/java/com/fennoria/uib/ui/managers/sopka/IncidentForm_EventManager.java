/*
 * Handles events on the incident form. Changing the selected incident system copies that system's
 * subject and object into the incident's subject and object lists, then returns the form wrapper
 * so the client can refresh; every other action goes to the parent manager. Validation reuses the
 * parent's checks but turns an empty error map into null. Before saving, six reference fields are
 * passed to fillRefValue.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

class IncidentForm_EventManager extends SopkaForm_EventManager {

	private static final long serialVersionUID = 1L;

	@Override
	public IResponse perform(IRequest request) {
		// Only this action is handled here. The three lists are read from the composition in the
		// UI object's dataObject attribute, so setting them below changes that object in place.
		if (StringUtils.equals(request.getAction(), "incidentFieldChanged_incident_system_list")) {
			SOZResponse response = new SOZResponse();
			
			UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
			UcValueComposition mainValue = (UcValueComposition) dataObject.getValue();
			UcValueList incidentSystem = (UcValueList) mainValue.getValueByValueTypeName("incident_system").getRefValue();
			UcValueList incidentSubject = (UcValueList) mainValue.getValueByValueTypeName("incident_subject").getRefValue();
			UcValueList incidentObject = (UcValueList) mainValue.getValueByValueTypeName("incident_object").getRefValue();
			
			// Subject and object of the incident are taken from the selected system
			if (!incidentSystem.isEmpty()) {
				// The system list holds one selection. Its item id loads the system object, whose
				// system_subject and system_object UUIDs name the items to pick.
				UcObject system = getDataController().getUcObject(incidentSystem.getSingleListItem().getId());
				UcValueUuid systemSubjectValue = ((UcValueComposition) system.getValue()).getValueByValueTypeName("system_subject", UcValueUuid.class);
				UcValueUuid systemObjectValue = ((UcValueComposition) system.getValue()).getValueByValueTypeName("system_object", UcValueUuid.class);

				if (!systemSubjectValue.isEmpty()) {
					// The subject UUID is looked up among the subject list's own items by id, and
					// the list is set to that item's index rather than to the id.
					incidentSubject.setValue(incidentSubject.getValueTypeList().getListItemById(systemSubjectValue.getObjectId()).getIndex());
				} else {
					// A system with no subject clears the incident subject, so an earlier choice
					// does not linger.
					incidentSubject.setValue(null);
				}

				if (!systemObjectValue.isEmpty()) {
					incidentObject.setValue(incidentObject.getValueTypeList().getListItemById(systemObjectValue.getObjectId()).getIndex());
				} else {
					incidentObject.setValue(null);
				}
			} else {
				// With no system selected, both dependent lists are cleared.
				incidentSubject.setValue(null);
				incidentObject.setValue(null);
			}
			
			// The whole wrapper is returned under REFRESHWRAPPER so the client redraws the form
			// with the new subject and object.
			response.addResult("REFRESHWRAPPER", getWrapper());
			return response;
		}

		return super.perform(request);
	}	
	
	@Override
	protected Map<String, String> validate(UcValueContainer valueContainer, String valueContainerName) {
		Map<String, String> invalidFieldErrors = super.validate(valueContainer, valueContainerName); 
		
		// An empty map becomes null, so callers get null when nothing is invalid.
		if(invalidFieldErrors !=null && invalidFieldErrors.isEmpty()) {
			invalidFieldErrors = null;
		}
		
		return invalidFieldErrors;
	}
	
	@Override
	protected void preSave(UcObject dataObject) {
		// incident_tlp and incident_type are passed with true, and the other four fields with
		// false.
		fillRefValue("incident_tlp", true);
		fillRefValue("incident_type", true);
		fillRefValue("incident_system", false);
		fillRefValue("incident_subject", false);
		fillRefValue("incident_object", false);
		fillRefValue("incident_impacts_ddosAttacks_ddosAttacksItem_attackType_type", false);
	}	
}
