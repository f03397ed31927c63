/*
 * Supplies field definitions by file name. getTemplate looks the name up in a shared map, and when
 * there is no entry it reads the file from the application_settings.ui_fieldmeta_folder folder and
 * wraps its text in a new IscUIFieldMeta. One lazily created instance is shared via
 * getIscUIObjectFactory, and clear empties the map under the same lock.
 */
package com.ui.proxy.smartclient.widget.field;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.ui.proxy.smartclient.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IscUIFieldMetaFactory {
	private static IscUIFieldMetaFactory uiObjectFieldMetaFactory = null;

	private Map<String, IscUIFieldMeta> fieldMetaCache = new HashMap<String, IscUIFieldMeta>();

	private IscUIFieldMetaFactory() {
	}

	public static IscUIFieldMetaFactory getIscUIObjectFactory() {
		if (uiObjectFieldMetaFactory == null)
			uiObjectFieldMetaFactory = new IscUIFieldMetaFactory();
		return uiObjectFieldMetaFactory;
	}

	public IscUIFieldMeta getTemplate(String fieldMetaName) {
		try {
			IscUIFieldMeta fieldMeta = fieldMetaCache.get(fieldMetaName);
			if (fieldMeta == null) {
				synchronized (fieldMetaCache) {
					// The map is checked again under the lock, so an entry added while this thread
					// waited is seen.
					fieldMeta = fieldMetaCache.get(fieldMetaName);
					if (fieldMeta == null) {
						fieldMeta = new IscUIFieldMeta(FileUtils.file2String(new File(ApplicationProperties.getSystemProperty("application_settings.ui_fieldmeta_folder") + '/' + fieldMetaName)));
					}
				}
			}
			return fieldMeta;
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	public void clear() {
		synchronized (fieldMetaCache) {
			this.fieldMetaCache.clear();
		}
	}

}
