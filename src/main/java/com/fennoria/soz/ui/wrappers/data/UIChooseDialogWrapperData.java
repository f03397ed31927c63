/*
 * Collects a choose dialog's records as vid-to-designation pairs and keeps them in insertion
 * order.
 */
package com.fennoria.soz.ui.wrappers.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIChooseDialogWrapperData extends UIDialogWrapperData {

	// Поле хранения данных диалога выбора
	private Map<String, String> records;
	
	// Methods
	// records
	public void addRecord(String vid, String designation) {
		if (records == null) {
			records = new LinkedHashMap<String, String>();
		}
		records.put(vid, designation);
	}
	/**
	 * Returns null until the first record is added. A repeated vid replaces its designation and
	 * keeps its original position.
	 */
	public Map<String, String> getRecords() {
		return records;
	}
}
