/*
 * Exposes a SOAP service that is told by an outside system that an incident, an incident phase or
 * other data has changed, identified by a number from that system. incidentChanged and
 * incidentPhaseChanged first check a comma-separated skip list from a system property; a listed
 * number is answered with success and nothing else happens. Otherwise each one looks up the local
 * manager through JNDI, opens a temporary admin session named with the current time, and sends it
 * a request that names the controller "uibIncident", a method and numbered arguments. Errors
 * inside that work are logged and returned as a false status instead of being thrown. The
 * remaining methods only log their input and return a fixed result.
 */
package com.fennoria.uib.web;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentParam;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.OperationStatus;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.ejb.ISOZManager;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.ws.WebServiceContext;

import org.apache.log4j.Logger;

@WebService(targetNamespace = "com.fennoria.pkuib")
public class IncidentManagerCBI {
	
    @PersistenceContext
    EntityManager entityManager;
    
    @Resource
    WebServiceContext wsCtx;
	
	/**
	 * One class-wide logger; every method logs its input on entry and logs the outcome where there
	 * is one.
	 */
	private static Logger generalLogger = Logger.getLogger(IncidentManagerCBI.class);
	
	/**
	 * On success the status carries the number text read back from the fetched incident; on a skip
	 * it carries the number that was passed in, and on failure it carries none.
	 */
	@WebMethod
	public OperationStatus incidentChanged(String incidentESPPNumber) throws SOZException {
		OperationStatus result = null;
		generalLogger.info("incidentChanged >> " + incidentESPPNumber);
		///////////////////////////////////////////////////////////
		String skipIncidentNumbersStr = ApplicationProperties.getSystemProperty("esppconnector.skipIncidentNumbers");
		// A missing or empty property means no number is skipped. For example, with the property
		// "100,200" and input "200", the method returns success with "200" and never contacts the
		// manager.
		if (skipIncidentNumbersStr != null && !"".equals(skipIncidentNumbersStr)) { 
			Set<String> skipIncidentNumbers = TextUtils.string2StringSet(skipIncidentNumbersStr, ",");
			generalLogger.info("incidentChanged >> skipIncidentNumbers: <" + skipIncidentNumbers + ">, skip: " + skipIncidentNumbers.contains(incidentESPPNumber));
			if (skipIncidentNumbers.contains(incidentESPPNumber)) {
				result = new OperationStatus(true, incidentESPPNumber);
				generalLogger.info("incidentChanged (SKIP) >> " + incidentESPPNumber);
				return result;
			}
		}
		// Failures from the lookup, the session, the request or the cast (or a null incident) all
		// fall into the catch below, so the caller always gets a status.
		try {
			// - получаем локальный EJB менеджера
			ISOZManager sozManager = (ISOZManager) new InitialContext().lookup("SOZManagerLocal");
			// - строим сессию для работы с сервером
			SOZSessionData sessionData = sozManager.obtainSessionData("temp_admin_" + System.currentTimeMillis(), "admin", true, true);
			// - строим запрос
			SOZRequest request = new SOZRequest();
			// The controller reads its target and arguments from these attributes: "controller"
			// and "methodName" pick the call, and methodParam_N is the Nth argument in order.
			request.setAttribute("controller", "uibIncident");
			request.setAttribute("methodName", "getIncidentFromESPP");
			request.setAttribute("methodParam_1", sessionData);
			request.setAttribute("methodParam_2", incidentESPPNumber);
			// A third argument is passed as an empty string; the phase call below passes only two.
			request.setAttribute("methodParam_3", "");
			
			// - выполняем запрос на сессии
			UibIncident incident = (UibIncident)sozManager.performDataController(request);
			
			// - собираем результат
			result = new OperationStatus(true, incident.getInumber().getText());
			generalLogger.info("incidentChanged (OK) >> " + incidentESPPNumber);
		}
		catch(Exception exc) {
			generalLogger.error("incidentChanged (NOK) >> " + incidentESPPNumber, exc);
			// The failure status is built without a number, unlike both success paths.
			result = new OperationStatus(false);
		}
		///////////////////////////////////////////////////////////
		return result;
	}
	
	
	
