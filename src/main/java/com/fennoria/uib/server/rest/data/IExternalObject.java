/*
 * Contract for objects that expose a string identifier through getId.
 */
package com.fennoria.uib.server.rest.data;

public interface IExternalObject {
	public String getId();
}
