/*
 * Holds one incident as a mutable bean with a no-argument constructor and a getter and setter for
 * each field, so it can be filled field by field and passed on wherever an IExternalObject is
 * expected.
 */
package com.fennoria.uib.server.rest.neurodat.data;

import java.util.Date;

import com.fennoria.uib.server.rest.data.IExternalObject;

/**
 * An incident as the incident source returns it from its search (also stored as JSON).
 */
public class NeurodatIncident implements IExternalObject {

	/**
	 * No constructor sets the id, so getId returns null until setId has been called.
	 */
	private String id;
	private String number;
	private String category;
	private String categoryType;
	private String influence;
	private String state;
	private String responsibilityarea;
	private String description;
	private Date eventtime;

	@Override
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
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
	public String getResponsibilityarea() {
		return responsibilityarea;
	}
	public void setResponsibilityarea(String responsibilityarea) {
		this.responsibilityarea = responsibilityarea;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Returns the Date object held here, so a caller that changes it also changes this incident.
	 */
	public Date getEventtime() {
		return eventtime;
	}
	public void setEventtime(Date eventtime) {
		this.eventtime = eventtime;
	}

	/**
	 * Prints only five of the nine fields, leaving out categoryType, influence, responsibilityarea
	 * and description.
	 */
	@Override
	public String toString() {
		return "id: " + id + ", number: " + number + ", category: " + category + ", state: " + state + ", eventtime: " + eventtime;
	}
}
