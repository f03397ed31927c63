package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support of the report tests: a menu item posts to /go and the task explorer is asked to "open"
 * the task; wrapper actions post to /ajax, and the screens they bring back (ASYNCHRESULT names) are
 * fetched as the browser does. The last screens are kept in {@link #page}, the last answer in {@link #answer}.
 */
class ReportScreen {

    final AppSession session;
    String page = "";
    String answer = "";

    ReportScreen(AppSession session) {
        this.session = session;
    }

    static ReportScreen login() throws Exception {
        return new ReportScreen(AppSession.login("admin", "admin"));
    }

    static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Runs a main menu item (controller, action and its parameters) and returns its task's screen. */
    String menu(String controller, String action, String... params) throws Exception {
        String main = session.go(with(params, "_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", controller,
                "action", action, "nodeId", action, "taskId", action));
        return act(find(main, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___uib_1TaskExplorer_\\d+)\""), "action", "open");
    }

    /** A wrapper action; returns the screens it brings back. */
    String act(String wrapper, String... params) throws Exception {
        answer = session.ajax(with(params, "_ui_wrapper_", wrapper, "wrapperAction", "true"));
        StringBuilder screens = new StringBuilder();
        Matcher matcher = Pattern.compile("\\{(LOADCURRENTTASK|CHANGECURRENTTASK|DIALOG|REFRESHWRAPPER):'([^']+)'\\}").matcher(answer);
        while (matcher.find()) {
            screens.append(session.ajax("ASYNCHRESULT", matcher.group(1), matcher.group(1), matcher.group(2)));
        }
        return page = screens.toString();
    }

    static String[] with(String[] params, String... more) {
        String[] all = new String[params.length + more.length];
        System.arraycopy(more, 0, all, 0, more.length);
        System.arraycopy(params, 0, all, more.length, params.length);
        return all;
    }
}
