/*
 * Starts and stops the application's server-side pieces with the web context. On start, it records
 * the start time and path, loads settings, creates the "smib" EntityManagerFactory, and publishes
 * it in the servlet context and the initial context together with manager objects. It then starts
 * background tasks, copies stored system settings into JVM properties and starts the scheduler. On
 * shutdown it closes the factory, unbinds the same names and stops the tasks. The task references
 * live in static fields that both callbacks share. Audit records are written whether or not either
 * phase succeeds.
 */
package com.fennoria.soz.web;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.ApplicationSettings;
import com.fennoria.soz.server.utils.scheduler.CheckPasswordValidityScheduledTask;
import com.fennoria.soz.server.utils.scheduler.DeleteInactiveSessionsScheduledTask;
import com.fennoria.soz.server.utils.scheduler.ProcessEMailNotificationItemsScheduledTask;
import com.fennoria.soz.server.utils.scheduler.SchedulerManager;
import com.fennoria.soz.server.utils.scheduler.SystemIndicatorsTrackerScheduledTask;
import com.fennoria.soz.server.utils.scheduler.UserActionsSaverScheduledTask;

import com.fennoria.soz.server.ejb.SOZManager;
import com.fennoria.soz.server.ejb.SystemSettingsManager;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Слушатель контекста приложения: загружает настройки, создает фабрику
 * EntityManager и запускает фоновые задачи, в том числе отправку уведомлений
 * по эл. почте.
 */
public class WebServletContextListener implements ServletContextListener {

    /**
     * Receives semicolon-separated operation records for startup and shutdown.
     */
    private static Logger userOperationsLogger = Logger.getLogger("useroperations");
    private static Logger generalLogger = Logger.getLogger(WebServletContextListener.class);
    /**
     * Receives human-readable audit start and stop messages.
     */
    private static Logger auditLogger = Logger.getLogger("audit");

    /**
     * Static, so the references started by contextInitialized are still visible to
     * contextDestroyed and to any other instance of the listener.
     */
    private static SchedulerManager schedulerManager;
    private static ProcessEMailNotificationItemsScheduledTask processEMailNotificationItemsScheduledTask;
    private static DeleteInactiveSessionsScheduledTask deleteInactiveSessionsScheduledTask;
    private static UserActionsSaverScheduledTask userActionsSaverScheduledTask;
    private static CheckPasswordValidityScheduledTask checkPasswordValidityScheduledTask;

