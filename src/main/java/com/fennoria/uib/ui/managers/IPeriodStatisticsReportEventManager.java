/*
 * Contract for period statistics report event managers: builds period statistics columns on a UI
 * object from a statistics object.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.ui.proxy.smartclient.widget.IIscUIObjectEventManager;
import com.ui.proxy.smartclient.widget.IscUIObject;

interface IPeriodStatisticsReportEventManager extends IIscUIObjectEventManager {
	public void buildPeriodStatsColumns(UibStatisticsObject dataObject, IscUIObject uiObject);
}
