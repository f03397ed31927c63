/*
 * Static helper for a remote REST API whose base URL comes from the sopka.center.api.url property.
 * Each public call gets a token from getToken and sends it in the X-API-Token header added by
 * addGeneralHeaders. Each request builds its own ResteasyClient and closes it in finally, so no
 * connection state is shared between calls. createSopkaObject posts a new object,
 * updateSopkaObject reads the current ETag and Last-Modified before a conditional PUT, and
 * checkRequestId resolves a request id into an object id. Every failure is logged and rethrown
 * wrapped in a RuntimeException.
 */
package com.fennoria.uib.server.rest.sopkacenter.client;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

public class SopkaCenterClient {
	
	private static Logger logger = Logger.getLogger(SopkaCenterClient.class);
	
	/**
	 * Posts the JSON to <base>/<className>s, so incident targets .../incidents. The string is
	 * parsed into a Map first so that Entity.json reserializes it as a plain object. For incident
	 * the reply's requestId is returned, which checkRequestId can later resolve; for any other
	 * class the reply's id is returned. A reply without the expected key throws, with the whole
	 * reply as the message.
	 */
	public static String createSopkaObject(String className, String json) throws RuntimeException {
		
		ResteasyClient client = null;
		try {
			logger.info("createSopkaObject >> className: " + className + ", json: " + json);
			client = new ResteasyClientBuilder().build();
			ResteasyWebTarget target = client.target(ApplicationProperties.getSystemProperty("sopka.center.api.url") + "/" + className + "s");
			Map objectMap = new ObjectMapper().readValue(json, Map.class);
			Response response = addGeneralHeaders(target.request(), getToken()).post(Entity.json(objectMap));
			Map responseMap = response.readEntity(Map.class);
			logger.info("createSopkaObject >> result: " + responseMap);
			if(StringUtils.equals(className, "incident")) {
				if(responseMap.get("requestId") == null) {
					throw new RuntimeException(responseMap.toString());
				}
				return responseMap.get("requestId").toString();
			}
			else {
				if(responseMap.get("id") == null) {
					throw new RuntimeException(responseMap.toString());
				}
				return responseMap.get("id").toString();
			}
		} catch (Exception exc) {
			logger.error("createSopkaObject", exc);
			throw new RuntimeException("SopkaCenterClient >> createSopkaObject", exc);
		} finally {
			if(client != null) {
				client.close();
			}
		}
		
	}
	
	public static void updateSopkaObject(String className, String externalId, String json) throws RuntimeException {
		
		ResteasyClient client = null;
		try {
			logger.info("updateSopkaObject >> className: " + className + ", externalId: " + externalId + ", json: " + json);
			String token = getToken();
			client = new ResteasyClientBuilder().build();
			ResteasyWebTarget target = client.target(ApplicationProperties.getSystemProperty("sopka.center.api.url") + "/" + className + "s/" + externalId);
			Response response = addGeneralHeaders(target.request(), token).get();
			Map responseMap = response.readEntity(Map.class);
			Object eTag = responseMap.get("@etag");
			Object lastModified = responseMap.get("@lastModified");
			logger.info("updateSopkaObject >> get fields @etag: " + eTag + ", @lastModified: " + lastModified);
			Map objectMap = new ObjectMapper().readValue(json, Map.class);
			// Overwrites any id in the caller's JSON, so the body always names the object
			// addressed by the URL.
			objectMap.put("id", externalId);
			logger.info("updateSopkaObject >> object: " + objectMap);
			target = client.target(ApplicationProperties.getSystemProperty("sopka.center.api.url") + "/" + className + "s/" + externalId);
			response = addGeneralHeaders(target.request(), token).header("If-Match", "\"" + eTag + "\"").header("If-Unmodified-Since", lastModified).put(Entity.json(objectMap));
			// can be empty result
			if(response.hasEntity()) {
				responseMap = response.readEntity(Map.class);
				logger.info("updateSopkaObject >> result: " + responseMap);
				// A body without requestId is an error. An empty body counts as success whatever
				// the status, which is only logged.
				if(!responseMap.containsKey("requestId")) {
					throw new RuntimeException(responseMap.toString());
				}
			} else {
				logger.info("updateSopkaObject >> result: " + response.getStatus());
			}
		} 
		catch (Exception exc) {
			logger.error("updateSopkaObject", exc);
			throw new RuntimeException("SopkaCenterClient >> updateSopkaObject", exc);
		} finally {
			if(client != null) {
				client.close();
			}
		}
		
	}
	
