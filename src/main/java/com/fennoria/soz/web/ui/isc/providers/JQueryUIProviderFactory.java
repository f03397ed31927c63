/*
 * Maps a wrapper to its jQuery-based provider through a lazily created shared factory.
 * getProviderFactory builds the instance on its first call. getUIProvider returns a
 * JQueryUIMenuProvider for UIMenuWrapper or any subclass of it, and null for every other wrapper
 * type.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UIProvider;
import com.fennoria.soz.ui.wrappers.UIProviderFactory;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public class JQueryUIProviderFactory implements UIProviderFactory {

	static JQueryUIProviderFactory providerFactory = null;

	public static JQueryUIProviderFactory getProviderFactory() {

		if(providerFactory == null) {

			providerFactory = new JQueryUIProviderFactory();
		}

		return providerFactory;
	}

	public UIProvider getUIProvider(UIWrapper wrapper) throws SOZException {

		UIProvider provider = null;

		Class classObject = wrapper.getClass();

		if( UIMenuWrapper.class.isAssignableFrom(classObject) ) {

			provider = new JQueryUIMenuProvider(wrapper);
		}

		return provider;
	}
}
