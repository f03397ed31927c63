package com.fennoria.soz.ui.wrappers.data;

/**
 * Data of a title wrapper: the title (HTML) it shows.
 */
public class UITitleWrapperData extends UIWrapperData {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
