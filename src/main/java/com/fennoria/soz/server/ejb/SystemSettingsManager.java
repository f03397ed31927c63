package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.persistence.SystemSetting;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each method uses the injected EntityManager when it is set. When the field is null, the method
 * builds its own from the JNDI "entityManagerFactory", opens a transaction and commits it (or rolls
 * it back when marked rollback-only) and closes the manager on the way out.
 */
public class SystemSettingsManager implements ISystemSettingsManager {

	EntityManager entityManager;

	private static Logger generalLogger = Logger.getLogger(SystemSettingsManager.class);

	public SystemSettingsManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * Возвращает системные настройки 
	 * 
	 * @return Структура, содержащая пары имя настройки - значение
	 * @throws SOZException
	 */
	public Map<String, String> getSystemSettings() throws SOZException {
		boolean ownTransaction = (entityManager == null);

		if (ownTransaction)
			try {
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager
						.lookup("entityManagerFactory");
				entityManager = entityManagerFactory.createEntityManager();
				entityManager.getTransaction().begin();
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			}

		try {
			Map<String, String> systemSettingsMap = new HashMap<String, String>();
			generalLogger.info("SystemSettingsManager >> getSystemSettings");

			Query query = entityManager.createQuery("select s from SystemSetting s");
			@SuppressWarnings("unchecked")
			List<SystemSetting> systemSettings = query.getResultList();
			// An empty table gives an empty map, not null.
			if (systemSettings != null && systemSettings.size() > 0)
				for (SystemSetting systemSetting : systemSettings)
					systemSettingsMap.put(systemSetting.getName(), systemSetting.getValue());

			return systemSettingsMap;
		} finally {
			// Runs even after an exception.
			if (ownTransaction)
				endOwnTransaction();
		}

	}

	/** 
	 * Возвращает значение конкретной системной настройки
	 * 
	 * @param settingName имя настройки
	 * @return значение настройки
	 * @throws SOZException
	 */
	public String getSystemSetting(String settingName) throws SOZException {
		boolean ownTransaction = (entityManager == null);

		if (ownTransaction)
			try {
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager
						.lookup("entityManagerFactory");
				entityManager = entityManagerFactory.createEntityManager();
				entityManager.getTransaction().begin();
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			}

		try {
			SystemSetting systemSetting = entityManager.find(SystemSetting.class, settingName);
			// An unknown setting name gives null.
			return systemSetting != null ? systemSetting.getValue() : null;
		} finally {
			if (ownTransaction)
				endOwnTransaction();
		}

	}

	/** 
	 * Сохраняет системные настройки
	 * 
	 * @param userName имя пользователя, изменившего настройки
	 * @param settings список настроек на сохранение
	 * @throws SOZException
	 */
	public void saveSystemSettings(String userName, Map<String, String> settings) throws SOZException {
		boolean ownTransaction = (entityManager == null);

		if (ownTransaction)
			try {
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager
						.lookup("entityManagerFactory");
				entityManager = entityManagerFactory.createEntityManager();
				entityManager.getTransaction().begin();
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			}

		try {
			for (Map.Entry<String, String> settingsEntry : settings.entrySet())
				saveSystemSetting(userName, settingsEntry.getKey(), settingsEntry.getValue());
		} catch (Exception exc) {
			exc.printStackTrace();
			if (ownTransaction)
				entityManager.getTransaction().setRollbackOnly();
			if (exc instanceof RuntimeException)
				throw (RuntimeException) exc;
			throw (SOZException) exc;
		} finally {
			if (ownTransaction)
				endOwnTransaction();
		}

	}
	
	
	/**
	 * Ends a method's own transaction: commits it, or rolls it back when marked rollback-only.
	 * The manager is then closed and the field cleared so the next call builds a new manager
	 * instead of reusing this one.
	 */
	private void endOwnTransaction() {
		try {
			if (entityManager.getTransaction().getRollbackOnly())
				entityManager.getTransaction().rollback();
			else
				entityManager.getTransaction().commit();
		} finally {
			entityManager.close();
			entityManager = null;
		}
	}

	/**
	 * Сохранения системной настройки
	 * 
	 * @param userName имя пользователя, изменившего настройку
	 * @param settingName имя настройки
	 * @param settingValue значение настройки
	 * @throws SOZException
	 */
	private void saveSystemSetting(String userName, String settingName, String settingValue) throws SOZException {
		SystemSetting systemSetting = entityManager.find(SystemSetting.class, settingName);
		boolean save = true;

		// StringUtils.equals treats two nulls as equal. An unchanged value, null included,
		// therefore leaves the update user and date untouched.
		if (systemSetting == null)
			systemSetting = new SystemSetting(settingName, settingValue);
		else
			if (StringUtils.equals(settingValue, systemSetting.getValue()))
				save = false;
			else
				systemSetting.setValue(settingValue);

		// Если хоть что-то изменилось -> сохраняем с обновлением
		if (save) {
			systemSetting.setUpdateUserName(userName);
			systemSetting.setUpdateDate(new Date());
			entityManager.persist(systemSetting);
		}
	}
	
	/**
	 * Проверяем то, что текущий транзакционный EntityManager отличается от нашего локального
	 * @param entityManager текущий транзакционный EntityManager
	 * @return true, если локальный EntityManager отличается от текущего транзакционного
	 */
	public boolean entityManagerOutOfDate(EntityManager entityManager) {
		// Returns true when exactly one manager is null, or when both are set and not equal. Both
		// null counts as up to date.
		return (this.entityManager != null && entityManager == null) || (this.entityManager == null && entityManager != null) 
				|| (this.entityManager != null && entityManager != null && !this.entityManager.equals(entityManager));
	}

}
