/*
 * Supplies UI object template text by file name. getTemplate looks the name up in a shared map,
 * and when there is no entry it reads the named file from the folder given by the
 * application_settings.ui_templates_folder system property. One lazily created instance is reached
 * through getIscUIObjectFactory, and clear empties the map under the same lock that getTemplate
 * takes.
 */
package com.ui.proxy.smartclient.widget;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.ui.proxy.smartclient.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory to initialize and supply predefined Isc object template strings.
 */
public class IscUIObjectTemplateFactory {

	// supported template files
	public static final String ISCOBJECT_LISTGRID_TEMPLATE = "ListGrid.template";
	public static final String ISCOBJECT_FORM_TEMPLATE = "Form.template";
	public static final String ISCOBJECT_SEARCHFORM_TEMPLATE = "SearchForm.template";
	public static final String ISCOBJECT_SEARCHCRITERIAFORM_TEMPLATE = "SearchCriteriaForm.template";
	public static final String ISCOBJECT_TOOLSTRIP_TEMPLATE = "ToolStrip.template";

	private static IscUIObjectTemplateFactory uiObjectTemplateFactory = null;

	private Map<String, String> templateCache = new HashMap<String, String>();

	private IscUIObjectTemplateFactory() {
	}

	public static IscUIObjectTemplateFactory getIscUIObjectFactory() {
		if (uiObjectTemplateFactory == null)
			uiObjectTemplateFactory = new IscUIObjectTemplateFactory();
		return uiObjectTemplateFactory;
	}

	public String getTemplate(String templateName) {
		try {

			String template = templateCache.get(templateName);

			if (template == null) {
				synchronized (templateCache) {
					// The map is checked again inside the lock, so an entry added by another
					// thread while this one waited is seen.
					template = templateCache.get(templateName);
					if (template == null) {
						template = FileUtils.file2String(new File(ApplicationProperties.getSystemProperty("application_settings.ui_templates_folder")
								+ "/" + templateName));
					}
				}
			}
			return template;
		} catch (Exception exc) {
			// Any failure, such as an unreadable file or folder, is rethrown unchecked with the
			// original exception as its cause.
			throw new RuntimeException(exc);
		}
	}

	public void clear() {
		synchronized (templateCache) {
			this.templateCache.clear();
		}
	}

}
