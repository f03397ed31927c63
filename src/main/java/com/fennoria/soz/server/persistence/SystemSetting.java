/*
 * JPA entity for one row of SOZ_SETTINGS, keyed by the setting name. The value and the two audit
 * fields are plain columns that callers set, since nothing here fills them.
 */
package com.fennoria.soz.server.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A system setting: name and value, with who changed it last and when.
 */
@Entity
@Table(name = "SOZ_SETTINGS")
@SuppressWarnings("serial")
public class SystemSetting implements Serializable {

	private String name;
	private String value;
	private String updateUserName;
	private Date updateDate;

	/**
	 * No-argument constructor that JPA uses to build the rows it loads.
	 */
	public SystemSetting() {
	}

	/**
	 * Leaves updateUserName and updateDate null, so callers must set them separately.
	 */
	public SystemSetting(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * The name is the primary key, so a second setting with the same name is the same row.
	 */
	@Id
	@Column(name = "NAME")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "VALUE")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Column(name = "UPDATEUSERNAME")
	public String getUpdateUserName() {
		return updateUserName;
	}

	public void setUpdateUserName(String updateUserName) {
		this.updateUserName = updateUserName;
	}

	/**
	 * Stored as a full timestamp, so the time of day is kept along with the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "UPDATEDATE")
	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
}
