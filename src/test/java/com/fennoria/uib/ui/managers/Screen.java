package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;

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

    /** Full name of the first wrapper in the page whose own name (without its time suffix) matches the pattern. */
    String wrapper(String namePrefix) {
        return AppSession.wrapper(page, namePrefix);
    }

    /** Runs a main menu item (and its further parameters) and returns its task's screen. */
    String menu(String controller, String action, String taskId, String... params) throws Exception {
        String main = session.go(AppSession.menuItem(controller, action, taskId, params));
        taskExplorer = AppSession.find(main, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___uib_1TaskExplorer_\\d+)\"");
        return act(taskExplorer, "action", "open");
    }

    /** A wrapper action (button, menu item, dialog answer); returns the screens it brings back. */
    String act(String wrapper, String... params) throws Exception {
        answer = session.wrapperAction(wrapper, params);
        page = session.results(answer);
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
        return answer = session.data(wrapper, params);
    }

    /**
     * Uploads a file into a form's file field as the browser's upload dialog does: a multipart post
     * to /ajax with the form's wrapper, operation "upload", the field's value type and the file
     * part "itemFile".
     */
    String upload(String wrapper, String valueTypeId, String fileName, byte[] content) throws Exception {
        return answer = session.postMultipart("/ajax", fileName, content, "_ui_wrapper_", wrapper, "_operationType", "upload", "valueTypeId", valueTypeId);
    }
}
