package com.fennoria.soz.ui.wrappers.properties;

/**
 * Properties of a title wrapper: the CSS class of the block holding the title.
 */
public class UITitleWrapperProperties extends UIWrapperProperties {

	private String cssClass;

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}
}
