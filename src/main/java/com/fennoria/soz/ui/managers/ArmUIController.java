/*
 * Handles application start and ARM selection for the session user. perform sends the "start"
 * action, which is also used when no action is given, to loadApplication, and sends "select" to
 * loadArm. loadApplication works out the allowed ARMs through getAllowedArms, then either loads
 * the single allowed one at once or returns a choose dialog whose event manager sends the picked
 * record to the server as a select request. loadArm checks the ARM against a freshly computed
 * allowed set and answers with an ArmPane built from the session's user and role data.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.helpers.IArmSelector;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.ArmPane;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.data.UIChooseDialogWrapperData;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ArmUIController extends UIController {

    /**
     * Shared by all instances; it logs each request that reaches the dialog's event manager.
     */
    private static Logger generalLogger = Logger.getLogger(ArmUIController.class);

    /**
     * Created once per controller by getDataController and reused afterwards.
     */
    private ADataController dataController;

    public ArmUIController() {
    }

    public SOZResponse perform(SOZRequest request) throws SOZException {
        String action = request.getAction();
        if (action == null)
            action = "start";
        if (action.equals("start"))
            return loadApplication(request);
        else if (action.equals("select"))
            return loadArm(request);
        // Any other action returns null rather than throwing, so callers must handle a null
        // response.
        return null;
    }

    @Override
    public ADataController getDataController() throws SOZException {
        // Obtained from the factory under "SelectArm", the same name the dialog's proxy call uses.
        if (dataController == null)
            dataController = ControllerFactory.getController("SelectArm");
        return dataController;
    }

    private SOZResponse loadApplication(SOZRequest request) throws SOZException {
        Set<String> arms = getAllowedArms(request);
        SOZResponse response;

        // Only a set of exactly one ARM skips the dialog. Example: {a} puts "a" under "arm" and
        // returns loadArm's response; {a, b} or an empty set gets the dialog instead.
        if (arms.size() == 1) {
            // The single element is copied into the request so that loadArm reads it the same way
            // as a user's choice.
            request.put("arm", arms.toArray()[0].toString());
            response = loadArm(request);
        } else {
            UIDialogWrapper dialogWrapper = new UIDialogWrapper("SelectArm_select", com.fennoria.soz.ui.Constants.DIALOG_TYPE_CHOOSE);
            UIChooseDialogWrapperData dialogWrapperData = (UIChooseDialogWrapperData)dialogWrapper.getData();
            dialogWrapperData.addAction(new Action("continue", "Продолжить"));
            // Records follow the set's order; each key is the ARM id and each label is its
            // designation from Constants.
            for (String arm : arms) {
                dialogWrapperData.addRecord(arm, Constants.getArmDesignation(arm));
            }
            dialogWrapper.getProperties().setTitle("Выбор АРМ");
            dialogWrapper.getProperties().setAutoShow(true);
            // Runs when the dialog action fires: the chosen record's key becomes the "arm"
            // parameter and is passed to the server's SelectArm controller under method select.
            dialogWrapper.setEventManager(new CommonEventManager() {
                public SOZResponse executeAction(SOZRequest request) throws SOZException {
                    generalLogger.info("ArmUIManager >> loadApplication (dialogWrapper.eventManager) --> request: " +
                                       request);
                    String armKey = request.get("record");
                    request.put("arm", armKey);
                    return new DataControllerProxy().invokeServerMethod(request, "SelectArm", "select",
                                                                        false);
                }

                // Local subclass of ADataControllerProxy used for the server call above; it only
                // calls the parent constructor.
                class DataControllerProxy extends ADataControllerProxy {

                    DataControllerProxy() {
                        super();
                    }
                }
            });
            response = new SOZResponse();
            response.setWrapper(dialogWrapper);
        }
        // Both paths attach the full allowed set under "arms".
        response.put("arms", arms);
        return response;
    }

    /**
     * Uses the first source that yields a set: a selector class named by
     * soz_settings.armSelectorClassName, then the role's own soz_settings.role_<roleId>.armList,
     * then soz_settings.default.armList. A selector that returns null also falls through to the
     * default list. Example: the list "a,b,a" becomes the ordered set {a, b}, because
     * LinkedHashSet drops duplicates and keeps first-seen order.
     */
    private Set<String> getAllowedArms(SOZRequest request) throws SOZException {
        Set<String> arms = null;
        if (ApplicationProperties.getSystemProperty("soz_settings.armSelectorClassName") != null) {
            try {
                IArmSelector armSelector =
                    (IArmSelector)Class.forName(ApplicationProperties.getSystemProperty("soz_settings.armSelectorClassName")).newInstance();
                arms = armSelector.getArmList(request.getSession().getUcSession());
            } catch (Exception exc) {
                // Any failure in loading, creating or calling the selector becomes a SOZException
                // with ERROR_SYSTEM.
                throw new SOZException(Constants.ERROR_SYSTEM, exc);
            }
        } else {
            String roleId = request.getSession().getUcSession().getRoleId();
            if (ApplicationProperties.getSystemProperty("soz_settings.role_" + roleId + ".armList") != null) {
                String[] armList =
                    ApplicationProperties.getSystemProperty("soz_settings.role_" + roleId + ".armList").split(",");
                arms = new LinkedHashSet<String>();
                for (int armIndex = 0; armIndex < armList.length; armIndex++) {
                    arms.add(armList[armIndex]);
                }
            }
        }
        if (arms == null) {
            arms = new LinkedHashSet<String>();
            String[] armList = ApplicationProperties.getSystemProperty("soz_settings.default.armList").split(",");
            for (int armIndex = 0; armIndex < armList.length; armIndex++) {
                arms.add(armList[armIndex]);
            }
        }
        return arms;
    }

    private SOZResponse loadArm(SOZRequest request) throws SOZException {
        String arm = request.get("arm");
        // Rejects a missing ARM or one outside the allowed set with ERROR_SYSTEM. This covers
        // choices sent back from the dialog as well as the single-ARM path, at the cost of
        // computing the allowed set again.
        if (arm == null || !getAllowedArms(request).contains(arm))
            throw new SOZException(Constants.ERROR_SYSTEM, new IllegalArgumentException("ARM is not available for the role: " + arm));
        UcSession ucSession = request.getSession().getUcSession();
        // The portlet flag comes from the _portlet_ request attribute when that attribute is
        // present, and is false otherwise.
        ArmPane armPane =
            new ArmPane(this, arm, ucSession.getUserId(), ucSession.getUserName(), ucSession.getUserDesignation(),
                        ucSession.getRoleId(), ucSession.getRoleDesignation(), ucSession.getOrgunitId(),
                        request.hasAttribute("_portlet_") ? (Boolean)request.getAttribute("_portlet_") : false);
        // Session timing values are copied onto the pane after construction because the
        // constructor does not take them.
        armPane.setSessionValidMinutes(ucSession.getSessionValidMinutes());
        armPane.setSessionStateIbValidHours(ucSession.getSessionStateIbValidHours());
        if (arm.equals("uib_1"))
            ; 
        SOZResponse response = new SOZResponse();
        response.setWrapper(armPane);
        // Under "arm" the response carries the ARM's designation, not its id, next to the pane as
        // wrapper.
        response.put("arm", Constants.getArmDesignation(arm));
        return response;
    }

}
