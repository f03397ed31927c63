/*
 * Tree wrapper data holding one UibStep, read and written through getProcedureIB and
 * setProcedureIB; the package-private field is null until set.
 */
package com.fennoria.uib.ui.wrappers.data;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.soz.ui.wrappers.data.UITreeWrapperData;

public class UIStepWrapperData extends UITreeWrapperData {

	UibStep step;

	public UibStep getProcedureIB() {
		return step;
	}
	
	public void setProcedureIB(UibStep step) {
		this.step = step;
	}
}
