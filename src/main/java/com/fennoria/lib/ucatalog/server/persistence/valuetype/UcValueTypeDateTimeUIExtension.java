/*
 * UI-side setting for date-time value types, holding a single flag, showWithoutTime, which starts
 * false.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeDateTimeUIExtension extends UcValueTypeUIExtension {

	private static final long serialVersionUID = 1L;
	
	private boolean showWithoutTime;

	public boolean isShowWithoutTime() {
		return showWithoutTime;
	}
	public void setShowWithoutTime(boolean showWithoutTime) {
		this.showWithoutTime = showWithoutTime;
	}


}
