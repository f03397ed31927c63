package com.fennoria.lib.ucatalog.common.utils.document;

import java.util.Map;

/**
 * All content handlers must implement this interface
 */
public interface IContentHandler {
	/**
	 * Initialize content handler with specified parameters starting processing
	 * @param settings settings
	 * @throws Exception throws exception if smth not ready
	 */
	void initialize(Map<String, String> settings) throws Exception;
	/**
	 * Convert file content from it source format into HTML format
	 * @param fileBinaryContent source file content
	 * @return result
	 */
	Map<String, byte[]> convert2Html(byte fileBinaryContent[]);
	/**
	 * Convert file content from it source format into plain text
	 * @param fileBinaryContent source file content
	 * @return result
	 * @throws Exception if processing not ready
	 */
	byte[] convert2Text(byte fileBinaryContent[]) throws Exception;
}
