/*
 * Builds the client-side definition of a modal dialog window from a dialog wrapper, choosing the
 * body by dialog type. Choose dialogs get a single-select record list, info, warning and error
 * dialogs an HTML message pane, and container dialogs another provider's component. A button row
 * with one button per wrapper action follows the body inside one VLayout, which becomes the
 * window's item. Choose dialogs link the list and the buttons through generated button IDs and a
 * record field on the form registered first. Finally, child dialogs are checked so the window can
 * get a custom draw handler.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIChooseDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIMessageDialogWrapperData;
import com.fennoria.soz.web.ui.isc.IscUIObject;
import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

import java.util.List;

public class IscUIDialogProvider extends IscUIProvider {

	public IscUIDialogProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	protected void display() throws SOZException {
		// The cast fails with a ClassCastException for a wrapper that is not a dialog wrapper.
		UIDialogWrapper dialogWrapper = (UIDialogWrapper) wrapper;

		// A reused window is cleared before rebuilding so properties and items are not duplicated
		// across calls.
		if (guiObject == null)
			guiObject = new IscUIObject("Window", getUIObjectID());
		else
			getUIObject().clear();

		// dialog type 50: choose dialog with a record list
		if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_CHOOSE) {
			// Registers a form whose action and record values start empty. The list's selection
			// handler and the buttons' click code below both refer to it through getFormId, so
			// this step has to come before them.
			getUIObject().setForm("form_UIDialogWrapper_" + wrapper.getFullName(), "_ui_wrapper_", wrapper.getFullName(), "action", "", "record", "");
		}

		if (wrapper.isAsynchronous())
			getUIObject().addProperty("asynchronous", true);
		getUIObject().setHidden(wrapper.getProperties().isHidden());
		getUIObject().addProperty("title", dialogWrapper.getProperties().getTitle());
		getUIObject().addProperty("autoSize", true);
		getUIObject().addProperty("autoCenter", true);
		getUIObject().addProperty("isModal", true);
		getUIObject().addProperty("showModalMask", true);
		// The window draws itself immediately only when the wrapper is set to show automatically;
		// otherwise it is defined but left undrawn.
		getUIObject().addProperty("autoDraw", wrapper.getProperties().isAutoShow());
		getUIObject().addProperty("showHeaderIcon", false);
		getUIObject().addProperty("showCloseButton", false);
		getUIObject().addProperty("showMinimizeButton", false);
		getUIObject().addProperty("showResizer", false);
		getUIObject().addProperty("canDragReposition", false);

		IscUIObject dialogLayout = new IscUIObject("VLayout");

		// A null or "100%" width falls back to 400 pixels. Any other value must be a plain integer
		// string, since a value such as "300px" makes Integer.parseInt throw
		// NumberFormatException.
		dialogLayout.addProperty("width",
				wrapper.getProperties().getWidth() == null || wrapper.getProperties().getWidth().equals("100%") ? 400 : Integer.parseInt(wrapper.getProperties()
						.getWidth()));

		dialogLayout.addProperty("defaultLayoutAlign", "center");
		dialogLayout.addProperty("membersMargin", 10);
		dialogLayout.addProperty("layoutMargin", 10);
		dialogLayout.addProperty("className", "tabSetContainer");

		// Choose dialogs default to 250 pixels of height and message dialogs to 100, using the
		// same null-or-"100%" rule as the width.
		if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_CHOOSE) {
			dialogLayout.addProperty(
					"height",
					wrapper.getProperties().getHeight() == null || wrapper.getProperties().getHeight().equals("100%") ? 250 : Integer.parseInt(wrapper.getProperties()
							.getHeight()));

			IscUIObject dialogList = new IscUIObject("ListGrid");
			dialogList.addProperty("width", "100%");
			dialogList.addProperty("height", "100%");
			dialogList.addProperty("alternateRecordStyles", true);
			dialogList.addProperty("showHeader", false);
			dialogList.addProperty("wrapCells", true);
			dialogList.addProperty("fixedRecordHeights", false);
			dialogList.addProperty("selectionType", "single");

			// Generated JavaScript: after each selection change, every non-cancel button is
			// enabled only while a row is selected. The selected row's key is copied into the
			// form's record field, which is cleared when nothing is selected.
			String selectionChanged = "function (record, state) {";

			// Button references are rebuilt from the wrapper name and action code, matching the
			// IDs given to the IButtons below. Example: wrapper "pick" with action "ok" yields
			// pick_okButton.setDisabled(!this.anySelected());
			for (Action action : dialogWrapper.getData().getActions()) {
				if (!action.getCode().equals("cancel"))
					selectionChanged += wrapper.getName() + '_' + action.getCode() + "Button.setDisabled(!this.anySelected());";
			}

			// The target field's name is the form id followed by "_record".
			selectionChanged += "if (this.anySelected()) {" + "\tdocument.forms['" + getUIObject().getFormId() + "'].elements['" + getUIObject().getFormId()
					+ "_record'].value = this.getSelectedRecord().key;" + "} else {" + "\tdocument.forms['" + getUIObject().getFormId() + "'].elements['"
					+ getUIObject().getFormId() + "_record'].value = '';" + "}";
			selectionChanged += "}";
			dialogList.addMethod("selectionChanged", selectionChanged);

			UIChooseDialogWrapperData chooseDialogWrapperData = (UIChooseDialogWrapperData) dialogWrapper.getData();

			// Each map entry becomes one row object, and only the designation is declared as a
			// field, so the key is not shown as a column. Both values pass through jsString
			// because they are spliced into JavaScript object literals.
			for (String key : chooseDialogWrapperData.getRecords().keySet()) {
				dialogList.addObject2Array("data", "{key: \"" + jsString(key) + "\", designation: \"" + jsString(chooseDialogWrapperData.getRecords().get(key)) + "\"}");
			}
			dialogList.addObject2Array("fields", "{name: \"designation\", type: \"text\", width: \"100%\"}");
			dialogLayout.addObject2Array("members", dialogList);
		} else if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_INFO || dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_WARNING
				|| dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_ERROR) {
			IscUIObject messagePane = new IscUIObject("HTMLPane");

			messagePane.addProperty(
					"height",
					wrapper.getProperties().getHeight() == null || wrapper.getProperties().getHeight().equals("100%") ? 100 : Integer.parseInt(wrapper.getProperties()
							.getHeight()));
			// Line breaks in the message become <br /> tags so multi-line messages keep their
			// breaks in the HTML pane.
			messagePane.addProperty("contents", ((UIMessageDialogWrapperData) dialogWrapper.getData()).getMessage().replaceAll("\n", "<br />"));

			dialogLayout.addObject2Array("members", messagePane);
		} else if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_CONTAINER) {
			// Container dialogs take width and height straight from the properties, without the
			// numeric defaults applied above.
			dialogLayout.addProperty("width", dialogWrapper.getProperties().getWidth());
			dialogLayout.addProperty("height", dialogWrapper.getProperties().getHeight());

			UIContainerDialogWrapperData dialogWrapperData = (UIContainerDialogWrapperData) dialogWrapper.getData();
			// The content wrapper's provider must be an IscUIProvider. Its component is attached
			// to the window under the name content and joined to the layout by ID, and content is
			// also where the cancel code below looks for a preClose hook.
			IIscSerializableUIComponent contentUIObject = ((IscUIProvider) dialogWrapperData.getContent().getUIProvider()).getSerializableUIComponent();
			getUIObject().addObject("content", contentUIObject);
			dialogLayout.addObject2Array("members", contentUIObject.getID());
		}
		IscUIObject buttonPane = new IscUIObject("HLayout");
		buttonPane.addProperty("width", "*");
		// Button height comes from the current UI additions' form settings; the pane and each
		// button share it.
		buttonPane.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
		buttonPane.addProperty("membersMargin", 5);
		buttonPane.addProperty("align", "center");

		dialogLayout.addObject2Array("members", buttonPane);

		// With no actions, the button pane is still added but stays empty.
		if (dialogWrapper.getData().getActions() != null && !dialogWrapper.getData().getActions().isEmpty()) {
			for (Action action : dialogWrapper.getData().getActions()) {
				// Button IDs follow the name_codeButton pattern that the choose list's selection
				// handler relies on; two actions with the same code would yield the same ID.
				IscUIObject dialogButton = new IscUIObject("IButton", wrapper.getName() + '_' + action.getCode() + "Button");
				dialogButton.addProperty("title", action.getTitle());
				dialogButton.addProperty("autoDraw", false);
				dialogButton.addProperty("width", 120);
				dialogButton.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
				dialogButton.addProperty("showDown", true);
				dialogButton.addProperty("showRollOver", true);
				dialogButton.addProperty("dialogName", dialogWrapper.getName());

				String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonStyle();
				if (buttonStyle != null) {
					dialogButton.addProperty("baseStyle", buttonStyle);
					dialogButton.addProperty("itemBaseStyle", buttonStyle);
					dialogButton.addProperty("titleStyle", buttonStyle);
				}

				if (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey(action.getCode()))
					dialogButton.addProperty("icon", wrapper.getProperties().getButtonIcons().get(action.getCode()));

				// In choose dialogs, every button except cancel starts disabled until a row is
				// selected.
				if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_CHOOSE && !action.getCode().equals("cancel"))
					dialogButton.addProperty("disabled", true);

				// The codes cancel, no and close take the closing path. Every other code hides the
				// dialog and submits its action, through the registered form for choose dialogs
				// and through the wrapper-named form otherwise.
				if (!action.getCode().equals("cancel") && !action.getCode().equals("no") && !action.getCode().equals("close")) {
					if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_CHOOSE)
						dialogButton.addMethod("click", "function() {" + "eval(this.dialogName + '_rootObject').hide(); " + "IscHelper.formSubmit('" + getUIObject().getFormId()
								+ "', '" + getUIObject().getFormId() + "_action', '" + action.getCode() + "');}");
					else
						dialogButton.addMethod("click", "function() {" + "eval(this.dialogName + '_rootObject').hide(); " + "IscHelper.formSubmit('" + wrapper.getName()
								+ "', 'action', '" + action.getCode() + "');}");
				} else {
					StringBuilder cancelFunction = new StringBuilder("function() {\n");

					// One-time dialogs close through the window's closeClick, going through a
					// preClose hook when the content (for container dialogs) or the window itself
					// defines one. Other dialogs are hidden, and the action is submitted with an
					// extra preClose argument.
					if (dialogWrapper.getProperties().isOneTime()) {
						if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_CONTAINER) {
							cancelFunction.append("if (" + getUIObject().getID() + ".content.preClose) {" + getUIObject().getID() + ".content.preClose(null, "
									+ getUIObject().getID() + ".closeClick());\n" + "} else {\n" + getUIObject().getID() + ".closeClick();\n" + "}");
						} else {
							cancelFunction
									.append("if (" + getUIObject().getID() + ".preClose) {" + getUIObject().getID() + ".preClose(null, " + getUIObject().getID()
											+ ".closeClick());\n" + "} else {\n" + getUIObject().getID() + ".closeClick();\n" + "}");
						}
					} else {
						// The window is located by evaluating the button's dialogName property
						// plus the _rootObject suffix.
						cancelFunction.append("eval(this.dialogName + '_rootObject').hide();");
						if (dialogWrapper.getDialogType() == Constants.DIALOG_TYPE_CHOOSE) {
							cancelFunction.append("IscHelper.formSubmit('" + getUIObject().getFormId() + "', '" + getUIObject().getFormId() + "_action', '" + action.getCode()
									+ "', 'preClose');");
						} else
							cancelFunction.append("IscHelper.formSubmit('" + wrapper.getName() + "', 'action', '" + action.getCode() + "', 'preClose');");
					}

					cancelFunction.append("}\n");

					dialogButton.addMethod("click", cancelFunction.toString());
				}

				buttonPane.addObject2Array("members", dialogButton);
			}
		}
		// The whole body and the button pane go into the window as its single item.
		getUIObject().addObject2Array("items", dialogLayout);

		displayDialogs();
	}

	/**
	 * Escapes text for a double- or single-quoted JavaScript string literal. Backslash and both
	 * quote kinds get a backslash, CR and LF become \r and \n, and U+2028/U+2029 are written as
	 * escapes because raw ones end a string literal in older JavaScript. String.valueOf turns null
	 * into the text null.
	 */
	private static String jsString(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			case '&': sb.append("\\u0026"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Scans the wrapper's child wrappers for a dialog set to show automatically. The first match
	 * ends the scan, since only whether such a child exists matters.
	 */
	protected void displayDialogs() throws SOZException {
		UIDialogWrapper shownChildDialog = null;

		List<UIWrapper> allChildWrappers = wrapper.getChildWrappers(true, true);

		if (allChildWrappers != null && !allChildWrappers.isEmpty()) {
			for (UIWrapper childWrapper : allChildWrappers) {
				if (UIDialogWrapper.class.isAssignableFrom(childWrapper.getClass())) {
					UIDialogWrapper dialogWrapper = (UIDialogWrapper) childWrapper;
					if (dialogWrapper.getProperties().isAutoShow()) {
						shownChildDialog = dialogWrapper;
						break;
					}
				}
			}
		}

		// When such a child exists, the window gets a draw method pointing at
		// IscHelper.parentDialogDraw; otherwise no draw method is added.
		if (shownChildDialog != null) {
			getUIObject().addMethod("draw", "IscHelper.parentDialogDraw");
		}
	}
}
