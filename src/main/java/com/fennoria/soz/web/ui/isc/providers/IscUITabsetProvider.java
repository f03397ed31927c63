/*
 * Renders a tabset as a SmartClient TabSet in which only the current tab carries serialized
 * content, while the other tabs are emitted as title-only entries. The current pane is a VLayout
 * whose ID is also referenced by name from that tab's entry, optionally framed with a bottom row
 * holding a close button. Tab selection and close clicks go back to the server through
 * IscHelper.formSubmit with an action and a tab index, and a firstTabSelected flag keeps the
 * initial programmatic selection from triggering a submit. Tab title text is HTML-escaped before
 * it goes into the markup.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.wrappers.UITabsetWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

/**
 * UI Provider class for UITabsetWrapper for Isomorphic SmartClient implementation.
 * 
 */
public class IscUITabsetProvider extends IscUIProvider 
{

	/**
	 * Size types that set the tab bar thickness; any other value leaves it unset.
	 */
	private static final String STYLE_MEDIUM_TITLE = "MEDIUM";	
	private static final String STYLE_BIG_TITLE = "BIG";

	public IscUITabsetProvider(final UIWrapper wrapper)
	{
		super(wrapper);
	}
		
	protected void display() throws SOZException 
	{
		final UITabsetWrapper tabsetWrapper = (UITabsetWrapper) wrapper;
		
		// Created once and cleared on later calls, keeping the same object and ID across
		// redisplays.
		if (guiObject == null) 
		{
			guiObject = new IscUIObject("TabSet", getUIObjectID());
		} else {
			getUIObject().clear();
		}
		
		getUIObject().setHidden(wrapper.getProperties().isHidden());

		getUIObject().addProperty("tabBarPosition", tabsetWrapper.getProperties().getPosition());
		getUIObject().addProperty("tabBarAlign", tabsetWrapper.getProperties().getHAlign());
		
		// The size type must not be null, since equals() is called on it; BIG gives a 35-pixel
		// bar, MEDIUM 30.
		if(tabsetWrapper.getProperties().getSizeType().equals(STYLE_BIG_TITLE))
		{
			getUIObject().addProperty("tabBarThickness", 35);
		}
		else if(tabsetWrapper.getProperties().getSizeType().equals(STYLE_MEDIUM_TITLE))
		{
			getUIObject().addProperty("tabBarThickness", 30);
		}
		
		// Read once and reused in the close button's handler and in the initial selectTab call.
		final int currentIndex = tabsetWrapper.getData().getCurrentIndex();
		
		for (String key : tabsetWrapper.getData().getTabKeys()) 
		{
			String currentPaneVariableName = null;
			
			// Only a tab that has a pane and is current gets its content built, so the other tabs'
			// wrappers are not serialized.
			if (tabsetWrapper.getData().hasPane(key) && tabsetWrapper.getData().isCurrent(key))
			{				
				final IscUIObject paneContent = (IscUIObject) ((IscUIProvider) tabsetWrapper.getData().getTabWrapper(key).getUIProvider()).getSerializableUIComponent();
				
				// Built from the tab wrapper's name, e.g. orders gives _orders_Container; it is
				// both the VLayout ID and the pane reference written into the tab entry below, so
				// the two must stay equal.
				currentPaneVariableName = "_" + tabsetWrapper.getData().getTabWrapper(key).getName() + "_Container";
								
				final IscUIObject tabUIObject = new IscUIObject("VLayout", currentPaneVariableName);
				
				// With a close button the pane is a margined VLayout: an edged main area holding
				// the content, then a bottom row where a flexible canvas pushes the close button
				// to the right.
				if (tabsetWrapper.getProperties().isCloseButton()) 
				{
					tabUIObject.addProperty("autoDraw", false);					
					tabUIObject.addProperty("layoutMargin", 3);
					tabUIObject.addProperty("membersMargin", 5);
					
					final IscUIObject tabUIMainAreaObject = new IscUIObject("VLayout");					
					tabUIMainAreaObject.addProperty("height", "*");
					tabUIMainAreaObject.addProperty("showEdges", true);
					tabUIMainAreaObject.addProperty("edgeSize", 3);
					tabUIMainAreaObject.addObject2Array("members", paneContent);					
										
					tabUIObject.addObject2Array("members", tabUIMainAreaObject);
					
					//Check fill vertical property					
					if (!tabsetWrapper.getData().getTabWrapper(key).getProperties().isFillVertical()) {
						// When the content should not fill vertically, a flexible-height canvas
						// below it takes the leftover space so the content keeps its natural
						// height.
						final IscUIObject tabUIMainAreaBottomCanvasObject = new IscUIObject("Canvas");
						tabUIMainAreaBottomCanvasObject.addProperty("height", "*");	
						tabUIMainAreaObject.addObject2Array("members", tabUIMainAreaBottomCanvasObject);
					}
					
					final IscUIObject tabUIBottomSectionObject = new IscUIObject("HLayout");
					
					// The bottom row is two pixels taller than the configured button height.
					tabUIBottomSectionObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings()
							.getButtonSettings().getButtonHeight() + 2);
					tabUIBottomSectionObject.addProperty("autoDraw", false);
					
						final IscUIObject tabUIBottomSectionCanvasObject = new IscUIObject("Canvas");
						
						tabUIBottomSectionCanvasObject.addProperty("width", "*");					
						
						tabUIBottomSectionObject.addObject2Array("members", tabUIBottomSectionCanvasObject);
						
						final IscUIObject tabUIBottomSectionCloseButtonObject = new IscUIObject("IButton");
						
						tabUIBottomSectionCloseButtonObject.addProperty("title", "Закрыть");	
						
						tabUIBottomSectionCloseButtonObject.addProperty("autoDraw", false);
						
						tabUIBottomSectionCloseButtonObject.addProperty("width", 140);
						tabUIBottomSectionCloseButtonObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings()
								.getButtonSettings().getButtonHeight());
						
						tabUIBottomSectionCloseButtonObject.addProperty("showDown", true);
						tabUIBottomSectionCloseButtonObject.addProperty("showRollOver", true);
											
						final String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings()
									.getButtonSettings().getButtonStyle();
						if (buttonStyle != null) {
							tabUIBottomSectionCloseButtonObject.addProperty("baseStyle", buttonStyle);
							tabUIBottomSectionCloseButtonObject.addProperty("itemBaseStyle", buttonStyle);
							tabUIBottomSectionCloseButtonObject.addProperty("titleStyle", buttonStyle);
						}
						
						// The click submits action close with the index captured at display time,
						// passing 'preClose' as the last argument.
						tabUIBottomSectionCloseButtonObject.addMethod("click", new StringBuilder().append("function() {IscHelper.formSubmit('").append(wrapper.getName()).append("', 'action', '").append("close").append("', 'index', ").append(currentIndex).append(", 'preClose');}").toString());
						
						if (wrapper.getProperties().getButtonIcons() != null &&
								wrapper.getProperties().getButtonIcons().containsKey("close")) 
						{
							tabUIBottomSectionCloseButtonObject.addProperty("icon", wrapper.getProperties().getButtonIcons().get("close"));
						}				
										
					tabUIBottomSectionObject.addObject2Array("members", tabUIBottomSectionCloseButtonObject);
					
					tabUIObject.addObject2Array("members", tabUIBottomSectionObject);
				}
				else
				{
					// Without a close button the content sits directly in a VLayout that takes the
					// remaining height.
					tabUIObject.addProperty("height", "*");
					tabUIObject.addObject2Array("members", paneContent);
					
					//Check fill vertical property					
					if (!tabsetWrapper.getData().getTabWrapper(key).getProperties().isFillVertical()) {
						final IscUIObject tabUIMainAreaBottomCanvasObject = new IscUIObject("Canvas");
						tabUIMainAreaBottomCanvasObject.addProperty("height", "*");	
						tabUIObject.addObject2Array("members", tabUIMainAreaBottomCanvasObject);
					}
				}
				
				getUIObject().addObject("currentTabPane", tabUIObject);
				
			}
					
