/*
 * Repeats the IRelationManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.remote;

import com.fennoria.lib.ucatalog.server.ejb.IRelationManager;

public interface IRelationManagerRemote extends IRelationManager{

}
