/*
 * UI-side setting for date value types, holding one flag, showWithTime, which starts false.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeDateUIExtension extends UcValueTypeUIExtension {

	private static final long serialVersionUID = 1L;
	
	private boolean showWithTime;

	public boolean isShowWithTime() {
		return showWithTime;
	}
	public void setShowWithTime(boolean showWithTime) {
		this.showWithTime = showWithTime;
	}
	
	
	
}
