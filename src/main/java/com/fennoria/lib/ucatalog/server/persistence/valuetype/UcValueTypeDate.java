/*
 * JPA entity for a date value type in UC_VALUETYPEDATE, whose VALUETYPEDATEID column is the
 * primary key shared with the parent's VALUETYPEID in joined inheritance. It adds an optional date
 * range (DATEFROM, DATETO). It lazily creates date-specific UI and DB extensions in the inherited
 * fields on first request. clone copies the range, and toString appends it.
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
@Table(name="UC_VALUETYPEDATE")
@PrimaryKeyJoinColumn(name="VALUETYPEDATEID", referencedColumnName="VALUETYPEID")
public class UcValueTypeDate extends UcValueType {

	private static final long serialVersionUID = 1L;
	private Date dateFrom;
	private Date dateTo;
	
	@Column(name="DATEFROM")
	public Date getDateFrom() {
		return dateFrom;
	}
	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}
	
	@Column(name="DATETO")
	public Date getDateTo() {
		return dateTo;
	}
	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}
	
	
	/**
	 * Created once and then reused; the cast throws ClassCastException if the inherited field
	 * already holds another extension type.
	 */
	@Transient
	@Override
	public UcValueTypeDateUIExtension getUIExtension() {
		if(uiExtension==null) {
			uiExtension = new UcValueTypeDateUIExtension();
		}
		return (UcValueTypeDateUIExtension) uiExtension;
	}
	
	@Transient
	@Override
	public UcValueTypeDBExtension getDBExtension() {
		if(dbExtension==null) {
			dbExtension = new UcValueTypeDateDBExtension();
		}
		return dbExtension;
	}
	
	/**
	 * The copy receives the same Date objects, so mutating one through either entity changes both.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException {
		UcValueTypeDate newValueType = (UcValueTypeDate)super.clone();

		newValueType.setDateFrom(dateFrom);
		newValueType.setDateTo(dateTo);
	        
		return newValueType;
	  }
		
	@Override
	public String toString() {
		return super.toString() 
				+ ", date from: " + (dateFrom != null ? DateTimeUtils.dateInputFormat().format(dateFrom) : "not specified")
				+ ", date to: " + (dateTo != null ? DateTimeUtils.dateInputFormat().format(dateTo) : "not specified");
	}
	
}
