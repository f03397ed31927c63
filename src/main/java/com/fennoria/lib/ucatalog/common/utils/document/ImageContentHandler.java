package com.fennoria.lib.ucatalog.common.utils.document;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Accept image file and build result containing one HTML main page
 */
public class ImageContentHandler extends ContentHandler {
	
	private static Logger generalLogger = Logger.getLogger(ImageContentHandler.class);

	/**
	 * Common template HTML file content
	 */
	private static String htmlFileTemplateCommon = 
		"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/transitional.dtd\">"
		+ "<html>"
		+ "<head>"
		+ "<title>Page 1</title>"
		+ "</head>"
		+ "<body>"
		+ "<center><img src=\"#pageImageFileName\" border=\"1\"></center>"
		+ "</body>"
		+ "</html>";

	/**
	 * The image is returned under fileName, and a one-page HTML under the main key whose img src
	 * points to that same name.
	 */
	@Override
	public Map<String, byte[]> convert2Html(byte fileBinaryContent[]) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		// Store site image as separate file
		result.put(fileName, fileBinaryContent);
		// This one is intended to update page with pointer to corect image
		String htmlFileContent = htmlFileTemplateCommon;
		// Replace link to image file name
		htmlFileContent = htmlFileContent.replace("#pageImageFileName", escapeHtml(fileName));
		// Store results
		result.put(String.valueOf("_file_part_html_"), htmlFileContent.getBytes());
		return result;
	}
	
	@Override
	public byte[] convert2Text(byte[] fileBinaryContent) throws Exception {
		// Images give no text, so this returns null.
		return null;
	}
}
