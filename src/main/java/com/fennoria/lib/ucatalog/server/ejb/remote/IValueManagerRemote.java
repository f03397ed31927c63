/*
 * Extends IValueManager with one added method, getFileContent, which returns a byte array for a
 * class name and a field name, or fails with UCatalogException.
 */
package com.fennoria.lib.ucatalog.server.ejb.remote;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.server.ejb.IValueManager;

public interface IValueManagerRemote extends IValueManager{

	byte[] getFileContent(String pClassName, String pFieldName) throws UCatalogException;

}
