package com.fennoria.uib.server.rest.neurodat.client;

import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncident;
import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncidentSearchRequest;

import java.util.List;

public class NeurodatIncidentClientTest {
	/**
	 * Sends a remote search filtered by a single category name and prints the returned list. The
	 * target host comes from the incident.source property.
	 */
	public static void main(String[] args) {
		NeurodatIncidentSearchRequest incidentSearchRequest = new NeurodatIncidentSearchRequest();
		incidentSearchRequest.setCategory("компьютерная атака");
		List<NeurodatIncident> incidents = new NeurodatIncidentClient().searchIncidents(incidentSearchRequest);
		System.out.println(incidents);
	}
}
