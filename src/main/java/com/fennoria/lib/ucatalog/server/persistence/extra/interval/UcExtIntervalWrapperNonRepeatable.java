/*
 * Handles a one-time interval, whose only date is its mandatory end date. Both calculations throw
 * a validation error when the end date is missing. The result depends on where getToday() falls
 * relative to that end date.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ucExtIntervalWrapperNonRepeatable")
public class UcExtIntervalWrapperNonRepeatable extends UcExtIntervalWrapper {

	private static final long serialVersionUID = 1L;
	
	UcExtIntervalWrapperNonRepeatable() throws UCatalogException {
		super();
	}
	
	UcExtIntervalWrapperNonRepeatable(UcExtInterval interval) throws UCatalogException {
		super(interval);
	}
	
	@Override
	public void calculateLastDate() throws UCatalogException {
		if (getInterval().getEndDate() == null) {
			throw new UCatalogException(Constants.ERROR_VALIDATION_MANDATORY, "endDate");
		}
		Date today = getToday();
		// The end date counts as the last date only once today is strictly after it. Until then,
		// no last date is recorded.
		if (today.after(getInterval().getEndDate())) {
			getInterval().setLastDate(getInterval().getEndDate());
		} else {
			getInterval().setLastDate(null);
		}
	}
	
	@Override
	public void calculateNextDate() throws UCatalogException {	
		if (getInterval().getEndDate() == null) {
			throw new UCatalogException(Constants.ERROR_VALIDATION_MANDATORY, "endDate");
		}
		Date today = getToday();
		// Up to and including the end date, the end date is the next occurrence. After it, there
		// is no next date and the interval is marked closed for good.
		if (!today.after(getInterval().getEndDate())) {		
			getInterval().setNextDate(getInterval().getEndDate());
		} else {
			getInterval().setNextDate(null);
			getInterval().setClosed(true);
		}
	}

	@Override
	public String getPresentationString() {
		return "Единовременное";
	}	
	
}
