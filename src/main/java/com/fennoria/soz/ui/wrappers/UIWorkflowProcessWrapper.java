package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.ui.wrappers.data.UIWorkflowProcessWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIWorkflowProcessWrapperProperties;

/**
 * Workflow process wrapper whose data and properties objects are created on first access. Each
 * getter narrows the inherited field to the workflow-process type.
 */
public class UIWorkflowProcessWrapper extends UIWrapper {

	public UIWorkflowProcessWrapper(String name) {
		super(name);
	}

	@Override
	public UIWorkflowProcessWrapperData getData() {
		if (data == null) {
			// Stored through setData, so the base setter handles the new object.
			setData(new UIWorkflowProcessWrapperData());
		}
		return (UIWorkflowProcessWrapperData)data;
	}

	@Override
	public UIWorkflowProcessWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UIWorkflowProcessWrapperProperties());
		}
		return (UIWorkflowProcessWrapperProperties)properties;
	}

}
