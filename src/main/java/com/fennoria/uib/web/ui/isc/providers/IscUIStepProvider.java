/*
 * Renders a tree of steps with custom cell styling and editing rules taken from the step wrapper.
 * display adds a base-style function and a canEditCell function to the list object after the
 * parent has built it. The object marshaller picks up the wrapper's field-changed callback when
 * one is set. A "print" action opens the printUrl popup. performAction saves an object through the
 * wrapper, toggles the legend or totals table, or hands the request to the parent.
 */
package com.fennoria.uib.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.providers.IscUITreeProvider;
import com.fennoria.soz.web.ui.isc.providers.IscUcObjectMarshaller;
import com.fennoria.soz.web.ui.isc.providers.special.IIscUICustomProvider;
import com.fennoria.uib.ui.wrappers.UIStepTreeWrapper;

public class IscUIStepProvider extends IscUITreeProvider implements IIscUICustomProvider {
	
	/**
	 * The wrapper is null until setWrapper is called; display, the marshaller and performAction
	 * all read it.
	 */
	public IscUIStepProvider() {
		super(null);
	}

	@Override
	public void setWrapper(UIWrapper wrapper) {
		this.wrapper =  wrapper;
	}
	
	@Override
	protected void display() throws SOZException {
		// The cast comes before super.display, so a wrong wrapper type fails before anything is
		// rendered.
		UIStepTreeWrapper stepTreeWrapper = (UIStepTreeWrapper) wrapper;
		super.display();
		// Both methods are bound by name to client-side JavaScript functions, so the named
		// function must exist on the page.
		getListUIObject().addMethod("getBaseStyle", "IscHelper.targetIBEstimationGetCellStyle");
		getListUIObject().addMethod("canEditCell", stepTreeWrapper.getProperties().getCanEditCellJSMethod());
	}

	@Override
	protected IscUcObjectMarshaller getObjectMarshallerMeta() {
		IscUcObjectMarshaller objectMarshaller = super.getObjectMarshallerMeta();
		UIStepTreeWrapper stepTreeWrapper = (UIStepTreeWrapper) wrapper;
		// The marshaller's callback is overridden only when the wrapper sets one; otherwise the
		// parent's value stays.
		if (stepTreeWrapper.getProperties().getEditableListFieldChangedJSMethod() != null) {
			objectMarshaller.getProperties().setEditableListFieldChangedJSMethod(stepTreeWrapper.getProperties().getEditableListFieldChangedJSMethod());
		}
		return objectMarshaller;
	}
	
	@Override
	protected String getActionClickMethod(String formId, Action action) {
		if ("print".equals(action.getCode()))
			return "function() { javascript: window.open('" + wrapper.getProperties().getAdditionalDescriptionItem("printUrl") + "&random=" + System.currentTimeMillis() + "', '', 'location=0,menubar=0,resizable=0,status=0,titlebar=0,toolbar=0,scrollbars=1'); return; }";
		else			
			return super.getActionClickMethod(formId, action);
	}
	
	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		SOZResponse response = null;
		// A save without an objectId falls through to the parent handler rather than going to the
		// wrapper.
		if (request.getAction().equals("save") && request.containsKey("objectId")) {
			// The request is marked as non-UI before the wrapper handles it, and the reply is an
			// empty response.
			request.setUi(false); 
			wrapper.performAction(request);
			response = new SOZResponse();
		} else if (request.getAction().equals("helper2")) {
			UIStepTreeWrapper stepTreeWrapper = (UIStepTreeWrapper) wrapper;
			String component = request.get("component");
			if (component != null) {
				// Each call flips one flag: legendHidden false becomes true, and a second call
				// makes it false again. An unknown or missing component changes nothing but still
				// gets an empty response.
				if (component.equals("legendTable"))
					stepTreeWrapper.getProperties().setLegendHidden(!stepTreeWrapper.getProperties().isLegendHidden());
				else if (component.equals("totalResultTable"))
					stepTreeWrapper.getProperties().setTotalHidden(!stepTreeWrapper.getProperties().isTotalHidden());
			}
			response = new SOZResponse();
		}else {
			response = super.performAction(request);
		}
		return response;
	}

}
