/*
 * Describes a time value type as a JPA entity stored in UC_VALUETYPETIME and keyed by the parent
 * value type id. It adds an optional lower and upper timestamp bound, and clone and toString
 * extend the parent versions with both bounds.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Time
 */
@Entity
@Table(name = "UC_VALUETYPETIME")
@PrimaryKeyJoinColumn(name = "VALUETYPETIMEID", referencedColumnName = "VALUETYPEID")
public class UcValueTypeTime extends UcValueType {

	private static final long serialVersionUID = 1L;
	
	private Date timeFrom;

	/**
	 * Lower bound of the available timestamps range
	 */
	@Column(name = "TIMEFROM")
	public Date getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(Date timeFrom) {
		this.timeFrom = timeFrom;
	}
	
	private Date timeTo;

	/**
	 * Upper bound of the available timestamps range
	 */
	@Column(name = "TIMETO")
	public Date getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(Date timeTo) {
		this.timeTo = timeTo;
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone gets the same Date objects, not copies, so changing a bound's Date in place
		// changes it in both objects.
		UcValueTypeTime newValueType = (UcValueTypeTime) super.clone();
		newValueType.setTimeFrom(timeFrom);
		newValueType.setTimeTo(timeTo);
		return newValueType;
	}

	@Override
	public String toString() {
		// A null bound prints as "not specified".
		return super.toString() + ", time from: " + (timeFrom != null ? DateTimeUtils.timeInputFormat().format(timeFrom) : "not specified") + ", time to: " + (timeTo != null ? DateTimeUtils.timeInputFormat().format(timeTo) : "not specified");
	}

}
