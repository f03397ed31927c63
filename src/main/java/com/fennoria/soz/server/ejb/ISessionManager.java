/*
 * Declares reading, saving and inactivating stored session data by session id, plus a cleanup call
 * that takes a number of inactive days.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZSessionData;

public interface ISessionManager {

	SOZSessionData getSessionData(String sessionId,
			boolean createNewSessionAllowed) throws SOZException;

	void inactivateSession(String sessionId) throws SOZException;

	void saveSessionData(String sessionId, SOZSessionData sessionDataBean)
			throws SOZException;

	void deleteInactiveSessionsData(int inactiveDays) throws SOZException;
}
