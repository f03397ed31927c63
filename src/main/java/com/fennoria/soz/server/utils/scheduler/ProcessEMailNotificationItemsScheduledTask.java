/*
 * Processes the e-mail notification queue on a timer and then prepares notifications about
 * incident request deadlines. A single shared instance holds the entity manager factory, and start
 * and stop create or cancel a daemon Timer behind a static running flag. On each tick doTask
 * builds a SOZManager and one SOZRequest, then makes two reflective performDataController calls.
 * The first goes to the Notification controller in a transaction; the second reuses the same
 * request for the sopkaGeneral controller without one. A static in-progress flag makes overlapping
 * ticks skip their work.
 */
package com.fennoria.soz.server.utils.scheduler;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.ejb.SOZManager;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;

/**
 * Обработка записей очереди почтовых сообщений
 * 
 * 
 */
public class ProcessEMailNotificationItemsScheduledTask {
	/** фабрика менеджеров сущностей */
	private EntityManagerFactory entityManagerFactory;
	/** логгер */
	private static final Logger logger = Logger.getLogger(ProcessEMailNotificationItemsScheduledTask.class);
	/** начальная задержка */
	private static final long JOB_START_DELAY = Long.parseLong(ApplicationProperties.getSystemProperty("processEMailNotificationItems.job.start.delay", "30000"));
	/** период повторения */
	private static final long JOB_PERIOD = Long.parseLong(ApplicationProperties.getSystemProperty("processEMailNotificationItems.job.period", "60000"));	
	/** имя задачи */
	private static final String JOB_NAME = "ProcessEMailNotificationItems";
	/** объект задачи */
	private static volatile ProcessEMailNotificationItemsScheduledTask timerSingleton;
	/** флаг работа/не работа */
	private static volatile boolean isRunning;
	/** признак процесс выполняется */
	private static volatile boolean isCurrentlyRunning;
	/** задача */
	private static volatile TimerTaskJob task;
	/** задача таймера */
	private static volatile TimerTaskJob timerTask;
	/** таймер */
	private static volatile Timer timer;

