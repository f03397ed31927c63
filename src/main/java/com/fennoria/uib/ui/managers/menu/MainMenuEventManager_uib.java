package com.fennoria.uib.ui.managers.menu;

import com.fennoria.soz.common.utils.ApplicationSettings;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.managers.menu.MenuEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * uib Стандартный обработчик кликов на пунктах главного меню
 */
public class MainMenuEventManager_uib extends MenuEventManager {
	private static Logger logger = Logger
			.getLogger(MainMenuEventManager_uib.class);

	/**
	 * Обработка события клика на пункте главного меню, пришедшего в запросе
	 * request
	 * 
	 * @param request
	 *            - запрос
	 * @param taskExplorerWrapper
	 *            - враппер-источник обработанного действия
	 * @param sozManager
	 *            - SOZ-менеджер
	 * @return Возможный результат обработки в виде враппера - диалога или
	 *         trails-панели
	 */
	protected Pane processMenuEvent(SOZRequest request,
			UITaskExplorerWrapper taskExplorerWrapper, ISOZManager sozManager)
			throws SOZException {
		Pane pane = null;
		String nodeId = request.get("nodeId");
		// A node whose task is already open is only made current for the client tab. No request is
		// sent and null is returned.
		if (taskExplorerWrapper.getData().hasTask(nodeId)) {
			taskExplorerWrapper.getData().setCurrentTaskId(nodeId,
					request.get("clientTabId"));
		} else {
			// The task explorer's full name must be in the request before perform, which receives
			// this same request.
			request.put("_ui_parent_wrapper_", getTaskExplorerWrapper()
					.getFullName());
			SOZResponse response = sozManager.perform(request);
			// A null response, or one without a wrapper, produces no pane and null is returned.
			if (response != null && response.getWrapper() != null) {
				UIWrapper wrapper = response.getWrapper();
				// Если враппер оказался диалогом, откроем его на новой
				// UIDialogPane
				if (UIDialogWrapper.class.isAssignableFrom(wrapper.getClass())) {
					UIDialogWrapper dialogWrapper = (UIDialogWrapper) wrapper;
					DialogPane dialogPane = new DialogPane();
					dialogPane.setWrapper(dialogWrapper);
					pane = dialogPane;
				}
				// Наконец, именно задачи запускаются на trails-панелях
				else {
					TaskPane trailsPane = new TaskPane();
					// Идентифицируем задачу, возможна другая ID.
					if (response.get("taskId") != null) {
						// The server's taskId replaces the menu nodeId. The pane is registered
						// under that id, and the title lookup below uses it too.
						nodeId = response.get("taskId", String.class);
					}
					trailsPane.setTaskId(nodeId);
					trailsPane.setWrapper(wrapper);
					// Задача, запущенная через nodeId выбранного узла меню,
					// является
					// "корневой" для цепи открывающихся далее вкладок.
					// Исключение - если в запросе задано rootTask=false
					trailsPane.setRootTask(request.get("rootTask") != null ? Boolean
							.parseBoolean(request.get("rootTask"))
							: true);
					if (request.get("taskTitle") != null) {
						trailsPane.setTaskTitle(request
								.get("taskTitle"));
					} else {
						try {
							// The titles map is cached in the explorer's properties under
							// "taskTitles". The properties file is read only on the first click
							// that brings no explicit title.
							Map<String, String> taskTitleMap = (Map<String, String>) taskExplorerWrapper
									.getProperties().getAdditionalDescriptionItem(
											"taskTitles");
							if (taskTitleMap == null) {
								// The path comes from the runtime class's package, so for this
								// package it is
								// "/com/fennoria/uib/ui/managers/menu/taskTitles.properties". A
								// subclass in another package would read its own folder.
								taskTitleMap = ApplicationSettings
										.loadSettingsFromReader(new InputStreamReader(
												MainMenuEventManager_uib.this
														.getClass().getResourceAsStream("/"+getClass()
																.getPackage().getName().replaceAll("\\.", "/")+"/taskTitles.properties"), "UTF-8"));
								taskExplorerWrapper
										.getProperties()
										.addAdditionalDescriptionItem(
												"taskTitles", taskTitleMap);
							}
							// A nodeId missing from the file leaves the title null.
							String taskTitle = taskTitleMap.get(nodeId);
							trailsPane.setTaskTitle(taskTitle);
						} catch (UnsupportedEncodingException e) {
							// On an encoding failure the task pane is still returned, only without
							// a title.
							logger.error("processMenuEvent error", e);
						}
					}
					pane = trailsPane;
				}
			}
		}
		return pane;

	}
}
