/*
 * Converts a multi-page TIFF byte array into a map of named byte arrays, with one HTML viewer page
 * and one JPEG image per TIFF page. Each page is decoded with JAI and stored as JPEG in a fresh
 * directory under tmpPath. An HTML page is then built from the templates, with a strip of links to
 * every page in which the current page is the only entry without a link. Only after all pages are
 * done are the "image_" files read back into the map. For 3 pages the keys are "_file_part_html_",
 * "page_2.html", "page_3.html" and "image_0.jpg" to "image_2.jpg".
 */
package com.fennoria.lib.ucatalog.common.utils.document;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.log4j.Logger;

public class TiffContentHandler extends ContentHandler{
	private static Logger logger = Logger.getLogger(TiffContentHandler.class);
	
	private static String htmlFileTemplateCommon = 
			"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/transitional.dtd\">" + 
			"<html>" + 
			"<head>" + 
			"<meta HTTP-EQUIV=CONTENT-TYPE CONTENT=\"text/html; charset=utf-8\">" + 
			"<title>Page 1</title>" + 
			"</head>" + 
			"<body>" + 
			"<center><div style=\"overflow: auto; width: 200mm; height: 80px;\"><table cellpadding=\"0\" cellspacing=\"10\" border=\"0\"><tr>#pageLinkSection</tr></table></div></center>" + 
			"<br>" + 
			"<hr>" + 
			"<br>" + 
			"<center><img src=\"#pageImageFileName\" alt=\"Страница #pageNumber\"></center>" + 
			"</body>" + 
			"</html>";
	
	private static String htmlFileTemplatePageLinkSection = 
			"<td><table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">" + 
			"<tr>" + 
			"<td style=\"text-align: center;\"><a href=\"#fileName\"><img border=\"0\" src=\"/rzdweb/images/page_white_text.png\" alt=\"Страница #pageNumber\" title=\"Страница #pageNumber\"></a></td>" + 
			"</tr>" + 
			"<tr>" + 
			"<td nowrap=\"nowrap\" style=\"padding-top: 5px; font-size: 12px; text-align: center;\"><a href=\"#fileName\">Стр. #pageNumber</a></td>" + 
			"</tr>" + 
			"</table></td>";
	
	private static String htmlFileTemplatePageNoLinkSection = 
			"<td><table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">" + 
			"<tr>" + 
			"<td style=\"text-align: center;\"><img border=\"0\" src=\"/rzdweb/images/page_white_text.png\" alt=\"Страница #pageNumber\" title=\"Страница #pageNumber\"></td>" + 
			"</tr>" + 
			"<tr>" + 
			"<td nowrap=\"nowrap\" style=\"padding-top: 5px; font-size: 12px; text-align: center;\">Стр. #pageNumber</td>" + 
			"</tr>" + 
			"</table></td>";

