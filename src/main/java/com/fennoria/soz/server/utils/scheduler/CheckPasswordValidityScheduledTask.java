/*
 * Schedules a periodic password validity check: initialize builds one shared instance and a
 * controlling TimerTaskJob, and start and stop use a static running flag to create or cancel a
 * daemon Timer. On each tick doTask builds a SOZManager from the stored factory and a session from
 * the scheduler.task.* properties. It then fills a SOZRequest that names the User controller and
 * its checkPasswordValidity method, and calls performDataController on it through reflection. A
 * static in-progress flag makes a tick skip its work while an earlier run is still marked active.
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
 * Проверка срока действия паролей
 *
 */
public class CheckPasswordValidityScheduledTask {
	/** фабрика менеджеров сущностей */
	private EntityManagerFactory entityManagerFactory;
	/** логгер */
	private static final Logger logger = Logger.getLogger(CheckPasswordValidityScheduledTask.class);
	/** начальная задержка */
	private static final long JOB_START_DELAY = Long.parseLong(ApplicationProperties.getSystemProperty("checkPasswordValidity.job.start.delay", "3600000"));
	/** период повторения */
	private static final long JOB_PERIOD = Long.parseLong(ApplicationProperties.getSystemProperty("checkPasswordValidity.job.period", "21600000"));	
	/** имя задачи */
	private static final String JOB_NAME = "checkPasswordValidity";
	/** объект задачи */
	private static volatile CheckPasswordValidityScheduledTask timerSingleton;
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
	private CheckPasswordValidityScheduledTask(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * Инициализация и получение объекта задачи
	 * 
	 * @param entityManagerFactory
	 *            фабрика менеджеров сущностей
	 * @return объект задачи
	 */
	public static CheckPasswordValidityScheduledTask initialize(EntityManagerFactory entityManagerFactory) {
		// Double-checked locking: the volatile field lets this unlocked check see a fully built
		// instance, and the second check under the class lock keeps two threads from both creating
		// one. Only the first caller's factory is kept; later calls return the same instance and
		// ignore their argument.
		if (timerSingleton == null) {
			synchronized (CheckPasswordValidityScheduledTask.class) {
				if (timerSingleton == null) {
					timerSingleton = new CheckPasswordValidityScheduledTask(entityManagerFactory);
					// This object is never handed to the Timer; it only receives start and stop,
					// which schedule a separate TimerTaskJob instance.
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
		// A second start without a stop in between does nothing, so at most one Timer is created
		// per running period.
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
		CheckPasswordValidityScheduledTask.isCurrentlyRunning = isCurrentlyRunning;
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
			// A new task and a new Timer are made on every start because a Timer rejects a task
			// that was already scheduled or cancelled, so start works again after stop. The daemon
			// Timer does not keep the JVM alive. With the defaults the first run comes 3600000 ms
			// (one hour) after start, then every 21600000 ms (six hours).
			timerTask = new TimerTaskJob();
			timer = new Timer(true);
			timer.schedule(timerTask, JOB_START_DELAY, JOB_PERIOD);
		}

		/**
		 * Остановка задачи
		 */
		void stop() {
			// Cancelling the Timer drops its queued runs, but a run already executing is not
			// interrupted and finishes normally.
			timerTask.cancel();
			timer.cancel();
		}

		/**
		 * Выполнение задачи
		 */
		private void doTask() {
			// A skipped run returns before touching the flag, so the earlier run remains the one
			// that clears it.
			if (isCurrentlyRunning()) {				
				logger.info(JOB_NAME + " is already running, skipped...");
				return;
			}

			logger.info(JOB_NAME + " start...");
			setCurrentlyRunning(true);
			try {
				SOZManager sozManager = new SOZManager(entityManagerFactory);
				if (sozManager != null) {
					// Each property is read on every run and falls back to the shown default when
					// it is not set.
					String userId = ApplicationProperties.getSystemProperty("scheduler.task.userId", "1510");
					String userName = ApplicationProperties.getSystemProperty("scheduler.task.userName", "admin");
					String userDesignation = ApplicationProperties.getSystemProperty("scheduler.task.userDesignation", "Администратор");
					String arm = ApplicationProperties.getSystemProperty("scheduler.task.arm", "UIB");
					UcSession session = new UcSession(userId, userName, userDesignation);
					session.setArm(arm);	
					SOZRequest request = new SOZRequest();
					Class<?>[] sozRequestClass = new Class<?>[] { request.getClass() };
					// getMethod needs a public performDataController whose only parameter type is
					// exactly the request's runtime class; otherwise NoSuchMethodException reaches
					// the catch below and is logged.
					Method remoteMethod = sozManager.getClass().getMethod("performDataController", sozRequestClass);
					// These attributes are what performDataController receives: the controller and
					// method to run, the session as the first method parameter, and a true
					// transaction flag.
					request.setAttribute("controller", "User");
					request.setAttribute("methodName", "checkPasswordValidity");
					request.setAttribute("methodParam_1", session);
					request.setAttribute("controllerTransaction", Boolean.TRUE);					
					Object[] params = new Object[] { request };
					// An exception thrown inside performDataController arrives wrapped in
					// InvocationTargetException and is logged by the catch below.
					remoteMethod.invoke(sozManager, params);
				}				
			} catch (Exception exc) {
				logger.error(JOB_NAME + " error!", exc);
				// Returning here still runs the finally block, so the in-progress flag is cleared
				// after a failure too.
				return;
			} finally {
				setCurrentlyRunning(false);
				logger.info(JOB_NAME + " end...");
			}			
		}
	}
}
