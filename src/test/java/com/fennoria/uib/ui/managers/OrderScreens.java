package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.with;

import com.fennoria.soz.web.AppSession;

/**
 * Test support: drives the order screens over HTTP as the browser does (through {@link AppSession}),
 * keeping the task that the last action opened; a dialog shows on the page reloaded from /go.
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
        return open(session.wrapperAction("mainApplicationWrapper", "controller", "uibOrder", "action", "startsearch", "nodeId", "orders", "taskId", "orders"));
    }

    /** Posts an item of an order list's context menu (its wrapper) for a record; the task it opens becomes current. */
    OrderScreens listMenu(String menu, String action, String id) throws Exception {
        return open(session.wrapperAction(menu, "action", action, "controller", "uibOrder", "nodeId", "order" + action, "taskId", "order" + action, "id", id));
    }

    /** Fetches the screens that the answer names, if any, and keeps them in task. */
    OrderScreens open(String answer) throws Exception {
        String screens = session.results(answer);
        if (!screens.isEmpty()) {
            task = screens;
        }
        return this;
    }

    /** The page as reloaded by the browser (shows the dialogs that an action added). */
    String page() throws Exception {
        return session.get("/go").body();
    }

    /** Sends form values as the form's data source update. */
    void update(String form, String... fieldValues) throws Exception {
        session.data(form, with(fieldValues, "_operationType", "update"));
    }

    /** The rows of a list or the record of a form as its data source fetches them. */
    String fetch(String wrapper, String... params) throws Exception {
        return session.data(wrapper, with(params, "action", "refresh", "_operationType", "fetch", "_startRow", "0", "_endRow", "100"));
    }
}
