package com.fennoria.lib.ucatalog.common.data;

import java.io.Serializable;

/**
 * Base search criterion: a value type id and a comparison operator, which defaults to OPERATOR_EQ.
 */
public class ValueSearchCriteriaProperty implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Operator codes run from 1 to 7; setOperator stores any int exactly as given.
	 */
	public static final int OPERATOR_EQ = 1;;
	public static final int OPERATOR_NEQ = 2;
	public static final int OPERATOR_GT = 3;
	public static final int OPERATOR_LT = 4;
	public static final int OPERATOR_GE = 5;
	public static final int OPERATOR_LE = 6;
	public static final int OPERATOR_LIKE = 7;
	/**
	 * Package-private, so subclasses and other classes in this package use these fields directly.
	 */
	String valueTypeId;
	boolean emptyAsValue;
	int operator = OPERATOR_EQ;

	/**
	 * @return the valueTypeId
	 */
	public String getValueTypeId()
	{
		return valueTypeId;
	}

	/**
	 * @param valueTypeId
	 *            the valueTypeId to set
	 */
	public void setValueTypeId(final String valueTypeId)
	{
		this.valueTypeId = valueTypeId;
	}

	/**
	 * @return the emptyAsValue
	 */
	public boolean isEmptyAsValue()
	{
		return emptyAsValue;
	}

	/**
	 * @param emptyAsValue
	 *            the emptyAsValue to set
	 */
	public void setEmptyAsValue(final boolean emptyAsValue)
	{
		this.emptyAsValue = emptyAsValue;
	}

	/**
	 * @return the operator
	 */
	public int getOperator()
	{
		return operator;
	}

	/**
	 * @param operator
	 *            the operator to set
	 */
	public void setOperator(final int operator)
	{
		this.operator = operator;
	}
}
