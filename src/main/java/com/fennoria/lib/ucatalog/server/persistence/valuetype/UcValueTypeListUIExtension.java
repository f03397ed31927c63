package com.fennoria.lib.ucatalog.server.persistence.valuetype;

/**
 * UI settings for list value types. The defaults apply until a setter changes them:
 * defaultToFirstOption, ownListItemFile and ownListItemDescription start true;
 * useListItemIdInValueMap and showNotes start false.
 */
public class UcValueTypeListUIExtension extends UcValueTypeUIExtension {

	private static final long serialVersionUID = 1L;

	/**
	 * Has the drop-down list the default value ('select the value')?
	 */
	private boolean defaultToFirstOption = true;
	
	/**
	 * If true, the valueItemId of the selected list item is stored in the ValueVarchar table of the assigned Value.<br> 
	 * If false, the value column of the selected ListItem will be stored in the ValueVarchar table of the assigned Value.
	 */
	private boolean useListItemIdInValueMap = false;
	
	/**
	 * If true, the listItemFile field is an own column of the value.
	 */
	private boolean ownListItemFile = true;
	
	/**
	 * If true, the listItemDescription field is an own column of the value.
	 */
	private boolean ownListItemDescription = true;
	
	/**
	 * If true, the link to the additional notes window is displayed even if the TextArea field for the additional notes are not initialized.
	 */
	private boolean showNotes;

	/**
	 * @return the defaultToFirstOption
	 */
	public boolean isDefaultToFirstOption() {
		return defaultToFirstOption;
	}

	/**
	 * @param defaultToFirstOption
	 *            the defaultToFirstOption to set
	 */
	public void setDefaultToFirstOption(boolean defaultToFirstOption) {
		this.defaultToFirstOption = defaultToFirstOption;
	}

	/**
	 * @return useListItemIdInValueMap
	 */
	public boolean isUseListItemIdInValueMap() {
		return useListItemIdInValueMap;
	}

	/**
	 * @param useListItemIdInValueMap
	 *            the useListItemIdInValueMap to set
	 */
	public void setUseListItemIdInValueMap(boolean useListItemIdInValueMap) {
		// Decides what is written to ValueVarchar for the assigned value: the list item id when
		// true, the item's value column when false. This setter only stores the flag and does not
		// convert values already saved.
		this.useListItemIdInValueMap = useListItemIdInValueMap;
	}
	
	/**
	 * @return ownListItemFile
	 */
	public boolean isOwnListItemFile() {
		return ownListItemFile;
	}

	/**
	 * @param ownListItemFile the ownListItemFile to set
	 */
	public void setOwnListItemFile(boolean ownListItemFile) {
		this.ownListItemFile = ownListItemFile;
	}

	/**
	 * @return ownListItemDescription
	 */
	public boolean isOwnListItemDescription() {
		return ownListItemDescription;
	}

	/**
	 * @param ownListItemDescription the ownListItemDescription to set
	 */
	public void setOwnListItemDescription(boolean ownListItemDescription) {
		this.ownListItemDescription = ownListItemDescription;
	}

	/**
	 * @return showNotes
	 */
	public boolean isShowNotes() {
		return showNotes;
	}

	/**
	 * @param showNotes the showNotes to set
	 */
	public void setShowNotes(boolean showNotes) {
		this.showNotes = showNotes;
	}
}
