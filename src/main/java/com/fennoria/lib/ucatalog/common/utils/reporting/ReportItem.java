/*
 * Data point for a report: an id, a designation, and either one value or an array of values,
 * depending on the constructor. The unused one stays 0 or null. There are no setters.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting;

public class ReportItem {
	private int id;
	private double value;
	private double[] values;
	private String designation;
	public ReportItem(int id,double value,String designation) {
		super();
		this.id = id;
		this.value = value;
		this.designation = designation;
	}
	public ReportItem(int id,double[] values,String designation) {
		super();
		this.id = id;
		this.values = values;
		this.designation = designation;
	}
	public int getId() {
		return id;
	}
	public double getValue() {
		return value;
	}
	public double[] getValues() {
		return values;
	}
	public String getDesignation() {
		return designation;
	}
}
