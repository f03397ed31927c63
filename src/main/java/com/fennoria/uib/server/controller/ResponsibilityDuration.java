/*
 * Holds one row of a responsibility period as a serializable value object. The order, griib, step
 * and influence values are fixed when it is built. The assigned user, the dates, the state, the
 * active flag and the change author can be replaced later through setters. The userIdChanged flag
 * is not a constructor argument, so every new instance starts with it false until a caller sets
 * it.
 */
package com.fennoria.uib.server.controller;

import java.io.Serializable;
import java.util.Date;

/**
 * Период ответственности регистрационной группы за регламент или его этап
 * (строка UIB_DEFAULTRESPONSIBILITY).
 */
public class ResponsibilityDuration implements Serializable {

	/**
	 * Kept fixed so that instances serialized before and after a rebuild stay compatible while the
	 * field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only identifying value with a setter, so a row can be built first and given its id
	 * afterwards.
	 */
	private int id;
	private final String orderId;
	private final String griibId;
	private String userId;
	private Date startDate;
	private Date endDate;
	private final String stepId;
	private final int influence;
	private int state;
	private boolean active;
	private String userChanged;
	// set when the responsible user was assigned or replaced; the user is then notified on save
	private boolean userIdChanged;

	/**
	 * Takes every persisted column except userIdChanged, which keeps its default false here.
	 */
	public ResponsibilityDuration(int id, String orderId, String griibId, String userId, Date startDate, Date endDate,
			String stepId, int influence, int state, boolean active, String userChanged) {
		this.id = id;
		this.orderId = orderId;
		this.griibId = griibId;
		this.userId = userId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.stepId = stepId;
		this.influence = influence;
		this.state = state;
		this.active = active;
		this.userChanged = userChanged;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getGriibId() {
		return griibId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getStepId() {
		return stepId;
	}

	public int getInfluence() {
		return influence;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getUserChanged() {
		return userChanged;
	}

	public void setUserChanged(String userChanged) {
		this.userChanged = userChanged;
	}

	public boolean isUserIdChanged() {
		return userIdChanged;
	}

	public void setUserIdChanged(boolean userIdChanged) {
		this.userIdChanged = userIdChanged;
	}
}
