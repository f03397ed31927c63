package com.fennoria.soz.ui.wrappers.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Specific properties class for UITaskExplorerWrapper. 
 *
 */
public class UITaskExplorerWrapperProperties extends UIWrapperProperties {

	private static final long serialVersionUID = 1L;

	/**
	 * ARM display type enumeration; the default display type.
	 */
	public static final int ARMDISPLAYTYPE_DEFAULT = 0; 
	/**
	 * ARM display type enumeration; shows the selection of ARMs via UIB. 
	 */
	public static final int ARMDISPLAYTYPE_UIB = 1;

	/**
	 * The ARM designation that defines what ARM is used.
	 */
	private String armDesignation;
	
	/**
	 * Task pane visibility, an expression or value to indicate the initial visibility 
	 * of the task pane.
	 * 
	 * By default task pane visibility is inherited.
	 */
	private String taskPaneVisibility = "inherit";
	
	/**
	 * Width of the task pane expressed as percentage from total width of the
	 * task explorer wrapper.
	 */
	private String taskPaneWidth = "18%";
	
	/**
     * Task explorer ARM selection pane visibility, an expression or value to 
     * indicate the initial visibility of the ARM selection pane. 
     * 
     * By default ARM selection pane visibility is inherited.
	 */
	private String armSelectionPaneVisibility = "inherit"; 
	
	/**
	 * Indicates the task explorer is set in portlet mode.
	 */
	private boolean portlet;
	
	/**
	 * Shortcut codes per row, built from the shortcut mapping.
	 */
	private List<List<String>> shortcuts;
	/**
	 * Two dimensional array with three rows of five items. Every item is a
	 * shortcut code; rows and cells indicate their position.
	 */
	private String[][] shortcutMapping;
	/**
	 * Properties per shortcut code, as a map of property name to value.
	 */
	private Map<String, Map<String, String>> shortcutProperties;
	
	/**
	 * The ARM display type, defaults to ARMDISPLAYTYPE_DEFAULT.
	 */
	private int armDisplayType = ARMDISPLAYTYPE_DEFAULT;

	/**
	 * Should animated task panel be used, defaults to false.
	 */
	private boolean animatedTaskPanel;
	
	/**
	 * Should task switching be allowed, defaults to true.
	 */
	private boolean allowTaskSwitch = true;

	/**
	 * @return the shortcutMapping
	 */
	public String[][] getShortcutMapping() {
		// This is null until the first addShortcut call. It returns the live array, not a copy.
		return shortcutMapping;
	}

	/**
	 * Adds a shortcut; cells index from 0 to 2 for 'x' and 0 to 4 for 'y'.
	 * 
	 * @param x
	 * @param y
	 * @param shortcutCode
	 * @param properties properties for the shortcut as name-value pairs, 
	 * like 'background-color', 'red'.
	 */
	public void addShortcut(int x, int y, String shortcutCode, String... properties) {
		// The grid is made on first use as three rows of five cells. An x outside 0 to 2 or a y
		// outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		if(shortcutMapping==null) {
			shortcutMapping = new String[3][];
			for(int i=0; i<3; i++) {
				shortcutMapping[i] = new String[5];
			}
		}
		// A second code in the same cell replaces the first. The earlier code's properties stay in
		// shortcutProperties.
		shortcutMapping[x][y] = shortcutCode;
		
		if(properties!=null) {
			// Properties are read as name-value pairs, so an even count is expected. With an odd
			// count the last name has no value and the call throws, after the cell and the earlier
			// pairs are already stored.
			for(int i = 0; i<properties.length; i=i+2) {
				addShortcutProperty(shortcutCode, properties[i], properties[i+1]);
			}
		}
		
