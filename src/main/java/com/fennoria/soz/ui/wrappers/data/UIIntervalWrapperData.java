/*
 * Holds the interval being edited and the buttons for it. The button list is created on the first
 * addAction, so getActions returns null until then, while isActions returns false for both a null
 * list and an empty one.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapper;
import com.fennoria.soz.ui.events.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of an interval editor: the interval being edited and the buttons shown above it.
 */
public class UIIntervalWrapperData extends UIWrapperData {

	private UcExtIntervalWrapper intervalWrapper;
	private List<Action> actions;

	public UcExtIntervalWrapper getIntervalWrapper() {
		return intervalWrapper;
	}

	public void setIntervalWrapper(UcExtIntervalWrapper intervalWrapper) {
		this.intervalWrapper = intervalWrapper;
	}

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
		// Buttons keep the order of the calls, and null or repeated actions are added as well.
		actions.add(action);
	}
}