	/**
	 * Приватный конструктор
	 * 
	 * @param entityManagerFactory
	 *            фабрика менеджеров сущностей
	 */
	private ProcessEMailNotificationItemsScheduledTask(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * Инициализация и получение объекта задачи
	 * 
	 * @param entityManagerFactory
	 *            фабрика менеджеров сущностей
	 * @return объект задачи
	 */
	public static ProcessEMailNotificationItemsScheduledTask initialize(EntityManagerFactory entityManagerFactory) {
		// The volatile field makes this unlocked check safe to read, and the repeated check under
		// the class lock lets only one caller create the instance. The factory passed on any later
		// call is ignored.
		if (timerSingleton == null) {
			synchronized (ProcessEMailNotificationItemsScheduledTask.class) {
				if (timerSingleton == null) {
					timerSingleton = new ProcessEMailNotificationItemsScheduledTask(entityManagerFactory);
					// This task object is not scheduled itself; it only receives start and stop
					// and schedules a separate instance.
					task = timerSingleton.new TimerTaskJob();
					isRunning = false;
					setCurrentlyRunning(false);
				}
			}
		}

		return timerSingleton;
	}

	/**
	 * Запуск задачи
	 */
	public void start() {
		// Start and stop change the Timer only when the running flag actually flips, so repeated
		// calls in the same state do nothing.
		if (!isRunning) {
			isRunning = true;
			task.start();
		}
	}

	/**
	 * Остановка задачи
	 */
	public void stop() {
		if (isRunning) {
			isRunning = false;
			task.stop();
		}
	}

	/**
	 * Получение значения флага работа/не работа
	 * 
	 * @return значение флага работа/не работа
	 */
	public static boolean isRunning() {
		return isRunning;
	}

	/**
	 * Получение значения признака процесс выполняется
	 * 
	 * @return значение признака процесс выполняется
	 */
	public static boolean isCurrentlyRunning() {
		return isCurrentlyRunning;
	}	

	/**
	 * Установка значения признака процесс выполняется
	 * 
	 * @param isCurrentlyRunning
	 *            значение признака процесс выполняется
	 */
	public static void setCurrentlyRunning(boolean isCurrentlyRunning) {
		ProcessEMailNotificationItemsScheduledTask.isCurrentlyRunning = isCurrentlyRunning;
	}	
	
	/**
	 * Задача 
	 * 
	 */
	private class TimerTaskJob extends TimerTask {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			doTask();
		}

		/**
		 * Запуск задачи
		 */
		void start() {
			// A fresh task and Timer are created on each start because a Timer refuses a task that
			// has been scheduled or cancelled before. This lets a stopped job be started again.
			// With the defaults the first run is 30000 ms (30 s) after start, then every 60000 ms
			// (one minute).
			timerTask = new TimerTaskJob();
			timer = new Timer(true);
			timer.schedule(timerTask, JOB_START_DELAY, JOB_PERIOD);
		}

		/**
		 * Остановка задачи
		 */
		void stop() {
			// Timer.cancel stops future runs but lets a run that is already executing finish.
			timerTask.cancel();
			timer.cancel();
		}

		/**
		 * Выполнение задачи
		 */
		private void doTask() {
			// Checking the flag before setting it lets an overlapping tick leave without clearing
			// the flag that the active run still needs.
			if (isCurrentlyRunning()) {				
				logger.info(JOB_NAME + " is already running, skipped...");
				return;
			}

			logger.info(JOB_NAME + " start...");
			setCurrentlyRunning(true);
			try {
				SOZManager sozManager = new SOZManager(entityManagerFactory);
				if (sozManager != null) {
					// These properties are read on every run and fall back to the given defaults
					// when not set.
					String userId = ApplicationProperties.getSystemProperty("scheduler.task.userId", "1510");
					String userName = ApplicationProperties.getSystemProperty("scheduler.task.userName", "admin");
					String userDesignation = ApplicationProperties.getSystemProperty("scheduler.task.userDesignation", "Администратор");
					String arm = ApplicationProperties.getSystemProperty("scheduler.task.arm", "UIB");
					UcSession session = new UcSession(userId, userName, userDesignation);
					session.setArm(arm);	
					SOZRequest request = new SOZRequest();
					Class<?>[] sozRequestClass = new Class<?>[] { request.getClass() };
					// The lookup needs a public method taking exactly the request's runtime class;
					// a missing one raises NoSuchMethodException, which is logged below.
					Method remoteMethod = sozManager.getClass().getMethod("performDataController", sozRequestClass);
					Object[] params = null;
					// These attributes tell performDataController which controller and method to
					// run, what its first parameter is, and whether it runs in a transaction.
					request.setAttribute("controller", "Notification");
					request.setAttribute("methodName", "processEMailNotificationItems");
					request.setAttribute("methodParam_1", session);
					request.setAttribute("controllerTransaction", Boolean.TRUE);					
					params = new Object[] { request };
					// If this first call throws, the exception skips the deadline preparation
					// below for this tick.
					remoteMethod.invoke(sozManager, params);
					//Подготовка уведомлений о сроках запросов по инцидентам
					request.setAttribute("controller", "sopkaGeneral");
					// The same request is reused: controller, method name and transaction flag are
					// overwritten, while methodParam_1 still holds the session set above.
					request.setAttribute("methodName", "prepareIncidentRequestDeadlineNotifications");
					request.setAttribute("controllerTransaction", Boolean.FALSE);					
					params = new Object[] { request };
					// A failure here is logged like the first call's; the queue processing above
					// has already finished by then.
					remoteMethod.invoke(sozManager, params);					
				}				
			} catch (Exception exc) {
				logger.error(JOB_NAME + " error!", exc);
				// The finally block still runs after this return, clearing the in-progress flag.
				return;
			} finally {
				setCurrentlyRunning(false);
				logger.info(JOB_NAME + " end...");
			}			
		}
	}
}
