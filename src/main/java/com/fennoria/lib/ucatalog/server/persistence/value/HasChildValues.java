package com.fennoria.lib.ucatalog.server.persistence.value;

import java.util.Set;

/**
 * Interface to perform processing value which has child values
 *
 */
public interface HasChildValues {

	/**
	 * Returns the child values held by a composite value.
	 */
	public Set<UcValue> getValues();

}
