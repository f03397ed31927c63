/*
 * Exposes a prebuilt client UI object carried by a UIAnyWrapper: the constructor and refresh copy
 * it from the wrapper's data, display builds nothing, and serialization returns the stored object
 * unchanged.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

public class IscUIAnyProvider extends IscUIProvider{

	public IscUIAnyProvider(UIWrapper wrapper) {
		super(wrapper);
		this.guiObject = ((UIAnyWrapper)wrapper).getData().getAnyUIObject();	
	}

	@Override
	public IIscSerializableUIComponent getSerializableUIComponent() throws SOZException {
		return this.guiObject;
	}

	@Override
	protected void display() throws SOZException {
	}
	
    @Override
    public void refresh() {
        // Re-reads the object from the wrapper so a replaced object in the data is picked up.
        this.guiObject = ((UIAnyWrapper) wrapper).getData().getAnyUIObject();
    }
}
