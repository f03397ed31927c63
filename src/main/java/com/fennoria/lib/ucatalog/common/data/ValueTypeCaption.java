/*
 * Plain holder that ties a value type's id and name to its caption, with a toString that prints
 * all three.
 */
package com.fennoria.lib.ucatalog.common.data;

public class ValueTypeCaption
{
	private String valueTypeId;
	private String valueTypeName;
	private String valueTypeCaption;

	public String getValueTypeId()
	{
		return valueTypeId;
	}

	public void setValueTypeId(final String valueTypeId)
	{
		this.valueTypeId = valueTypeId;
	}

	public String getValueTypeName()
	{
		return valueTypeName;
	}

	public void setValueTypeName(final String valueTypeName)
	{
		this.valueTypeName = valueTypeName;
	}

	public String getValueTypeCaption()
	{
		return valueTypeCaption;
	}

	public void setValueTypeCaption(final String valueTypeCaption)
	{
		this.valueTypeCaption = valueTypeCaption;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// A null field prints as the word null, because string concatenation converts it.
		return "valueTypeId: " + valueTypeId + ", valueTypeName: " + valueTypeName + ", valueTypeCaption: " + valueTypeCaption;
	}
}
