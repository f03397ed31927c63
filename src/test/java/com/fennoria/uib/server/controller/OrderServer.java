package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.web.AppSession;

import javax.persistence.EntityManagerFactory;

/**
 * Test support: calls the server side of the order screens in the JVM of the started application, the
 * way their event managers call it (a request to the SOZ manager with the "dataController" attribute
 * and the objects as attributes), in a session of the administrator.
 */
class OrderServer {

    private static final String SESSION_ID = "order-server-test";

    private static ISOZManager manager;

    /** The SOZ manager of the application; the first call logs the administrator in. */
    static synchronized ISOZManager manager() throws Exception {
        if (manager == null) {
            // JNDI (the data sources) answers the class loader of the web application
            Thread.currentThread().setContextClassLoader(AppSession.webappClassLoader());
            manager = (ISOZManager) InitialContextManager.lookup("SOZManagerLocal");
            SOZRequest login = request(new SOZRequest(), "uibOrder", "searchObject");
            login.put("autologin", "true");
            manager.perform(login);
        }
        return manager;
    }

    /** The request, in the administrator's session. */
    private static SOZRequest request(SOZRequest request, String controller, String action) {
        request.setSessionId(SESSION_ID);
        request.setUserName("admin");
        request.put("arm", "uib_1");
        request.put("controller", controller);
        request.put("action", action);
        return request;
    }

    /** A data request of a UI controller, attributes given as name, value, ... */
    static SOZResponse perform(String controller, String action, Object... attributes) throws Exception {
        ISOZManager manager = manager();
        SOZRequest request = request(new SOZRequest(), controller, action);
        request.setAttribute("dataController", true);
        for (int index = 0; index + 1 < attributes.length; index += 2) {
            request.setAttribute((String) attributes[index], attributes[index + 1]);
        }
        return manager.perform(request);
    }

    /** Calls a method of a data controller with the session data as its only argument. */
    static Object callWithSession(String controller, String method) throws Exception {
        ISOZManager manager = manager();
        return manager.performDataController(request(AppSession.methodCall(controller, method, "sessionData"), controller, null));
    }

    /** The order controller on its own entity manager, for reading objects as the screens read them. */
    static OrderController orderController() throws Exception {
        manager();
        OrderController controller = ControllerFactory.getController("uibOrder", OrderController.class);
        controller.setEntityManager(((EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory")).createEntityManager());
        return controller;
    }
}
