package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: drives the order screens over HTTP as the browser does. A menu item or a wrapper
 * action goes to /ajax with wrapperAction=true; the task it opens is fetched by its wrapper name
 * (ASYNCHRESULT=CHANGECURRENTTASK); a dialog shows on the page reloaded from /go; form values are
 * posted to the form wrapper as a data source update, list rows are fetched from the list wrapper.
 */
class OrderScreens {

    final AppSession session;
    /** The text of the last task opened. */
    String task;

    OrderScreens(AppSession session) {
        this.session = session;
    }

    static OrderScreens admin() throws Exception {
        return new OrderScreens(AppSession.login("admin", "admin"));
    }

    /** Opens the order list from the uib menu ("Регламенты"). */
    OrderScreens openOrderList() throws Exception {
        return open(menu("controller", "uibOrder", "action", "startsearch", "nodeId", "orders", "taskId", "orders"));
    }

    /** Posts a main menu item; returns the ajax answer. */
    String menu(String... params) throws Exception {
        return action("mainApplicationWrapper", null, params);
    }

    /** Posts an action of a wrapper (its full name) as a button click does; returns the ajax answer. */
    String action(String wrapper, String action, String... params) throws Exception {
        List<String> form = new ArrayList<String>(List.of("_ui_wrapper_", wrapper, "asynchronous", "true", "wrapperAction", "true"));
        if (action != null) {
            form.add("action");
            form.add(action);
        }
        form.addAll(List.of(params));
        return session.ajax(form.toArray(new String[0]));
    }

    /** Fetches the task that the answer made current, if any, and keeps it in task. */
    OrderScreens open(String answer) throws Exception {
        String name = first("CHANGECURRENTTASK:'([^']*)'", answer);
        if (name != null) {
            task = session.ajax("ASYNCHRESULT", "CHANGECURRENTTASK", "CHANGECURRENTTASK", name);
        }
        return this;
    }

    /** The page as reloaded by the browser (shows the dialogs that an action added). */
    String page() throws Exception {
        return session.get("/go").body();
    }

    /** Sends form values as the form's data source update. */
    void update(String form, String... fieldValues) throws Exception {
        List<String> params = new ArrayList<String>(List.of("_ui_wrapper_", form, "_operationType", "update"));
        params.addAll(List.of(fieldValues));
        session.ajax(params.toArray(new String[0]));
    }

    /** The rows of a list or the record of a form as its data source fetches them. */
    String fetch(String wrapper, String... params) throws Exception {
        List<String> form = new ArrayList<String>(List.of("_ui_wrapper_", wrapper, "action", "refresh", "_operationType", "fetch", "_startRow", "0", "_endRow", "100"));
        form.addAll(List.of(params));
        return session.ajax(form.toArray(new String[0]));
    }

    /** The error the last failed ajax call left in the session. */
    String lastError() throws Exception {
        return session.ajax("getAjaxError", "true");
    }

    /** The full name of the wrapper whose short name matches the pattern, in the given text. */
    static String wrapper(String text, String namePattern) {
        return first("_ui_wrapper_:\"([^\"]*___" + namePattern + ")\"", text);
    }

    static String first(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The first column of the first row of a query, or null. */
    static String query(String sql, Object... params) throws Exception {
        try (Connection db = AppSession.db(); PreparedStatement statement = db.prepareStatement(sql)) {
            for (int index = 0; index < params.length; index++) {
                statement.setObject(index + 1, params[index]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }

    static int execute(String sql, Object... params) throws Exception {
        try (Connection db = AppSession.db(); PreparedStatement statement = db.prepareStatement(sql)) {
            for (int index = 0; index < params.length; index++) {
                statement.setObject(index + 1, params[index]);
            }
            return statement.executeUpdate();
        }
    }
}
