/*
 * Builds and controls the list of generic ScheduledJob instances from configuration. The first
 * initialize call turns each "job_<name>" property into a job by instantiating the named class and
 * giving it its name, its "jobParam_<name>" value and the entity manager factory. After that,
 * start and stop switch every created job on or off together.
 */
package com.fennoria.soz.server.utils.scheduler;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;

/**
 * Менеджер задач
 * 
 */
public class SchedulerManager
{
	/** логгер */
	private static final Logger logger = Logger.getLogger(SchedulerManager.class);
	/** задача */
	private static volatile SchedulerManager task;
	/** список запланированных заданий */
	private static final List<ScheduledJob> schedulers = new ArrayList<ScheduledJob>();
	/** флаг работы */
	private boolean isRunning;
	
	/**
	 * Инициализация и получение объекта задачи
	 * 
	 * @param entityManagerFactory
	 * 			фабрика менеджеров сущностей
	 * @return
	 * 			объект задачи
	 */
	public static SchedulerManager initialize(EntityManagerFactory entityManagerFactory)
	{
		// Double-checked locking on the volatile field runs the property scan only once; later
		// calls return the same manager and ignore the factory they pass.
		if (task == null)
		{
			synchronized (SchedulerManager.class)
			{
				if (task == null)
				{
					task = new SchedulerManager();
					String jobPrefix = "job_";
					// Jobs are created in whatever order this property map yields its entries, and
					// start and stop keep that order.
					for (Map.Entry<Object, Object> e : ApplicationProperties.getSystemProperties().entrySet())
					{
						if (!e.getKey().toString().startsWith(jobPrefix))
						{
							continue;
						}
						// For example, the property job_loadIds=LoadSopkaIncidentExternalIdsJob
						// gives the job name "loadIds" and the parameter from jobParam_loadIds.
						String jobName = e.getKey().toString().substring(jobPrefix.length());
						String className = e.getValue().toString();
						String jobParam = ApplicationProperties.getSystemProperty("jobParam_" + jobName);
						try
						{
							// The class needs a public no-argument constructor and must extend
							// ScheduledJob; otherwise the exception is caught below and only this
							// job is skipped.
							ScheduledJob job = (ScheduledJob)Class.forName(className).newInstance();
							// The name is set before the parameter because a subclass's
							// setJobParam can use getJobName, as LoadSopkaIncidentExternalIdsJob
							// does in its error message.
							job.setJobName(jobName);
							job.setJobParam(jobParam);
							job.setEntityManagerFactory(entityManagerFactory);
							schedulers.add(job);
							logger.info("***** created job: " + jobName);
						}
						catch (Exception ex)
						{
							logger.error("***** cannot create job: " + jobName + ", className: " + className, ex);
						}
					}
				}
			}
		}
		return task;
	}
	
	/**
     * Запуск запланированных заданий
     */
    public void start()
    {
        // isRunning belongs to the single manager instance, so a repeated start does not schedule
        // every job a second time.
        if (!isRunning)
        {
        	isRunning = true;
        	if ((schedulers != null) && !schedulers.isEmpty())
        	{
        		for (ScheduledJob job : schedulers)
        		{
        			logger.info("***** start processing job: " + job.getJobName());
        			// Each job creates its own daemon Timer, so jobs run on separate threads and a
        			// slow job does not delay the others.
        			job.start();
        		}
        	}
        }
    }

    /**
     * Остановка запланированных заданий
     */
    public void stop()
    {
        // Only a running manager stops its jobs, so stop before start, or stop twice, does
        // nothing.
        if (isRunning)
        {
        	isRunning = false;
        	if ((schedulers != null) && !schedulers.isEmpty())
        	{
        		for (ScheduledJob job : schedulers)
        		{
        			logger.info("***** stop processing job: " + job.getJobName());
        			// Each job cancels itself and its own Timer; a later start gives every job a
        			// new Timer and a new scheduled task.
        			job.stop();
        		}
        	}
        }
    }
}
