package com.fennoria.soz.ui.wrappers.properties;

import com.fennoria.soz.ui.events.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of an HTML flow: the buttons above it (a null action is a spacer) and scrolling.
 */
public class UIHTMLFlowWrapperProperties extends UIWrapperProperties {

	private List<Action> actions;
	private boolean scroll;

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

	public boolean isScroll() {
		return scroll;
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}
}
