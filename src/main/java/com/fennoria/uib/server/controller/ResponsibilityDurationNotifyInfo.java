/*
 * An immutable record of one responsibility period, used to notify staff: order name, step
 * description, start and end dates, and influence. Every field is final and set once in the
 * constructor. The getters return the same mutable Date instances that were passed in.
 */
package com.fennoria.uib.server.controller;

import java.util.Date;

/**
 * Упрощённое представление срока ответственности для оповещения сотрудников
 */
public class ResponsibilityDurationNotifyInfo {

	private final String orderName;
	private final String stepDescription;
	private final Date startDate;
	private final Date endDate;
	private final String influence;
	
	/**
	 * Stores every argument unchanged, with no null checks or date-order checks.
	 */
	public ResponsibilityDurationNotifyInfo(String orderName, String stepDescription, Date startDate, Date endDate, String influence) {
		this.orderName = orderName;
		this.stepDescription = stepDescription;
		this.startDate = startDate;
		this.endDate = endDate;
		this.influence = influence;
	}

	public String getOrderName() {
		return orderName;
	}

	public String getStepDescription() {
		return stepDescription;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getInfluence() {
		return influence;
	}
}
