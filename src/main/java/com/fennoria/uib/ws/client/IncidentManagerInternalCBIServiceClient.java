/*
 * Client for the IncidentManagerInternalCBI SOAP service, used through one lazily created shared
 * instance returned by getClient. Each public operation builds the WSDL address from the host,
 * port and alias fields, prints it to standard output, and creates a JAX-WS Service and port proxy
 * for that address. It then forwards its arguments to the matching remote operation. No proxy is
 * kept between calls, so every call loads the WSDL again and any setter change applies from the
 * next call on.
 */
package com.fennoria.uib.ws.client;

import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentRuleCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.OperationInternalStatus;
import com.fennoria.uib.web.IncidentManagerInternalCBI;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class IncidentManagerInternalCBIServiceClient {

	/**
	 * The single shared instance. Its fields read the system properties once, when it is
	 * constructed, so later property changes only take effect through the setters.
	 */
	private static IncidentManagerInternalCBIServiceClient proxy;
	
	// The service address comes from the system properties host, port and alias (the context path
	// without "/", empty for the root context).
	private String host = System.getProperty("host", "localhost");
	private String port = System.getProperty("port", "8080");
	private String alias = System.getProperty("alias", "");
	
	private IncidentManagerInternalCBIServiceClient() {
	}

	
	/**
	 * Creates the instance on first use and returns the same one afterwards; the constructor is
	 * private, so this is the only way to obtain a client.
	 */
	public static IncidentManagerInternalCBIServiceClient getClient() {
		if (proxy == null) {
			proxy = new IncidentManagerInternalCBIServiceClient();
		}
		return proxy;
	}
	
	public String getHost() {
		return host;
	}


	public void setHost(String host) {
		this.host = host;
	}


	public String getPort() {
		return port;
	}


	public void setPort(String port) {
		this.port = port;
	}


	public String getAlias() {
		return alias;
	}


	public void setAlias(String alias) {
		this.alias = alias;
	}

	public OperationInternalStatus createIncidentWithResponse(IncidentCBI incident) throws MalformedURLException {
		// Port "80" is left out of the address and any other port follows a colon. A non-empty
		// alias becomes a path segment, e.g. port 8080 with alias "uib" ends in
		// ":8080/uib/IncidentManagerInternalCBI?WSDL". With port 80 and an empty alias,
		// "/IncidentManagerInternalCBI?WSDL" follows the host directly. A null alias set through
		// setAlias makes isEmpty throw NullPointerException.
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("createIncidentWithResponse --> wsdlLocation: "+wsdlLocationStr);
		// The declared MalformedURLException of every operation comes from this constructor.
		URL wsdlLocation = new URL(wsdlLocationStr);
		// Namespace and local name must match the service declared in the WSDL, or Service.create
		// cannot locate it.
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		// This local named port is the SOAP proxy; the port field, referenced as this.port above,
		// is the string setting.
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
		
		return port.createIncidentWithResponse(incident);
	}
	
	public IncidentCBI getIncident(String incidentUIBNumber) throws MalformedURLException {
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("incidentUIBNumber --> wsdlLocation: "+wsdlLocationStr);
		URL wsdlLocation = new URL(wsdlLocationStr);
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
		
		return port.getIncident(incidentUIBNumber);
	}
	
	public List<String> getModifiedIncidentIdList(String incidentUibNumberPrefix) throws MalformedURLException {
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("getModifiedIncidentIdList --> wsdlLocation: "+wsdlLocationStr);
		URL wsdlLocation = new URL(wsdlLocationStr);
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
		
		
		// A null array from the service becomes an empty list. A non-null one is wrapped by
		// Arrays.asList, so the result is fixed-size and add or remove on it throws
		// UnsupportedOperationException.
		String[] modifiedIncidentIds = port.getModifiedIncidentIdList(incidentUibNumberPrefix);
		List<String> modifiedIncidentIdList;
		if (modifiedIncidentIds!=null) {
			modifiedIncidentIdList = Arrays.asList(modifiedIncidentIds);
		} else {
			modifiedIncidentIdList = Collections.emptyList();
		}
		return modifiedIncidentIdList;
	}
	
	/**
	 * Forwards the road designation and node count and returns the service's boolean answer
	 * unchanged.
	 */
	public boolean notifyRoadNodesAmount(String roadDesignation, int nodesAmount) throws MalformedURLException {
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("notifyRoadNodesAmount --> wsdlLocation: "+wsdlLocationStr);
		URL wsdlLocation = new URL(wsdlLocationStr);
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
		
		
		return port.notifyRoadNodesAmount(roadDesignation, nodesAmount);
	}
	
	/**
	 * The end date is computed remotely from the start date and a duration in milliseconds.
	 */
	public Date calculateEndDate(Date startDate, long millis) throws MalformedURLException {
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("calculateEndDate --> wsdlLocation: "+wsdlLocationStr);
		URL wsdlLocation = new URL(wsdlLocationStr);
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
		
		return port.calculateEndDate(startDate, millis);
	}
	
	/**
	 * Same as calculateEndDate, with a road designation passed along to the remote operation.
	 */
	public Date calculateEndDateForRoad(Date startDate, long millis, String roadDesignation) throws MalformedURLException {
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("calculateEndDateForRoad --> wsdlLocation: "+wsdlLocationStr);
		URL wsdlLocation = new URL(wsdlLocationStr);
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
		
		return port.calculateEndDateForRoad(startDate, millis, roadDesignation);
	}
	
	public void resetModifiedIncidentIdList(List<String> modifiedIncidentUibNumbersList) throws MalformedURLException {
		// A null or empty list returns at once, without loading the WSDL or contacting the
		// service.
		if (modifiedIncidentUibNumbersList==null || modifiedIncidentUibNumbersList.isEmpty()) {
			return;
		}
		
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("resetModifiedIncidentIdList --> wsdlLocation: "+wsdlLocationStr);
		URL wsdlLocation = new URL(wsdlLocationStr);
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
		
		// The array is sized to the list, so toArray fills and returns this same array.
		String[] modifiedIncidentUibNumbers = new String[modifiedIncidentUibNumbersList.size()];
		modifiedIncidentUibNumbers = modifiedIncidentUibNumbersList.toArray(modifiedIncidentUibNumbers);
		port.resetModifiedIncidentIdList(modifiedIncidentUibNumbers);
	}
	
	public OperationInternalStatus refreshIncidentRules(List<IncidentRuleCBI> incidentRules) throws MalformedURLException {
		String wsdlLocationStr = "http://"+host+(!"80".equals(this.port) ? (":"+this.port) : "")+(alias.isEmpty() ? "" : "/"+alias)+"/IncidentManagerInternalCBI?WSDL";
		
		System.out.println("refreshIncidentRules --> wsdlLocation: "+wsdlLocationStr);
		URL wsdlLocation = new URL(wsdlLocationStr);
		QName name = new QName("http://web.uib.fennoria.com/", "IncidentManagerInternalCBIImplService");
		Service service = Service.create(wsdlLocation, name);
		IncidentManagerInternalCBI port = service.getPort(IncidentManagerInternalCBI.class);
			
		// The list is copied into an array for refreshIncidentRulesArray; a null list throws
		// NullPointerException here, after the proxy has been created.
		IncidentRuleCBI[] incidentRulesArray = new IncidentRuleCBI[incidentRules.size()];
		return port.refreshIncidentRulesArray(incidentRules.toArray(incidentRulesArray));
	}
	
}
