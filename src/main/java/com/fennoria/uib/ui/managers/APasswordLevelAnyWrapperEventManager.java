/*
 * Base for password level event managers that caches a PasswordLevelController. getDataController
 * fetches it from ControllerFactory under the name uibPasswordLevel on first use. Because the
 * field is transient, it is null after deserialization and is fetched again when next needed.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.upperlevel.PasswordLevelController;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;

import org.apache.log4j.Logger;

abstract class APasswordLevelAnyWrapperEventManager extends AnyWrapperCommonEventManager {

    private static final long serialVersionUID = 1L;
    
    private static Logger logger = Logger.getLogger(PasswordLevelUIEventManagerBuilder.class);
    
    private transient PasswordLevelController dataController;
    
    protected PasswordLevelController getDataController() throws SOZException {
        if (dataController == null)
        	dataController = ControllerFactory.getController("uibPasswordLevel", PasswordLevelController.class);
        return dataController;
    }
    

}
