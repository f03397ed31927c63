/*
 * Repeats the IValueTypeManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.remote;

import com.fennoria.lib.ucatalog.server.ejb.IValueTypeManager;

public interface IValueTypeManagerRemote extends IValueTypeManager{

}
