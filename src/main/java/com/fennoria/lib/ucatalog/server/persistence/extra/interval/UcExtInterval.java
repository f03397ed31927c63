/*
 * Stores one time interval, either a one-off span or a repeating schedule, as a JPA entity on
 * table UC_EXT_INTERVAL and as a JAXB root element. Both mappings come from the annotated getters,
 * since every field is marked XmlTransient and the Id sits on getId. prePersist runs before the
 * first insert to fill and normalise dates and audit fields. preUpdate carries no JPA annotation,
 * so other code must call it before saving changes. equals, hashCode and clone work only on the
 * defining schedule values, not on id, computed dates or audit data.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.xml.JaxbDateTimeFormatAdapter;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.log4j.Logger;

/**
 * Класс для хранения промежутка времени.
 */
@XmlRootElement()
@Entity
@Table(name="UC_EXT_INTERVAL")
public class UcExtInterval 
	implements Serializable, Cloneable {

	private static Logger logger= Logger.getLogger(UcExtInterval.class);
	
	private static final long serialVersionUID = 1L;

	//аттрибуты явно задаваемые
	@XmlTransient
	private String id;
	@XmlTransient
	private Date startDate;
	@XmlTransient
	private Date endDate;
	@XmlTransient
	private boolean repeatable;
	/**
	 * Compared with the day, week and month constants in Constants when a wrapper is chosen for a
	 * repeatable interval; zero is accepted here.
	 */
	@XmlTransient
	private int repeatUnit;
	/**
	 * Part of equality and hashing, and copied by clone, unlike repeatAmountReal.
	 */
	@XmlTransient
	private int repeatAmountPlanned;

	//признак "объект отделен от управления"
	@XmlTransient
	private boolean standalone;
	
	//аттрибуты высчитываемые/управляемые и хранимые
	@XmlTransient
	private int repeatAmountReal;
	/**
	 * Starts at 1, so a new interval steps one unit at a time. The daily wrapper adds this many
	 * days per step, so 2 means every second day.
	 */
	@XmlTransient
	private int frequency = 1;
	@XmlTransient
	private Date lastDate;	
	@XmlTransient
	private Date nextDate;
	/**
	 * Kept as a string that the daily wrapper reads into its own options object. equals treats
	 * null and an empty string as the same value.
	 */
	@XmlTransient
	private String additionalDefinition;
	/**
	 * Neither compared by equals nor copied by clone, so a clone always starts open.
	 */
	@XmlTransient
	private boolean closed;
	
	//***********аудит***********
	@XmlTransient
	private Date createDate;
	@XmlTransient
	private Date updateDate;
	@XmlTransient
	private String createUserId;
	@XmlTransient
	private String createUserName;
	@XmlTransient
	private String createUserDesignation;
	@XmlTransient
	private String updateUserId;
	@XmlTransient
	private String updateUserName;
	@XmlTransient
	private String updateUserDesignation;
	/**
	 * Raised by one on each preUpdate call; the setter is protected, so it is not set from outside
	 * the package and subclasses.
	 */
	@XmlTransient
	private int changeCounter;


	/**
	 * Placing Id and Column on getters puts JPA in property access, so rows are loaded and saved
	 * through these getters and setters, not the fields.
	 */
	@XmlAttribute
	@Id
	@Column(name="INTERVALID")
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	@XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class) 
	@Column(name="STARTDATE")
	public Date getStartDate() {
		return this.startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class) 
	@Column(name="ENDDATE")
	public Date getEndDate() {
		return this.endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * When false, validateDates demands an end date and getIntervalWrapper picks the non-repeating
	 * wrapper.
	 */
	@XmlAttribute
	@Column(name="REPEATABLE")
	public boolean getRepeatable() {
		return this.repeatable;
	}
	
	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	@XmlAttribute
	@Column(name="REPEATUNIT")
	public int getRepeatUnit() {
		return this.repeatUnit;
	}
	
	public void setRepeatUnit(int repeatUnit) {
		this.repeatUnit = repeatUnit;
	}

	@XmlAttribute
	@Column(name="REPEATAMOUNTPLANNED")
	public int getRepeatAmountPlanned() {
		return this.repeatAmountPlanned;
	}
	
	public void setRepeatAmountPlanned(int repeatAmountPlanned) {
		this.repeatAmountPlanned = repeatAmountPlanned;
	}

	@XmlAttribute
	@Column(name="REPEATAMOUNTREAL")
	public int getRepeatAmountReal() {
		return this.repeatAmountReal;
	}
	
	public void setRepeatAmountReal(int repeatAmountReal) {
		this.repeatAmountReal = repeatAmountReal;
	}

	@XmlAttribute
	@Column(name="FREQUENCY")
	public int getFrequency() {
		return this.frequency;
	}
	
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	@XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class) 
	@Column(name="LASTDATE")
	public Date getLastDate() {
		return this.lastDate;
	}
	
	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	@XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class) 
	@Column(name="NEXTDATE")
	public Date getNextDate() {
		return this.nextDate;
	}
	
	public void setNextDate(Date nextDate) {
		this.nextDate = nextDate;
	}

	@XmlElement
	@Column(name="ADDITIONALDEFINITION")
	public String getAdditionalDefinition() {
		return this.additionalDefinition;
	}
	
	public void setAdditionalDefinition(String additionalDefinition) {
		this.additionalDefinition = additionalDefinition;
	}

	@XmlAttribute
	@Column(name="CLOSED")
	public boolean getClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@XmlAttribute
	@Column(name="STANDALONE")
	public boolean getStandalone() {
		return standalone;
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}
	
	//***********аудит***********
	@XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class) 
	@UcXmlTransientAnnotation
	@Column(name="CREATEDATE")	
	public Date getCreateDate() {
		return this.createDate;
	}
	
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@UcXmlTransientAnnotation
	@Column(name="CREATEUSERID")	
	public String getCreateUserId() {
		return this.createUserId;
	}
	
	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	@UcXmlTransientAnnotation
	@Column(name="CREATEUSERNAME")	
	public String getCreateUserName() {
		return this.createUserName;
	}
	
	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	@UcXmlTransientAnnotation
	@Column(name="CREATEUSERDESIGNATION")	
	public String getCreateUserDesignation() {
		return this.createUserDesignation;
	}
	
	public void setCreateUserDesignation(String createUserDesignation) {
		this.createUserDesignation = createUserDesignation;
	}

	@XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class) 
	@UcXmlTransientAnnotation
	@Column(name="UPDATEDATE")	
	public Date getUpdateDate() {
		return this.updateDate;
	}
	
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@UcXmlTransientAnnotation
	@Column(name="UPDATEUSERID")	
	public String getUpdateUserId() {
		return this.updateUserId;
	}
	
	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	@UcXmlTransientAnnotation
	@Column(name="UPDATEUSERNAME")	
	public String getUpdateUserName() {
		return this.updateUserName;
	}
	
	public void setUpdateUserName(String updateUserName) {
		this.updateUserName = updateUserName;
	}

	@UcXmlTransientAnnotation
	@Column(name="UPDATEUSERDESIGNATION")	
	public String getUpdateUserDesignation() {
		return this.updateUserDesignation;
	}
	
	public void setUpdateUserDesignation(String updateUserDesignation) {
		this.updateUserDesignation = updateUserDesignation;
	}

	@UcXmlTransientAnnotation
	@Column(name="CHANGECOUNTER")	
	public int getChangeCounter() {
		return this.changeCounter;
	}
	
	protected void setChangeCounter(int changeCounter) {
		this.changeCounter = changeCounter;
	}


    /**
     * A missing start date becomes today. Both dates pass through DateTimeUtils.clearHH_MM_SS
     * before validation, so the checks compare the normalised values.
     */
    @PrePersist
    public void prePersist() throws UCatalogException
    {
		if(startDate == null)
			this.startDate = DateTimeUtils.clearHH_MM_SS(new Date());
		else
			this.startDate = DateTimeUtils.clearHH_MM_SS(startDate);
		// An absent end date stays null, which validateDates accepts only for repeatable
		// intervals.
		if(endDate != null){
			this.endDate = DateTimeUtils.clearHH_MM_SS(endDate);
		}
		// A failed check throws UCatalogException, so the audit dates below are never set and the
		// insert does not go ahead.
		validateDates();
		// Two separate new Date() calls, so createDate and updateDate may differ by a few
		// milliseconds.
		this.createDate = new Date();
		this.updateDate = new Date();
    }

	/**
	 * Checks first and normalises afterwards, the reverse of prePersist, and does not default a
	 * null start date. A null start therefore fails here with the mandatory-field error.
	 */
	public void preUpdate() throws UCatalogException
    {
		validateDates();
		// Validation has just proved startDate non-null, so this call always receives a date.
		this.startDate = DateTimeUtils.clearHH_MM_SS(this.startDate);
		if(this.endDate != null){
			this.endDate = DateTimeUtils.clearHH_MM_SS(this.endDate);
		}
		this.updateDate = new Date();
		// Example: an interval updated three times after its insert holds changeCounter 3.
		this.changeCounter++;
    }

	
	/**
	 * Проверка дат интервала: 
	 * - обязательно задание стартовой даты; 
	 * - обязательно задание конечной даты для не повторяемых интервалов; 
	 * - дата окончания не должна предшествовать дате начала.
	 */
	private void validateDates() throws UCatalogException {
		// Checks run in this order and only the first failure is thrown: missing start, then
		// missing end on a non-repeatable interval, then start after end. Equal start and end
		// dates pass because after() is strict.
		if(this.startDate == null)
			throw new UCatalogException(Constants.ERROR_VALIDATION_MANDATORY, "startDate");//дата начала периода не задана
		if(!this.repeatable &&
		   this.endDate == null)
			throw new UCatalogException(Constants.ERROR_VALIDATION_MANDATORY, "endDate");//дата окончания периода не задана
		if((this.startDate != null) &&
		   (this.endDate != null) &&
		   this.startDate.after(this.endDate))
			throw new UCatalogException(Constants.ERROR_VALIDATION_FIELD_PAIR, "startDate,endDate");//дата окончания предшествует дате начала			
	}
	
	
	/**
	 * Реализация отношения эквивалентности для сравнения интервалов.
	 */
	@Override
	public boolean equals(Object interval){
		// Also returns false for null, since instanceof is false for null; a subclass instance can
		// still equal a plain one.
		if(!(interval instanceof UcExtInterval))
			return false;
		UcExtInterval castedInterval = (UcExtInterval)interval;
		// Each date matches when both sides are null or both are equal. Only seven schedule values
		// count, so two rows with different ids, computed dates or audit data but the same
		// schedule are equal. For additionalDefinition, null and empty string match each other.
		return (((this.startDate != null) && 
				 (castedInterval.getStartDate() != null) &&
				 this.startDate.equals(castedInterval.getStartDate())
				 ) ||
				(this.startDate == null) &&
				(castedInterval.getStartDate() == null)
				)
				&&
				(((this.endDate != null) &&
				  (castedInterval.getEndDate() != null) &&
				  this.endDate.equals(castedInterval.getEndDate())					 
				 ) ||
				(this.endDate == null) &&
				(castedInterval.getEndDate() == null)
				)
				&&
				(this.repeatable == castedInterval.getRepeatable()) &&
				(this.repeatUnit == castedInterval.getRepeatUnit()) &&
				(this.repeatAmountPlanned == castedInterval.getRepeatAmountPlanned()) &&
				(this.frequency == castedInterval.getFrequency()) &&
				(((this.additionalDefinition != null) &&
				  (castedInterval.getAdditionalDefinition() != null) &&
				  this.additionalDefinition.equals(castedInterval.getAdditionalDefinition())
				  ) ||
				  ((this.additionalDefinition == null) || "".equals(this.additionalDefinition)) &&
				  ((castedInterval.getAdditionalDefinition() == null) || 
				   "".equals(castedInterval.getAdditionalDefinition()))
				  ) 
		;
	}
	
	@Override
	public int hashCode(){
		// Uses the same seven values as equals, combined by multiplying by 31 at each step;
		// repeatable adds 1 when true and 0 when false.
		int result = (this.startDate == null) ? 0 : this.startDate.hashCode();
		result = 31 * result + ((this.endDate == null) ? 0 : this.endDate.hashCode());
		result = 31 * result + (this.repeatable ? 1 : 0);
		result = 31 * result + this.repeatUnit;
		result = 31 * result + this.repeatAmountPlanned;
		result = 31 * result + this.frequency;
		result = 31 * result + ((this.additionalDefinition == null) ? 0 : this.additionalDefinition.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		// Includes id and the computed values but leaves out the audit fields.
		return 	"id: " + this.id + 
				", start date: " + this.startDate + 
				", end date: " + this.endDate + 
				", repeatable: " + this.repeatable + 
				", repeat unit: " + this.repeatUnit + 
				", repeat amount planned: " + this.repeatAmountPlanned + 
				", repeat amount real: " + this.repeatAmountReal + 
				", frequency: " + this.frequency + 
				", last date: " + this.lastDate + 
				", next date: " + this.nextDate + 
				", closed: " + this.closed + 
				", standalone: " + this.standalone + 
				", additional definition: " + this.additionalDefinition;
	}
	
	/**
	 * Метод для копирования НЕ ВСЕХ полей класса в новый экземпляр;
	 * полнота копирования основываться на предполагаемом использовании
	 * копии.
	 */
	@Override
	public Object clone(){
		// Builds a new object through the setters instead of Object.clone. id, lastDate, nextDate,
		// repeatAmountReal, closed and the audit fields stay at their defaults, so changeCounter
		// is 0 and frequency is the copied value. The Date and String references are handed over
		// as they are, so both objects point at the same Date instances.
		UcExtInterval clonedInterval = new UcExtInterval();
		clonedInterval.setStartDate(this.getStartDate());
		clonedInterval.setEndDate(this.getEndDate());
		clonedInterval.setRepeatable(this.getRepeatable());
		clonedInterval.setRepeatUnit(this.getRepeatUnit());
		clonedInterval.setRepeatAmountPlanned(this.getRepeatAmountPlanned());
		clonedInterval.setFrequency(this.getFrequency());
		clonedInterval.setAdditionalDefinition(this.getAdditionalDefinition());
		// standalone is copied even though equals ignores it.
		clonedInterval.setStandalone(this.getStandalone());
		return clonedInterval;
	}


}
