package com.fennoria.soz.server.utils.scheduler;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.server.ejb.SessionManager;

import java.util.Timer;
import java.util.TimerTask;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;

/**
 * Задача удаления неактивных сессий
 * 
 * 
 */
public class DeleteInactiveSessionsScheduledTask {
	/** фабрика менеджеров сущностей */
	private EntityManagerFactory entityManagerFactory;
	/** логгер */
	private static final Logger logger = Logger.getLogger(DeleteInactiveSessionsScheduledTask.class);
	/** начальная задержка */
	private static final long JOB_START_DELAY = Long.parseLong(ApplicationProperties.getSystemProperty("deleteInactiveSessions.job.start.delay", "36000"));
	/** период повторения */
	private static final long JOB_PERIOD = Long.parseLong(ApplicationProperties.getSystemProperty("deleteInactiveSessions.job.period", "30000"));	
	/** имя задачи */
	private static final String JOB_NAME = "deleteInactiveSessions";
	/** объект задачи */
	private static volatile DeleteInactiveSessionsScheduledTask timerSingleton;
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
	private DeleteInactiveSessionsScheduledTask(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * Инициализация и получение объекта задачи
	 * 
	 * @param entityManagerFactory
	 *            фабрика менеджеров сущностей
	 * @return объект задачи
	 */
	public static DeleteInactiveSessionsScheduledTask initialize(EntityManagerFactory entityManagerFactory) {
		if (timerSingleton == null) {
			synchronized (DeleteInactiveSessionsScheduledTask.class) {
				if (timerSingleton == null) {
					timerSingleton = new DeleteInactiveSessionsScheduledTask(entityManagerFactory);
					// This object is never scheduled itself. It only carries start() and stop(),
					// which schedule a separate instance.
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
		// Calling start() while already started, or stop() while stopped, does nothing, so only
		// one Timer exists at a time.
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
		DeleteInactiveSessionsScheduledTask.isCurrentlyRunning = isCurrentlyRunning;
	}	
	
	/**
	 * Задача удаления неактивных сессий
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
			// A cancelled TimerTask or Timer cannot be reused, so every start creates new ones.
			timerTask = new TimerTaskJob();
			timer = new Timer(true);
			// With the defaults, the daemon timer first runs after 36000 ms (36 s) and then every
			// 30000 ms (30 s), counted from the start of each run.
			timer.schedule(timerTask, JOB_START_DELAY, JOB_PERIOD);
		}

		/**
		 * Остановка задачи
		 */
		void stop() {
			// A run already in progress is not interrupted and may still be running after stop().
			timerTask.cancel();
			timer.cancel();
		}

		/**
		 * Выполнение задачи
		 */
		private void doTask() {
			// The static flag skips a run while an earlier one, possibly on an old timer thread,
			// has not finished.
			if (isCurrentlyRunning()) {				
				logger.info(JOB_NAME + " is already running, skipped...");
				return;
			}

			logger.info(JOB_NAME + " start...");
			setCurrentlyRunning(true);
			EntityManager entityManager = null;
			try {
				// Each run gets a new entity manager from the factory.
				entityManager = entityManagerFactory.createEntityManager();
				SessionManager sessionManager = new SessionManager(entityManager);
				// 24 * 60 = 1440, the number of minutes in a day.
				sessionManager.deleteInactiveSessionsData(24 * 60);				
			} catch (Exception exc) {
				logger.error(JOB_NAME + " error!", exc);
				return;
			} finally {
				if (entityManager != null) {
					entityManager.close();
				}
				// The flag is cleared in finally, so a failed run does not block later runs.
				setCurrentlyRunning(false);
				logger.info(JOB_NAME + " end...");
			}			
		}
	}
}
