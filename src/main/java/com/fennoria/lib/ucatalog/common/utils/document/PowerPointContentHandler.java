/*
 * Converts PowerPoint bytes to HTML through an office process reached over UNO, and derives text
 * from that HTML. The input is written to a temporary .ppt file and loaded hidden through the
 * inherited xComponentLoader. It is stored next to that file with the impress_html_Export filter,
 * the document is closed, and buildResult gathers the output into a map. Any failure in
 * convert2Html yields null, which convert2Text turns into an exception.
 */
package com.fennoria.lib.ucatalog.common.utils.document;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * PowerPoint document handler
 */
public class PowerPointContentHandler extends ContentHandler {
	 private static Logger logger = Logger.getLogger(PowerPointContentHandler.class);
	 
	 /**
	  * Export filter name passed as FilterName when storing.
	  */
	 private static String convertType = "impress_html_Export";
	 
	@Override
	public void initialize(Map<String, String> settings) throws UCatalogException {
		 // Only delegates to ContentHandler.
		 super.initialize(settings);		 
	}
	
	/**
	 * Convert power point to html files
	 * If conversion is successful, return map with html files and images, keyed by file name, with their content as value
	 * If conversion fails, return null
	 */
	@Override
	public Map<String, byte[]> convert2Html(byte[] fileBinaryContent) {
		
        // components for conversion		
		XComponent xDocumentComponent = null;
        File sourceFile = null;	     
        // Stays null unless buildResult is reached; every caught exception leaves it null.
        Map<String, byte[]> result = null;
			
        try {    
            // store content to a temporary power point file
        	sourceFile = storeBinaryContent(fileBinaryContent, "tmp7", "ppt");
           
			// components for conversion
			String sourceUrl = "file:///" + sourceFile.getAbsolutePath().replace('\\', '/');

			// load document with hidden prop
			PropertyValue[] propertyValues = new PropertyValue[1];
			
			propertyValues[0] = new PropertyValue();
			propertyValues[0].Name = "Hidden";
			// Hidden loads the document without showing a window; "_blank" opens it in a new
			// frame.
			propertyValues[0].Value = new Boolean(true);
			xDocumentComponent = xComponentLoader.loadComponentFromURL(sourceUrl, "_blank", 0, propertyValues);
			
			// perform conversion
			XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xDocumentComponent);
			propertyValues = new PropertyValue[2];
	
			propertyValues[0] = new PropertyValue();
			propertyValues[0].Name = "Overwrite";
			propertyValues[0].Value = new Boolean(true);
	
			propertyValues[1] = new PropertyValue();
			propertyValues[1].Name = "FilterName";
			propertyValues[1].Value = convertType;
	
			// The target appends the HTML extension to the source name, e.g. a.ppt becomes
			// a.ppt.html; the file built below uses the same name.
			String targetUrl = sourceUrl + "." + FILEEXTENSION_HTML;
			
			xStorable.storeToURL(targetUrl, propertyValues);

			// Closing the converted document
            XCloseable xCloseable = UnoRuntime.queryInterface(
                XCloseable.class, xStorable);
            // Closes through XCloseable when it is supported; a veto raises CloseVetoException,
            // which is caught below. Otherwise it falls back to dispose.
            if(xCloseable != null) {
                xCloseable.close(false);
            } else {
                XComponent xComp =
                    UnoRuntime.queryInterface(XComponent.class, xStorable);
                xComp.dispose();
            }           

			File file = new File(sourceFile.getAbsolutePath() + "." + FILEEXTENSION_HTML);		
			
			result = buildResult(file.getName());
		} catch (IOException e) {
			logger.error("error", e);
		}  catch (com.sun.star.io.IOException e) {
			logger.error("error", e);
		} catch (CloseVetoException e) {
			logger.error("error", e);
		} catch (com.sun.star.lang.IllegalArgumentException e) {
			logger.error("error", e);
		} catch (java.lang.Exception e) {
			logger.error("error", e);
		} finally {
			// Disposes the loaded component on every path, including after the close above.
			if (xDocumentComponent != null) {
				xDocumentComponent.dispose();
			}
		}
		
		// delete source file		
		if ((sourceFile != null) && !sourceFile.delete()){
			logger.warn("sourceFile cannot be deleted: " + sourceFile.getAbsolutePath());
		}
		return result;
	}
	
	/**
	 * Convert power point to text
	 * Text is extracted from the readable parts of the html conversion result
	 */
	@Override
	public byte[] convert2Text(byte[] fileBinaryContent) throws Exception {
		Map<String, byte[]> htmlResult = convert2Html(fileBinaryContent);
		if (htmlResult == null) {
			throw new Exception("PowerPoint to HTML conversion failed");
		}
		byte[] htmlResultByte = null;  
		StringBuffer textResult = new StringBuffer("");
		StringBuffer extractedResult = null;
		String extension = "";
		// A key without a dot keeps the extension of the key checked before it, or the empty
		// string for the first key.
		for (String key: htmlResult.keySet()) {
			if (key.indexOf(".") > -1) {
				extension = key.substring(key.lastIndexOf("."));
			}
			// The main HTML part is always included, whatever its extension check gives.
			if (isReadableExtension(extension) || (key.equalsIgnoreCase("_file_part_html_"))) {
				htmlResultByte = htmlResult.get(key);
				extractedResult = extractText(htmlResultByte);
				textResult.append(extractedResult);
				textResult.append(" ");
			}
		}
				
		// Pieces are joined with a trailing space each and encoded with the platform default
		// charset.
		return textResult.toString().getBytes();
	}	
}
