/*
 * A ScheduledJob that has the Sopka controller load incident external ids. Before the job starts,
 * its parameter string is parsed into the user session the controller runs with, and a bad
 * parameter stops the job from being created.
 */
package com.fennoria.soz.server.utils.scheduler;

import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.uib.server.controller.sopka.SopkaController;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Загрузка external_id заявок
 * 
 * 
 */
public class LoadSopkaIncidentExternalIdsJob extends ScheduledJob
{
	/** логгер */
	private static final Logger logger = Logger.getLogger(SchedulerManager.class);
	/** сессия пользователя */
	private SOZSessionData sessionData = new SOZSessionData();

	@Override
	protected void setJobParam(String jobParam)
	{
		try
		{
			UcSession session = null;
			// StringUtils.split treats runs of adjacent separators as one and returns null for a
			// null input. For example, "u1||name|role" gives three parts. Any parts after the
			// third are ignored.
			String[] sessionDetails = StringUtils.split(jobParam, "|");
			// A null or short parameter throws on this indexing. The empty catch swallows that,
			// and the check below reports it instead.
			session = new UcSession(sessionDetails[0], sessionDetails[1], sessionDetails[2]);
			sessionData.setUcSession(session);
		}
		catch (Exception e)
		{
		}
		// The RuntimeException reaches SchedulerManager.initialize, which logs it and leaves this
		// job out of the list. The job name is already set by then, so it shows in the message.
		if (sessionData.getUcSession() == null)
		{
			String error = "sjp -> a: " + getJobName() + ", " + jobParam;
			logger.error(error);
			throw new RuntimeException(error);
		}
	}

	@Override
	protected void perform(EntityManager entityManager) throws Exception
	{
		// The entity manager comes from ScheduledJob.perform, which has already begun its
		// transaction and commits it only if this method returns normally.
		SopkaController sopkaController = new SopkaController();
		sopkaController.setEntityManager(entityManager);
		sopkaController.loadSopkaIncidentExternalIds(sessionData);
	}
}
