/*
 * Builds the SmartClient widget tree for a task explorer. The tree is a container with two panels.
 * The task panel holds a title bar, window icons and, in template debug mode, the current task's
 * own component. The empty-state panel holds a title banner, an open-windows button and one of: a
 * control panel, a grid of shortcut tiles, or a designation heading. display() reads the wrapper's
 * properties and data plus the current UIAdditions settings, builds the tree into guiObject, hides
 * one of the two panels and then calls the superclass. performAction answers the client's request
 * for the task tree by walking the wrapper data's tasks recursively into a flat array literal.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UITaskExplorerWrapperData;
import com.fennoria.soz.web.ui.isc.IscUIObject;
import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

import java.util.List;
import java.util.Map;

public class IscUITaskExplorerProvider extends IscUIProvider {

	private static final long serialVersionUID = 1L;

	public IscUITaskExplorerProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	@Override
	protected void display() throws SOZException {
		// The provider expects a UITaskExplorerWrapper; any other wrapper type makes this cast
		// throw ClassCastException.
		UITaskExplorerWrapper taskExplorerWrapper = (UITaskExplorerWrapper) wrapper;
		
		// Outside portlet mode an outer HLayout carries the asynchronous flag, visibility, width
		// and height; in portlet mode none of these are set and the inner container becomes the
		// root.
		if (!taskExplorerWrapper.getProperties().isPortlet()) {
			// On a repeated display the existing root is cleared and reused rather than recreated,
			// so it keeps the ID from getUIObjectID().
			if (guiObject == null) {
				guiObject = new IscUIObject("HLayout", getUIObjectID());
			} else {
				getUIObject().clear();
			}
			if (taskExplorerWrapper.isAsynchronous()) {
				getUIObject().addProperty("asynchronous", true);
			}
			getUIObject().setHidden(wrapper.getProperties().isHidden());
			getUIObject().addProperty("width", wrapper.getProperties().getWidth());
			getUIObject().addProperty("height", wrapper.getProperties().getHeight());
		}
		// The container gets exactly two members, the task panel and the empty-state panel built
		// below; which one stays visible is decided at the end of display().
		IscUIObject container = new IscUIObject("VLayout", taskExplorerWrapper.getName() + "_Container");
		if (!taskExplorerWrapper.getProperties().isPortlet()) {
			getUIObject().addObject2Array("members", container);
		} else {
			// In portlet mode the container itself becomes guiObject, so the root is a VLayout
			// instead of an HLayout.
			guiObject = container;
		}
		
		IscUIObject taskContainer = new IscUIObject("VLayout", taskExplorerWrapper.getName() + "_taskContainer");
		container.addObject2Array("members", taskContainer);
		taskContainer.addProperty("layoutMargin", 5);
		// Display type 1 draws the task panel without a border.
		if (taskExplorerWrapper.getProperties().getArmDisplayType() != 1) {
			taskContainer.addProperty("border", "1px solid #E0E0E0");
		}
		taskContainer.addProperty("membersMargin", 5);
		
		// Decides whether window icons become real ImgButtons in a header layout or plain links
		// embedded in the additional panel's HTML template.
		boolean showIconsAsButtons = UIAdditions.getCurrentUIAdditions().getWindowIconSettings().isShowIconsAsButtons();
		
		// The fixed ID taskTitlePanel is referenced by the previous/next link scripts below as
		// taskTitlePanel.componentID.
		IscUIObject taskTitlePanelHTMLFlow = new IscUIObject("HTMLFlow", "taskTitlePanel");
		taskTitlePanelHTMLFlow.addProperty("height", 15);
		if (UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitlePanelStyleName() != null) {
			taskTitlePanelHTMLFlow.addProperty("styleName", UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitlePanelStyleName());
		}
		
		// The current task is resolved on the server only in template debug mode; otherwise the
		// title stays empty and the task panel is hidden at the end.
		boolean templateDebugMode = ApplicationProperties.getBooleanProperty("soz_settings.templateDebugMode");
		String taskTitle = null;
		UIWrapper currentWrapper = null;
		String currentTaskId = null;
		if (templateDebugMode) {
			// When the map of current task IDs has exactly one entry, its single value is taken;
			// for an empty or multi-entry map the single current task ID is used if set.
			if (taskExplorerWrapper.getData().getCurrentTaskIds() != null && taskExplorerWrapper.getData().getCurrentTaskIds().size() == 1) {
				currentTaskId = (String) taskExplorerWrapper.getData().getCurrentTaskIds().values().toArray()[0];
				
			} else if (taskExplorerWrapper.getData().getCurrentTaskId() != null) {
				currentTaskId = taskExplorerWrapper.getData().getCurrentTaskId();
			}
			
			// The title comes from the task's wrapper if it is non-empty, else from the data's
			// title lookup, which may also yield null.
			if (currentTaskId != null) {
				currentWrapper = taskExplorerWrapper.getData().getTaskWrapper(currentTaskId);
				if (currentWrapper != null && currentWrapper.getTitle() != null && !"".equals(currentWrapper.getTitle())) {
					taskTitle = currentWrapper.getTitle();
					
				} else {
					taskTitle = taskExplorerWrapper.getData().getTaskTitle(currentTaskId);
				}
			}
		}
		// Normalised to empty so the quote escaping below never runs on null.
		if (taskTitle == null) {
			taskTitle = "";
		}
		
		String previousTaskRef = null;
		String nextTaskRef = null;
		String componentID = null;
		
		// Previous/next references and the component ID are read only when the current task is a
		// UIAnyWrapper; otherwise all three stay null.
		if (templateDebugMode && currentWrapper instanceof UIAnyWrapper) {
			UIAnyWrapper uiAnyWrapper = (UIAnyWrapper) currentWrapper;
			previousTaskRef = uiAnyWrapper.getData().getAnyUIObject().getProperty("previousTaskRef", String.class);
			nextTaskRef = uiAnyWrapper.getData().getAnyUIObject().getProperty("nextTaskRef", String.class);
			componentID = uiAnyWrapper.getData().getAnyUIObject().getID();
		}
		
		// Each double quote becomes a backslash followed by a quote, matching the escaped quotes
		// used inside the templates; e.g. Say "hi" becomes Say \"hi\".
		taskTitlePanelHTMLFlow.addProperty("taskTitle", taskTitle.replaceAll("\"", "\\\\\""));
		taskTitlePanelHTMLFlow.addProperty("componentID", componentID);
		taskTitlePanelHTMLFlow.addProperty("previousTaskRef", 
				previousTaskRef != null ? previousTaskRef.replaceAll("\"", "\\\\\"") : null);
		taskTitlePanelHTMLFlow.addProperty("nextTaskRef", 
				nextTaskRef != null ? nextTaskRef.replaceAll("\"", "\\\\\"") : null);
		// The blocks are templates themselves: #previousTaskRef# and #nextTaskRef# name the
		// properties set above, and the links submit previous or next for the component held in
		// taskTitlePanel.componentID.
		taskTitlePanelHTMLFlow.addProperty("previousTaskRefBlock", 
				"<text class=\\\"taskTitlePreviousNext\\\"><a href=\\\"javascript: IscHelper.formSubmit(taskTitlePanel.componentID, 'asynchronous', 'action', 'previous');\\\">#previousTaskRef#</a>&nbsp;...&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</text>");
		taskTitlePanelHTMLFlow.addProperty("nextTaskRefBlock", 
				"<text class=\\\"taskTitlePreviousNext\\\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;...&nbsp;<a href=\\\"javascript: IscHelper.formSubmit(taskTitlePanel.componentID, 'asynchronous', 'action', 'next');\\\">#nextTaskRef#</a></text>");
		// The template names the block and title properties as #name#; a configured table class
		// replaces the default inline height and alignment style.
		String taskPanelLinkContentsTemplate = 
				"<table " +
					"cellpadding=\\\"0\\\" " +
					"cellspacing=\\\"0\\\" " +
					(UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() != null ? 
						"class=\\\"" + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() + "\\\"" : 
						"style=\\\"height: 25px; vertical-align: middle; \\\"") +
					">" +
					"<tr>" +
						"<td style=\\\"text-align: left;\\\" class=\\\"taskTitle\\\" nowrap>#previousTaskRefBlock##taskTitle##nextTaskRefBlock#</td>" +
					"</tr>" +
				"</table>";
		taskTitlePanelHTMLFlow.addProperty("contentsTemplate", taskPanelLinkContentsTemplate);
		// Rendering is bound to a client-side IscHelper function, and _initWidget calls it once
		// when the widget initialises.
		taskTitlePanelHTMLFlow.addMethod("updateContent", "IscHelper.taskTitlePanelUpdateContent");
		taskTitlePanelHTMLFlow.addMethod("_initWidget", "function() {this.updateContent();}");
		
		IscUIObject taskTitleAdditionalPanelHTMLFlow = new IscUIObject("HTMLFlow", 
				"taskTitleAdditionalPanel");
		if (UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitlePanelStyleName() != null) {
			taskTitleAdditionalPanelHTMLFlow.addProperty("styleName", 
					UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitlePanelStyleName());
		}
		
		// Here componentID is set only in debug mode with a UIAnyWrapper task, unlike the title
		// panel, where it is always set, possibly to null.
		if (templateDebugMode && componentID != null) {
			taskTitleAdditionalPanelHTMLFlow.addProperty("componentID", componentID);
		}
		taskTitleAdditionalPanelHTMLFlow.addProperty("width", "100%");

		String taskAdditionalContent = null;
		// The additional title comes only from the current task's wrapper, and only when it is
		// non-empty.
		if (templateDebugMode && currentWrapper != null && currentWrapper.getAdditionalTitle() != null && !"".equals(currentWrapper.getAdditionalTitle())) {
			taskAdditionalContent = currentWrapper.getAdditionalTitle();
		}
		if (taskAdditionalContent == null) {
			taskAdditionalContent = "";
		}
		
		taskTitleAdditionalPanelHTMLFlow.addProperty("taskAdditionalContent", 
				taskAdditionalContent.replaceAll("\"", "\\\\\""));
		// Same table as the title template but full width. Without icon buttons it also carries
		// three link cells that submit helper2, helper1 and close, whose hints read minimise all
		// windows, minimise current window and close current window.
		String taskAdditionalPanelLinkContentsTemplate = 
				"<table " +
					"cellpadding=\\\"0\\\" " +
					"cellspacing=\\\"0\\\" " +
					(UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() != null ? 
						"class=\\\"" + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() + "\\\"" : 
						"style=\\\"height: 25px; vertical-align: middle; width: 100%;\\\"") +
					">" +
					"<tr>" +
						"<td style=\\\"text-align: left;\\\" class=\\\"taskTitle\\\" nowrap>"
						+ "&nbsp;&nbsp;#taskAdditionalContent#</td>"
				+ 		(!showIconsAsButtons ? 
							"<td style=\\\"text-align: center; padding-bottom: 3px; \\\" nowrap>&nbsp;&nbsp;<a href=\\\"javascript: IscHelper.formSubmit('" + wrapper.getName() + "', 'action', '" + "helper2" + "');\\\"><img border=\\\"0\\\" src=\\\"images/icon_desktop.png\\\" title=\\\"Свернуть все окна\\\" /></a></td>"
							+ "<td style=\\\"text-align: center; vertical-align: middle; \\\" nowrap>&nbsp;&nbsp;<a href=\\\"javascript: IscHelper.formSubmit('" + wrapper.getName() + "', 'action', '" + "helper1" + "');\\\"><img border=\\\"0\\\" src=\\\"images/minimize.png\\\" title=\\\"Свернуть текущее окно\\\" /></a></td>" 
							+ "<td style=\\\"text-align: center; vertical-align: middle; \\\" nowrap>&nbsp;&nbsp;<a href=\\\"javascript: IscHelper.formSubmit('" + wrapper.getName() + "', 'action', '" + "close" + "');\\\"><img border=\\\"0\\\" src=\\\"images/close.png\\\" title=\\\"Закрыть текущее окно\\\" /></a>&nbsp;&nbsp;</td>" 
						: "")
					+ "</tr>" +
				"</table>";
		taskTitleAdditionalPanelHTMLFlow.addProperty("contentsTemplate", taskAdditionalPanelLinkContentsTemplate);
		taskTitleAdditionalPanelHTMLFlow.addMethod("updateContent", "IscHelper.taskTitleAdditionalPanelUpdateContent");
		taskTitleAdditionalPanelHTMLFlow.addMethod("_initWidget", "function() {this.updateContent();}");
		
		// With icon buttons, the title, the additional panel and an icon strip share one 30-pixel
		// HLayout, and the title takes the remaining width via "*". Without them the two panels
		// stack vertically in the task panel.
		if (showIconsAsButtons) {
			taskTitlePanelHTMLFlow.addProperty("width", "*");
			
			IscUIObject taskHLayout = new IscUIObject("HLayout");
			taskHLayout.addProperty("height", 30);
			taskContainer.addObject2Array("members", taskHLayout);
			taskHLayout.addObject2Array("members", taskTitlePanelHTMLFlow);
			taskHLayout.addObject2Array("members", taskTitleAdditionalPanelHTMLFlow);

			
			IscUIObject iconsHLayout = new IscUIObject("HLayout");
			taskHLayout.addObject2Array("members", iconsHLayout);
			iconsHLayout.addProperty("membersMargin", 3);

			
			// The open-windows button has no action, so addWindowIcon attaches no click handler;
			// mouseDown is bound to IscHelper.taskTreeButtonMouseClick instead. The hint shows the
			// task count, e.g. 3 gives a count of (3).
			IscUIObject selectTaskObject = addWindowIcon(iconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(), UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getSelectTaskSrc(), false, null, null, "Открытые окна (" + taskExplorerWrapper.getData().getTaskAmount() + ")");
			selectTaskObject.addProperty("ID", "taskTreeButton");
			selectTaskObject.addMethod("mouseDown", "IscHelper.taskTreeButtonMouseClick");
			selectTaskObject.addProperty("promptTemplate", "Открытые окна (#taskAmount#)");
			// In the task panel this button is hidden for 0 or 1 task, whereas the empty-state
			// copy below is hidden only for 0.
			if (taskExplorerWrapper.getData().getTaskAmount() < 2) {
				selectTaskObject.addProperty("visibility", "hidden");
			}
						
			// Window buttons appear only when task switching is allowed; the link variant in the
			// additional template does not check this flag.
			if (taskExplorerWrapper.getProperties().isAllowTaskSwitch()) {
				addWindowIcon(iconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(), UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getMinimizeAllSrc(), false, "helper2", null, "Свернуть все окна");
				addWindowIcon(iconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(), UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getMinimizeSrc(), false, "helper1", null, "Свернуть текущее окно");
				addWindowIcon(iconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(), UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getCloseSrc(), false, "close", null, "Закрыть текущее окно");
			}
			
		} else {
			taskContainer.addObject2Array("members", taskTitlePanelHTMLFlow);
			taskContainer.addObject2Array("members", taskTitleAdditionalPanelHTMLFlow);
		}

		// Debug mode embeds the current task's own serialized component under the title bar; its
		// provider must be an IscUIProvider, else the cast throws.
		if (templateDebugMode && currentWrapper != null) {
			IIscSerializableUIComponent taskContent = 
					((IscUIProvider) currentWrapper.getUIProvider()).getSerializableUIComponent();
			taskContainer.addObject2Array("members", taskContent);
		}
		
		
		// Empty-state panel: a right-aligned button row, a centred title banner, then at most one
		// of control panel, shortcuts or designation.
		IscUIObject emptyTaskContainer = new IscUIObject("VLayout", taskExplorerWrapper.getName() + "_emptyTaskContainer");
		emptyTaskContainer.addProperty("layoutMargin", 5);
		container.addObject2Array("members", emptyTaskContainer);
		
		IscUIObject emptyButtonContainer = new IscUIObject("HLayout");
		emptyButtonContainer.addProperty("height", 20);
		emptyButtonContainer.addProperty("width", "100%");
		emptyButtonContainer.addProperty("align", "right");
		emptyTaskContainer.addObject2Array("members", emptyButtonContainer);

		
		IscUIObject titleContainer = new IscUIObject("HLayout");
		titleContainer.addProperty("height", "100%");
		titleContainer.addProperty("width", "100%");
		titleContainer.addProperty("defaultLayoutAlign", "center");
		titleContainer.addProperty("align", "center");
		emptyTaskContainer.addObject2Array("members", titleContainer);
		
		
		IscUIObject titleHtmlContainer = new IscUIObject("HTMLPane");
		titleHtmlContainer.addProperty("width", 900);
		titleHtmlContainer.addProperty("height", 250);
		titleHtmlContainer.addProperty("contents", 
				"<table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\" width=\\\"100%\\\" height=\\\"100%\\\" " +
				"class=\\\"applicationTitleTable\\\"><tr><td>" +
				"Центр взаимодействия с государственной системой обнаружения, " +
				"предупреждения и ликвидации последствий компьютерных атак на " +
				"информационные ресурсы Российской Федерации</td></tr></table>");
		titleContainer.addObject2Array("members", titleHtmlContainer);
		
		
		
		// Second copy of the open-windows button, with its own ID so it can coexist with
		// taskTreeButton on the same page.
		IscUIObject selectTaskObject = addWindowIcon(emptyButtonContainer, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(), UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getSelectTaskSrc(), false, null, null, "Открытые окна (" + taskExplorerWrapper.getData().getTaskAmount() + ")");
		selectTaskObject.addProperty("ID", "taskTreeButton_empty");
		selectTaskObject.addMethod("mouseDown", "IscHelper.taskTreeButtonMouseClick");
		selectTaskObject.addProperty("layoutAlign", "right");
		selectTaskObject.addProperty("promptTemplate", "Открытые окна (#taskAmount#)");
		// Hidden only when there are no tasks at all.
		if (taskExplorerWrapper.getData().getTaskAmount() == 0) {
			selectTaskObject.addProperty("visibility", "hidden");
		}
		// A control panel wrapper takes precedence over shortcuts, and its provider's component
		// must be an IscUIObject.
		if (taskExplorerWrapper.getData().getControlPanelWrapper() != null) {
			IscUIObject controlPanelUIObject = 
					(IscUIObject) ((IscUIProvider) taskExplorerWrapper.getData().getControlPanelWrapper().getUIProvider()).getSerializableUIComponent();
			emptyTaskContainer.addObject2Array("members", controlPanelUIObject);
			
		} else if (!taskExplorerWrapper.getProperties().getShortcuts().isEmpty()) {
			// Each inner list is one row of shortcut keys; each key is looked up in
			// getShortcutProperties() for image, taskTitle, action and the other values used
			// below.
			List<List<String>> shortcuts = taskExplorerWrapper.getProperties().getShortcuts();
			
			IscUIObject shortcutPanelVLayout = new IscUIObject("VLayout");
			emptyTaskContainer.addObject2Array("members", shortcutPanelVLayout);
			shortcutPanelVLayout.addProperty("width", "100%");
			shortcutPanelVLayout.addProperty("height", "100%");
			shortcutPanelVLayout.addProperty("align", "center");
			shortcutPanelVLayout.addProperty("defaultLayoutAlign", "center");
			IscUIObject shortcutPanelSubVLayout = new IscUIObject("VLayout");
			shortcutPanelVLayout.addObject2Array("members", shortcutPanelSubVLayout);
			shortcutPanelSubVLayout.addProperty("width", "*");
			shortcutPanelSubVLayout.addProperty("height", "*");
			shortcutPanelSubVLayout.addProperty("align", "center");
			shortcutPanelSubVLayout.addProperty("defaultLayoutAlign", "left");
			// The counter runs across all rows so shortcut IDs stay unique, e.g. mainShortcut_0 to
			// mainShortcut_5 for two rows of three; it advances only for display type 1.
			int shortcutIndex = 0;
			// Fade-in script for the shortcuts, built only for display type 1
			StringBuilder showShortcutsFunction = null;
			if (taskExplorerWrapper.getProperties().getArmDisplayType() == 1) {
				showShortcutsFunction = new StringBuilder("function() {\n");
			}
			for (List<String> shortcutsRow : shortcuts) {
				// Durations restart for each row. Within a row the durations passed to animateShow
				// run 300, 500, 800, 1200, because the step grows by 100 after each shortcut.
				int shortcutShowPeriod = 300;
				int shortcutShowPeriodSpeedChange = 100;
				
				IscUIObject shortcutRowHLayout = new IscUIObject("HLayout");
				shortcutPanelSubVLayout.addObject2Array("members", shortcutRowHLayout);
				// For type 1, a 900-pixel row fits three 300-pixel shortcut cells exactly.
				if (taskExplorerWrapper.getProperties().getArmDisplayType() == 1) {
					shortcutRowHLayout.addProperty("width", 900);
				} else {
					shortcutRowHLayout.addProperty("width", "*");
				}
				shortcutRowHLayout.addProperty("height", 131);
				shortcutRowHLayout.addProperty("align", "left");
				shortcutRowHLayout.addProperty("defaultLayoutAlign", "center");
				
				for (String shortcut : shortcutsRow) {
					String shortcutID = "mainShortcut_" + shortcutIndex;
					
					// A key missing from the map leaves shortcutProperties null, and the get calls
					// below would then throw NullPointerException.
					Map<String, String> shortcutProperties = 
							taskExplorerWrapper.getProperties().getShortcutProperties().get(shortcut);
					
					IscUIObject shortcutHLayout = new IscUIObject("HLayout");
					shortcutRowHLayout.addObject2Array("members", shortcutHLayout);
					// Type 1 shortcuts start hidden with a fixed ID, and a fade-in call for that
					// ID is appended to the script built for the panel.
					if (taskExplorerWrapper.getProperties().getArmDisplayType() == 1) {
						shortcutHLayout.addProperty("ID", shortcutID);
						shortcutHLayout.addProperty("width", 300);
						shortcutHLayout.addProperty("visibility", "hidden");
						showShortcutsFunction.append(shortcutID + ".animateShow(\"fade\", null, " + shortcutShowPeriod + ", \"smoothEnd\");\n");
						shortcutShowPeriodSpeedChange += 100;
						shortcutShowPeriod += shortcutShowPeriodSpeedChange;
						shortcutIndex++;
					} else {
						shortcutHLayout.addProperty("width", 290);
					}
					shortcutHLayout.addProperty("height", 131);
					shortcutHLayout.addProperty("align", "center");
					shortcutHLayout.addProperty("defaultLayoutAlign", "center");
					
					IscUIObject shortcutHTMLFlow = new IscUIObject("HTMLFlow");
					shortcutHLayout.addObject2Array("members", shortcutHTMLFlow);
					shortcutHTMLFlow.addProperty("overflow", "hidden");
					
					if (taskExplorerWrapper.getProperties().getArmDisplayType() == 1) {
						shortcutHTMLFlow.addProperty("width", 283);
						shortcutHTMLFlow.addProperty("height", 116);
						// The image cell is added only when an image is set; the title cell is
						// left-aligned next to it, or centred when it stands alone.
						shortcutHTMLFlow.addProperty("contents", 
									"<table height='80' width='100%'><tr>" + 
										(shortcutProperties.get("image") != null ? 
											"<td width='74px' style='text-align: center;'>" +
												"<img src='" + shortcutProperties.get("image") + "' width='64'/>" +
											"</td>" : "") +
											"<td style='text-align: " + (shortcutProperties.get("image") != null ? "left" : "center") + ";'>" + 
												shortcutProperties.get("taskTitle") + 
											"</td>" +	
									"</tr></table>");
						shortcutHTMLFlow.addProperty("styleName", "mainShortcut");
						shortcutHTMLFlow.addProperty("shadowSoftness", 6);
						shortcutHTMLFlow.addProperty("shadowOffset", 1);
						shortcutHTMLFlow.addMethod("mouseOver", "IscHelper.mainPageShortcutMouseOverShadow");
						shortcutHTMLFlow.addMethod("mouseOut", "IscHelper.mainPageShortcutMouseOutShadow");
					} else {
						// Other display types draw a coloured tile with edges and shadow, bound to
						// the IscHelper resize handlers, with the animation time and acceleration
						// set here.
						shortcutHTMLFlow.addProperty("width", 250);
						shortcutHTMLFlow.addProperty("height", 100);
						shortcutHTMLFlow.addProperty("contents",
								"<table height='80' width='100%'><tr>" + 
										(shortcutProperties.get("image") != null ? 
											"<td width='74px' style='text-align: center;'>" +
												"<img src='" + shortcutProperties.get("image") + "' width='64'/>" +
											"</td>" : "") +
										"<td style='color: white; font-weight: bold; font-size: 12pt; text-align: " + (shortcutProperties.get("image") != null ? "left" : "center") + ";'>" + 
										shortcutProperties.get("taskTitle") + 
										"</td>" +	
									"</tr></table>");
						if (shortcutProperties.get("backgroundColor") != null) {
							shortcutHTMLFlow.addProperty("backgroundColor", shortcutProperties.get("backgroundColor"));
						}
						if (shortcutProperties.get("backgroundImage") != null) {
							shortcutHTMLFlow.addProperty("backgroundImage", shortcutProperties.get("backgroundImage"));
						}
						shortcutHTMLFlow.addProperty("showEdges", true);
						shortcutHTMLFlow.addProperty("edgeSize", 1);
						shortcutHTMLFlow.addProperty("showShadow", true);
						shortcutHTMLFlow.addProperty("shadowSoftness", 8);
						shortcutHTMLFlow.addProperty("shadowOffset", 5);
						shortcutHTMLFlow.addProperty("animateResizeAcceleration", "smoothEnd");
						shortcutHTMLFlow.addProperty("animateResizeTime", 50);
						shortcutHTMLFlow.addMethod("mouseOver", "IscHelper.mainPageShortcutMouseOverResize");
						shortcutHTMLFlow.addMethod("mouseOut", "IscHelper.mainPageShortcutMouseOutResize");
					}
					shortcutHTMLFlow.addProperty("padding", 10);
					shortcutHTMLFlow.addProperty("cursor", "pointer");
					// Clicking a tile submits this explorer's form with the tile's action,
					// controller, taskId and taskTitle, plus restrictByUserRole only when that
					// value is set.
					shortcutHTMLFlow.addMethod("click", 
							"function() {" +
								"IscHelper.formSubmit(" +
										"'" + wrapper.getName() + "', " +
										"'action', '" + shortcutProperties.get("action") + "', " +
										"'controller', '" + shortcutProperties.get("controller") + "', " +
										"'taskId', '" + shortcutProperties.get("taskId") + "', " +
										(shortcutProperties.get("restrictByUserRole") != null ? 
										"'restrictByUserRole', '" + shortcutProperties.get("restrictByUserRole") + "', " : "") +
										"'taskTitle', '" + shortcutProperties.get("taskTitle") + "');" +
							"}");
					
				}
				
				int startNextShortcutShow;
				if (showShortcutsFunction != null
						&& (startNextShortcutShow = showShortcutsFunction.indexOf("###nextShortcutShow###")) != -1) {
					showShortcutsFunction.replace(
							startNextShortcutShow, 
							startNextShortcutShow + ("###nextShortcutShow###").length(),
							"null");
				}
				
			}
			// Closes the function opened before the loop; the builder exists only for type 1, so
			// the null check below matches this same condition.
			if (taskExplorerWrapper.getProperties().getArmDisplayType() == 1) {
				showShortcutsFunction.append("}");
			}
			if (showShortcutsFunction != null) {
				// The panel's initWidget first calls the superclass, then registers the fade-in
				// function to run when the document is ready.
				shortcutPanelVLayout.addMethod("initWidget", 
						"function(arguments) {\n" +
						"	this.Super(\"initWidget\", arguments);\n" +
						"	$(document).ready(\n" + 
						showShortcutsFunction.toString() + "\n" +
						"	);\n" +
						"}\n");
			}

		} else if (
				!taskExplorerWrapper.getProperties().isPortlet() && 
				taskExplorerWrapper.getProperties().getArmDesignation() != null) {
			// Reached only with no control panel and no shortcuts: outside portlet mode a
			// configured designation is shown as a heading; otherwise the panel keeps just the
			// banner and the button row.
			IscUIObject armTitleVLayoutHTMLFlow = new IscUIObject("HTMLFlow");
			emptyTaskContainer.addObject2Array("members", armTitleVLayoutHTMLFlow);
			armTitleVLayoutHTMLFlow.addProperty("height", "95%");
			armTitleVLayoutHTMLFlow.addProperty("width", "100%");
			armTitleVLayoutHTMLFlow.addProperty("contents", 
					"<table width=\\\"100%\\\" height=\\\"50%\\\">" +
					"<tr>" +
					"<td align=\\\"center\\\">" +
						"<h2 style=\\\"" +
							"color: #333366; " +
							"width: 90%; " +
							"vertical-align: bottom; " +
							"font-size: 14pt; " +
							"font-weight: normal;\\\">" +
						"<br/><i>" + 
						taskExplorerWrapper.getProperties().getArmDesignation() + 
						"</i></h2>" +
					"</td>" +
					"</tr>" +
					"</table>");
		}
		
		// Exactly one of the two panels ends hidden: the empty-state panel only when debug mode
		// resolved a current task, otherwise the task panel.
		if (templateDebugMode) {
			if (currentTaskId != null) {
				emptyTaskContainer.addProperty("visibility", "hidden");
			} else {
				taskContainer.addProperty("visibility", "hidden");
			}
		} else {
			taskContainer.addProperty("visibility", "hidden");
		}
		
		// Called after the tree is complete, so the superclass works on the finished guiObject.
		super.display();
	}
	
	/**
	 * Creates a 40x20 ImgButton styled with iconStyle, appends it to the container's members and
	 * returns it for further setup. A click handler is added only for a non-null action. That
	 * handler runs clickFunctionContent when given, otherwise a form submit of the action.
	 * rightMargin appends a 5-pixel spacer after the button.
	 */
	private IscUIObject addWindowIcon(IscUIObject container, String iconStyle, String iconSrc, boolean rightMargin, String action, String clickFunctionContent, String hint) {
		IscUIObject iconUIObject = new IscUIObject("ImgButton");
		iconUIObject.addProperty("showTitle", false);
		iconUIObject.addProperty("autoDraw", false);
		iconUIObject.addProperty("width", 40);
		iconUIObject.addProperty("height", 20);
		iconUIObject.addProperty("showDown", true);
		iconUIObject.addProperty("prompt", hint);
		iconUIObject.addProperty("imageType", "center");
		iconUIObject.addProperty("baseStyle", iconStyle);
		iconUIObject.addProperty("itemBaseStyle", iconStyle);
		iconUIObject.addProperty("titleStyle", iconStyle);
		iconUIObject.addProperty("actionType", "button");
		iconUIObject.addProperty("src", iconSrc);
		if (action != null) {
			iconUIObject.addMethod("click", 
					"function() {" +
							(clickFunctionContent == null ?
								("IscHelper.formSubmit('" + wrapper.getName() + "', 'action', '" + 
										action + "');")
								: clickFunctionContent) +
							"}");
		}
		container.addObject2Array("members", iconUIObject);
		if (rightMargin) {
			// The spacer is added as a raw script expression rather than as an IscUIObject.
			container.addObject2Array("members", "isc.Canvas.create({width:\"5\"})");
		}
		return iconUIObject;
	}

	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		SOZResponse response = null;
		if (request.getAction() != null && request.getAction().equals("getchild1")) {
			response = new SOZResponse();
			UITaskExplorerWrapperData taskExplorerWrapperData = ((UITaskExplorerWrapper) wrapper).getData();
			StringBuilder tasksJSON = new StringBuilder("[");
			// The selected task is the current one for the client tab named by the clientTabId
			// parameter; the outer brackets are added here around the recursive output.
			tasks2JSON(tasksJSON, taskExplorerWrapperData.getTasks(), taskExplorerWrapperData.getCurrentTaskId(request.get("clientTabId")), null);
			tasksJSON.append("]");
			// The array is script-literal text with single-quoted strings and unquoted keys, not
			// strict JSON.
			response.addResult("SIMPLEASYNCHRESULT", tasksJSON.toString());
		}
		return response;
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
	 * before each quote would be doubled too. E.g. it's becomes it\'s and a\b becomes a\\b.
	 */
	private static String escapeQuoted(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Appends tasks and their descendants depth-first as one flat list, each child carrying a
	 * parentId that points to its parent's task ID.
	 */
	private void tasks2JSON(StringBuilder tasksJSON, List<UITaskExplorerWrapperData.Task> tasks, String currentTaskId, String parentTaskId) {
		if (tasks != null && !tasks.isEmpty()) {
			for (UITaskExplorerWrapperData.Task task : tasks) {
				// The shared builder starts with "[", so a length above 1 means an earlier entry
				// exists, including one from an outer recursion level, and a comma is needed.
				if (tasksJSON.length() > 1) {
					tasksJSON.append(",");
				}
				tasksJSON.append("{id: '" + task.getTaskId() + "', Name: '" + escapeQuoted(task.getName()) + "'");
				if (parentTaskId != null) {
					tasksJSON.append(", parentId: '" + parentTaskId + "'");
				}
				// Only the task whose ID equals currentTaskId is marked selected; a null
				// currentTaskId marks none.
				if (currentTaskId != null && currentTaskId.equals(task.getTaskId())) {
					tasksJSON.append(", selected: true");
				}
				tasksJSON.append(", isOpen: true");
				
				// This local variable shadows the provider's wrapper field and holds the task's
				// attachment, which must be a UIWrapper.
				UIWrapper wrapper = (UIWrapper) task.getAttachment();
				String wrapperId;
				// UIAnyWrapper tasks are identified by their any UI object's ID, all others by
				// their provider's UI object ID, which requires an IscUIProvider.
				if (wrapper instanceof UIAnyWrapper) {
					wrapperId = ((UIAnyWrapper) wrapper).getData().getAnyUIObject().getID();
				} else {
					wrapperId = ((IscUIProvider) wrapper.getUIProvider()).getUIObjectID();
				}
				tasksJSON.append(", wrapperId: '" + wrapperId + "'");
				
				// The entry is closed before recursing, so children follow their parent as
				// separate elements, e.g. T1's entry, then {id: 'T2', ..., parentId: 'T1'}.
				tasksJSON.append("}");
				if (task.getTasks() != null && !task.getTasks().isEmpty()) {
					tasks2JSON(tasksJSON, task.getTasks(), currentTaskId, task.getTaskId());
				}
			}
		}
		
	}
		

}
