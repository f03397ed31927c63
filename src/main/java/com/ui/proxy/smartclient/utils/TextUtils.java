package com.ui.proxy.smartclient.utils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class TextUtils {

    /**
     * Causes are chained after "Caused by: ". When forHtml is set, <br /> and &nbsp; replace
     * newlines and spaces.
     */
    public static String getStackTrace(Throwable exc, boolean forHtml) {
        StringBuilder stackTrace = new StringBuilder();
        getStackTrace(exc, stackTrace, forHtml);
        return stackTrace.toString();
    }

    private static void getStackTrace(Throwable exc, StringBuilder stackTrace, boolean forHtml) {
        stackTrace.append(exc.getClass().getName() + ": ");
        if (exc.getMessage() != null) {
            // Newlines become spaces and backslashes and single quotes are backslash-escaped, so the
            // message stays on one line inside a single-quoted string literal. Markup is escaped for HTML.
            String message = exc.getMessage().replaceAll("\n", " ").replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
            if (forHtml) {
                message = StringEscapeUtils.escapeHtml(message);
            }
            stackTrace.append(message);
        }
        StackTraceElement[] stackTraceElements = exc.getStackTrace();
        for (int i = 0; i < stackTraceElements.length; i++) {
            if (forHtml) {
                stackTrace.append("<br />&nbsp;&nbsp;&nbsp;&nbsp;");
            } else {
                stackTrace.append("\n    ");
            }
            String className = stackTraceElements[i].getClassName();
            String methodName = stackTraceElements[i].getMethodName();
            // Constructors are shown as [init], which keeps angle brackets out of HTML output.
            if ("<init>".equals(methodName)) {
                methodName = "[init]";
            }
            stackTrace.append("at " + className + "." + methodName + " (line: " + stackTraceElements[i].getLineNumber() + ")");
        }
        if (exc.getCause() != null) {
            if (forHtml) {
                stackTrace.append("<br />");
            } else {
                stackTrace.append("\n");
            }
            stackTrace.append("Caused by: ");
            getStackTrace(exc.getCause(), stackTrace, forHtml);
        }
    }

    public static int countMatches(String src, String searchString) {
        return StringUtils.countMatches(src, searchString);
    }

}
