package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UITitleWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

/**
 * UI Provider class for UITitleWrapper for Isomorphic SmartClient implementation.
 */
public class IscUITitleProvider extends IscUIProvider {
	/**
	 * Basic constructor.
	 * 
	 * @param wrapper wrapper for which this provide should work
	 */
	public IscUITitleProvider(final UIWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Serializes itself and its necessary properties into <code>UIComponent</code>.
	 * 
	 * @throws SOZException
	 */
	protected void display() throws SOZException {
		final UITitleWrapper titleWrapper = (UITitleWrapper) wrapper;
		
		if (guiObject == null) {
			guiObject = new IscUIObject("HTMLFlow", getUIObjectID());			
		} else {
			getUIObject().clear();
		}
		
		getUIObject().setHidden(wrapper.getProperties().isHidden());
		
		getUIObject().addProperty("width", wrapper.getProperties().getWidth());		
		
		if (titleWrapper.getData().getTitle() != null && !"".equals(titleWrapper.getData().getTitle())) {
			getUIObject().addProperty("contents", "<div" + (titleWrapper.getProperties().getCssClass() != null ? " class=\\\"" + titleWrapper.getProperties().getCssClass() + "\\\"" : "") + ">" + titleWrapper.getData().getTitle() + "</div>");
		}
	}
}
