package com.fennoria.uib.server.controller;

import com.fennoria.soz.server.controller.ADataController;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * System controller object
 */
public class SystemController extends ADataController {

	private static Logger logger = Logger.getLogger(SystemController.class);

	/**
	 * Получение системных настроек 
	 * 
	 * @return Мар с настройками
	 */
	public Map<String, String> getSystemSettings() {
		return getSystemSettingsManager().getSystemSettings();
	}

	/**
	 * Сохранение системных настроек в БД
	 *
	 * @param userName Логин изменяющего пользователя
	 * @param systemSettings Мар с настройками
	 */
	public void saveSystemSettings(String userName, Map<String, String> systemSettings) {
		// Settings are persisted first and then copied into JVM system properties so they take
		// effect in this process. A failure while copying leaves the stored values already saved.
		getSystemSettingsManager().saveSystemSettings(userName, systemSettings);

		//Изменяются системные настройки (! возможно, нужно регистрировать обработчик для изменений таблицы с настройками).
		for (Map.Entry<String, String> systemSettingsEntry : systemSettings.entrySet() )
			System.setProperty(systemSettingsEntry.getKey(), systemSettingsEntry.getValue());
	}

	/**
	 * @inheritedDoc
	 */
	protected String getClassName() {
		// Returns null because this controller is bound to no object class.
		return null;
	}
}
