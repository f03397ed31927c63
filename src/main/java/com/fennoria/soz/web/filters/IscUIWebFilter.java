/*
 * Post-processes responses for the "/go" servlet path: the rest of the chain renders into a
 * buffering wrapper, then the filter builds script from the UI wrapper tree the chain left in the
 * "topWrapper" request attribute. It splices that script into the page at the "<!-- isc_content
 * -->" marker and writes the result, gzip-compressed when enabled and accepted. Requests for other
 * paths pass straight through. Downstream request attributes "fileDownload" and "expireSession"
 * suppress the rewrite. Exceptions from the chain become forwards to a login-error page or a
 * generic error page.
 */
package com.fennoria.soz.web.filters;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.WrongLoginDescriptor;
import com.fennoria.soz.ui.wrappers.ArmPane;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;
import com.fennoria.soz.web.ui.isc.providers.IscUIProvider;
import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet filter whose only per-instance state is the FilterConfig; all per-request data travels
 * in request and session attributes.
 */
public class IscUIWebFilter implements Filter {
    
    /**
     * Set by init and cleared by destroy.
     */
    private FilterConfig filterConfig;

    private static Logger logger = Logger.getLogger(IscUIWebFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }


    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Before init or after destroy the request is neither passed down the chain nor answered
        // by this filter.
        if (filterConfig == null) {
            return;
        }
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String selectedScreen = request.getServletPath();
        // Set before the chain runs so that both pass-through and rewritten responses use UTF-8,
        // the charset writeServletOutput also uses to count and encode bytes.
        response.setCharacterEncoding("UTF-8");
        String servletOutput = null;
        String iscContent = null;
        if (!"/go".equals(selectedScreen)) {
            filterChain.doFilter(request, response);
        } else {
            try {
                // The chain writes into this wrapper instead of the real response, and its
                // toString later supplies the page text to rewrite.
                ServletResponseWrapper wrapper = new ServletResponseWrapper(response);
                filterChain.doFilter(request, wrapper);

                // These attributes are set downstream during the chain, and an absent attribute
                // counts as false. A non-Boolean value fails the cast and lands in the catch
                // block.
                boolean fileDownload = request.getAttribute("fileDownload") != null ? (Boolean) request.getAttribute("fileDownload") : false;
                boolean expireSession = request.getAttribute("expireSession") != null ? (Boolean) request.getAttribute("expireSession") : false;
                if (!fileDownload && !expireSession) {
                    servletOutput = wrapper.toString();

                    // Must be non-null, since getSerializedIscContent calls methods on it.
                    UIWrapper topWrapper = (UIWrapper) request.getAttribute("topWrapper");

                    // The request URI becomes the form action. The session's isc_postIndex, if
                    // present, is passed as a string so that it is posted back as an extra form
                    // parameter.
                    iscContent = getSerializedIscContent(
                            topWrapper,
                            request.getRequestURI(),
                            request.getSession().getAttribute("isc_postIndex") != null ? request.getSession().getAttribute("isc_postIndex").toString() : null,
                            request);

                    StringBuilder servletOutputStr = new StringBuilder(servletOutput);
                    // The marker comment is replaced in place by a script element holding the
                    // generated content.
                    int iscContentStartPoint = servletOutputStr.indexOf("<!-- isc_content -->");
                    servletOutputStr.replace(iscContentStartPoint, iscContentStartPoint + "<!-- isc_content -->".length(),
                            "<script type=\"text/javascript\">" + iscContent + "</script>");
                    servletOutput = servletOutputStr.toString();

                    // When the generated script contains an iframe, every "div_for_iframe" in the
                    // page becomes "div".
                    if (iscContent.indexOf("<iframe ") != -1) {
                        servletOutput = servletOutput.replaceAll("div_for_iframe", "div");
                    }

                    // A fileDetails session attribute adds an onLoad handler that navigates to the
                    // relative URL "file". Every "<body" occurrence gets this handler.
                    if (request.getSession().getAttribute("fileDetails") != null) {
                        servletOutput = servletOutput.replaceAll("<body", "<body onLoad=\"location.href = 'file';\"");
                    }

                    writeServletOutput(request, response, servletOutput);
                } else {
                    // For a file download this filter writes nothing more. Expiry forwards with
                    // sessionValidMinutes when that attribute is set, otherwise with
                    // sessionStateIbValidHours.
                    if (expireSession == true) {
                        if (request.getAttribute("sessionValidMinutes") != null) {
                            request.getRequestDispatcher("utils/sessionExpire.jsp?sessionValidMinutes=" + request.getAttribute("sessionValidMinutes")).forward(request, response);
                        } else {
                            request.getRequestDispatcher("utils/sessionExpire.jsp?sessionStateIbValidHours=" + request.getAttribute("sessionStateIbValidHours")).forward(request, response);
                        }
                    }
                }
            } catch (Exception exc) {
                // Records whether a login-error forward was already made, so that the generic
                // error page is not forwarded to as well.
                boolean processed = false;
                // The SOZException may be thrown directly or wrapped one level deep; deeper
                // nesting is not inspected.
                if (exc instanceof SOZException || (exc.getCause() instanceof SOZException)) {
                    SOZException sozexc = (exc instanceof SOZException) ? (SOZException) exc : (SOZException) exc.getCause();
                    // For code 10090 the message is parsed as minutes: the message "15" gives
                    // lockUserTimeMin(15), and a message that does not parse falls back to
                    // 100000000.
                    if (sozexc.getCode() == 10090) {
                        WrongLoginDescriptor wrongLoginDescriptor;
                        try {
                            wrongLoginDescriptor = WrongLoginDescriptor.lockUserTimeMin(Integer.parseInt(sozexc.getMessage()));
                        } catch (Exception exc2) {
                            wrongLoginDescriptor = WrongLoginDescriptor.lockUserTimeMin(100000000);
                        }
                        // The session is invalidated before the forward, while the descriptor
                        // travels as a request attribute to the login-error page.
                        request.getSession().invalidate();
                        request.setAttribute("wrongLoginDescriptor", wrongLoginDescriptor);
                        request.getRequestDispatcher("utils/loginError.jsp").forward(request, response);
                        processed = true;
                    } else if (sozexc.getCode() == 10100) {
                        WrongLoginDescriptor wrongLoginDescriptor = WrongLoginDescriptor.passwordExpired();
                        request.getSession().invalidate();
                        request.setAttribute("wrongLoginDescriptor", wrongLoginDescriptor);
                        request.getRequestDispatcher("utils/loginError.jsp").forward(request, response);
                        processed = true;
                    }

                }

                // Unhandled failures are logged, and the error is stored on the request for the
                // error page and in the session under lastError.
                if (!processed) {
                    logger.error("doFilter error", exc);
                    // A wrapped SOZException is passed on unchanged. Anything else, including a
                    // direct SOZException with another code, is wrapped in a new fatal system
                    // error.
                    if (exc.getCause() != null && (exc.getCause() instanceof SOZException)) {
                        request.setAttribute("error", exc.getCause());
                    } else {
                        request.setAttribute("error", new SOZException(Constants.ERROR_FATAL_SYSTEM, "Системная ошибка", exc));
                    }
                    request.getSession().setAttribute("lastError", request.getAttribute("error"));
                    request.getRequestDispatcher("/isc/iscerror.jsp").forward(request, response);
                }
            }
        }
    }

    /**
     * Builds a full-size VLayout named smartClientMainObject whose members are an optional header,
     * the root component and an optional bottom line. It serializes this layout with the form
     * action and the post index. For dialog roots an empty Canvas fills the slot and the dialog is
     * serialized after the layout. Throws SOZException if a "#_ui_wrapper_" reference survives
     * serialization.
     */
    private String getSerializedIscContent(UIWrapper topWrapper, String formAction, String postIndex, HttpServletRequest request) throws SOZException {
        
        StringBuffer iscContent = new StringBuffer();

        // True only for ArmPane roots whose arm name starts with "uib". It selects between a
        // relatively positioned, script-sized layout and one styled as tabSetContainer.
        boolean uib = topWrapper instanceof ArmPane && ((ArmPane) topWrapper).getArm().startsWith("uib");
        IscUIObject guiWrapper = new IscUIObject("VLayout", "smartClientMainObject");
        guiWrapper.addProperty("width", "100%");
        guiWrapper.addProperty("height", "100%");
        guiWrapper.addProperty("autoDraw", true);

        if (uib) {
            guiWrapper.addProperty("position", "relative");
            // The script shrinks the layout to 10 before measuring, so the layout's own height
            // does not inflate the document extent. It then sets the height to the largest body or
            // html extent minus 75, so 900 gives 825, and draws or redraws.
            guiWrapper.addMethod("calculateHeight", "function() {\n"
                    + "\tthis.setHeight(10);\n"
                    + "\tvar body = document.body, html = document.documentElement;\n"
                    + "\tvar height = Math.max(body.scrollHeight, body.offsetHeight, html.clientHeight, html.scrollHeight, html.offsetHeight);\n"
                    + "\tthis.setHeight(height - " + ((uib) ? 75 : 120) + ");\n"
                    + "\tif (this.isDrawn()) {\n"
                    + "\t\tthis.redraw();\n"
                    + "\t} else {\n"
                    + "\t\tthis.draw();\n"
                    + "\t}\n"
                    + "}");
            // The superclass initWidget runs first, so the widget is set up before calculateHeight
            // sizes and draws it.
            guiWrapper.addMethod("initWidget", "function(arguments) {\n"
                    + "\tthis.Super(\"initWidget\", arguments);\n"
                    + "\tthis.calculateHeight();\n"
                    + "}");
        }

        if (!uib) {
            guiWrapper.addProperty("className", "tabSetContainer");
        }

        // A header is added for non-uib ArmPanes that are not portlets, and for every root that is
        // not an ArmPane. uib and portlet panes get no header.
        if ((!uib && topWrapper instanceof ArmPane && !((ArmPane)topWrapper).getTaskExplorerWrapper().getProperties().isPortlet()) || !(topWrapper instanceof ArmPane)) {
            if (topWrapper instanceof ArmPane && ((ArmPane) topWrapper).getTitleWrapper() != null) {
                guiWrapper.addObject2Array("members", (((ArmPane) topWrapper).getTitleWrapper().getData().getTitle()));
            } else {
                // The session's arm designation is shown only when the root is not an ArmPane or
                // carries no designation of its own, and only if the session value is non-empty.
                boolean showArmDesignationInTitle = (!(topWrapper instanceof ArmPane) || ((ArmPane)topWrapper).getTaskExplorerWrapper().getProperties().getArmDesignation() == null);
                Object armDesignation = null;
                if (showArmDesignationInTitle) {
                    armDesignation = request.getSession().getAttribute("arm");
                }
                if (armDesignation == null || "".equals(armDesignation)) {
                    showArmDesignationInTitle = false;
                }

                IscUIObject guiWrapperTopSection = new IscUIObject("HTMLFlow");
                // The 67 header leaves room for the designation heading; otherwise 30 fits the
                // single logout line.
                guiWrapperTopSection.addProperty("height", showArmDesignationInTitle ? "67" : "30");
                // Quotes are written as backslash-quote, so the HTML arrives escaped inside the
                // serialized script text.
                StringBuilder contents = new StringBuilder("<table width=\\\"100%\\\"><tr><td>");
                if (armDesignation != null) {
                    contents.append("<h2 style=\\\"color: #333366; width: 90%; vertical-align: bottom; font-size: 14pt; font-weight: normal;\\\">");
                    if (armDesignation != null) {
                        contents.append("<i>" + armDesignation + "</i>");
                    }
                    contents.append("</h2>&nbsp;&nbsp;&nbsp;");
                }
                contents.append("<a href=\\\"" + request.getContextPath() + "/utils/logoff.jsp\\\">Выход</a>");
                String userName = (String) request.getSession().getAttribute("userName");
                if (userName != null) {
                // A system property keyed by soz_settings.userDesignation_ plus the login name can
                // override the displayed name. For user "u1" the key is
                // soz_settings.userDesignation_u1, and without it the name itself is shown.
                contents.append("&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;Пользователь: " 
                    + ApplicationProperties.getSystemProperty("soz_settings.userDesignation_" + userName, userName));
                }
                contents.append("</td></tr></table>");
                guiWrapperTopSection.addProperty("contents", contents.toString());
                guiWrapper.addObject2Array("members", guiWrapperTopSection);
            }
        }

        // The root's UI provider must be an IscUIProvider, or the cast throws.
        IIscSerializableUIComponent topUIObject = ((IscUIProvider) topWrapper.getUIProvider()).getSerializableUIComponent();
        // Dialogs are kept out of the layout: a full-height empty Canvas takes their slot, and the
        // dialog script is appended after the layout.
        if (topWrapper instanceof UIDialogWrapper) {
            IscUIObject emptyCanvas = new IscUIObject("Canvas");
            emptyCanvas.addProperty("height", "100%");
            guiWrapper.addObject2Array("members", emptyCanvas);
        } else {
            guiWrapper.addObject2Array("members", topUIObject);
        }

        if (topWrapper instanceof ArmPane && ((ArmPane) topWrapper).getBottomLineWrapper() != null) {
            guiWrapper.addObject2Array("members", (((ArmPane) topWrapper).getBottomLineWrapper().getData().getTitle()));
        }

        // Stays null when there is no post index, so no extra form parameter is sent.
        Map<String, String> additionalFormParams = null;
        if (postIndex != null) {
            additionalFormParams = new HashMap<String, String>();
            additionalFormParams.put("isc_postIndex", postIndex);
        }

        guiWrapper.setFormAction(formAction);
        guiWrapper.setAdditionalFormParams(additionalFormParams);
        iscContent.append(guiWrapper.serialize(formAction, additionalFormParams));
        if (topWrapper instanceof UIDialogWrapper) {
            // The dialog gets the same form action and post index, so its forms post back like the
            // main layout.
            if (topUIObject instanceof IscUIObject) {
                ((IscUIObject) topUIObject).setFormAction(formAction);
                ((IscUIObject) topUIObject).setAdditionalFormParams(additionalFormParams);
            }
            iscContent.append(topUIObject.serialize());
        }

        // Terminates the last serialized statement before the text is placed in the script
        // element.
        iscContent.append(';');
        // an unresolved wrapper reference left in the output is an error; report the surrounding fragment
        if (iscContent.indexOf("#_ui_wrapper_") != -1) {
            // The message quotes a 300-character window starting 100 characters before the first
            // reference, clamped to the buffer. A reference at 50 in a 200-character buffer gives
            // substring(0, 200).
            int start = iscContent.indexOf("#_ui_wrapper_") - 100;
            if (start < 0) {
                start = 0;
            }
            int end = start + 300;
            if (end > iscContent.length()) {
                end = iscContent.length();
            }
            throw new SOZException(Constants.ERROR_FATAL_SYSTEM, "Не обработано '#_ui_wrapper_' - используется в неположенном месте, без варианта замены >> " + iscContent.substring(start, end));
        }

        return iscContent.toString();
    }

    /**
     * Compresses only when the context parameter useCompression parses as true and Accept-Encoding
     * contains gzip in any letter case, for example "gzip, deflate".
     */
    private void writeServletOutput(HttpServletRequest request, HttpServletResponse response, String servletOutput) throws ServletException, UnsupportedEncodingException, IOException {
        boolean supportsGzip = false;

        if (Boolean.parseBoolean(request.getSession().getServletContext().getInitParameter("useCompression"))) {
            String encoding = request.getHeader("Accept-Encoding");

            if (encoding != null && encoding.toLowerCase().indexOf("gzip") > -1) {
                supportsGzip = true;
            }
        }

        if (supportsGzip) {
            response.setHeader("Content-Encoding", "gzip");
            response.setHeader("Content-Type", "text/html");
            try {
                // The whole page is compressed in memory first so that its exact length can be
                // sent as Content-Length. Closing the GZIP stream writes its trailer, which
                // toByteArray must include.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                gzos.write(servletOutput.toString().getBytes("UTF-8"));
                gzos.close();
                baos.close();
                byte[] output = baos.toByteArray();
                response.setContentLength(output.length);
                response.getOutputStream().write(output);
                response.getOutputStream().close();
            } catch (Exception exc) {
                throw new ServletException("Error while producing GZIP output", exc);
            }
        } else {
            // Content-Length is the UTF-8 byte count, not the character count; a Cyrillic letter
            // counts as two bytes. This matches the bytes the writer emits, because doFilter set
            // the response encoding to UTF-8.
            response.setContentLength(servletOutput.toString().getBytes("UTF-8").length);
            PrintWriter responseWriter = response.getWriter();
            responseWriter.write(servletOutput.toString());
            responseWriter.close();
        }
    }

    @Override
    public void destroy() {
        // With the config cleared, later doFilter calls return at once.
        this.filterConfig = null;
    }
}
