/*
 * Wraps a wizard's shared context map and reads its entries "wizardStepHolder",
 * "predefinedHostProperties" and "infoPanels" on demand, caching each in a field after the first
 * lookup. Per-step data sits in lists indexed by the holder's step minus one. When asked to
 * create, the helper pads those lists with nulls and stores new entries back into the same map, so
 * later readers of the map see them. The cached predefinedHostProperties pair keeps the step that
 * was current when it was first fetched, while the step info panels are looked up again on every
 * call.
 */
package com.fennoria.soz.server.controller.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WizardContextHelper {
	/**
	 * Shared map owned by the caller; the getters below write new lists into it when creating.
	 */
	Map<String, Object> wizardContext;
	WizardStepHolder wizardStepHolder;
	List<String[]> predefinedHostPropertiesList;
	String[] predefinedHostProperties;
	List<Map<String, Object>> infoPanels;

	public WizardContextHelper(Map<String, Object> wizardContext) {
		this.wizardContext = wizardContext;
	}

	public Map<String, Object> getWizardContext() {
		return wizardContext;
	}

	public WizardStepHolder getWizardStepHolder() {
		if (this.wizardStepHolder == null) {
			this.wizardStepHolder = (WizardStepHolder) this.wizardContext
					.get("wizardStepHolder");
		}
		return this.wizardStepHolder;
	}

	/**
	 * With createIfNull false this may return null, and the null is not cached, so a later call
	 * retries the map.
	 */
	public List<String[]> getPredefinedHostPropertiesList(boolean createIfNull) {
		if (this.predefinedHostPropertiesList == null) {
			this.predefinedHostPropertiesList = (List<String[]>) this.wizardContext
					.get("predefinedHostProperties");
			if (this.predefinedHostPropertiesList == null && createIfNull) {
				this.predefinedHostPropertiesList = new ArrayList<String[]>();
				this.wizardContext.put("predefinedHostProperties",
						this.predefinedHostPropertiesList);
			}
		}
		return this.predefinedHostPropertiesList;
	}

	public String[] getPredefinedHostProperties(boolean createIfNull) {
		if (this.predefinedHostProperties == null) {
			if (getPredefinedHostPropertiesList(createIfNull) == null) {
				return null;
			}
			getWizardStepHolder();
			// Reads element step-1 only when the list is long enough; for step 3 this needs size 3
			// or more.
			if (this.predefinedHostPropertiesList.size() >= this.wizardStepHolder
					.getStep()) {
				this.predefinedHostProperties = this.predefinedHostPropertiesList
						.get(this.wizardStepHolder.getStep() - 1);
			}
			// Example for step 3 with size 1: the loop adds one null (index 1), size 2 <= 2, so
			// the new pair is appended at index 2; with size 3 and a null at index 2, the pair is
			// set there instead.
			if (this.predefinedHostProperties == null && createIfNull) {
				// Two slots: index 0 holds the predefined names XML, index 1 the grouped names
				// XML.
				this.predefinedHostProperties = new String[2];
				for (int i = this.predefinedHostPropertiesList.size(); i < this.wizardStepHolder
						.getStep() - 1; i++) {
					this.predefinedHostPropertiesList.add(null);
				}
				if (this.predefinedHostPropertiesList.size() <= this.wizardStepHolder
						.getStep() - 1) {
					this.predefinedHostPropertiesList
							.add(this.predefinedHostProperties);
				} else {
					this.predefinedHostPropertiesList.set(
							this.wizardStepHolder.getStep() - 1,
							this.predefinedHostProperties);
				}
			}
		}
		return this.predefinedHostProperties;
	}

	public String getPredefinedHostPropertyNamesXml() {
		getPredefinedHostProperties(false);
		if (this.predefinedHostProperties == null) {
			return null;
		}
		return predefinedHostProperties[0];
	}

	public void setPredefinedHostPropertyNamesXml(
			String predefinedHostPropertyNamesXml) {
		// Creates the pair and stores it in the context if it is missing, so slot 0 can be
		// written.
		if (this.predefinedHostProperties == null) {
			getPredefinedHostProperties(true);
		}
		this.predefinedHostProperties[0] = predefinedHostPropertyNamesXml;
	}

	public String getGroupedHostPropertyNamesXml() {
		getPredefinedHostProperties(false);
		if (this.predefinedHostProperties == null) {
			return null;
		}
		return predefinedHostProperties[1];
	}

	public void setGroupedHostPropertyNamesXml(
			String groupedHostPropertyNamesXml) {
		if (this.predefinedHostProperties == null) {
			getPredefinedHostProperties(true);
		}
		this.predefinedHostProperties[1] = groupedHostPropertyNamesXml;
	}

	public List<Map<String, Object>> getInfoPanels(boolean createIfNull) {
		if (this.infoPanels == null) {
			this.infoPanels = (List<Map<String, Object>>) this.wizardContext
					.get("infoPanels");
			if (this.infoPanels == null && createIfNull) {
				this.infoPanels = new ArrayList<Map<String, Object>>();
				this.wizardContext.put("infoPanels", this.infoPanels);
			}
		}
		return infoPanels;
	}

	public Map<String, Object> getStepInfoPanels(boolean createIfNull) {
		getInfoPanels(createIfNull);
		if (this.infoPanels == null) {
			return null;
		}
		getWizardStepHolder();
		// Same step-1 indexing and null padding as the predefined properties list, but the result
		// is not cached.
		Map<String, Object> stepInfoPanels = (this.infoPanels.size() >= this.wizardStepHolder
				.getStep()) ? this.infoPanels.get(this.wizardStepHolder
				.getStep() - 1) : null;
		if (stepInfoPanels == null && createIfNull) {
			stepInfoPanels = new HashMap<String, Object>();
			for (int i = this.infoPanels.size(); i < this.wizardStepHolder
					.getStep() - 1; i++) {
				this.infoPanels.add(null);
			}
			if (this.infoPanels.size() <= (this.wizardStepHolder.getStep() - 1)) {
				this.infoPanels.add(stepInfoPanels);
			} else {
				this.infoPanels.set((this.wizardStepHolder.getStep() - 1),
						stepInfoPanels);
			}
		}
		return stepInfoPanels;
	}

	/**
	 * Returns the map stored under panelName in the current step's panels, creating both levels
	 * when createIfNull is true.
	 */
	public Map<String, Object> getCurrentPanel(String panelName,
			boolean createIfNull) {
		Map<String, Object> stepInfoPanels = getStepInfoPanels(createIfNull);
		if (stepInfoPanels == null) {
			return null;
		}
		Map<String, Object> currentPanel = (Map<String, Object>) stepInfoPanels
				.get(panelName);
		if (currentPanel == null && createIfNull) {
			currentPanel = new HashMap<String, Object>();
			stepInfoPanels.put(panelName, currentPanel);
		}
		return currentPanel;
	}
}
