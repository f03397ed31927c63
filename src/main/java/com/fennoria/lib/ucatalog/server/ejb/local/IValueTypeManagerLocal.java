/*
 * Repeats the IValueTypeManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.local;

import com.fennoria.lib.ucatalog.server.ejb.IValueTypeManager;

public interface IValueTypeManagerLocal extends IValueTypeManager{

}
