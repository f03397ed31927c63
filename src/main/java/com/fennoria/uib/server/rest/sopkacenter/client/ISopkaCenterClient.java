/*
 * JAX-RS proxy interface declaring a single POST to /incident/save that consumes JSON and takes no
 * arguments.
 */
package com.fennoria.uib.server.rest.sopkacenter.client;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("/incident")
public interface ISopkaCenterClient {

  @POST
  @Consumes("application/json")
  @Path("/save")
  void searchIncidents();
  
}
