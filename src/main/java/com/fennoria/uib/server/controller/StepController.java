/*
 * Saves step objects through the inherited saveUcObject and casts the result to UibStep. The class
 * name it reports for the base controller is Class_Step.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;

/**
 * Step controller object 
 */
public class StepController extends ADataController {
	
	public UibStep saveStep(SOZSessionData sessionData, UibStep step) throws SOZException {
		return (UibStep)super.saveUcObject(sessionData, step);
	}
	
	/**
	 * @inheritedDoc
	 */
	protected String getClassName() {
		// Names the catalog class that the inherited save and lookup logic works with.
		return "Class_Step";
	}
}