	/**
	 * Works like incidentChanged but uses its own skip property, does not log the skip set, and
	 * ignores the controller's return value, so a success status carries no number.
	 */
	@WebMethod
	public OperationStatus incidentPhaseChanged(String incidentPhaseESPPNumber) throws SOZException { 
		OperationStatus result = null;
		generalLogger.info("incidentPhaseChanged >> " + incidentPhaseESPPNumber);
		
		String skipIncidentPhaseNumbersStr = ApplicationProperties.getSystemProperty("esppconnector.skipIncidentPhaseNumbers");
		if (skipIncidentPhaseNumbersStr != null && !"".equals(skipIncidentPhaseNumbersStr)) { 
			Set<String> skipIncidentPhaseNumbers = TextUtils.string2StringSet(skipIncidentPhaseNumbersStr, ",");
			if (skipIncidentPhaseNumbers.contains(incidentPhaseESPPNumber)) { 
				result = new OperationStatus(true, incidentPhaseESPPNumber);
				generalLogger.info("incidentPhaseChanged (SKIP) >> " + incidentPhaseESPPNumber);
				return result; 
			}
		} 

		
		try { 
			// - получаем локальный EJB менеджера
			ISOZManager sozManager = (ISOZManager) new InitialContext().lookup("SOZManagerLocal");
			// - строим сессию для работы с сервером
			SOZSessionData sessionData = sozManager.obtainSessionData("temp_admin_" + System.currentTimeMillis(), "admin", true, true);
			// - строим запрос
			SOZRequest request = new SOZRequest();
			request.setAttribute("controller", "uibIncident");
			request.setAttribute("methodName", "getIncidentPhaseFromESPP");
			request.setAttribute("methodParam_1", sessionData);
			request.setAttribute("methodParam_2", incidentPhaseESPPNumber);
			
			// - выполняем запрос на сессии
			sozManager.performDataController(request);
			
			// - собираем результат
			result = new OperationStatus(true);
    	}
    	catch(Exception exc) {
    		generalLogger.error("incidentPhaseChanged >> " + incidentPhaseESPPNumber, exc);
    		result = new OperationStatus(false);
    	}
		return result;
	}

	
	
	/**
	 * Does no work for the number; it logs the call and reports success.
	 */
	@WebMethod
	public OperationStatus incidentLogChanged(String incidentESPPNumber) throws SOZException { 
		OperationStatus result = null;
		generalLogger.info("incidentLogChanged >> " + incidentESPPNumber);
		
		
		try {
			result = new OperationStatus(true);
		}
		catch(Exception exc) {
    		generalLogger.error("incidentLogChanged >> " + incidentESPPNumber, exc);
    		result = new OperationStatus(false);
		}
		
	    return result;
	}


	
	/**
	 * Only the ID is logged; the description is neither logged nor stored, and the result is
	 * success.
	 */
	@WebMethod
	public OperationStatus sendGriibInfo(String griibID, String griibDescription) throws SOZException {
		OperationStatus result = null;
		generalLogger.info("sendGriibInfo >> " + griibID);
		try {
			result = new OperationStatus(true);
		}
		catch(Exception exc) {
			generalLogger.error("sendGriibInfo", exc);
    		result = new OperationStatus(false);
		}
		
       return result;
	}
	
	
	
	/**
	 * Reports false for every ID, so no GRIIB info ever counts as saved.
	 */
	@WebMethod
	public OperationStatus isGriibInfoSaved(String griibID) throws SOZException {
		OperationStatus result = null;
		generalLogger.info("isGriibInfoSaved >> " + griibID);
		
		try {
			result = new OperationStatus(false);
		}
		catch(Exception exc) {
			generalLogger.error("isGriibInfoSaved", exc);
    		result = new OperationStatus(false);
		}
		
	    return result;
	}

	
	
	
	/*
	 * Deprecated section
	 */
	
	
	
	
	
	@WebMethod
	@Deprecated
	public boolean incidentStatusChanged(String incidentESPPNumber) throws SOZException {
		// Kept only for existing callers: logs the number and returns false.
		generalLogger.info("incidentStatusChanged >> " + incidentESPPNumber);
		
		return false;
	}

	
	
	@WebMethod
	@Deprecated
	public boolean incidentStepChanged(String incidentID, List<IncidentParam> incidentParams,
			String responsibleUserFIO, String responsibleUserEmail, String responsibleUserPhone)
			throws SOZException {
		// Logs every argument, including the contact fields, then returns false without acting on
		// them.
		generalLogger.info("incidentStepChanged >> " + incidentID + "; " + incidentParams + "; " + responsibleUserFIO
				+ "; " + responsibleUserEmail + "; " + responsibleUserPhone);
		
		return false;
	}
	
	
	
	
	@WebMethod
	@Deprecated
	public boolean incidentSingleStepChanged(String incidentID, String paramName, String paramValue, String responsibleUserFIO,
            String responsibleUserEmail, String responsibleUserPhone) 
            throws SOZException {
		// Logs the single parameter and contact fields, then returns false without acting on them.
		generalLogger.info("incidentSingleStepChanged >> " + incidentID + "; " + paramName + " = " + paramValue + "; " + responsibleUserFIO
				+ "; " + responsibleUserEmail + "; " + responsibleUserPhone);
		
		return false;
	}
	
}
