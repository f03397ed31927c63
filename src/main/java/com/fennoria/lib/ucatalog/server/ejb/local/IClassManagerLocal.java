/*
 * Repeats the IClassManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.local;

import com.fennoria.lib.ucatalog.server.ejb.IClassManager;

public interface IClassManagerLocal extends IClassManager{
	
}
