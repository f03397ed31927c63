package com.fennoria.soz.server.utils.scheduler;

import java.util.Timer;
import java.util.TimerTask;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;

/**
 * Запланированная задача
 * 
 */
public abstract class ScheduledJob extends TimerTask
{
	/** логгер */
	private static final Logger logger = Logger.getLogger(SchedulerManager.class);
	/** фабрика менеджеров сущностей */
	private EntityManagerFactory entityManagerFactory;
	/** флаг работы задачи */
	private boolean isCurrentlyRunning;
	/** таймер */
	private volatile Timer timer;
	/** имя задачи */
	private String jobName;
	/** параметры */
	private String jobParam;

	@Override
	public void run()
	{
		doTask();
	}

	/**
	 * Запуск задачи
	 */
	void start()
	{
		timer = new Timer(true);
		// Timer rejects a task that was already scheduled or cancelled, so every start schedules
		// a new task that runs this job.
		timer.schedule(new TimerTask() { @Override public void run() { ScheduledJob.this.run(); } }, getJobDelay(), getJobPeriod());
	}

	/**
	 * Остановка задачи
	 */
	void stop()
	{
		// Cancelling does not interrupt a run already in progress.
		cancel();
		timer.cancel();
	}

	/**
	 * Получение имени задачи
	 * 
	 * @return имя задачи
	 */
	protected String getJobName()
	{
		return jobName;
	}

	/**
	 * Установка имени задачи
	 * 
	 * @param jobName
	 *            имя задачи
	 */
	protected void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	/**
	 * Получение параметров задачи
	 * 
	 * @return параметры задачи
	 */
	protected String getJobParam()
	{
		return jobParam;
	}

	/**
	 * Установка параметров задачи
	 * 
	 * @param jobParam
	 *            параметры задачи
	 */
	protected void setJobParam(String jobParam)
	{
		this.jobParam = jobParam;
	}

	/**
	 * Получение фабрики менеджеров сущностей
	 * 
	 * @return фабрика менеджеров сущностей
	 */
	protected EntityManagerFactory getEntityManagerFactory()
	{
		return entityManagerFactory;
	}

	/**
	 * Установка фабрики менеджеров сущностей
	 * 
	 * @param entityManagerFactory
	 *            фабрика менеджеров сущностей
	 */
	protected void setEntityManagerFactory(EntityManagerFactory entityManagerFactory)
	{
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * Получение начальной задержки в мс
	 * 
	 * @return начальная задержка
	 */
	protected long getJobDelay()
	{
		// The value is read from JVM system properties, not ApplicationProperties. For example,
		// the job "loadIds" uses jobDelay_loadIds, defaulting to 60000 ms (1 min). A non-numeric
		// value makes start() throw NumberFormatException.
		return Long.parseLong(System.getProperty("jobDelay_" + getJobName(), "60000"));
	}

	/**
	 * Получение периода повтора задачи в мс
	 * 
	 * @return период повтора задачи
	 */
	protected long getJobPeriod()
	{
		// For example, jobPeriod_loadIds, defaulting to 120000 ms (2 min). The period is counted
		// from the start of each run.
		return Long.parseLong(System.getProperty("jobPeriod_" + getJobName(), "120000"));
	}

	/**
	 * Запуск бизнес-логики
	 * 
	 * @throws Exception
	 *             ошибка выполнения
	 */
	protected void perform() throws Exception
	{
		EntityManager entityManager = null;
		boolean completed = false;
		try
		{
			entityManager = getEntityManagerFactory().createEntityManager();
			entityManager.getTransaction().begin();
			// Exceptions from the subclass, or from a null factory, are logged here and not
			// rethrown to doTask().
			perform(entityManager);
			completed = true;
		}
		catch (Exception ex)
		{
			logger.error(getJobName() + " error while executing", ex);
		}
		finally
		{
			if (entityManager != null)
			{
				try
				{
					// Commit only after perform(entityManager) succeeded, otherwise roll back. A
					// commit failure is only logged.
					if (completed)
					{
						entityManager.getTransaction().commit();
					}
					else if (entityManager.getTransaction().isActive())
					{
						entityManager.getTransaction().rollback();
					}
				}
				catch (Exception ex)
				{
					logger.error(getJobName() + " error while transaction commit", ex);
				}
				finally
				{
					entityManager.close();
				}
			}
		}
	}

	/**
	 * Запуск бизнес-логики (нужно реализовать в дочерних классах)
	 * 
	 * @param entityManager
	 *            менеджер сущностей
	 * @throws Exception
	 *             ошибка выполнения
	 */
	protected abstract void perform(EntityManager entityManager) throws Exception;

	/**
	 * Выполнение задачи
	 */
	private void doTask()
	{
		// This skips a run while the previous run of this instance has not finished.
		if (isCurrentlyRunning)
		{
			logger.info(getJobName() + " is already running, skipped...");
			return;
		}
		logger.info(getJobName() + " start...");
		isCurrentlyRunning = true;
		long operationTime = System.currentTimeMillis();
		try
		{
			perform();
		}
		catch (Exception exc)
		{
			logger.error(getJobName() + " error!", exc);
		}
		finally
		{
			isCurrentlyRunning = false;
			// Elapsed time is in milliseconds.
			logger.info(getJobName() + " end, time: " + (System.currentTimeMillis() - operationTime));
		}
	}
}
