/*
 * Checks each request against an IP allow list, sets UTF-8 on the request and the response, then
 * routes it by servlet path to a handler. Most handlers belong to the shared WebController
 * instance; a few paths are handled in this class. GET and POST accept different sets of paths,
 * and the "/go" and "/ajax" paths also require a NeurodatPrincipal. Any failure is logged and
 * rethrown as a ServletException. The static checkIP rule is public and can be called from other
 * code.
 */
package com.fennoria.soz.web;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.web.ui.isc.WebController;
import com.fennoria.uib.web.security.NeurodatPrincipal;

import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Сервлет-диспетчер, осуществляющий обработку запросов к серверу приложений и
 * перенаправление их на соответствующие обработчики.
 */
public class WebDispatcherServlet extends HttpServlet {

    /**
     * Номер версии сериализации.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Class logger for access traces and for handler failures.
     */
    private static Logger logger = Logger.getLogger(WebDispatcherServlet.class);
    /**
     * A separately named logger, so log4j configuration can send client-side script error reports
     * to their own destination.
     */
    private static Logger trackJSErrorlogger = Logger.getLogger("trackJSErrorLogger");

    /**
     * обработка GET-запросов
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        logger.debug("Access from host: " + request.getRemoteAddr());

        // The servlet path is matched exactly with equals. A path that matches no branch gets an
        // empty response with only the encoding and content type set.
        String selectedScreen = request.getServletPath();
        // On GET, "/clear" is the only path that skips the IP check. POST checks every path.
        if (!selectedScreen.equals("/clear")) {
            try {
                checkIP(request.getRemoteAddr());
            } catch (SOZException sozexc) {
                throw new ServletException(sozexc);
            }
        }

        try {
            // setCharacterEncoding only takes effect if it runs before any parameter is read, so
            // it has to come before dispatch.
            request.setCharacterEncoding("UTF-8");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/html; charset=UTF-8");
            if (selectedScreen.equals("/clear")) {
                WebController.getWebController().performClearCache(
                        request, response);
            } else if (selectedScreen.equals("/go")) {
                // A request with no user principal, or with a principal of another type, fails
                // here. The exception is caught below, logged and wrapped like any handler error.
                if (!(request.getUserPrincipal() instanceof NeurodatPrincipal)) {
                    throw new Exception("Security error");
                }
                WebController.getWebController().perform(request, response);
            } else if (selectedScreen.equals("/print")) {
                WebController.getWebController().performPrint(request, response);
            } else if (selectedScreen.equals("/file")) {
                WebController.getWebController().performFile(request, response);
            } else if (selectedScreen.equals("/ajax")) {
                if (!(request.getUserPrincipal() instanceof NeurodatPrincipal)) {
                    throw new Exception("Security error");
                }
                WebController.getWebController().performAjax(request, response);
            } else if (selectedScreen.equals("/simpleAjax")) {
                WebController.getWebController().performSimpleAjax(request, response);
            } else if (selectedScreen.equals("/saveClientTimeOffset")) {
                try {
                    // A missing parameter (parseInt(null)) or a non-numeric one throws. The empty
                    // catch drops it, and the session keeps its previous value. getSession creates
                    // a session if none exists yet.
                    int mskTimeZoneOffset = Integer.parseInt(request.getParameter("mskTimeZoneOffset"));
                    request.getSession().setAttribute("mskTimeZoneOffset", mskTimeZoneOffset);
                } catch (Exception t) {
                }
            } else if (selectedScreen.equals("/ajaxCheckAvailability")) {
                WebController.getWebController().performAjaxCheckAvailability(request, response);
            } else if (selectedScreen.equals("/trackJSErrors")) {
                trackJSErrors(request, response);
            } else if (selectedScreen.equals("/performDataController")) {
                WebController.getWebController().performDataController(request, response);
            }

        } catch (Exception exc) {
            // Exceptions from every branch, including the security check, end here and reach the
            // container as ServletException.
            logger.error("doGet error", exc);
            throw new ServletException(exc);
        }
    }

    /**
     * обработка POST-запросов
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        logger.debug("Access from host: " + request.getRemoteAddr());

        try {
            // Unlike GET, POST makes no path exception to the IP check.
            checkIP(request.getRemoteAddr());
        } catch (SOZException sozexc) {
            throw new ServletException(sozexc);
        }

        String selectedScreen = request.getServletPath();
        try {
            request.setCharacterEncoding("UTF-8");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/html; charset=UTF-8");
            if (selectedScreen.equals("/go")) {
                if (!(request.getUserPrincipal() instanceof NeurodatPrincipal)) {
                    throw new Exception("Security error");
                }
                WebController.getWebController().perform(request, response);
            } else if (selectedScreen.equals("/forgotpassword")) {
                // The password reset and login error handlers are reachable only through POST.
                WebController.getWebController().performForgotPassword(request, response);
            } else if (selectedScreen.equals("/loginError")) {
                WebController.getWebController().performLoginError(request, response);
            } else if (selectedScreen.equals("/ajax")) {
                if (!(request.getUserPrincipal() instanceof NeurodatPrincipal)) {
                    throw new Exception("Security error");
                }
                WebController.getWebController().performAjax(request, response);
            } else if (selectedScreen.equals("/simpleAjax")) {
                WebController.getWebController().performSimpleAjax(request, response);
            } else if (selectedScreen.equals("/file")) {
                // file uploads (multipart) are posted
                WebController.getWebController().performFile(request, response);
            } else if (selectedScreen.equals("/saveClientTimeOffset")) {
                try {
                    // Same silent handling as GET: a bad or missing offset leaves the session
                    // unchanged.
                    int mskTimeZoneOffset = Integer.parseInt(request.getParameter("mskTimeZoneOffset"));
                    request.getSession().setAttribute("mskTimeZoneOffset", mskTimeZoneOffset);
                } catch (Exception t) {
                }
            } else if (selectedScreen.equals("/ajaxCheckAvailability")) {
                WebController.getWebController().performAjaxCheckAvailability(request, response);
            } else if (selectedScreen.equals("/trackJSErrors")) {
                trackJSErrors(request, response);
            }
        } catch (Exception exc) {
            logger.error("doPost error", exc);
            throw new ServletException(exc);
        }

    }

    /**
     * Builds one log record from every request parameter whose name starts with "error". The
     * response is left untouched.
     */
    private void trackJSErrors(HttpServletRequest request, HttpServletResponse response) {
        // A TreeMap orders the entries by parameter name. For example, "error1_msg" is written
        // before "error2_line".
        Map<String, String> errorParams = new TreeMap<String, String>();
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            if (parameterName.startsWith("error")) {
                errorParams.put(parameterName, request.getParameter(parameterName));
            }
        }

