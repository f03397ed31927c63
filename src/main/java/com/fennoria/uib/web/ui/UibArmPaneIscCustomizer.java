/*
 * Adjusts an ArmPane's task explorer for the user's role: it becomes asynchronous, gets arm
 * display type 1, and its task pane is hidden when the role has a single arm and no tasks.
 */
package com.fennoria.uib.web.ui;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.ui.managers.IArmPaneCustomizer;
import com.fennoria.soz.ui.wrappers.ArmPane;

public class UibArmPaneIscCustomizer implements IArmPaneCustomizer {

	private static final long serialVersionUID = 1L;

	@Override
	public void customizeArmPane(ArmPane armPane) {

		armPane.getTaskExplorerWrapper().setAsynchronous(true);

		String roleId = armPane.getUserRoleId();
		
		int armAmount = 1;
		// The arm count is the number of comma-separated entries in the role's armList property,
		// e.g. "a,b,c" gives 3; without the property the count stays 1.
		if (ApplicationProperties.getSystemProperty("soz_settings.role_"+roleId+".armList") != null) {
			armAmount = ApplicationProperties.getSystemProperty("soz_settings.role_"+roleId+".armList").split(",").length;
		}
			
		
		if( armAmount == 1 && (armPane.getTaskExplorerWrapper().getData().getTasks() == null || armPane.getTaskExplorerWrapper().getData().getTasks().size() == 0) ){
			armPane.getTaskExplorerWrapper().getProperties().setTaskPaneVisibility("hidden");
		}
		
		armPane.getTaskExplorerWrapper().getProperties().setArmDisplayType(1);
	}

}
