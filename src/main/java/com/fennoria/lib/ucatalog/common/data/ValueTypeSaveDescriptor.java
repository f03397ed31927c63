package com.fennoria.lib.ucatalog.common.data;

/**
 * Flags for saving a value type. The no-arg constructor turns on only saveChildren.
 */
public class ValueTypeSaveDescriptor
{
	private boolean saveCaption;
	private boolean saveChildren = true;
	private boolean changeMetaType;

	public ValueTypeSaveDescriptor()
	{
	}

	public ValueTypeSaveDescriptor(final boolean saveCaption, final boolean saveChildren,
		final boolean changeMetaType)
	{
		this.saveCaption = saveCaption;
		this.saveChildren = saveChildren;
		this.changeMetaType = changeMetaType;
	}

	/**
	 * @return the saveCaption
	 */
	public boolean isSaveCaption()
	{
		return saveCaption;
	}

	/**
	 * @param saveCaption the saveCaption to set
	 */
	public void setSaveCaption(final boolean saveCaption)
	{
		this.saveCaption = saveCaption;
	}

	/**
	 * @return the saveChildren
	 */
	public boolean isSaveChildren()
	{
		return saveChildren;
	}

	/**
	 * @param saveChildren the saveChildren to set
	 */
	public void setSaveChildren(final boolean saveChildren)
	{
		this.saveChildren = saveChildren;
	}

	/**
	 * @return the changeMetaType
	 */
	public boolean isChangeMetaType()
	{
		return changeMetaType;
	}

	/**
	 * @param changeMetaType the changeMetaType to set
	 */
	public void setChangeType(final boolean changeMetaType)
	{
		// The setter is named setChangeType, so bean introspection sees it as a separate
		// changeType property, not as the writer for isChangeMetaType.
		this.changeMetaType = changeMetaType;
	}
}
