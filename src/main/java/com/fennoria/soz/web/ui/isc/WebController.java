/*
 * Routes servlet requests from an ISC-based web UI into the SOZ manager and UI wrapper layer, and
 * writes back a page include, an XML or JSON ajax reply, or a file download. Each public entry
 * point builds a SOZRequest from HTTP parameters and session attributes with getSOZRequest. It
 * then hands the request to the UI wrapper registered for the event in the session map
 * "eventHandlerWrappers", or falls back to SOZManager, a named UIController or FileManager, and
 * renders the SOZResponse it gets back. The HTTP session holds the shared state: the main
 * application wrapper per sub-session, the expected post index, file details parked for a later
 * download, the last error, and serialized wrappers waiting to be fetched. A page request through
 * perform has to come first, because it fills the wrapper map and the user attributes that the
 * ajax, file and print handlers read; in portlet mode, sub-session ids prefix the session keys.
 */
package com.fennoria.soz.web.ui.isc;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.ejb.ClassCache;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeCache;
import com.fennoria.lib.ucatalog.server.ejb.remote.IValueManagerRemote;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.ApplicationSettings;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.FileDetails;
import com.fennoria.soz.server.controller.data.FileParameter;
import com.fennoria.soz.server.controller.data.ForgotPasswordResult;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.WrongLoginDescriptor;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.server.ejb.FileManager;
import com.fennoria.soz.server.ejb.IFileManager;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.server.ejb.SOZManager;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.managers.UIControllerFactory;
import com.fennoria.soz.ui.wrappers.ArmPane;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.providers.IscUIProvider;
import com.fennoria.soz.web.ui.isc.providers.IscUIProviderFactory;
import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeUtility;
import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Has no instance fields, so the one shared instance keeps nothing between calls; all per-user
 * state lives in the HttpSession passed with each request.
 */
public class WebController {
	private static final Logger generalLogger = Logger.getLogger(WebController.class);
	/**
	 * Separate log category named "useroperations"; checkSessionIsExpired writes a record here
	 * when a session times out.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	/**
	 * Created on the first call to getWebController and returned by every later call.
	 */
	private static WebController webController;

	/**
	 * Lazily creates the shared controller on the first call and returns that same instance
	 * afterwards.
	 */
	public static WebController getWebController() {
		if (WebController.webController == null) {
			WebController.webController = new WebController();
		}

		return WebController.webController;
	}

	/**
	 * Empties the class and value-type caches, reloads the SOZ settings, and then lets UIAdditions
	 * pick up the reloaded values. The request and response are not used.
	 */
	public void performClearCache(HttpServletRequest request, HttpServletResponse response) throws SOZException {
		ClassCache.getClassCache().clearAllClasses();
		ValueTypeCache.getValueTypeCache().clearAllValueTypes();

		// The loaded flag is reset before loadSOZSettings is called, so the load that follows sees
		// the settings as not yet loaded.
		ApplicationProperties.setSystemProperty("soz_settings.loaded", "false");
		ApplicationSettings.loadSOZSettings();
		
		// Runs last, after the settings have been reloaded, so UIAdditions refreshes from the new
		// values.
		UIAdditions.getCurrentUIAdditions().refreshSettings();
	}

	/**
	 * Passes the username and email parameters to UserController for password recovery, then
	 * includes the result JSP, which renders whatever result was attached.
	 */
	public void performForgotPassword(HttpServletRequest request, HttpServletResponse response) throws SOZException, IOException, ServletException {
		if (WebController.generalLogger.isDebugEnabled()) {
			WebController.generalLogger.debug("WebController >> performForgotPassword");
		}

		UserController userController = new UserController();
		
		// Both parameters may be null if the form left them out; handlePasswordRecovery receives
		// them unchanged.
		ForgotPasswordResult result = userController.handlePasswordRecovery(request.getParameter("username"),
				request.getParameter("email"));

		// When the result is null no attribute is set, and the JSP renders without one.
		if (result != null) {
			request.setAttribute("forgotPasswordResult", result);
		}

		request.getRequestDispatcher("utils/forgotpasswordResult.jsp").include(request, response);
	}

	/**
	 * Records a failed login for the submitted j_username through UserController and includes the
	 * login error page with the descriptor it returns.
	 */
	public void performLoginError(HttpServletRequest request, HttpServletResponse response) throws SOZException, IOException, ServletException {
		if (WebController.generalLogger.isDebugEnabled()) {
			WebController.generalLogger.debug("WebController >> performLoginError");
		}

		UserController userController = new UserController();

		// j_username is the form-login field name, so this is the same user name the failed
		// authentication attempt used.
		WrongLoginDescriptor result = userController.handleWrongAuthenticationAttempt(request.getParameter("j_username"));

		if (result != null) {
			request.setAttribute("wrongLoginDescriptor", result);
		}

		request.getRequestDispatcher("utils/loginError.jsp").include(request, response);
	}

	/**
	 * Main page entry point: it checks the idle timeout, records the user name, splits portlet
	 * requests into sub-sessions, and then hands the request to the private perform overload,
	 * which renders isccontent.jsp.
	 */
	public void perform(HttpServletRequest request, HttpServletResponse response) throws SOZException, ServletException, IOException {
		request.getSession().setAttribute("lastSessionDateTime", new Date());

		// On expiry nothing is rendered; the caller sees the expireSession attribute, and
		// checkSessionIsExpired has already put the validity limit on the request.
		if (checkSessionIsExpired(request, response, false)) {
			request.setAttribute("expireSession", Boolean.TRUE);
			return;
		}

		if (WebController.generalLogger.isDebugEnabled()) {
			WebController.generalLogger.debug("WebController >> perform");
		}

		try {
			// The principal name is copied once into the session because getSOZRequest reads
			// "userName" from there on every request.
			if (request.getSession().getAttribute("userName") == null) {
				request.getSession().setAttribute("userName", request.getUserPrincipal().getName());
			}

			SOZRequest sozRequest = getSOZRequest(request);

			String subSessionId = null;
			
			if (request.getSession().getAttribute("_portlet_") != null) { // initial splitting request to sub sessions when it is called by portlet container
				subSessionId = sozRequest.get("subSessionId");
				
				// With no subSessionId from the client, a new id is made from a counter kept in
				// the session. Example: the first such request gets "ownSubSessionId_1" and stores
				// 2 as the next index.
				if (subSessionId == null) {
					int subSessionIdIndex;
					
					if (request.getSession().getAttribute("subSessionIdIndex") == null) {
						subSessionIdIndex = 1;
					} else {
						subSessionIdIndex = (int)request.getSession().getAttribute("subSessionIdIndex");
					}
						
					// The generated id becomes the prefix of every session key for this
					// sub-session through getSessionAttributeKey.
					subSessionId = "ownSubSessionId_" + subSessionIdIndex;
						
					request.getSession().setAttribute("subSessionIdIndex", subSessionIdIndex + 1);
				}

				// Set of sub-session ids that have already been initialised in this HTTP session;
				// it is created on first use and stored straight into the session.
				@SuppressWarnings("unchecked")
				Set<String> subSessionIds = (Set<String>)request.getSession().getAttribute("subSessionIds");
				
				if (subSessionIds == null) {
					subSessionIds = new HashSet<String>();
					request.getSession().setAttribute("subSessionIds", subSessionIds);
				}
					
				// The first time a sub-session id appears, an emptied copy of the request runs
				// with initial=true. That run builds the sub-session's main wrapper and event
				// handler map, renders nothing, and the real request then runs on top of it.
				if (!subSessionIds.contains(subSessionId)) {
					// create initial sub-session
					subSessionIds.add(subSessionId);
						
					subSessionIds.add(subSessionId);
						
					// The clone is cleared so the initial run sees none of the caller's reset,
					// wrapper or action parameters.
					SOZRequest initialRequest = (SOZRequest)sozRequest.clone();
						
					initialRequest.clear();
						
					perform(initialRequest, subSessionId, true, request, response);
				}
					
				// Exposes the chosen sub-session id to the JSP so the client can send it back with
				// later ajax calls.
				request.setAttribute("subSessionId", subSessionId);
			}

			// subSessionId stays null outside portlet mode, so session keys are then used without
			// a prefix.
			perform(sozRequest, subSessionId, false, request, response);
		} catch (Exception exc) {
			WebController.generalLogger.error("WebController >> perform");

			// A SOZException is rethrown as it is; a SOZException found as the direct cause is
			// rethrown unwrapped; anything else is wrapped with ERROR_SYSTEM.
			if (exc instanceof SOZException) {
				throw (SOZException)exc;
			} else if (exc.getCause() != null && exc.getCause() instanceof SOZException) {
				throw (SOZException)exc.getCause();
			} else {			
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
		}
	}

	/**
	 * Lighter ajax path with no idle-timeout check and no post-index check. The event goes to the
	 * wrapper registered under _ui_wrapper_ or ID, or else to the UIController named by
	 * "controller". The reply is JSON "{status: 0}", serialized wrapper JSON or a raw string
	 * result; on failure it is XML status -1.
	 */
	public void performSimpleAjax(HttpServletRequest request, HttpServletResponse response) throws SOZException {
		long startTime = System.currentTimeMillis();

		if (WebController.generalLogger.isInfoEnabled()) {
			WebController.generalLogger.debug("WebController >> performSimpleAjax");
		}

		try {
			// A getAjaxError request only reports the exception stored by an earlier failed ajax
			// call.
			if (request.getParameter("getAjaxError") != null) {
				getAjaxError(request, response);
			} else {
				SOZRequest sozRequest = getSOZRequest(request);

				// armId was put into the session by the page perform from the top ArmPane, so ajax
				// calls act within the same arm as the page.
				sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));

				ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));

				sozRequest.setAttribute("sozManager", sozManager);
				
				UIWrapper eventHandlerWrapper = null;

				// The wrapper lookup is attempted only once a page request has created the map.
				if (request.getSession().getAttribute("eventHandlerWrappers") != null) {
					try {
						String wrapperID = sozRequest.get("_ui_wrapper_");

						if (wrapperID == null) {
							wrapperID = sozRequest.get("ID");
						}

						// A request aimed at a wrapper is flagged with wrapperAction=true, whether
						// or not the lookup below finds one.
						if (wrapperID != null) {
							sozRequest.put("wrapperAction", String.valueOf(true));

							@SuppressWarnings("unchecked")
							Map<String, UIWrapper> eventHandlerWrappers = (Map<String, UIWrapper>)request.getSession().getAttribute("eventHandlerWrappers");

							eventHandlerWrapper = eventHandlerWrappers.get(wrapperID);
						}
					} catch (NullPointerException npexc) {
						// TODO предусмотреть получение эта из сессии при отсутствии ui в запросе и т.п.
						throw new SOZException(Constants.ERROR_SESSION_IS_EXPIRED, npexc);
					}
				}
				
