/*
 * Treats the input as UTF-8 text: for HTML it escapes the text, turns each newline into a br tag
 * and stores the result under "_file_part_html_". For text it returns the input unchanged.
 * initialize ignores its settings.
 */
package com.fennoria.lib.ucatalog.common.utils.document;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler for text content
 *
 */
public class TextContentHandler extends ContentHandler {

	@Override
	public Map<String, byte[]> convert2Html(byte[] fileBinaryContent) {
		Map<String, byte[]> processedHtml = new HashMap<String, byte[]>();
		
		// read text content
		String content = escapeHtml(new String(fileBinaryContent, Charset.forName("UTF-8")));
		
		// make multiline text
		content = content.replaceAll("\n", "<br />");
		
		try {
			// UTF-8 is always supported, so this catch never fires and the map always holds one
			// entry.
			processedHtml.put("_file_part_html_", content.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		return processedHtml;
	}

	@Override
	public byte[] convert2Text(byte[] fileBinaryContent) throws Exception {
		return fileBinaryContent;
	}

	@Override
	public void initialize(Map<String, String> settings) {
	}
}
