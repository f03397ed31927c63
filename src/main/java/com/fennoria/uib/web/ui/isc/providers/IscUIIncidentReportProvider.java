/*
 * Builds the incident report screen. The parent form provider renders the search form first. That
 * form's ID is then renamed, and the root object is replaced by a full-height vertical layout that
 * stacks the form above the wrapper's HTML flow. The HTML flow is set to fill its space and show a
 * bordered page. A "print" action opens the wrapper's printUrl in a bare popup window, and any
 * other action falls back to the parent's handler.
 */
package com.fennoria.uib.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;
import com.fennoria.soz.web.ui.isc.providers.IscUIFormProvider;
import com.fennoria.soz.web.ui.isc.providers.IscUIHTMLFlowProvider;
import com.fennoria.soz.web.ui.isc.providers.special.IIscUICustomProvider;
import com.fennoria.uib.ui.wrappers.UIIncidentReportWrapper;

public class IscUIIncidentReportProvider extends IscUIFormProvider implements IIscUICustomProvider {
	
	/**
	 * The wrapper stays null until setWrapper is called, and display casts it, so a wrapper must
	 * be set before rendering.
	 */
	public IscUIIncidentReportProvider() {
		super(null);
	}
	
	public IscUIIncidentReportProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	@Override
	public void setWrapper(UIWrapper wrapper) {
		this.wrapper =  wrapper;
	}

	@Override
	protected void display() throws SOZException {
		super.display();
		
		// create search form on the top
		UIIncidentReportWrapper incidentReportWrapper = (UIIncidentReportWrapper) wrapper;
		IscUIObject formWrapperUIObject = getUIObject();
		// Example: an ID "x_rootObject" becomes "x_searchForm", so the form keeps a distinct ID
		// once the layout takes the root role.
		formWrapperUIObject.addProperty("ID", formWrapperUIObject.getID().replaceAll("_rootObject", "_searchForm"));
		
		// create top wrapper
		guiObject = new IscUIObject("VLayout", getUIObjectID());	
		getUIObject().addProperty("height", "100%");
		// Members are added in order, so the search form appears above the report flow.
		getUIObject().addObject2Array("members", formWrapperUIObject);
		
		IscUIHTMLFlowProvider htmlFlowProvider = (IscUIHTMLFlowProvider) incidentReportWrapper.getHTMLFlowWrapper().getUIProvider();
		IscUIObject htmlFlowProviderObject = htmlFlowProvider.getUIObject();
		htmlFlowProviderObject.addProperty("width", "100%");
		htmlFlowProviderObject.addProperty("height", "100%");
		htmlFlowProviderObject.addProperty("contentsType", "page");
		htmlFlowProviderObject.addProperty("border", "1px solid gray");
		getUIObject().addObject2Array("members", htmlFlowProviderObject);
	}

	@Override
	protected String getActionHandler(String actionCode, String formVar, String wrapperFullName) {
		// The printUrl is expected to already hold a query string, because "&random=" is appended.
		// The timestamp makes each print URL different, for example "...&random=1700000000000".
		if ("print".equals(actionCode))
			return "function() { javascript: window.open('" + wrapper.getProperties().getAdditionalDescriptionItem("printUrl") + "&random=" + System.currentTimeMillis() + "', '', 'location=0,menubar=0,resizable=0,status=0,titlebar=0,toolbar=0,scrollbars=1'); return; }";
		else
			return super.getActionHandler(actionCode, formVar, wrapperFullName);
	}

}
