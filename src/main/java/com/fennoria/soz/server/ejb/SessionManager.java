/*
 * Keeps per-session state in SessionData rows through the supplied EntityManager, and removes
 * expired rows through a direct JDBC connection. getSessionData loads or creates the row,
 * refreshes its last check date and returns the deserialized session object. saveSessionData
 * writes a changed object back. inactivateSession clears the active flag, so the next
 * getSessionData drops the row. deleteInactiveSessionsData purges rows, and their tempfile rows,
 * whose last check date is older than a timeout.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.persistence.SessionData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class SessionManager implements ISessionManager {

	/**
	 * The caller supplies this manager; this class never creates, commits or closes it, so
	 * transaction boundaries belong to the caller.
	 */
	EntityManager entityManager;

	public SessionManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	private static Logger generalLogger = Logger.getLogger(SessionManager.class);

	/**
	 * With createIfNull false, a missing or inactive row raises ERROR_SESSION_IS_EXPIRED; with it
	 * true, either case yields a fresh active row. The new row has a null data column, so the
	 * returned SOZSessionData is empty.
	 */
	public SOZSessionData getSessionData(String sessionId, boolean createIfNull) throws SOZException {
		generalLogger.info("SessionManager >> getSessionData --> sessionId: " + sessionId + ", createIfNull: " + createIfNull);

		SessionData sessionData = entityManager.find(SessionData.class, sessionId);

		// Если сессия не активна, удаляем её
		if (sessionData != null && !sessionData.getActive()) {
			entityManager.remove(sessionData);
			sessionData = null;
		}

		if (sessionData == null) {
			if (!createIfNull)
				// Если не разрешено создавать новую сессию -> ошибка
				throw new SOZException(Constants.ERROR_SESSION_IS_EXPIRED,
						"Сессия пользователя в данном АРМ устарела, необходимо выполнить задачу сначала", true);

			// Если сессии нет или она удалена, создаем её
			sessionData = new SessionData();
			sessionData.setActive(true);
			sessionData.setId(sessionId);
			sessionData.setLoginDate(new Date());
			sessionData.setLastCheckDate(sessionData.getLoginDate());
			entityManager.persist(sessionData);
		} else {
			if (!sessionData.getActive())
				// Если сессия неактивна -> ошибка
				throw new SOZException(Constants.ERROR_SESSION_IS_EXPIRED,
						"Сессия пользователя в данном АРМ устарела, необходимо выполнить задачу сначала", true);

			// Если сессия была и она активна, сохраним дату посещения
			sessionData.setLastCheckDate(new Date());
		}

		return sessionData.getSessionData();
	}

	/**
	 * Expects the row to exist, as getSessionData leaves it; storing the object marks it current
	 * so SessionData.getData serializes it when the row is written.
	 */
	public void saveSessionData(String sessionId, SOZSessionData sozSessionData) throws SOZException {
		SessionData sessionData = entityManager.find(SessionData.class, sessionId);
		sessionData.setSessionData(sozSessionData);
		sessionData.setLastCheckDate(new Date());
		entityManager.persist(sessionData);
	}

	public void deleteInactiveSessionsData(int timeOutMinutes) throws SOZException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");

			connection = dataSource.getConnection();

    		GregorianCalendar calendar = new GregorianCalendar();
    		// Cutoff is now minus the timeout: with timeOutMinutes 30 at 12:00 the cutoff is
    		// 11:30, and rows last checked before 11:30 are deleted.
    		calendar.add(Calendar.MINUTE, -1 * timeOutMinutes);

			// Сначала чистим файлы, прикрепленные к сессии
			preparedStatement = connection
					.prepareStatement(SQLBuilder
							.prepareQuery("delete from tempfile a where a.sessiondataid in (select sessiondataid from sessiondata where lastcheckdate < ?) or not exists (select sessiondataid from sessiondata where a.sessiondataid = sessiondataid)"));
			// Besides files of expired sessions, this also removes tempfile rows whose session row
			// no longer exists at all.
			preparedStatement.setTimestamp(1, new Timestamp(calendar.getTimeInMillis()));
			preparedStatement.executeUpdate();

			preparedStatement.close();

			// Затем чистим сами сессии
			preparedStatement = connection
					.prepareStatement(SQLBuilder.prepareQuery("delete from sessiondata where lastcheckdate < ?"));
			preparedStatement.setTimestamp(1, new Timestamp(calendar.getTimeInMillis()));
			// Если перед этим не очистить сессию от приложенных файлов, то
			// возникнет нарушение целостности
			preparedStatement.executeUpdate();

		} catch (Exception exc) {
			// Any failure, including the JNDI lookup, is wrapped as ERROR_DATABASE_ACCESS; the
			// finally block still closes whatever was opened.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Errors from close are swallowed, so they never replace an exception already thrown
			// from the try block.
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException sqlexc) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (SQLException sqlexc) {
				}
		}
	}

	public void inactivateSession(String sessionId) throws SOZException {
		try {
			generalLogger.info("SessionManager >> inactivateSession --> sessionId: " + sessionId);

			SessionData sessionData = entityManager.find(SessionData.class, sessionId);
			// Any exception here, including the NullPointerException when no row matches the id,
			// is logged as a warning and not rethrown.
			sessionData.setActive(false);
			entityManager.persist(sessionData);

			generalLogger.info("SessionManager >> inactivateSession --> is inactivated");
		} catch (Exception exc) {
			generalLogger.warn("Session " + sessionId + " is not found");
		}
	}

}
