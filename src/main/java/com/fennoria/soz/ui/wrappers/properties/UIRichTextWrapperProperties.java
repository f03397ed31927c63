/*
 * Holds settings for a rich text editor wrapper: a CSS class, three toolbar button rows and a text
 * area row count. The rows are plain strings that the setters replace whole.
 */
package com.fennoria.soz.ui.wrappers.properties;

public class UIRichTextWrapperProperties extends UIWrapperProperties {
	private String cssClass;
	/**
	 * The defaults are comma-separated button names, with "|" entries placed between groups of
	 * buttons.
	 */
	private String themeAdvancedButtons1 = "bold,italic,underline,strikethrough,|,justifyleft,"
			+ "justifycenter,justifyright,justifyfull,formatselect,fontselect,fontsizeselect";
	private String themeAdvancedButtons2 = "cut,copy,paste,pastetext,pasteword,|,bullist,numlist,|,outdent,indent,|,undo,redo,|,backcolor,forecolor,|,image";
	/**
	 * The third row starts empty rather than null.
	 */
	private String themeAdvancedButtons3 = "";;
	/**
	 * The text area starts with 29 rows.
	 */
	private int textAreaRows = 29;

	public UIRichTextWrapperProperties() {
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getThemeAdvancedButtons1() {
		return themeAdvancedButtons1;
	}

	public void setThemeAdvancedButtons1(String themeAdvancedButtons1) {
		this.themeAdvancedButtons1 = themeAdvancedButtons1;
	}

	public String getThemeAdvancedButtons2() {
		return themeAdvancedButtons2;
	}

	public void setThemeAdvancedButtons2(String themeAdvancedButtons2) {
		this.themeAdvancedButtons2 = themeAdvancedButtons2;
	}

	public String getThemeAdvancedButtons3() {
		return themeAdvancedButtons3;
	}

	public void setThemeAdvancedButtons3(String themeAdvancedButtons3) {
		this.themeAdvancedButtons3 = themeAdvancedButtons3;
	}

	public int getTextAreaRows() {
		return textAreaRows;
	}

	public void setTextAreaRows(int textAreaRows) {
		this.textAreaRows = textAreaRows;
	}
}
