/*
 * Search criterion for text values that defaults to the LIKE operator and adds a
 * case-insensitivity flag.
 */
package com.fennoria.lib.ucatalog.common.data;

public class ValueTextSearchCriteriaProperty extends
	ValueSearchCriteriaProperty
{
	private static final long serialVersionUID = 1L;

	public ValueTextSearchCriteriaProperty()
	{
		// Callers can still choose another operator through setOperator.
		setOperator(OPERATOR_LIKE);
	}

	boolean ignoreCase;

	/**
	 * @return the ignoreCase
	 */
	public boolean isIgnoreCase()
	{
		return ignoreCase;
	}

	/**
	 * @param ignoreCase
	 *            the ignoreCase to set
	 */
	public void setIgnoreCase(final boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

}
