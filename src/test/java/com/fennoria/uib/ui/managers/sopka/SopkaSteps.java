package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.soz.web.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support for the SOPKA screens: the steps the workstation script runs (a menu or wrapper action
 * posted to /ajax, then the task or dialog it opens fetched by name; data calls to /simpleAjax).
 */
final class SopkaSteps {

    final AppSession session;
    /** The answer of the last action (before the opened task or dialog is fetched). */
    String answer;

    SopkaSteps(AppSession session) {
        this.session = session;
    }

    static SopkaSteps admin() throws Exception {
        return new SopkaSteps(AppSession.login("admin", "admin"));
    }

    /** A uib menu item; returns the new task's script. */
    String menu(String controller, String action, String nodeId, String... params) throws Exception {
        return act("mainApplicationWrapper", with(params, "controller", controller, "action", action, "nodeId", nodeId, "taskId", nodeId));
    }

    /** A wrapper action (button, dialog answer); returns the task or dialog it opens, else the answer. */
    String act(String wrapper, String... params) throws Exception {
        answer = session.ajax(with(params, "_ui_wrapper_", wrapper, "ID", wrapper, "asynchronous", "true", "wrapperAction", "true"));
        for (String kind : new String[] {"DIALOG", "CHANGECURRENTTASK", "LOADCURRENTTASK", "REFRESHWRAPPER"}) {
            Matcher matcher = Pattern.compile("\\{" + kind + ":'([^']*)'").matcher(answer);
            if (matcher.find()) {
                return session.ajax("ASYNCHRESULT", kind, kind, matcher.group(1));
            }
        }
        return answer;
    }

    /** A data call of a screen object (fetch, save of a form), as its DataSource posts it. */
    String data(String id, String... params) throws Exception {
        return session.post("/simpleAjax", with(params, "ID", id, "_ui_wrapper_", id)).body();
    }

    /** Full wrapper name (_ui_wrapper_) of the object whose ID starts with the given prefix. */
    static String wrapper(String script, String idPrefix) {
        Matcher matcher = Pattern.compile("_ui_wrapper_:\"([^\"]*___" + Pattern.quote(idPrefix) + "(?:(?!___)[^\"])*)\"").matcher(script);
        if (!matcher.find()) {
            throw new AssertionError("no wrapper " + idPrefix + " in " + script);
        }
        return matcher.group(1);
    }

    String lastError() throws Exception {
        return session.ajax("getAjaxError", "true");
    }

    private static String[] with(String[] params, String... more) {
        String[] all = new String[params.length + more.length];
        System.arraycopy(more, 0, all, 0, more.length);
        System.arraycopy(params, 0, all, more.length, params.length);
        return all;
    }
}
