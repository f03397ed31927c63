/*
 * Repeats the IRelationManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.local;

import com.fennoria.lib.ucatalog.server.ejb.IRelationManager;

public interface IRelationManagerLocal extends IRelationManager{

}
