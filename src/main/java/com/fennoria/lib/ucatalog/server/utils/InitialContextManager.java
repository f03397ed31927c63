/*
 * Keeps one JNDI InitialContext that all callers share, creates it on first use, looks names up
 * through it, and rebuilds it after a failed lookup.
 */
package com.fennoria.lib.ucatalog.server.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class InitialContextManager {

	// ______________________________________________________________________
	private static javax.naming.InitialContext context = null;

	// ______________________________________________________________________
	public static javax.naming.InitialContext getInitialContext() throws UCatalogException {

		// Naming errors surface as the catalogue's database-access exception.
		if(context==null)
			try {
				context = new javax.naming.InitialContext();
			}catch(NamingException nexc) {
				throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,nexc);
			}

		return context;
	}

	// ______________________________________________________________________
	/**
	 * Looks up the given name, recreating the initial context and retrying up to three times on failure.
	 */
	public static Object lookup(String remoteName) throws UCatalogException {
		Object object = null;
		int attemptNumber = 0;

		// Each failure checks the count before rebuilding. With a limit of 2 the name is looked up
		// three times: failures at counts 0 and 1 rebuild the context, and the third failure
		// throws.
		while(true) {
			try {

				object = getInitialContext().lookup(remoteName);
				break;

			} catch (NamingException nexc) {

				if(attemptNumber>=Constants.INITIAL_CONTEXT_LOOKUP_ATTEMPTS){
					throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,nexc);
				}

				try {
					context = new javax.naming.InitialContext();
					attemptNumber += 1;
				}catch(NamingException nexc2) {
					// A failure to rebuild the context ends the retries at once.
					throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,nexc2);
				}

			}
		}
		return object;
	} // End of lookup
}