		// Drops the cached rows so the next getShortcuts call rebuilds them from the grid.
		shortcuts = null;
	}
	
	/**
	 * @return the shortcuts
	 */
	public List<List<String>> getShortcuts() {
		// Rows are built once and cached. Later calls return the same list until addShortcut
		// clears it.
		if(shortcuts==null) {
			shortcuts = new ArrayList<List<String>>();
			
			int shortcutsIndex = 0;
			
			// With no shortcut added yet, the result is an empty list.
			if(shortcutMapping!=null) {
				for(int i = 0; i<shortcutMapping.length; i++) {
					for(int j = 0; j<shortcutMapping[i].length; j++) {
						if(shortcutMapping[i][j]!=null) {
							// Lists are padded so that list index equals grid row. Empty cells are
							// skipped, so codes close up by column. Example: codes A at [0][1], B
							// at [0][3] and C at [2][0] give [[A, B], [], [C]]. Rows after the
							// last used row get no list.
							while(shortcuts.size()<shortcutsIndex+1) {
								shortcuts.add(new ArrayList<String>());
							}
							shortcuts.get(shortcutsIndex).add(shortcutMapping[i][j]);
						}
					}
					shortcutsIndex++;
				}
			}
		}
		
		return shortcuts;
	}
	
	/**
	 * @return the shortcutProperties
	 */
	public Map<String, Map<String, String>> getShortcutProperties() {
		return shortcutProperties;
	}
	
	/**
	 * Adds a property to a shortcut
	 * 
	 * @param shortcutCode
	 * @param propertyName
	 * @param propertyValue
	 */
	private void addShortcutProperty(String shortcutCode, String propertyName, String propertyValue) {
		if(shortcutProperties==null) {
			shortcutProperties = new HashMap<String, Map<String, String>>();
		}
		
		// Cells sharing one code share one property map, and a repeated property name overwrites
		// the earlier value.
		if(!shortcutProperties.containsKey(shortcutCode)) {
			shortcutProperties.put(shortcutCode, new HashMap<String, String>());
		}
		
		shortcutProperties.get(shortcutCode).put(propertyName, propertyValue);
	}

	/**
	 * @return the armDesignation
	 */
	public String getArmDesignation() {
		return armDesignation;
	}

	/**
	 * @param armDesignation the armDesignation to set
	 */
	public void setArmDesignation(String armDesignation) {
		this.armDesignation = armDesignation;
	}

	/**
	 * @return the taskPaneVisibility
	 */
	public String getTaskPaneVisibility() {
		return taskPaneVisibility;
	}

	/**
	 * @param taskPaneVisibility the taskPaneVisibility to set
	 */
	public void setTaskPaneVisibility(String taskPaneVisibility) {
		this.taskPaneVisibility = taskPaneVisibility;
	}

	/**
	 * @return the taskPaneWidth
	 */
	public String getTaskPaneWidth() {
		return taskPaneWidth;
	}

	/**
	 * @param taskPaneWidth the taskPaneWidth to set
	 */
	public void setTaskPaneWidth(String taskPaneWidth) {
		this.taskPaneWidth = taskPaneWidth;
	}
	
	/**
	 * @return the armSelectionPaneVisibility
	 */
	public String getArmSelectionPaneVisibility() {
		return armSelectionPaneVisibility;
	}

	/**
	 * @param armSelectionPaneVisibility the armSelectionPaneVisibility to set
	 */
	public void setArmSelectionPaneVisibility(String armSelectionPaneVisibility) {
		this.armSelectionPaneVisibility = armSelectionPaneVisibility;
	}

	/**
	 * @return the portlet
	 */
	public boolean isPortlet() {
		return portlet;
	}

	/**
	 * @param portlet the portlet to set
	 */
	public void setPortlet(boolean portlet) {
		this.portlet = portlet;
	}

	/**
	 * @return the animatedTaskPanel
	 */
	public boolean isAnimatedTaskPanel() {
		return animatedTaskPanel;
	}

	/**
	 * @param animatedTaskPanel the animatedTaskPanel to set
	 */
	public void setAnimatedTaskPanel(boolean animatedTaskPanel) {
		this.animatedTaskPanel = animatedTaskPanel;
	}

	/**
	 * @return the armDisplayType
	 */
	public int getArmDisplayType() {
		return armDisplayType;
	}

	/**
	 * @param armDisplayType the armDisplayType to set
	 */
	public void setArmDisplayType(int armDisplayType) {
		this.armDisplayType = armDisplayType;
	}

	/**
	 * @return the allowTaskSwitch
	 */
	public boolean isAllowTaskSwitch() {
		return allowTaskSwitch;
	}

	/**
	 * @param allowTaskSwitch the allowTaskSwitch to set
	 */
	public void setAllowTaskSwitch(boolean allowTaskSwitch) {
		this.allowTaskSwitch = allowTaskSwitch;
	}

}
