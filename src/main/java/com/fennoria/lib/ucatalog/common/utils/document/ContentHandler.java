package com.fennoria.lib.ucatalog.common.utils.document;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.graphic.XGraphicProvider;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XTextGraphicObjectsSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Common usage content handler for OpenOffice.org converter
 */
public class ContentHandler implements IContentHandler {

	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(ContentHandler.class);
	
	/**
	 * HTML convert type constant
	 */
	protected static final String CONVERTTYPE_HTML = "HTML (StarWriter)";
	
	/**
	 * Rich Text document conevrt type constant
	 */
	private static final String CONVERTTYPE_RTF = "Rich Text Format";
	
	/**
	 * MS Word document convert type constant
	 */
	public static final String CONVERTTYPE_WORD = "MS Word 97";
	
	/**
	 * HTML (StarCalc) convert type constant
	 */
	protected static final String CONVERTTYPE_HTML_STAR_CALC = "HTML (StarCalc)";
	
	/**
	 * HTML file extension
	 */
	protected static String FILEEXTENSION_HTML = "html";
	
	/**
	 * File name of content
	 */
	protected String fileName = "";

	/**
	 * Root temporary directory path name
	 */
	protected String tmpPath = "";

	/**
	 * OpenOffice.org document loader cache (singleton)
	 */
	protected static XComponentLoader xComponentLoader = null;

	/**
	 * Stores the bytes under tmpPath, opens them hidden in the office, saves them with the filter
	 * named by convertType and reads the saved file back. Any failure is logged and gives null.
	 */
	public byte[] convert2Other(byte fileBinaryContent[], String sourceExtension, String convertType) {
		byte [] result = null;
		XComponent xDocumentComponent = null;
		File sourceFile = null;
		try {
			// Store recieved content to disk
			sourceFile = storeBinaryContent(fileBinaryContent, "tmp", sourceExtension);
			// Construct file URL
			String sourceUrl = sourceFile.toURI().toString();

			// Converting
			PropertyValue propertyValues[] = new PropertyValue[1];
			// Setting the flag for hidden document
			propertyValues[0] = new PropertyValue();
			propertyValues[0].Name = "Hidden";
			propertyValues[0].Value = new Boolean(true);
			
			// Allows exactly one retry. The first failure of any kind reconnects and repeats the
			// whole load and save, and a second failure is rethrown to the handlers below.
			boolean secondAttempt = false;
			while (true) {
				try {
					// Loading document to converting
					xDocumentComponent = xComponentLoader.loadComponentFromURL(sourceUrl, "_blank", 0, MakePropertyValue("Hidden", new Boolean(true)));
					// Only an all-lowercase or all-uppercase "htm" prefix matches, so "htm",
					// "html" and "HTML" qualify but "Html" does not.
					if (sourceExtension.startsWith("htm") || sourceExtension.startsWith("HTM")) {
	
						Thread.sleep(1000);
	
						// Replaces each linked image with the graphic loaded from its URL, so the
						// saved output holds the image itself.
						embedImagesInWriter(xDocumentComponent);
					}
	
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
				    propertyValues[1].Value = convertType;
	
				    // The result is read back from the source path plus ".tmp", so this suffix and
				    // that path must change together.
				    String targetUrl = sourceUrl + ".tmp";
				    
	
				    // Converting the opened with loadComponentFromURL document (presented with
				    // xComponent object)
				    xStorable.storeToURL(targetUrl, propertyValues);              
	
				    // Free-up resources              
				    XCloseable xCloseable = UnoRuntime.queryInterface( XCloseable.class, xStorable);
				    // Passing false makes close throw CloseVetoException when vetoed instead of
				    // handing ownership on. Components without XCloseable are disposed instead.
				    if (xCloseable!=null) {
				        xCloseable.close(false);
				    } else {
				    	XComponent xComp = UnoRuntime.queryInterface(com.sun.star.lang.XComponent.class, xStorable );
				    	xComp.dispose();
					}
				    // Obtaining result stream
				    result = inputStream2Bytes(new FileInputStream(sourceFile.getAbsolutePath() + ".tmp"));
				    // Clean up resources
				    removeFiles(tmpPath);
				    // finally still runs and tries to delete sourceFile, which removeFiles may
				    // already have removed, so that case only logs a warning.
				    return result;
				} catch (Exception exc) {
					if (!secondAttempt) {
						if (xDocumentComponent != null) {
							try {
								xDocumentComponent.dispose();
							} catch (Exception e1) {
							}
							xDocumentComponent = null;
						}
						// Try to reconnect
						secondAttempt = true;
						logger.warn("Error while connection to OpenOffice try to reconnect", exc);
						// Replaces the shared static loader, so every instance uses the new
						// connection from here on.
						reInitializeStarOfficeConnection();
					} else {
						throw exc;
					}
				}
			}

		} catch (IOException e) {
			// xDocumentComponent is still null if the failure happened before loading; the empty
			// catch swallows the exception that dispose then raises.
			logger.error("Error while connection to OpenOffice", e);
			try {
				xDocumentComponent.dispose();
			} catch (Exception e1) {
			}
		} catch (com.sun.star.io.IOException e) {
			logger.error("Error while connection to OpenOffice", e);
			try {
				xDocumentComponent.dispose();
			} catch (Exception e1) {
			}
		} catch (CloseVetoException e) {
			logger.error("Error while connection to OpenOffice", e);
			try {
				xDocumentComponent.dispose();
			} catch (Exception e1) {
			}
		} catch (com.sun.star.lang.IllegalArgumentException e) {
			logger.error("Error while connection to OpenOffice", e);
			try {
				xDocumentComponent.dispose();
			} catch (Exception e1) {
			}
		} catch (Exception e) {
			logger.error("Error while connection to OpenOffice", e);
			try {
				xDocumentComponent.dispose();
			} catch (Exception e1) {
			}
		} finally {
			// Removing temporary files
			if (sourceFile != null && !sourceFile.delete()) {
				logger.warn("sourceFile cannot be deleted: " + sourceFile.getAbsolutePath());
			}
		}
		// Stays null on every failure path.
		return result;
	}

