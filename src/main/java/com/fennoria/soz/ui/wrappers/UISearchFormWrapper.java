/*
 * Search form wrapper paired with a list wrapper that shows its results. The list is created on
 * demand as name + "_list" with the multiple flag given at construction, registered as a child,
 * and given the form's event manager. Asynchronous refresh results name either the form or that
 * list, depending on the refresh type. Data and properties are built lazily.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.wrappers.data.UISearchFormWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UISearchFormWrapperProperties;

public class UISearchFormWrapper extends UIFormWrapper {
	
	/**
	 * Refresh type codes for registerAsynchroniusRefresh; any other value adds nothing to the
	 * response.
	 */
	public static final int ASYNCH_REFRESH_TYPE_REFRESHFORM = 1;
	public static final int ASYNCH_REFRESH_TYPE_REFRESHLIST = 2;
	
	private UIListWrapper listWrapper;
	private boolean multipleList;

	public UISearchFormWrapper(String name) {
		this(name,false);
	}

	public UISearchFormWrapper(String name, boolean multipleList) {
		super(name);
		this.multipleList = multipleList;
	}

	@Override
	public UISearchFormWrapperData getData() {
		if (data == null) {
			// Data is assigned to the field directly and linked back to this wrapper with
			// setWrapper instead of going through setData.
			data = new UISearchFormWrapperData();
			data.setWrapper(this);
		}
		return (UISearchFormWrapperData)data;
	}

	public void setData(UISearchFormWrapperData data) {
		super.setData(data);
		this.data = data;
	}

	@Override
	public UISearchFormWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UISearchFormWrapperProperties());
		}
		return (UISearchFormWrapperProperties)properties;
	}

	public void setListWrapper(UIListWrapper listWrapper) {
		// A list set here replaces the one getListWrapper would create. It must be set before the
		// first getListWrapper or setEventManager call, because either of those creates the
		// default list.
		this.listWrapper = listWrapper;
		addChildWrapper(listWrapper);
	}

	public UIListWrapper getListWrapper() {
		if (listWrapper == null) {
			listWrapper = new UIListWrapper(
					getName() + "_list",multipleList);
			addChildWrapper(listWrapper);
		}
		return listWrapper;
	}

	@Override
	public void setEventManager(EventManager eventManager) {
		// Only a list without its own event manager inherits the form's, so a list given a manager
		// earlier keeps it. This call also creates the default list if none exists yet.
		if(getListWrapper().getEventManager()==null){
			getListWrapper().setEventManager(eventManager);
		}
		super.setEventManager(eventManager);
	}

	@Override
	public void registerAsynchroniusRefresh(SOZResponse response, int refreshType) {
		// Both types use the REFRESHWRAPPERDATA key; the form type sends this wrapper's name and
		// the list type sends the list wrapper's name.
		if (refreshType == ASYNCH_REFRESH_TYPE_REFRESHFORM) {
			response.addResult(
					"REFRESHWRAPPERDATA",
					this.getName());
		} else if (refreshType == ASYNCH_REFRESH_TYPE_REFRESHLIST) {
			response.addResult(
					"REFRESHWRAPPERDATA",
					this.getListWrapper().getName());
		}
	}

}
