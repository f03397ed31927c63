/*
 * Serves a rich-text editor as a SmartClient HTMLPane in two steps: display() builds a pane whose
 * contents load from the "richtext" page with this wrapper's full name and a fetch operation type,
 * and performAction() answers that fetch and later stores the edited text. The fetch reply carries
 * the current rich text, the three toolbar button rows and the text-area row count. A "preSave"
 * request writes the "richtext" parameter back into the wrapper's data.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIRichTextWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

/**
 * UI Provider class for UIRichTextWrapper for Isomorphic SmartClient implementation.
 */
public class IscUIRichTextProvider extends IscUIProvider {
	/**
	 * Basic constructor.
	 *
	 * @param wrapper wrapper for which this provide should work
	 */
	public IscUIRichTextProvider(final UIWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Serializes itself and its necessary properties into UIComponent.
	 *
	 * @throws SOZException
	 */
	protected void display() throws SOZException {
		final UIRichTextWrapper richTextWrapper = (UIRichTextWrapper) wrapper;

		// The pane object is created once and cleared on later calls, so a repeated display()
		// refills the same object and ID instead of building a new one.
		if (guiObject == null) {
			guiObject = new IscUIObject("HTMLPane", getUIObjectID());
		} else {
			getUIObject().clear();
		}

		getUIObject().addProperty("width",  wrapper.getProperties().getWidth());
		getUIObject().addProperty("height", wrapper.getProperties().getHeight());
		getUIObject().addProperty("contentsURL", "richtext");
		getUIObject().addProperty("contentsType", "page");
		// These parameters make the page request carry the wrapper's full name and the fetch
		// operation type, which performAction matches below.
		getUIObject().addObject("contentsURLParams", "{_ui_wrapper_ : '" + richTextWrapper.getFullName() + "', _operationType: 'fetch'}");
		getUIObject().addProperty("_ui_wrapper_", richTextWrapper.getFullName());
		getUIObject().addProperty("wrapperName", richTextWrapper.getName());

		getUIObject().addMethod("saveState", "IscHelper.richTextSaveState");
		getUIObject().addMethod("preClose", "IscHelper.richTextPreClose");

		// client-side widget initialization
		getUIObject().addMethod("_initWidget", "IscHelper.richTextInitWidget");

		getUIObject().setForm("form_UIRichTextWrapper_" + wrapper.getFullName(), "_ui_wrapper_", wrapper.getFullName(), "action", "");
	}

	/**
	 * Handles communication from browser to this wrapper and its children.
	 *
	 * @param request the request
	 * @return the response
	 * @throws SOZException
	 */
	public SOZResponse performAction(final SOZRequest request) throws SOZException {
		final String operationType = request.get("_operationType");

		// The constant is on the left, so a request without _operationType falls through to the
		// superclass instead of throwing.
		if ("fetch".equals(operationType)) {
			final SOZResponse response = new SOZResponse();
			final UIRichTextWrapper richTextWrapper = (UIRichTextWrapper) wrapper;

			response.put("wrapperName", richTextWrapper.getName());
			response.put("richtext", richTextWrapper.getData().getRichText());
			response.put("themeAdvancedButtons1", richTextWrapper.getProperties().getThemeAdvancedButtons1());
			response.put("themeAdvancedButtons2", richTextWrapper.getProperties().getThemeAdvancedButtons2());
			response.put("themeAdvancedButtons3", richTextWrapper.getProperties().getThemeAdvancedButtons3());
			response.put("textAreaRows", richTextWrapper.getProperties().getTextAreaRows());

			return response;
		} else if ("preSave".equals(operationType)) {
			((UIRichTextWrapper) wrapper).getData().setRichText(request.get("richtext"));
			// The edited text is kept only in the wrapper's data; an empty response is returned.
			return new SOZResponse(); 
		}

		// Any other operation type, or none, goes to the generic provider.
		return super.performAction(request);
	}
}
