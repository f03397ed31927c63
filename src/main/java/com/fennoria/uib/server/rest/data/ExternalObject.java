package com.fennoria.uib.server.rest.data;

/**
 * An external object as stored: its id and its JSON text.
 */
public class ExternalObject implements IExternalObject {

	private String id;
	private String json;

	public ExternalObject(String id, String json) {
		this.id = id;
		this.json = json;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getJson() {
		return json;
	}
}