	@Override
	public Map<String, byte[]> convert2Html(byte[] fileBinaryContent) {
		logger.info("TiffContentHandler >> convert2Html --> tiff length: " +
				(fileBinaryContent != null ? fileBinaryContent.length : 0));
		// A null input yields this empty map; no directory is created and no decoding happens.
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		if (fileBinaryContent == null) {
			return result;
		}
		
		File imageDir = null;
		try {		
			// page images of this conversion go to a directory of their own under tmpPath
			imageDir = Files.createTempDirectory(new File(tmpPath).toPath(), "pages").toFile();
			SeekableStream seekableStream = new ByteArraySeekableStream(fileBinaryContent);
			// No decode parameters are passed; a TIFF with zero pages leaves the map empty apart
			// from an empty image directory.
			ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", seekableStream, null);        
			
			int numberOfPages = decoder.getNumPages();
    		String imageFileName = null;
    		String htmlFileName = null;
    		String htmlFileContent = null;
        	for (int i = 0; i < numberOfPages; i++) {
            	logger.info("TiffContentHandler >> getTiffPage --> page: " + i);
            	
            	//1. конвертируем страницу в JPEG файл. сохраняем его во временной папке и затем помещаем в результирующий мап
            	imageFileName = "image_" + i + ".jpg";
        		ParameterBlock parBlock = new ParameterBlock();
    			// Pages are decoded by 0-based index, while every number shown to the user is i+1.
    			parBlock.addSource(decoder.decodeAsRenderedImage(i)); 
    			// The "filestore" operation writes the JPEG to this conversion's image directory. Its
    			// bytes reach the result map only in step 3.
    			parBlock.add( new File(imageDir, imageFileName).toString() );  
    			parBlock.add("jpeg");  
        		RenderedOp renderedOp = JAI.create ("filestore", parBlock);
    			renderedOp.dispose();
    			
    			//2. формируем html файл со ссылкой на jpeg и помещаем его в результирующий мап
    			htmlFileName = (i == 0 ? "main" : "page_" + (i+1)) + ".html";
            	htmlFileContent = htmlFileTemplateCommon;
            	htmlFileContent = htmlFileContent.replaceAll("#pageImageFileName", imageFileName);
            	// Only the img alt of the common template uses #pageNumber; the numbers in the
            	// link strip are filled in per entry below.
            	htmlFileContent = htmlFileContent.replaceAll("#pageNumber", String.valueOf(i+1));
            	
            	StringBuilder htmlFileLinkSection = new StringBuilder();
            	String htmlFileLink = null;
            	int pageNumber;
            	// Every page gets a strip listing all pages, so building the strips takes n×n
            	// template fills for n pages.
            	for (int j = 0; j < numberOfPages; j++) {
            		htmlFileLink = null;
            		if (j == i) {
            			htmlFileLink = htmlFileTemplatePageNoLinkSection; 
            		} else {
            			htmlFileLink = htmlFileTemplatePageLinkSection;
            		}
            		pageNumber = j+1;
            		htmlFileLink = htmlFileLink.replaceAll("#pageNumber", String.valueOf(pageNumber));
            		// Uses the same naming rule as htmlFileName, so link targets match the other
            		// pages' file names; page 1 is always linked as "main.html".
            		htmlFileLink = htmlFileLink.replaceAll("#fileName", 
            				(j == 0 ? "main" : "page_" + pageNumber) + ".html");
            		htmlFileLinkSection.append(htmlFileLink);
            	}
            	
            	htmlFileContent = htmlFileContent.replaceAll("#pageLinkSection", htmlFileLinkSection.toString());
            	
            	// главную страницу для первого файла
            	String htmlFileKey = (i == 0 ? 
            						String.valueOf("_file_part_html_") :
            							htmlFileName);
        		
            	// Encoded as UTF-8 to match the charset declared in the template's meta tag.
            	result.put(htmlFileKey, htmlFileContent.getBytes("UTF8"));
        	}
        	
        	//3. забираем изображения страниц из временной папки в результирующий мап и удаляем их из временной папки
        	File tmpDir = imageDir;
        	// Every file in the image directory whose name starts with "image_" is read into the map
        	// under its bare name, which matches the img src in the HTML. The file is then deleted.
        	File[] files = tmpDir.listFiles();
        	for (int index = 0, filesSize = files.length; index < filesSize; index++) {
        		// indexOf(...) == 0 is a prefix test, so only the JPEGs written above are
        		// collected.
        		if (files[index].getName().indexOf("image_") == 0) {
        			InputStream fis = new FileInputStream(files[index]);
        			result.put(files[index].getName(), this.inputStream2Bytes(fis));
        			fis.close();
    				// A failed delete is only logged; the finally block still calls removeFiles on
    				// the whole directory.
    				if (!files[index].delete()) {
    					logger.warn("files cannot be deleted: " + files[index].getAbsolutePath());
    				}
        		}
        	}
	    } catch (Exception ex) {
	    	// On any failure the method returns the map as it stood, which may hold some pages and
	    	// no images.
	    	logger.error("Error handling tiff document ", ex);
	    } finally {
	    	// imageDir is null only when creating the directory threw, in which case there is
	    	// nothing to remove.
	    	if (imageDir != null) {
	    		removeFiles(imageDir.getPath());
	    	}
	    }
		return result;
	}

	/**
	 * Text extraction is not provided for TIFF; callers get null rather than an empty array.
	 */
	@Override
	public byte[] convert2Text(byte[] fileBinaryContent) throws Exception {	
		// извлечение текста из tiff не поддерживается
		return null;
	}
	
	
	///test
	public static void main(String[] args) {
		// Manual run: reads "test.tif" from the working directory and writes each map entry to
		// "temp/<key>". The first page therefore lands as "_file_part_html_", with no .html
		// extension.
		try {
			TiffContentHandler tiffContentHandler = new TiffContentHandler();
			Map<String, String> settings = new HashMap<>();
			settings.put("fileName", "test.tif");
			settings.put("tmpPath", "temp");
			tiffContentHandler.initialize(settings);
			FileInputStream inputStream = new FileInputStream("test.tif");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[100000]; int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
			inputStream.close();
			outputStream.close();
			@SuppressWarnings("unused")
			byte[] text = tiffContentHandler.convert2Text(outputStream.toByteArray());
			Map<String, byte[]> result = tiffContentHandler.convert2Html(outputStream.toByteArray());
			for (String fileName:result.keySet()) {
				// Needs an existing "temp" directory, since FileOutputStream does not create
				// parent directories.
				FileOutputStream fileOutputStream = new FileOutputStream("temp/"+fileName);
				fileOutputStream.write(result.get(fileName));
				fileOutputStream.close();
			}
		} catch (Exception exc) {
			logger.error("error",exc);
		}
	}
}
