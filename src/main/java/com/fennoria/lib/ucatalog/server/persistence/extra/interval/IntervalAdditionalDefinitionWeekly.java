/*
 * Holds the extra weekly-interval options: all working days, the first working day, the last
 * working day, or an explicit set of weekday numbers. Setting a flag to true, or adding a weekday,
 * switches the other choices off, so those calls leave one kind of choice active. JAXB reads the
 * private fields directly.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement()
public class IntervalAdditionalDefinitionWeekly 
	implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement
	private boolean allWorkingDays;
	@XmlElement
	private boolean firstWorkingDay;
	@XmlElement
	private boolean lastWorkingDay;
	/**
	 * Stays null until addWeekDay first needs it, so readers check for null and treat it as empty.
	 */
	@XmlElement
	private Set<Integer> weekDays;

	
	@XmlTransient
	public boolean isAllWorkingDays() {
		return this.allWorkingDays;
	}

	public void setAllWorkingDays(boolean allWorkingDays) {
		if(allWorkingDays){
			//при заданном значении указанная опция остальные отменяет.			
			this.firstWorkingDay = false;
			this.lastWorkingDay = false;
			// The set is cleared rather than nulled. Passing false changes only this flag and
			// leaves the others as they were.
			if(this.weekDays != null)
				this.weekDays.clear();
		}
		this.allWorkingDays = allWorkingDays;
	}

	@XmlTransient
	public boolean isFirstWorkingDay() {
		return this.firstWorkingDay;
	}

	public void setFirstWorkingDay(boolean firstWorkingDay) {
		if(firstWorkingDay){
			//при заданном значении указанная опция остальные отменяет.
			this.lastWorkingDay = false;
			this.allWorkingDays = false;
			if(this.weekDays != null)
				this.weekDays.clear();
		}
		this.firstWorkingDay = firstWorkingDay;
	}

	@XmlTransient
	public boolean isLastWorkingDay() {
		return this.lastWorkingDay;
	}

	public void setLastWorkingDay(boolean lastWorkingDay) {
		if(lastWorkingDay){
			//при заданном значении указанная опция остальные отменяет.
			this.firstWorkingDay = false;
			this.allWorkingDays = false;
			if(this.weekDays != null)
				this.weekDays.clear();
		}
		this.lastWorkingDay = lastWorkingDay;
	}

	public boolean isWeekDay(int weekDay){
		// Example: with days {2, 4}, isWeekDay(4) is true and isWeekDay(3) is false; values are
		// compared as stored, with no range check.
		return (this.weekDays != null) && this.weekDays.contains(weekDay);
	}

	public boolean weekDaysDefined(){
		return (this.weekDays != null) && !this.weekDays.isEmpty();			
	}
	
	/**
	 * Returns the live set or null, so changes made by the caller go straight into this object.
	 */
	public Set<Integer> getWeekDays(){
		return this.weekDays;
	}

	public void addWeekDay(int weekDay){
		this.firstWorkingDay = false;
		this.lastWorkingDay = false;
		this.allWorkingDays = false;
		if(this.weekDays == null)
			this.weekDays = new HashSet<Integer>();
		this.weekDays.add(weekDay);
	}

	/**
	 * Removing the last day leaves an empty set and does not switch any flag back on.
	 */
	public void removeWeekDay(int weekDay){
		if(this.weekDays != null)
			this.weekDays.remove(weekDay);
	}

	public void removeAllWeekDays(){
		if(this.weekDays != null)
			this.weekDays.clear();
	}

}
