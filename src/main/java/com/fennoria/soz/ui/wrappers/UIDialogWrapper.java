/*
 * Dialog wrapper whose data class is chosen from the dialog type on first access. After the dialog
 * is answered, its action handling can replay a stored intermediate request.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.wrappers.data.UIChooseDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIMessageDialogWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIDialogWrapperProperties;

public class UIDialogWrapper extends UIWrapper {
	
	private int dialogType;
	
	public UIDialogWrapper(String name, int dialogType) {
		super(name);
		this.dialogType = dialogType;
	}

	@Override
	public UIDialogWrapperData getData() {
		if(data == null) {
			// The type is fixed at construction. Info, question, warning and error dialogs share
			// message data, choose and container dialogs get their own classes, and any other
			// value gets the base dialog data.
			switch (dialogType) {
				case Constants.DIALOG_TYPE_INFO:
				case Constants.DIALOG_TYPE_QUESTION:
				case Constants.DIALOG_TYPE_WARNING:
				case Constants.DIALOG_TYPE_ERROR:
					setData(new UIMessageDialogWrapperData());
					break;
				case Constants.DIALOG_TYPE_CHOOSE:
					setData(new UIChooseDialogWrapperData());
					break;
				case Constants.DIALOG_TYPE_CONTAINER:
					setData(new UIContainerDialogWrapperData());
					break;
				default:
					setData(new UIDialogWrapperData());
					break;
			}
		}
		return (UIDialogWrapperData)data;
	}

	@Override
	public UIDialogWrapperProperties getProperties() {
		if(properties == null) {
			setProperties(new UIDialogWrapperProperties());
		}
		return (UIDialogWrapperProperties)properties;
	}
	
	public int getDialogType() {
		return dialogType;
	}

	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		SOZResponse dialogResponse = super.performAction(request);
		// For an intermediate dialog whose response lacks a "skipIntermediate" key, the stored
		// manager re-runs the stored request, such as the one saved by MenuEventManager_treeList.
		// The dialog's own response is then added to that result. In every other case the dialog's
		// response is returned alone.
		if(getProperties().isIntermediate() && (!dialogResponse.containsKey("skipIntermediate"))) {
			SOZResponse intermediateResponse = getProperties().getIntermediateEventManager().executeAction(
					getProperties().getIntermediateRequest()
			);
			intermediateResponse.addResult(dialogResponse);
			return intermediateResponse;
		} else {
			return dialogResponse;
		}
		
	}

}
