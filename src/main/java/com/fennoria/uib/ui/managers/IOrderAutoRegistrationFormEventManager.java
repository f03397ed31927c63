/*
 * Contract for order auto-registration form event managers, adding form-state updates driven by a
 * request.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.server.controller.data.SOZRequest;
import com.ui.proxy.smartclient.widget.IIscUIObjectEventManager;

interface IOrderAutoRegistrationFormEventManager extends IIscUIObjectEventManager {
    public void updateFormState(SOZRequest request);
}
