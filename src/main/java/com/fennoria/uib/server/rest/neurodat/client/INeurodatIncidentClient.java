/*
 * JAX-RS description of the remote incident search: a POST with a JSON request body to
 * /incident/search, returning incidents; RESTEasy builds a client proxy from it.
 */
package com.fennoria.uib.server.rest.neurodat.client;

import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncident;
import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncidentSearchRequest;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

@Path("/incident")
public interface INeurodatIncidentClient {
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path(value = "/search")
	public List<NeurodatIncident> searchIncidents(NeurodatIncidentSearchRequest incidentSearchRequest);
}
