/*
 * Lets a UI provider that was built without a wrapper receive one later, through setWrapper.
 */
package com.fennoria.soz.web.ui.isc.providers.special;

import com.fennoria.soz.ui.wrappers.UIWrapper;

public interface IIscUICustomProvider {
	
	public void setWrapper(UIWrapper wrapper);
}
