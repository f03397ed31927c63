/*
 * Describes a workflow process for display: steps are kept in insertion order and keyed by id.
 * Each step has its own ordered actions keyed by code and an optional default action. The process
 * also has its own title and a plain list of actions.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.ui.events.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UIWorkflowProcessWrapperData extends UIWrapperData {
	
	private Map<String, ProcessStep> processSteps;
	private List<Action> actions;
	private String title;
	
	public boolean isProcessSteps() {
		return processSteps != null && !processSteps.isEmpty();
	}
	
	/**
	 * Adding an existing id replaces that step but keeps its original position in the
	 * LinkedHashMap; the new step is returned for the caller to fill in.
	 */
	public ProcessStep addProcessStep(String id) {
		ProcessStep processStep = new ProcessStep();
		processStep.setId(id);
		if (processSteps == null) {
			processSteps = new LinkedHashMap<String, ProcessStep>();
		}
		processSteps.put(id, processStep);
		return processStep;
	}

	/**
	 * Returns a copy in insertion order, or an empty list when there are no steps.
	 */
	public List<ProcessStep> getProcessSteps() {
		return processSteps != null ? new ArrayList<ProcessStep>(processSteps.values()) : new ArrayList<ProcessStep>();
	}
	
	public ProcessStep getProcessStep(String id) {
		return processSteps != null ? processSteps.get(id) : null;
	}

	public class ProcessStep implements Serializable {
		
		private String id;
		private String title;
		private String stateCode;
		private Action defaultAction;
		private boolean emphasized;
		
		private Map<String, Action> actions;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getStateCode() {
			return stateCode;
		}

		public void setState(String stateCode) {
			this.stateCode = stateCode;
		}
		
		/**
		 * An action with the same code replaces the earlier one in its original position; the
		 * default changes only when the flag is true.
		 */
		public void addAction(Action action, boolean defaultAction) {
			if (actions == null) {
				actions = new LinkedHashMap<String, Action>();
			}
			actions.put(action.getCode(), action);
			if (defaultAction) {
				this.defaultAction = action;
			}
		}
		
		public Action getDefaultAction() {
			return defaultAction;
		}

		public void setDefaultAction(Action defaultAction) {
			this.defaultAction = defaultAction;
		}
		
		public boolean isActions() {
			return actions != null && !actions.isEmpty();
		}
		
		public List<Action> getActions() {
			return actions != null ? new ArrayList<Action>(actions.values()) : new ArrayList<Action>();
		}
		
		/**
		 * Runs only when there are actions, so a default set through setDefaultAction on a step
		 * with no actions stays.
		 */
		public void clearActions() {
			if (isActions()) {
				this.actions.clear();
				this.defaultAction = null;
			}
		}

		public boolean isEmphasized() {
			return this.emphasized;
		}

		public void setEmphasized(boolean emphasized) {
			this.emphasized = emphasized;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isActions() {
		return actions != null && !actions.isEmpty();
	}

	/**
	 * Unlike a step's getActions, this returns the held list itself, which may be null.
	 */
	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}
	
	public void addAction(Action action) {
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		actions.add(action);
	}

}
