package com.fennoria.soz.ui.wrappers.properties;

/**
 * Specific properties class for the tree wrapper. 
 * 
 */
public class UITreeWrapperProperties extends UIListWrapperProperties {
	
	/**
	 * Indicates if nodes should be opened at first view.
	 */
	private boolean openNodes = true;
	
	/**
	 * Indicates if open/close actions are synchronized over the nodes of the tree.
	 */
	private boolean synchronizeOpenCloseNodes = false;
	
	/**
	 * Indicates if child nodes should be disabled when parent is selected.
	 */
	private boolean disableChildNodes;

	/**
	 * Indicates if only leaves selection enabled.
	 */
	private boolean allowOnlyLeavesSelection;
	
	/**
	 * The number of the selection strategy - how the selection should be influenced by changes
	 * on a child node selection; defaults to 10.
	 */
	private int selectionStrategy = 10;
	
	/**
	 * Trees are not sortable by default.
	 */
	public UITreeWrapperProperties() {
		
		super();

		// This runs after super(), so it overrides whatever sort setting the list defaults
		// establish.
		setCanSort(false);
	}

	/**
	 * @return the openNodes
	 */
	public boolean isOpenNodes() {
		return openNodes;
	}

	/**
	 * @param openNodes the openNodes to set
	 */
	public void setOpenNodes(boolean openNodes) {
		this.openNodes = openNodes;
	}

	/**
	 * Method to return the configured selection strategy
	 * 
	 * @return the selection strategy
	 */
	public int getSelectionStrategy() {
		return selectionStrategy;
	}

	/**
	 * Method to set the selection strategy
	 * 
	 * @param selectionStrategy the selection strategy to be set
	 */
	public void setSelectionStrategy(int selectionStrategy) {
		// The value is stored as given; no range is checked here.
		this.selectionStrategy = selectionStrategy;
	}

	/**
	 * @return the disableChildNodes
	 */
	public boolean isDisableChildNodes() {
		return disableChildNodes;
	}

	/**
	 * @param disableChildNodes the disableChildNodes to set
	 */
	public void setDisableChildNodes(boolean disableChildNodes) {
		this.disableChildNodes = disableChildNodes;
	}

	/**
	 * @return the synchronizeOpenCloseNodes
	 */
	public boolean isSynchronizeOpenCloseNodes() {
		return synchronizeOpenCloseNodes;
	}

	/**
	 * @param synchronizeOpenCloseNodes the synchronizeOpenCloseNodes to set
	 */
	public void setSynchronizeOpenCloseNodes(boolean synchronizeOpenCloseNodes) {
		this.synchronizeOpenCloseNodes = synchronizeOpenCloseNodes;
	}

	/**
	 * @return the allowOnlyLeavesSelection
	 */
	public boolean isAllowOnlyLeavesSelection() {
		return allowOnlyLeavesSelection;
	}

	/**
	 * @param allowOnlyLeavesSelection the allowOnlyLeavesSelection to set
	 */
	public void setAllowOnlyLeavesSelection(boolean allowOnlyLeavesSelection) {
		this.allowOnlyLeavesSelection = allowOnlyLeavesSelection;
	}
}
