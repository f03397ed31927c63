/*
 * Declares reading system settings as a whole or by key, saving a settings map under a key, and
 * checking an entity manager against the settings.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.utils.SOZException;

import java.util.Map;

import javax.persistence.EntityManager;

public interface ISystemSettingsManager {

	public Map<String, String> getSystemSettings() throws SOZException;
	
	public String getSystemSetting(String key) throws SOZException;
	
	public void saveSystemSettings(String key, Map<String, String> systemSettings) throws SOZException;
	
	public boolean entityManagerOutOfDate(EntityManager entityManager);
	
}
