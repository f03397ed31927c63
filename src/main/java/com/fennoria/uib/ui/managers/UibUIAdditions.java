/*
 * Applies this application's look to the inherited UI settings: style names for task panels, form
 * inputs, buttons, lists and section headers, the sizes of titles, fields, buttons and headers,
 * and the images used for window icons. The constructor calls refreshSettings right after super,
 * so a new instance already carries these values, and calling refreshSettings again reapplies
 * them.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.ui.UIAdditions;

public class UibUIAdditions
extends UIAdditions {

	public UibUIAdditions() {
		super();

		this.refreshSettings();
	}

	public void refreshSettings() {
		this.getTaskPanelSettings().setTaskTitlePanelStyleName("uibFormDesignation");

		this.getFormSettings().setTitleStyle("uibFormTitle");
		this.getFormSettings().setTitleWidth(180);
		this.getFormSettings().setFieldHeight(30);
		this.getFormSettings().setTextBoxStyle("uibTextItem");
		this.getFormSettings().setFileBoxStyle("uibFileItem");
		this.getFormSettings().setTextAreaBoxStyle("uibTextAreaItem");
		this.getFormSettings().setBooleanBoxStyle("uibBooleanItem");
		this.getFormSettings().setSelectBoxStyle("uibSelectItem");
		this.getFormSettings().setTitleStyle("uibFormTitle");

		this.getFormSettings().getButtonSettings().setButtonStyle("uibFormButton");
		this.getFormSettings().getButtonSettings().setButtonHeight(30);
		// The button setting is a width per title character, 9, not a fixed button width.
		this.getFormSettings().getButtonSettings().setButtonWidthPerSymbol(9);

		this.getListSettings().setBaseStyle("uibListGridCell");
		this.getListSettings().setHeaderBaseStyle("uibListGridHeader");
		this.getListSettings().setHeaderHeight(30);

		this.getSectionStackSettings().setSectionHeaderHeight(30);
		this.getSectionStackSettings().setSectionHeaderStyle("uibTabSetHeader");

		// Icons are shown as buttons, styled by "uibWindowIcon" and drawn from the image paths
		// that follow.
		this.getWindowIconSettings().setShowIconsAsButtons(true);
		this.getWindowIconSettings().setIconStyle("uibWindowIcon");
		this.getWindowIconSettings().setSelectTaskSrc("/sopka/images/select_task.png");
		this.getWindowIconSettings().setMinimizeAllSrc("/sopka/images/minimize_all_new.png");
		this.getWindowIconSettings().setMinimizeSrc("/sopka/images/minimize_new.png");
		this.getWindowIconSettings().setQuestionSrc("/sopka/images/question_new.png");
		this.getWindowIconSettings().setCloseSrc("/sopka/images/close_new.png");
	}

}
