/*
 * Turns PDF bytes either into a set of linked HTML pages with one PNG image per page, or into
 * plain text produced by an external pdftotext executable. Both methods first write the input to a
 * temporary PDF with the inherited storeBinaryContent and depend on the tmpPath and fileName
 * fields filled in by initialize. convert2Html renders each page with an ICEpdf Document and
 * writes a page image and an HTML page with a strip of links to every page. It then reads the
 * images back into the same map. Its finally block removes the image directory, disposes the
 * document and deletes the temporary PDF.
 */
package com.fennoria.lib.ucatalog.common.utils.document;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;

/**
 * Pdf document handler
 */
public class PdfContentHandler extends ContentHandler {
	 private static Logger logger = Logger.getLogger(PdfContentHandler.class);
	 
	 /**
	  * Page template with three placeholders filled by String.replaceAll, so the replacement text
	  * must not contain '$' or '\', which replaceAll treats specially.
	  */
	 private static String htmlFileTemplateCommon = 
		 "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"" + 
		 " \"http://www.w3.org/TR/html4/transitional.dtd\">" +
		 "<html><head>" +
		 "<meta HTTP-EQUIV=CONTENT-TYPE CONTENT=\"text/html; charset=utf-8\">" +
		 "<title>Page 1</title></head>" +
		 "<body><center><div style=\"overflow: auto; width: 200mm; height: 80px;\">" +
		 "<table cellpadding=\"0\" cellspacing=\"10\" border=\"0\"><tr>#pageLinkSection</tr></table>" +
		 "</div></center><br><hr><br>" +
		 "<center><img src=\"#pageImageFileName\" alt=\"Страница #pageNumber\"></center></body></html>";
	 
	 /**
	  * Cell used for every page other than the current one; #fileName becomes main.html for the
	  * first page and page_N.html for the others.
	  */
	 private static String htmlFileTemplatePageLinkSection = 
		 "<td><table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr>" +
		 "<td style=\"text-align: center;\"><a href=\"#fileName\">" +
		 "<img border=\"0\" src=\"/catalogweb/images/page_white_text.png\" " +
		 "alt=\"Страница #pageNumber\" title=\"Страница #pageNumber\"" +
		 "></a></td></tr><tr><td nowrap=\"nowrap\" style=\"padding-top: 5px; font-size: 12px; text-align: center;\">" +
		 "<a href=\"#fileName\">Стр. #pageNumber</a></td></tr></table></td>";
	 
	 /**
	  * Same cell without anchors, used for the page being shown so it does not link to itself.
	  */
	 private static String htmlFileTemplatePageNoLinkSection = 
		 "<td><table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr>" +
		 "<td style=\"text-align: center;\">" +
		 "<img border=\"0\" src=\"/catalogweb/images/page_white_text.png\" " +
		 "alt=\"Страница #pageNumber\" title=\"Страница #pageNumber\"" +
		 "></td></tr><tr><td nowrap=\"nowrap\" style=\"padding-top: 5px; font-size: 12px; text-align: center;\">" +
		 "Стр. #pageNumber</td></tr></table></td>";
	 
