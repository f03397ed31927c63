/*
 * Abstract base for handlers that turn a SOZRequest into a SOZResponse through executeAction,
 * holding the UIWrapper they are attached to through a plain getter and setter.
 */
package com.fennoria.soz.ui.events;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIWrapper;

import java.io.Serializable;

public abstract class EventManager implements Serializable {

    private UIWrapper wrapper;

    public UIWrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(UIWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public abstract SOZResponse executeAction(SOZRequest request) throws SOZException;

}