    /**
     * Данный метод вызывается при запуске контекста
     *
     * @param servletContextEvent
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {

        try {
            // Stored as milliseconds since the epoch, in text form.
            ApplicationProperties.setSystemProperty("app.started", String.valueOf(System.currentTimeMillis()));
            String servletContextPath = servletContextEvent.getServletContext().getRealPath("");
            ApplicationProperties.setSystemProperty("app.path", servletContextPath);

            // Подгружаем необходимые настрйоки
            ApplicationSettings.loadSOZSettings();

            // The unit name must match a persistence unit that JPA can find in persistence.xml.
            EntityManagerFactory emf = Persistence.createEntityManagerFactory("smib");

            // Stored as a context attribute so contextDestroyed can read it back and close it. It
            // is also bound under the same name for lookups through the initial context.
            servletContextEvent.getServletContext().setAttribute("entityManagerFactory", emf);
            InitialContextManager.getInitialContext().bind("entityManagerFactory", emf);
            // the managers that the code looks up by name
            com.fennoria.soz.server.ejb.ValueManager valueManager = new com.fennoria.soz.server.ejb.ValueManager(null);
            InitialContextManager.getInitialContext().bind("ValueManagerLocal", valueManager);
            InitialContextManager.getInitialContext().bind("ValueManager", valueManager);
            InitialContextManager.getInitialContext().bind("SOZManagerLocal", new SOZManager(emf));
            // These bindings are javax.naming.Reference entries rather than objects. Each carries
            // a "manager" address ("value" or "relation") and names ManagerFactory as its factory
            // class.
            InitialContextManager.getInitialContext().bind("UcValueManagerRemote", new Reference(Object.class.getName(), new StringRefAddr("manager", "value"), ManagerFactory.class.getName(), null));
            InitialContextManager.getInitialContext().bind("UcRelationManagerRemote", new Reference(Object.class.getName(), new StringRefAddr("manager", "relation"), ManagerFactory.class.getName(), null));

            // Each null guard ensures a task is initialized and started at most once while its
            // static field stays set.
            if (processEMailNotificationItemsScheduledTask == null) {
                processEMailNotificationItemsScheduledTask = ProcessEMailNotificationItemsScheduledTask.initialize(emf);
                processEMailNotificationItemsScheduledTask.start();
            }

            if (deleteInactiveSessionsScheduledTask == null) {
                deleteInactiveSessionsScheduledTask = DeleteInactiveSessionsScheduledTask.initialize(emf);
                deleteInactiveSessionsScheduledTask.start();
            }

            if (userActionsSaverScheduledTask == null) {
                userActionsSaverScheduledTask = UserActionsSaverScheduledTask.initialize(emf);
                userActionsSaverScheduledTask.start();
            }

            if (checkPasswordValidityScheduledTask == null) {
                checkPasswordValidityScheduledTask = CheckPasswordValidityScheduledTask.initialize(emf);
                checkPasswordValidityScheduledTask.start();
            }

            // settings saved from the system settings form take effect again after a start (as
            // SystemController.saveSystemSettings sets them)
            for (java.util.Map.Entry<String, String> setting : new SystemSettingsManager(null).getSystemSettings().entrySet()) {
                // Each stored setting overwrites any JVM system property with the same key. This
                // happens before the indicator tracker and the scheduler manager start.
                System.setProperty(setting.getKey(), setting.getValue());
            }

            // No reference to the tracker is kept. contextDestroyed calls initialize() again to
            // reach it for stop().
            SystemIndicatorsTrackerScheduledTask.initialize().start();

            schedulerManager = SchedulerManager.initialize(emf);
            schedulerManager.start();

        } catch (Exception exc) {
            // The first failing step skips every step after it. The error is logged and not
            // rethrown, so the context still starts.
            generalLogger.error(exc.getMessage(), exc);
        } finally {
            auditLogger.info("Запущена работа функции аудита событий, связанных с работой ЦУИ");
            // Start record with code 1001, matched by the 1002 record written on shutdown.
            userOperationsLogger.info("70;Virtual_System_Audit;1001;0;SYSTEM;;");
        }

    }

    /**
     * Данный метод вызывается при завершении работы контекста приложения
     *
     * @param servletContextEvent
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        try {
            // Reads back the factory stored by contextInitialized.
            EntityManagerFactory emf = (EntityManagerFactory) servletContextEvent.getServletContext().getAttribute("entityManagerFactory");
            emf.close();
            InitialContextManager.getInitialContext().unbind("entityManagerFactory");
            // These names must match the ones bound at startup. A failing unbind skips the
            // remaining unbinds and all task stops, because the whole sequence shares one try.
            for (String name : new String[] {"ValueManagerLocal", "ValueManager", "SOZManagerLocal", "UcValueManagerRemote", "UcRelationManagerRemote"}) {
                InitialContextManager.getInitialContext().unbind(name);
            }

            // Останавливаем переодическое выполнение некоторых фоновых действий
            if (processEMailNotificationItemsScheduledTask != null) {
                processEMailNotificationItemsScheduledTask.stop();
            }

            if (deleteInactiveSessionsScheduledTask != null) {
                deleteInactiveSessionsScheduledTask.stop();
            }

            if (userActionsSaverScheduledTask != null) {
                userActionsSaverScheduledTask.stop();
            }

            if (checkPasswordValidityScheduledTask != null) {
                checkPasswordValidityScheduledTask.stop();
            }

            // Reaches the tracker again through initialize(), since no reference was kept at
            // startup.
            SystemIndicatorsTrackerScheduledTask.initialize().stop();

            if (schedulerManager != null) {
                schedulerManager.stop();
            }

        } catch (Exception exc) {
            // Shutdown errors are only logged, so the context shutdown continues.
            generalLogger.error(exc.getMessage(), exc);
        } finally {
            // The finally block writes the stop records even when shutdown fails.
            auditLogger.info("Завершена работа функции аудита событий, связанных с работой ЦУИ");
            userOperationsLogger.info("70;Virtual_System_Audit;1002;0;SYSTEM;;");
        }
    }
}
