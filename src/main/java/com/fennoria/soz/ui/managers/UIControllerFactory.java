/*
 * Maps an object type name to a new UI controller instance, one per call. Some controllers are
 * built with new, and the rest are loaded by fully qualified class name and created through
 * reflection, which needs a public no-argument constructor. A name that matches no branch gives
 * null rather than an error. A reflection failure is rethrown as a SOZException with code 10020
 * that wraps the cause.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.soz.common.utils.SOZException;

import org.apache.log4j.Logger;

/**
 * Фабрика обработчиков операций пользовательского интерфейса.
 */
public class UIControllerFactory 
{
	private static Logger generalLogger = Logger.getLogger(UIControllerFactory.class);
	
	/**
	 * Получение обработчика операций по типу обрабатываемого объекта.
	 * @param objectType тип обрабатываемого объекта.
	 * @return обработчик операций пользовательского интерфейса.
	 */
	public static UIController getUIController( String objectType ) throws SOZException
	{
		// Only the three checked reflection exceptions are converted. Anything a controller's
		// constructor throws passes through Class.newInstance unchanged.
		try
		{
			UIController uiController = null;
			
			// The guard avoids building the log string when debug logging is off.
			if ( generalLogger.isDebugEnabled() )
				generalLogger.debug( "UIControllerFactory >> getUIController --> controllerIdentifier: " + objectType );
	        
            // Names must match exactly, case included. "User" and "uibUser" both give the user
            // UI controller.
            if ( "ValueType".equals( objectType ) ) uiController = new ValueTypeUIController();
        	else if ("SelectArm".equals(objectType)) uiController = new ArmUIController();
            else if ( "UIWrapper".equals( objectType ) ) uiController = new UIWrapperUIController();
            else if ( "User".equals( objectType ) ) uiController = new UserUIController();
            else if ( "UserAction".equals( objectType ) ) uiController = new UserActionUIController();
            else if ( "Notification".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.soz.ui.managers.NotificationUIController" ).newInstance();
            else if ( "uibIncident".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.IncidentUIController" ).newInstance();
            else if ( "uibOrder".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.OrderUIController" ).newInstance();
            else if ( "uibRule".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.RuleUIController" ).newInstance();
            else if ( "uibDocCatalogue".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.DocumentCatalogueUIController" ).newInstance();
            else if ( "uibDocument".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.DocumentUIController" ).newInstance();
            else if ( "uibDocumentFile".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.DocumentFileUIController" ).newInstance();
            else if ( "uibGriib".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.GriibUIController" ).newInstance();
            else if ( "uibStatistics".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.StatisticsUIController" ).newInstance();
            else if ( "uibNode".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.NodeUIController" ).newInstance();
            else if ( "uibUser".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.soz.ui.managers.UserUIController" ).newInstance();
            else if ( "uibIncidentRule".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.IncidentRuleUIController" ).newInstance();
            else if ( "uibPasswordLevel".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.PasswordLevelUIController" ).newInstance();
            else if ( "sopkaGeneral".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.sopka.SopkaGeneralUIController" ).newInstance();
            else if ( "sopkaType".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.sopka.SopkaTypeUIController" ).newInstance();
            else if ( "uibSystem".equals( objectType ) ) uiController = (UIController) Class.forName( "com.fennoria.uib.ui.managers.SystemUIController" ).newInstance();
	        
	        // Null here means the type matched no branch, so callers that may pass unknown types
	        // have to check for it.
	        return uiController;
		}
		catch ( ClassNotFoundException cnfexc )
		{
			// All three failures share code 10020, so the wrapped cause is the only way to tell
			// apart a missing class, an inaccessible constructor and a class that cannot be
			// instantiated.
			throw new SOZException( 10020, cnfexc );
		}
		catch ( IllegalAccessException iaexc )
		{
			throw new SOZException( 10020, iaexc );
		}
		catch ( InstantiationException iexc )
		{
			throw new SOZException( 10020, iexc );
		}
	}
}
