/*
 * Holds the settings of an interval that repeats every N months and finds which calendar days
 * match them. The constructor sets the repeat unit to months when it is unset, and reads the extra
 * settings from the interval's XML text. The inherited scan loops ask calculationPossible once,
 * then call checkDateIsSuitable on each candidate day and rewind to step to the next one. A day
 * can match by day number, by working-day number or by the Nth weekday of the month. Day counts
 * per month are cached in per-instance maps keyed by month and year, so repeated scans over the
 * same months skip the recount.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ucExtIntervalWrapperMonthly")
public class UcExtIntervalWrapperMonthly extends UcExtIntervalWrapperRepeatable {

	private static final long serialVersionUID = 1L;

	@XmlElement
	private IntervalAdditionalDefinitionMonthly additionalDefinition;
	
	UcExtIntervalWrapperMonthly() throws UCatalogException {
		super();
	}
	
	/**
	 * Must run after super(interval), which marks the interval repeatable and defaults its
	 * frequency to 1. A repeat unit of 0 counts as unset, so one already stored is kept.
	 */
	UcExtIntervalWrapperMonthly(UcExtInterval interval) throws UCatalogException {
		super(interval);
		if (interval.getRepeatUnit() == 0) {
			interval.setRepeatUnit(Constants.INTERVAL_REPEAT_UNIT_MONTH);
		}
		additionalDefinition = unmarshallAdditionalDefinition(interval.getAdditionalDefinition(), IntervalAdditionalDefinitionMonthly.class);
	}
	
	/**
	 * Getters read from the settings and return 0 or false when there are none, without creating
	 * them. Setters go through getNotNullAdditionalDefinition, so the first write creates the
	 * settings.
	 */
	public int getDayOfMonth() {
		return additionalDefinition != null ? additionalDefinition.getDayOfMonth() : 0;
	}

	public void setDayOfMonth(int dayOfMonth)  {
		getNotNullAdditionalDefinition().setDayOfMonth(dayOfMonth);
	}

	public int getWorkingDayOfMonth() {
		return additionalDefinition != null ? additionalDefinition.getWorkingDayOfMonth() : 0;
	}

	public void setWorkingDayOfMonth(int workingDayOfMonth) {
		getNotNullAdditionalDefinition().setWorkingDayOfMonth(workingDayOfMonth);
	}

	public boolean getReverseCounting() {
		return additionalDefinition != null ? additionalDefinition.isReverseCounting() : false;
	}

	public void setReverseCounting(boolean reverseCounting) {
		getNotNullAdditionalDefinition().setReverseCounting(reverseCounting);
	}

	public boolean getForceSelect() {
		return additionalDefinition != null ? additionalDefinition.isForceSelect() : false;
	}

	public void setForceSelect(boolean forceSelect) {
		getNotNullAdditionalDefinition().setForceSelect(forceSelect);
	}

	public int getDayOfWeek() {
		return additionalDefinition != null ? additionalDefinition.getDayOfWeek() : 0;
	}

	public void setDayOfWeek(int dayOfWeek) {
		getNotNullAdditionalDefinition().setDayOfWeek(dayOfWeek);
	}

	public int getDayOfWeekInMonth() {
		return additionalDefinition != null ? additionalDefinition.getDayOfWeekInMonth() : 0;
	}

	public void setDayOfWeekInMonth(int dayOfWeekInMonth) {
		getNotNullAdditionalDefinition().setDayOfWeekInMonth(dayOfWeekInMonth);
	}

	@Override
	protected boolean calculationPossible() {
		// True only when settings exist and at least one rule is complete: a nonzero day of month,
		// a nonzero working day, or both weekday and weekday-in-month nonzero. A weekday without
		// its position in the month does not count.
		return !(additionalDefinition == null 
			|| additionalDefinition.getDayOfMonth() == 0 
			  && additionalDefinition.getWorkingDayOfMonth() == 0 
			  && (additionalDefinition.getDayOfWeek() == 0 || additionalDefinition.getDayOfWeekInMonth() == 0));
	}

	@Override
	protected boolean checkDateIsSuitable(Calendar calendar)  {
		boolean dateIsSuitable = true;
		// The rules are tried in a fixed order, and only the first one that is set applies. A
		// nonzero day of month hides the working-day and weekday settings.
		if (additionalDefinition.getDayOfMonth() > 0) {
			int numDays = getDaysInMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
			int d = calendar.get(Calendar.DAY_OF_MONTH);
			if (!additionalDefinition.isReverseCounting()) {
				// When the month is too short for the requested day, forceSelect picks the last
				// day instead. For example, day 31 in a 28-day February matches only the 28th, and
				// without forceSelect February has no match.
				if (additionalDefinition.getDayOfMonth() > numDays) {
					if (!additionalDefinition.isForceSelect()) {
						dateIsSuitable = false;
					} else {
						if (d < numDays) {
							dateIsSuitable = false;
						}
					}
				} else {
					if (additionalDefinition.getDayOfMonth() != d) {
						dateIsSuitable = false;
					}
				}
			} else {
				// Counts from the end of the month: in a 30-day month, the 30th becomes 1 and the
				// 1st becomes 30. With forceSelect and a requested day past the month's length,
				// only the 1st matches, because only there does d reach numDays.
				d = numDays - d + 1;
				if (additionalDefinition.getDayOfMonth() > numDays) {
					if (!additionalDefinition.isForceSelect()) {
						dateIsSuitable = false;
					} else {
						if (d < numDays) {
							dateIsSuitable = false;
						}
					}
				} else {
					if (additionalDefinition.getDayOfMonth() != d) {
						dateIsSuitable = false;
					}
				}
			}
		} else if (additionalDefinition.getWorkingDayOfMonth() > 0) {
			// Days that are not working days can never match a working-day rule, so the count
			// below only runs for working days.
			if (!DateTimeUtils.isWorkingDay(calendar)) {
				dateIsSuitable = false;
			} else {
				int numWorkingDays = getWorkingDaysInMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
				// wd is the position of this day among the month's working days, counting from the
				// first day of the month. With 21 working days, reverse counting turns wd 21 into
				// 1.
				int wd = getWorkingDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
				if (!additionalDefinition.isReverseCounting()) {
					if (additionalDefinition.getWorkingDayOfMonth() > numWorkingDays) {
						if (!additionalDefinition.isForceSelect()) {
							dateIsSuitable = false;
						} else {
							if (wd < numWorkingDays) {
								dateIsSuitable = false;
							}
						}
					} else {
						if (additionalDefinition.getWorkingDayOfMonth() != wd) {
							dateIsSuitable = false;
						}
					}
				} else {
					// Same mapping as for calendar days: the last working day of the month becomes
					// 1.
					wd = numWorkingDays - wd + 1;
					if (additionalDefinition.getWorkingDayOfMonth() > numWorkingDays) {
						if (!additionalDefinition.isForceSelect()) {
							dateIsSuitable = false;
						} else {
							if (wd < numWorkingDays) {
								dateIsSuitable = false;
							}
						}
					} else {
						if (additionalDefinition.getWorkingDayOfMonth() != wd) {
							dateIsSuitable = false;
						}
					}
				}
			}
		} else if (additionalDefinition.getDayOfWeek() > 0 && additionalDefinition.getDayOfWeekInMonth() > 0) {
			// The weekday is compared against Calendar.DAY_OF_WEEK, so the stored value uses the
			// Calendar constants, where Sunday is 1.
			if (calendar.get(Calendar.DAY_OF_WEEK) != additionalDefinition.getDayOfWeek()) {
				dateIsSuitable = false;
			} else {
				// Positions 1 to 4 use Calendar.DAY_OF_WEEK_IN_MONTH, which counts occurrences of
				// the weekday from the start of the month. Any value of 5 or more means the last
				// occurrence.
				if (additionalDefinition.getDayOfWeekInMonth() < 5) {
					if (calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) != additionalDefinition.getDayOfWeekInMonth()) {
						dateIsSuitable = false;
					}
				} else {
					// the last such weekday of the month: no same weekday a week later in this month
					int numDays = getDaysInMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
					// In a 31-day month, day 25 matches because 25 + 7 = 32 is past the end, while
					// day 24 fails because 31 is the 31st, which still lies in this month.
					if (numDays >= calendar.get(Calendar.DAY_OF_MONTH) + 7) {
						dateIsSuitable = false;
					}
				}
			}
		}
		
		return dateIsSuitable;
	}

	@Override
	protected void rewind(Calendar calendar) {
		// Steps one day forward. When that crosses into a new month, it then skips frequency - 1
		// whole months. With frequency 3, Jan 31 goes to Feb 1 and then to Apr 1. With frequency
		// 1, nothing is skipped.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
			calendar.add(Calendar.MONTH, getInterval().getFrequency() - 1);
		}
	}

	@Override
	protected Object getAdditionalDefinition() {
		return additionalDefinition;
	}

	@Override
	protected Class getAdditionalDefinitionClass() {
		return IntervalAdditionalDefinitionMonthly.class;
	}

	private IntervalAdditionalDefinitionMonthly getNotNullAdditionalDefinition() {
		if (additionalDefinition == null) {
			additionalDefinition = new IntervalAdditionalDefinitionMonthly();
		}
		return additionalDefinition;
	}
	
	private Map<String, Integer> daysInMonth = null;
	/**
	 * Month is zero-based, as Calendar uses it, and the cache key is "month_year". The map is
	 * created on the first call, so that call always computes the count.
	 */
	private int getDaysInMonth(int month, int year) {
		if (daysInMonth == null) {
			daysInMonth = new HashMap<>();
		} else {
			if (daysInMonth.containsKey(month + "_" + year)) {
				return daysInMonth.get(month + "_" + year);
			}
		}
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Goes from the 1st to the 1st of the next month, then back one day. Month 1 (February) of
		// 2024 gives Mar 1, then Feb 29, so the count is 29.
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		daysInMonth.put(month + "_" + year, calendar.get(Calendar.DAY_OF_MONTH));
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	private Map<String, Integer> workingDaysInMonth = null;
	/**
	 * Counts the days of the month that DateTimeUtils.isWorkingDay accepts, and caches the total
	 * under the same "month_year" key as the day counts.
	 */
	private int getWorkingDaysInMonth(int month, int year) {
		if (workingDaysInMonth == null) {
			workingDaysInMonth = new HashMap<>();
		} else {
			if (workingDaysInMonth.containsKey(month + "_" + year)) {
				return workingDaysInMonth.get(month + "_" + year);
			}
		}
		int workingDays = 0;
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int lastDayOfMonth = getDaysInMonth(month, year);
		do {
			if (DateTimeUtils.isWorkingDay(calendar)) {
				workingDays++;
			}
			if (calendar.get(Calendar.DAY_OF_MONTH) == lastDayOfMonth) {
				break;
			}
			// roll changes only the day of month, so the month never changes. The loop ends
			// through the check against the last day.
			calendar.roll(Calendar.DAY_OF_MONTH, true);
		} while (true);
		workingDaysInMonth.put(month + "_" + year, workingDays);
		return workingDays;
	}
	
	/**
	 * Counts working days from the 1st up to and including the given day. The result is not
	 * cached. For a non-working day, it equals the count of the working days before it.
	 */
	private int getWorkingDayOfMonth(int day, int month, int year) {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int wd = 0;
		do {
			if (DateTimeUtils.isWorkingDay(calendar)) {
				wd++;
			}
			if (calendar.get(Calendar.DAY_OF_MONTH) == day) {
				break;
			}
			calendar.roll(Calendar.DAY_OF_MONTH, true);
		} while (true);
		return wd;
	}

	@Override
	public String getPresentationString() {
		// A fixed display label for the monthly kind of interval.
		return "Кратно месяцам";
	}	
	

}
