package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.ui.wrappers.UIWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class stores data for UITabsetWrapper.
 * 
 */
public class UITabsetWrapperData extends UIWrapperData {
	/**
	 * current index of open tab
	 */
	private int currentIndex = -1;
	/**
	 * keys of tabs
	 */
	private List<String> tabKeys;
	/**
	 * titles of tabs
	 */
	private Map<String, String> tabTitles;
	/**
	 * hint titles for tabs
	 */
	private Map<String, String> tabHintTitles;
	/**
	 * wrappers which define tab contents
	 */
	private Map<String, UIWrapper> tabWrappers;
	
	/**
	 * checks if tab key equals to current opened tab key
	 * 
	 * @param key
	 * @return
	 */
	public boolean isCurrent(String key) {
		String currentKey = getCurrentKey();
		return currentKey != null && currentKey.equals(key);
	}
	
	/**
	 * @param key
	 * @return
	 */
	public boolean hasKey(String key) {
		return this.tabKeys != null && this.tabKeys.contains(key);
	}
	
	/**
	 * @param key
	 * @return
	 */
	public boolean hasPane(String key) {
		return getTabWrapper(key) != null;
	}
	
	/**
	 * @return the currentIndex
	 */
	public int getCurrentIndex() {
		return this.currentIndex;
	}
	
	/**
	 * @param currentIndex the currentIndex to set
	 */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		if(currentIndex == -1) {
			// Index -1 hides the whole tabset wrapper, and any other index shows it.
			getWrapper().getProperties().setHidden(true);
		}
		else {
			getWrapper().getProperties().setHidden(false);
		}
	}
	
	/**
	 * @return the currentKey
	 */
	public String getCurrentKey() {
		if(this.currentIndex >= 0) {
			// currentIndex must lie within tabKeys, because setCurrentIndex does not check it.
			return this.tabKeys.get(this.currentIndex);
		}
		return null;
	}
	/**
	 * @param key the currentKey to set
	 */
	public void setCurrentKey(String key) {
		// An unknown key leaves the current tab unchanged. tabKeys must already exist.
		if(this.tabKeys.contains(key)){
			setCurrentIndex(this.tabKeys.indexOf(key));
		}
	}
	
	/**
	 * @return tab keys
	 */
	public List<String> getTabKeys() {
		return this.tabKeys;
	}
	
	/**
	 * @param String key
	 * @param String title
	 * @param String hintTitle
	 */
	public void addTab(String key, String title, String hintTitle, Object... params) {
		int index = (this.tabKeys != null) ? this.tabKeys.size() : 0;
		this.addTab(index, key, title, hintTitle, params);
	}
	
	/**
	 * @param index
	 * @param String key
	 * @param String title
	 * @param String hintTitle
	 */
	public void addTab(int index, String key, String title, String hintTitle, Object... params) {
		// A key that already has a title is ignored, so adding a duplicate tab changes nothing.
		if(this.tabTitles != null && this.tabTitles.containsKey(key)) {
			return;
		}
		// All four collections are created together, so a non-null tabKeys means the maps exist
		// too.
		if(this.tabKeys == null) {
			this.tabKeys = new ArrayList<String>();
			this.tabTitles = new HashMap<String, String>();
			this.tabHintTitles = new HashMap<String, String>();
			this.tabWrappers = new HashMap<String, UIWrapper>();
		}
		// An index at or past the end appends. A smaller index inserts and shifts later tabs
		// right.
		if(index < this.tabKeys.size()) {
			this.tabKeys.add(index,key);		
		} else {
			this.tabKeys.add(key);
		}
		// The key goes in first because both setters ignore keys missing from tabKeys.
		this.setTabTitle(key, title, hintTitle);
		if(params != null && params.length > 0) {
			// Only the first extra argument is used, and it must be a UIWrapper.
			this.setTabWrapper(key, (UIWrapper)params[0]);
		} else {
			this.setTabWrapper(key, null);
		}
	}
	/**
	 * @return tab title
	 */
	public String getTabTitle(String key) {
		return this.tabTitles.get(key);
	}
	
	/**
	 * @return tab hint title
	 */
	public String getTabHintTitle(String key) {
		return this.tabHintTitles.get(key);
	}
	/**
	 * @return tab widget
	 */
	public UIWrapper getTabWrapper(String key) {
		return this.tabWrappers.get(key);
	}
	/**
	 * set tab title 
	 * @param String key
	 * @param String title
	 * @param String hintTitle
	 */
	public void setTabTitle(String key, String title, String hintTitle) {
		if(this.tabTitles == null) {
			return;
		}
		if(this.tabKeys == null) {
			return;
		}
		if(!this.tabKeys.contains(key)) {
			return;
		}
		this.tabTitles.put(key, title);
		// Without a hint, the hint falls back to the title.
		this.tabHintTitles.put(key, hintTitle != null ? hintTitle : title);
	}
	/**
	 * set tab panel
	 * @param wrapper tab wrapper
	 */
	public void setTabWrapper(String key, UIWrapper wrapper) {
		if(this.tabWrappers == null) {
			return;
		}
		if(this.tabKeys == null) {
			return;
		}
		if(!this.tabKeys.contains(key)) {
			return;
		}
		// The old content wrapper is detached by name before the new one is attached.
		if(this.tabWrappers.get(key) != null) {
			getWrapper().removeChildWrapper(this.tabWrappers.get(key).getName());
		}
		this.tabWrappers.put(key, wrapper);
		if(wrapper != null) {
			getWrapper().addChildWrapper(wrapper);
		}
	}
	
	/**
	 * delete tab by key
	 * @param key
	 */
	public void delete(String key) {
		if(key == null) {
			return;
		}
		// Removing a tab at or before the current one moves the index back. For example, with tabs
		// a, b, c and c current at 2, deleting a leaves c current at 1. Deleting the current tab
		// at 0 gives -1.
		int index = this.tabKeys.indexOf(key);
		if(index >= 0 && this.currentIndex >= index) {
			this.currentIndex--;
		}
		this.tabKeys.remove(key);
		this.tabTitles.remove(key);
		this.tabHintTitles.remove(key);
		if(this.tabWrappers.get(key) != null) {
			getWrapper().removeChildWrapper(this.tabWrappers.get(key).getName());
		}
		this.tabWrappers.remove(key);
	}
	
	/**
	 * delete tab by index
	 * @param index
	 */
	public void delete(int index) {
		if(this.tabKeys == null) {
			return;
		}
		if(index >= this.tabKeys.size()) {
			return;
		}
		delete(this.tabKeys.get(index));
		if(this.tabKeys.size() == 0) {
			// A tabset with no tabs left is hidden.
			getWrapper().getProperties().setHidden(true);
		}
	}
}
