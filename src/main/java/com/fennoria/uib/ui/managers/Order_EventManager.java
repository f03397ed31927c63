/*
 * Renders an order as a printable HTML document. The output has an A4 page style block, a title
 * page with the order name and optional area, and, when steps exist, a table of the order's phases
 * on a new page. Subclasses call prepareOrderHtml with the order and the step objects from their
 * grid. The forMsWord flag post-processes the finished string for insertion into a Word document,
 * and every user text is passed through escapeHtml before being inserted.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

import java.util.List;

/**
 * Базовый класс EventManager'а для форм ввода/редактирования регламентов,
 * где имеется грид со списком фаз регламента.
 * Здесь производится формирование представления регламента для печати.
 */
abstract class Order_EventManager extends CommonEventManager {
    private static final long serialVersionUID = 1L;

	/**
	 * Builds the document in a fixed order: head and style, title table, optional steps table,
	 * closing tags. It then applies the Word rewrite, so that rewrite also touches the style
	 * block. The result is a String returned as Object.
	 */
	protected Object prepareOrderHtml(final SOZRequest request, UibOrder order, List<UcObject> steps, boolean forMsWord) {
		String htmlContent = 
			"<html><head>" +
				"<META content=\"text/html; charset=UTF-8\" http-equiv=\"Content-Type\" />" +
					"<style type=\"text/css\">\n" +
						"\t@page { size: 21cm 29.7cm; margin: 2cm } \n" +
						"\tp {margin: 0; padding: 0;} " +
						"\tbody {font: 10pt Arial;} \n" +
						"\t.procedureTable {border-right: 1px solid #000000; border-bottom: 1px solid #000000;} \n" +
						"\t.procedureTable th {font-weight: bold; font-size: 10pt; text-align: center; border-left: 1px solid #000000; " +
								"border-bottom: 1px solid #000000; border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
						"\t.procedureTableTdPhase {text-align: center; font-weight: bold; font-size: 10pt; border-left: 1px solid #000000; " + 
								"border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
						"\t.procedureTableTdPhaseLeft {text-align: left; font-weight: bold; font-size: 10pt; border-left: 1px solid #000000; " + 
								"border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
						"\t.procedureTableTd {text-align: center; font-size: 9pt; border-left: 1px solid #000000; " + 
								"border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
						"\t.procedureTableTdBoldLeft {width: 30%; text-align: left; font-weight: bold; font-size: 9pt; " + 
								"border-left: 1px solid #000000; border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
						"\t.procedureTableTdLeft {text-align: left; font-size: 9pt; border-left: 1px solid #000000; " + 
								"border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
						"\t.procedureTableTdGreen {background-color: #ccffcc; text-align: center; font-size: 9pt; border-left: 1px solid #000000; " + 
								"border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
						"\t.procedureTableTdGreenLeft {background-color: #ccffcc; text-align: left; font-size: 9pt; border-left: 1px solid #000000; " + 
								"border-top: 1px solid #000000; padding: 5px 10px 5px 10px;} \n" +
					"</style>"+
				"</head>" +
				"<body onLoad=\"window.print();\">";

    	StringBuilder htmlContentBuilder = new StringBuilder(htmlContent);

    	// The line breaks push the title block down the first page, and the fixed 700-pixel table
    	// centres it.
    	htmlContentBuilder.append("<br /><br /><br /><br /><br /><br /><br /><br /><br /><br />" + 
    			"<table width=\"700\"><tr><td style=\"text-align: center\">");

    	htmlContentBuilder.append("<h1>РЕГЛАМЕНТ</h1><br /><br />");
        // The area is added in parentheses only when it is non-empty: name "Alpha" with area
        // "North" gives "Alpha (North)", and without an area it gives just "Alpha".
        htmlContentBuilder.append("<h2>" + escapeHtml(order.getName().getText()) + 
        		(!order.getArea().isEmpty() ? " (" + escapeHtml(order.getArea().getText()) + ")" : "") + "</h2>");

    	htmlContentBuilder.append("</td></tr></table>");

        // With null or empty steps, no page break or phase table is written, so the document holds
        // only the title page.
        if (steps != null && !steps.isEmpty()) {
            htmlContentBuilder.append("<p style=\"page-break-before: always\">&nbsp;</p>");
            htmlContentBuilder.append("<h2>Фазы регламента</h2>");
            htmlContentBuilder.append("<table width=\"700\" cellpadding=\"0\" cellspacing=\"0\" class=\"procedureTable\" border=\"0\">");

            // The generic step objects are converted to UibStep so that their description and
            // actions fields can be read.
            List<UibStep> stepsList = BusinessDataHandler.convert2ObjectList(steps, UibStep.class);
            for (UibStep step : stepsList) {
                // Escaping runs before newlines are turned into "<br />", so the inserted tags
                // survive while user text stays escaped. Empty fields become "&nbsp;" so the cell
                // is still drawn.
                htmlContentBuilder.append("<tr><td class=\"procedureTableTdBoldLeft\" width=\"200px\">" +
                		(!step.getDescription().isEmpty() ? escapeHtml(step.getDescription().getText()) : "&nbsp;") +
                		"</td><td class=\"procedureTableTdLeft\" width=\"500px\">" +
                		(!step.getActions().isEmpty() ? escapeHtml(step.getActions().getText()).replaceAll("\n", "<br />") : "&nbsp;") +
						"</td></tr>");
            }
            htmlContentBuilder.append("</table>");
        }

    	htmlContentBuilder.append("</body></html>\n");

    	htmlContent = htmlContentBuilder.toString();
    	// Renames every CSS border property to xborder, for example "border-left: 1px" becomes
    	// "xborder-left: 1px". It also switches the table attribute border="0" to "1", so in Word
    	// the borders come from the table attribute. The "border:" pass runs first, and its output
    	// contains no "border-", so no property is renamed twice.
    	if (forMsWord) { // prepare content parts for being correctly inserted into MS Word document
    		htmlContent = htmlContent.
        			replaceAll("border:", "xborder:").
        			replaceAll("border-", "xborder-").
        			replaceAll(" border=\"0\"", " border=\"1\"")
        			;
		}
    	
    	return htmlContent;
    }

    /**
     * Same character mapping as the helper in the detail form manager: the five HTML-significant
     * characters become entities, and null is returned unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
