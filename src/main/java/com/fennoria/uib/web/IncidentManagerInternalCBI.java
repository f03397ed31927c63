/*
 * Declares the RPC-style SOAP contract for exchanging incidents with another system. It covers
 * creating and fetching incidents and polling for incidents modified since a date, then resetting
 * the polled IDs once they have arrived. It also covers replacing incident rules, from a list or
 * an array, a road's node count notice, and end dates worked out from a start date plus a
 * duration, either generally or for a given road.
 */
package com.fennoria.uib.web;

import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentRuleCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.OperationInternalStatus;

import java.util.ArrayList;
import java.util.Date;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface IncidentManagerInternalCBI {
	@WebMethod
	public abstract OperationInternalStatus createIncidentWithResponse(IncidentCBI source);
	
	@WebMethod
	public abstract IncidentCBI getIncident(String source);
	
	//Метод возвращает массив кодов, дат открытия и закрытия инцидентов, изменённых или добавленных
	@WebMethod
	public abstract String[] getModifiedIncidentIdList(String date);
	
	//Сброс после получения ИБ - Массив ИБ, которые пришли на ЕСППР
	@WebMethod
	public abstract void resetModifiedIncidentIdList(String[] incidentIds);
	
	/**
	 * Two forms of the same rule refresh; callers that cannot send a list can send the array
	 * version.
	 */
	@WebMethod
	public abstract OperationInternalStatus refreshIncidentRules(ArrayList<IncidentRuleCBI> source);

	@WebMethod
	public abstract OperationInternalStatus refreshIncidentRulesArray(IncidentRuleCBI[] source);
	
	/*
	 * Уведомление о количестве узлов дороги
	 */
	@WebMethod
	public abstract boolean notifyRoadNodesAmount(String roadAgencyCode, int amountOfEdges);
	
	@WebMethod
	public abstract Date calculateEndDate(Date startDate, long duration);

	@WebMethod
	public abstract Date calculateEndDateForRoad(Date startDate, long duration, String roadCode);
}
