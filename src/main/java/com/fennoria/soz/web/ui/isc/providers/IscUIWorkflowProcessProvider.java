/*
 * Turns a workflow-process wrapper's data and properties into a tree of IscUIObject layout
 * descriptions. The tree is a root VLayout that may hold a title-and-actions block and a spacer,
 * followed by a main VLayout with the process steps laid out two per row and joined by transfer
 * images. display fills the root object, using escapeHtml for user text and
 * prepareTransferImageSection for the blank and arrow cells between steps. It hands over to the
 * superclass display only once the tree is complete. Each step card carries closed and open HTML
 * variants, plus submit handlers that send the wrapper names, the action code and the step id
 * through IscHelper.formSubmit.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIWorkflowProcessWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIWorkflowProcessWrapperData;
import com.fennoria.soz.web.ui.isc.IscUIObject;

public class IscUIWorkflowProcessProvider extends IscUIProvider {

	public IscUIWorkflowProcessProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Rebuilds the layout on every call, keeping the same root object and its getUIObjectID-based
	 * ID when one already exists.
	 */
	protected void display() throws SOZException {

		UIWorkflowProcessWrapper workflowProcessWrapper = (UIWorkflowProcessWrapper) wrapper;

		// Create IscUIObject if needed or clean the existing one
		if(guiObject == null) { guiObject = new IscUIObject("VLayout", getUIObjectID()); }
		else { getUIObject().clear(); }

		// Set the VLayout size and align attributes
		getUIObject().addProperty("width", wrapper.getProperties().getWidth());
		getUIObject().addProperty("height", wrapper.getProperties().getHeight());
		getUIObject().addProperty("align", "center");
		getUIObject().addProperty("defaultLayoutAlign", "center");

		// If we have a title or actions -> add the title and actions section
		if (workflowProcessWrapper.getData().getTitle() != null || workflowProcessWrapper.getData().isActions()) {

			// The block is a fixed 110 pixels high whether it holds a title, a toolbar or both.
			// Its title child gets an ID derived from the root ID, while the toolbar gets no ID.
			IscUIObject titleAndActionsVLayout = new IscUIObject("VLayout", getUIObject().getID() + "_titleAndActionsVLayout");
			getUIObject().addObject2Array("members", titleAndActionsVLayout);
			titleAndActionsVLayout.addProperty("width", "*");
			titleAndActionsVLayout.addProperty("height", 110);
			titleAndActionsVLayout.addProperty("align", "center");
			titleAndActionsVLayout.addProperty("defaultLayoutAlign", "center");

			if (workflowProcessWrapper.getData().getTitle() != null) {

				IscUIObject titleHTMLFlow = new IscUIObject("HTMLFlow", getUIObject().getID() + "_titleHTMLFlow");
				titleAndActionsVLayout.addObject2Array("members", titleHTMLFlow);
				titleHTMLFlow.addProperty("width", 800);
				titleHTMLFlow.addProperty("overflow", "hidden");
				// The title is HTML-escaped before it goes into the table, and a configured title
				// style becomes a class attribute. Quotes in the generated markup are written
				// backslash-escaped, as in every contents string in this file.
				titleHTMLFlow.addProperty("contents", "<table width=\\\"100%\\\" height=\\\"75\\\"" +
						(workflowProcessWrapper.getProperties().getTitleStyle() != null ?
								" class=\\\"" +  workflowProcessWrapper.getProperties().getTitleStyle() + "\\\"" : "") +
								"><tr><td>" + escapeHtml(workflowProcessWrapper.getData().getTitle()).replaceAll("\"", "\\\\\"") + "</td></tr></table>");
			}

			// If we have actions => show the action buttons
			if (workflowProcessWrapper.getData().isActions()) {

				IscUIObject toolbar = new IscUIObject("Toolbar");
				titleAndActionsVLayout.addObject2Array("members", toolbar);
				// Button height comes from the global form settings rather than from the wrapper,
				// and the width of 800 matches the title flow above it.
				toolbar.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
				toolbar.addProperty("width", 800);
				toolbar.addProperty("membersMargin", 5);

				for (Action action : workflowProcessWrapper.getData().getActions()) {

					addButton(toolbar, "buttons", null, action);
				}
			}

			// A 10-pixel spacer, given as raw script text rather than as an IscUIObject, separates
			// the title block from the steps. It is added only when that block exists.
			getUIObject().addObject2Array("members", "isc.Canvas.create({height: \"10px\"})");
		}

		// Main layout section
		IscUIObject leftVLayout = new IscUIObject("VLayout", getUIObject().getID() + "_leftVLayout");
		getUIObject().addObject2Array("members", leftVLayout);
		leftVLayout.addProperty("width", "*");
		leftVLayout.addProperty("height", "*");
		leftVLayout.addProperty("align", "center");
		leftVLayout.addProperty("defaultLayoutAlign", "left");

		// If we have process steps
		if(workflowProcessWrapper.getData().isProcessSteps()) {

			// lastIndex is used to skip the trailing arrow after the final step. With an empty
			// step list it is -1 and the loop body never runs.
			int index = 0;
			int lastIndex = workflowProcessWrapper.getData().getProcessSteps().size() - 1;
			IscUIObject rowHLayout = null;

			for (UIWorkflowProcessWrapperData.ProcessStep processStep : workflowProcessWrapper.getData().getProcessSteps()) {

				// Each even index opens a new row, so a row holds at most two steps. A row starts
				// with a transfer cell: blank for the first row, and an arrow for later rows,
				// continuing the arrow that ended the row before. With three steps, row one is
				// blank, step 0, arrow, step 1, arrow, and row two is arrow, step 2. A full row is
				// 70+320+70+320+70 = 850 pixels wide.
				if(index % 2 == 0) {

					rowHLayout = new IscUIObject("HLayout");
					leftVLayout.addObject2Array("members", rowHLayout);
					rowHLayout.addProperty("width", "*");
					rowHLayout.addProperty("height", 150);
					rowHLayout.addProperty("align", "center");
					rowHLayout.addProperty("defaultLayoutAlign", "left");

					if (index == 0)
						rowHLayout.addObject2Array("members", prepareTransferImageSection("&nbsp;"));
					else
						rowHLayout.addObject2Array("members", prepareTransferImageSection("<img src=\\\"" + workflowProcessWrapper.getProperties().getTransferImage() + "\\\" width=\\\"64px\\\" height=\\\"64px\\\"/>"));
				}

				IscUIObject processStepHLayout = new IscUIObject("HLayout");
				rowHLayout.addObject2Array("members", processStepHLayout);
				processStepHLayout.addProperty("width", 320);
				processStepHLayout.addProperty("height", 131);
				processStepHLayout.addProperty("align", "center");
				processStepHLayout.addProperty("defaultLayoutAlign", "center");

				IscUIObject processStepHTMLFlow = new IscUIObject("HTMLFlow");
				processStepHLayout.addObject2Array("members", processStepHTMLFlow);
				processStepHTMLFlow.addProperty("width", 270);
				processStepHTMLFlow.addProperty("height", 100);
				processStepHTMLFlow.addProperty("overflow", "hidden");
				processStepHTMLFlow.addProperty("backgroundColor", "#efefef");
				processStepHTMLFlow.addProperty("showEdges", true);
				// An emphasized step uses the emphasized edge image only when one is configured
				// and otherwise falls back to the normal edge image. Emphasis also raises the
				// shadow offset from 3 to 4.
				processStepHTMLFlow.addProperty("edgeImage", processStep.isEmphasized() && workflowProcessWrapper.getProperties().getEdgeImageEmphasized() != null ?
						workflowProcessWrapper.getProperties().getEdgeImageEmphasized() : workflowProcessWrapper.getProperties().getEdgeImage());
				processStepHTMLFlow.addProperty("edgeSize", 5);
				processStepHTMLFlow.addProperty("showShadow", true);
				processStepHTMLFlow.addProperty("shadowSoftness", 8);
				processStepHTMLFlow.addProperty("shadowOffset", processStep.isEmphasized() ? 4 : 3);
				processStepHTMLFlow.addProperty("animateResizeAcceleration", "none");
				processStepHTMLFlow.addProperty("animateResizeTime", "200");

				// Action links appear only in the open contents. Each link submits the wrapper
				// name, the fixed _ui_wrapper_ marker, the wrapper's full name, the action code
				// and the step id. A link whose code equals the default action's code gets the
				// class workflowProcessWrapper_processStepDefaultAction instead of
				// workflowProcessWrapper_processStepAction.
				StringBuilder actionsStr = new StringBuilder();
				if (processStep.isActions()) {
					actionsStr.append("<br />");
					for (Action action : processStep.getActions()) {

						actionsStr.append("<br />&raquo; ");
						actionsStr.append("<a href=\\\"javascript:IscHelper.formSubmit(\\\\\\\"" + wrapper.getName() + "\\\\\\\", \\\\\\\"_ui_wrapper_\\\\\\\", \\\\\\\"" + wrapper.getFullName() + "\\\\\\\", \\\\\\\"action\\\\\\\", \\\\\\\"" + action.getCode() + "\\\\\\\", \\\\\\\"step\\\\\\\", \\\\\\\"" + processStep.getId() + "\\\\\\\");\\\" class=\\\"workflowProcessWrapper_processStep" + ( processStep.getDefaultAction() != null && processStep.getDefaultAction().getCode().equals(action.getCode()) ? "Default" : "" ) + "Action\\\">");
						actionsStr.append(escapeHtml(action.getTitle()));
						actionsStr.append("</a>");
					}
				}

				// State designation, image and image title are all looked up by the step's state
				// code. The closed variant shows only the state image and the step title, while
				// the open variant adds the state designation and the action links. The card
				// starts out with the closed variant as its contents.
				String stateDesignation = workflowProcessWrapper.getProperties().getStateDesignation(processStep.getStateCode());
				String stateImage = workflowProcessWrapper.getProperties().getStateImage(processStep.getStateCode());
				String stateImageTitle = workflowProcessWrapper.getProperties().getStateImageTitle(processStep.getStateCode());
				String contentsClosed = "<table height=\\\"80\\\" width=\\\"100%\\\" border=\\\"0\\\"><tr><td width=\\\"74px\\\" style=\\\"text-align: left; vertical-align: top; border-right: 1px #cfcfcf solid; padding: 5px 0px 0px 7px;\\\"><img src=\\\"" + stateImage + "\\\" width=\\\"64\\\" " +
						(stateImageTitle != null ? "title=\\\"" + stateImageTitle.replaceAll("\"", "\\\\\"") + "\\\"" : "")+ "/></td>" +
								"<td style=\\\"text-align: left; border-left: 1px #ffffff solid; padding-left: 8px;\\\"><font class=\\\"workflowProcessWrapper_processStepTitle\\\">" +
								escapeHtml(processStep.getTitle()).replaceAll("\"", "\\\\\"") + "</td></tr></table>";
				String contentsOpen = "<table height=\\\"100\\\" width=\\\"100%\\\"><tr><td width=\\\"74px\\\" style=\\\"text-align: left; vertical-align: top; border-right: 1px #cfcfcf solid; padding: 5px 0px 0px 7px;\\\" ><img src=\\\"" + stateImage + "\\\" width=\\\"64\\\" " +
						(stateImageTitle != null ? "title=\\\"" + stateImageTitle.replaceAll("\"", "\\\\\"") + "\\\"" : "") + "/>" +
						"<br /><br /><font class=\\\"workflowProcessWrapper_processStepState\\\">" + stateDesignation + "</font></td>" +
						"<td style=\\\"text-align: left; border-left: 1px #ffffff solid; padding-left: 8px;\\\"><font class=\\\"workflowProcessWrapper_processStepTitle\\\">" + escapeHtml(processStep.getTitle()).replaceAll("\"", "\\\\\"") + "</font>" + actionsStr.toString() + "</td></tr></table>";
				processStepHTMLFlow.addProperty("contents", contentsClosed);
				processStepHTMLFlow.addProperty("contentsClosed", contentsClosed);
				processStepHTMLFlow.addProperty("contentsOpen", contentsOpen);

				// With a default action, the whole card becomes clickable and submits that action
				// with the same arguments as the links. It uses single quotes because the code is
				// a function body rather than an HTML attribute.
				if (processStep.getDefaultAction() != null) {

					processStepHTMLFlow.addProperty("cursor", "pointer");
					processStepHTMLFlow.addMethod("click", "function() {IscHelper.formSubmit('" + wrapper.getName() + "', '_ui_wrapper_', '" + wrapper.getFullName() + "', 'action', '" + processStep.getDefaultAction().getCode() + "', 'step', '" + processStep.getId() + "');}");
				}


				// A value of -1 means no resize amount is configured, and the property is then
				// left off entirely.
				if(workflowProcessWrapper.getProperties().getWidthResize()	!= -1)
					processStepHTMLFlow.addProperty("widthResize", workflowProcessWrapper.getProperties().getWidthResize());

				if(workflowProcessWrapper.getProperties().getHeightResize()	!= -1)
					processStepHTMLFlow.addProperty("heightResize", workflowProcessWrapper.getProperties().getHeightResize());

				// The hover handlers are referenced by name on IscHelper rather than generated
				// inline.
				processStepHTMLFlow.addMethod("mouseOver", "IscHelper.mainPageShortcutMouseOver");
				processStepHTMLFlow.addMethod("mouseOut", "IscHelper.mainPageShortcutMouseOut");

				if (index != lastIndex)
					rowHLayout.addObject2Array("members", prepareTransferImageSection("<img src=\\\"" + workflowProcessWrapper.getProperties().getTransferImage() + "\\\" width=\\\"64px\\\" height=\\\"64px\\\"/>"));

				index ++;
			}
		}
		// Called only after the full member tree is built, so the superclass receives the finished
		// root object.
		super.display();
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns null for null input. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {

		if (text == null) { return null; }

		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a cell 70 pixels wide and 131 pixels high, matching the step cell height, that
	 * centres the given HTML fragment. Callers pass either &nbsp; or an arrow image tag.
	 */
	private IscUIObject prepareTransferImageSection(String content) {

		IscUIObject transferImageSectionHLayout = new IscUIObject("HLayout");
		transferImageSectionHLayout.addProperty("width", 70);
		transferImageSectionHLayout.addProperty("height", 131);
		transferImageSectionHLayout.addProperty("align", "center");
		transferImageSectionHLayout.addProperty("defaultLayoutAlign", "left");

		IscUIObject transferImageHTMLFlow = new IscUIObject("HTMLFlow");
		transferImageSectionHLayout.addObject2Array("members", transferImageHTMLFlow);
		transferImageHTMLFlow.addProperty("overflow", "hidden");
		transferImageHTMLFlow.addProperty("contents", "<table width=\\\"100%\\\" height=\\\"131\\\"><tr><td style=\\\"text-align: center;\\\">" + content + "</td></tr></table>");

		return transferImageSectionHLayout;
	}
}