			// Each tab is a literal: a span whose class is isc_tabset_title followed by the size
			// type (e.g. isc_tabset_titleBIG), with the hint as its title attribute and as
			// pickerTitle; the pane reference is added only for the current tab built above.
			getUIObject().addObject2Array("tabs", "{title: \"<span class=\\\"isc_tabset_title" + tabsetWrapper.getProperties().getSizeType()
					+ "\\\" title=\\\"" + escapeTabText(tabsetWrapper.getData().getTabHintTitle(key)) + "\\\">" + escapeTabText(tabsetWrapper.getData().getTabTitle(key)) + "</span>\", pickerTitle: \"" + escapeTabText(tabsetWrapper.getData().getTabHintTitle(key)) + "\"" + (tabsetWrapper.getData().hasPane(key) && tabsetWrapper.getData().isCurrent(key) ?  ", pane: " + currentPaneVariableName : "") + "}");
		}
								
		if (currentIndex >= 0) 
		{
			// Selects the current tab when the widget initializes; a negative index skips this.
			getUIObject().addMethod("_initWidget", "function () {this.selectTab(" + currentIndex + ")}");
		}
		
		// The first tabSelected callback only clears firstTabSelected; later ones submit action
		// select with the chosen tab number.
		getUIObject().addMethod("tabSelected", new StringBuilder().append("function (tabNum) {if (this.firstTabSelected) this.firstTabSelected = false;else IscHelper.formSubmit('").append(wrapper.getName()).append("', 'action', '").append("select").append("', 'index', tabNum);}").toString());
		// The flag is true whenever a current index is set, so the selectTab fired at init is not
		// sent back to the server.
		getUIObject().addProperty("firstTabSelected", tabsetWrapper.getData().getCurrentIndex() != -1);
	}

	/**
	 * Escapes & first so the entities added by the later replacements are not escaped again, then
	 * doubles backslashes; a "b" & c becomes a &quot;b&quot; &amp; c, and null is returned as
	 * null.
	 */
	private static String escapeTabText(final String text)
	{
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\\", "\\\\");
	}

}
