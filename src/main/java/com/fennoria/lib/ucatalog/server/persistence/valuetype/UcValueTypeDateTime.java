/*
 * JPA entity for a date-time value type in UC_VALUETYPEDATETIME, whose VALUETYPEDATETIMEID column
 * is the primary key shared with the parent's VALUETYPEID. It adds an optional range
 * (DATETIMEFROM, DATETIMETO) and lazily creates date-time UI and DB extensions in the inherited
 * fields. clone copies the range, and toString appends it through dateTimeInputFormat.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="UC_VALUETYPEDATETIME")
@PrimaryKeyJoinColumn(name="VALUETYPEDATETIMEID", referencedColumnName="VALUETYPEID")
public class UcValueTypeDateTime extends UcValueType {

	private static final long serialVersionUID = 1L;
	private Date dateTimeFrom;
	private Date dateTimeTo;
	
	@Column(name="DATETIMEFROM")
	public Date getDateTimeFrom() {
		return dateTimeFrom;
	}
	public void setDateTimeFrom(Date dateTimeFrom) {
		this.dateTimeFrom = dateTimeFrom;
	}
	
	@Column(name="DATETIMETO")
	public Date getDateTimeTo() {
		return dateTimeTo;
	}
	public void setDateTimeTo(Date dateTimeTo) {
		this.dateTimeTo = dateTimeTo;
	}
	
	
	@Transient
	@Override
	public UcValueTypeDateTimeUIExtension getUIExtension() {
		if(uiExtension==null) {
			uiExtension = new UcValueTypeDateTimeUIExtension();
		}
		return (UcValueTypeDateTimeUIExtension) uiExtension;
	}
	
	/**
	 * Built on first call; its select renders the column as DD.MM.YYYY HH24:MI text, or as an
	 * empty string when the column is null.
	 */
	@Transient
	@Override
	public UcValueTypeDBExtension getDBExtension() {
		if(dbExtension==null) {
			dbExtension = new UcValueTypeDateTimeDBExtension();
		}
		return dbExtension;
	}
	
	@Override
    public Object clone() throws CloneNotSupportedException {
		UcValueTypeDateTime newValueType = (UcValueTypeDateTime)super.clone();

		// The copy shares the same Date objects with the original.
		newValueType.setDateTimeFrom(dateTimeFrom);
		newValueType.setDateTimeTo(dateTimeTo);
	        
		return newValueType;
	  }
		
	/**
	 * A null end of the range prints as not specified.
	 */
	@Override
	public String toString() {
		return super.toString() 
				+ ", date time from: " + (dateTimeFrom != null ? DateTimeUtils.dateTimeInputFormat().format(dateTimeFrom) : "not specified")
				+ ", date time to: " + (dateTimeTo != null ? DateTimeUtils.dateTimeInputFormat().format(dateTimeTo) : "not specified");
	}
	
}
