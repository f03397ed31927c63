/*
 * Holds one planned action as a mutable bean with no logic of its own: identifying fields, three
 * dates, planned and spent hours, a lateness flag and user texts. Nothing here ties the fields
 * together. The delayed flag is stored as given and is never derived from the dates, and
 * hoursAmount is never compared with plannedHoursAmount. Every field starts as null, false or 0.0
 * until a setter runs.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import java.io.Serializable;
import java.util.Date;

/**
 * A planned action on an object (a row of UIB_ACTIONPLANNER, read by ActionPlannerController):
 * when it started, was due and ended, hours planned and spent, whether it is late, who did it and
 * with which comment. initiatorUserDesignation is not stored: the controller fills it in.
 */
public class UibActionPlanner implements Serializable {

	private static final long serialVersionUID = 1L;

	private String objectId;
	private String actionType;
	/**
	 * The getters return the stored Date object itself, so changing a returned date also changes
	 * this bean.
	 */
	private Date startDate;
	private Date plannedEndDate;
	/**
	 * May stay null; nothing here checks it against startDate or plannedEndDate.
	 */
	private Date endDate;
	/**
	 * A double, so fractional hours such as 1.5 are kept as given.
	 */
	private double plannedHoursAmount;
	private double hoursAmount;
	private boolean delayed;
	private String userDesignation;
	private String userComment;
	private String initiatorUserDesignation;

	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getActionType() {
		return actionType;
	}
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getPlannedEndDate() {
		return plannedEndDate;
	}
	public void setPlannedEndDate(Date plannedEndDate) {
		this.plannedEndDate = plannedEndDate;
	}

	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public double getPlannedHoursAmount() {
		return plannedHoursAmount;
	}
	public void setPlannedHoursAmount(double plannedHoursAmount) {
		this.plannedHoursAmount = plannedHoursAmount;
	}

	public double getHoursAmount() {
		return hoursAmount;
	}
	public void setHoursAmount(double hoursAmount) {
		this.hoursAmount = hoursAmount;
	}

	public boolean isDelayed() {
		return delayed;
	}
	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	public String getUserDesignation() {
		return userDesignation;
	}
	public void setUserDesignation(String userDesignation) {
		this.userDesignation = userDesignation;
	}

	public String getUserComment() {
		return userComment;
	}
	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	public String getInitiatorUserDesignation() {
		return initiatorUserDesignation;
	}
	public void setInitiatorUserDesignation(String initiatorUserDesignation) {
		this.initiatorUserDesignation = initiatorUserDesignation;
	}
}
