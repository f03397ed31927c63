/*
 * Holds the settings of an interval that repeats every N weeks and finds which days match them. It
 * works with the inherited scan loops in the same way as the monthly variant. There are four
 * rules, tried in a fixed order: every working day, the first working day of the week, the last
 * working day of the week, and an explicit set of weekdays. Weeks are treated as running Monday to
 * Sunday, both by the first and last working-day checks and by rewind.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ucExtIntervalWrapperWeekly")
public class UcExtIntervalWrapperWeekly extends UcExtIntervalWrapperRepeatable {

	private static final long serialVersionUID = 1L;

	@XmlElement
	private IntervalAdditionalDefinitionWeekly additionalDefinition;

	UcExtIntervalWrapperWeekly() throws UCatalogException  {
		super();
	}
	
	UcExtIntervalWrapperWeekly(UcExtInterval interval) throws UCatalogException  {
		super(interval);		
		// A repeat unit of 0 counts as unset, so this runs after super(interval) and keeps any
		// unit already stored.
		if (interval.getRepeatUnit() == 0) {
			interval.setRepeatUnit(Constants.INTERVAL_REPEAT_UNIT_WEEK);
		}
		additionalDefinition = unmarshallAdditionalDefinition(interval.getAdditionalDefinition(), IntervalAdditionalDefinitionWeekly.class);
	}
	
	/**
	 * Getters return false when no settings exist. Setters and the weekday edits create the
	 * settings on first use.
	 */
	public boolean getAllWorkingDays() {
		return additionalDefinition != null ? additionalDefinition.isAllWorkingDays() : false;
	}
	
	public void setAllWorkingDays(boolean allWorkingDays) {
		getNotNullAdditionalDefinition().setAllWorkingDays(allWorkingDays);
	}

	public boolean getFirstWorkingDay() {
		return additionalDefinition != null ? additionalDefinition.isFirstWorkingDay() : false;
	}

	public void setFirstWorkingDay(boolean firstWorkingDay) {
		getNotNullAdditionalDefinition().setFirstWorkingDay(firstWorkingDay);
	}

	public boolean getLastWorkingDay() {
		return additionalDefinition != null ? additionalDefinition.isLastWorkingDay() : false;
	}

	public void setLastWorkingDay(boolean lastWorkingDay) {
		getNotNullAdditionalDefinition().setLastWorkingDay(lastWorkingDay);
	}
	
	public boolean getWeekDaysDefined() {
		return additionalDefinition != null ? additionalDefinition.weekDaysDefined() : false;
	}

	/**
	 * Joins the weekdays as numbers with commas, e.g. 2 and 4 give "2,4". The trailing comma is
	 * removed at the end.
	 */
	public String getWeekDaysStr() {
		if (additionalDefinition != null && additionalDefinition.weekDaysDefined()) {
			StringBuilder weekDaysStr = new StringBuilder();
			for (int weekDay: additionalDefinition.getWeekDays()) {
				weekDaysStr.append(weekDay).append(',');
			}
			// Removes the comma left after the last value.
			weekDaysStr.deleteCharAt(weekDaysStr.length() - 1);
			return weekDaysStr.toString();
		} else {
			return null;
		}
	}

	public void addWeekDay(int weekDay) {
		getNotNullAdditionalDefinition().addWeekDay(weekDay);
	}

	public void removeWeekDay(int weekDay) {
		getNotNullAdditionalDefinition().removeWeekDay(weekDay);
	}

	public void removeAllWeekDays() {
		getNotNullAdditionalDefinition().removeAllWeekDays();
	}

	@Override
	protected boolean calculationPossible() {
		// True only when settings exist and at least one of the four rules is set.
		return !(additionalDefinition == null 
			|| !additionalDefinition.isAllWorkingDays() 
			  && !additionalDefinition.isFirstWorkingDay()
			  && !additionalDefinition.isLastWorkingDay()
			  && !additionalDefinition.weekDaysDefined()); 
	}

	@Override
	protected boolean checkDateIsSuitable(Calendar calendar) {
		boolean dateIsSuitable = true;
		// The rules are checked in priority order: an all-working-days flag hides the other rules.
		if (additionalDefinition.isAllWorkingDays()) {
			if (!DateTimeUtils.isWorkingDay(calendar)) {
				dateIsSuitable = false;
			}
		} else if (additionalDefinition.isFirstWorkingDay()) {			
			if (!DateTimeUtils.isWorkingDay(calendar)) {
				dateIsSuitable = false;
			} else {
				// A working day other than Monday matches only if no earlier day back to Monday is
				// a working day. If Monday is a holiday, Tuesday matches when it is a working day.
				if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
					boolean workingDaysFound = false;
					int steps = 0;
					do {
						// The scan walks backward one day at a time and stops at Monday, which is
						// checked as well.
						calendar.add(Calendar.DAY_OF_WEEK, -1);
						steps++;
						if (DateTimeUtils.isWorkingDay(calendar)) {
							workingDaysFound = true;
							break;
						}						
					} while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
					// The search moves the caller's calendar, so it is moved back to the original
					// day before the scan continues.
					calendar.add(Calendar.DAY_OF_WEEK, steps);				
					if (workingDaysFound) {
						dateIsSuitable = false;
					}
				}
			}
		} else if (additionalDefinition.isLastWorkingDay()) {			
			if (!DateTimeUtils.isWorkingDay(calendar)) {
				dateIsSuitable = false;
			} else {
				// The mirror of the first-working-day rule: a working day other than Sunday
				// matches only if no later day up to and including Sunday is a working day.
				if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
					boolean workingDaysFound = false;		
					int steps = 0;
					do {
						// steps counts the moves, so adding -steps returns the calendar to the day
						// being tested.
						calendar.add(Calendar.DAY_OF_WEEK, 1);
						steps++;
						if (DateTimeUtils.isWorkingDay(calendar)) {
							workingDaysFound = true;
							break;
						}						
					} while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
					calendar.add(Calendar.DAY_OF_WEEK, -steps);				
					if (workingDaysFound) {
						dateIsSuitable = false;
					}
				}
			}
		} else if (additionalDefinition.weekDaysDefined()) {
			// The day is compared as a Calendar.DAY_OF_WEEK value, where Sunday is 1 and Monday is
			// 2.
			if (!additionalDefinition.isWeekDay(calendar.get(Calendar.DAY_OF_WEEK))) {
				dateIsSuitable = false;
			}
		}
		
		return dateIsSuitable;
	}

	@Override
	protected void rewind(Calendar calendar) {
		// Steps one day forward. On reaching a Monday, it skips frequency - 1 whole weeks, so with
		// frequency 2 every other week is scanned.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			calendar.add(Calendar.WEEK_OF_YEAR, getInterval().getFrequency() - 1);
		}
	}

	@Override
	protected Object getAdditionalDefinition() {
		return additionalDefinition;
	}

	@Override
	protected Class getAdditionalDefinitionClass() {
		return IntervalAdditionalDefinitionWeekly.class;
	}

	private IntervalAdditionalDefinitionWeekly getNotNullAdditionalDefinition() {
		if (additionalDefinition == null) {
			additionalDefinition = new IntervalAdditionalDefinitionWeekly();
		}
		return additionalDefinition;
	}
	
	@Override
	public String getPresentationString() {
		return "Кратно неделям";
	}	
	

}
