/*
 * Contract for incident form event managers: refresh form state from a request and adjust
 * attachment fields.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.server.controller.data.SOZRequest;
import com.ui.proxy.smartclient.widget.IIscUIObjectEventManager;

interface IIncidentFormEventManager extends IIscUIObjectEventManager {
	public void updateFormState(SOZRequest request);
	public void customizeAttachmentFields();
}
