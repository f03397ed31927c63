/*
 * Passes HTML through unchanged: convert2Html stores the input under "_file_part_html_", the key
 * that convert2Text reads.
 */
package com.fennoria.lib.ucatalog.common.utils.document;

import java.util.HashMap;
import java.util.Map;

/**
 * HTML file content handlers
 */
public class HtmlContentHandler extends ContentHandler {
	
	/**
	 * No settings are read, so fileName and tmpPath stay empty.
	 */
	@Override
	public void initialize(Map<String, String> settings) {
	}
	
	@Override
	public Map<String, byte[]> convert2Html(byte fileBinaryContent[]) {
		Map<String, byte[]> processedHtml = new HashMap<String, byte[]>();
		processedHtml.put("_file_part_html_", fileBinaryContent);
		return processedHtml;
	}
}
