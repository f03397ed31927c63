/*
 * Creates the event managers for the Sopka forms, with a new instance on every call and nothing
 * cached. Most methods take the UIWrapper the manager will serve and bind it with setWrapper
 * before returning. The criteria-form manager is the one exception and comes back unbound. Search
 * and export managers are returned as AnyWrapperCommonEventManager. Detail-form managers are
 * returned as SopkaForm_EventManager or its subclasses, so callers can use that type's members
 * without a cast.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.ui.managers.AUIEventManagerBuilder;

public class SopkaGeneralUIEventManagerBuilder extends AUIEventManagerBuilder {
    public AnyWrapperCommonEventManager getSearchFormEventManager(UIWrapper wrapper) throws SOZException {
	// Base search manager. Its getCriteria returns null, so its searches run without criteria.
	AnyWrapperCommonEventManager searchFormWrapperEventManager = new SopkaSearchForm_EventManager();
	searchFormWrapperEventManager.setWrapper(wrapper);
	return searchFormWrapperEventManager;
    }
    
    /**
     * Unlike the other methods, this takes no wrapper and returns a manager with none set.
     */
    public AnyWrapperCommonEventManager getSearchFormCriteriaEventManager() throws SOZException {
	return new SopkaCriteriaForm_EventManager();
    }
    
    /**
     * This variant reads its criteria from the "searchFormForm" component, so criteria changes can
     * trigger a new search.
     */
    public AnyWrapperCommonEventManager getIncidentRequestSearchFormEventManager(UIWrapper wrapper) throws SOZException {
	AnyWrapperCommonEventManager searchFormWrapperEventManager = new SopkaIncidentRequestSearchForm_EventManager();
	searchFormWrapperEventManager.setWrapper(wrapper);
	return searchFormWrapperEventManager;
    }
    
    /**
     * Reads its criteria from the "searchFormForm" component in the same way as the
     * incident-request variant.
     */
    public AnyWrapperCommonEventManager getSystemSearchFormEventManager(UIWrapper wrapper) throws SOZException {
	AnyWrapperCommonEventManager searchFormWrapperEventManager = new SopkaSystemSearchForm_EventManager();
	searchFormWrapperEventManager.setWrapper(wrapper);
	return searchFormWrapperEventManager;
    }
    
    /**
     * Plain detail-form manager. The next five methods return subclasses of it for specific form
     * types.
     */
    public SopkaForm_EventManager getSopkaFormEventManager(UIWrapper wrapper) throws SOZException {
	SopkaForm_EventManager formWrapperEventManager = new SopkaForm_EventManager();
	formWrapperEventManager.setWrapper(wrapper);
	return formWrapperEventManager;
    }
    
    public SopkaForm_EventManager getSubjectFormEventManager(UIWrapper wrapper) throws SOZException {
	// The subject, object, system, incident and incident-request forms each get their own
	// SopkaForm_EventManager subclass, bound the same way.
	SopkaForm_EventManager formWrapperEventManager = new SubjectForm_EventManager();
	formWrapperEventManager.setWrapper(wrapper);
	return formWrapperEventManager;
    }
    
    public SopkaForm_EventManager getObjectFormEventManager(UIWrapper wrapper) throws SOZException {
	SopkaForm_EventManager formWrapperEventManager = new ObjectForm_EventManager();
	formWrapperEventManager.setWrapper(wrapper);
	return formWrapperEventManager;
    }
    
    public SopkaForm_EventManager getSystemFormEventManager(UIWrapper wrapper) throws SOZException {
	SopkaForm_EventManager formWrapperEventManager = new SystemForm_EventManager();
	formWrapperEventManager.setWrapper(wrapper);
	return formWrapperEventManager;
    }
    
    public SopkaForm_EventManager getIncidentFormEventManager(UIWrapper wrapper) throws SOZException {
	SopkaForm_EventManager formWrapperEventManager = new IncidentForm_EventManager();
	formWrapperEventManager.setWrapper(wrapper);
	return formWrapperEventManager;
    }
    
    public SopkaForm_EventManager getIncidentRequestFormEventManager(UIWrapper wrapper) throws SOZException {
	SopkaForm_EventManager formWrapperEventManager = new IncidentRequestForm_EventManager();
	formWrapperEventManager.setWrapper(wrapper);
	return formWrapperEventManager;
    }
    
    /**
     * Manager for the incident search list.
     */
    public AnyWrapperCommonEventManager getUibIncidentSearchFormEventManager(UIWrapper wrapper) throws SOZException{
	AnyWrapperCommonEventManager searchFormWrapperEventManager = new UibIncidentSearchForm_EventManager();
	searchFormWrapperEventManager.setWrapper(wrapper);
	return searchFormWrapperEventManager;
    }
    
    /**
     * Manager for the JSON-export search form.
     */
    public AnyWrapperCommonEventManager getExportJsonsSearchFormEventManager(UIWrapper wrapper) throws SOZException{
	AnyWrapperCommonEventManager exportJsonsWrapperEventManager = new ExportJsonsSearchForm_EventManager();
	exportJsonsWrapperEventManager.setWrapper(wrapper);
	return exportJsonsWrapperEventManager;
    }
}
