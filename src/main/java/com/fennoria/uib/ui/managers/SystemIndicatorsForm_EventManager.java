/*
 * Serves the system indicators form. "refresh", also used when no action is given, returns the
 * current indicator values, their history trends and limits as JSON. Actions beginning with
 * "restart" show a yes/no confirmation dialog. A later request with the action "yes" and a
 * "dialog" value schedules the configured restart command through SystemIndicators. Requests with
 * any other action and no "dialog" value get "{status: 0}".
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.utils.SystemIndicators;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Обработчик событий формы для отображения системных индикаторов.
 */
class SystemIndicatorsForm_EventManager extends AnyWrapperCommonEventManager {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(SystemUIEventManagerBuilder.class);
	
	@Override
	public IResponse perform(IRequest req) {
		SOZRequest request = (SOZRequest) req;
		String action = request.getAction();
		
		if (action == null) {
			action = "refresh";
		}
		SOZResponse response = new SOZResponse();
		
		if ("refresh".equals(action)) {
			// The values are copied into a new map, so adding the keys below leaves the shared
			// indicator map unchanged. Each history list is added under its key plus "Trend"; for
			// example, "X" becomes "XTrend".
			Map<String, Object> systemIndicatorValues = new HashMap<String, Object>(SystemIndicators.getSystemIndicators().getSystemIndicatorValues());
			Map<String, List<String>> systemIndicatorHistoryValues = SystemIndicators.getSystemIndicators().getSystemIndicatorHistoryValues();
			for (Map.Entry<String, List<String>> entry : systemIndicatorHistoryValues.entrySet()) {
				systemIndicatorValues.put(entry.getKey() + "Trend", entry.getValue());				
			}
			// If no "MemorySize" value is present, the title reads "null".
			String pcMemoryTitle = "Память (компьютер), % от "+systemIndicatorValues.get("MemorySize")+" Гб";
			systemIndicatorValues.put("FreePhysicalMemoryTitle", pcMemoryTitle);
			
			int maxDBQueryAmount;
			try {
				// A missing property yields the default "150", and a value that fails to parse,
				// such as "abc", also falls back to 150. The same limit is then sent under both
				// the current and trend keys.
				maxDBQueryAmount = Integer.parseInt(ApplicationProperties.getSystemProperty("max.db.query.amount", "150"));
			} catch(Exception exc) {
				maxDBQueryAmount = 150;
			}
			systemIndicatorValues.put("DbQueryAmountMax", maxDBQueryAmount);
			systemIndicatorValues.put("DbQueryAmountTrendMax", maxDBQueryAmount);
			
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.serializeMap2JSON(systemIndicatorValues));
		} else if (action.startsWith("restart")) {
			// The dialog name embeds the action: "restartFull" gives "restartFullConfirmDialog",
			// and "Full" anywhere in the action adds the word for a full restart to the question.
			final UIAnyWrapper restartConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialog.template", action + "ConfirmDialog"));
			restartConfirmDialog.getData().getAnyUIObject().setProperty("contents", "Выполнить " + (action.indexOf("Full") != -1 ? "полную " : "") + "перезагрузку приложения КЦ СОПКА?<br /><br /><i>ВНИМАНИЕ: приложение будет недоступно в течение 1-2 минут</i>");
			restartConfirmDialog.getData().getAnyUIObject().setProperty("componentID", getUIObject().getID());
			restartConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", true);
			addOneTimeDialog(response, restartConfirmDialog);
		} else {
			if (request.get("dialog") != null) {
				if ("yes".equals(action)) {
					final UIAnyWrapper messageDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("InfoDialog.template"));
					// "Full" in the dialog value selects "system.full.restart.cmd.path" instead of
					// "system.restart.cmd.path".
					boolean fullRestart = request.get("dialog").indexOf("Full") != -1;
					String systemRestartCmdPath = ApplicationProperties.getSystemProperty("system." + (fullRestart ? "full." : "") + "restart.cmd.path");
					
					// Scheduling runs only when the property is set and names an existing file.
					// Otherwise, or if scheduling throws, the info dialog says the restart cannot
					// be done. Answers other than "yes" return an empty response.
					if (!StringUtils.isEmpty(systemRestartCmdPath) && new File(systemRestartCmdPath).exists()) {
						logger.info("Выполнение перезагрузки...");
						try {
							SystemIndicators.getSystemIndicators().scheduleAutoRestart(systemRestartCmdPath);
							messageDialog.getData().getAnyUIObject().setProperty("contents", "Перезагрузка будет выполнена в течение 1 минуты");
						} catch (Exception exc) {
							logger.error("Невозможно выполнить перезагрузку", exc);
							messageDialog.getData().getAnyUIObject().setProperty("contents", "Невозможно выполнить перезагрузку");
						}
					} else {
						messageDialog.getData().getAnyUIObject().setProperty("contents", "Невозможно выполнить перезагрузку по причине отсутствия определения команды перезагрузки");
					}
					addOneTimeDialog(response, messageDialog);
				}
			} else {
				response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
			}
		}
		return response;
	}
}