	/**
	 * Convert pdf to html files
	 * Returns map with html files and page images, keyed by file name, with their content as value
	 * If conversion fails, the map collected so far is returned
	 */
	@Override
	public Map<String, byte[]> convert2Html(byte[] fileBinaryContent) {
		logger.info("PdfContentHandler >> convert2Html --> pdf length: " + 
			((fileBinaryContent != null) ? fileBinaryContent.length : 0));
		
		// A null input gives an empty map here, whereas convert2Text returns null for it.
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		if (fileBinaryContent == null) {
			return result;
		}
		
        // Declared outside the try so the finally block can clean up whatever was created before a
        // failure.
        File sourceFile = null;
        Document document = null;
        File imageDir = null;
        
        try {    
            // store content to a temporary pdf file
        	sourceFile = storeBinaryContent(fileBinaryContent, "tmp", "pdf");
              
            // page images of this conversion go to a directory of their own under tmpPath
            imageDir = Files.createTempDirectory(new File(tmpPath).toPath(), "pages").toFile();
            
            document = new Document();
            document.setFile(sourceFile.getAbsolutePath());
            
            // A scale of 1 and rotation of 0 render each page at its natural size, upright.
            float scale = (float) 1;
            float rotation = (float) 0;
            
            // perform page conversion 
            int numberOfPages = document.getNumberOfPages();
            // Page indexes are zero based, so a 3-page document renders i = 0, 1, 2.
            for (int i = 0; i < numberOfPages; i++){
            	try {
            		logger.info("PdfContentHandler >> document.getPageImage --> page: " + i);
	                BufferedImage image = (BufferedImage)
	                document.getPageImage(i, 
	                    1, // rendering hint
	                    2, // page boundary
	                    rotation, scale);
	                RenderedImage rendImage = image;
	               
	                // capture the page image to file
	                String imageFileName = "image_" + i + ".png";
	                // Images go to this conversion's image directory. They stay there
	                // until the collection loop below reads and deletes them.
	                FileOutputStream fos = new FileOutputStream(new File(imageDir, imageFileName));
	                // The image is written under this conversion's unique temp directory as
	                // image_i.png, the same name the page template references.
	                ImageIO.write(rendImage, "png", fos);
	                image.flush();
	                fos.close();
	                
	                // The first page is main.html and the others use their 1-based number: i = 1
	                // gives page_2.html, i = 2 gives page_3.html.
	                String htmlFileName = (((i == 0) ? "main" : "page_" + (i + 1))) + ".html";
	       	         
	                String htmlFileContent = htmlFileTemplateCommon;
	                htmlFileContent = htmlFileContent.replaceAll("#pageImageFileName", imageFileName);
	                htmlFileContent = htmlFileContent.replaceAll("#pageNumber", String.valueOf(i + 1));
	                
	                StringBuilder htmlFileLinkSection = new StringBuilder();
	                // Each page gets one cell per page of the document, so n pages produce n×n
	                // cells in total.
	                for (int j = 0; j < numberOfPages; j++) {
	           	     String htmlFileLink = null;
	           	     if (j == i) {
	           		     htmlFileLink = htmlFileTemplatePageNoLinkSection;
	           	     } else {
	           	    	 htmlFileLink = htmlFileTemplatePageLinkSection;
	           	     }
	           	     int pageNumber = j + 1;
	           	     htmlFileLink = htmlFileLink.replaceAll("#pageNumber", String.valueOf(pageNumber));
	           	     htmlFileLink = htmlFileLink.replaceAll("#fileName", 
	           		    (((j == 0) ? "main" : "page_" + pageNumber) + ".html"));
	           	     htmlFileLinkSection.append(htmlFileLink);
	                }
	                // The strip is inserted only after #pageNumber was replaced in the common
	                // template; inserting it earlier would turn every cell's number into i + 1.
	                htmlFileContent = htmlFileContent.replaceAll("#pageLinkSection", htmlFileLinkSection.toString());
	                
	                // The first page is stored under "_file_part_html_" rather than main.html; the
	                // other pages use their own file names as keys.
	                String htmlFileKey = ((i == 0) ? String.valueOf("_file_part_html_") : htmlFileName);
	                // Encoded as UTF-8 to match the charset declared in the template's meta tag.
	                result.put(htmlFileKey, htmlFileContent.getBytes("UTF8"));
           	} catch (IOException e) {
           	     // Passes the IOException on to the outer handler, which logs it and returns the
           	     // pages collected so far.
           	     throw e;
           	} 
            }
            
            // collect images and place on result
            File tmpDir = imageDir;
            // The directory holds only images written by this call, so each one becomes a map
            // entry keyed by the same name the HTML pages reference.
            File[] files = tmpDir.listFiles();
            int filesSize = files.length;
            for (int index = 0; index < filesSize; index++) {
            	// Every file in this conversion's image directory whose name starts with "image_"
            	// is taken.
            	if (files[index].getName().indexOf("image_") == 0) {
            		InputStream fis = new FileInputStream(files[index]);
            		result.put(files[index].getName(), inputStream2Bytes(fis));
            		fis.close();
            		// Each image is deleted right after it is read; a failed delete is only
            		// logged, and removeFiles in the finally block runs afterwards anyway.
            		if (!files[index].delete()){
            			logger.warn("files cannot be deleted: " + files[index].getAbsolutePath());
            		}
            	}
            }
        } catch (PDFException ex) {
            // Every failure returns the partial map after the finally block has cleaned up.
            logger.error("Error parsing PDF document ", ex);
            return result;
        } catch (PDFSecurityException ex) {
            logger.error("Error encryption not supported ", ex);
            return result;
        } catch (FileNotFoundException ex) {
            logger.error("Error file not found ", ex);
            return result;
        } catch (IOException ex) {
            logger.error("Error handling PDF document ", ex);
            return result;
        } catch (InterruptedException ex) {
            // Page rendering was interrupted.
            logger.error("Error rendering PDF page ", ex);
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return result;
        } finally {	        
            // clean up our resources.
	        if (imageDir != null) {
	            // Removes whatever is still in the image directory, for example images left behind
	            // by a run that failed part-way.
	            removeFiles(imageDir.getPath());
	        }
	        if (document != null) {
	            document.dispose();
	        } 
	        if ((sourceFile != null) && (!sourceFile.delete())) {
            	logger.warn("sourceFile cannot be deleted: " + sourceFile.getAbsolutePath());
            }
        }   
        
		return result;
	}

