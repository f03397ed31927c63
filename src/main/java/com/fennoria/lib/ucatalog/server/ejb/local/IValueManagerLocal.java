/*
 * Repeats the IValueManager contract unchanged and declares no methods of its own.
 */
package com.fennoria.lib.ucatalog.server.ejb.local;

import com.fennoria.lib.ucatalog.server.ejb.IValueManager;

public interface IValueManagerLocal extends IValueManager{

}
