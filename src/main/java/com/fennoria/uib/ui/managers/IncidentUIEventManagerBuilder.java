/*
 * Creates the event managers for the incident screens. Every method except the criteria one binds
 * the new manager to the passed wrapper through setWrapper before returning it. Callers get the
 * abstract or interface type, while the concrete managers stay package-private.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class IncidentUIEventManagerBuilder extends AUIEventManagerBuilder {

	/**
	 * The criteria manager gets no wrapper. It only works through its UI object.
	 */
	public AnyWrapperCommonEventManager getIncidentSearchFormCriteriaEventManager() throws SOZException {
		return new IncidentSearchFormCriteria_EventManager();
	}
	
	/**
	 * The wrapper is needed because close and edit add and remove child wrappers on it through
	 * getWrapper.
	 */
	public AIncidentAnyWrapperEventManager getIncidentSearchFormEventManager(UIWrapper wrapper) throws SOZException {
		AIncidentAnyWrapperEventManager searchFormWrapperEventManager = new IncidentSearchForm_EventManager();
		searchFormWrapperEventManager.setWrapper(wrapper);
		return searchFormWrapperEventManager;
	}
	
	public AIncidentAnyWrapperEventManager getNewIncidentFormEventManager(UIWrapper wrapper) throws SOZException {
		AIncidentAnyWrapperEventManager newIncidentFormEventManager = new NewIncidentForm_EventManager();
		newIncidentFormEventManager.setWrapper(wrapper);
		return newIncidentFormEventManager;
	}
	
	public IIncidentFormEventManager getIncidentFormEventManager(UIWrapper wrapper) throws SOZException {
		IncidentForm_EventManager incidentFormEventManager = new IncidentForm_EventManager();
		incidentFormEventManager.setWrapper(wrapper);
		return incidentFormEventManager;
	}
	
	public AIncidentAnyWrapperEventManager getIncidentReportFormEventManager(UIWrapper wrapper) throws SOZException {
		AIncidentAnyWrapperEventManager incidentReportFormEventManager = new IncidentReportForm_EventManager();
		incidentReportFormEventManager.setWrapper(wrapper);
		return incidentReportFormEventManager;
	}

}
