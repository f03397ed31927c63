/*
 * Keeps one wrapper and the widget object rendered from it, and gives wrapper-specific providers
 * shared rendering helpers. Callers get the object through getUIObject or
 * getSerializableUIComponent, which run display. Subclasses override display to build guiObject,
 * and the base display attaches dialog widgets to it. Other helpers build the list of dependent
 * wrappers and toolbar buttons whose click handlers submit a form.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIProvider;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;
import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

import java.util.ArrayList;
import java.util.List;

public abstract class IscUIProvider implements UIProvider {
	
	protected UIWrapper wrapper;
	/**
	 * Set by the subclass's display; the getters below cast it to IscUIObject.
	 */
	protected IIscSerializableUIComponent guiObject;
	
	public IscUIProvider(UIWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
	public IIscSerializableUIComponent getSerializableUIComponent() throws SOZException {
		// Every provider except IscUIAnyProvider re-renders on each call; IscUIAnyProvider returns
		// the object it already holds without rendering.
		if (!(this instanceof IscUIAnyProvider)) {
			return getUIObject(true);
		}
		return guiObject;
	}
	
	public IscUIObject getUIObject() throws SOZException {
		// Renders only when no object exists yet; later calls return the current object unchanged.
		if (guiObject == null) {
			getUIObject(true);
		}
		return (IscUIObject)guiObject;
	}
	
	public String getUIObjectID() throws SOZException {
		return wrapper.getName() + "_rootObject";
	}
	
	public void refresh() {
		
	}
	
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		return null;
	}
	
	public IscUIObject getUIObject(boolean refresh) throws SOZException {
		// display must leave guiObject set, since the wrapper's full name is written onto it
		// afterwards on every call, whether it refreshed or not.
		if (refresh) {
			display();
		}
		((IscUIObject)guiObject).addProperty("_ui_wrapper_", wrapper.getFullName());
		return (IscUIObject)guiObject;
	}
	
	protected void display() throws SOZException {
		// Dialogs
		displayDialogs();
	}
	
	protected void displayDialogs() throws SOZException {
		if (wrapper.getDialogWrappers() != null && !wrapper.getDialogWrappers().isEmpty()) {
			// The top wrapper's already built object supplies the ID each dialog points back to;
			// if that object is not an IscUIObject, for example still null, no dialogs are
			// attached.
			IIscSerializableUIComponent topWrapperGUIComponent = ((IscUIProvider)wrapper.getTopWrapper().getUIProvider()).guiObject;
			if (topWrapperGUIComponent instanceof IscUIObject) {
				IscUIObject topWrapperGUIObject = (IscUIObject)topWrapperGUIComponent;
				// Iterates a copy, so the loop does not walk the wrapper's own list while one-time
				// dialogs are being removed.
				List<UIDialogWrapper> dialogWrappers = new ArrayList<UIDialogWrapper>(wrapper.getDialogWrappers());
				for (UIDialogWrapper dialogWrapper : dialogWrappers) {
					// Each dialog is rendered through its own provider before being added to this
					// object's dialogs array.
					IscUIObject dialogObject = (IscUIObject)((IscUIProvider)dialogWrapper.getUIProvider()).getSerializableUIComponent();
					dialogObject.addProperty("mainWrapperID", topWrapperGUIObject.getID());
					((IscUIObject)guiObject).addObject2Array("dialogs", dialogObject);
					// A one-time dialog is removed from its parent after being attached once, so
					// later displays leave it out.
					if (dialogWrapper.getProperties().isOneTime()) {
						dialogWrapper.getParentWrapper().removeChildWrapper(dialogWrapper.getName());
					}
				}
			}
		}
	}
	
	protected void displayDependantWrappers(IscUIObject guiObject) throws SOZException {
		if (wrapper.getProperties().isDependantWrappers()) {
			// Names a and b give ['a','b']: each name is quoted and followed by a comma, and the
			// last comma is then dropped.
			StringBuilder dependantWrappersArray = new StringBuilder("[");
			for (String wrapperName : wrapper.getProperties().getDependantWrappers()) {
				dependantWrappersArray.append('\'' + wrapperName + '\'');
				dependantWrappersArray.append(',');
			}
			dependantWrappersArray.deleteCharAt(dependantWrappersArray.length() - 1);
			dependantWrappersArray.append("]");
			guiObject.addObject("dependantWrappers", dependantWrappersArray.toString());
		}
	}
	
	protected void addButton(IscUIObject toolbar, String buttonsArrayName, String formId, Action action) throws SOZException {
		// Button process
		if (guiObject instanceof IscUIObject) {
			if (action != null) {
				if (!action.isDisabled()) {
					IscUIObject buttonUIObject = new IscUIObject("IButton");
					toolbar.addObject2Array(buttonsArrayName, buttonUIObject);
					buttonUIObject.addProperty("title", action.getTitle());
					buttonUIObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
					// Width is title length times the per-symbol width plus 20, plus another 20 if
					// the action has an icon; e.g. Save at 7 per symbol gives 48, or 68 with an
					// icon.
					buttonUIObject.addProperty("width", 
						action.getTitle().length() * 
						UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonWidthPerSymbol() +
						20 +
						(wrapper.getProperties().getButtonIcons() != null &&
						 wrapper.getProperties().getButtonIcons().containsKey(action.getCode())?20:0)
					);
					buttonUIObject.addProperty("showDown", true);
					buttonUIObject.addProperty("showRollOver", true);
					// Links the button to its owning widget by that widget's ID.
					buttonUIObject.addProperty("parentName", ((IscUIObject)guiObject).getID());
					String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonStyle();
					if (buttonStyle != null) {
						buttonUIObject.addProperty("baseStyle", buttonStyle);
						buttonUIObject.addProperty("itemBaseStyle", buttonStyle);
						buttonUIObject.addProperty("titleStyle", buttonStyle);
					}
					buttonUIObject.addMethod("click", getActionClickMethod(formId, action));
					if (wrapper.getProperties().getButtonIcons() != null &&
					   wrapper.getProperties().getButtonIcons().containsKey(action.getCode())) {
						buttonUIObject.addProperty("icon", wrapper.getProperties().getButtonIcons().get(action.getCode()));
					}	
				}
			} else {
				// Horizontal filler
				toolbar.addObject2Array(buttonsArrayName, "isc.Canvas.create({width:\"*\"})");
			}
		}		
	}
	
	protected String getActionClickMethod(String formId, Action action) {
		// An override string from the wrapper's properties wins outright. Otherwise formId f1 and
		// code save give formSubmit('f1', 'f1_action', 'save'), and without a formId the wrapper's
		// name is the form and action is the field.
		if (wrapper.getProperties().isActionOverride(action.getCode())) {
			return wrapper.getProperties().getActionOverride(action.getCode());
		}
		if (formId != null) {
			return "function() { IscHelper.formSubmit('" + formId + "', '" + formId + "_action', '" + action.getCode() + "');}";
		}
		return "function() { IscHelper.formSubmit('" + wrapper.getName() + "', 'action', '" + action.getCode() + "');}";
	}

}
