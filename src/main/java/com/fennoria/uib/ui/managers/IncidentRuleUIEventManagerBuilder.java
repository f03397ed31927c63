/*
 * Creates the two event managers of the incident rule search screen. Each call returns a new
 * instance; only the grid manager is given a wrapper, the parent passed in by the builder.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class IncidentRuleUIEventManagerBuilder extends AUIEventManagerBuilder
{
    public AnyWrapperCommonEventManager getIncidentRuleSearchFormCriteriaEventManager() throws SOZException
    {
        return new IncidentRuleSearchFormCriteria_EventManager();
    }

    public AnyWrapperCommonEventManager getIncidentRuleSearchFormEventManager(UIWrapper parentWrapper) throws SOZException
    {
        AnyWrapperCommonEventManager eventManager = new IncidentRuleSearchForm_EventManager();
        eventManager.setWrapper(parentWrapper);
        return eventManager;
    }
}
