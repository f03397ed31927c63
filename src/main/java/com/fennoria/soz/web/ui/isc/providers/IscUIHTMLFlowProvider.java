/*
 * Builds the client-side description of a panel that shows HTML, either inline or loaded from a
 * URL, with an optional row of action buttons above it. display() creates a VLayout root on the
 * first call and clears it on later calls, so a rebuild reuses the same object and ID instead of
 * adding members again. With actions on, the root holds the button row and then a separate
 * container. Otherwise the root itself is the container that gets the sizing and the HTMLFlow.
 * Each button's click code comes from getActionClickMethod, and the superclass display() runs
 * last, on the finished tree.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIHTMLFlowWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

public class IscUIHTMLFlowProvider extends IscUIProvider {

    public IscUIHTMLFlowProvider(UIWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected void display() throws SOZException {
        IscUIObject htmlContainer;
        // The cast requires the wrapper given to the constructor to be a UIHTMLFlowWrapper; any
        // other type fails here with a ClassCastException.
        UIHTMLFlowWrapper layoutWrapper = (UIHTMLFlowWrapper) wrapper;

        if (guiObject == null) {
            guiObject = new IscUIObject("VLayout", getUIObjectID());
        } else {
            getUIObject().clear();
        }

        getUIObject().addProperty("_ui_wrapper_", wrapper.getFullName());

        if (layoutWrapper.getProperties().isActions()) {
            IscUIObject actionsContainerUIObject = new IscUIObject("HLayout");
            getUIObject().addObject2Array("members", actionsContainerUIObject);
            // The row is five pixels taller than the configured button height, so the buttons fit
            // inside it with a small margin.
            actionsContainerUIObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight() + 5);
            actionsContainerUIObject.addProperty("width", "99%");
            actionsContainerUIObject.addProperty("membersMargin", 5);
            actionsContainerUIObject.addProperty("align", "left");
            actionsContainerUIObject.addProperty("overflow", "auto");
            actionsContainerUIObject.addProperty("defaultLayoutAlign", "center");

            for (Action action : layoutWrapper.getProperties().getActions()) {
                if (action != null) {
                    IscUIObject buttonUIObject = new IscUIObject("IButton");
                    actionsContainerUIObject.addObject2Array("members", buttonUIObject);
                    buttonUIObject.addProperty("title", action.getTitle());
                    buttonUIObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
                    // The width grows with the title length, plus a fixed 20 and another 20 when
                    // an icon is mapped to the action code; for example, "Save" at 10 per symbol
                    // with an icon gives 4*10+20+20 = 80, and 60 without the icon.
                    buttonUIObject.addProperty("width",
                            action.getTitle().length()
                            * UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonWidthPerSymbol()
                            + 20
                            + (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey(action.getCode()) ? 20 : 0));
                    buttonUIObject.addProperty("showDown", true);
                    buttonUIObject.addProperty("showRollOver", true);
                    // Each button points to the row's ID, not to the root's.
                    buttonUIObject.addProperty("parentName", actionsContainerUIObject.getID());
                    String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonStyle();
                    if (buttonStyle != null) {
                        buttonUIObject.addProperty("baseStyle", buttonStyle);
                        buttonUIObject.addProperty("itemBaseStyle", buttonStyle);
                        buttonUIObject.addProperty("titleStyle", buttonStyle);
                    }

                    buttonUIObject.addMethod("click", getActionClickMethod(action));

                    if (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey(action.getCode())) {
                        buttonUIObject.addProperty("icon", wrapper.getProperties().getButtonIcons().get(action.getCode()));
                    }
                } else {
                    // A null entry in the action list becomes a spacer canvas of width "*", which
                    // takes up the free space between the buttons around it.
                    actionsContainerUIObject.addObject2Array("members", "isc.Canvas.create({width:\"*\"})");
                }
            }

            // The container takes the wrapper name plus a suffix, because the HTMLFlow below uses
            // the bare name and the two IDs must differ.
            htmlContainer = new IscUIObject("VLayout", layoutWrapper.getName() + "_htmlContainer");
            getUIObject().addObject2Array("members", htmlContainer);
        } else {
            htmlContainer = getUIObject();
        }
        // Scrolling, size and autoDraw apply to the container, which is either the inner VLayout
        // or the root itself.
        if (layoutWrapper.getProperties().isScroll()) {
            htmlContainer.addProperty("overflow", "auto");
        }
        htmlContainer.addProperty("autoDraw", layoutWrapper.getProperties().isAutoShow());
        htmlContainer.addProperty("width", layoutWrapper.getProperties().getWidth());
        htmlContainer.addProperty("height", layoutWrapper.getProperties().getHeight());
        IscUIObject htmlFlowObject = new IscUIObject("HTMLFlow", layoutWrapper.getName());
        htmlContainer.addObject2Array("members", htmlFlowObject);
        htmlFlowObject.addProperty("width", "100%");
        htmlFlowObject.addProperty("height", "100%");
        // The hidden flag is set only on the HTMLFlow, so the button row stays visible when the
        // content is hidden.
        htmlFlowObject.setHidden(wrapper.getProperties().isHidden());
        htmlFlowObject.addProperty("backgroundColor", "white");
        // A URL takes priority: when it is set, any inline HTML content is ignored.
        if (layoutWrapper.getData().getUrl() != null) {
            htmlFlowObject.addProperty("contentsURL", layoutWrapper.getData().getUrl());
        } else {
            // Double quotes are escaped with a backslash and newlines are removed so the HTML can
            // sit inside a double-quoted, single-line script string; for example, a\n"b" becomes
            // a\"b\", and null content becomes an empty string.
            htmlFlowObject.addProperty("contents",
                    layoutWrapper.getData().getHtmlContent() == null ? "" : layoutWrapper.getData().getHtmlContent().replaceAll("\"", "\\\\\"").replaceAll("\n", ""));
        }

        super.display();
    }

    /**
     * Returns JavaScript function source as text. The "print" action opens the wrapper's
     * "printUrl" item in a bare popup window and appends the current time as random, so each click
     * requests a different URL. Every other action submits the wrapper's form with the action
     * code.
     */
    protected String getActionClickMethod(Action action) {
        if ("print".equals(action.getCode())) {
            return "function() { javascript: window.open('" + wrapper.getProperties().getAdditionalDescriptionItem("printUrl") + "&random=" + System.currentTimeMillis() + "', '', 'location=0,menubar=0,resizable=0,status=0,titlebar=0,toolbar=0,scrollbars=1'); return; }";
        } else {
            return "function() { IscHelper.formSubmit('" + wrapper.getName() + "', 'action', '" + action.getCode() + "');}";
        }
    }
}
