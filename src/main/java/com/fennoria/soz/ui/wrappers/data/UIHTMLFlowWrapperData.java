package com.fennoria.soz.ui.wrappers.data;

/**
 * Data of an HTML flow: either a URL to load or inline HTML content.
 */
public class UIHTMLFlowWrapperData extends UIWrapperData {

	private String url;
	private String htmlContent;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}
}
