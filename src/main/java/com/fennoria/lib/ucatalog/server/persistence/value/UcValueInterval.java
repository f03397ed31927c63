/*
 * Holds a catalog value that points to an interval. Only the interval id is persisted, in its own
 * table, which is joined to the base value row by primary key. The wrapper lives in memory only.
 * Setting the wrapper copies the wrapped interval's id into intervalId, but setting the id,
 * directly or through setValue, leaves the wrapper untouched. Emptiness looks at both fields,
 * while equality looks only at the ids.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapper;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Object, which represents a value of type interval
 */
@Entity
@Table(name = "UC_VALUEINTERVAL")
@PrimaryKeyJoinColumn(name = "VALUEINTERVALID", referencedColumnName = "VALUEID")
public class UcValueInterval extends UcValue {

	private static final long serialVersionUID = 1L;
	
	private String intervalId;
	private UcExtIntervalWrapper intervalWrapper;
	
	@Column(name = "INTERVALID")
	public String getIntervalId() {
		return intervalId;
	}

	public void setIntervalId(String intervalId) {
		this.intervalId = intervalId;
	}

	@Override
	public void setValue(Object objValue) {
		// The cast is unchecked, so callers must pass a String or null; any other type throws
		// ClassCastException.
		setIntervalId((String)objValue);
	}

	@Transient
	public UcExtIntervalWrapper getIntervalWrapper() {
		return intervalWrapper;
	}

	public void setIntervalWrapper(UcExtIntervalWrapper intervalWrapper) {
		// Keeps the persisted id in step with the wrapper, and a null wrapper clears the id as
		// well.
		if(intervalWrapper != null){
			intervalId = intervalWrapper.getInterval().getId();
		}else{
			intervalId = null;
		}
		this.intervalWrapper = intervalWrapper;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueInterval newValueInterval = (UcValueInterval)super.clone();
		newValueInterval.intervalId = intervalId;
		newValueInterval.intervalWrapper = intervalWrapper;
		return newValueInterval;
	}

	@Override
	@Transient
	public boolean isEmpty() {
		// An empty-string id counts as no id, but a set wrapper still makes the value non-empty.
		return (intervalId == null || "".equals(intervalId)) && intervalWrapper == null;
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			// Reached only once the base check passes. From here the ids alone decide, and two
			// null ids count as equal.
			UcValueInterval valueInterval = (UcValueInterval) obj;
			if (intervalId == null && valueInterval.intervalId == null) {
				return true;
			} else if (intervalId == null && valueInterval.intervalId != null
					|| intervalId != null && valueInterval.intervalId == null) {
				return false;
			} else {
				return intervalId.equals(valueInterval.intervalId);
			}
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return super.toString() + ", intervalId: " + intervalId + ", intervalWrapper: " + intervalWrapper;
	}

}
