/*
 * Builds the data supplier for a given wrapper and reports failure with SOZException.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.common.utils.SOZException;

public interface UIProviderFactory {

	UIProvider getUIProvider(UIWrapper wrapper) throws SOZException;

}
