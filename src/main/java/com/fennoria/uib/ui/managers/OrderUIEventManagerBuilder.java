/*
 * Factory subclass that creates the event manager for the order auto-registration form and binds
 * it to the given wrapper before returning it.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class OrderUIEventManagerBuilder extends AUIEventManagerBuilder {
    public OrderAutoRegistrationForm_EventManager getOrderAutoRegistrationFormEventManager(UIWrapper wrapper) throws SOZException {
        OrderAutoRegistrationForm_EventManager orderAutoRegistrationFormEventManager = new OrderAutoRegistrationForm_EventManager();
        orderAutoRegistrationFormEventManager.setWrapper(wrapper);
        return orderAutoRegistrationFormEventManager;
    }
}
