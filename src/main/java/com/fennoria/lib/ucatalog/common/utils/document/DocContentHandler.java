/*
 * Converts Word document bytes to HTML through OpenOffice. It writes the bytes to a temp file
 * under tmpPath, loads it hidden with the shared loader, and saves it with the HTML filter beside
 * the source. It then closes the document and hands every file left in tmpPath to buildResult,
 * which keys the main page as "_file_part_html_". initialize must run first so that fileName,
 * tmpPath and the loader are set.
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
 * Microsoft Word document content handler
 */
public class DocContentHandler extends ContentHandler {

	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(DocContentHandler.class);
	

	@Override
	public void initialize(Map<String, String> settings) throws UCatalogException {
		// ContentHandler reads "fileName" and "tmpPath" and fills the static loader only if it is
		// still null.
		super.initialize(settings);
	}
	
	@Override
	public Map<String, byte[]> convert2Html(byte fileBinaryContent[]) {

		Map<String, byte[]> result = null;
		XComponent xDocumentComponent = null;
		File sourceFile = null; 
		try {
			// Store recieved content to disk
			sourceFile = storeBinaryContent(fileBinaryContent, "tmp", "doc");
			// Construct file URL
			String sourceUrl = "file:///" + sourceFile.getAbsolutePath().replace('\\', '/');

			// Converting
			PropertyValue propertyValues[] = new PropertyValue[1];
			// Setting the flag for hidden document
			propertyValues[0] = new PropertyValue();
			// Hidden keeps OpenOffice from opening a visible window for the loaded file.
			propertyValues[0].Name = "Hidden";
			propertyValues[0].Value = new Boolean(true);
			// Loading document to converting
			xDocumentComponent = xComponentLoader.loadComponentFromURL( sourceUrl, "_blank", 0, propertyValues );
			
			XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xDocumentComponent);
			
			// Setting stream save properties              
		    propertyValues = new PropertyValue[2];
		    // Setting the flag for overwriting
		    propertyValues[0] = new PropertyValue();
		    propertyValues[0].Name = "Overwrite";
		    propertyValues[0].Value = new Boolean(true);

		    // Setting the filter name
		    propertyValues[1] = new PropertyValue();
		    propertyValues[1].Name = "FilterName";
		    // The StarWriter HTML filter also writes the images the page uses as separate files
		    // into the same folder.
		    propertyValues[1].Value = CONVERTTYPE_HTML;

		    // With fileName "test" and suffix "tmp", the source is "testtmp.doc" and the output is
		    // "testtmp.doc.html", the name later passed to buildResult.
		    String targetUrl = sourceUrl + "." + FILEEXTENSION_HTML;
		    // Converting the opened with loadComponentFromURL document (presented with
		    // xComponent object)
		    xStorable.storeToURL(targetUrl, propertyValues);              

		    // Free-up resources              
		    
		    XCloseable xCloseable = UnoRuntime.queryInterface( XCloseable.class, xStorable);
		    // A vetoed close throws CloseVetoException, which is handled below; a document without
		    // XCloseable is disposed instead.
		    if (xCloseable!=null) {
		        xCloseable.close(false);
		    } else {
		    	XComponent xComp = UnoRuntime.queryInterface(com.sun.star.lang.XComponent.class, xStorable );
		    	xComp.dispose();
			}
		    // Obtaining result file
			File file = new File(sourceFile.getAbsolutePath() + "." + FILEEXTENSION_HTML);
			// Removing temporary file
			if (!sourceFile.delete()) {
				// The source is deleted before buildResult lists tmpPath, so the .doc file stays
				// out of the result; a failed delete leaves it in the map under its own name.
				logger.warn("sourceFile cannot be deleted: " + sourceFile.getAbsolutePath());
			}
			// Building aresult
			result = buildResult(file.getName());

		} catch (IOException e) {
			logger.error("error", e);
		} catch (com.sun.star.io.IOException e) {
			if (xDocumentComponent != null) {
				xDocumentComponent.dispose();
			}
			logger.error("error", e);
		} catch (CloseVetoException e) {
			xDocumentComponent.dispose();
			logger.error("error", e);
		} catch (com.sun.star.lang.IllegalArgumentException e) {
			if (xDocumentComponent != null) {
				xDocumentComponent.dispose();
			}
			logger.error("error", e);
		} catch (Exception e) {
			if (xDocumentComponent != null) {
				xDocumentComponent.dispose();
			}
			logger.error("error", e);
		} finally {
			// This covers exceptions thrown before the earlier delete, which would otherwise leave
			// the .doc file in tmpPath.
			if (sourceFile != null) {
				if (sourceFile.exists()) {
					// Removing temporary file
					if (!sourceFile.delete()) {
						logger.warn("sourceFile cannot be deleted: " + sourceFile.getAbsolutePath());
					}
				}
			}
		}
		// This is null after any caught exception; otherwise it holds the map built by
		// buildResult.
		return result;
	}
}
