/*
 * Dispatches SOZ requests to UI and data controllers inside JPA transactions and keeps per-user
 * session data. perform opens an entity manager and transaction, resolves the session and the
 * per-arm session map, runs the UI controller, saves the session and commits, rolling back on
 * error. performDataController calls a named data controller method by reflection, using its own
 * entity manager. The obtainSessionData methods load the session through SessionManager and, when
 * no UcSession is stored yet, create one through performDataController. Errors leave as
 * SOZException, unwrapping a SOZException cause where present.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.soz.common.utils.ApplicationSettings;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.managers.UIControllerFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SOZManager implements ISOZManager {

	/**
	 * Source of the entity managers that perform, the public obtainSessionData and
	 * performDataController create for their own work.
	 */
	EntityManagerFactory entityManagerFactory;
	private static Logger generalLogger = Logger.getLogger(SOZManager.class);

	public SOZManager(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	public SOZResponse performFileDownload(SOZRequest request) throws SOZException {

		return null;
	}

	/**
	 * The response stays null when UIControllerFactory has no controller for the identifier. The
	 * session is still saved and the transaction committed in that case.
	 */
	public SOZResponse perform(SOZRequest request) throws SOZException {

		generalLogger.info("SOZManager >> perform");

		// Not closed here: the UI controller keeps this entity manager for the events of its screen.
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		entityManager.getTransaction().begin();
		ApplicationSettings.loadSOZSettings();

		String armIdentifier = request.get("arm");
		SOZResponse response = null;
		try {
			SOZSessionData sessionData = null;
			SOZSessionData armSessionData = null;
			String controllerIdentifier = request.get("controller");

			// A request without an arm goes to SelectArm with all parameters cleared except the
			// time-zone offset. With reset=true the arm is kept, but SelectArm runs with action
			// select.
			if (armIdentifier == null || Boolean.parseBoolean(request.get("reset"))) {
				controllerIdentifier = "SelectArm";
				if (armIdentifier == null) {
					// remove all request parameters except mskTimeZoneOffset and set the controller to the selectArm
					String mskTimeZoneOffset = request.get("mskTimeZoneOffset");
					request.clear();
					if (mskTimeZoneOffset != null) {
						request.put("mskTimeZoneOffset", mskTimeZoneOffset);
					}
				} else {
					request.put("action", "select");
				}

			}

			// A new session may be created only on the SelectArm page, for an empty controller id,
			// or when autologin is true. Other pages need an existing session.
			boolean createNewSessionAllowed = createNewSessionAllowed(controllerIdentifier)
					|| Boolean.parseBoolean(request.get("autologin"));

			try {
				// The lookup uses this method's entity manager, so its database work joins the
				// transaction committed at the end of perform.
				sessionData = obtainSessionData(request.getSessionId(), request.getUserName(),
						createNewSessionAllowed, false, entityManager);
				// update session to correspond with msk timezone offset, if available
				if (createNewSessionAllowed && request.get("mskTimeZoneOffset") != null) {
					sessionData.getUcSession().setMskTimeZoneOffset(
							Integer.parseInt(request.get("mskTimeZoneOffset")));
				}
			} catch (Exception exc) {
				// A SOZException passes through as is, and one wrapped as the cause is unwrapped.
				// Anything else becomes ERROR_DATABASE_ACCESS.
				if (exc instanceof SOZException) {
					throw (SOZException) exc;
				} else if (exc.getCause() != null && exc.getCause() instanceof SOZException) {
					throw (SOZException) exc.getCause();
				} else {
					throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
				}
			}
			if (armIdentifier != null) {
				// store current arm
				sessionData.put("currentArm", armIdentifier);
				// get current arm session data   
				armSessionData = (SOZSessionData) sessionData.get(armIdentifier);
				// Each arm keeps its own SOZSessionData, stored in the top-level session under the
				// arm id. On the first visit it starts with the top-level entries, the arm id and
				// the same UcSession.
				if (armSessionData == null) {
					armSessionData = new SOZSessionData();
					armSessionData.putAll(sessionData);
					armSessionData.put("arm", armIdentifier);
					armSessionData.setUcSession(sessionData.getUcSession());
					sessionData.put(armIdentifier, armSessionData);
				}
				// push arm session object to request in order to pass it
				// to controller
				request.setSession(armSessionData);

			} else {
				request.setSession(sessionData);
			}
			// The data controller gets this request's entity manager, so the controller's database
			// work shares the transaction below.
			UIController controller = UIControllerFactory.getUIController(controllerIdentifier);
			if (controller != null) {
				controller.getDataController().setEntityManager(entityManager);
				response = controller.perform(request);
			}
			if (generalLogger.isDebugEnabled()) generalLogger
					.debug("SOZManager >> perform --> performed controller from SOZManager");

			// update arm session data
			if (armIdentifier != null && response != null) {
				// Records the page the controller answered with as the arm's current controller,
				// and returns the arm's current subject area to the client.
				armSessionData.put("currentController", response.get("page"));
				if (armSessionData.containsKey("currentSubjectArea")) {
					response.put("currentSubjectArea", armSessionData.get("currentSubjectArea"));
				}
			}
			// get password change flag if present and send to client
			if (response != null && sessionData.getUcSession().isChangePassword()) {
				response.put("changePassword", true);
			}
			ISessionManager sessionManager = new SessionManager(entityManager);
			// The top-level session is saved; the arm data was put into it under the arm id above.
			sessionManager.saveSessionData(request.getSessionId(), sessionData);

			if (generalLogger.isDebugEnabled()) generalLogger
					.debug("SOZManager >> perform --> saved session object from SOZManager");
			entityManager.getTransaction().commit();

		} catch (Exception exc) {
			// Any failure, including one in commit, ends here. The exception is tagged with the
			// current arm before the rollback.
			SOZException sozexc = null;
			if (exc instanceof SOZException) {
				sozexc = (SOZException) exc;
			} else if (exc.getCause() != null && exc.getCause() instanceof SOZException) {
				sozexc = (SOZException) exc.getCause();
			} else {
				sozexc = new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
			}
			if (armIdentifier != null) {
				sozexc.setCurrentArm(armIdentifier);
			}
			if (entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}
			throw sozexc;
		}

		return response;
	}

	public SOZSessionData obtainSessionData(String sessionId, String userName,
			boolean createNewSessionAllowed) throws SOZException {

		// Delegates with temp set to false.
		return obtainSessionData(sessionId, userName, createNewSessionAllowed, false);

	}

	public SOZSessionData obtainSessionData(String sessionId, String userName,
			boolean createNewSessionAllowed, boolean temp) throws SOZException {

		// This overload owns its entity manager and transaction. The manager is closed in finally
		// whether the call succeeds or fails.
		EntityManager entityManager = entityManagerFactory.createEntityManager();

		try {
			entityManager.getTransaction().begin();

			SOZSessionData sessionData = obtainSessionData(sessionId, userName,
					createNewSessionAllowed, temp, entityManager);

			entityManager.getTransaction().commit();

			return sessionData;
		} catch (Exception exc) {
			if (entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}

			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			} else if (exc.getCause() != null && exc.getCause() instanceof SOZException) {

				throw (SOZException) exc.getCause();
			} else {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
			}

		} finally {
			entityManager.close();
		}

	}

	/**
	 * Uses the caller's entity manager and neither begins nor ends a transaction. If the first
	 * lookup throws, it is logged and retried without permission to create a session. An exception
	 * in that retry propagates to the caller.
	 */
	private SOZSessionData obtainSessionData(String sessionId, String userName,
			boolean createNewSessionAllowed, boolean temp, EntityManager entityManager) {
		ISessionManager sessionManager = new SessionManager(entityManager);
		SOZSessionData sessionData = null;
		try {
			sessionData = sessionManager.getSessionData(sessionId, createNewSessionAllowed);
		} catch (Exception exc) {
			generalLogger.error("Obtain session error, try again", exc);
			sessionData = sessionManager.getSessionData(sessionId, false);
		}

		// if session data hasn't been stored on session get uc session
		// bean and store it on session
		if (sessionData.getUcSession() == null) {

			// The UcSession comes from the User data controller's createUcSession(userName, temp)
			// via performDataController. That call runs in its own entity manager and transaction,
			// not the caller's. The company id is kept under roadId.
			SOZRequest request = new SOZRequest();
			request.setAttribute("controller", "User");
			request.setAttribute("methodName", "createUcSession");
			request.setAttribute("methodParam_1", userName);
			request.setAttribute("methodParam_2", temp);
			UcSession ucSession = (UcSession) performDataController(request);
			sessionData.put("roadId", ucSession.getCompanyId());
			sessionData.setUcSession(ucSession);

		}
		return sessionData;

	}

	public Object performDataController(SOZRequest request) throws SOZException {
		generalLogger.info("SOZManager >> performDataController");
		EntityManager entityManager = entityManagerFactory.createEntityManager();

		// globalTransaction is false only when controllerTransaction is Boolean TRUE. In that case
		// no begin, commit or rollback happens here.
		boolean globalTransaction = request.getAttribute("controllerTransaction", Boolean.class) == null
				|| !request.getAttribute("controllerTransaction", Boolean.class) ? true : false;
		if (globalTransaction) entityManager.getTransaction().begin();
		ApplicationSettings.loadSOZSettings();
		try {
			String controllerIdentifier = (String) request.getAttribute("controller");
			Object result = null;
			ADataController controller = ControllerFactory.getController(controllerIdentifier);
			if (controller != null) {
				controller.setEntityManager(entityManager);
				String methodName = (String) request.getAttribute("methodName");
				List<Object> methodParams = new ArrayList<Object>();
				// Each attribute whose key starts with methodParam_ becomes an argument, in the
				// order getAttributeKeys returns them, so that order must match the target
				// method's parameters. A value equal to "sessionData" is replaced by the caller's
				// stored session, loaded in a separate entity manager without creating a new
				// session.
				for (String attributeKey : request.getAttributeKeys()) {
					if (attributeKey.startsWith("methodParam_")) {
						Object paramValue = request.getAttribute(attributeKey);
						// get session data object
						if (paramValue.equals("sessionData")) {
							paramValue = obtainSessionData(request.getSessionId(),
									request.getUserName(), false);
						}
						methodParams.add(paramValue);
					}
				}
				Class<?>[] methodParamDefs = new Class<?>[methodParams.size()];
				int index = 0;
				for (Object methodParam : methodParams) {
					Class<?> methodParamClass = methodParam.getClass();
					if (Integer.class.equals(methodParamClass)) {
						methodParamClass = int.class;
					} else if (Long.class.equals(methodParamClass)) {
						methodParamClass = long.class;
					} else if (Double.class.equals(methodParamClass)) {
						methodParamClass = double.class;
					} else if (Boolean.class.equals(methodParamClass)) {
						methodParamClass = boolean.class;
					}
					methodParamDefs[index++] = methodParam.getClass();
				}

				// getMethod finds only public methods whose declared parameter types match
				// exactly. Otherwise it throws NoSuchMethodException, which the catch turns into
				// ERROR_DATABASE_ACCESS.
				Method method = controller.getClass().getMethod(methodName, methodParamDefs);
				// Exceptions from the target method arrive wrapped in InvocationTargetException,
				// so a SOZException thrown by the controller is recovered through getCause in the
				// catch.
				result = method.invoke(controller, methodParams.toArray());

			}

			// When no controller is found, result stays null and the transaction is still
			// committed.
			if (globalTransaction) entityManager.getTransaction().commit();
			return result;
		} catch (Exception exc) {
			SOZException sozexc = null;
			if (exc instanceof SOZException) {
				sozexc = (SOZException) exc;

			} else if (exc.getCause() != null && exc.getCause() instanceof SOZException) {
				sozexc = (SOZException) exc.getCause();
			} else {
				sozexc = new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
			}
			if (globalTransaction && entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}

			throw sozexc;
		} finally {
			entityManager.close();
		}
	}

	/**
	 * StringUtils.isEmpty is true for null or "", so both a missing controller and SelectArm allow
	 * a new session.
	 */
	private boolean createNewSessionAllowed(String controllerIdentifier) {
		return StringUtils.isEmpty(controllerIdentifier) || controllerIdentifier.equals("SelectArm");
	}

}
