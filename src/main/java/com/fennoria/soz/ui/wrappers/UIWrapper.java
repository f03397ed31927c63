/*
 * Abstract base for a tree of UI wrappers. Each wrapper holds data, properties, an event manager
 * and a UI provider, and links to its parent and children. A wrapper can also act as the master of
 * named alternates. Most child, dialog and provider accessors redirect to the current alternate,
 * so switching alternates swaps the whole subtree seen by callers. Actions go first to the UI
 * provider, then to the event manager, then up the parent chain. Data operations are sent as
 * cloned requests to the manager held in the request.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.wrappers.data.UIWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIWrapperProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class UIWrapper implements Serializable {

	private String name;
	private String title;
	private String additionalTitle;
	private String helpLink;
	private String taskId;
	private boolean showTaskTitle = true;
	private boolean asynchronous;
	
	protected UIWrapperData data;
	protected UIWrapperProperties properties;
	
	private EventManager eventManager;
	
    private List<UIWrapper> childWrappers;
    private UIWrapper parentWrapper;
    private UIWrapper loaderWrapper;
	
	protected UIProvider uiProvider;
	private List<UIDialogWrapper> dialogWrappers;
	private UIAnyWrapper anyWrapperDialog;
	
	private UIWrapper masterAlternateWrapper;
	private String currentAlternateWrapperName;
	private int currentAlternateWrapperIndex;
	private Map<String, UIWrapper> alternateWrappers;
	private Map<Integer, String> alternateWrapperIndexes;
	
	/**
	 * Shared by all wrappers so that generated name suffixes keep rising across instances and
	 * threads.
	 */
	private static final AtomicLong lastNameStamp = new AtomicLong();
	
	/**
	 * Compare-and-set loop: if the clock reads 1000 and the last stamp was 1000, it returns 1001.
	 * If another thread changed the stamp in between, it retries with the new value.
	 */
	private static long nextNameStamp() {
		long last;
		long next;
		do {
			last = lastNameStamp.get();
			next = Math.max(System.currentTimeMillis(), last + 1);
		} while (!lastNameStamp.compareAndSet(last, next));
		return next;
	}
	
	
	public UIWrapper() {
		
	}

	public UIWrapper(String name) {
		// The timestamp suffix keeps names distinct, e.g. "grid" becomes "grid_" plus the current
		// milliseconds, moved forward when needed so that two wrappers built in the same
		// millisecond still get distinct names.
		this.name = name + "_" + nextNameStamp();
	}

	protected void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Reads the title of the current alternate while setTitle writes this instance, so the
	 * returned title follows whichever alternate is selected.
	 */
	public String getTitle() {
		return getCurrentAlternateWrapper().title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getAdditionalTitle() {
		return getCurrentAlternateWrapper().additionalTitle;
	}

	public void setAdditionalTitle(String additionalTitle) {
		this.additionalTitle = additionalTitle;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

	public boolean isShowTaskTitle() {
		return showTaskTitle;
	}

	public void setShowTaskTitle(boolean showTaskTitle) {
		this.showTaskTitle = showTaskTitle;
	}

	/**
	 * Recurses to the root and joins names with "___", e.g. parent "form_5" and child "grid_7"
	 * give "form_5___grid_7".
	 */
	public String getFullName() {
		return (parentWrapper != null ? (parentWrapper.getFullName() + "___") : "") + getName();
	}
	
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public List<UIDialogWrapper> getDialogWrappers() {
		return getCurrentAlternateWrapper().dialogWrappers;
	}

	/**
	 * The dialog is recorded in both the dialog list and the child list of the current alternate,
	 * so it is also reparented and reachable by child traversal.
	 */
	public void addDialogWrapper(UIDialogWrapper dialogWrapper) {
		if (getCurrentAlternateWrapper().dialogWrappers == null) {
			getCurrentAlternateWrapper().dialogWrappers = new ArrayList<UIDialogWrapper>();
		}
		getCurrentAlternateWrapper().dialogWrappers.add(dialogWrapper);
		addChildWrapper(dialogWrapper);
	}
	
	public boolean isChildWrappers() {
		return getCurrentAlternateWrapper().childWrappers != null && !getCurrentAlternateWrapper().childWrappers.isEmpty();
	}
	
	public UIAnyWrapper getAnyWrapperDialog() {
		return anyWrapperDialog;
	}

	public void setAnyWrapperDialog(UIAnyWrapper anyWrapperDialog) {
		// For an any-wrapper, the dialog name is mirrored into the "dialog" property of its UI
		// object, and cleared when the dialog is null.
		this.anyWrapperDialog = anyWrapperDialog;
		if (this instanceof UIAnyWrapper) {
			((UIAnyWrapper) this).getData().getAnyUIObject().setProperty("dialog", anyWrapperDialog != null ? anyWrapperDialog.getName() : null);
		}
	}

	public UIWrapper getParentWrapper() {
		return parentWrapper;
	}

	public UIWrapper getTopWrapper() {
		if (getParentWrapper() == null) {
			return this;
		}
		return getParentWrapper().getTopWrapper();
	}
	
	public UIWrapper getLoaderWrapper() {
		return loaderWrapper;
	}

	public void setLoaderWrapper(UIWrapper loaderWrapper) {
		this.loaderWrapper = loaderWrapper;
	}
	
	public List<UIWrapper> getThisAndChildWrappers(boolean allLevels, boolean notHidden) {
		// Excluded when notHidden is set and this wrapper is hidden. The current alternate is
		// appended last.
		List<UIWrapper> thisAndChildWrappers = getChildWrappers(allLevels, notHidden,  getProperties().isHidden()); 
		if (!notHidden || !getProperties().isHidden()) {
			// Copies before adding, because getChildWrappers can return the live child list when
			// neither flag is set. Adding to it directly would insert this wrapper as its own
			// child.
			thisAndChildWrappers = (thisAndChildWrappers == null ? new ArrayList<UIWrapper>() : new ArrayList<UIWrapper>(thisAndChildWrappers));
			thisAndChildWrappers.add(getCurrentAlternateWrapper());
		}
		return thisAndChildWrappers;
	}
	
	public List<UIWrapper> getChildWrappers(boolean allLevels, boolean notHidden) {
		return getChildWrappers(allLevels, notHidden, getProperties().isHidden());
	}
	
	/**
	 * Neither flag set: returns the raw child list, which may be null. Otherwise it returns a flat
	 * new list of each child's current alternate.
	 */
	private List<UIWrapper> getChildWrappers(boolean allLevels, boolean notHidden, boolean parentHidden) {
		if (getCurrentAlternateWrapper().childWrappers != null && (allLevels || notHidden)) {
			List<UIWrapper> allChildWrappers = new ArrayList<UIWrapper>();
			Iterator<UIWrapper> childWrapperIterator = getCurrentAlternateWrapper().childWrappers.iterator();
			UIWrapper childWrapper;
			while (childWrapperIterator.hasNext()) {
				childWrapper = childWrapperIterator.next();
				childWrapper = childWrapper.getCurrentAlternateWrapper(); 
				boolean isDialog = ((childWrapper instanceof UIDialogWrapper));
				// With notHidden, a child is kept only if it is visible and its parent is not
				// hidden, or if it is a dialog, which shows even under a hidden parent.
				if (!notHidden || (!childWrapper.getProperties().isHidden() && (!parentHidden || isDialog))) {
					allChildWrappers.add(childWrapper);
				}
				// Descends on every level when allLevels is set; otherwise it descends only into
				// dialogs, skipping hidden ones under notHidden.
				if (childWrapper.isChildWrappers() && (allLevels || (isDialog && (!notHidden || !childWrapper.getProperties().isHidden())))) {
					// Inside a dialog every level is walked. A dialog resets the inherited hidden
					// state to its own, while other children pass on their parent's hidden state.
					List<UIWrapper> subChildWrappers = childWrapper.getChildWrappers(allLevels || isDialog, notHidden, childWrapper.getProperties().isHidden() || (parentHidden && !isDialog));
					allChildWrappers.addAll(subChildWrappers);
				} 
			}
			return allChildWrappers;
		}
		return getCurrentAlternateWrapper().childWrappers;
	}

	public void addChildWrapper(UIWrapper wrapper) {
		// The list is created before the first child is added.
		if (getCurrentAlternateWrapper().childWrappers == null) {
		    getCurrentAlternateWrapper().childWrappers = new ArrayList<UIWrapper>();
		}
		// Removing by name first makes re-adding a name replace the earlier child and move it to
		// the end.
		removeChildWrapper(wrapper.getName());
		getCurrentAlternateWrapper().childWrappers.add(wrapper);
		setParentWrapper(wrapper);
	}
	
	private void setParentWrapper(UIWrapper childWrapper) {
		// The child and each of its alternates point to this wrapper's current alternate. This
		// keeps getFullName and action bubbling working whichever alternate of the child is
		// active.
		childWrapper.parentWrapper = getCurrentAlternateWrapper();
		if (childWrapper.alternateWrappers != null) {
			Iterator<UIWrapper> alternateChildWrapperIterator = childWrapper.alternateWrappers.values().iterator();
			while (alternateChildWrapperIterator.hasNext()) {
				alternateChildWrapperIterator.next().parentWrapper = getCurrentAlternateWrapper();
			}
		}
	}
	
	/**
	 * Returns the first direct child of the current alternate with an equal name, or null.
	 */
	public UIWrapper getChildWrapper(String name) {
		UIWrapper childWrapper = null;
	    List<UIWrapper> childWrappers = getCurrentAlternateWrapper().childWrappers;
		if (childWrappers != null && !childWrappers.isEmpty()) {
		    for (UIWrapper childWrapperItem : childWrappers) {
				if (childWrapperItem.getName().equals(name)) {
					childWrapper = childWrapperItem;
					break;
				}
		    }
		}
		return childWrapper;
	}
	
	/**
	 * Removes only the first child with that name. A matching dialog is also dropped from the
	 * dialog list. The any-wrapper dialog is cleared when its name matches.
	 */
	public void removeChildWrapper(String name) {
		Iterator<UIWrapper> childWrapperIterator = getCurrentAlternateWrapper().childWrappers != null ? getCurrentAlternateWrapper().childWrappers.iterator() : new ArrayList<UIWrapper>().iterator();
		UIWrapper childWrapper;
		while (childWrapperIterator.hasNext()) {
		    childWrapper = childWrapperIterator.next();
		    if (childWrapper.getName().equals(name)) {
		    	childWrapperIterator.remove();
                if (UIDialogWrapper.class.isAssignableFrom(childWrapper.getClass())) {
	    			if (getCurrentAlternateWrapper().dialogWrappers != null && !getCurrentAlternateWrapper().dialogWrappers.isEmpty()) {
	    			    Iterator<UIDialogWrapper> dialogWrapperIterator = getCurrentAlternateWrapper().dialogWrappers.iterator();
	    				while (dialogWrapperIterator.hasNext()) {
	    				    if (dialogWrapperIterator.next().getName().equals(name)) {
	    				    	dialogWrapperIterator.remove();
	    				    	break;
	    				    }
	    				}
	    			}
    			}
		    	break;
		    }
		}
		if (getAnyWrapperDialog() != null && getAnyWrapperDialog().getName().equals(name)) {
			setAnyWrapperDialog(null);
		}
	}
	
	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
		if (this.eventManager != null) {
			// Gives the event manager a back-reference to this wrapper.
			eventManager.setWrapper(this);
		}
	}

	public UIWrapperData getData() {
		return data;
	}

	protected void setData(UIWrapperData data) {
		this.data = data;
		// Data must be non-null; it is told which wrapper owns it.
		this.data.setWrapper(this);
	}

	public UIWrapperProperties getProperties() {
		return properties;
	}

	protected void setProperties(UIWrapperProperties properties) {
		this.properties = properties;
	}
	
	public void registerAsynchroniusRefresh(SOZResponse response) {
		
	}
	
	public void registerAsynchroniusRefresh(SOZResponse response, int refreshType) {
		
	}
	
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		SOZResponse result = null;
		// UI requests need a provider from obtainUIProvider; otherwise getUIProvider returns null
		// and the call fails.
		if (request.isUi()) {
			result = getUIProvider().performAction(request);
		}
		if (result == null && eventManager != null) {
			result = eventManager.executeAction(request);
			if (result != null && result.getWrapper() != null) {
			    // A menu's result is loaded on behalf of the menu's parent, not the menu itself.
			    UIWrapper loaderWrapper = (this instanceof UIMenuWrapper ? getParentWrapper() : this);
				result.getWrapper().setLoaderWrapper(loaderWrapper);
			}
		}
		// Unhandled requests bubble to the parent until one returns a result. If none does, the
		// top wrapper returns null.
		if (result == null && parentWrapper != null) {
			result = parentWrapper.performAction(request);
		}
		return result; 
	}

	public SOZResponse performActionOnWrapper(UIWrapper wrapper, SOZRequest request, String action, Object ... attributes) throws SOZException {
		// The clone leaves the caller's request unchanged.
		request = (SOZRequest) request.clone();
		request.put("action", action);
		request.setAttribute("sourceWrapper", this);
		// Attributes are key/value pairs with String keys, e.g. ("row", 3, "mode", "edit") sets
		// two attributes. An odd count fails on the missing value.
		if (attributes != null && attributes.length > 0) {
			int index = 0;
			while (index < attributes.length) {
				request.setAttribute((String) attributes[index], attributes[index + 1]);
				index = index + 2;  
			}
		}
		return wrapper.performAction(request);
	}

	public UIProvider getUIProvider() {
		return getCurrentAlternateWrapper().uiProvider;
	}
	
	public void obtainUIProvider(UIProviderFactory providerFactory) throws SOZException {
		// The provider is built for and stored on the current alternate, so each alternate keeps
		// its own provider.
		getCurrentAlternateWrapper().uiProvider = providerFactory.getUIProvider(getCurrentAlternateWrapper());
	}
	
	/**
	 * Each method clones the request, tags it with controller "UIWrapper" and an operation name,
	 * and runs it through the manager found in the request's "sozManager" attribute.
	 */
	public class UIWrapperDataController {
		public void deleteTempFileValue(SOZRequest request, String deletedTempFileId) throws SOZException {
			ISOZManager sozManager = (ISOZManager) request.getAttribute("sozManager");
			SOZRequest operationRequest = (SOZRequest) request.clone();
			operationRequest.put("controller", "UIWrapper");
			operationRequest.put("operation", "deleteTempFileValue");
			operationRequest.setAttribute("deletedTempFileId", deletedTempFileId);
			sozManager.perform(operationRequest);
		}
		
		public void deleteValue(SOZRequest request, String deletedValueId) throws SOZException {
			ISOZManager sozManager = (ISOZManager) request.getAttribute("sozManager");
			SOZRequest operationRequest = (SOZRequest) request.clone();
			operationRequest.put("controller", "UIWrapper");
			operationRequest.put("operation", "deleteValue");
			operationRequest.setAttribute("deletedValueId", deletedValueId);
			sozManager.perform(operationRequest);
		}
		
		public UcValueFile getTempUcValueFile(SOZRequest request, String tempValueFileId, UcValueTypeFile valueTypeFile) throws SOZException {
			ISOZManager sozManager = (ISOZManager) request.getAttribute("sozManager");
			SOZRequest operationRequest = (SOZRequest) request.clone();
			operationRequest.put("controller", "UIWrapper");
			operationRequest.put("operation", "getTempUcValueFile");
			operationRequest.setAttribute("tempValueFileId", tempValueFileId);
			operationRequest.setAttribute("valueTypeFile", valueTypeFile);
			return (UcValueFile) sozManager.perform(operationRequest).get("valueFile");
		}

		public UcValueTypeFile getListItemFileValueType(SOZRequest request) throws SOZException {
			ISOZManager sozManager = (ISOZManager) request.getAttribute("sozManager");
			SOZRequest operationRequest = (SOZRequest) request.clone();
			operationRequest.put("controller", "UIWrapper");
			operationRequest.put("operation", "getListItemFileValueType");
			return (UcValueTypeFile) sozManager.perform(operationRequest).get("valueTypeFile");
		}
	}

	/**
	 * Transient, so it is not serialized. The getter recreates it lazily after deserialization.
	 */
	transient UIWrapper.UIWrapperDataController dataController;
	  
    public UIWrapper.UIWrapperDataController getDataController() {
    	if (dataController == null) {
    		dataController = new UIWrapper.UIWrapperDataController();
    	}
    	return dataController;
    }

    public void addAlternateWrapper(UIWrapper wrapper) {
		if (alternateWrappers == null) {
			alternateWrappers = new HashMap<String, UIWrapper>();
			alternateWrapperIndexes = new HashMap<Integer, String>();
		}
		// Positions are zero-based in order of addition. Adding A then B maps 0 to A and 1 to B.
		alternateWrapperIndexes.put(alternateWrappers.size(), wrapper.getName());
		alternateWrappers.put(wrapper.getName(), wrapper);
		wrapper.masterAlternateWrapper = this;
	}
	
	/**
	 * Leaves currentAlternateWrapperIndex unchanged; only the int overload updates it.
	 */
	public void setCurrentAlternateWrapper(String wrapperName) {
		currentAlternateWrapperName = wrapperName;
	}
	
	/**
	 * One-based: 0 selects the master itself and 2 selects the second alternate added. An index
	 * past the last alternate finds no name and falls back to the master. A nonzero index before
	 * any alternate is added fails on the null map.
	 */
	public void setCurrentAlternateWrapper(int index) {
		if (index == 0) {
			currentAlternateWrapperName = null;
		} else {
		    currentAlternateWrapperName = alternateWrapperIndexes.get(index - 1);
		}
		currentAlternateWrapperIndex = index;
	}
	
	public UIWrapper getCurrentAlternateWrapper() {
		// Returns this when there are no alternates, no current name is set or the name is no alternate.
		return (alternateWrappers != null && currentAlternateWrapperName != null && alternateWrappers.containsKey(currentAlternateWrapperName) ? alternateWrappers.get(currentAlternateWrapperName) : this);
   }
	
	public UIWrapper getAlternateWrapper(int index) {
		// One-based like setCurrentAlternateWrapper: with two alternates, index 2 gives the second
		// and index 3 gives null.
		return (alternateWrapperIndexes != null && alternateWrapperIndexes.size() > index - 1 ? alternateWrappers.get(alternateWrapperIndexes.get(index - 1)) : null);
   }
   
	public int getAlternateWrappersAmount() {
	    return alternateWrappers == null ? 0 : alternateWrappers.size();
    }

    public int getCurrentAlternateWrapperIndex() {
		return currentAlternateWrapperIndex;
	}

	public UIWrapper getMasterAlternateWrapper() {
	    return masterAlternateWrapper;
	}
    
    public void copyFrom(UIWrapper wrapper) {
		// Data and properties are shared, not copied. setData moves the data's back-reference to
		// this wrapper.
		setData(wrapper.getData());
		setProperties(wrapper.getProperties());
		if (isChildWrappers()) {
			getCurrentAlternateWrapper().childWrappers.clear();
		}
		if (wrapper.isChildWrappers()) {
			// The source's children are added to this wrapper and reparented to it, while the
			// source's list still holds them.
			for (UIWrapper childWrapper : wrapper.childWrappers) {
				addChildWrapper(childWrapper);
			}			
		}
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}
	
}
