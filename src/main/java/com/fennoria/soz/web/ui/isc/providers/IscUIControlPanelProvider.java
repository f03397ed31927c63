/*
 * Builds a client-side layout tree for a control panel: a centred root VLayout, an optional title
 * band, and rows of clickable tiles, one per panel item. The wrapper's data supplies rows as lists
 * of items. Each item becomes an HLayout holding an HTMLFlow, whose markup comes in a compact
 * closed form and a fuller open form with description and action links. Sizes for rows, tiles and
 * markup tables all shift by the same height delta from the wrapper properties. The finished tree
 * goes to the base display once every member is attached.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIControlPanelWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIControlPanelWrapperData;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.util.List;

public class IscUIControlPanelProvider extends IscUIProvider {

	public IscUIControlPanelProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	protected void display() throws SOZException {

		// The cast assumes the provider was built for a control panel wrapper; any other wrapper
		// type fails here with a ClassCastException.
		UIControlPanelWrapper controlPanelWrapper = (UIControlPanelWrapper) wrapper;
		
		// The root object is created once and reused; on later calls it is cleared so the
		// properties and members added below do not pile up on top of those from an earlier
		// display.
		if (guiObject == null) {
			guiObject = new IscUIObject("VLayout", getUIObjectID());
		}
		else
			getUIObject().clear();
		getUIObject().addProperty("width", wrapper.getProperties().getWidth());
		getUIObject().addProperty("height", wrapper.getProperties().getHeight());
		getUIObject().addProperty("align", "center");
		getUIObject().addProperty("defaultLayoutAlign", "center");
		if (wrapper.isAsynchronous())
			getUIObject().addProperty("asynchronous", true);
		
		// Child IDs are the root ID plus a fixed suffix, so the title and layout pieces keep
		// distinct, predictable IDs for each panel.
		IscUIObject leftVLayoutMain = new IscUIObject("VLayout", getUIObject().getID() + "_leftVLayoutMain");
		getUIObject().addObject2Array("members", leftVLayoutMain);
		leftVLayoutMain.addProperty("width", "*");
		leftVLayoutMain.addProperty("height", "*");
		// With a title the content is pushed to the top so the rows start right under the title
		// band; without one the rows are centred vertically.
		leftVLayoutMain.addProperty("align", controlPanelWrapper.getProperties().isTitle() ? "top" : "center");
		leftVLayoutMain.addProperty("defaultLayoutAlign", "center");

		// Holds the layout that rows are appended to: the 65% lower part when a title is shown,
		// otherwise the main layout itself.
		IscUIObject containerLayout;
		if (controlPanelWrapper.getProperties().isTitle()) {
			//display the title
			IscUIObject leftVLayoutTitle = new IscUIObject("VLayout", getUIObject().getID() + "_leftVLayoutTitle");
			leftVLayoutMain.addObject2Array("members", leftVLayoutTitle);
			leftVLayoutTitle.addProperty("width", "800");
			leftVLayoutTitle.addProperty("height", "35%");
			leftVLayoutTitle.addProperty("align", "center");
			leftVLayoutTitle.addProperty("defaultLayoutAlign", "center");

			IscUIObject htmlFlowTitle = new IscUIObject("HTMLFlow", getUIObject().getID() + "_title");
			leftVLayoutTitle.addObject2Array("members", htmlFlowTitle);
			// Attribute quotes in this markup are written as backslash-quote pairs, and
			// escapeQuotes gives the title text the same treatment so a quote inside the title
			// follows that convention.
			htmlFlowTitle.addProperty("contents", "<table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\" width=\\\"100%\\\" class=\\\"" + 
					controlPanelWrapper.getProperties().getTitleCSSClass() + "\\\"><tr><td>" +
					escapeQuotes(controlPanelWrapper.getProperties().getTitle()) +
					"</td></tr></table>");
			
			IscUIObject leftVLayout = new IscUIObject("VLayout", getUIObject().getID() + "_leftVLayout");
			leftVLayoutMain.addObject2Array("members", leftVLayout);
			leftVLayout.addProperty("width", "*");
			leftVLayout.addProperty("height", "65%");
			leftVLayout.addProperty("align", "top");
			leftVLayout.addProperty("defaultLayoutAlign", "center");
			
			containerLayout = leftVLayout;
		}
		else
			containerLayout = leftVLayoutMain;
		
		//display the controlPanelItems
		if (controlPanelWrapper.getData().isControlPanelItems()) {
			// Each inner list is one row of tiles; an empty inner list still yields an empty row
			// of full height.
			for (List<UIControlPanelWrapperData.ControlPanelItem> controlPanelItems : controlPanelWrapper.getData().getControlPanelItems()) {
				IscUIObject rowHLayout = new IscUIObject("HLayout");
				containerLayout.addObject2Array("members", rowHLayout);
				rowHLayout.addProperty("width", "*");
				// Example with a height delta of 20: rows get 170, tiles 151, the HTMLFlow 120,
				// the closed table 100 and the open table 120, so the open markup fills the flow
				// exactly while the tile leaves room for edges and shadow.
				rowHLayout.addProperty("height", 150 + controlPanelWrapper.getProperties().getHeightDelta());
				rowHLayout.addProperty("align", "center");
				rowHLayout.addProperty("defaultLayoutAlign", "left");
				
				for (UIControlPanelWrapperData.ControlPanelItem controlPanelItem : controlPanelItems) {
					IscUIObject controlPanelHLayout = new IscUIObject("HLayout");
					rowHLayout.addObject2Array("members", controlPanelHLayout);
					controlPanelHLayout.addProperty("width", 320);
					controlPanelHLayout.addProperty("height", 131 + controlPanelWrapper.getProperties().getHeightDelta());
					controlPanelHLayout.addProperty("align", "center");
					controlPanelHLayout.addProperty("defaultLayoutAlign", "center");
					
					IscUIObject controlPanelHTMLFlow = new IscUIObject("HTMLFlow");
					controlPanelHLayout.addObject2Array("members", controlPanelHTMLFlow);
					controlPanelHTMLFlow.addProperty("width", 270);
					controlPanelHTMLFlow.addProperty("height", 100 + controlPanelWrapper.getProperties().getHeightDelta());
					controlPanelHTMLFlow.addProperty("overflow", "hidden");
					controlPanelHTMLFlow.addProperty("backgroundColor", "#efefef");
					controlPanelHTMLFlow.addProperty("showEdges", true);
					// The emphasized edge image is used only when the item is emphasized and such
					// an image is configured; otherwise the normal edge image applies.
					controlPanelHTMLFlow.addProperty("edgeImage", (controlPanelItem.isEmphasized() && 
							controlPanelWrapper.getProperties().getEdgeImageEmphasized() != null) ? 
									controlPanelWrapper.getProperties().getEdgeImageEmphasized() : controlPanelWrapper.getProperties().getEdgeImage());
					controlPanelHTMLFlow.addProperty("edgeSize", 5);
					controlPanelHTMLFlow.addProperty("showShadow", true);
					controlPanelHTMLFlow.addProperty("shadowSoftness", 8);
					controlPanelHTMLFlow.addProperty("shadowOffset", 3);
					
					controlPanelHTMLFlow.addProperty("animateResizeAcceleration", "none");
					controlPanelHTMLFlow.addProperty("animateResizeTime", "200");
					
					// Stays empty when the item has no actions, so the open markup then ends after
					// the title and description.
					StringBuilder actionsStr = new StringBuilder();
					if (controlPanelItem.isActions()) {
						actionsStr.append("<br />");
						for (Action action : controlPanelItem.getActions()) {
							actionsStr.append("<br />&raquo; ");
							// Each link submits the wrapper's form with the action code. The class
							// becomes controlPanelWrapper_controlPanelDefaultAction for the action
							// whose code equals the default action's code, and
							// controlPanelWrapper_controlPanelAction for the rest.
							actionsStr.append("<a href=\\\"javascript:IscHelper.formSubmit('" +
									wrapper.getName() + "', '_ui_wrapper_', '" +
									wrapper.getFullName() + "', 'action', '" +
									action.getCode() + "');\\\" class=\\\"controlPanelWrapper_controlPanel" + (controlPanelItem.getDefaultAction() != null && 
											controlPanelItem.getDefaultAction().getCode().equals(action.getCode()) ? "Default" : "") + "Action\\\">");
							actionsStr.append(action.getTitle());
							actionsStr.append("</a>");							
						}
					}
					
					// The closed form shows only the optional 64px image cell and the title; the
					// title cell gets 8px of left padding with an image and 20px without one.
					String contentsClosed = "<table height=\\\"" + (80 + controlPanelWrapper.getProperties().getHeightDelta()) +
							"\\\" width=\\\"100%\\\" border=\\\"0\\\"><tr>" +
							(controlPanelItem.getImageUrl() != null ?
								"<td width=\\\"74px\\\" style=\\\"text-align: left; vertical-align: top; border-right: 1px #cfcfcf solid; padding: 5px 0px 0px 7px;\\\"><img src=\\\"" +
									controlPanelItem.getImageUrl() + "\\\" width=\\\"64\\\"/></td>" : "") +
							"<td style=\\\"text-align: left; " +
								(controlPanelItem.getImageUrl() != null ?
								"border-left: 1px #ffffff solid; padding-left: 8px;" :
								" padding-left: 20px") +
								"\\\"><font class=\\\"" +
								controlPanelWrapper.getProperties().getControlPanelTitleClass() + "\\\">" +
								escapeQuotes(controlPanelItem.getTitle()) + "</td></tr></table>";

					// The open form repeats that layout in a taller table and adds the
					// description, when present, plus the action links.
					String contentsOpen = "<table height=\\\"" + (100 + controlPanelWrapper.getProperties().getHeightDelta()) +
							"\\\" width=\\\"100%\\\"><tr>" +
							(controlPanelItem.getImageUrl() != null ?
								"<td width=\\\"74px\\\" style=\\\"text-align: left; vertical-align: top; border-right: 1px #cfcfcf solid; padding: 5px 0px 0px 7px;\\\" ><img src=\\\"" +
									controlPanelItem.getImageUrl() + "\\\" width=\\\"64\\\"/></td>" : "") +
							"<td style=\\\"text-align: left; " +
								(controlPanelItem.getImageUrl() != null ?
								"border-left: 1px #ffffff solid; padding-left: 8px;" :
								" padding-left: 20px") + "\\\">" + 
							"<font class=\\\"" +
								controlPanelWrapper.getProperties().getControlPanelTitleClass() + "\\\">" +
								escapeQuotes(controlPanelItem.getTitle()) +
								"</font>" + (controlPanelItem.getDescription() != null ?
							"<br /><font class=\\\"controlPanelWrapper_controlPanelDescription\\\">" + escapeQuotes(controlPanelItem.getDescription()) +
								"</font>" : "") +
								actionsStr.toString() +
								"</td></tr></table>";

					// The tile starts out with the closed markup, and both variants are also
					// stored as separate properties next to it.
					controlPanelHTMLFlow.addProperty("contents", contentsClosed);
					controlPanelHTMLFlow.addProperty("contentsClosed", contentsClosed);
					controlPanelHTMLFlow.addProperty("contentsOpen", contentsOpen);
					// Only items with a default action are clickable as a whole. The click submits
					// the default action's code together with the item id, which the per-action
					// links do not send.
					if (controlPanelItem.getDefaultAction() != null) {
						controlPanelHTMLFlow.addProperty("cursor", "pointer");						
						controlPanelHTMLFlow.addMethod("click", "function() {IscHelper.formSubmit('" +
								wrapper.getName() + "', '_ui_wrapper_', '" +
								wrapper.getFullName() + "', 'action', '" +
								controlPanelItem.getDefaultAction().getCode() + "', 'controlPanelItemId', '" +
								controlPanelItem.getId() + "');}");
					}
					// Hover handlers are referenced by name rather than inlined, so every tile
					// shares the same helper functions.
					controlPanelHTMLFlow.addMethod("mouseOver", "IscHelper.mainPageShortcutMouseOverResize");
					controlPanelHTMLFlow.addMethod("mouseOut", "IscHelper.mainPageShortcutMouseOutResize");
				}
			}
		}
		
		super.display();
	}

	/**
	 * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
	 * before each quote would itself be doubled. Example: a"b\c becomes a\"b\\c. A null value
	 * throws a NullPointerException.
	 */
	private static String escapeQuotes(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
