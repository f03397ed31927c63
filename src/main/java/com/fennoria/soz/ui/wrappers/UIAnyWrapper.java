/*
 * Wraps an arbitrary IscUIObject tree as a UI wrapper. The wrapper's name comes from the root
 * object's ID, and property, method and attribute access is passed straight to the root object.
 * Event managers are found by walking the tree and mapping each object ID to its manager; the map
 * is built lazily and dropped by resetEventManagers. copyFrom first carries the current tree's IDs
 * and managers onto the incoming tree. performAction routes a request to the manager for the
 * request's "ID", or for the root's ID when the request has none.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.data.UIAnyWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIAnyWrapperProperties;
import com.ui.proxy.smartclient.widget.IIscUIObjectEventManager;
import com.ui.proxy.smartclient.widget.IscUIObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UIAnyWrapper extends UIWrapper {
	
	private static final long serialVersionUID = 1L;
	
	private Map<String, IIscUIObjectEventManager> eventManagers;
	
	public UIAnyWrapper(IscUIObject uiObject) {
		setName(uiObject.getID());
		getData().setAnyUIObject(uiObject);
	}
	
	@Override
	public UIAnyWrapperData getData() {
		if(data == null) {
			setData(new UIAnyWrapperData());
		}
		return (UIAnyWrapperData)data;
	}
	
	/**
	 * objectClass is never read at runtime; it only fixes T, so a value of another type fails
	 * where the caller uses it.
	 */
	public <T> T getProperty(String key, Class<T> objectClass) {
		return (T)getData().getAnyUIObject().getProperty(key);
	}
	
	public void setProperty(String key, Object value) {
		getData().getAnyUIObject().setProperty(key, value);
	}
	
	public void setMethod(String key, String value) {
		getData().getAnyUIObject().setMethod(key, value);
	}
	
	public <T> T getAttribute(String key, Class<T> objectClass) {
		return (T)getData().getAnyUIObject().getAttribute(key);
	}
	
	public void setAttribute(String key, Object value) {
		getData().getAnyUIObject().setAttribute(key, value);
	}

	@Override
	public UIAnyWrapperProperties getProperties() {
		if(properties == null) {
			setProperties(new UIAnyWrapperProperties());
		}
		return (UIAnyWrapperProperties)properties;
	}
	
	public Map<String, IIscUIObjectEventManager> getEventManagers() {
		if(eventManagers == null) {
			calculateEventManagers();
		}
		return eventManagers;
	}
	
	/**
	 * If no object in the tree has both a manager and an ID, the map becomes an immutable empty
	 * map. A later resetEventManagers is needed for it to be rebuilt.
	 */
	private void calculateEventManagers() {
		if(eventManagers != null) {
			eventManagers.clear();
		}
		collectEventHandlerObjectIDs(getData().getAnyUIObject());
		if(eventManagers == null) {
			eventManagers = Collections.emptyMap();
		}
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		getData().getAnyUIObject().setTitle(title);
	}
	
	public void resetEventManagers() {
		eventManagers = null;
	}
	
	private void collectEventHandlerObjectIDs(IscUIObject uiObject) {
		// An object is mapped only when it has both an event manager and an "ID" property. If two
		// objects share an ID, the one visited later replaces the earlier entry.
		if(uiObject.getEventManager() != null && uiObject.getProperty("ID") != null) {
			if(eventManagers == null) {
				eventManagers = new HashMap<String, IIscUIObjectEventManager>();
			}
			eventManagers.put((String)uiObject.getProperty("ID"), uiObject.getEventManager());
		}
		// Only property values that are themselves IscUIObject are descended into; objects held
		// inside other containers are not visited.
		for(Object property : uiObject.getProperties().values()) {
			if(property instanceof IscUIObject) {
				IscUIObject childUIObject = (IscUIObject)property;
				collectEventHandlerObjectIDs(childUIObject);
			}
		}
	}

	@Override
	public void copyFrom(UIWrapper newWrapper) {
		// The pre-copy runs before super.copyFrom, so the incoming tree already carries the old
		// IDs and managers. The event map is reset afterwards because it still points into the old
		// tree, and the UI provider, when present, refreshes.
		preCopyUIObjects(
				getData().getAnyUIObject(),
				((UIAnyWrapper)newWrapper).getData().getAnyUIObject(), new HashMap<String, AnyWrapperCommonEventManager>()
		);
		super.copyFrom(newWrapper);
		resetEventManagers();
		if(getUIProvider() != null) {
			getUIProvider().refresh();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void preCopyUIObjects(IscUIObject currentUIObject, IscUIObject newUIObject, Map<String, AnyWrapperCommonEventManager> eventManagerCache) {
		if(currentUIObject != null) {
			// Objects are matched by property key: the child under the same key in both trees
			// counts as the same object and keeps the current object's ID.
			newUIObject.setProperty("ID", currentUIObject.getID());
			if(newUIObject.getEventManager() != null && currentUIObject.getEventManager() != null) {
				AnyWrapperCommonEventManager currentEventManager = (AnyWrapperCommonEventManager)currentUIObject.getEventManager();
				// A current manager is cached under the object's ID, and it is rebound to the new
				// object only when it was bound to this same object. A manager bound to an
				// ancestor keeps its binding.
				if(currentEventManager.getUIObject() != null) {
					eventManagerCache.put(currentUIObject.getID(), currentEventManager);
					if(currentEventManager.getUIObject().getID().equals(currentUIObject.getID())) {
						currentEventManager.setUIObject(newUIObject);
					}
				}
				newUIObject.setEventManager(currentEventManager);
			}
		} else if(newUIObject.getEventManager() != null) {
			// A new object with no counterpart reuses the cached manager whose bound object's ID
			// matches. Parents are visited before children, so managers cached on ancestors are
			// available here. Otherwise the object's own manager is pointed at this wrapper, but
			// only if it already has a wrapper.
			AnyWrapperCommonEventManager newEventManager = (AnyWrapperCommonEventManager)newUIObject.getEventManager();
			if(eventManagerCache.containsKey(newEventManager.getUIObject().getID())) {
				newUIObject.setEventManager(eventManagerCache.get(newEventManager.getUIObject().getID()));
			} else {
				if(newEventManager.getWrapper() != null) {
					newEventManager.setWrapper(this);
				}
			}
		}
		for(String key : newUIObject.getProperties().keySet()) {
			Object propertyObj = newUIObject.getProperty(key);
			if(propertyObj instanceof IscUIObject) {
				preCopyUIObjects(
						currentUIObject != null ? (IscUIObject)currentUIObject.getProperty(key) : null, 
								(IscUIObject)propertyObj, eventManagerCache
				);
			}
		}
	}
	
	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		SOZResponse result = null;
		String ID = request.get("ID");
		if(ID == null) {
			ID = getData().getAnyUIObject().getID();
		}
		
		if(ID != null) {
			result = (SOZResponse)(getEventManagers().get(ID)).perform(request);
		}
		// A returned wrapper is marked as loaded from this wrapper.
		if(result != null && result.getWrapper() != null) {
			result.getWrapper().setLoaderWrapper(this);
		}
		return result;
	}

}
