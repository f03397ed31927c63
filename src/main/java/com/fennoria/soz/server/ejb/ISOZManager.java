/*
 * Declares the dispatcher entry points: running a UI controller for a request, invoking a data
 * controller method by reflection, and fetching session data by session id and user name,
 * optionally with a temp flag.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.SOZSessionData;

public interface ISOZManager {

	SOZResponse perform(SOZRequest request) throws SOZException;

	Object performDataController(SOZRequest request) throws SOZException;

	SOZSessionData obtainSessionData(String sessionId, String userName,
			boolean createNewSessionAllowed) throws SOZException;

	SOZSessionData obtainSessionData(String sessionId, String userName,
			boolean createNewSessionAllowed, boolean temp)
			throws SOZException;

}
