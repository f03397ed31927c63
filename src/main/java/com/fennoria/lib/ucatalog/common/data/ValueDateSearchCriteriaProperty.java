package com.fennoria.lib.ucatalog.common.data;

import java.util.Date;

/**
 * Adds a second date value with its own operator and null flag alongside the inherited value type
 * and operator.
 */
public class ValueDateSearchCriteriaProperty extends ValueSearchCriteriaProperty
{
	private static final long serialVersionUID = 1L;
	/**
	 * Both orNull flags default to true, while the inherited emptyAsValue defaults to false.
	 */
	private boolean orNull = true;
	private Date additionalValue;
	/**
	 * Defaults to equality, the same as the inherited operator.
	 */
	private int additionalOperator = OPERATOR_EQ;
	private boolean additionalOrNull = true;

	/**
	 * @return the orNull
	 */
	public boolean isOrNull()
	{
		return orNull;
	}

	/**
	 * @param orNull
	 *            the orNull to set
	 */
	public void setOrNull(final boolean orNull)
	{
		this.orNull = orNull;
	}

	/**
	 * @return the additionalOrNull
	 */
	public boolean isAdditionalOrNull()
	{
		return additionalOrNull;
	}

	/**
	 * @param additionalOrNull
	 *            the additionalOrNull to set
	 */
	public void setAdditionalOrNull(final boolean additionalOrNull)
	{
		this.additionalOrNull = additionalOrNull;
	}

	/**
	 * @return the additionalValue
	 */
	public Date getAdditionalValue()
	{
		return additionalValue;
	}

	/**
	 * @param additionalValue
	 *            the additionalValue to set
	 */
	public void setAdditionalValue(final Date additionalValue)
	{
		this.additionalValue = additionalValue;
	}

	/**
	 * @return the additionalOperator
	 */
	public int getAdditionalOperator()
	{
		return additionalOperator;
	}

	/**
	 * @param additionalOperator
	 *            the additionalOperator to set
	 */
	public void setAdditionalOperator(final int additionalOperator)
	{
		this.additionalOperator = additionalOperator;
	}
}
