package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Extra settings of a monthly interval. A day is picked in one of two ways: by date (dayOfMonth or
 * workingDayOfMonth), or by weekday and its order in the month (dayOfWeek with dayOfWeekInMonth).
 * The setters keep the two ways apart.
 */
@XmlRootElement()
public class IntervalAdditionalDefinitionMonthly 
	implements Serializable {

	private static final long serialVersionUID = 1L;


	@XmlElement
	private int dayOfMonth;
	@XmlElement
	private int workingDayOfMonth;
	@XmlElement
	private boolean reverseCounting;
	@XmlElement
	private boolean forceSelect = true;
	@XmlElement
	private int dayOfWeek;
	@XmlElement
	private int dayOfWeekInMonth;
	
	@XmlTransient
	public int getDayOfMonth() {
		return this.dayOfMonth;
	}

	/**
	 * Setting zero or less clears nothing: the other selectors keep their values.
	 */
	public void setDayOfMonth(int dayOfMonth) {
		if(dayOfMonth>0){
			//дата явно задается, значит параметры порядковых дней
			//планирования не задействуются
			this.workingDayOfMonth = 0;
			this.dayOfWeek = 0;
			this.dayOfWeekInMonth = 0;
		}
		this.dayOfMonth = dayOfMonth;
	}

	@XmlTransient
	public int getWorkingDayOfMonth() {
		return this.workingDayOfMonth;
	}

	public void setWorkingDayOfMonth(int workingDayOfMonth) {
		if(workingDayOfMonth>0){
			//дата явно задается, значит параметры порядковых дней
			//планирования не задействуются
			this.dayOfMonth = 0;
			this.dayOfWeek = 0;
			this.dayOfWeekInMonth = 0;
		}
		this.workingDayOfMonth = workingDayOfMonth;
	}

	@XmlTransient
	public boolean isReverseCounting() {
		return this.reverseCounting;
	}

	public void setReverseCounting(boolean reverseCounting) {
		this.reverseCounting = reverseCounting;
	}

	@XmlTransient
	public boolean isForceSelect() {
		return this.forceSelect;
	}

	public void setForceSelect(boolean forceSelect) {
		this.forceSelect = forceSelect;
	}

	@XmlTransient
	public int getDayOfWeek() {
		return this.dayOfWeek;
	}

	/**
	 * The date fields are cleared only if dayOfWeekInMonth is already positive. So the second of
	 * the two setters is the one that clears them, whichever order they are called in.
	 */
	public void setDayOfWeek(int dayOfWeek) {
		if((dayOfWeek > 0) && (dayOfWeekInMonth > 0)){
			//задаются параметры порядка дня недели в месяце,
			//значит параметры дат планирования не задействуются
			this.dayOfMonth = 0;
			this.workingDayOfMonth = 0;
		}
		this.dayOfWeek = dayOfWeek;
	}

	@XmlTransient
	public int getDayOfWeekInMonth() {
		return this.dayOfWeekInMonth;
	}

	/**
	 * This mirrors setDayOfWeek. It clears the date fields only if dayOfWeek is already positive.
	 */
	public void setDayOfWeekInMonth(int orderInMonth) {
		if((dayOfWeek > 0) && (orderInMonth > 0)){
			//задаются параметры порядка дня недели в месяце,
			//значит параметры дат планирования не задействуются
			this.dayOfMonth = 0;
			this.workingDayOfMonth = 0;
		}
		this.dayOfWeekInMonth = orderInMonth;
	}
	
}
