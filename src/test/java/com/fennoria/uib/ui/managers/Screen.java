package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: drives the uib workstation as its browser script does. A menu item posts to /go
 * and the task explorer is asked to "open" the current task; button, menu and dialog actions post
 * to /ajax as wrapper actions, and the wrappers they bring back (new task, dialog) are fetched by
 * their ASYNCHRESULT names. The text of the last screen is kept in {@link #page}.
 */
class Screen {

    final AppSession session;
    String taskExplorer;
    /** Serialized script of the screens brought back by the last action. */
    String page = "";
    /** The XML answer of the last ajax action. */
    String answer = "";

    Screen(AppSession session) {
        this.session = session;
    }

    static Screen login() throws Exception {
        return new Screen(AppSession.login("admin", "admin"));
    }

    static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Full name of the first wrapper in the page whose own name (without its time suffix) matches the pattern. */
    String wrapper(String namePrefix) {
        Pattern prefix = Pattern.compile(namePrefix);
        Matcher matcher = Pattern.compile("_ui_wrapper_\\s*:\\s*[\"']([^\"']+)[\"']").matcher(page);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (prefix.matcher(own(name).replaceFirst("_\\d+$", "")).matches()) {
                return name;
            }
        }
        throw new AssertionError("no wrapper " + namePrefix + " in " + page);
    }

    /** The wrapper's own name: the last part of its full name. */
    static String own(String fullName) {
        return fullName.substring(fullName.lastIndexOf("___") < 0 ? 0 : fullName.lastIndexOf("___") + 3);
    }

    /** Runs a main menu item and returns its task's screen. */
    String menu(String controller, String action, String taskId) throws Exception {
        String main = session.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", controller,
                "action", action, "nodeId", taskId, "taskId", taskId);
        taskExplorer = find(main, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___uib_1TaskExplorer_\\d+)\"");
        return act(taskExplorer, "action", "open");
    }

    /** A wrapper action (button, menu item, dialog answer); returns the screens it brings back. */
    String act(String wrapper, String... params) throws Exception {
        answer = session.ajax(with(params, "_ui_wrapper_", wrapper, "wrapperAction", "true"));
        StringBuilder screens = new StringBuilder();
        Matcher matcher = Pattern.compile("\\{(LOADCURRENTTASK|CHANGECURRENTTASK|DIALOG|REFRESHWRAPPER):'([^']+)'\\}").matcher(answer);
        while (matcher.find()) {
            screens.append(session.ajax("ASYNCHRESULT", matcher.group(1), matcher.group(1), matcher.group(2)));
        }
        page = screens.toString();
        if (answer.contains("<reloadPage>true</reloadPage>") || (page.isEmpty() && answer.contains("DUMMY"))) {
            // the browser reloads the workstation (with the dialogs waiting on it) and opens its
            // current task again
            String reloaded = session.get("/go").body();
            // a dialog of the workstation itself is answered first: reopening the task
            // re-registers the page's wrappers without that one-time dialog
            boolean workstationDialog = Pattern.compile("_ui_wrapper_:\"mainApplicationWrapper_\\d+___(?!uib_1TaskExplorer|uib_1Menu)").matcher(reloaded).find();
            return page = reloaded + (workstationDialog ? "" : act(taskExplorer, "action", "open"));
        }
        return page;
    }

    /** A data call of a wrapper (refresh, update, fetch); returns the XML answer. */
    String data(String wrapper, String... params) throws Exception {
        answer = session.ajax(with(params, "_ui_wrapper_", wrapper));
        return answer;
    }

    /**
     * Uploads a file into a form's file field as the browser's upload dialog does: a multipart post
     * to /ajax with the form's wrapper, operation "upload", the field's value type and the file
     * part "itemFile".
     */
    String upload(String wrapper, String valueTypeId, String fileName, byte[] content) throws Exception {
        return answer = multipart("/ajax", fileName, content, "_ui_wrapper_", wrapper, "_operationType", "upload", "valueTypeId", valueTypeId);
    }

    /** A multipart post of form fields and one file part "itemFile". */
    String multipart(String path, String fileName, byte[] content, String... fields) throws Exception {
        return session.postMultipart(path, fileName, content, fields);
    }

    /** The stack trace of the last failed ajax call. */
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
