/*
 * Repeats the ISequenceManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.local;

import com.fennoria.lib.ucatalog.server.ejb.ISequenceManager;

public interface ISequenceManagerLocal extends ISequenceManager{

}
