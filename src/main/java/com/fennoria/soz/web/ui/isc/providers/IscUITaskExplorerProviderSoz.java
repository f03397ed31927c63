/*
 * Builds the client-side widget tree for a task explorer, with a task pane on the left and a work
 * area on the right. display() reads the wrapper's properties and data and creates IscUIObject
 * nodes, nesting them through addObject2Array("members"). It also embeds JavaScript handler
 * strings that call IscHelper.formSubmit with a per-wrapper form id, so clicks post back fields
 * such as action, name, arm and reset. In non-portlet mode the root is an HLayout holding the left
 * task pane (task tree, optional ARM buttons) and the right VLayout. In portlet mode the right
 * VLayout itself becomes the root. The recursive fillTaskUIObjectList flattens nested tasks into
 * parent-linked tree records, and addWindowIcon builds the icon buttons used when icons are shown
 * as buttons.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.wrappers.ArmPane;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UITaskExplorerWrapperData;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders only UITaskExplorerWrapper instances: display() casts the wrapper to that type, so any
 * other wrapper fails with ClassCastException.
 */
public class IscUITaskExplorerProviderSoz extends IscUIProvider {

	public IscUITaskExplorerProviderSoz(UIWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Rebuilds the whole widget description on each call and finishes with displayDialogs(). The
	 * right pane shows one of these: the current task with its header, a control panel, shortcut
	 * tiles, or the ARM designation.
	 */
	@Override
	protected void display() throws SOZException {
		UITaskExplorerWrapper taskExplorerWrapper = (UITaskExplorerWrapper) wrapper;
		// Stays null until one of the two mode branches assigns it; both branches assign it before
		// any handler string below uses it.
		String formId = null;
		if (!taskExplorerWrapper.getProperties().isPortlet()) {
			// главный контейнер (HLayout)
			if (guiObject == null) {
				// The first call creates the root HLayout; later calls clear it, so a repeated
				// display replaces the members instead of appending duplicates.
				guiObject = new IscUIObject("HLayout", taskExplorerWrapper.getName());
			} else {
				((IscUIObject) guiObject).clear();
			}

			((IscUIObject) guiObject).setHidden(wrapper.getProperties().isHidden());

			// Example: a full name "main.tasks" gives "form_UITaskExplorerWrapper_main.tasks", and
			// handlers address its fields as "form_UITaskExplorerWrapper_main.tasks_action",
			// "..._name" and so on.
			formId = "form_" + UITaskExplorerWrapper.class.getSimpleName() + "_" + wrapper.getFullName();
			// создание формы
			((IscUIObject) guiObject).setForm(formId, 
					"_ui_wrapper_", wrapper.getFullName(),
					"action", "",
					"name", "",
					"arm", "",
					"reset", "",
					"controller", "",
					"taskTitle", "",
					"taskId", "",
					"restrictByUserRole", "");

			((IscUIObject) guiObject).addProperty("width", wrapper.getProperties().getWidth());

			((IscUIObject) guiObject).addProperty("height", wrapper.getProperties().getHeight());
			// создание поля для хранения названия визарда
			if (taskExplorerWrapper.getData().getCurrentTaskId() != null) {
				((IscUIObject) guiObject).addProperty("currentTaskWrapperName", 
						taskExplorerWrapper.getData().getTaskWrapper(taskExplorerWrapper.getData().getCurrentTaskId()).getName());
				// создание метода, заполняющего данные перед отправкой формы
				((IscUIObject) guiObject).addMethod("preSubmit", "IscHelper.taskExplorerPreSubmit");
			}

			// создание контейнера с таск-пэйном (VLayout)
			IscUIObject leftVLayout = new IscUIObject("VLayout", "_armTaskPane_");
			((IscUIObject) guiObject).addObject2Array("members", leftVLayout);
			// This configured visibility also decides, through taskPaneVisibility further down,
			// which header variant the right pane shows first, so the two start out consistent.
			leftVLayout.addProperty("visibility", taskExplorerWrapper.getProperties().getTaskPaneVisibility());
			leftVLayout.addProperty("loadedVisibility", taskExplorerWrapper.getProperties().getTaskPaneVisibility());
			leftVLayout.addProperty("width", taskExplorerWrapper.getProperties().getTaskPaneWidth());
			leftVLayout.addProperty("loadedWidth", taskExplorerWrapper.getProperties().getTaskPaneWidth());
			leftVLayout.addProperty("layoutMargin", 5);
			leftVLayout.addProperty("showEdges", true);
			leftVLayout.addProperty("showResizeBar", true);
			leftVLayout.addProperty("edgeSize", 3);
			leftVLayout.addProperty("animateTime", 300);
			// The effects are added as raw object literals, not quoted strings, because the hide
			// link passes _armTaskPane_.animateHideEffect straight to animateHide.
			leftVLayout.addObject("animateShowEffect", "{startFrom: \"L\", endsAt: \"R\", effect: \"wipe\"}");
			leftVLayout.addObject("animateHideEffect", "{startFrom: \"L\", endsAt: \"R\", effect: \"wipe\"}");
			// Swaps the contents of the global taskPanelLink HTMLFlow (built in the right pane)
			// between its two prepared variants, so a "show task list" link appears only while
			// this pane is hidden. The eval guard skips the swap when no taskPanelLink exists.
			leftVLayout.addMethod("changeVisibility", 
				"function (isVisible) {\n" +
				"	if (eval('window.taskPanelLink') != undefined) {\n" +
				"		var taskPanelLink = eval('window.taskPanelLink');\n" +
				"		if (!isVisible) {\n" +
				"			taskPanelLink.contents = taskPanelLink.contentsWithoutTasksPanel;\n" +
				"		} else {\n" +
				"			taskPanelLink.contents = taskPanelLink.contentsWithTasksPanel;\n" +
				"		}\n" +
				"		taskPanelLink.redraw();\n" +
				"	}\n" +
				"}");
			// Each of the four overrides runs the superclass behaviour first and then syncs the
			// header, so animated and plain show/hide both keep taskPanelLink in step.
			leftVLayout.addMethod("animateShow", "function(arguments) {\n	this.Super(\"animateShow\", arguments);\n	this.changeVisibility(true);\n}");
			leftVLayout.addMethod("animateHide", "function(arguments) {\n	this.Super(\"animateHide\", arguments);\n	this.changeVisibility(false);\n}");
			leftVLayout.addMethod("show", "function(arguments) {\n	this.Super(\"show\", arguments);\n	this.changeVisibility(true);\n}");
			leftVLayout.addMethod("hide", "function(arguments) {\n	this.Super(\"hide\", arguments);\n	this.changeVisibility(false);\n}");

			// показывать иконки окна как кнопки
			boolean showIconsAsButtons = UIAdditions.getCurrentUIAdditions().getWindowIconSettings().isShowIconsAsButtons();

			// Header strip of the task pane; the quotes are written as \\\" so that the output
			// contains \" and survives being embedded inside a double-quoted script string.
			IscUIObject leftVLayoutHTMLFlow = new IscUIObject("HTMLFlow");
			leftVLayoutHTMLFlow.addProperty("height", 15);
			// The inline minimize link is emitted only when icons are not shown as buttons;
			// otherwise the same action is provided by the ImgButton added below.
			leftVLayoutHTMLFlow.addProperty("contents", "<table style=\\\"border: " + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskPanelHeaderBorderSize() +
					"px #a0a0a0 solid; height: 25px; vertical-align: middle; width: 100%;\\\">" +
					"<tr><td style=\\\"padding-left: 9px; width: 20px;\\\"><img border=\\\"0\\\" src=\\\"images/tree_explorer.gif\\\" /></td>" +
					"<td " + (UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskListLinkTableClass() != null ? 
					"class=\\\"" + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskListLinkTableClass() + "\\\"" :
					" style=\\\"font-weight: bold;\\\"") + ">Список задач</td>" +
					(!showIconsAsButtons ? "<td style=\\\"width: 25px; text-align: center; vertical-align: middle; \\\">" +
					"<a href=\\\"javascript: void(0);\\\" onClick=\\\"javascript: _armTaskPane_." + (taskExplorerWrapper.getProperties().isAnimatedTaskPanel() ?
					"animateHide(_armTaskPane_.animateHideEffect)" : "hide()") + ";\\\"><img border=\\\"0\\\" src=\\\"images/minimize.png\\\" title=\\\"Скрыть список задач\\\" /></a></td>" : "") + "</tr></table>");

			// In button mode the header and an icon strip share one 30px-high HLayout, with the
			// header HTMLFlow set to 100% width.
			if (showIconsAsButtons) {
				leftVLayoutHTMLFlow.addProperty("width", "100%");
				IscUIObject leftVLayoutHLayout = new IscUIObject("HLayout");
				leftVLayout.addObject2Array("members", leftVLayoutHLayout);
				leftVLayoutHLayout.addProperty("height", 30);
				leftVLayoutHLayout.addObject2Array("members", leftVLayoutHTMLFlow);

				IscUIObject leftVLayoutIconsHLayout = new IscUIObject("HLayout");
				leftVLayoutHLayout.addObject2Array("members", leftVLayoutIconsHLayout);
				leftVLayoutIconsHLayout.addProperty("membersMargin", 3);
				// No formId is passed, so the icon's click runs the given script and hides the
				// pane on the client without submitting the form.
				addWindowIcon(leftVLayoutIconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(),
						UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getMinimizeSrc(), false,
						null, null,
						"_armTaskPane_." + (taskExplorerWrapper.getProperties().isAnimatedTaskPanel() ? "animateHide(_armTaskPane_.animateHideEffect)"
								: "hide()") + ";", "Скрыть список задач");
			} else {
				leftVLayout.addObject2Array("members", leftVLayoutHTMLFlow);
			}

			// создание TreeGrid
			IscUIObject leftVLayoutTreeGrid = new IscUIObject("TreeGrid");
			// The TreeGrid is added after the header, so it sits below it in the pane.
			leftVLayout.addObject2Array("members", leftVLayoutTreeGrid);
			leftVLayoutTreeGrid.addProperty("showEmptyMessage", false);
			leftVLayoutTreeGrid.addProperty("showHeader", false);
			leftVLayoutTreeGrid.addProperty("alternateRecordStyles", false);
			leftVLayoutTreeGrid.addProperty("showConnectors", true);
			leftVLayoutTreeGrid.addProperty("showOpener", true);
			leftVLayoutTreeGrid.addProperty("showOpenIcons", true);
			leftVLayoutTreeGrid.addProperty("leaveScrollbarGap", false);
			leftVLayoutTreeGrid.addProperty("nodeIcon", null);
			leftVLayoutTreeGrid.addProperty("folderIcon", null);
			// Built-in selection is off; instead, the current task is marked by the record's
			// "selected" property (set in fillTaskUIObjectList). rowClick submits action "select"
			// with the record's name only for records that are not already selected.
			leftVLayoutTreeGrid.addProperty("selectionType", "none");	// выделение строк отключено
			leftVLayoutTreeGrid.addProperty("selectionProperty", "selected");
			leftVLayoutTreeGrid.addProperty("border", "none");
			leftVLayoutTreeGrid.addProperty("baseStyle", UIAdditions.getCurrentUIAdditions().getListSettings().getBaseStyle());

			// The ARM list comes from the system property soz_settings.role_<roleId>.armList,
			// split on commas without trimming. For example, "a,b" yields two ids; a missing
			// property leaves the list null.
			String armList[] = null;
			// The parent wrapper must be an ArmPane; it supplies both the role id here and the
			// active ARM id used to preselect a button.
			ArmPane armPane = (ArmPane)taskExplorerWrapper.getParentWrapper();
			String roleId = armPane.getUserRoleId();
			if (ApplicationProperties.getSystemProperty("soz_settings.role_" + roleId + ".armList") != null) {
				armList = ApplicationProperties.getSystemProperty("soz_settings.role_" + roleId + ".armList").split(",");
			}
			// Only with two or more ARMs does the grid get a resize bar targeting the next member,
			// which is the ARM selection pane added under the same condition.
			if (armList != null && armList.length > 1) {
				leftVLayoutTreeGrid.addProperty("showResizeBar", true);
				leftVLayoutTreeGrid.addProperty("resizeBarTarget", "next");
			}

			// запрет сворачивания папок дерева
			leftVLayoutTreeGrid.addMethod("closeFolder", "function() {return false;}");

			// создание метода обработки клика по заданию - выбора
			leftVLayoutTreeGrid.addMethod("rowClick", 
					"function(record) {" +
					"	if (!record.selected) {" +
					"		IscHelper.formSubmit('" + formId + "', '" + formId + "_action', '" + "select" 
						+ "', '" + formId + "_name', record.name, 'preSubmit');" +
					"	}" +
					"}");

			// создание дерева для TreeGrid
			IscUIObject treeObject = new IscUIObject("Tree");
			// modelType "parent" links the flat records through their id and parentId, and
			// openProperty "isOpen" makes every node open. Together with closeFolder returning
			// false, the tree stays fully expanded.
			leftVLayoutTreeGrid.addObject("data", treeObject);
			treeObject.addProperty("modelType", "parent");
			treeObject.addProperty("openProperty", "isOpen");

			// создание панели с кнопками выбора АРМа
			if (armList != null && armList.length > 1) {
				// Its named id allows scripts to reach it by name; visibility comes from a
				// separate property from the task pane's.
				IscUIObject leftVLayoutARMSelection = new IscUIObject("VLayout", "_armSelectionPane_");
				leftVLayout.addObject2Array("members", leftVLayoutARMSelection);
				leftVLayoutARMSelection.addProperty("height", "1%");
				leftVLayoutARMSelection.addProperty("layoutMargin", 1);
				leftVLayoutARMSelection.addProperty("showEdges", true);
				leftVLayoutARMSelection.addProperty("edgeSize", 3);
				leftVLayoutARMSelection.addProperty("visibility", taskExplorerWrapper.getProperties().getArmSelectionPaneVisibility());
				leftVLayoutARMSelection.addProperty("loadedVisibility", taskExplorerWrapper.getProperties().getArmSelectionPaneVisibility());
				leftVLayoutARMSelection.addProperty("backgroundColor", "gray");

				// One radio-style button per listed ARM id, titled via
				// Constants.getArmDesignation. Clicking submits reset=true and arm=<id>, so
				// switching ARM posts back rather than changing anything on the client.
				for (int armIndex = 0; armIndex < armList.length; armIndex++) {
					String armId = armList[armIndex];

					IscUIObject armButton = new IscUIObject("IButton");
					leftVLayoutARMSelection.addObject2Array("members", armButton);
					armButton.addProperty("title", Constants.getArmDesignation(armId));
					armButton.addProperty("width", "100%");
					armButton.addProperty("height", 30);
					armButton.addProperty("showDown", false);
					armButton.addProperty("showRollOver", false);
					armButton.addProperty("labelHPad", 30);
					armButton.addProperty("align", "left");
					armButton.addProperty("actionType", "radio");
					// An icon is set only when the buttonIcons map exists and has an entry for
					// this ARM id.
					if (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey(armId)) {
						armButton.addProperty("icon", wrapper.getProperties().getButtonIcons().get(armId));
					}
					// Preselects the button of the ARM the parent pane is currently showing.
					if (armPane.getArm().equals(armId)) {
						armButton.addProperty("state", "Selected");
					}
					armButton.addMethod("click", 
							"function(record) {" +
							"	IscHelper.formSubmit('" + formId + "', '" + formId + "_reset', '" + true + "', '" +
							formId + "_arm', '" + armId + "', 'preSubmit');}");
				}
			}

			// заполнение дерева
			List<IscUIObject> taskUIObjectList = new ArrayList<IscUIObject>();
			// Flattens the task hierarchy depth-first, starting with a null parent so top-level
			// tasks get no parentId. Each parent is therefore added before its children.
			fillTaskUIObjectList(taskExplorerWrapper.getData().getTasks(), taskExplorerWrapper.getData().getCurrentTaskId(), null, taskUIObjectList);
			for (IscUIObject taskUIObject : taskUIObjectList) {
				treeObject.addObject2Array("data", taskUIObject);
			}
		}

		// создание основной VLayout (для title с названием задания и заданием с помощью таск-визарда)
		IscUIObject rightVLayout = new IscUIObject("VLayout");
		// Outside portlet mode the right pane sits next to the task pane inside the root HLayout.
		if (!taskExplorerWrapper.getProperties().isPortlet()) {			// не портлет - рядом с панелью задач
			((IscUIObject) guiObject).addObject2Array("members", rightVLayout);
		} else {														// портлет - rightVLayout становится главным контейнером
			// In portlet mode no task pane is built; this VLayout replaces guiObject and carries a
			// form with only the action, name, arm and reset fields.
			guiObject = rightVLayout;
			formId = "form_" + UITaskExplorerWrapper.class.getSimpleName() + "_" + wrapper.getFullName();
			// создание формы
			((IscUIObject) guiObject).setForm(formId, 
					"_ui_wrapper_", wrapper.getFullName(),
					"action", "",
					"name", "",
					"arm", "",
					"reset", "");
		}
		rightVLayout.addProperty("layoutMargin", 5);
		rightVLayout.addProperty("showEdges", true);
		rightVLayout.addProperty("edgeSize", 3);
		rightVLayout.addProperty("membersMargin", 5);
		// True unless the configured value equals "hidden"; null counts as visible. For example,
		// "visible" gives true and "hidden" gives false.
		boolean taskPaneVisibility = taskExplorerWrapper.getProperties().getTaskPaneVisibility() == null ||
				!taskExplorerWrapper.getProperties().getTaskPaneVisibility().equals("hidden");

		// When there is a current task id, the pane shows a titled header and that task's own
		// widget.
		if (taskExplorerWrapper.getData().getCurrentTaskId() != null) {				// задание - есть идентификатор текущего задания
			// заголовок + содержимое задания
			boolean showIconsAsButtons = UIAdditions.getCurrentUIAdditions().getWindowIconSettings().isShowIconsAsButtons();

			// заголовок задания со ссылками: показать список задач, скрыть все задачи, скрыть задачу, закрыть
			IscUIObject rightVLayoutHTMLFlow = new IscUIObject("HTMLFlow", "taskPanelLink");
			rightVLayoutHTMLFlow.addProperty("height", 15);
			// The task's own wrapper; its title takes priority over the title stored in the data.
			UIWrapper currentWrapper = taskExplorerWrapper.getData().getTaskWrapper(taskExplorerWrapper.getData().getCurrentTaskId());
			String taskTitle;
			// приоритет у title обертки задания
			if (currentWrapper != null && currentWrapper.getTitle() != null && !"".equals(currentWrapper.getTitle())) {
				taskTitle = currentWrapper.getTitle();
			} else {
				taskTitle = taskExplorerWrapper.getData().getTaskTitle(taskExplorerWrapper.getData().getCurrentTaskId());
			}
			if (taskTitle == null) {
				taskTitle = "";
			}
			// This variant is for a visible task pane: the title, plus (when icons are not
			// buttons) links that submit helper2, helper1 or close. The title's quotes become \"
			// when showTitle() is on; for example, A "B" is rendered as A \"B\".
			String taskPanelLinkContentsWithTasksPanel = 
					"<table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\" width=\\\"100%\\\" " +
					(UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() != null ?
					"class=\\\"" + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() + "\\\"" :
					"style=\\\"border: 1px #a0a0a0 solid; height: 25px; vertical-align: middle; \\\"") + ">" +
					"<tr><td style=\\\"text-align: left; width: 99%;\\\">&nbsp;&nbsp;<b>" + 
					(taskExplorerWrapper.getData().showTitle() ? taskTitle.replaceAll("\"", "\\\\\"") : "") + "</b></td>" +
					((!showIconsAsButtons) ? new StringBuilder()
					.append("<td style=\\\"text-align: center; padding-bottom: 3px; \\\" nowrap>&nbsp;&nbsp;").append("<a href=\\\"javascript: IscHelper.formSubmit('")
					.append(formId).append("', '").append(formId).append("_action', '").append("helper2").append("', 'preSubmit');\\\"").append(">").append("<img border=\\\"0\\\" src=\\\"images/icon_desktop.png\\\" title=\\\"Скрыть все задачи\\\" /></a></td>")
					.append("<td style=\\\"text-align: center; vertical-align: middle; \\\" nowrap>&nbsp;&nbsp;").append("<a href=\\\"javascript: IscHelper.formSubmit('")
					.append(formId).append("', '").append(formId).append("_action', '").append("helper1").append("', 'preSubmit');\\\"").append(">").append("<img border=\\\"0\\\" src=\\\"images/minimize.png\\\" title=\\\"Скрыть задачу\\\" /></a></td>")
					.append("<td style=\\\"text-align: center; vertical-align: middle; \\\" nowrap>&nbsp;&nbsp;").append("<a href=\\\"javascript: IscHelper.formSubmit('")
					.append(formId).append("', '").append(formId).append("_action', '").append("close").append("', 'preSubmit');\\\"").append(">").append("<img border=\\\"0\\\" src=\\\"images/close.png\\\" title=\\\"Закрыть задачу\\\" /></a>&nbsp;&nbsp;</td>").toString() : "")
					+ "</tr></table>";
			// Same as the variant above but prefixed with a "Список задач" link, whose click shows
			// _armTaskPane_ animated or plain according to isAnimatedTaskPanel(). A "|" separator
			// is added only when the title is shown.
			String taskPanelLinkContentsWithoutTasksPanel = 
					"<table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\" width=\\\"100%\\\" " +
					(UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() != null ?
					"class=\\\"" + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskTitleTableClass() + "\\\"" :
					"style=\\\"border: 1px #a0a0a0 solid; height: 25px; vertical-align: middle; \\\"") + ">" +
					"<tr><td nowrap><table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\"" +
					(UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskListLinkTableClass() != null ?
					"class=\\\"" + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskListLinkTableClass() + "\\\"" :
					"") + ">" +
					"<tr><td nowrap style=\\\"padding-top: 3px;\\\">&nbsp;&nbsp;" +
					"<a href=\\\"javascript: void(0);\\\" onClick=\\\"javascript: _armTaskPane_." + (taskExplorerWrapper.getProperties().isAnimatedTaskPanel() ? "animateShow(_armTaskPane_.animateShowEffect)" :
					"show()") + ";\\\"><img border=\\\"0\\\" src=\\\"images/tree_explorer.gif\\\" /></a></td>" +
					"<td nowrap>&nbsp;&nbsp;<b>" +
					"<a href=\\\"javascript: void(0);\\\" onClick=\\\"javascript: _armTaskPane_." + (taskExplorerWrapper.getProperties().isAnimatedTaskPanel() ? "animateShow(_armTaskPane_.animateShowEffect)" :
					"show()") + ";\\\">Список задач</a>&nbsp;&nbsp;" + (taskExplorerWrapper.getData().showTitle() ? "|" : "") + "</b></td></tr></table></td>" +
					"<td style=\\\"text-align: left; width: 99%;\\\">&nbsp;&nbsp;<b>" + 
					(taskExplorerWrapper.getData().showTitle() ? taskTitle.replaceAll("\"", "\\\\\"") : "") + "</b></td>" +
					((!showIconsAsButtons) ? new StringBuilder()
					.append("<td style=\\\"text-align: center; padding-bottom: 3px; \\\" nowrap>&nbsp;&nbsp;").append("<a href=\\\"javascript: IscHelper.formSubmit('")
					.append(formId).append("', '").append(formId).append("_action', '").append("helper2").append("', 'preSubmit');\\\"").append(">").append("<img border=\\\"0\\\" src=\\\"images/icon_desktop.png\\\" title=\\\"Скрыть все задачи\\\" /></a></td>")
					.append("<td style=\\\"text-align: center; vertical-align: middle; \\\" nowrap>&nbsp;&nbsp;").append("<a href=\\\"javascript: IscHelper.formSubmit('")
					.append(formId).append("', '").append(formId).append("_action', '").append("helper1").append("', 'preSubmit');\\\"").append(">").append("<img border=\\\"0\\\" src=\\\"images/minimize.png\\\" title=\\\"Скрыть задачу\\\" /></a></td>")
					.append("<td style=\\\"text-align: center; vertical-align: middle; \\\" nowrap>&nbsp;&nbsp;").append("<a href=\\\"javascript: IscHelper.formSubmit('")
					.append(formId).append("', '").append(formId).append("_action', '").append("close").append("', 'preSubmit');\\\"").append(">").append("<img border=\\\"0\\\" src=\\\"images/close.png\\\" title=\\\"Закрыть задачу\\\" /></a>&nbsp;&nbsp;</td>").toString() : "")
					+ "</tr></table>";

			// The initial contents follow taskPaneVisibility, and both variants are stored on the
			// widget so changeVisibility can swap them later.
			if (taskPaneVisibility) {
				rightVLayoutHTMLFlow.addProperty("contents", taskPanelLinkContentsWithTasksPanel);
			} else {
				rightVLayoutHTMLFlow.addProperty("contents", taskPanelLinkContentsWithoutTasksPanel);
			}
			rightVLayoutHTMLFlow.addProperty("contentsWithTasksPanel", taskPanelLinkContentsWithTasksPanel);
			rightVLayoutHTMLFlow.addProperty("contentsWithoutTasksPanel", taskPanelLinkContentsWithoutTasksPanel);

			// Button mode puts the header and the icon buttons in a shared 30px HLayout instead of
			// adding the header alone.
			if (showIconsAsButtons) {
				rightVLayoutHTMLFlow.addProperty("width", "100%");
				IscUIObject rightVLayoutHLayout = new IscUIObject("HLayout");
				rightVLayoutHLayout.addProperty("height", 30);
				rightVLayout.addObject2Array("members", rightVLayoutHLayout);
				rightVLayoutHLayout.addObject2Array("members", rightVLayoutHTMLFlow);

				IscUIObject rightVLayoutIconsHLayout = new IscUIObject("HLayout");
				rightVLayoutHLayout.addObject2Array("members", rightVLayoutIconsHLayout);
				rightVLayoutIconsHLayout.addProperty("membersMargin", 3);

				if (currentWrapper != null && currentWrapper.getHelpLink() != null) {
					addWindowIcon(rightVLayoutIconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(),
							UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getMinimizeAllSrc(), true,
							null, null,
							"alert('TODO: help');", "Справка");
				}
				// Passing formId makes the icon submit action "helper2" with preSubmit, matching
				// the inline link of the non-button variant.
				addWindowIcon(rightVLayoutIconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(),
						UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getMinimizeAllSrc(), false,
						formId, "helper2",
						null, "Скрыть все задачи");
				addWindowIcon(rightVLayoutIconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(),
						UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getMinimizeSrc(), false,
						formId, "helper1",
						null, "Скрыть задачу");
				addWindowIcon(rightVLayoutIconsHLayout, UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getIconStyle(),
						UIAdditions.getCurrentUIAdditions().getWindowIconSettings().getCloseSrc(), false,
						formId, "close",
						null, "Закрыть задачу");
			} else {
				rightVLayout.addObject2Array("members", rightVLayoutHTMLFlow);
			}

			// The task's content is built by its own provider; getUIObject(true) is expected to
			// return an IscUIObject that can be appended as a member.
			IscUIObject taskContent = ((IscUIProvider)currentWrapper.getUIProvider()).getUIObject(true);
			rightVLayout.addObject2Array("members", taskContent);
		} else {
			// нет текущего задания: ссылка на список задач + панель управления, ярлыки или наименование АРМа

			// ссылка для показа скрытого списка задач
			IscUIObject rightVLayoutHTMLFlow = new IscUIObject("HTMLFlow", "taskPanelLink");
			// Without a current task, the header is added first and the main content follows below
			// it.
			rightVLayout.addObject2Array("members", rightVLayoutHTMLFlow);
			rightVLayoutHTMLFlow.addProperty("height", 15);
			// While the pane is visible the header is just a blank 25px spacer. When hidden, it
			// shows a "Список задач" link, but only if tasks exist; otherwise it is an empty
			// string.
			String taskPanelLinkContentsWithTasksPanel = "<table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\" style=\\\"height: 25px; vertical-align: middle; \\\">" +
					"<tr><td>&nbsp;</td></tr></table>";
			String taskPanelLinkContentsWithoutTasksPanel = taskExplorerWrapper.getData().getTasks() != null && !taskExplorerWrapper.getData().getTasks().isEmpty() ?
					"<table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\" style=\\\"height: 25px; vertical-align: middle; \\\"><tr><td nowrap><table cellpadding=\\\"0\\\" cellspacing=\\\"0\\\" " +
					(UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskListLinkTableClass() != null ?
					"class=\\\"" + UIAdditions.getCurrentUIAdditions().getTaskPanelSettings().getTaskListLinkTableClass() + "\\\"" :
					"") + "><tr><td nowrap style=\\\"padding-top: 3px;\\\">&nbsp;&nbsp;" +
					"<a href=\\\"javascript: void(0);\\\" onClick=\\\"javascript: _armTaskPane_." + (taskExplorerWrapper.getProperties().isAnimatedTaskPanel() ? "animateShow(_armTaskPane_.animateShowEffect)" :
					"show()") + ";\\\"><img border=\\\"0\\\" src=\\\"images/tree_explorer.gif\\\" /></a></td>" +
					"<td nowrap><b>&nbsp;&nbsp;<a href=\\\"javascript: void(0);\\\" onClick=\\\"javascript: _armTaskPane_." + (taskExplorerWrapper.getProperties().isAnimatedTaskPanel() ? "animateShow(_armTaskPane_.animateShowEffect)" :
					"show()") + ";\\\">Список задач</a></b></td></tr>" +
					"</table></td></tr></table>" :
					"";
			if (taskPaneVisibility) {
				rightVLayoutHTMLFlow.addProperty("contents", taskPanelLinkContentsWithTasksPanel);
			} else {
				rightVLayoutHTMLFlow.addProperty("contents", taskPanelLinkContentsWithoutTasksPanel);
			}
			rightVLayoutHTMLFlow.addProperty("contentsWithTasksPanel", taskPanelLinkContentsWithTasksPanel);
			rightVLayoutHTMLFlow.addProperty("contentsWithoutTasksPanel", taskPanelLinkContentsWithoutTasksPanel);

			// The priority is: control panel, then shortcut tiles, then the ARM designation. The
			// designation is shown only outside portlet mode.
			if (taskExplorerWrapper.getData().getControlPanelWrapper() != null) {
				// панель управления
				IscUIObject controlPanelUIObject = ((IscUIProvider)taskExplorerWrapper.getData().getControlPanelWrapper().getUIProvider()).getUIObject(true);
				rightVLayout.addObject2Array("members", controlPanelUIObject);
			} else if (!taskExplorerWrapper.getProperties().getShortcuts().isEmpty()) {
				// shortcuts
				List<List<String>> shortcuts = taskExplorerWrapper.getProperties().getShortcuts();

				IscUIObject shortcutPanelVLayout = new IscUIObject("VLayout");
				rightVLayout.addObject2Array("members", shortcutPanelVLayout);
				shortcutPanelVLayout.addProperty("width", "100%");
				shortcutPanelVLayout.addProperty("height", "100%");
				shortcutPanelVLayout.addProperty("align", "center");
				shortcutPanelVLayout.addProperty("defaultLayoutAlign", "center");

				IscUIObject shortcutPanelSubVLayout = new IscUIObject("VLayout");
				shortcutPanelVLayout.addObject2Array("members", shortcutPanelSubVLayout);
				shortcutPanelSubVLayout.addProperty("width", "*");
				shortcutPanelSubVLayout.addProperty("height", "*");
				shortcutPanelSubVLayout.addProperty("align", "center");
				shortcutPanelSubVLayout.addProperty("defaultLayoutAlign", "left");

				// Each inner list is one row of shortcut names: a row is an HLayout 131px high,
				// and each tile is a 290x131 HLayout holding a 250x100 HTMLFlow.
				for (List<String> shortcutsRow : shortcuts) {
					IscUIObject shortcutRowHLayout = new IscUIObject("HLayout");
					shortcutPanelSubVLayout.addObject2Array("members", shortcutRowHLayout);
					shortcutRowHLayout.addProperty("width", "*");
					shortcutRowHLayout.addProperty("height", 131);
					shortcutRowHLayout.addProperty("align", "left");
					shortcutRowHLayout.addProperty("defaultLayoutAlign", "center");
					for (String shortcut : shortcutsRow) {
						// Every listed shortcut name needs an entry in getShortcutProperties(),
						// because the returned map is read below without a null check.
						Map<String, String> shortcutProperties = (Map) taskExplorerWrapper.getProperties().getShortcutProperties().get(shortcut);

						IscUIObject shortcutHLayout = new IscUIObject("HLayout");
						shortcutRowHLayout.addObject2Array("members", shortcutHLayout);
						shortcutHLayout.addProperty("width", 290);
						shortcutHLayout.addProperty("height", 131);
						shortcutHLayout.addProperty("align", "center");
						shortcutHLayout.addProperty("defaultLayoutAlign", "center");

						IscUIObject shortcutHTMLFlow = new IscUIObject("HTMLFlow");
						shortcutHLayout.addObject2Array("members", shortcutHTMLFlow);
						shortcutHTMLFlow.addProperty("width", 250);
						shortcutHTMLFlow.addProperty("height", 100);
						shortcutHTMLFlow.addProperty("overflow", "hidden");
						// With an "image" entry, the tile gets a 74px image cell and a
						// left-aligned title; without one, only the centred title is shown.
						shortcutHTMLFlow.addProperty("contents", 
								"<table height='80' width='100%'><tr>" +
							( shortcutProperties.get("image") != null ?
								"<td width='74px' style='text-align: center;'><img src='" + shortcutProperties.get("image") + "' width='64'/></td>" 
								: "" ) +
							 "<td style='color: white; font-weight: bold; font-size: 12pt; text-align: " +
							( shortcutProperties.get("image") != null ? "left" : "center" ) +
							 ";'>" + shortcutProperties.get("taskTitle") +
							 "</td></tr></table>");
						// Background colour and image are each applied only when configured, so a
						// tile may have both, either or neither.
						if (shortcutProperties.get("backgroundColor") != null) {
							shortcutHTMLFlow.addProperty("backgroundColor", shortcutProperties.get("backgroundColor"));
						}
						if (shortcutProperties.get("backgroundImage") != null) {
							shortcutHTMLFlow.addProperty("backgroundImage", shortcutProperties.get("backgroundImage"));
						}
						shortcutHTMLFlow.addProperty("showEdges", true);
						shortcutHTMLFlow.addProperty("edgeSize", 1);
						shortcutHTMLFlow.addProperty("showShadow", true);
						shortcutHTMLFlow.addProperty("shadowSoftness", 8);
						shortcutHTMLFlow.addProperty("shadowOffset", 5);
						shortcutHTMLFlow.addProperty("padding", 10);
						shortcutHTMLFlow.addProperty("animateResizeAcceleration", "smoothEnd");
						shortcutHTMLFlow.addProperty("animateResizeTime", 50);
						shortcutHTMLFlow.addProperty("cursor", "pointer");
						// Hover effects are delegated to named IscHelper functions rather than
						// inline scripts.
						shortcutHTMLFlow.addMethod("mouseOver", "IscHelper.mainPageShortcutMouseOver");
						shortcutHTMLFlow.addMethod("mouseOut", "IscHelper.mainPageShortcutMouseOut");
						// Submits action, controller, taskId and taskTitle from the shortcut's
						// properties, plus restrictByUserRole only when set. For example, taskId
						// "t1" posts formId_taskId=t1.
						shortcutHTMLFlow.addMethod("click",
								"function() {" +
								"IscHelper.formSubmit('" + formId + "', '" + formId + "_action', '" + shortcutProperties.get("action") + "', "
								+ "'" + formId + "_controller', '" + shortcutProperties.get("controller") + "', "
								+ "'" + formId + "_taskId', '" + shortcutProperties.get("taskId") + "', "
								+ ( shortcutProperties.get("restrictByUserRole") != null ?
									"'" + formId + "_restrictByUserRole', '" + shortcutProperties.get("restrictByUserRole") + "', " 
									: "" )
								+ "'" + formId + "_taskTitle', '" + shortcutProperties.get("taskTitle") + "');}");
					}
				}
			} else if (!taskExplorerWrapper.getProperties().isPortlet() && taskExplorerWrapper.getProperties().getArmDesignation() != null) {
				// наименование АРМа
				IscUIObject armTitleVLayoutHTMLFlow = new IscUIObject("HTMLFlow");
				// Fills about 95% of the height with the ARM designation centred in italics.
				rightVLayout.addObject2Array("members", armTitleVLayoutHTMLFlow);
				armTitleVLayoutHTMLFlow.addProperty("height", "95%");
				armTitleVLayoutHTMLFlow.addProperty("width", "100%");
				armTitleVLayoutHTMLFlow.addProperty("contents", "<table width=\\\"100%\\\" height=\\\"50%\\\"><tr><td align=\\\"center\\\">" +
						"<h2 style=\\\"color: #333366; width: 90%; vertical-align: bottom; font-size: 14pt; font-weight: normal;\\\"><br/>" +
						"<i>" + taskExplorerWrapper.getProperties().getArmDesignation() + "</i></h2>" +
						"</td></tr></table>");
			}
		}

		// Runs in both modes after every pane is built, so dialogs are added to the finished
		// guiObject.
		displayDialogs();
	}

	/**
	 * Creates a 40x20 ImgButton with a tooltip and the given style. When formId is given, its
	 * click submits the form with that action and preSubmit; otherwise it runs
	 * clickFunctionContent. With rightMargin set, a 5px spacer follows the icon.
	 */
	private void addWindowIcon(IscUIObject container, String iconStyle, String iconSrc, boolean rightMargin, String formId,
			String action, String clickFunctionContent, String hint) {
		IscUIObject iconUIObject = new IscUIObject("ImgButton");
		iconUIObject.addProperty("showTitle", false);
		iconUIObject.addProperty("autoDraw", false);
		iconUIObject.addProperty("width", 40);
		iconUIObject.addProperty("height", 20);
		iconUIObject.addProperty("showDown", true);
		iconUIObject.addProperty("prompt", hint);
		iconUIObject.addProperty("imageType", "center");
		iconUIObject.addProperty("baseStyle", iconStyle);
		iconUIObject.addProperty("itemBaseStyle", iconStyle);
		iconUIObject.addProperty("titleStyle", iconStyle);
		iconUIObject.addProperty("actionType", "button");
		iconUIObject.addProperty("src", iconSrc);
		iconUIObject.addMethod("click", "function() {"
				+ (formId != null ? "IscHelper.formSubmit('" + formId + "', '" + formId + "_action', '" + action + "', 'preSubmit');" 
						: clickFunctionContent) + "}");
		container.addObject2Array("members", iconUIObject);
		if (rightMargin) {
			// The spacer is added as a raw creation expression string instead of an IscUIObject.
			container.addObject2Array("members", "isc.Canvas.create({width:\"5\"})");
		}
	}

	/**
	 * Appends one record per task, recursing into subtasks; null or empty lists end the recursion.
	 */
	private void fillTaskUIObjectList(List<UITaskExplorerWrapperData.Task> tasks, String currentTaskId, String parentTaskId, List<IscUIObject> taskUIObjectList) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		for (UITaskExplorerWrapperData.Task task : tasks) {
			IscUIObject taskObject = new IscUIObject();
			// The task id is stored under two keys: "name" is what rowClick submits, and "id" is
			// what children reference as parentId.
			taskObject.addProperty("name", task.getTaskId());
			taskObject.addProperty("id", task.getTaskId());
			String taskTitle = task.getTaskTitle() != null ? task.getTaskTitle() : "";
			String taskHintTitle = task.getTaskHintTitle() != null ? task.getTaskHintTitle() : "";
			// Only the current task gets selected=true, which makes rowClick ignore clicks on it;
			// the title markup is the same in both branches.
			if (currentTaskId != null && currentTaskId.equals(task.getTaskId())) {
				taskObject.addProperty("selected", true);
				// Quotes are removed from the tooltip and escaped in the visible title. For
				// example, a hint say "hi" becomes say hi.
				taskObject.addProperty("title", "<span title=\\\"" + taskHintTitle.replaceAll("\"", "") + "\\\">" + taskTitle.replaceAll("\"", "\\\\\"") + "</span>");
			} else {
				taskObject.addProperty("title", "<span title=\\\"" + taskHintTitle.replaceAll("\"", "") + "\\\">" + taskTitle.replaceAll("\"", "\\\\\"") + "</span>");
			}
			// Tasks with a null or empty parent id are roots and get no parentId.
			if (parentTaskId != null && !"".equals(parentTaskId)) {
				taskObject.addProperty("parentId", parentTaskId);
			}
			taskObject.addProperty("isOpen", true);
			taskUIObjectList.add(taskObject);
			// Recurses with this task's id as the parent. For example, A with children B and C
			// yields A, B(parent A), C(parent A).
			fillTaskUIObjectList(task.getTasks(), currentTaskId, task.getTaskId(), taskUIObjectList);
		}
	}
}
