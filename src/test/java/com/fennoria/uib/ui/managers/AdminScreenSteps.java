package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support for the administration screens: runs the steps a browser runs on the asynchronous
 * workstation (a menu or wrapper action posted to /ajax, then the new task or dialog fetched by name).
 */
final class AdminScreenSteps {

    private AdminScreenSteps() {
    }

    /** A uib menu item as the workstation menu posts it; returns the new task's script. */
    static String menu(AppSession session, String controller, String action, String nodeId) throws Exception {
        return shown(session, session.ajax("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "wrapperAction", "true",
                "controller", controller, "action", action, "nodeId", nodeId, "taskId", nodeId));
    }

    /** A wrapper action (button, menu item, dialog answer); returns the task or dialog it opens, else the answer. */
    static String act(AppSession session, String wrapper, String... params) throws Exception {
        String[] all = new String[params.length + 6];
        all[0] = "_ui_wrapper_";
        all[1] = wrapper;
        all[2] = "asynchronous";
        all[3] = "true";
        all[4] = "wrapperAction";
        all[5] = "true";
        System.arraycopy(params, 0, all, 6, params.length);
        return shown(session, session.ajax(all));
    }

    /** The script of the task or dialog named in an asynchronous answer, or the answer itself. */
    static String shown(AppSession session, String answer) throws Exception {
        for (String kind : new String[] {"DIALOG", "CHANGECURRENTTASK"}) {
            Matcher matcher = Pattern.compile("\\{" + kind + ":'([^']*)'").matcher(answer);
            if (matcher.find()) {
                return session.ajax("ASYNCHRESULT", kind, kind, matcher.group(1));
            }
        }
        return answer;
    }

    /** Full wrapper name (_ui_wrapper_) of the object whose ID is the prefix, an optional record id and a number. */
    static String wrapper(String script, String idPrefix) {
        Matcher matcher = Pattern.compile("_ui_wrapper_:\"([^\"]*___" + Pattern.quote(idPrefix) + "(?:_[^_\"]+)?_\\d+)\"").matcher(script);
        if (!matcher.find()) {
            throw new AssertionError("no wrapper " + idPrefix + " in " + script);
        }
        return matcher.group(1);
    }

    /** A data call of a template object (/simpleAjax with its ID), as its data source or buttons make it. */
    static String simpleAjax(AppSession session, String objectId, String... params) throws Exception {
        String[] all = new String[params.length + 4];
        all[0] = "_ui_wrapper_";
        all[1] = objectId;
        all[2] = "ID";
        all[3] = objectId;
        System.arraycopy(params, 0, all, 4, params.length);
        return session.post("/simpleAjax", all).body();
    }

    /** The ID of the top object of a template script. */
    static String objectId(String script) {
        Matcher matcher = Pattern.compile("ID: \"([^\"]*)\"").matcher(script);
        if (!matcher.find()) {
            throw new AssertionError("no object in " + script);
        }
        return matcher.group(1);
    }

    /** The object ID (last part) of a full wrapper name. */
    static String id(String wrapper) {
        return wrapper.substring(wrapper.lastIndexOf("___") + 3);
    }

    /** The message of the last failed ajax call. */
    static String lastError(AppSession session) throws Exception {
        return session.ajax("getAjaxError", "true");
    }
}