	/**
	 * Convert pdf to text
	 * If conversion is successful, return converted file
	 * If conversion is fail, return null
	 */
	@Override
	public byte[] convert2Text(byte[] fileBinaryContent) throws Exception {
		logger.info("PdfContentHandler >> convert2Text --> pdf length: " + 
			((fileBinaryContent != null) ? fileBinaryContent.length : 0));
		
		if (fileBinaryContent == null) {
			return null;
		}
		
		byte[] result = null;
		
		String textFileName;
		File sourceFile = null;
		File textFile = null;
		try {
			// store content to a temporary pdf file
			sourceFile = storeBinaryContent(fileBinaryContent, "tmp", "pdf");
			
            // execute conversion tool
            textFileName = tmpPath + "\\" + fileName + ".txt";
            
            textFile = new File(textFileName);
            // -layout keeps the page layout and -enc UTF-8 sets the output encoding; stderr is
            // merged into stdout so only one stream has to be drained.
            Process process = new ProcessBuilder(new String[] {
            	"pdftotext.exe", "-layout", "-enc", "UTF-8", sourceFile.getAbsolutePath(), textFileName})
            	.redirectErrorStream(true).start();
            
            // The process output is drained and the process is waited on. The text file is read
            // only if it exists after the process has finished.
            try {
            	process.getOutputStream().close();
            	InputStream processOutput = process.getInputStream();
            	try {
            		// Reading the output until it ends keeps the child process from blocking on a
            		// full pipe; the bytes are discarded.
            		inputStream2Bytes(processOutput);
            	} finally {
            		processOutput.close();
            	}
            	// The exit code is not checked; only the presence of the text file decides the
            	// result.
            	process.waitFor();
            } finally {
            	// Ends the process even when draining or waiting throws.
            	process.destroy();
            }
            
            // return converted content from file
			if (textFile.exists()) {
				FileInputStream inputStream = new FileInputStream(textFile);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[100000];
				int length = 0;
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
				inputStream.close();
	 			outputStream.close();
	 			String text = new String(outputStream.toByteArray(), "UTF8");
				// Decodes the tool's UTF-8 output and re-encodes it with the platform default
				// charset, so the returned bytes depend on that default.
				result = text.getBytes();
				return result;
			}    
		} catch (FileNotFoundException ex) {
            logger.error("Error file not found ", ex);
            // result is still null at every catch, because it is set only right before the
            // successful return.
            return result;
        } catch (IOException ex) {
            logger.error("Error handling PDF document ", ex);
            return result;
        } catch (InterruptedException ex) {
            // Page rendering was interrupted.
            logger.error("Error rendering PDF page ", ex);
            Thread.currentThread().interrupt();
            return result;
        } finally {	        
            // clean up our resources.
	        if ((sourceFile != null) && (!sourceFile.delete())) {
            	logger.warn("sourceFile cannot be deleted: " + sourceFile.getAbsolutePath());
            }
	        if ((textFile != null) && textFile.exists() && (!textFile.delete())) {
	        	logger.warn("textFile cannot be deleted: " + textFile.getAbsolutePath());
	        }
        }	
		return result;
	}
	
	/**
	 * Manual entry point: configures the handler with a file name and temp path, reads the PDF
	 * from the working directory and converts it to text, discarding the result.
	 */
	public static void main(String[] args) {	
		try {
			
			PdfContentHandler pdfContentHandler = new PdfContentHandler(); 
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("fileName", "ДЗО.pdf");
			settings.put("tmpPath", "temp");
			pdfContentHandler.initialize(settings);
			
			FileInputStream inputStream = new FileInputStream("ДЗО.pdf");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[100000];
			int length = 0;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
 			outputStream.close();
 			
 			pdfContentHandler.convert2Text(outputStream.toByteArray());
 			
            return;
		} catch (Exception exc) {
			logger.error("error", exc);
		}
	}
}
