/*
 * Builds a layout container that stacks the components of its child wrappers, vertically or
 * horizontally. display() creates the root on the first call and clears it on later calls. It then
 * sets the hidden flag, size and margins, appends the serialized component of each visible child
 * in list order, and finally calls the superclass display().
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.wrappers.UILayoutWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

public class IscUILayoutProvider extends IscUIProvider {

    public IscUILayoutProvider(UIWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected void display() throws SOZException {
        UILayoutWrapper layoutWrapper = (UILayoutWrapper) this.wrapper;

        if (guiObject == null) {
            // layout type 10 gives a vertical layout, anything else a horizontal one
            guiObject = new IscUIObject((layoutWrapper.getProperties().getLayoutType() == Constants.LAYOUT_TYPE_VERTICAL ? "V" : "H") + "Layout", getUIObjectID());
        } else {
            getUIObject().clear();
        }

        getUIObject().setHidden(this.wrapper.getProperties().isHidden());
        getUIObject().addProperty("width", layoutWrapper.getProperties().getWidth());
        getUIObject().addProperty("height", layoutWrapper.getProperties().getHeight());
        getUIObject().addProperty("autoDraw", layoutWrapper.getProperties().isAutoShow());
        getUIObject().addProperty("membersMargin", layoutWrapper.getProperties().getMembersMargin());
        getUIObject().addProperty("layoutMargin", layoutWrapper.getProperties().getLayoutMargin());

        if (layoutWrapper.isWrappers()) {
            // The loop variable shadows the wrapper field, so inside the loop "wrapper" means the
            // child, not this layout.
            for (UIWrapper wrapper : layoutWrapper.getWrappers()) {
                // Hidden children are left out of the members entirely rather than added in a
                // hidden state.
                if (wrapper.getProperties().isHidden()) {
                    continue;
                }
                // Each child's provider must be an IscUIProvider for this cast, and its component
                // is serialized while the parent is being built.
                getUIObject().addObject2Array("members", ((IscUIProvider) wrapper.getUIProvider()).getSerializableUIComponent());
            }
        }

        super.display();
    }
}
