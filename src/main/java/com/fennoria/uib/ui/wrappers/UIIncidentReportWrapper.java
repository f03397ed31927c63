/*
 * Form wrapper for an incident report that carries two HTML-flow child wrappers and lazily created
 * report data and properties. The one-argument constructor first runs the two-argument one, which
 * ignores its flag and only calls the form base. It then creates both children and registers them
 * with addChildWrapper. When the wrapper is built through the two-argument constructor, the
 * children are never created and both getters return null.
 */
package com.fennoria.uib.ui.wrappers;

import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIHTMLFlowWrapper;
import com.fennoria.soz.ui.wrappers.data.UISearchFormWrapperData;
import com.fennoria.soz.ui.wrappers.special.ICustomWrapper;
import com.fennoria.uib.ui.wrappers.data.UIIncidentReportWrapperData;
import com.fennoria.uib.ui.wrappers.properties.UIIncidentReportWrapperProperties;

public class UIIncidentReportWrapper extends UIFormWrapper implements ICustomWrapper {

	private UIHTMLFlowWrapper htmlFlowWrapper;
	private UIHTMLFlowWrapper htmlFlowWrapperDetails;

	public UIIncidentReportWrapper(String name) {
		this(name, false);
		// Child names are the wrapper name plus a fixed suffix, e.g. a wrapper named "inc" gets
		// "inc_htmlFlowWrapper" and "inc_htmlFlowWrapperDetails".
		htmlFlowWrapper = new UIHTMLFlowWrapper(getName() + "_htmlFlowWrapper");
		htmlFlowWrapperDetails = new UIHTMLFlowWrapper(getName() + "_htmlFlowWrapperDetails");
		addChildWrapper(htmlFlowWrapper);
		addChildWrapper(htmlFlowWrapperDetails);
	}

	public UIIncidentReportWrapper(String name, boolean multipleList) {
		super(name);
	}

	public UIIncidentReportWrapperData getData() {
		if (data == null) {
			data = new UIIncidentReportWrapperData();
			((UIIncidentReportWrapperData)data).setWrapper(this);
		}
		// Throws ClassCastException when setData stored an object that is not a
		// UIIncidentReportWrapperData.
		return (UIIncidentReportWrapperData)data;
	}
	
	public void setData(UISearchFormWrapperData data) {
		super.setData(data);
		this.data = data;
	}

	public UIIncidentReportWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UIIncidentReportWrapperProperties());
		}
		return (UIIncidentReportWrapperProperties)properties;
	}

	public UIHTMLFlowWrapper getHTMLFlowWrapper() {
		return htmlFlowWrapper;
	}

	public UIHTMLFlowWrapper getHTMLFlowWrapperDetails() {
		return htmlFlowWrapperDetails;
	}

	public String getIscProviderClassName() {
		return "com.fennoria.uib.web.ui.isc.providers.IscUIIncidentReportProvider";
	}
}
