/*
 * Search criterion for integer values, adding nothing to the inherited settings.
 */
package com.fennoria.lib.ucatalog.common.data;

public class ValueIntegerSearchCriteriaProperty extends ValueSearchCriteriaProperty
{
	private static final long serialVersionUID = 1L;
}
