/*
 * Form wrapper data that also holds a report as a map from string keys to byte arrays; the map is
 * stored and returned as given and is null until set.
 */
package com.fennoria.uib.ui.wrappers.data;

import com.fennoria.soz.ui.wrappers.data.UIFormWrapperData;

import java.util.Map;

public class UIIncidentReportWrapperData extends UIFormWrapperData {

	private Map<String, byte[]> report;

	public Map<String, byte[]> getReport() {
		return report;
	}

	public void setReport(Map<String, byte[]> report) {
		this.report = report;
	}
}
