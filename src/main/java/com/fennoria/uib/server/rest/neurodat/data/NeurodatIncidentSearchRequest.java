/*
 * Mutable bean holding incident search criteria: six string filters and an event-time range given
 * as two Dates. It has no logic beyond its accessors. toString joins every field into one line and
 * prints null for any field that was never set.
 */
package com.fennoria.uib.server.rest.neurodat.data;

import java.util.Date;

public class NeurodatIncidentSearchRequest {
	
	private String category;
	private String categoryType;
	private String influence;
	private String state;
	private String as;
	private String responsibilityarea;
	/**
	 * These are the bounds of the event-time filter. The class neither checks that From comes
	 * before To nor defines whether the bounds are inclusive.
	 */
	private Date incidenteventtimeFrom;
	private Date incidenteventtimeTo;
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getCategoryType() {
		return categoryType;
	}
	public void setCategoryType(String categoryType) {
		this.categoryType = categoryType;
	}
	public String getInfluence() {
		return influence;
	}
	public void setInfluence(String influence) {
		this.influence = influence;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getAs() {
		return as;
	}
	public void setAs(String as) {
		this.as = as;
	}
	public String getResponsibilityarea() {
		return responsibilityarea;
	}
	public void setResponsibilityarea(String responsibilityarea) {
		this.responsibilityarea = responsibilityarea;
	}
	public Date getIncidenteventtimeFrom() {
		return incidenteventtimeFrom;
	}
	public void setIncidenteventtimeFrom(Date incidenteventtimeFrom) {
		this.incidenteventtimeFrom = incidenteventtimeFrom;
	}
	public Date getIncidenteventtimeTo() {
		return incidenteventtimeTo;
	}
	public void setIncidenteventtimeTo(Date incidenteventtimeTo) {
		this.incidenteventtimeTo = incidenteventtimeTo;
	}
	
	@Override
	public String toString() {
		// The Date fields print through Date.toString, which uses the JVM default time zone, so
		// the logged times are not in ISO form.
		return "category: " + this.category + ", categoryType: " + this.categoryType 
				+", influence: " + this.influence + ", state: " + this.state + ", as: " + this.as
				+ ", responsibilityarea: " + this.responsibilityarea
				+ ", incidenteventtimeFrom: " + this.incidenteventtimeFrom 
				+ ", incidenteventtimeTo: " + this.incidenteventtimeTo;
	}

}