	@Override
	public Map<String, byte[]> convert2Html(byte fileBinaryContent[]) {
		// The base handler has no HTML conversion of its own, and convert2Text reads this map, so
		// subclasses override it.
		return null;
	}

	@Override
	public void initialize(Map<String, String> settings) throws UCatalogException {
		try {
			// Setting file name
			fileName = settings.get("fileName");
			tmpPath = settings.get("tmpPath");
			
			// OpenOffice.org initialization
			initializeStarOfficeConnection();
		} catch (Exception exc) { 
			// Any setup failure, including an office connection failure, surfaces as code 10020.
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, exc); 
		}
	}

	private void initializeStarOfficeConnection() throws Exception {
		// The loader is static and shared by all handlers, so only the first initialize connects.
		if (xComponentLoader == null) {
			StarDesktopCache.getDesktop();
			xComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, StarDesktopCache.getDesktop());
		}
	}
	
	private void reInitializeStarOfficeConnection() throws Exception {
		// true forces a fresh desktop rather than the cached one.
		StarDesktopCache.getDesktop(true);
		xComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, StarDesktopCache.getDesktop());
	}

	@Override
	public byte[] convert2Text(byte fileBinaryContent[]) throws Exception {
		// First we need to convert to HTML document
		Map<String, byte[]> htmlResult = convert2Html(fileBinaryContent);
		if (htmlResult == null) {
			throw new Exception("Conversion to HTML failed");
		}
		// Obtain HTML file
		byte htmlResultByte[] = htmlResult.get("_file_part_html_");
		// Extract text form HTML file snippet
		StringBuffer textResult = extractText(htmlResultByte);
		// Encodes with the platform default charset.
		return textResult.toString().getBytes();
	}

	/**
	 * Get directory files
	 * @param pathString path to directory
	 * @return map with files
	 */
	public Map<String, byte[]> getDirectoryFiles(String pathString) {
		File path = new File(pathString);

		Map<String, byte[]> filesMap = new HashMap<String, byte[]>();

		// listFiles gives null for a missing path or a non-directory, which yields an empty map. A
		// subfolder fails to open as a stream, and the error is only logged.
		File[] pathFiles = path.listFiles();
		if (pathFiles != null)
			for (int i = 0; i < pathFiles.length; i++) {
				try {
					filesMap.put(pathFiles[i].getName(), loadFileContent(pathFiles[i]));
				} catch (IOException e) {
					logger.error("error", e);
				}
			}
		return filesMap;
	}

	/**
	 * Build result conatin main file specified by it file
	 */
	protected Map<String, byte[]> buildResult(String mainFileName) {
		// The main file goes under "_file_part_html_" and every other file under its own name,
		// with links rewritten in HTML-like files. tmpPath is deleted afterwards.
		Map<String, byte[]> filesMap = getDirectoryFiles(tmpPath);

		Map<String, byte[]> resultMap = new HashMap<String, byte[]>();

		String resultKeyName = "";

		for (String fileName : filesMap.keySet()) {
			if (fileName.equals(mainFileName)) {
				resultKeyName = "_file_part_html_";
			} else {
				resultKeyName = fileName;
			}
			String extension = "";
			// The extension keeps its dot, e.g. "page.HTM" gives ".HTM". A name without a dot
			// gives "".
			if (fileName.indexOf(".") > -1) {
				extension = fileName.substring(fileName.lastIndexOf("."));
			}

			if (isReadableExtension(extension)) {
				resultMap.put(resultKeyName, repairFileNames(filesMap.get(fileName), mainFileName));
			} else {
				resultMap.put(resultKeyName, filesMap.get(fileName));
			}
		}

		removeFiles(tmpPath);

		return resultMap;
	}

	/**
	 * Extract plain text from HTML content, skipping tags and collapsing spaces
	 * @param htmlResultByte HTML content
	 * @return extracted text
	 */
	protected StringBuffer extractText(byte htmlResultByte[]) {
		// Drops everything from '<' through '>', turns tabs into spaces and collapses runs of
		// spaces. The output always starts with a space, e.g. "<p>a  b</p>" gives " a b".
		char ch = ' ';
		boolean readFlag = true;
		StringBuffer textResult = new StringBuffer(" ");
		// Decodes with the platform default charset.
		char htmlResultCharacters[] = (new String(htmlResultByte)).toCharArray();
		int n = htmlResultCharacters.length;
		for (int i = 0; i < n; i++) {
			ch = htmlResultCharacters[i];
			if (ch == '<') {
				readFlag = false;
			}
			if (readFlag) {
				if (ch == '\t') {
					ch = ' ';
				}
				if (textResult.length() <= 0 || textResult.charAt(textResult.length() - 1) != ' ' || ch != ' ') {
					textResult.append(ch);
				}
			}
			if (ch == '>') {
				readFlag = true;
			}
		}
		return textResult;

	}

	/**
	 * Verify extension
	 * @param extension extension to verify
	 * @return true if format of extension readable, false other way
	 */
	protected boolean isReadableExtension(String extension) {
		// Compares case-insensitively and expects the leading dot.
		return extension.equalsIgnoreCase(".htm") || extension.equalsIgnoreCase(".html") || extension.equalsIgnoreCase(".xhtml") || extension.equalsIgnoreCase(".mht") || extension.equalsIgnoreCase(".mhtml");
	}

	/**
	 * Transform input stream into byte array
	 * @param inputStream input stream
	 * @return byte array of input stream content
	 * @throws IOException throws in case input steream has problems
	 */
	protected byte[] inputStream2Bytes(InputStream inputStream) throws IOException {
		// Reads to end of stream and closes the caller's stream on success.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[100000];
		while (true) {
			int read = inputStream.read(buffer);
			if (read == -1) {
				break;
			}
			baos.write(buffer, 0, read);
		}

		inputStream.close();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * Store binary file content to disk
	 * @param fileBinaryContent binary file content
	 * @param suffix file suffix
	 * @param extension file extension
	 * @return Java.IO.File object
	 * @throws IOException in case of any problems
	 */
	protected File storeBinaryContent(byte[] fileBinaryContent, String suffix, String extension) throws IOException {
		return storeBinaryContent(tmpPath, fileBinaryContent, suffix, extension);
	}

	/**
	 * Store binary file content
	 * @param folder folder path
	 * @param fileBinaryContent binary file content
	 * @param suffix file suffix
	 * @param extension file extension
	 * @see com.fennoria.lib.ucatalog.common.utils.document.ContentHandler#storeBinaryContent(byte[], String, String)
	 * @return Java.IO.File object
	 * @throws IOException in case of any problems
	 */
	protected File storeBinaryContent(String folder, byte fileBinaryContent[], String suffix, String extension) throws IOException {
		// Verify the destination folder
		File folderFile = new File(folder);
		if (!folderFile.exists()) {
			folderFile.mkdirs();
		}
		// With tmpPath "temp", fileName "test", suffix "tmp" and extension "doc" this gives
		// "temp/testtmp.doc" (the platform's separator). A null suffix is left out.
		File file = new File(folder, fileName + (suffix != null ? suffix : "") + "." + extension);

		FileOutputStream outputStream = new FileOutputStream(file);
		outputStream.write(fileBinaryContent, 0, fileBinaryContent.length);
		outputStream.close();
		return file;
	}

	/**
	 * Escapes the five HTML-significant characters. For example, a<b becomes a&lt;b.
	 */
	protected static String escapeHtml(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Remove temporary files
	 * @param pathString root path to folder
	 */
	protected void removeFiles(String pathString) {
		// Deletes only direct children, then the folder itself. A non-empty subfolder makes both
		// of those deletes fail, and each failure is only logged.
		File path = new File(pathString);

		File[] pathFiles = path.listFiles();
		if (pathFiles != null) {
			for (int i = 0; i < pathFiles.length; i++) {
				if (!pathFiles[i].delete()) {
					logger.warn("pathFiles cannot be deleted: " + pathFiles[i].getAbsolutePath());
				}
			}
		}
		if (!path.delete()) {
			logger.warn("path cannot be deleted: " + path.getAbsolutePath());
		}
	}

	/**
	 * Load file content; files with readable extension are read as text lines
	 * @param file file to process 
	 * @return file content
	 * @throws IOException IOException in case of any problems
	 */
	protected byte[] loadFileContent(File file) throws IOException {
		String fileName = file.getName();
		String extension = "";
		if (fileName.indexOf(".") > -1) {
			extension = fileName.substring(fileName.lastIndexOf("."));
		}
		if (isReadableExtension(extension)) {
			StringBuilder targetFileContent = new StringBuilder();
			Scanner scanner = null;
			try {
				scanner = new Scanner(new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName(System
						.getProperty("import.charset", "windows-1251")))));
				while (scanner.hasNextLine()) {
					targetFileContent.append(" ");
					targetFileContent.append(scanner.nextLine());
				}
			} catch (FileNotFoundException exc) {
				logger.error("error", exc);
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
			return targetFileContent.toString().getBytes();
		} else {
			FileInputStream fileInputStream = new FileInputStream(file);
			byte[] resultByte = new byte[fileInputStream.available()];
			fileInputStream.read(resultByte);
			fileInputStream.close();
			return resultByte;
		}
	}

	/**
	 * A link starting with "http" or "HTTP" is kept whole. Any other link is cut to its last path
	 * segment and renamed "main.html" when it matches the main file, e.g. "img/pic.gif" gives
	 * "pic.gif".
	 */
	private String repairFileName(String source, String mainFileName) {

		String target = "";

		int httpIndex = -1;

		httpIndex = source.indexOf("http");
		if (httpIndex == -1)
			httpIndex = source.indexOf("HTTP");

		if (httpIndex == 0) {
			target = source;
		} else {
			if (source.indexOf("\\") > -1) {
				target = source.substring(source.lastIndexOf("\\") + 1);
			} else if (source.indexOf("/") > -1) {
				target = source.substring(source.lastIndexOf("/") + 1);
			} else {
				target = source;
			}

			if (target.equals(mainFileName)) {
				target = "main.html";
			}

		}

		return target;

	}

	/**
	 * Collects each value between tagDescription and the next quote, keyed by start offset. A tag
	 * with no closing quote makes indexOf return -1 and substring throw.
	 */
	private void fileNamesScanner(StringBuffer stringContent, String tagDescription, String mainFileName) {
		int linkStartPos = stringContent.indexOf(tagDescription);
		int linkEndPos = -1;
		SortedMap<Integer, String> fileNamesEntries = new TreeMap<Integer, String>();
		int substringStartIndex = 0;
		while (linkStartPos > -1) {
			substringStartIndex = linkStartPos + tagDescription.length();
			linkEndPos = stringContent.indexOf("\"", substringStartIndex);
			fileNamesEntries.put(new Integer(substringStartIndex), stringContent.substring(substringStartIndex, linkEndPos));
			// Resumes one character past the previous match, so overlapping matches are still
			// found.
			linkStartPos = stringContent.indexOf(tagDescription, linkStartPos + 1);
		}
		// Replace from the end so earlier positions stay valid
		List<Integer> desortedList = new ArrayList<Integer>();
		// Inserting at the front turns the ascending keys into descending order.
		for (Integer position : fileNamesEntries.keySet()) {
			desortedList.add(0, position);
		}
		for (Integer position : desortedList) {
			String fileName = fileNamesEntries.get(position);
			stringContent.replace(position, position + fileName.length(), repairFileName(fileNamesEntries.get(position), mainFileName));
		}

	}

	private byte[] repairFileNames(byte[] fileBinaryContent, String mainFileName) {
		StringBuffer stringContent = new StringBuffer();
		stringContent.append(new String(fileBinaryContent));

		// Only these exact spellings are rewritten. Mixed case, or any attribute before href or
		// src, is left unchanged.
		fileNamesScanner(stringContent, "<a href=\"", mainFileName);
		fileNamesScanner(stringContent, "<A HREF=\"", mainFileName);

		fileNamesScanner(stringContent, "<img src=\"", mainFileName);
		fileNamesScanner(stringContent, "<IMG SRC=\"", mainFileName);

		return stringContent.toString().getBytes();
	}

	/**
	 * Converts test.doc in the working directory to HTML, writes ".\test.htm" and deletes the
	 * "temp" folder along the way.
	 */
	public static void main(String[] args) {
		try {
			ContentHandler contentHandler = new ContentHandler();
			Map<String, String> settings = new HashMap<String, String>(2);
			settings.put("fileName", "test");
			settings.put("tmpPath", "temp");
			contentHandler.initialize(settings);
			byte[] docFileContent = contentHandler.inputStream2Bytes(new FileInputStream("test.doc"));
			byte[] htmlFileContent = contentHandler.convert2Other(docFileContent, "doc", CONVERTTYPE_HTML);
			contentHandler.storeBinaryContent(".", htmlFileContent, null, "htm");
			System.out.println("done");
			// exit ends the JVM even if non-daemon threads remain.
			System.exit(0);

		} catch (Exception exc) {
			logger.error("error", exc);
		}
	}

	/**
	 * Needs a Writer text document. For each graphic object it loads the image at its GraphicURL
	 * through GraphicProvider and sets it as the Graphic property.
	 */
	private static final void embedImagesInWriter(XComponent oDoc) throws Exception {

		XTextGraphicObjectsSupplier XTxtGraphObjSupplier = UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, oDoc);
		XMultiServiceFactory xMSFDoc = UnoRuntime.queryInterface(XMultiServiceFactory.class, oDoc);
		Object oGraphic = null;

		XComponentContext xComponentContext = StarDesktopCache.getXOfficeComponentContext();
		XMultiComponentFactory xMCF = StarDesktopCache.getXOfficeFactory();

		Object graphicProviderObject = null;

		graphicProviderObject = xMCF.createInstanceWithContext("com.sun.star.graphic.GraphicProvider", xComponentContext);
		XGraphicProvider XGraphProv = UnoRuntime.queryInterface(XGraphicProvider.class, graphicProviderObject);

		oGraphic = xMSFDoc.createInstance("com.sun.star.text.TextGraphicObject");

		String[] allImages = null;
		int x = 0;

		PropertyValue[] aMediaProperties = new PropertyValue[1];

		XNameAccess XNameAcc = XTxtGraphObjSupplier.getGraphicObjects();
		allImages = XNameAcc.getElementNames();
		for (x = 0; x < allImages.length; x++) {
			oGraphic = XNameAcc.getByName(allImages[x]);
			XPropertySet xPropSet = UnoRuntime.queryInterface(com.sun.star.beans.XPropertySet.class, oGraphic);
			aMediaProperties = MakePropertyValue("URL", xPropSet.getPropertyValue("GraphicURL").toString());

			xPropSet.setPropertyValue("Graphic", XGraphProv.queryGraphic(aMediaProperties));

		}

	}

	/**
	 * Build a single-element property value array
	 * @param cName property name
	 * @param uValue property value
	 * @return property value array
	 */
	private static final PropertyValue[] MakePropertyValue(String cName, Object uValue) {
		PropertyValue[] tempMakePropertyValue = new PropertyValue[1];
		tempMakePropertyValue[0] = new PropertyValue();
		tempMakePropertyValue[0].Name = cName;
		tempMakePropertyValue[0].Value = uValue;
		return tempMakePropertyValue;
	}
}
