/*
 * Checks that the UI factory and the server factory agree on each controller name. For each name
 * with a screen, the screen controller wraps a data controller of the same class that
 * ControllerFactory gives for that name. Each screen builder reached from a controller hands back
 * that same controller object. Names with only a data controller, and unknown names, give null
 * from the UI factory.
 */
package com.fennoria.soz.ui.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.uib.ui.managers.UIBuilder;

/** The controllers that a request names: the screen controller, the data controller and the builder it works with. */
public class UIControllerFactoryTest {

    @Test
    public void everyNamedScreenControllerWorksWithTheDataControllerOfItsName() throws Exception {
        // Every name here must be known to the UI factory; if it returned null, getDataController
        // would throw NullPointerException before the assertion could report the name.
        for (String name : new String[] {"ValueType", "SelectArm", "UIWrapper", "User", "UserAction", "Notification",
                "uibIncident", "uibOrder", "uibRule", "uibDocCatalogue", "uibDocument", "uibDocumentFile", "uibGriib",
                "uibStatistics", "uibNode", "uibUser", "uibIncidentRule", "uibPasswordLevel", "uibSystem", "sopkaGeneral", "sopkaType"}) {
            // Classes are compared, not instances, so the two factories may each build their own
            // object; the name is the failure message.
            assertEquals(ControllerFactory.getController(name).getClass(),
                    UIControllerFactory.getUIController(name).getDataController().getClass(), name);
        }
        // the uib user screens are the framework's user classes
        assertEquals(UserUIController.class, UIControllerFactory.getUIController("uibUser").getClass());
        assertEquals(UserController.class, ControllerFactory.getController("uibUser").getClass());
        // data-only controllers have no screen controller; an unknown name gives none
        assertEquals("StepController", ControllerFactory.getController("uibStep").getClass().getSimpleName());
        // uibStep has a data controller, shown just above, but no screen controller.
        assertNull(UIControllerFactory.getUIController("uibStep"));
        assertNull(UIControllerFactory.getUIController("noSuch"));
        assertNull(ControllerFactory.getController("noSuch"));
    }

    @Test
    public void everyScreenBuilderGivesTheScreenControllerItServes() throws Exception {
        for (String name : new String[] {"User", "Notification", "uibIncident", "uibOrder", "uibStatistics", "uibNode",
                "uibIncidentRule", "uibPasswordLevel", "uibSystem", "sopkaGeneral", "sopkaType"}) {
            UIController controller = UIControllerFactory.getUIController(name);
            // getUIBuilder is found by reflection on the runtime class, so each listed controller
            // needs a public no-argument getUIBuilder or getMethod throws NoSuchMethodException.
            UIBuilder<?> builder = (UIBuilder<?>) controller.getClass().getMethod("getUIBuilder").invoke(controller);
            // assertSame demands the very object, so a builder holding a controller of its own
            // would fail here.
            assertSame(controller, builder.getUIController(), name);
        }
    }
}
