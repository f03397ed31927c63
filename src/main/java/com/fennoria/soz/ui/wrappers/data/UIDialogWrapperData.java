package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.ui.events.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of a dialog: its buttons, in the order they were added.
 */
public class UIDialogWrapperData extends UIWrapperData {

	private List<Action> actions = new ArrayList<Action>();

	public List<Action> getActions() {
		return actions;
	}

	public void addAction(Action action) {
		actions.add(action);
	}
}