        // The header lines hold the client address and the user-agent header. A missing header is
        // appended as "null".
        StringBuilder errorInfo = new StringBuilder(
                "Java Script error, details\n"
                + "client PC: " + request.getRemoteAddr() + "\n"
                + "browser: " + request.getHeader("user-agent")
        );

        for (String errorParam: errorParams.keySet()) {
            // The label is the text after the first underscore: "error2_line" becomes "line". A
            // name with no underscore gives indexOf -1, so substring(0) keeps the whole name.
            errorInfo.append("\n")
                    .append(errorParam.substring(errorParam.indexOf("_") + 1))
                    .append(": ")
                    .append(errorParams.get(errorParam))
            ;

        }
        errorInfo.append("\n");

        // All collected values go out as a single error entry per request.
        trackJSErrorlogger.error(errorInfo.toString());

    }

    /**
     * Данный метод предназначен для проверки доступности приложения с
     * определенных IP адресов. Список разрешенных адресов задается в настройках
     * приложения.
     *
     * @param ip
     * @throws com.fennoria.soz.common.utils.SOZException
     */
    public static void checkIP(String ip) throws SOZException {
        // Builds the loopback address 127.0.0.1. That address and the name "localhost" are allowed
        // before any setting is read.
        String localhost = "127";
        localhost += ".0";
        localhost += ".0";
        localhost += ".1";
        if (ip.equals("localhost") || ip.equals(localhost)) {
            return;
        }
        // parseBoolean yields false for a missing property or any text other than "true" (in any
        // case), so the check is off unless it is explicitly enabled.
        boolean checkAccess = Boolean.parseBoolean(ApplicationProperties.getSystemProperty("soz_settings.checkIP"));
        if (checkAccess == false) {
            return;
        }
        String allowedIPs = ApplicationProperties.getSystemProperty("soz_settings.allowedIPs");
        if (allowedIPs != null) {
            StringTokenizer st = new StringTokenizer(allowedIPs, ";");
            while (st.hasMoreTokens()) {
                if (ip.matches(st.nextToken())) {
                    return;
                }
            }
        }
        // This is reached when the list is absent or no entry matches. The error code 10020 and
        // the address go into the SOZException.
        throw new SOZException(
                10020,
                "Access denied from " + ip);
    }
}
