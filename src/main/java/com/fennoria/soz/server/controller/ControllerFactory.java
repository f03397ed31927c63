/*
 * Maps a string identifier to a data controller instance. A lookup first checks a static map and
 * returns any controller held there under that identifier. Otherwise it walks a fixed chain of
 * identifier comparisons and builds the matching controller, either directly for the classes
 * imported here or by reflection from a class name. Reflection failures are wrapped as system
 * errors, and an identifier that matches nothing yields null.
 */
package com.fennoria.soz.server.controller;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.upperlevel.ArmController;
import com.fennoria.soz.server.controller.upperlevel.UIWrapperController;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.server.controller.upperlevel.ValueTypeController;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ControllerFactory {

	// ___________________________________________________________________________________
	private static Logger generalLogger = Logger.getLogger(ControllerFactory.class);

	// ___________________________________________________________________________________
	private static Map<String,ADataController> controllers = new HashMap<String,ADataController>();

	// ___________________________________________________________________________________
	public static <T> T getController(String controllerIdentifier, Class<T> objectClass) throws SOZException {
		// Typed convenience over the plain lookup. objectClass only fixes T and the cast is
		// unchecked, so a controller of another type fails with a ClassCastException where the
		// caller uses the result, not here.
		return (T) getController(controllerIdentifier);
	}
	
	
	/**
	 * A cache hit returns early. Otherwise each call builds a new controller, since nothing in
	 * this method stores it in the map.
	 */
	public static ADataController getController(String controllerIdentifier) throws SOZException {
		try {
			ADataController controller = null;
			
			// The guard skips building the message string when debug logging is off.
			if(generalLogger.isDebugEnabled())
				generalLogger.debug("ControllerFactory >> createController --> controllerIdentifier: " + controllerIdentifier);
			
			// Because containsKey is checked and then get is called, a key mapped to null returns
			// null without trying the chain.
			if(controllers.containsKey(controllerIdentifier))
				return controllers.get(controllerIdentifier);
			
			
			// Each comparison calls equals on the literal, so a null identifier matches no branch
			// and the method returns null instead of throwing.
			if("ValueType".equals(controllerIdentifier)) {
				controller = new  ValueTypeController();
			} else if("SelectArm".equals(controllerIdentifier)) {
				controller = new ArmController();
			} else if("UIWrapper".equals(controllerIdentifier)) {
				controller = new UIWrapperController();
			} else if("User".equals(controllerIdentifier)) {
				controller = new UserController();
			} else if("UserAction".equals(controllerIdentifier)) {
				controller = new UserActionController();				
			} else if("Notification".equals(controllerIdentifier)) {
				// From here on most controllers are loaded by fully qualified name, so their
				// classes need only be on the classpath at run time. A missing class gives
				// ClassNotFoundException, and a class without an accessible no-argument
				// constructor gives IllegalAccessException or InstantiationException; all of these
				// are caught below.
				controller = (ADataController) Class.forName("com.fennoria.soz.server.controller.upperlevel.NotificationController").newInstance();				
			} else if("uibIncident".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.IncidentController").newInstance();					
			} else if("uibOrder".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.OrderController").newInstance();					
			} else if("uibStep".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.StepController").newInstance();					
			} else if("uibRule".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.RuleController").newInstance();	
			} else if("uibRule".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.RuleController").newInstance();		
			} else if("uibDocCatalogue".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.DocumentCatalogueController").newInstance();					
			} else if("uibDocument".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.DocumentController").newInstance();					
			} else if("uibDocumentFile".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.DocumentFileController").newInstance();					
			} else if("uibGriib".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.GriibController").newInstance();				
			} else if("uibStatistics".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.StatisticsController").newInstance();	
			} else if("uibNode".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.NodeController").newInstance();	
			} else if("uibUser".equals(controllerIdentifier)) {
				// Same class as the "User" branch, but built reflectively.
				controller = (ADataController) Class.forName("com.fennoria.soz.server.controller.upperlevel.UserController").newInstance();	
			} else if("uibActionPlanner".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.ActionPlannerController").newInstance();					
			} else if("uibIncidentRule".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.IncidentRuleController").newInstance();				
			} else if("uibPasswordLevel".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.soz.server.controller.upperlevel.PasswordLevelController").newInstance();	
			} else if("uibSystem".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.SystemController").newInstance();	
			} else if("sopkaGeneral".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.sopka.SopkaController").newInstance();
			} else if("sopkaType".equals(controllerIdentifier)) {
				controller = (ADataController) Class.forName("com.fennoria.uib.server.controller.sopka.SopkaTypeController").newInstance();
			}
				
			// Stays null when no branch matched.
			return controller;
			
		} catch (ClassNotFoundException cnfexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, cnfexc);
		} catch (IllegalAccessException iaexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, iaexc);
		}catch (InstantiationException iexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, iexc);
		}
	} // end of getController

} // end of class
