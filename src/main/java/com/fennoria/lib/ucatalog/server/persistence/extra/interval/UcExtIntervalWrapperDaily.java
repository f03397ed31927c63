/*
 * Daily schedule for a repeating interval. It steps forward by the interval's frequency in days
 * and, when the only-working-days option is on, rejects non-working dates. The option lives in an
 * IntervalAdditionalDefinitionDaily object. That object is read from the interval's
 * additional-definition string at construction, or created when the option is first set.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ucExtIntervalWrapperDaily")
public class UcExtIntervalWrapperDaily extends UcExtIntervalWrapperRepeatable {

	private static final long serialVersionUID = 1L;

	//******************[дополнительные параметры]******************
	@XmlElement
	private IntervalAdditionalDefinitionDaily additionalDefinition;
	//******************[/дополнительные параметры]******************
	
	UcExtIntervalWrapperDaily() throws UCatalogException{		
	}


	UcExtIntervalWrapperDaily(UcExtInterval interval) throws UCatalogException {
		super(interval);
		// A unit of 0 is filled in as the day constant, so a daily wrapper built directly on a
		// fresh interval marks that interval as daily.
		if(interval.getRepeatUnit() == 0)
			interval.setRepeatUnit(Constants.INTERVAL_REPEAT_UNIT_DAY);//1-day, 2-week, 3-month
		//десериализация дополнительных параметров
		this.additionalDefinition = 
			unmarshallAdditionalDefinition(interval.getAdditionalDefinition(), 
										   IntervalAdditionalDefinitionDaily.class);
	}
	
	//******************[методы для дополнительных параметров]******************	
	//only working days
	public boolean getOnlyWorkingDays(){
		// With no options object the flag reads as false, and reading never creates the object.
		return (this.additionalDefinition != null) &&
			   this.additionalDefinition.isOnlyWorkingDays();
	}

	public void setOnlyWorkingDays(boolean value){
		getNotNullAdditionalDefinition().setOnlyWorkingDays(value);
	}
	//******************[/методы для дополнительных параметров]******************
	
	/**
	 * Для ежедневных интервалов требуемая дата всегда может быть найдена.
	 */
	@Override
	protected boolean calculationPossible(){
		return true;
	}
	
	@Override
	protected boolean checkDateIsSuitable(Calendar dateCalendar){
		// Example: with the flag on, a date for which DateTimeUtils.isWorkingDay is false gives
		// false. With the flag off, or no options object, every date passes.
		boolean result = true;
		//проверка флага "только рабочие дни" 
		if((this.additionalDefinition != null) &&
		   this.additionalDefinition.isOnlyWorkingDays() &&
		   !DateTimeUtils.isWorkingDay(dateCalendar))
			result = false;
		return result;
	}

	/**
	 * Example: frequency 3 moves the 10th of a month to the 13th; Calendar rolls month and year
	 * over, so the 30th of a 30-day month moves to the 3rd of the next.
	 */
	@Override
	protected void rewind(Calendar calendar){
		//прыжок на заданное количество дней
		calendar.add(Calendar.DAY_OF_YEAR, getInterval().getFrequency());
	}

	@Override
	protected Object getAdditionalDefinition(){
		return this.additionalDefinition;
	}
	
	@Override
	protected Class getAdditionalDefinitionClass(){
		return IntervalAdditionalDefinitionDaily.class;
	}

	@Override
	public String getPresentationString(){
		return "Кратно дням";
	}
	
	/**
	 * Creates the options object lazily so that setting the flag always has an object to write to;
	 * getAdditionalDefinition then returns that same instance.
	 */
	private IntervalAdditionalDefinitionDaily getNotNullAdditionalDefinition(){
		if(this.additionalDefinition == null)
			this.additionalDefinition = new IntervalAdditionalDefinitionDaily();
		return this.additionalDefinition;
	}


}
