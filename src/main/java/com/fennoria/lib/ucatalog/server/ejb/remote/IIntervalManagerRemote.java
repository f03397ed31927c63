/*
 * Repeats the IIntervalManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.remote;

import com.fennoria.lib.ucatalog.server.ejb.IIntervalManager;

public interface IIntervalManagerRemote extends IIntervalManager{

}
