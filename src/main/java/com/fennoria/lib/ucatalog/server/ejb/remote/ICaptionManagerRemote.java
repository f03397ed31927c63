/*
 * Repeats the ICaptionManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.remote;

import com.fennoria.lib.ucatalog.server.ejb.ICaptionManager;

public interface ICaptionManagerRemote extends ICaptionManager{
	
}
