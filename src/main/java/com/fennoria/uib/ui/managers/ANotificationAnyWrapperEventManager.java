/*
 * Base for notification event managers that caches a NotificationController. getDataController
 * fetches it from ControllerFactory under the name Notification on first use. Because the field is
 * transient, it is null after deserialization and is fetched again when next needed.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.upperlevel.NotificationController;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;

import org.apache.log4j.Logger;

abstract class ANotificationAnyWrapperEventManager extends AnyWrapperCommonEventManager {

    private static final long serialVersionUID = 1L;
    
    private static Logger logger = Logger.getLogger(NotificationUIEventManagerBuilder.class);
    
    private transient NotificationController dataController;
    
    protected NotificationController getDataController() throws SOZException {
        if (dataController == null)
        	dataController = ControllerFactory.getController("Notification", NotificationController.class);
        return dataController;
    }
    

}
