/*
 * Picks the provider that renders each UI wrapper, through one shared factory instance. A custom
 * wrapper names its provider class, which is loaded by reflection and handed the wrapper. Every
 * other wrapper is matched by type against a fixed, ordered chain of checks. A wrapper that
 * matches none of the listed types gets null.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIComplexListFieldWrapper;
import com.fennoria.soz.ui.wrappers.UIControlPanelWrapper;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIHTMLFlowWrapper;
import com.fennoria.soz.ui.wrappers.UIIntervalWrapper;
import com.fennoria.soz.ui.wrappers.UILayoutWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UIProviderFactory;
import com.fennoria.soz.ui.wrappers.UIRichTextWrapper;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.soz.ui.wrappers.UITabsetWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UITitleWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.soz.ui.wrappers.UIWorkflowProcessWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.special.ICustomWrapper;
import com.fennoria.soz.web.ui.isc.providers.special.IIscUICustomProvider;

public class IscUIProviderFactory implements UIProviderFactory {
	
	static IscUIProviderFactory providerFactory = null;
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static IscUIProviderFactory getProviderFactory() {
		if (providerFactory == null) {
			providerFactory = new IscUIProviderFactory();
		}
		return providerFactory;
	}

	@SuppressWarnings("unchecked")
	public IscUIProvider getUIProvider(UIWrapper wrapper) throws SOZException {
		IscUIProvider provider = null;
		Class wrapperClass = wrapper.getClass();
		// The custom check comes first, so a custom wrapper that also extends a listed type still
		// gets its named provider.
		if (ICustomWrapper.class.isAssignableFrom(wrapperClass)) {
			ICustomWrapper customWrapper = (ICustomWrapper)wrapper;
			try {
				// The named class needs a no-argument constructor. A load or construction failure,
				// or a class that is not an IscUIProvider, surfaces as SOZException with
				// ERROR_SYSTEM.
				IIscUICustomProvider customProvider = 
					(IIscUICustomProvider)Class.forName(customWrapper.getIscProviderClassName()).newInstance();
				customProvider.setWrapper(wrapper);
				provider = (IscUIProvider)customProvider;
			} catch (Exception exc) {
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
		} else if (UIAnyWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIAnyProvider(wrapper);
		} else if (UIDialogWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIDialogProvider(wrapper);
		} else if (UITabsetWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUITabsetProvider(wrapper);
		} else if (UISectionStackWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUISectionStackProvider(wrapper);
		} else if (UIMenuWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIMenuProvider(wrapper);
		} else if (UILayoutWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUILayoutProvider(wrapper);
		} else if (UIHTMLFlowWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIHTMLFlowProvider(wrapper);
		} else if (UITitleWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUITitleProvider(wrapper);
		} else if (UIRichTextWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIRichTextProvider(wrapper);
		} else if (UIIntervalWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIIntervalProvider(wrapper);
		} else if (UISearchFormWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUISearchFormProvider(wrapper);
		} else if (UIFormWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIFormProvider(wrapper);
		} else if (UITreeWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUITreeProvider(wrapper);
		} else if (UIListWrapper.class.isAssignableFrom(wrapperClass))	{
			provider = new IscUIListProvider(wrapper);
		} else if (UIComplexListFieldWrapper.class.isAssignableFrom(wrapperClass))	{
			provider = new IscUIComplexListFieldProvider(wrapper);
		} else if (UITaskExplorerWrapper.class.isAssignableFrom(wrapperClass)) {
			// The property is read as an integer with default 0, and a value of 30 selects the Soz
			// variant; a non-numeric value throws NumberFormatException out of this method
			// unwrapped.
			if (Integer.parseInt(ApplicationProperties.getSystemProperty("soz_settings.domain.id", "0")) == 30) {
				provider = new IscUITaskExplorerProviderSoz(wrapper);
			} else {
				provider = new IscUITaskExplorerProvider(wrapper);	
			}
		} else if (UIWorkflowProcessWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIWorkflowProcessProvider(wrapper);
		} else if (UIControlPanelWrapper.class.isAssignableFrom(wrapperClass)) {
			provider = new IscUIControlPanelProvider(wrapper);
		}
		// Null when the wrapper matched none of the checks above.
		return provider;
	}

}
