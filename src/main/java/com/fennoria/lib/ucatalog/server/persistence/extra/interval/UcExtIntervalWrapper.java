/*
 * Gives each kind of schedule a common view over a stored interval. getIntervalWrapper picks the
 * subclass from the repeatable flag and repeat unit. The wrapper forwards the basic dates to the
 * interval it holds, and subclasses supply the last-date and next-date calculation and the display
 * text. serializeToXmlString turns the whole wrapper, including the interval, into XML through
 * JAXB.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.IJaxbManaged;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.xml.JaxbIntervalDateFormatAdapter;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public abstract class UcExtIntervalWrapper 
	implements IJaxbManaged, Serializable {

	/**
	 * Holds the caller's interval object itself, so setters here change that object directly.
	 */
	@XmlTransient
	private UcExtInterval interval;

	/**
	 * Надо, чтобы интервал нельзя было создать напрямую,
	 * используется метод getIntervalWrapper.
	 */
	UcExtIntervalWrapper() {
		
	}

	/**
	 * A null interval throws NullPointerException at the first call. On a repeatable interval, any
	 * unit other than day, week or month raises a system-error UCatalogException. Non-repeatable
	 * intervals ignore the unit.
	 */
	public static UcExtIntervalWrapper getIntervalWrapper(UcExtInterval interval) throws UCatalogException {
    	if(interval.getRepeatable()){
    		if(interval.getRepeatUnit() == Constants.INTERVAL_REPEAT_UNIT_DAY){//день
    			return new UcExtIntervalWrapperDaily(interval);
    		}else if(interval.getRepeatUnit() == Constants.INTERVAL_REPEAT_UNIT_WEEK){//неделя
    			return new UcExtIntervalWrapperWeekly(interval);
    		}else if(interval.getRepeatUnit() == Constants.INTERVAL_REPEAT_UNIT_MONTH){//месяц
    			return new UcExtIntervalWrapperMonthly(interval);
    		}else{
    			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR);
    		}
    	}else{
    		return new UcExtIntervalWrapperNonRepeatable(interval);
    	}
	}
	
	UcExtIntervalWrapper(UcExtInterval interval) throws UCatalogException {
		// Subclass constructors pass through here, so the interval is in place before they read
		// its fields.
		setInterval(interval);		
	}

	@XmlElement
	public UcExtInterval getInterval() {
		return this.interval;
	}

	void setInterval(UcExtInterval interval) {
		this.interval = interval;
	}

	@XmlJavaTypeAdapter(JaxbIntervalDateFormatAdapter.class) 
	public Date getStartDate() {
		return getInterval().getStartDate();
	}
	
	public void setStartDate(Date startDate) {
		getInterval().setStartDate(startDate);
	}

	@XmlJavaTypeAdapter(JaxbIntervalDateFormatAdapter.class) 
	public Date getEndDate() {
		return getInterval().getEndDate();
	}
	
	public void setEndDate(Date endDate) {
		getInterval().setEndDate(endDate);
	}

	@XmlElement
	public boolean getRepeatable() {
		return getInterval().getRepeatable();
	}
	
	@XmlJavaTypeAdapter(JaxbIntervalDateFormatAdapter.class) 
	public Date getLastDate() throws UCatalogException {
		// The subclass calculation runs before every read, also during marshalling. The value then
		// held by the interval is returned.
		calculateLastDate();
		return getInterval().getLastDate();
	}
	
	@XmlJavaTypeAdapter(JaxbIntervalDateFormatAdapter.class) 
	public Date getNextDate() throws UCatalogException {
		calculateNextDate();
		return getInterval().getNextDate();
	}

	@XmlElement
	public boolean isClosed() throws UCatalogException {
		return getInterval().getClosed();
	}

	/**
	 * Сегодняшний день, без привязки к времени суток.
	 */
	@XmlTransient
	Date getToday(){
		// Passed through the same clearHH_MM_SS helper that UcExtInterval applies to its stored
		// dates.
		return DateTimeUtils.clearHH_MM_SS(new Date());
	}

	public abstract void calculateLastDate() throws UCatalogException;
	
	public abstract void calculateNextDate() throws UCatalogException;
	
	public abstract String getPresentationString();
	
    //******************[сериализация в xml строку]******************
	public final String serializeToXmlString(boolean processingInstruction) throws UCatalogException{
        // Any failure while building or marshalling is rethrown as a system-error
        // UCatalogException with the cause attached.
        try{
    		@SuppressWarnings("rawtypes")
			JAXBContext mc = JAXBContext.newInstance(this.getClass());
        	StringWriter sw = new StringWriter();
        	Marshaller m = mc.createMarshaller();
        	m.marshal(this, sw);
			String xmlString = sw.toString();
            //проверяем надо ли processing instruction
        	if(!processingInstruction && (xmlString.indexOf("?>") > -1)){
		 		xmlString = xmlString.substring(xmlString.indexOf("?>")+2);
        	}
    		return xmlString;        	
        }
        catch(Exception ex){
        	//ошибка при получении строки xml, описывающей объект
        	throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, ex);
        }		
	}	
 	//******************[/сериализация в xml строку]******************


}
