package com.fennoria.lib.ucatalog.common.data;

import java.util.Collection;

/**
 * Criterion on a related object, chosen by relation name and optional relation descriptions.
 */
public class ValueObjectSearchCriteriaProperty extends
	ValueSearchCriteriaProperty 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Fields are package-private, so classes in this package can read and set them without the
	 * accessors.
	 */
	String relationName;
	Collection<String> relationDescriptions;
	boolean isParentObject;
	boolean connectionOnly;
	boolean checkExistingOnly;

	String foreignSortColumnName;

	/**
	 * Like every flag in this class, defaults to false.
	 */
	boolean not;

	/**
	 * @return the checkExistingOnly
	 */
	public boolean isCheckExistingOnly()
	{
		return checkExistingOnly;
	}

	/**
	 * @param checkExistingOnly
	 *            the checkExistingOnly to set
	 */
	public void setCheckExistingOnly(final boolean checkExistingOnly)
	{
		this.checkExistingOnly = checkExistingOnly;
	}

	/**
	 * @return the relationName
	 */
	public String getRelationName()
	{
		return relationName;
	}

	/**
	 * @param relationName
	 *            the relationName to set
	 */
	public void setRelationName(final String relationName)
	{
		this.relationName = relationName;
	}

	/**
	 * @return whether relation descriptions are present
	 */
	public boolean isRelationDescriptions()
	{
		// True only for a non-null, non-empty collection.
		return ((relationDescriptions != null) && !relationDescriptions.isEmpty());
	}

	/**
	 * @return the relationDescriptions
	 */
	public Collection<String> getRelationDescriptions()
	{
		return relationDescriptions;
	}

	/**
	 * @param relationDescriptions
	 *            the relationDescriptions to set
	 */
	public void setRelationDescriptions(final Collection<String> relationDescriptions)
	{
		this.relationDescriptions = relationDescriptions;
	}

	/**
	 * @return the isParentObject
	 */
	public boolean getIsParentObject()
	{
		// With the get prefix, bean introspection sees a property named isParentObject, paired
		// with setIsParentObject.
		return isParentObject;
	}

	/**
	 * @param isParentObject
	 *            the isParentObject to set
	 */
	public void setIsParentObject(final boolean isParentObject)
	{
		this.isParentObject = isParentObject;
	}

	/**
	 * @return the foreignSortColumnName
	 */
	public String getForeignSortColumnName()
	{
		return foreignSortColumnName;
	}

	/**
	 * @param foreignSortColumnName
	 *            the foreignSortColumnName to set
	 */
	public void setForeignSortColumnName(final String foreignSortColumnName)
	{
		this.foreignSortColumnName = foreignSortColumnName;
	}

	/**
	 * @return the connectionOnly
	 */
	public boolean isConnectionOnly()
	{
		return connectionOnly;
	}

	/**
	 * @param connectionOnly the connectionOnly to set
	 */
	public void setConnectionOnly(final boolean connectionOnly)
	{
		this.connectionOnly = connectionOnly;
	}

	/**
	 * @return the not
	 */
	public boolean isNot()
	{
		return not;
	}

	/**
	 * @param not the not to set
	 */
	public void setNot(final boolean not)
	{
		this.not = not;
	}
}