				WebController.generalLogger.debug("performAjax " + sozRequest + ", eventHandlerWrapper: " + eventHandlerWrapper);

				SOZResponse sozResponse = null;

				// A registered wrapper takes priority; the controller parameter is used only when
				// no wrapper matched.
				if (eventHandlerWrapper != null) {
					sozResponse = eventHandlerWrapper.performAction(sozRequest);
				} else if (sozRequest.get("controller") != null) {
					UIController controller = UIControllerFactory.getUIController(sozRequest.get("controller"));

					sozResponse = controller.perform(sozRequest);
				}

				// No handler ran, or it returned nothing, so the client gets a neutral status.
				if (sozResponse == null) {
					response.getWriter().println("{status: 0}");
				} else if (sozResponse.isFileDetails()) {
					request.getSession().setAttribute("fileDetails", sozResponse.getFileDetails());

					sozResponse.removeFileDetails();
				} else if ((sozResponse.getWrapper() != null) || (sozResponse.hasResult("SIMPLEASYNCHRESULT") && sozResponse.getResult("SIMPLEASYNCHRESULT") instanceof UIWrapper)) {
					UIWrapper wrapper = (sozResponse.getWrapper() != null) ? sozResponse.getWrapper() : sozResponse.getResult("SIMPLEASYNCHRESULT", UIWrapper.class);

					@SuppressWarnings("unchecked")
					List<UIWrapper> wrappers = wrapper.getThisAndChildWrappers(true, true);

					// Every wrapper in the returned subtree gets a UI provider before it is
					// serialized or registered.
					embedIscUIProviders(wrappers);

					@SuppressWarnings("unchecked")
					Map<String, UIWrapper> eventHandlerWrappers = (Map<String, UIWrapper>)request.getSession().getAttribute("eventHandlerWrappers");

					if (eventHandlerWrappers == null) {
						eventHandlerWrappers = new HashMap<String, UIWrapper>();

						request.getSession().setAttribute("eventHandlerWrappers", eventHandlerWrappers);
					}

					// These are stored without any sub-session record. A later
					// refreshEventHandlerWrappers without a sub-session clears them with
					// everything else, while one for a sub-session leaves them in place.
					storeEventHandlerWrappers(wrappers, eventHandlerWrappers);

					// The cast relies on the ISC provider that embedIscUIProviders attached to
					// wrappers that had none.
					IIscSerializableUIComponent wrapperUIObject = ((IscUIProvider)wrapper.getUIProvider()).getSerializableUIComponent();

					String wrapperJSON = wrapperUIObject.serialize();
					
					response.getWriter().println(wrapperJSON);
				} else if (sozResponse.getResult("SIMPLEASYNCHRESULT") instanceof String) {
					response.getWriter().println(sozResponse.getResult("SIMPLEASYNCHRESULT", String.class));
				} else {
					response.getWriter().println("{status: 0}");
				}
			}

			WebController.generalLogger.debug(DateTimeUtils.dateTimeInputFormat().format(new Date()) + "; WebController --> simple ajax response is completed");
		} catch (Exception exc) {
			// Exceptions carrying code 10000 are kept out of the error log; all other failures are
			// logged with their stack trace.
			if (!((exc instanceof SOZException) && (((SOZException)exc).getCode() == 10000))) {
				WebController.generalLogger.error("WebController >> performSimpleAjax", exc);
			}
			
			// The exception is kept in the session so the client can follow the -1 status with a
			// getAjaxError request and show the details.
			request.getSession().setAttribute("ajaxError", exc);

			try {
				response.getWriter().println("<response><status>-1</status></response>");
			} catch (IOException ioexc) {
				WebController.generalLogger.error("WebController >> performSimpleAjax --> FATAL ERROR", ioexc);
			}
		} finally {
			if (WebController.generalLogger.isInfoEnabled()) {
				WebController.generalLogger.debug("WebController >> performSimpleAjax, sessionId: " + request.getSession().getId() + ", time: " + (System.currentTimeMillis() - startTime));
			}
		}
	}

	/**
	 * Core page handler shared by the public perform and the sub-session initial run. It resolves
	 * the sub-session's main wrapper, applies reset or fullreset, rejects stale posts with
	 * isc_postIndex, and runs the action through a wrapper or SOZManager. It then streams a file,
	 * or publishes the top wrapper and includes isccontent.jsp. With initial=true it refreshes the
	 * wrapper map but includes nothing.
	 */
	@SuppressWarnings("unchecked")
	private void perform(SOZRequest sozRequest, String subSessionId, boolean initial, HttpServletRequest request, HttpServletResponse response) throws SOZException, UnsupportedEncodingException, IOException, ServletException {
		// Session keys are prefixed per sub-session. Example: sub-session "ownSubSessionId_1"
		// gives "ownSubSessionId_1_mainApplicationWrapper"; with no sub-session the bare key is
		// used.
		String mainApplicationWrapperAttributeKey = getSessionAttributeKey("mainApplicationWrapper", subSessionId);
		String isc_postIndexAttributeKey = getSessionAttributeKey("isc_postIndex", subSessionId);
		
		UIWrapper mainApplicationWrapper = null;

		// reset switches between arm panes and keeps the session; fullreset removes every session
		// attribute.
		boolean reset = Boolean.parseBoolean(sozRequest.get("reset"));
		boolean fullreset = Boolean.parseBoolean(sozRequest.get("fullreset"));

		if (!reset && ! fullreset) {
			mainApplicationWrapper = (UIWrapper)request.getSession().getAttribute(mainApplicationWrapperAttributeKey);

			// In portlet mode, a controller request with no wrapper id is sent to the current main
			// wrapper by naming it explicitly.
			if ((sozRequest.get("_ui_wrapper_") == null) && (request.getSession().getAttribute("_portlet_") != null) && (mainApplicationWrapper != null) && (sozRequest.containsKey("controller"))) {
				sozRequest.put("_ui_wrapper_", mainApplicationWrapper.getName());
			}
		} else {
			// With reset, every parameter except "arm" and "reset" is dropped, so
			// reset=true&arm=A&controller=X keeps only arm and reset. With fullreset the condition
			// is false and all parameters stay.
			for (Iterator<String> sozRequestIterator = sozRequest.keySet().iterator(); sozRequestIterator.hasNext();) {
				String paramName = sozRequestIterator.next();

				if (!fullreset && !paramName.equals("arm") && !paramName.equals("reset")) {
					sozRequestIterator.remove();
				}
			}

			// A plain reset parks the current main pane under "<arm>_<key>" and then restores the
			// pane parked for the requested arm, if there is one. Switching A to B and back to A
			// therefore brings A's pane back instead of building a new one. The cast assumes the
			// stored main wrapper is an ArmPane.
			if (!fullreset) {
				mainApplicationWrapper = (UIWrapper)request.getSession().getAttribute(mainApplicationWrapperAttributeKey);

				if (mainApplicationWrapper != null) {
					String arm = ((ArmPane)mainApplicationWrapper).getArm();

					// The parking key joins the arm id and the sub-session key, e.g. arm "A" and
					// key "mainApplicationWrapper" give "A_mainApplicationWrapper".
					request.getSession().setAttribute(arm + "_" + mainApplicationWrapperAttributeKey, request.getSession().getAttribute(mainApplicationWrapperAttributeKey));

					request.getSession().removeAttribute(mainApplicationWrapperAttributeKey);
				}

				String selectArm = sozRequest.get("arm");

				// When the requested arm has no parked pane, mainApplicationWrapper is null, and
				// the action below builds a new one.
				if ((selectArm != null) && (request.getSession().getAttribute(selectArm + "_" + mainApplicationWrapperAttributeKey) != null)) {
					mainApplicationWrapper = (UIWrapper)request.getSession().getAttribute(selectArm + "_" + mainApplicationWrapperAttributeKey);

					request.getSession().removeAttribute(selectArm + "_" + mainApplicationWrapperAttributeKey);

					request.getSession().setAttribute(mainApplicationWrapperAttributeKey, mainApplicationWrapper);
				} else {
					mainApplicationWrapper = null;
				}
			}

			// fullreset removes every attribute, including the post index, wrapper maps and user
			// data, so this request starts as if on a new session.
			if (fullreset) {
				for (Enumeration<String> attributeNamesEnumeration = request.getSession().getAttributeNames(); attributeNamesEnumeration.hasMoreElements();) {
					String attributeName = attributeNamesEnumeration.nextElement();

					request.getSession().removeAttribute(attributeName);
				}
			} else {
				// The task explorer name is dropped so it is read again from whichever pane gets
				// rendered.
				request.getSession().removeAttribute("taskExplorerWrapperName");
			}
		}

		// -1 means unknown. If the session has no index, unboxing null throws before the parameter
		// is parsed, so both stay -1; a missing or non-numeric parameter leaves postIndex at -1.
		int currentPostIndex = -1;
		int postIndex = -1;
		boolean postIndexCheckFailed = false;

		try {
			currentPostIndex = (Integer)request.getSession().getAttribute(isc_postIndexAttributeKey);

			postIndex = Integer.parseInt(sozRequest.get("isc_postIndex"));
		} catch(Exception ignore) {

		}

		// The post is accepted when either index is unknown or they match, and the next expected
		// index is stored. Example: session expects 5 and the request sends 5, so 6 is stored. If
		// the request sends 4 while a main pane exists, the action is skipped and the stored pane
		// is rendered again. An unknown postIndex stores 0.
		if ((currentPostIndex == -1) || (postIndex == -1) || (currentPostIndex == postIndex)) {
			request.getSession().setAttribute(isc_postIndexAttributeKey, postIndex + 1);
		} else if (mainApplicationWrapper != null) {
			// an unexpected page reload
			postIndexCheckFailed = true;
		}

		UIWrapper topWrapper = null;

		SOZResponse sozResponse = null;

		boolean isFileDetails = false;

		// The action runs unless the post check failed, or unless a reset restored a parked pane;
		// a restored pane is simply rendered again.
		if (!postIndexCheckFailed && ((reset && (mainApplicationWrapper == null)) || !reset)) {
			if (mainApplicationWrapper != null) {
				// The current pane's arm replaces any arm parameter, so the action runs within the
				// arm on screen.
				sozRequest.put("arm", ((ArmPane)mainApplicationWrapper).getArm());
			}

			ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));

			Object menuWrapper = null;
			// The target is the main pane's menu wrapper when _ui_wrapper_ is
			// "mainApplicationWrapper". Otherwise it is the registered wrapper for _ui_wrapper_,
			// and then for ID.
			if ((sozRequest.get("_ui_wrapper_") != null) && sozRequest.get("_ui_wrapper_").equals("mainApplicationWrapper") && (mainApplicationWrapper != null) && (mainApplicationWrapper instanceof ArmPane)) {
				menuWrapper = ((ArmPane)mainApplicationWrapper).getMenuWrapper();
			} else if (request.getSession().getAttribute("eventHandlerWrappers") != null) {
				Map<String, UIWrapper> eventHandlerWrappers = (Map<String, UIWrapper>)request.getSession().getAttribute("eventHandlerWrappers");

				menuWrapper = eventHandlerWrappers.get(sozRequest.get("_ui_wrapper_"));

				if (menuWrapper == null) {
					if (sozRequest.get("ID") != null) {
						menuWrapper = eventHandlerWrappers.get(sozRequest.get("ID"));
					}
				}
			}

			sozRequest.setAttribute("sozManager", sozManager);

			// The ui parameter only ever turns UI mode on here; it never switches it off.
			if (menuWrapper != null) {
				if (Boolean.parseBoolean(sozRequest.get("ui"))) {
					sozRequest.setUi(true);
				}

				sozResponse = ((UIWrapper)menuWrapper).performAction(sozRequest);
			}

			// SOZManager handles the request when no wrapper matched or the wrapper returned null.
			if (sozResponse == null) {
				sozResponse = sozManager.perform(sozRequest);
			}

			if (sozResponse != null) {
				// Only a file not flagged secondPhaseFileDownload is streamed in this request; a
				// flagged file is parked in the session further down and fetched later through
				// performFile.
				isFileDetails = sozResponse.isFileDetails() && ((sozResponse.get("secondPhaseFileDownload") == null) || !(Boolean)sozResponse.get("secondPhaseFileDownload"));

				// The list of arms available to the user is cached in the session for the pages.
				if (sozResponse.containsKey("arms")) {
					request.getSession().setAttribute("arms", sozResponse.get("arms"));
				}

				if (sozResponse.getWrapper() != null) {
					// A returned wrapper whose name contains "mainApplicationWrapper" becomes the
					// sub-session's main pane, together with its arm. File responses never replace
					// the pane.
					if (!isFileDetails && sozResponse.getWrapper().getName().indexOf("mainApplicationWrapper") != -1) {
						request.getSession().setAttribute(mainApplicationWrapperAttributeKey, sozResponse.getWrapper());

						request.getSession().setAttribute("arm", sozResponse.get("arm"));
					}
				}
			}

			// For non-file results the stored main pane is rendered when there is one; otherwise
			// the wrapper from the response is rendered.
			if ((sozResponse == null) || ((sozResponse != null) && !isFileDetails)) {
				if (request.getSession().getAttribute(mainApplicationWrapperAttributeKey) != null) {
					topWrapper = (UIWrapper)request.getSession().getAttribute(mainApplicationWrapperAttributeKey);
				} else {
					if (sozResponse != null) {
						topWrapper = sozResponse.getWrapper();
					}
				}
			}
		} else {
			// When the post check failed, or a reset restored a parked pane, the stored main pane
			// is rendered without running any action.
			if (request.getSession().getAttribute(mainApplicationWrapperAttributeKey) != null) {
				topWrapper = (UIWrapper)request.getSession().getAttribute(mainApplicationWrapperAttributeKey);
			}
		}

		// Copies the user identity and validity limits from the rendered pane into the session.
		// checkSessionIsExpired reads the two limits, getSOZRequest reads designation and orgunit,
		// and the ajax handlers read armId and userId.
		if ((topWrapper != null) && (topWrapper instanceof ArmPane)) {
			request.getSession().setAttribute("armId", ((ArmPane)topWrapper).getArm());
			request.getSession().setAttribute("userRole", ((ArmPane)topWrapper).getUserRoleDesignation());
			request.getSession().setAttribute("userId", ((ArmPane)topWrapper).getUserId());
			request.getSession().setAttribute("userDesignation", ((ArmPane)topWrapper).getUserDesignation());
			request.getSession().setAttribute("userOrgunitId", ((ArmPane)topWrapper).getUserOrgunitId());
			request.getSession().setAttribute("sessionValidMinutes", ((ArmPane)topWrapper).getSessionValidMinutes());
			request.getSession().setAttribute("sessionStateIbValidHours", ((ArmPane)topWrapper).getSessionStateIBValidHours());
		}
		
		if ((sozResponse != null) && isFileDetails) {
			// The session index is set back to the request's own index, so a download does not use
			// up a post. Example: request 7 stored 8 above; this puts 7 back, and the page's next
			// post with 7 still passes.
			request.getSession().setAttribute(isc_postIndexAttributeKey, postIndex);

			processFileDownload(request,response,sozResponse);
		} else {
			// A second-phase file is parked for performFile while the page renders normally.
			if ((sozResponse != null) && sozResponse.get("secondPhaseFileDownload") != null && (boolean)sozResponse.get("secondPhaseFileDownload")) {
				request.getSession().setAttribute("fileDetails",sozResponse.getFileDetails());
				
				sozResponse.removeFileDetails();
			}

			@SuppressWarnings("unchecked")
			List<UIWrapper> shownWrappers = topWrapper.getThisAndChildWrappers(true, true);

			// Rebuilds this sub-session's entries in the wrapper map so that events from the new
			// page find their handlers.
			refreshEventHandlerWrappers(request.getSession(), subSessionId, shownWrappers);

			// The initial sub-session run stops here: the map is filled but nothing is written to
			// the response.
			if (!initial) {
				embedIscUIProviders(shownWrappers);

				request.setAttribute("subSessionId", subSessionId);
				request.setAttribute("topWrapper", topWrapper);
				
				ArmPane armPane = (ArmPane)request.getSession().getAttribute(getSessionAttributeKey("mainApplicationWrapper", subSessionId)); 
				
				if (armPane != null) {
					// The task explorer name is stored once and kept until a reset removes it.
					if (request.getSession().getAttribute("taskExplorerWrapperName") == null) {
						request.getSession().setAttribute("taskExplorerWrapperName", armPane.getTaskExplorerWrapper().getName());
					}
					
					// A changePassword response locks task switching and flags the session;
					// performAjax passes the flag on to wrapper actions until a response contains
					// passwordChanged.
					if ((sozResponse != null) && (sozResponse.get("changePassword") != null)) {
						armPane.getTaskExplorerWrapper().getProperties().setAllowTaskSwitch(false);
						
						request.getSession().setAttribute("changePassword", true);
					}
				}
				
				// A dialog pending on the task explorer is serialized into the DIALOG request
				// attribute so the page can show it on load.
				if (armPane != null && armPane.getTaskExplorerWrapper().getAnyWrapperDialog() != null)
					request.setAttribute("DIALOG", armPane.getTaskExplorerWrapper().getAnyWrapperDialog().getData().getAnyUIObject().serialize());

				// Included rather than forwarded, so output already written by the caller is kept.
				request.getRequestDispatcher("isc/isccontent.jsp").include(request, response);
			}
		}
	}

	/**
	 * Serves file requests in three ways: file details parked in the session are streamed, a
	 * multipart upload goes to FileManager, and otherwise an error log or a wrapper or FileManager
	 * download is produced. Failures are stored as lastError and forwarded to iscerror.jsp.
	 */
	@SuppressWarnings("unchecked")
	public void performFile(HttpServletRequest request, HttpServletResponse response) throws SOZException {
		if (WebController.generalLogger.isDebugEnabled()) {
			WebController.generalLogger.debug("WebController >> performFile");
		}

		try {
			SOZRequest sozRequest = getSOZRequest(request);

			// Parked details take priority over everything else in the request.
			if (request.getSession().getAttribute("fileDetails") != null) {
				SOZResponse sozResponse = new SOZResponse();

				sozResponse.setFileDetails((FileDetails)request.getSession().getAttribute("fileDetails"));

				// The parked details are removed before streaming, so each is served only once.
				request.getSession().removeAttribute("fileDetails");

				processFileDownload(request, response, sozResponse);
			} else if (sozRequest.isFileParameters()) {
				IFileManager fileManager = new FileManager();
				SOZResponse sozResponse = fileManager.uploadFile(sozRequest);

				// With forwardUrl, the upload results are passed to the page the request is
				// forwarded to.
				if (sozRequest.containsKey("forwardUrl")) {
					request.setAttribute("fileUpload", true);

					request.setAttribute("fileProperties", sozResponse.get("fileProperties"));
					
					request.setAttribute("advancedFileProperties", sozResponse.get("advancedFileProperties"));
					
					if (sozResponse.containsKey("callback")) {
						request.setAttribute("callback", sozResponse.get("callback"));
						request.setAttribute("callbackObject", sozResponse.get("callbackObject"));
					}
					
					// The forward goes only to a page of the application's public folders (a .jsp with
					// a plain path outside WEB-INF and META-INF), as a browser could ask for it.
					if (sozRequest.get("forwardUrl") != null && sozRequest.get("forwardUrl").matches("[\\w/-]+\\.jsp(\\?.*)?")
							&& !sozRequest.get("forwardUrl").toUpperCase().matches("/*(WEB|META)-INF/.*"))
						request.getRequestDispatcher(sozRequest.get("forwardUrl")).forward(request, response);
				}
			} else {
				SOZResponse sozResponse = null;

				// errorFile=true turns the session's lastError into a text download named
				// error.log: code, blank line, message, blank line, stack trace. lastError is set
				// by the catch blocks of performFile and performDataController.
				if (Boolean.parseBoolean(sozRequest.get("errorFile"))) {
					sozResponse = new SOZResponse();

					// The error is read from the session, not from the request, so it is the last
					// one recorded for this user.
					SOZException sozexc = (SOZException)request.getSession().getAttribute("lastError");

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter(baos);
					pw.println(sozexc.getCode());
					pw.println();
					pw.println(sozexc.getMessage());
					pw.println();
					pw.println(TextUtils.getStackTrace(sozexc, false));

					pw.close();

					sozResponse.getFileDetails().setFileContent(baos.toByteArray());
					sozResponse.getFileDetails().setFileName("error.log");
					sozResponse.getFileDetails().setFileMimeType("text/plain");

					processFileDownload(request, response, sozResponse);
				} else {
					// A request aimed at a wrapper is routed through it first, with the session
					// arm; the action defaults to downloadFile.
					if (sozRequest.containsKey("_ui_wrapper_") || sozRequest.containsKey("ID")) {
						if (Boolean.parseBoolean(sozRequest.get("ui"))) {
							sozRequest.setUi(true);
						}

						sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));

						// An explicit action parameter is kept; only a missing one gets the
						// default.
						if (sozRequest.getAction() == null) {
							sozRequest.put("action", "downloadFile");
						}

						ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));

						sozRequest.setAttribute("sozManager", sozManager);

						Map<String, UIWrapper> eventHandlerWrappers = (Map<String, UIWrapper>)request.getSession().getAttribute("eventHandlerWrappers");

						UIWrapper eventHandlerWrapper = eventHandlerWrappers.get(sozRequest.get("_ui_wrapper_"));

						if (eventHandlerWrapper == null) {
							eventHandlerWrapper = eventHandlerWrappers.get(sozRequest.get("ID"));
						}

						// The wrapper can return the file itself, or a different request to pass
						// to FileManager.
						sozResponse = eventHandlerWrapper.performAction(sozRequest);
						
						// When present, the replacement request from the wrapper is the one used
						// for the FileManager lookup below.
						if (sozResponse.containsKey("fileDownloadRequest"))
							sozRequest = (SOZRequest)sozResponse.get("fileDownloadRequest");
					}
					
					// FileManager.getFile is the fallback whenever no wrapper produced file
					// details.
					if ((sozResponse == null) || !sozResponse.isFileDetails()) {
						IFileManager fileManager = new FileManager();

						sozResponse = fileManager.getFile(sozRequest);
					}
					
					// When no file is found nothing is written, and the response stays empty.
					if (sozResponse.isFileDetails()) {
						processFileDownload(request, response, sozResponse);
					}
				}
			}
		} catch (Exception exc) {
			// Exceptions whose class name ends in ClientAbortException are logged as one line
			// without a stack trace; all others are logged in full.
			if (exc.getClass().getName().endsWith("ClientAbortException")) {
				WebController.generalLogger.error("WebController >> performFile " + (exc.getMessage() != null ? exc.getMessage() : ((exc.getCause() != null) ? exc.getCause().getMessage() : "")));
			} else {
				WebController.generalLogger.error("WebController >> performFile", exc);
			}
			
			SOZException sozexc;

			if (exc instanceof SOZException) {
				sozexc = (SOZException)exc;
			} else if (exc.getCause() != null && exc.getCause() instanceof SOZException) {
				// A SOZException found as the cause is rethrown to the caller instead of being
				// rendered on the error page.
				throw (SOZException)exc.getCause();
			} else {
				sozexc = new SOZException(Constants.ERROR_SYSTEM, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430", exc);
			}

			request.setAttribute("error", sozexc);

			request.getSession().setAttribute("lastError", sozexc);

			// The error page receives the exception as "error"; if the forward itself fails, a
			// fatal-system SOZException is thrown.
			try {
				request.getRequestDispatcher("/isc/iscerror.jsp").forward(request, response);
			} catch (Exception exc2) {
				throw new SOZException(Constants.ERROR_FATAL_SYSTEM, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430", exc2);
			}
		}
	}

	/**
	 * Polling endpoint. While the servlet context holds serverRestartEndDate it writes status
	 * -99999 with that time as HH:mm, e.g. 14:05. Otherwise it writes 0 when the session has no
	 * userName and 1 when it has one. Errors are only logged.
	 */
	public void performAjaxCheckAvailability(HttpServletRequest request, HttpServletResponse response) throws SOZException {
		WebController.generalLogger.debug("WebController >> performAjaxCheckAvailability, serverRestartEndDate: " + request.getSession().getServletContext().getAttribute("serverRestartEndDate"));
		
		try {
			// serverRestartEndDate is a servlet context attribute, so it applies to every session
			// at once.
			if (request.getSession().getServletContext().getAttribute("serverRestartEndDate") != null) {
				response.getWriter().println("<response><status>-99999</status>" + ((request.getSession().getServletContext().getAttribute("serverRestartEndDate") != null) ? "<serverRestartEndDate>" + new SimpleDateFormat("HH:mm").format((Date)request.getSession().getServletContext().getAttribute("serverRestartEndDate")) + "</serverRestartEndDate>" : "") + "</response>");
			} else {
				if (request.getSession().getAttribute("userName") == null) {
					response.getWriter().println("<response><status>0</status></response>");
				} else {
					response.getWriter().println("<response><status>1</status></response>");
				}
			}
		} catch (Exception exc) {
			WebController.generalLogger.error("WebController >> performAjaxCheckAvailability", exc);
		}
	}

	/**
	 * Main ajax endpoint. The guards run in order: the restart gate, a pending error report, a
	 * missing principal (status 0) and the idle timeout. After them, _operationType chooses
	 * between notification calls, a generic controller call, a dummy ping and fetching a stored
	 * wrapper; anything else is handled as a UI event through the registered wrapper.
	 */
	@SuppressWarnings("unchecked")
	public void performAjax(HttpServletRequest request, HttpServletResponse response) throws SOZException, ServletException {
		if (request.getSession().getServletContext().getAttribute("serverRestartEndDate") != null) {
			boolean allowAjax = false;
			
			// During a restart window only clients holding a cookie whose name starts with
			// "allowAjax" get through.
			Cookie[] cookies = request.getCookies();
			
			for (int cookieIndex = 0; cookieIndex < cookies.length; cookieIndex++) {
				Cookie cookie = cookies[cookieIndex];
				
				if (cookie.getName().startsWith("allowAjax")) {
					allowAjax = true;
					
					break;
				}
			}
			
			if (!allowAjax) {
				try {
					response.getWriter().println("<response><status>-99999</status><serverRestartEndDate>" + new SimpleDateFormat("HH:mm").format((Date)request.getSession().getServletContext().getAttribute("serverRestartEndDate")) + "</serverRestartEndDate></response>");
				} catch (IOException ioexc) {
					WebController.generalLogger.error("WebController >> performAjax --> FATAL ERROR", ioexc);
				}

				return;
			}
		}
		
		// Comes before the principal and timeout checks, so an error can still be fetched after
		// they would fail.
		if (request.getParameter("getAjaxError") != null) {
			getAjaxError(request, response);

			return;
		}
		
		// With no authenticated principal the reply is status 0.
		if (request.getUserPrincipal() == null) {
			try {
				response.getWriter().println("<response><status>0</status></response>");
			} catch (IOException ioexc) {
				WebController.generalLogger.error("WebController >> performAjax --> FATAL ERROR", ioexc);
			}

			return;
		}
		
		// checkSessionIsExpired has already written the reply when it returns true.
		if (checkSessionIsExpired(request, response, true)) {
			return;
		}
		
		long startTime = System.currentTimeMillis();
		
		try {
			SOZRequest sozRequest = getSOZRequest(request);

			if (WebController.generalLogger.isInfoEnabled()) {
				WebController.generalLogger.debug("WebController >> performAjax: " + sozRequest);
			}

			// checkNewMessage asks the Notification controller only while the session is not yet
			// flagged. Once a message is found the flag is set, and later polls answer true
			// without a query until readNewMessage clears it.
			if ((request.getSession().getAttribute("userId") != null) && (request.getParameter("_operationType") != null) && (request.getParameter("_operationType").equals("checkNewMessage"))) {
				if (request.getSession().getAttribute("newMessage") != null) {
					response.getWriter().println("<response><status>0</status><newMessage>true</newMessage></response>");
				} else {
					ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));
					
					sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));
					sozRequest.put("controller", "Notification");
					sozRequest.put("action", "check");
					sozRequest.setAttribute("dataController", true);
	
					SOZResponse sozResponse = sozManager.perform(sozRequest);
					
					// A missing newMessage key counts as no new message.
					boolean newMessage = (sozResponse.containsKey("newMessage") ? (boolean)sozResponse.get("newMessage") : false);
					
					response.getWriter().println("<response><status>0</status><newMessage>" + newMessage + "</newMessage></response>");
					
					if (newMessage) {
						request.getSession().setAttribute("newMessage", true);
					}
				}
			} else if ((request.getSession().getAttribute("userId") != null) && (request.getParameter("_operationType") != null) && (request.getParameter("_operationType").equals("readNewMessage"))) {
				// readNewMessage fetches the notification item and clears the session flag, so
				// checkNewMessage queries again on its next poll.
				ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));
				
				sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));
				sozRequest.put("controller", "Notification");
				sozRequest.put("action", "get");
				sozRequest.setAttribute("dataController", true);
				
				SOZResponse sozResponse = sozManager.perform(sozRequest);

				SozNotificationItem notificationItem = (SozNotificationItem)sozResponse.get("notificationItem");

				// Double quotes are first backslash-escaped and the markup characters are escaped
				// afterwards. Example: a"b becomes a\"b.
				response.getWriter().println("<response><status>0</status>" + "<user>" + escapeXml(notificationItem.getUserDescription().getText().replaceAll("\"", "\\\\\"")) + "</user>" + "<subject>" + escapeXml(notificationItem.getNotificationTypeId().getObject(SozNotificationType.class).getName().getText().replaceAll("\"", "\\\\\"")) + "</subject>" + "<date>" + DateTimeUtils.dateTimeDisplayFormat().format(notificationItem.getDate().getValue()) + "</date>" + "<message>" + escapeXml(notificationItem.getDescription().getText().replaceAll("\"", "\\\\\"")) + "</message></response>");
				
				request.getSession().removeAttribute("newMessage");
			} else if ((request.getSession().getAttribute("userId") != null) && (request.getParameter("_operationType") != null) && (request.getParameter("_operationType").equals("getUnreadMessageAmount"))) {
				// getUnreadMessageAmount returns both counters, and a missing key counts as 0.
				ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));
				
				sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));
				sozRequest.put("controller", "Notification");
				sozRequest.put("action", "getAmount");
				sozRequest.setAttribute("dataController", true);
				
				SOZResponse sozResponse = sozManager.perform(sozRequest);

				int unreadMessageAmount = (sozResponse.containsKey("unreadMessageAmount") ? (int)sozResponse.get("unreadMessageAmount") : 0);
				
				int unreadSecurityMessageAmount = (sozResponse.containsKey("unreadSecurityMessageAmount") ? (int)sozResponse.get("unreadSecurityMessageAmount") : 0);
				
				response.getWriter().println("<response><status>0</status><unreadMessageAmount>" + unreadMessageAmount + "</unreadMessageAmount><unreadSecurityMessageAmount>" + unreadSecurityMessageAmount + "</unreadSecurityMessageAmount></response>");
			} else if ((request.getParameter("_operationType") != null) && (request.getParameter("_operationType").equals("controllerAction"))) {
				// Generic data controller call; the controller and action come from the request,
				// and the "result" value is written to the client as it is.
				ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));
				
				sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));
				sozRequest.put("controller", sozRequest.get("controller"));
				sozRequest.put("action", sozRequest.get("action"));
				sozRequest.setAttribute("dataController", true);
				
				SOZResponse sozResponse = sozManager.perform(sozRequest);
				
				response.getWriter().println(sozResponse.get("result"));
			} else if ((request.getParameter("_operationType") != null) && (request.getParameter("_operationType").equals("dummyRequest"))) {
				// Keep-alive ping; it passed the timeout check above, so it also refreshes the
				// activity time unless "timer" is present.
				response.getWriter().println("<response><status>0</status></response>");
			} else if (request.getParameter("ASYNCHRESULT") != null) {
				// Fetches JSON that a wrapper action stored earlier. The ASYNCHRESULT value names
				// the kind, and the parameter of that name holds the wrapper name. Example:
				// ASYNCHRESULT=DIALOG&DIALOG=w1 reads the entry stored under "w1".
				String asynchResult = request.getParameter("ASYNCHRESULT");
				
				// Only these four kinds are served; any other value writes nothing.
				if (("DIALOG".equals(asynchResult)) || ("CHANGECURRENTTASK".equals(asynchResult)) || ("LOADCURRENTTASK".equals(asynchResult)) || ("REFRESHWRAPPER".equals(asynchResult))) {
					String wrapperName = request.getParameter(request.getParameter("ASYNCHRESULT"));
					
					Map<String, String> asynchWrappers = (Map<String, String>)request.getSession().getAttribute("asynchWrappers");
					
					String wrapperJSON = asynchWrappers.get(wrapperName);
					
					// Both spellings of autoDraw true are switched to false in the stored JSON
					// before it is sent.
					wrapperJSON = wrapperJSON.replaceAll("autoDraw:true", "autoDraw:false").replaceAll("autoDraw: true", "autoDraw: false");
					
					response.getWriter().println(wrapperJSON);
					
					// The entry is removed after it is sent, so each stored wrapper is served
					// once.
					asynchWrappers.remove(wrapperName);
				}
			} else {
				boolean wrapperAction = sozRequest.isWrapperAction();
				
				sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));

				// The && binds first: UI mode is on when noUi is not set and this is not a wrapper
				// action, or whenever ui=true. Example: a wrapper action without ui=true runs
				// without UI mode.
				if (!Boolean.parseBoolean(sozRequest.get("noUi")) && !wrapperAction || Boolean.parseBoolean(sozRequest.get("ui"))) {
					sozRequest.setUi(true);
				}

				ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));

				sozRequest.setAttribute("sozManager", sozManager);

				// The sub-session id sent by the client chooses which main pane the event belongs
				// to.
				String subSessionId = sozRequest.get("subSessionId");
				
				ArmPane mainApplicationWrapper = (ArmPane)request.getSession().getAttribute(getSessionAttributeKey("mainApplicationWrapper", subSessionId));
				
				UIWrapper eventHandlerWrapper = null;

				// A missing wrapper map in the session raises a NullPointerException here, which
				// is reported as ERROR_SESSION_IS_EXPIRED.
				try {
					String wrapperID = sozRequest.get("_ui_wrapper_");
					
					// With no _ui_wrapper_ the event is looked up by ID and treated as a wrapper
					// action, so the result goes through the async result branch below.
					if (wrapperID == null) {
						wrapperID = sozRequest.get("ID");
						
						wrapperAction = true;
						
						sozRequest.put("wrapperAction", String.valueOf(true));
					}

					// The id "mainApplicationWrapper" stands for the main pane's menu wrapper and
					// is never looked up in the map.
					if ((sozRequest.get("_ui_wrapper_") != null) && sozRequest.get("_ui_wrapper_").equals("mainApplicationWrapper") && (mainApplicationWrapper != null) && (mainApplicationWrapper instanceof ArmPane)) {
						eventHandlerWrapper = (UIWrapper)mainApplicationWrapper.getMenuWrapper();
					} else {
						@SuppressWarnings("unchecked")
						Map<String, UIWrapper> eventHandlerWrappers = (Map<String, UIWrapper>)request.getSession().getAttribute("eventHandlerWrappers");
						
						eventHandlerWrapper = eventHandlerWrappers.get(wrapperID);
					}
				} catch (NullPointerException npexc) {
					// TODO предусмотреть получение эта из сессии при отсутствии ui в запросе и т.п.
					throw new SOZException(Constants.ERROR_SESSION_IS_EXPIRED, npexc);
				}
				
				UITaskExplorerWrapper taskExplorerWrapper = mainApplicationWrapper.getTaskExplorerWrapper();
				
				// The current task of the client tab is noted before the action so that a task
				// switch can be detected afterwards.
				String originalCurrentTaskId = taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId"));
				
				WebController.generalLogger.debug("performAjax " + sozRequest + ", eventHandlerWrapper: " + eventHandlerWrapper);

				// An unknown wrapper id still gets status 0, with a DUMMY result instead of an
				// error.
				if (eventHandlerWrapper == null) {
					WebController.generalLogger.warn("Suspicious behaviour - eventHandlerWrapper is null, sozRequest: " + sozRequest);
					
					SOZResponse sozResponse = new SOZResponse();
					
					sozResponse.addResult("ASYNCHRESULT", "DUMMY");
					
					response.getWriter().println("<response><status>0</status><ASYNCHRESULT>" + sozResponse.serializeResult() + "</ASYNCHRESULT></response>");
				} else {
					// While the session is flagged for a password change, the wrapper sees the
					// flag; the flag is cleared only once the response carries passwordChanged.
					boolean changePassword = (request.getSession().getAttribute("changePassword") != null);
					
					if (changePassword) {
						sozRequest.setAttribute("changePassword", true);
					}
						
					SOZResponse sozResponse = eventHandlerWrapper.performAction(sozRequest);
					
					if (changePassword) {
						if (sozResponse.get("passwordChanged") != null) {
							request.getSession().removeAttribute("changePassword");
						}
					}
					
					boolean fileDetails = sozResponse.isFileDetails();

					// The file is parked for a later performFile request; the FILE result below
					// tells the client to fetch it.
					if (fileDetails) {
						FileDetails fd = sozResponse.getFileDetails();
						request.getSession().setAttribute("fileDetails", fd);

						sozResponse.removeFileDetails();
					}
					
					// A current task id starting with "ibstate_" sets the session's ibstate flag,
					// and checkSessionIsExpired then uses the hour-based limit instead of minutes.
					if (wrapperAction) {
						if (((taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId")) != null) && taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId")).startsWith("ibstate_"))) {
							request.getSession().setAttribute("ibstate", true);
						} else {
							request.getSession().removeAttribute("ibstate");
						}
					
						// Reports task switches. Example: before t1 and after t2 adds
						// CHANGECURRENTTASK with t2's wrapper and CHANGECURRENTTASKID t2; before
						// t1 and after none adds an empty CHANGECURRENTTASKID; an unchanged task
						// adds nothing.
						if ((taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId")) != null) && ((originalCurrentTaskId == null) || !originalCurrentTaskId.equals(taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId"))))) {
							sozResponse.addResult("CHANGECURRENTTASK", taskExplorerWrapper.getData().getTaskWrapper(taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId"))));
							sozResponse.addResult("CHANGECURRENTTASKID", taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId")));
						} else if ((taskExplorerWrapper.getData().getCurrentTaskId(sozRequest.get("clientTabId")) == null) && (originalCurrentTaskId != null)) {
							sozResponse.addResult("CHANGECURRENTTASKID", "");
						}

						// A wrapper action that produced no results makes the client reload the
						// page.
						if (sozResponse.isResult()) {
							if (fileDetails) {
								sozResponse.addResult("FILE", true);
							}

							// A SIMPLEASYNCHRESULT is written straight into the reply: a string as
							// it is, a wrapper as JSON, and a collection of wrappers as a JSON
							// array.
							if (sozResponse.hasResult("SIMPLEASYNCHRESULT")) {
								Object asyncResult = sozResponse.getResult("SIMPLEASYNCHRESULT");

								if (asyncResult instanceof String) {
									response.getWriter().println(asyncResult);
								} else if (asyncResult instanceof UIWrapper) {
									UIWrapper wrapper = (UIWrapper)asyncResult;

									@SuppressWarnings("unchecked")
									List<UIWrapper> wrappers = wrapper.getThisAndChildWrappers(true, true);

									// The returned subtree gets providers, but the event map below
									// is rebuilt from the main pane's whole tree, not from the
									// returned wrapper alone.
									embedIscUIProviders(wrappers);

									refreshEventHandlerWrappers(request.getSession(), subSessionId, mainApplicationWrapper.getThisAndChildWrappers(true, true));

									IIscSerializableUIComponent wrapperUIObject = ((IscUIProvider)wrapper.getUIProvider()).getSerializableUIComponent();

									String wrapperJSON = wrapperUIObject.serialize();

									response.getWriter().println(wrapperJSON);
									
									// Any dialog of the wrapper is serialized and stored for a
									// later ASYNCHRESULT=DIALOG fetch.
									handleNonOneTimeDialog(wrapper, sozResponse, getAsynchWrappers(request));
								} else if (asyncResult instanceof Collection<?>) {
									Collection<?> asynchResults = (Collection<?>)asyncResult;

									// Only a collection whose first element is a UIWrapper is
									// serialized; any other collection writes nothing.
									if (!asynchResults.isEmpty() && (asynchResults.toArray()[0] instanceof UIWrapper)) {
										StringBuilder asyncResultStr = new StringBuilder("[");

										// Fetched once before the loop, because each
										// getAsynchWrappers call empties the stored map.
										Map<String, String> asynchWrappers = getAsynchWrappers(request);

										for (Object uiWrapperObj : asynchResults) {
											UIWrapper wrapper = (UIWrapper)uiWrapperObj;

											@SuppressWarnings("unchecked")
											List<UIWrapper> wrappers = wrapper.getThisAndChildWrappers(true, true);

											embedIscUIProviders(wrappers);

											refreshEventHandlerWrappers(request.getSession(), subSessionId, mainApplicationWrapper.getThisAndChildWrappers(true, true));

											IIscSerializableUIComponent wrapperUIObject = ((IscUIProvider)wrapper.getUIProvider()).getSerializableUIComponent();

											String wrapperJSON = wrapperUIObject.serialize();

											// A comma goes in front of every element after the
											// first. Example: two wrappers give [A,B].
											if (asyncResultStr.length() > 1) {
												asyncResultStr.append(",");
											}

											asyncResultStr.append(wrapperJSON);
												
											handleNonOneTimeDialog(wrapper, sozResponse, asynchWrappers);
										}

										asyncResultStr.append("]");

										response.getWriter().println(asyncResultStr.toString());
									}
								}
							} else {
								// Without SIMPLEASYNCHRESULT, each result wrapper is serialized
								// and stored by name for a later ASYNCHRESULT fetch, and the reply
								// carries only the serialized result list.
								Map<String, String> asynchWrappers = getAsynchWrappers(request);
								
								Map<String, UIWrapper> asynchResultWrappers = sozResponse.getAsynchResultWrappers();
								
								if (!asynchResultWrappers.isEmpty()) {
									for (String asynchResultWrapperKey:asynchResultWrappers.keySet()) {
										UIWrapper wrapper = asynchResultWrappers.get(asynchResultWrapperKey);

										@SuppressWarnings("unchecked")
										List<UIWrapper> wrappers = wrapper.getThisAndChildWrappers(true, true);

										embedIscUIProviders(wrappers);

										refreshEventHandlerWrappers(request.getSession(), subSessionId, mainApplicationWrapper.getThisAndChildWrappers(true, true));

										IIscSerializableUIComponent wrapperUIObject = ((IscUIProvider)wrapper.getUIProvider()).getSerializableUIComponent();

										String wrapperJSON = wrapperUIObject.serialize();

										asynchWrappers.put(wrapper.getName(), wrapperJSON);
										
										handleNonOneTimeDialog(wrapper, sozResponse, asynchWrappers);
									}
								} else if (sozResponse.hasResult("CLOSEDIALOG")) {
									// A closed dialog only needs the event map rebuilt from the
									// main pane, so that the dialog's wrappers are dropped.
									refreshEventHandlerWrappers(request.getSession(), subSessionId, mainApplicationWrapper.getThisAndChildWrappers(true, true));
								}
								
								response.getWriter().println("<response><status>0</status><ASYNCHRESULT>" + sozResponse.serializeResult() + "</ASYNCHRESULT></response>");
							}
						} else {
							response.getWriter().println("<response><status>0</status><reloadPage>true</reloadPage></response>");
						}
					} else {
						// For non-wrapper actions the reply is built from response keys: status
						// from ajaxStatus (default 0), an optional reloadPage flag, and an
						// ajaxResponse fragment inserted as it is.
						response.getWriter().println("<response><status>" + ((sozResponse.get("ajaxStatus") != null) ? sozResponse.get("ajaxStatus") : 0) + "</status>" + ((sozResponse.get("reloadPage") != null) ? "<reloadPage>true</reloadPage>" : "") + ((sozResponse.get("ajaxResponse") != null) ? sozResponse.get("ajaxResponse") : "") + "</response>");
					}
				}
			}

			WebController.generalLogger.debug(DateTimeUtils.dateTimeInputFormat().format(new Date()) + "; WebController --> ajax response is completed");
		} catch (Exception exc) {
			if (!((exc instanceof SOZException) && (((SOZException)exc).getCode() == 10000))) {
				WebController.generalLogger.error("WebController >> performAjax", exc);
			}
			
			// Kept in the session for a following getAjaxError request.
			request.getSession().setAttribute("ajaxError", exc);

			try {
				response.getWriter().println("<response><status>-1</status></response>");
			} catch (IOException ioexc) {
				WebController.generalLogger.error("WebController >> performAjax --> FATAL ERROR", ioexc);
			}
		} finally {
			if (WebController.generalLogger.isInfoEnabled()) {
				WebController.generalLogger.debug("WebController >> performAjax, sessionId: " + request.getSession().getId() + ", time: " + (System.currentTimeMillis() - startTime));
			}
		}
	}
	
	/**
	 * Idle-timeout check. It adds the session's limit to the last activity time and compares the
	 * result with now. Example: last activity 10:00 with a 30-minute limit is expired at 10:31. On
	 * expiry it writes a 401 XML reply for ajax or sets request attributes for pages, and returns
	 * true; otherwise it records the activity and returns false.
	 */
	public boolean checkSessionIsExpired(HttpServletRequest request, HttpServletResponse response, boolean ajax) throws ServletException {
		boolean sessionExpired = false;
		
		// Without a recorded activity time the session never counts as expired here; it only gets
		// stamped.
		Date lastSessionDateTime = (Date)request.getSession().getAttribute("lastSessionDateTime");
		
		boolean ibState = (request.getSession().getAttribute("ibstate") != null);
		
		if (lastSessionDateTime != null) {
			Date currentDate = new Date();
			
			int sessionValidMinutes = 0;
			
			int sessionStateIbValidHours;
			
			// Both limits are read in one try, so a failure on either one, such as an unset
			// attribute, sets both to the defaults, even one already read.
			try {
				sessionValidMinutes = (int)request.getSession().getAttribute("sessionValidMinutes");
			
				sessionStateIbValidHours = (int)request.getSession().getAttribute("sessionStateIbValidHours");
			} catch (Exception exc) {
				sessionValidMinutes = 3; // TODO ??? установить значение по умолчанию
				
				sessionStateIbValidHours = 1; // TODO ??? установить значение по умолчанию
			}
			
			// In ibstate the limit is counted in hours, otherwise in minutes.
			if (ibState) {
				sessionExpired = DateTimeUtils.add(lastSessionDateTime, Calendar.HOUR, sessionStateIbValidHours).before(currentDate);
			} else {
				sessionExpired = DateTimeUtils.add(lastSessionDateTime, Calendar.MINUTE, sessionValidMinutes).before(currentDate);
			}
			
			if (sessionExpired) {
				// Only a normal expiry writes a user-operations record and invalidates the
				// session; an ibstate expiry keeps the session alive.
				if (!ibState) { // TODO вывести в настройки !!!
					userOperationsLogger.info("30;Class_RzdIskUser;202;0;" + request.getSession().getAttribute("userDesignation") + ";" + request.getSession().getAttribute("userOrgunitId") + ";");
					
					request.getSession().invalidate();
				} 
				
				// If writing the ajax reply throws IOException, true is not returned; the method
				// falls through, stamps the activity time and returns false.
				try {
					if (ajax) {
						// The reply carries the limit that applied, so the client can tell the
						// user how long the idle period was.
						response.getWriter().println("<response><status>" + HttpServletResponse.SC_UNAUTHORIZED + "</status><reloadPage>true</reloadPage>" + (ibState ? "<sessionStateIbValidHours>" + sessionStateIbValidHours + "</sessionStateIbValidHours>" : "<sessionValidMinutes>" + sessionValidMinutes + "</sessionValidMinutes>") + "</response>");
					} else {
						if (ibState) {
							request.setAttribute("sessionStateIbValidHours", sessionStateIbValidHours);
						} else {
							request.setAttribute("sessionValidMinutes", sessionValidMinutes);
						}
					}
					
					return true;
				} catch (IOException ioexc) {	
				}
			}
		}
		
		// Requests carrying a "timer" parameter do not refresh the activity time, so periodic
		// polling alone cannot keep a session alive.
		if (request.getParameter("timer") == null) {
			request.getSession().setAttribute("lastSessionDateTime", new Date());
		}
		
		return false;
	}
	
	// Only the markup characters are escaped, so the rest of the text reaches the client as it is.
	private static String escapeXml(String text) {
		// & is replaced first so that the ampersands added by the later replacements are not
		// escaped again; "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Returns the session map of serialized wrappers waiting to be fetched, creating it on first
	 * use. An existing map is emptied on every call, so JSON from an earlier action that was never
	 * fetched is dropped.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, String> getAsynchWrappers(HttpServletRequest request) {
		Map<String, String> asynchWrappers = (Map<String, String>)request.getSession().getAttribute("asynchWrappers");
		
		if (asynchWrappers == null) {
			asynchWrappers = new HashMap<String, String>();
			
			request.getSession().setAttribute("asynchWrappers", asynchWrappers);
		} else {
			asynchWrappers.clear();
		}
		
		return asynchWrappers;
	}
	
	/**
	 * When the wrapper has a dialog, the dialog is serialized and stored under its name for an
	 * ASYNCHRESULT=DIALOG fetch.
	 */
	protected void handleNonOneTimeDialog(UIWrapper wrapper, SOZResponse sozResponse, Map<String, String> asynchWrappers) {
		if (wrapper.getAnyWrapperDialog() != null) {
			// The DIALOG result is added only for the stored-result reply; SIMPLEASYNCHRESULT
			// replies have already written their JSON and never send the result list.
			if (!sozResponse.hasResult("SIMPLEASYNCHRESULT")) {
				sozResponse.addResult("DIALOG", wrapper.getAnyWrapperDialog());
			}

			// The cast relies on the dialog already having an ISC UI provider.
			IIscSerializableUIComponent dialogWrapperUIObject = ((IscUIProvider)wrapper.getAnyWrapperDialog().getUIProvider()).getSerializableUIComponent();

			String dialogWrapperJSON = dialogWrapperUIObject.serialize();

			asynchWrappers.put(wrapper.getAnyWrapperDialog().getName(), dialogWrapperJSON);
		}
	}
	
	/**
	 * Routes a print request through the wrapper registered under _ui_wrapper_ or ID, with "print"
	 * as the default action, and writes the response's "print" value. Failures are logged and
	 * answered with an empty line; nothing is thrown.
	 */
	public void performPrint(HttpServletRequest request, HttpServletResponse response) throws SOZException {
		if (WebController.generalLogger.isDebugEnabled()) {
			WebController.generalLogger.debug("WebController >> performPrint");
		}

		try {
			SOZRequest sozRequest = getSOZRequest(request);

			sozRequest.put("arm", (String)request.getSession().getAttribute("armId"));

			// An explicit action parameter is kept; only a missing one is set to "print".
			if (sozRequest.getAction() == null) {
				sozRequest.put("action", "print");
			}

			ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));

			sozRequest.setAttribute("sozManager", sozManager);

			@SuppressWarnings("unchecked")
			Map<String, UIWrapper> eventHandlerWrappers = (Map<String, UIWrapper>)request.getSession().getAttribute("eventHandlerWrappers");

			@SuppressWarnings("unchecked")
			UIWrapper eventHandlerWrapper = ((Map<String, UIWrapper>)request.getSession().getAttribute("eventHandlerWrappers")).get(sozRequest.get("_ui_wrapper_"));

			// ID is tried only when it is present and _ui_wrapper_ matched nothing.
			if (eventHandlerWrapper == null) {
				if (sozRequest.get("ID") != null) {
					eventHandlerWrapper = eventHandlerWrappers.get(sozRequest.get("ID"));
				}
			}

			// A missing wrapper ends up in the catch block below, and the client gets an empty
			// reply.
			SOZResponse sozResponse = eventHandlerWrapper.performAction(sozRequest);

			response.getWriter().println(sozResponse.get("print"));
		} catch (Exception exc) {
			// The error is logged and the client receives an empty line in place of print output.
			WebController.generalLogger.error("WebController >> performPrint", exc);

			try {
				response.getWriter().println("");
			} catch (IOException ioexc) {
				WebController.generalLogger.error("WebController >> performAjax --> FATAL ERROR", ioexc);
			}
		}
	}

	/**
	 * Admin-only data controller call: only the principal named "admin" passes. Every parameter is
	 * copied into a request attribute and the call goes to SOZManager.performDataController.
	 * Nothing is written on success; failures go to the error page as in performFile.
	 */
	public void performDataController(HttpServletRequest request, HttpServletResponse response) throws SOZException {
		if (WebController.generalLogger.isDebugEnabled()) {
			WebController.generalLogger.debug("WebController >> performDataController");
		}

		try {
			SOZRequest sozRequest = getSOZRequest(request);

			// Any other principal is refused with ERROR_ILLEGAL_PARAMETERS, which the catch block
			// below renders on the error page.
			if ((request.getUserPrincipal().getName() == null) || !"admin".equals(request.getUserPrincipal().getName())) {
				throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e");
			}

			ISOZManager sozManager = new SOZManager((EntityManagerFactory)request.getServletContext().getAttribute("entityManagerFactory"));

			// Each parameter is mirrored as a request attribute of the same name before the call.
			for (String paramName:sozRequest.keySet()) {
				sozRequest.setAttribute(paramName, sozRequest.get(paramName));
			}

			sozManager.performDataController(sozRequest);

			return;
		} catch (Exception exc) {
			WebController.generalLogger.error("WebController >> performDataController", exc);

			SOZException sozexc;

			// The unwrapping matches performFile: a SOZException cause is rethrown, anything else
			// is shown on the error page.
			if (exc instanceof SOZException) {
				sozexc = (SOZException)exc;
			} else if (exc.getCause() != null && exc.getCause() instanceof SOZException) {
				throw (SOZException)exc.getCause();
			} else {
				sozexc = new SOZException(Constants.ERROR_SYSTEM, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430", exc);
			}

			request.setAttribute("error", sozexc);

			request.getSession().setAttribute("lastError", sozexc);

			try {
				request.getRequestDispatcher("/isc/iscerror.jsp").forward(request, response);
			} catch (Exception exc2) {
				throw new SOZException(Constants.ERROR_FATAL_SYSTEM, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430", exc2);
			}
		}
	}

	/**
	 * Reports the exception that the ajax catch blocks stored as "ajaxError", as XML with its code
	 * and message; the stack trace is added only for non-business exceptions. The stored attribute
	 * is not removed, so a repeated request reports the same error.
	 */
	private void getAjaxError(HttpServletRequest request, HttpServletResponse response) {
		SOZException sozexc;

		// When nothing is stored, a generic fatal-system exception is reported instead.
		if (request.getSession().getAttribute("ajaxError") != null) {
			Exception ajaxError = (Exception)request.getSession().getAttribute("ajaxError");

			if (ajaxError instanceof SOZException) {
				sozexc = (SOZException)ajaxError;
			} else if (ajaxError.getCause() != null && ajaxError.getCause() instanceof SOZException) {
				sozexc = (SOZException)ajaxError.getCause();
			} else {
				sozexc = new SOZException(Constants.ERROR_FATAL_SYSTEM, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430", ajaxError);
			}
		} else {
			sozexc = new SOZException(Constants.ERROR_FATAL_SYSTEM, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
		}

		try {
			// Code and message are written into the XML exactly as they are, with no escaping.
			response.getWriter().println("<response><status>0</status><errorCode>" + sozexc.getCode() + "</errorCode>" + "<errorMessage>" + sozexc.getMessage() + "</errorMessage>" + ((!sozexc.isBusinessException()) ? ("<errorStackTrace>" + TextUtils.getStackTrace(sozexc, false) + "</errorStackTrace>") : "") + "</response>"); 
		} catch (IOException ioexc) {
			WebController.generalLogger.error("WebController >> performAjax --> FATAL ERROR", ioexc);
		}
	}

	/**
	 * Builds a SOZRequest from session identity attributes and request parameters, then adds
	 * temp-file locations and context data. A multipart request is parsed with commons-fileupload,
	 * and its file parts are read fully into memory.
	 */
	@SuppressWarnings("unchecked")
	private SOZRequest getSOZRequest(HttpServletRequest request) throws FileUploadException, UnsupportedEncodingException, IOException {
		SOZRequest sozRequest = new SOZRequest();
		sozRequest.setSessionId(request.getSession().getId());
		
		// The portlet marker is passed on so that downstream handlers see the same mode as this
		// controller.
		if (request.getSession().getAttribute("_portlet_") != null) {
			sozRequest.setAttribute("_portlet_", request.getSession().getAttribute("_portlet_"));
		}

		// put userName attribute
		String userName = (String)request.getSession().getAttribute("userName");
		if (userName != null) {
			sozRequest.setUserName(userName);
		}

		// put userDesignation attribute
		if (request.getSession().getAttribute("userDesignation") != null) {
			sozRequest.setUserDesignation((String)request.getSession().getAttribute("userDesignation"));
		}

		// put userOrgunit attribute
		if (request.getSession().getAttribute("userOrgunitId") != null) {
			sozRequest.setUserOrgunitId((String)request.getSession().getAttribute("userOrgunitId"));
		}

		// put request parameters
		if (ServletFileUpload.isMultipartContent(request)) {
			// DiskFileItemFactory with default settings; every file part is then copied into a
			// byte array below.
			FileItemFactory factory = new DiskFileItemFactory();

			ServletFileUpload upload = new ServletFileUpload(factory);			

			List<FileItem> items = upload.parseRequest(request);

			for (FileItem item:items) {
				String paramName = item.getFieldName();

				if (item.isFormField()) {
					// Form fields are decoded as UTF-8, and a null value becomes an empty string.
					String paramValue = item.getString("UTF-8");

					if (paramValue == null) {
						paramValue = "";
					}

					// Repeated field names are joined with commas. Example: tag=a and tag=b give
					// "a,b".
					if (sozRequest.containsKey(paramName)) {
						sozRequest.put(paramName, sozRequest.get(paramName) + "," + paramValue);
					} else {
						sozRequest.put(paramName, paramValue);
					}
				} else {
					// Non-field parts become FileParameter entries keyed by the field name and
					// holding the whole file content.
					FileParameter fileParameter = new FileParameter();

					fileParameter.setFileName(item.getName());

					InputStream fileContentInputStream = item.getInputStream();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// Copies in 10000-byte chunks; the input stream is closed in finally even when
					// a read fails.
					byte[] buffer = new byte[10000];

					try {
						while (true) {
							int read = fileContentInputStream.read(buffer);

							if (read == -1) {
								break;
							}

							baos.write(buffer, 0, read);
						}
					} finally {
						fileContentInputStream.close();
					}

					baos.close();

					fileParameter.setFileContent(baos.toByteArray());

					sozRequest.addFileParameter(paramName, fileParameter);
				}
			}

			// Parameters the container parsed are added only under names not already taken, so
			// multipart form fields win over them.
			for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
				String paramName = parameterNames.nextElement();

				if (sozRequest.containsKey(paramName)) {
					continue;
				}

				sozRequest.put(paramName, request.getParameter(paramName));
			}
		} else {
			for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
				String paramName = parameterNames.nextElement();

				String[] parameterValues = request.getParameterValues(paramName);

				// Замена "null" в массиве параметров на null
				if ((parameterValues != null) && (parameterValues.length > 0) && (request.getParameter("_operationType") != null) && (request.getParameter("_operationType").equals("update"))) {
					// In update operations the literal text "null" is turned into a Java null
					// before the values are stored.
					for(int index = 0; index < parameterValues.length; index++) {
						if ((parameterValues[index] != null) && parameterValues[index].equals("null")) {
							parameterValues[index] = null;
						}
					}
				}
				
				// Each parameter becomes one string: no values gives "", one value gives that
				// value (or "" if it was nulled), and several are joined with commas, e.g.
				// id=3&id=5 gives "3,5".
				if ((parameterValues == null) || (parameterValues.length == 0)) {
					sozRequest.put(paramName, "");
				} else if (parameterValues.length == 1) {
					sozRequest.put(paramName, (parameterValues[0] != null) ? parameterValues[0] : "");
				} else {
					StringBuilder parameterValuesStr = new StringBuilder();

					for (int i = 0; i < parameterValues.length; i++) {
						parameterValuesStr.append(parameterValues[i]);
						parameterValuesStr.append(',');
					}

					// Removes the comma that the loop appended after the last value.
					parameterValuesStr.deleteCharAt(parameterValuesStr.length() - 1);

					sozRequest.put(paramName, parameterValuesStr.toString());
				}

				if (WebController.generalLogger.isDebugEnabled()) {
					WebController.generalLogger.debug("WebController >> perform --> web " + paramName + ": " + sozRequest.get(paramName));
				}
			}
		}

		// Temp files live under the web application root. tmpFilesDir is the absolute disk path,
		// tmpFilesUrl the context-relative URL, and tmpFilesHttpUrl an absolute URL.
		String tmpFilesDir = "/_files/_temp/";

		String servletContextPath = request.getSession().getServletContext().getRealPath("");

		sozRequest.setAttribute("tmpFilesDir", new File(servletContextPath + tmpFilesDir).getAbsolutePath());

		sozRequest.setAttribute("tmpFilesUrl", request.getContextPath() + tmpFilesDir);

		String tmpFilesHttpUrl = request.getRequestURL().toString().replaceAll(request.getServletPath(), "");

		tmpFilesHttpUrl = tmpFilesHttpUrl + tmpFilesDir;

		// For secure requests the URL is rewritten to plain HTTP: "https" becomes "http" and every
		// occurrence of the port's digits becomes soz_settings.http_port, e.g. 8443 becomes the
		// configured HTTP port.
		if (request.isSecure()) {
			tmpFilesHttpUrl = tmpFilesHttpUrl.replaceAll("https", "http");

			tmpFilesHttpUrl = tmpFilesHttpUrl.replaceAll(String.valueOf(request.getServerPort()), ApplicationProperties.getSystemProperty("soz_settings.http_port"));
		}

		sozRequest.setAttribute("tmpFilesHttpUrl", tmpFilesHttpUrl);

		sozRequest.setAttribute("contextUrl", request.getContextPath());

		// iskSession is passed as an attribute; the time zone offset becomes a string parameter.
		if (request.getSession().getAttribute("iskSession") != null) {
			sozRequest.setAttribute("iskSession", request.getSession().getAttribute("iskSession"));
		}

		if (request.getSession().getAttribute("mskTimeZoneOffset") != null) {
			sozRequest.put("mskTimeZoneOffset", request.getSession().getAttribute("mskTimeZoneOffset").toString());
		}

		return sozRequest;
	}

	/**
	 * Streams the file in the response's FileDetails to the client. The content comes from the
	 * static files folder when a file URL is set, otherwise from the in-memory bytes or from the
	 * remote value manager by file id and location. The method sets the type, length and caching
	 * headers, copies in 10000-byte chunks, and marks the request with fileDownload.
	 */
	private void processFileDownload(HttpServletRequest request, HttpServletResponse response, SOZResponse sozResponse) throws UnsupportedEncodingException, SOZException, IOException {
		// download file
		String fileName = new String(sozResponse.getFileDetails().getFileName().getBytes()); 

		//set the file name into response header
		String userAgent = (request.getHeader("USER-AGENT") != null) ? request.getHeader("USER-AGENT").toLowerCase() : null;
		// The file name is encoded according to the browser: MSIE (but not Opera) and other
		// browsers get URL encoding, e.g. "my report.pdf" becomes "my+report.pdf", while Firefox
		// gets MIME base64 encoded-word form.
		if (userAgent != null) {
			// setHeader replaces earlier values, so the Content-Disposition sent is the one set
			// after the content type; the branches here still decide how fileName is encoded.
			if (userAgent.indexOf("opera") == -1 && userAgent.indexOf("msie") != -1) {
				fileName = URLEncoder.encode(fileName, "UTF8");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			} else if (userAgent.indexOf("firefox") != -1) {
				// MimeUtility wraps the UTF-8 bytes of the name in base64 encoded-word syntax.
				fileName = MimeUtility.encodeText(fileName, "UTF8", "B");
			} else {
				fileName = URLEncoder.encode(fileName, "UTF8");
			}
		} else {
			// Without a User-Agent the name is URL-encoded and given the filename* form, which the
			// later header then replaces.
			fileName = URLEncoder.encode(fileName, "UTF8");
			response.setHeader("Content-Disposition", "attachment; filename*=\"utf-8'" + fileName + "\"");
		}

		InputStream fileIs = null;

		try {
			int contentLength;

			// A non-empty file URL takes priority over content and file id.
			if (!StringUtils.isEmpty(sozResponse.getFileDetails().getFileUrl())) {
				// The file URL is appended to the static folder's absolute path, e.g. folder
				// /data/static with URL /docs/a.pdf gives /data/static/docs/a.pdf.
				File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));

				// The length is cast to int, so the Content-Length header can hold values only up
				// to Integer.MAX_VALUE.
				File file = new File(staticFilesDir.getAbsolutePath() + sozResponse.getFileDetails().getFileUrl());

				contentLength = (int)file.length();

				fileIs = new BufferedInputStream(new FileInputStream(file), 10000);
			} else {
				byte[] fileContent = null;

				// Content that was not loaded is fetched through the remote value manager, found
				// by JNDI name; its failures are wrapped as ERROR_SYSTEM.
				if (sozResponse.getFileDetails().getFileContent() == null) {
					try {
						// UcValueManagerRemote is looked up on every download that needs it;
						// nothing is cached here.
						IValueManagerRemote valueManagerRemote = (IValueManagerRemote)InitialContextManager.lookup("UcValueManagerRemote");

						fileContent = valueManagerRemote.getFileContent(sozResponse.getFileDetails().getFileId(), sozResponse.getFileDetails().getFileLocation());
					} catch (UCatalogException ucexc) {
						throw new SOZException(Constants.ERROR_SYSTEM, ucexc); 
					}
				} else {
					fileContent = sozResponse.getFileDetails().getFileContent();
				}

				contentLength = fileContent.length;

				fileIs = new ByteArrayInputStream(fileContent);
			}

			// An explicit MIME type wins; otherwise the servlet context guesses one from the
			// encoded file name, with application/octet-stream as the fallback.
			if (sozResponse.getFileDetails().getFileMimeType() != null) {
				response.setContentType(sozResponse.getFileDetails().getFileMimeType());
			} else {
				String mimetype = request.getSession().getServletContext().getMimeType(fileName);

				response.setContentType((mimetype != null) ? mimetype : "application/octet-stream");
			}

			// Content-Length is the file's size on disk or the byte array length worked out above.
			response.setHeader("Content-Length", String.valueOf(contentLength));
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		    response.setHeader("Pragma", "public, must-revalidate");
		    response.setHeader("Cache-Control", "public, must-revalidate");

			ServletOutputStream outs = response.getOutputStream();

			// Uses the same 10000-byte chunk size as the upload copy in getSOZRequest.
			byte[] buffer = new byte[10000];

			while (true) {
				int count = fileIs.read(buffer);

				if (count == -1) {
					break;
				}

				outs.write(buffer, 0, count);
			}
			
			// The servlet output stream is flushed and closed here; the file input stream is
			// closed in finally even if writing fails.
			outs.flush();
			outs.close();			
		} finally {
			if (fileIs != null) {
				fileIs.close();
			}
		}
		
		// Set only after a complete copy; an exception skips it.
		request.setAttribute("fileDownload", true);
	}

	/**
	 * Gives every wrapper without a UI provider the ISC provider factory's provider; wrappers that
	 * already have one keep it, and a null list is ignored. Serialization casts to IscUIProvider
	 * afterwards.
	 */
	private void embedIscUIProviders(List<UIWrapper> wrappers) throws SOZException {
		if (wrappers == null) {
			return;
		}

		for (UIWrapper wrapper:wrappers) {
			if (wrapper.getUIProvider() == null) {
				wrapper.obtainUIProvider(IscUIProviderFactory.getProviderFactory());
			}
		}
	}

	/**
	 * Rebuilds the session's lookup from UI ids to wrappers. Without a sub-session the whole map
	 * is cleared and refilled. With a sub-session only the ids recorded for it are removed, and
	 * the new ones are recorded, so other sub-sessions' wrappers stay registered.
	 */
	private void refreshEventHandlerWrappers(HttpSession session, String subSessionId, List<UIWrapper> wrappers) {
		Map<String, Set<String>> eventHandlerWrapperBySubSessionId = null;
		
		// The per-sub-session record maps each sub-session id to the ids stored for it; both the
		// map and the sub-session's set are created on first use.
		if (subSessionId != null) {
			if (session.getAttribute("eventHandlerWrapperBySubSessionId") == null) {
				eventHandlerWrapperBySubSessionId = new HashMap<String, Set<String>>();
				
				session.setAttribute("eventHandlerWrapperBySubSessionId", eventHandlerWrapperBySubSessionId);
			} else {
				@SuppressWarnings("unchecked")
				Map<String, Set<String>> _eventHandlerWrapperBySubSessionId = (Map<String, Set<String>>)session.getAttribute("eventHandlerWrapperBySubSessionId");
				
				eventHandlerWrapperBySubSessionId = _eventHandlerWrapperBySubSessionId;
			}
			
			if (!eventHandlerWrapperBySubSessionId.containsKey(subSessionId)) {
				eventHandlerWrapperBySubSessionId.put(subSessionId, new HashSet<String>());
			} 
		}
		
		@SuppressWarnings("unchecked")
		Map<String, UIWrapper> eventHandlerWrappers = (Map<String, UIWrapper>)session.getAttribute("eventHandlerWrappers");

		if (eventHandlerWrappers == null) {
			eventHandlerWrappers = new HashMap<String, UIWrapper>();

			session.setAttribute("eventHandlerWrappers", eventHandlerWrappers);
		} else if (subSessionId == null) {
			// Without a sub-session every entry is cleared, including those added through the
			// two-argument storeEventHandlerWrappers.
			eventHandlerWrappers.clear();
		} else {
			// Removes only the ids recorded for this sub-session, then empties the record before
			// the new ones are added.
			for (String eventHandlerKey:eventHandlerWrapperBySubSessionId.get(subSessionId)) {
				eventHandlerWrappers.remove(eventHandlerKey);
			}
			
			eventHandlerWrapperBySubSessionId.get(subSessionId).clear();
		}
		
		// With a null list the map is left cleared and nothing is added.
		if (wrappers == null) {
			return;
		}

		// New entries are recorded under the sub-session so the next refresh can remove exactly
		// them.
		storeEventHandlerWrappers(wrappers, eventHandlerWrappers, subSessionId, eventHandlerWrapperBySubSessionId);
	}

	/**
	 * Registers the wrappers without recording them under any sub-session.
	 */
	protected void storeEventHandlerWrappers(List<UIWrapper> wrappers, Map<String, UIWrapper> eventHandlerWrappers) {
		storeEventHandlerWrappers(wrappers, eventHandlerWrappers, null, null);
	}
	
	/**
	 * Registers each wrapper in the lookup map: a UIAnyWrapper under every key of its event
	 * managers, any other wrapper under its full name. Where two wrappers share a key, the later
	 * one wins. With a sub-session, the id is also added to that sub-session's set, which must
	 * already exist.
	 */
	protected void storeEventHandlerWrappers(List<UIWrapper> wrappers, Map<String, UIWrapper> eventHandlerWrappers, String subSessionId, Map<String, Set<String>> eventHandlerWrapperBySubSessionId) {
		for (UIWrapper wrapper:wrappers) {
			String wrapperID;
			
			// For a UIAnyWrapper the id recorded for the sub-session is the UI object's ID
			// property, while the map keys come from its event managers.
			if (wrapper instanceof UIAnyWrapper) {
				UIAnyWrapper anyWrapper = (UIAnyWrapper)wrapper;

				wrapperID = anyWrapper.getData().getAnyUIObject().getProperty("ID", String.class);

				for (String uiObjectID:anyWrapper.getEventManagers().keySet()) {
					eventHandlerWrappers.put(uiObjectID, wrapper);
				}
			} else {
				// Other wrappers use their full name both as the map key and as the recorded id.
				wrapperID = wrapper.getFullName();

				eventHandlerWrappers.put(wrapperID, wrapper);
			}
			
			// Recording needs the sub-session's set, which refreshEventHandlerWrappers creates
			// before calling here.
			if (subSessionId != null) {
				eventHandlerWrapperBySubSessionId.get(subSessionId).add(wrapperID);
			}
		}
	}

	/**
	 * Prefixes a session key with the sub-session id when there is one. Example: ("isc_postIndex",
	 * "ownSubSessionId_2") gives "ownSubSessionId_2_isc_postIndex", and a null sub-session returns
	 * "isc_postIndex".
	 */
	public static String getSessionAttributeKey(String attributeKey, String subSessionId) {
		if (subSessionId == null) {
			return attributeKey;
		} else {
			return subSessionId + "_" + attributeKey;
		}
	}
}
