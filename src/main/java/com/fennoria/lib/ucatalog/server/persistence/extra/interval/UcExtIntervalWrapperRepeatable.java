/*
 * Base for intervals that repeat, holding the scanning logic that subclasses feed through three
 * methods: calculationPossible, checkDateIsSuitable and rewind. Each subclass keeps its extra
 * settings as an object, while the interval stores them as an XML string.
 * unmarshallAdditionalDefinition reads that string in the subclass constructor.
 * synchronizeAdditionalDefinition must be called after edits so that the interval stores them
 * again. calculateLastDate walks past days up to today, counting matches. calculateNextDate may
 * call it first, then walks forward to the first match on or after today.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class UcExtIntervalWrapperRepeatable extends UcExtIntervalWrapper {

	UcExtIntervalWrapperRepeatable() throws UCatalogException {
		super();
	}
	
	UcExtIntervalWrapperRepeatable(UcExtInterval interval) throws UCatalogException {
		super(interval);
		// Any interval wrapped by a repeatable subclass is marked repeatable. A frequency of 0 is
		// treated as unset and becomes 1, so rewind skips no periods.
		interval.setRepeatable(true);
		if (interval.getFrequency() == 0) {
			interval.setFrequency(1);
		}
	}
	
	@XmlElement
	public int getRepeatAmountPlanned() {
		return getInterval().getRepeatAmountPlanned();
	}

	public void setRepeatAmountPlanned(int repeatAmountPlanned) {
		getInterval().setRepeatAmountPlanned(repeatAmountPlanned);
	}

	@XmlElement
	public int getRepeatUnit() {
		return getInterval().getRepeatUnit();
	}

	/**
	 * Always throws: each subclass constructor fixes the repeat unit, and it cannot be changed
	 * through the wrapper.
	 */
	public void setRepeatUnit(int repeatUnit) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	@XmlElement
	public int getRepeatAmountReal() {
		return getInterval().getRepeatAmountReal();
	}

	@XmlElement
	public int getFrequency() {
		return getInterval().getFrequency();
	}

	public void setFrequency(int frequency) {
		getInterval().setFrequency(frequency);
	}

	/**
	 * Subclass setters change only the settings object, so the interval's XML string stays stale
	 * until this runs. If there are no settings, the stored string is cleared.
	 */
	public void synchronizeAdditionalDefinition() throws UCatalogException {
		if (getAdditionalDefinition() == null) {
			getInterval().setAdditionalDefinition(null);
		} else {
			getInterval().setAdditionalDefinition(serializeAdditionalDefinition(true));
		}
	}
	
	private String serializeAdditionalDefinition(boolean withProcessingInstruction) throws UCatalogException {		
		try {
			JAXBContext context = JAXBContext.newInstance(getAdditionalDefinitionClass());
			Marshaller m = context.createMarshaller();
			StringWriter sw = new StringWriter();	
			m.marshal(getAdditionalDefinition(), sw);
			String result = sw.toString();
			// Without the processing instruction, everything up to and including the first "?>" is
			// dropped. This removes the XML declaration that the marshaller writes at the top.
			if (!withProcessingInstruction && result.indexOf("?>") > -1) {
				result = result.substring(result.indexOf("?>") + 2);
			}
			return result;
		} catch (JAXBException jaxbexc) {
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, jaxbexc);
		}
	}
	
	@Override
	public void calculateLastDate() throws UCatalogException {
		
		if (!calculationPossible()) {
			getInterval().setLastDate(null);
			return;
		}		
		
		// если последняя дата не задана - найти дату с начала отсчета, если задана 
		// то сместить на следующие сутки относительно последней даты
		Date endDate = getToday();
		// The scan stops at the earlier of today and the end date.
		if (getInterval().getEndDate() != null && getInterval().getEndDate().before(endDate)) {
			endDate = getInterval().getEndDate();
		}
		Date lastDate = null;
		GregorianCalendar calendar = new GregorianCalendar();
		// The scan is incremental. When a last date exists, it resumes the day after it and keeps
		// the counted repeats. Otherwise it starts at the start date and resets the count to 0, so
		// a full recount needs the last date cleared first.
		if (getInterval().getLastDate() != null) {
			calendar.setTime(getInterval().getLastDate());
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			lastDate = getInterval().getLastDate();
		} else {
			calendar.setTime(getInterval().getStartDate());
			getInterval().setRepeatAmountReal(0);
		}
		// The bound is exclusive, so a match on the bound itself is not counted here. If nothing
		// matches, lastDate keeps its previous value.
		while (endDate.after(calendar.getTime())) {
			boolean dateIsSuitable = checkDateIsSuitable(calendar);
			if (dateIsSuitable) {
				lastDate = calendar.getTime();
				getInterval().setRepeatAmountReal(getInterval().getRepeatAmountReal() + 1);				
			}
			rewind(calendar);
		}		
		getInterval().setLastDate(lastDate);
	}
	
	@Override
	public void calculateNextDate() throws UCatalogException {
		
		// тут надо расчитать последнюю дату
		if (getInterval().getRepeatAmountPlanned() > 0) {
			// Refreshes repeatAmountReal so that the planned-repeat check below sees the current
			// count. When no limit is planned, this step is skipped.
			calculateLastDate();
		}
		
		// проверяем - надо ли вообще рассчитывать
		if (!calculationPossible()) {
			getInterval().setNextDate(null);
			return;
		}
		
		Date today = getToday();
		// Once the end date has passed, or the planned number of repeats has been reached, there
		// can be no further dates, and the interval is closed.
		if ((getInterval().getEndDate() != null && today.after(getInterval().getEndDate())) ||
				(getInterval().getRepeatAmountPlanned() > 0 && getInterval().getRepeatAmountReal() >= getInterval().getRepeatAmountPlanned())) {
			getInterval().setNextDate(null);
			getInterval().setClosed(true);
			return;
		}
		
		Date endDate = null;
		if (getInterval().getEndDate() != null) {
			endDate = getInterval().getEndDate();
		} else {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(today);
			// Without an end date, the search horizon is today plus the years given in the system
			// property intervalFutureLimit, which defaults to 5.
			calendar.add(Calendar.YEAR, Integer.getInteger("intervalFutureLimit", 5));
			endDate = calendar.getTime();
		}
		
		GregorianCalendar calendar = new GregorianCalendar();
		// The search starts at the last date itself, not the day after. Because days before today
		// are skipped, a last date earlier than today never becomes the next date.
		if (getInterval().getLastDate() != null) {
			calendar.setTime(getInterval().getLastDate());
		} else {
			calendar.setTime(getInterval().getStartDate());
		}
		
		Date nextDate = null;
		do {
			// Running past the horizon leaves no next date but, unlike an expired end date, does
			// not close the interval.
			if (calendar.getTime().after(endDate)) {
				getInterval().setNextDate(null);
				return;
			}
			boolean dateIsSuitable = checkDateIsSuitable(calendar);
			// Days before today are skipped even when they match. So is a day that matches but
			// lies earlier in today's timeline, because both are compared with the time included.
			if (calendar.getTime().before(today) || !dateIsSuitable) {
				rewind(calendar);
				continue;
			}
			nextDate = calendar.getTime();
			break;
		} while (true);
		
		if (nextDate != null && getInterval().getEndDate() != null && nextDate.after(getInterval().getEndDate())) {
			nextDate = null;
			getInterval().setClosed(true);
		}
		getInterval().setNextDate(nextDate);
	}
	
	@XmlElement
	protected abstract Object getAdditionalDefinition();

	@XmlTransient
	protected abstract Class getAdditionalDefinitionClass();

	protected <T> T unmarshallAdditionalDefinition(String additionalDefinition, Class<T> additionalDefinitionClass) throws UCatalogException {
		// A null or empty string means no extra settings.
		if (additionalDefinition == null || "".equals(additionalDefinition)) {
			return null;
		}
		try {
			JAXBContext context = JAXBContext.newInstance(additionalDefinitionClass);
			Unmarshaller m = context.createUnmarshaller();
			// parse without DTDs and external entities
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(additionalDefinition));
			return (T)m.unmarshal(reader);
		} catch (JAXBException jaxbexc) {
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, jaxbexc);
		} catch (XMLStreamException xmlexc) {
			// Stream errors are wrapped as a JAXBException, so both failure paths reach callers as
			// the same system error.
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, new JAXBException(xmlexc));
		}
	}
	
	protected abstract boolean checkDateIsSuitable(Calendar calendar);
	protected abstract boolean calculationPossible();
	protected abstract void rewind(Calendar calendar);
	
}
