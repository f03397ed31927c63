/*
 * Repeats the IObjectManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.local;

import com.fennoria.lib.ucatalog.server.ejb.IObjectManager;

public interface IObjectManagerLocal extends IObjectManager{
	
}
