/*
 * Factory methods for the event managers of the statistics module's forms. Each call creates a new
 * manager, binds it to the given form wrapper and returns it, so separate calls never share a
 * manager.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;

/**
 * Класс настройки обработчиков событий для пользовательских объектов модуля "Статистика".
 */
public class StatisticsUIEventManagerBuilder extends AUIEventManagerBuilder {

	public AnyWrapperCommonEventManager getOrgunitStatisticsReportEventManager(UIWrapper formWrapper) throws SOZException {

		AnyWrapperCommonEventManager statisticsFormEventManager = new OrgunitStatisticsReport_EventManager();

		statisticsFormEventManager.setWrapper(formWrapper);
		return statisticsFormEventManager;
	}
	
	public IPeriodStatisticsReportEventManager getPeriodStatisticsReportEventManager(UIWrapper formWrapper) throws SOZException {
		// The manager is held as its concrete class while it is set up, then returned through the
		// IPeriodStatisticsReportEventManager interface.
		PeriodStatisticsReport_EventManager statisticsFormEventManager = new PeriodStatisticsReport_EventManager();
		
		statisticsFormEventManager.setWrapper(formWrapper);
		return statisticsFormEventManager;
	}
}
