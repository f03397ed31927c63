/*
 * Renders a section stack as a SmartClient SectionStack, optionally wrapped in a vertical layout
 * with a row of action buttons above it, and keeps each section's open/closed state on the server.
 * display() adds one section per visible data section, embedding that section's own wrapper output
 * or a zero-height canvas, and wires header clicks to an IscHelper handler. performAction() gets
 * the clicked section's client index, converts it to an index in the full section list and toggles
 * that section through openClose(). Button sizes and header styles come from the current
 * UIAdditions settings.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UISectionStackWrapperData;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.util.List;

/**
 * UI Provider class for UISectionStackWrapper for Isomorphic SmartClient implementation.
 */
public class IscUISectionStackProvider extends IscUIProvider {


	public IscUISectionStackProvider(final UIWrapper wrapper) {
		super(wrapper);
	}

	protected void display() throws SOZException {
		final UISectionStackWrapper sectionStackWrapper = (UISectionStackWrapper) wrapper;

		final IscUIObject sectionStackGuiObject = new IscUIObject("SectionStack", getUIObjectID());

		// With actions enabled, guiObject becomes the outer VLayout and the SectionStack is its
		// second member, so the stack properties set further down still apply inside that layout.
		if (sectionStackWrapper.getProperties().isActions())
		{
			IscUIObject sectionStackContainerUIObject = new IscUIObject("VLayout");
			final IscUIObject sectionStackActionsContainerUIObject = new IscUIObject("HLayout");

			sectionStackContainerUIObject.addObject2Array("members",sectionStackActionsContainerUIObject);
			sectionStackContainerUIObject.addObject2Array("members",sectionStackGuiObject);
			sectionStackContainerUIObject.addProperty("height","100%");

			guiObject = sectionStackContainerUIObject;

			sectionStackContainerUIObject.addProperty("width",  "100%");
			sectionStackContainerUIObject.addProperty("membersMargin", 10);
			sectionStackContainerUIObject.addProperty("align", "right");
			sectionStackContainerUIObject.addProperty("defaultLayoutAlign", "center");

			// The toolbar row is 25 pixels taller than a button; a 22-pixel button height gives a
			// 47-pixel row.
			sectionStackActionsContainerUIObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings()
					.getButtonSettings().getButtonHeight()+25);

			sectionStackActionsContainerUIObject.addProperty("width", "99%");
			sectionStackActionsContainerUIObject.addProperty("membersMargin", 5);
			sectionStackActionsContainerUIObject.addProperty("align", "left");
			sectionStackActionsContainerUIObject.addProperty("overflow", "auto");
			sectionStackActionsContainerUIObject.addProperty("defaultLayoutAlign", "center");



			for (Action action : sectionStackWrapper.getProperties().getActions())
			{
				if (action!=null)
				{
					final IscUIObject buttonUIObject = new IscUIObject("IButton");
					sectionStackActionsContainerUIObject.addObject2Array("members",buttonUIObject);

					buttonUIObject.addProperty("title", action.getTitle());
					buttonUIObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings()
							.getButtonSettings().getButtonHeight());
					// Width grows with the title: title length times the per-symbol width, plus
					// 20, plus 20 more when an icon is configured for the action code; a 4-letter
					// title at 8 pixels per symbol gives 52, or 72 with an icon.
					buttonUIObject.addProperty("width", action.getTitle().length() * UIAdditions.getCurrentUIAdditions().getFormSettings()
							.getButtonSettings().getButtonWidthPerSymbol() + 20 + ((wrapper.getProperties().getButtonIcons() != null &&
							wrapper.getProperties().getButtonIcons().containsKey(action.getCode())) ? 20 : 0));
					buttonUIObject.addProperty("showDown", true);
					buttonUIObject.addProperty("showRollOver", true);
					// parentName holds the inner SectionStack's ID, not the outer layout's.
					buttonUIObject.addProperty("parentName", sectionStackGuiObject.getID());

					final String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings()
							.getButtonSettings().getButtonStyle();
					if (buttonStyle != null) {
						buttonUIObject.addProperty("baseStyle", buttonStyle);
						buttonUIObject.addProperty("itemBaseStyle", buttonStyle);
						buttonUIObject.addProperty("titleStyle", buttonStyle);
					}


					if (action.isDisabled()) {
						buttonUIObject.addProperty("disabled", true);
					}
					buttonUIObject.addMethod("click", getActionClickMethod(null, action));

					if (wrapper.getProperties().getButtonIcons() != null &&
					wrapper.getProperties().getButtonIcons().containsKey(action.getCode())) {
						buttonUIObject.addProperty("icon", wrapper.getProperties().getButtonIcons().get(action.getCode()));
					}
				}
				else
				{
					// A null entry in the actions list becomes a flexible-width canvas, a spacer
					// that pushes the following buttons to the right.
					sectionStackActionsContainerUIObject.addObject2Array("members","isc.Canvas.create({width:\"*\"})");
				}
			}
		}
		else
		{
			guiObject = sectionStackGuiObject;
		}

		sectionStackGuiObject.setHidden(wrapper.getProperties().isHidden());
		sectionStackGuiObject.addProperty("height", sectionStackWrapper.getProperties().getHeight());
		sectionStackGuiObject.addProperty("width", sectionStackWrapper.getProperties().getWidth());
		sectionStackGuiObject.addProperty("overflow", "auto");

		sectionStackGuiObject.addProperty("_ui_wrapper_", wrapper.getFullName());

		sectionStackGuiObject.addProperty("enforcePolicy", false);
		sectionStackGuiObject.addProperty("visibilityMode", "multiple");

		sectionStackGuiObject.addProperty("headerHeight", UIAdditions.getCurrentUIAdditions().getSectionStackSettings().getSectionHeaderHeight());

		// Hidden sections are skipped here, so client section positions count visible sections
		// only; performAction relies on this when mapping an index back.
		final int sectionsSize = sectionStackWrapper.getData().getSections().size();
		for (int sectionIndex = 0; sectionIndex < sectionsSize; sectionIndex++) {
			final UISectionStackWrapperData.Section section = sectionStackWrapper.getData().getSections().get(sectionIndex);
			if (section.isVisible()) {
				final IscUIObject sectionUIObject = new IscUIObject();
				// Double quotes in the title get a backslash, e.g. Say "hi" becomes Say \"hi\".
				sectionUIObject.addProperty("title", section.getTitle().replaceAll("\"", "\\\\\""));
				// Open state is looked up by the index in the full section list, not by the
				// visible position.
				sectionUIObject.addProperty("expanded", sectionStackWrapper.getData().isOpen(sectionIndex));
				// Frozen sections cannot be collapsed on the client.
				sectionUIObject.addProperty("canCollapse", !section.isFrozen());

				if (UIAdditions.getCurrentUIAdditions().getSectionStackSettings().getSectionHeaderStyle() != null) {
					sectionUIObject.addProperty("baseStyle", UIAdditions.getCurrentUIAdditions().getSectionStackSettings().getSectionHeaderStyle());
				}

				final UIWrapper sectionWrapper = section.getWrapper();
				if (sectionWrapper != null) {

					// The child wrapper's provider builds its own component, which becomes the
					// section's single item.
					final IscUIObject sectionContent = (IscUIObject) ((IscUIProvider) sectionWrapper.getUIProvider()).getSerializableUIComponent();

					sectionContent.addProperty("layoutBottomMargin", 10);

					sectionUIObject.addObject2Array("items", sectionContent);
					sectionStackGuiObject.addObject2Array("sections", sectionUIObject);
				} else {
					// A section without a wrapper still gets an item: a zero-height canvas, so
					// only its header shows.
					final IscUIObject emptyCanvas = new IscUIObject("Canvas");
					emptyCanvas.addProperty("height", "0");

					sectionUIObject.addObject2Array("items", emptyCanvas);
					sectionStackGuiObject.addObject2Array("sections", sectionUIObject);
				}
			}
		}

        if ("8.2".equals("7.0")) {
            sectionStackGuiObject.addMethod("sectionHeaderClick", "IscHelper.sectionStackExpandCollapse");
        } else {
            sectionStackGuiObject.addMethod("onSectionHeaderClick", "IscHelper.sectionStackExpandCollapse");
        }

		// The superclass display step runs last, after guiObject points at either the stack or its
		// outer layout.
		super.display();
	}

	public SOZResponse performAction(SOZRequest request) throws SOZException {
		final UISectionStackWrapper sectionStackWrapper = (UISectionStackWrapper) wrapper;

		try {
			// A missing or non-numeric index, like any other exception in this block, yields a
			// null response instead of a thrown error.
			int index = Integer.parseInt(request.get("index"));

			// the client index counts visible sections only, so hidden ones are skipped
			final List<UISectionStackWrapperData.Section> sections = sectionStackWrapper.getData().getSections();
			final int sectionLength = sections.size();
			// Shifts the client index past each hidden section at or before it: with sections
			// [visible, hidden, visible] and client index 1, position 1 is hidden so index becomes
			// 2, the third section.
			for (int sectionIndex = 0; sectionIndex < sectionLength; sectionIndex++) {
				if (sectionIndex <= index) {
					if (!sections.get(sectionIndex).isVisible()) {
						index++;
					}
				} else {
					break;
				}
			}

			// Toggles the resolved section; the new state is read back through isOpen() on the
			// next display.
			sectionStackWrapper.getData().openClose(index);

			return new SOZResponse();
		} catch (Exception e) {
			return null;
		}
	}
}