	/**
	 * GETs /requests/<requestId> and returns the id from the top level of the reply, or else from
	 * its nested result map. A reply with neither throws with the reply as the message, and a
	 * reply with no body throws with the HTTP status as the message.
	 */
	public static String checkRequestId(String requestId) throws RuntimeException {
		
		ResteasyClient client = null;
		try {
			logger.info("checkRequestId >> requestId: " + requestId);
			String token = getToken();
			client = new ResteasyClientBuilder().build();
			ResteasyWebTarget target = client.target(ApplicationProperties.getSystemProperty("sopka.center.api.url") + "/requests/" + requestId);
			Response response = addGeneralHeaders(target.request(), token).get();
			if(response.hasEntity()) {
				Map responseMap = response.readEntity(Map.class);
				logger.info("checkRequestId >> responseMap: " + responseMap);
				if(responseMap.containsKey("id")) {
					// no error
					return responseMap.get("id").toString();
				} else if(responseMap.containsKey("result")) {
					// no error
					Map result = (Map) responseMap.get("result");
					logger.info("checkRequestId >> result: " + result);
					if(result.containsKey("id")) {
						return result.get("id").toString();
					}
				}
				logger.info("checkRequestId >> result: " + responseMap);
				throw new RuntimeException(responseMap.toString());
			} else {
				throw new RuntimeException(String.valueOf(response.getStatus()));
			}
		} 
		catch (Exception exc) {
			logger.error("checkRequestId", exc);
			throw new RuntimeException("SopkaCenterClient >> checkRequestId", exc);
		} finally {
			if(client != null) {
				client.close();
			}
		}
		
	}
	

	/**
	 * Posts the username and password from system properties to /auth/token and returns the token
	 * field of the reply. If that field is missing, toString throws a NullPointerException, which
	 * is wrapped like any other error.
	 */
	private static String getToken() throws RuntimeException {
		
		ResteasyClient client = null;
		try {
			client = new ResteasyClientBuilder().build();
			String sopkaCenterRestUrl = ApplicationProperties.getSystemProperty("sopka.center.api.url") + "/auth/token";
			ResteasyWebTarget target = client.target(sopkaCenterRestUrl);
			Map<String, String> user = new HashMap<>();
			user.put("username", ApplicationProperties.getSystemProperty("sopka.center.username"));
			user.put("password", ApplicationProperties.getSystemProperty("sopka.center.password"));
			Response response = target.request().header("ContentType", "application/json").post(Entity.json(user));
			Map responseMap = response.readEntity(Map.class);
			// only the keys are logged, the token itself stays out of the log
			logger.info("getToken >> result keys: " + responseMap.keySet());
			return responseMap.get("token").toString();
		} catch (Exception exc) {
			logger.error("getToken", exc);
			throw new RuntimeException("SopkaCenterClient >> getToken", exc);
		} finally {
			if(client != null) {
				client.close();
			}
		}
		
	}
	
	/**
	 * Sets Accept to JSON, a ContentType header and the token. The token must come from getToken.
	 */
	private static Invocation.Builder addGeneralHeaders(Invocation.Builder builder, String token) {
		return builder.header("Accept", "application/json").header("ContentType", "application/json").header("X-API-Token", token);
	}
	
	
	/**
	 * Only requests a token and discards it, so a run shows whether the configured URL and
	 * credentials work; a failure surfaces as the wrapped RuntimeException.
	 */
	public static void main(String[] args) {
		
		getToken();
	}

}
