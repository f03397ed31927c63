package com.fennoria.soz.ui.wrappers.properties;

import com.fennoria.soz.ui.events.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a section stack: the buttons above the sections (a null action is a spacer).
 */
public class UISectionStackWrapperProperties extends UIWrapperProperties {

	private List<Action> actions;

	public List<Action> getActions() {
		return actions;
	}

	public boolean isActions() {
		return actions != null && !actions.isEmpty();
	}

	public void addAction(Action action) {
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		actions.add(action);
	}
}
