/*
 * Tree wrapper properties for the step wrapper. The constructor registers two IscHelper JavaScript
 * function names: one decides whether a cell can be edited, the other is called when an editable
 * list field changes. Four package-private flags for the legend and the total default to false and
 * are exposed through plain getters and setters.
 */
package com.fennoria.uib.ui.wrappers.properties;

import com.fennoria.soz.ui.wrappers.properties.UITreeWrapperProperties;

public class UIStepWrapperProperties extends UITreeWrapperProperties {

	boolean showLegend;
	boolean legendHidden;
	boolean showTotal;
	boolean totalHidden;
	
	public UIStepWrapperProperties() {
		setCanEditCellJSMethod("IscHelper.targetIBEstimationCanEditCell");
		setEditableListFieldChangedJSMethod("IscHelper.targetIBEstimationEditableListFieldChanged");
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public boolean isLegendHidden() {
		return legendHidden;
	}

	public void setLegendHidden(boolean legendHidden) {
		this.legendHidden = legendHidden;
	}

	public boolean isShowTotal() {
		return showTotal;
	}

	public void setShowTotal(boolean showTotal) {
		this.showTotal = showTotal;
	}

	public boolean isTotalHidden() {
		return totalHidden;
	}

	public void setTotalHidden(boolean totalHidden) {
		this.totalHidden = totalHidden;
	}
}
