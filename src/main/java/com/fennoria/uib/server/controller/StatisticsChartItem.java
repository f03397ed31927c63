/*
 * One chart data point made of a numeric value, the series it belongs to and a designation label.
 * It is Serializable with a fixed version id, and only the value can be changed.
 */
package com.fennoria.uib.server.controller;

import java.io.Serializable;

public class StatisticsChartItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private double  value;
	private String	series;
	private String	designation;

	public StatisticsChartItem(double value, String series, String designation) {
		this.value		= value;
		this.series 	= series;
		this.designation = designation;
	}

	/**
	 * Takes a boxed Double and unboxes it into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setValue(Double value) {
		this.value	= value;
	}

	public double getValue() {
		return value;
	}

	public String getSeries() {
		return series;
	}

	public String getDesignation() {
		return designation;
	}
}
