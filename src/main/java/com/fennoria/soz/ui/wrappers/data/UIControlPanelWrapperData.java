/*
 * Lays out control panel items on a fixed grid of 6 columns by 5 slots. Each item holds its texts,
 * an image, ordered actions and a default action. addControlPanelItem puts an item in the first
 * free slot of a column, indexes it by id, and clears the cached column list. getControlPanelItems
 * rebuilds that list from the grid on its next call.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.ui.events.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UIControlPanelWrapperData extends UIWrapperData {

	// Класс настроечной панели
	public class ControlPanelItem implements Serializable {

		// Fields
		private String id;
		
		private String title;
		private String description;
					
		private String imageUrl;
	
		private Action defaultAction;
		private boolean emphasized;
		
		private Map<String, Action> actions;
		
		// Methods
		public String getId() {
			return id;
		}
	
		public void setId(String id) {
			this.id = id;
		}
	
		public String getTitle() {
			return title;
		}
	
		public void setTitle(String title) {
			this.title = title;
		}
	
		public String getDescription() {
			return description;
		}
	
		public void setDescription(String description) {
			this.description = description;
		}
	
		public String getImageUrl() {
			return imageUrl;
		}
	
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	
		/**
		 * Actions are keyed by code, so a second action with the same code replaces the first and
		 * keeps its position. The default changes only when the flag is true.
		 */
		public void addAction(Action action, boolean defaultAction) {
			if (actions == null) {
				actions = new LinkedHashMap<String, Action>();
			}
			actions.put(action.getCode(), action);
			if (defaultAction) {
				this.defaultAction = action;
			}
		}
	
		public Action getDefaultAction() {
			return defaultAction;
		}
	
		public void setDefaultAction(Action defaultAction) {
			this.defaultAction = defaultAction;
		}
		
		public boolean isActions() {
			return actions != null && !actions.isEmpty(); 
		}
		
		/**
		 * Returns a new list on each call, in insertion order, so changing it does not alter the
		 * item.
		 */
		public List<Action> getActions() {
			return actions != null ? new ArrayList<Action>(actions.values()) : new ArrayList<Action>() ;
		}
	
		public boolean isEmphasized() {
			return emphasized;
		}
	
		public void setEmphasized(boolean emphasized) {
			this.emphasized = emphasized;
		}
	}

	// Поля класса
	private List<List<ControlPanelItem>> controlPanelItems;
	private ControlPanelItem[][] controlPanelItemMapping;
	private Map<String, ControlPanelItem> controlPanelItemsMap;

	// Methods
	// controlPanelItemMapping
	public ControlPanelItem[][] getControlPanelItemMapping() {
		return controlPanelItemMapping;
	}

	/**
	 * x must be 0 to 5. A sixth item in one column runs the slot scan to index 5 and throws
	 * ArrayIndexOutOfBoundsException. A repeated id replaces the map entry, while both items stay
	 * in the grid.
	 */
	public ControlPanelItem addControlPanelItem(int x, String id) {
		ControlPanelItem controlPanelItem = new ControlPanelItem();
		controlPanelItem.setId(id);
		if (controlPanelItemMapping == null) {
			controlPanelItemMapping = new ControlPanelItem[6][];
			for (int ix=0; ix<6; ix++) {
				controlPanelItemMapping[ix] = new ControlPanelItem[5];
			}
		}
		int y=0;
		while (controlPanelItemMapping[x][y] != null) {
			y++;
		}
		controlPanelItemMapping[x][y] = controlPanelItem;
		controlPanelItems = null; // Требует пересчета
		if (controlPanelItemsMap == null) {
			controlPanelItemsMap = new HashMap<String, ControlPanelItem>();
		}
		controlPanelItemsMap.put(id, controlPanelItem);

		return controlPanelItem;
	}
	
	//  controlPanelItems
	public List<List<ControlPanelItem>> getControlPanelItems() {
		if (controlPanelItems == null) {
			controlPanelItems = new ArrayList<List<ControlPanelItem>>();
			// Example: items only in columns 0 and 2 give three inner lists with the middle one
			// empty, and the trailing empty columns 3 to 5 add no list.
			int controlPanelItemsIndex = 0;
			if (controlPanelItemMapping != null) {
				for (int ix=0; ix<controlPanelItemMapping.length; ix++) {
					for (int iy=0; iy<controlPanelItemMapping[ix].length; iy++) {
						if (controlPanelItemMapping[ix][iy] != null) {
							// Inner lists up to ix are created on the first item met in column ix. Column
							// ix writes to index ix whether or not earlier columns held items.
							while (controlPanelItems.size() < controlPanelItemsIndex+1) {
								controlPanelItems.add(new ArrayList<ControlPanelItem>());
							}
							controlPanelItems.get(controlPanelItemsIndex).add(controlPanelItemMapping[ix][iy]);
						}
					}
					controlPanelItemsIndex++;
				}
			}
		}
		return controlPanelItems;
	}
	
	// controlPanelItem
	public ControlPanelItem getControlPanelItem(String id) {
		return controlPanelItemsMap == null ? null : controlPanelItemsMap.get(id); 
	}
	
	//  controlPanelItems
	public boolean isControlPanelItems() {
		// Only slot 0 of column 0 is checked, so a panel whose items all sit in other columns
		// reports false.
		return controlPanelItemMapping  != null && controlPanelItemMapping[0][0] != null; 
	}
	
}
