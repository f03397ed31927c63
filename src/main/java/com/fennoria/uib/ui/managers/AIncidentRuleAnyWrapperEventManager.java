/*
 * Base for incident rule event managers that caches an IncidentRuleController. getDataController
 * fetches it from ControllerFactory under the name uibIncidentRule on first use. Because the field
 * is transient, it is null after deserialization and is fetched again when next needed.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.uib.server.controller.IncidentRuleController;

import org.apache.log4j.Logger;

abstract class AIncidentRuleAnyWrapperEventManager extends AnyWrapperCommonEventManager {

    private static final long serialVersionUID = 1L;
    
    private static Logger logger = Logger.getLogger(IncidentRuleUIEventManagerBuilder.class);
    
    private transient IncidentRuleController dataController;
    
    protected IncidentRuleController getDataController() throws SOZException {
        if (dataController == null)
        	dataController = ControllerFactory.getController("uibIncidentRule", IncidentRuleController.class);
        return dataController;
    }
    

}
