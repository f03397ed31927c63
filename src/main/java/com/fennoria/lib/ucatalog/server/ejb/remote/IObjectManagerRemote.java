/*
 * Repeats the IObjectManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.remote;

import com.fennoria.lib.ucatalog.server.ejb.IObjectManager;

public interface IObjectManagerRemote extends IObjectManager{
	
}
