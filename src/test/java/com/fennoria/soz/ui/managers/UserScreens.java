package com.fennoria.soz.ui.managers;

import com.fennoria.soz.web.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support of the user administration screens: the steps the workstation script runs (a menu or
 * wrapper action posted to /ajax, then the task or dialog it names fetched by ASYNCHRESULT).
 */
final class UserScreens {

    final AppSession session;
    /** The answer of the last action, before any task or dialog was fetched. */
    String answer;

    UserScreens(AppSession session) {
        this.session = session;
    }

    /** A uib menu item; returns the new task's script. */
    String menu(String controller, String action, String nodeId) throws Exception {
        return shown(session.ajax("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "wrapperAction", "true",
                "controller", controller, "action", action, "nodeId", nodeId, "taskId", nodeId));
    }

    /** A wrapper action (button, menu, dialog answer); returns the task or dialog it opens, else its answer. */
    String act(String wrapper, String... params) throws Exception {
        return shown(session.ajax(join(params, "_ui_wrapper_", wrapper, "asynchronous", "true", "wrapperAction", "true")));
    }

    /** A data source call of a form or list (fetch, update, refresh): the XML it answers. */
    String data(String wrapper, String... params) throws Exception {
        return session.ajax(join(params, "_ui_wrapper_", wrapper));
    }

    /** A call of a component's own data URL (simpleAjax?ID=..): the text it answers. */
    String simple(String id, String... params) throws Exception {
        return session.post("/simpleAjax", join(params, "ID", id)).body();
    }

    private String shown(String answer) throws Exception {
        this.answer = answer;
        for (String kind : new String[] {"DIALOG", "CHANGECURRENTTASK", "LOADCURRENTTASK"}) {
            Matcher matcher = Pattern.compile("\\{" + kind + ":'([^']*)'").matcher(answer);
            if (matcher.find()) {
                return session.ajax("ASYNCHRESULT", kind, kind, matcher.group(1));
            }
        }
        return answer;
    }

    /** ID of the top object of a script (also the name its event manager answers under). */
    static String id(String script) {
        Matcher matcher = Pattern.compile("ID:\\s*\"([^\"]+)\"").matcher(script);
        if (!matcher.find()) {
            throw new AssertionError("no ID in " + script);
        }
        return matcher.group(1);
    }

    /** ID of the first object in the script made from the given template (e.g. "uibUserListGrid"). */
    static String id(String script, String template) {
        Matcher matcher = Pattern.compile("ID:\\s*\"(" + Pattern.quote(template) + "_template_\\d+)\"").matcher(script);
        if (!matcher.find()) {
            throw new AssertionError("no " + template + " in " + script);
        }
        return matcher.group(1);
    }

    /** Full wrapper name (_ui_wrapper_) of the object whose own ID starts with the prefix. */
    static String wrapper(String script, String idPrefix) {
        Matcher matcher = Pattern.compile("_ui_wrapper_\\s*:\\s*[\"']([^\"']*" + Pattern.quote(idPrefix) + "[^\"']*)[\"']").matcher(script);
        if (!matcher.find()) {
            throw new AssertionError("no wrapper " + idPrefix + " in " + script);
        }
        return matcher.group(1);
    }

    String lastError() throws Exception {
        return session.ajax("getAjaxError", "true");
    }

    private static String[] join(String[] params, String... first) {
        String[] all = new String[first.length + params.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(params, 0, all, first.length, params.length);
        return all;
    }
}
