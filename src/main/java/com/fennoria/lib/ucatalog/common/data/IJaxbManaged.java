/*
 * Single-method contract returning an XML string for a boolean complete flag, possibly throwing
 * UCatalogException.
 */
package com.fennoria.lib.ucatalog.common.data;

import com.fennoria.lib.ucatalog.common.UCatalogException;

public interface IJaxbManaged
{
	String serializeToXmlString(boolean complete) throws UCatalogException;
}
