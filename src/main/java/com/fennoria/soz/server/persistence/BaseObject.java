/*
 * Common JPA base entity mapped to BASEOBJECT with joined inheritance, so each subclass table
 * joins to this one by BASEOBJECTID. Lifecycle callbacks stamp the creation and update dates.
 * Equality and hashing rest only on the id. clone copies the bookkeeping fields into a fresh
 * instance of the runtime subclass.
 */
package com.fennoria.soz.server.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.log4j.Logger;

@SequenceGenerator(name = "seq_baseobject", sequenceName= "seq_baseobject", allocationSize=1)
@Entity
@Table(name = "BASEOBJECT")
@Inheritance(strategy = InheritanceType.JOINED)
@SuppressWarnings("serial")
public class BaseObject implements Serializable, Cloneable {

	/**
	 * Static and protected, so every subclass logs through this one logger under the BaseObject
	 * category.
	 */
	static protected Logger generalLogger = Logger.getLogger(BaseObject.class);

	/**
	 * 1. id - уникальный идентификатор записи. Тип int.
	 */
	private int id;

	/**
	 * 2. Дата создания (занесения) записи (текущая дата). Заполняется
	 * автоматически. Тип date.
	 */
	private Date createDate;

	/**
	 * 3. ИД сессии, создавшей запись. Тип varchar.
	 */
	private String createSessionId;

	/**
	 * 4. Дата последнего изменения записи. Изначально совпадает с Дата
	 * создания (текущая дата). Заполняется автоматически. Тип date.
	 */
	private Date updateDate;

	/**
	 * 5. ИД сессии, изменившей запись. Тип int.
	 */
	private int updateSessionId;

	/**
	 * 6. Порядковый номер объекта. Тип int.
	 */
	private int sequence;

	/**
	 * 7. Статус записи. Тип int.
	 */
	private int state;

	/**
	 * Дата окончания действия записи. Тип date.
	 */
	private Date expireDate;

	/**
	 * The mapping annotations sit on getters, so the provider reads and writes every column
	 * through these accessors rather than the fields.
	 */
	@Id
	@Column(name = "BASEOBJECTID")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Column(name = "CREATEDATE")
	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@Column(name = "CREATESESSIONID")
	public String getCreateSessionId() {
		return createSessionId;
	}

	public void setCreateSessionId(String createSessionId) {
		this.createSessionId = createSessionId;
	}
	
	@Column(name = "UPDATEDATE")
	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Column(name = "UPDATESESSIONID")
	public int getUpdateSessionId() {
		return updateSessionId;
	}

	public void setUpdateSessionId(int updateSessionId) {
		this.updateSessionId = updateSessionId;
	}

	@Column(name = "SEQUENCE")
	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	@Column(name = "STATE")
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Column(name = "EXPIREDATE")
	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * Runs before the first insert and gives both dates the same instant, overwriting any creation
	 * date the caller set beforehand.
	 */
	@PrePersist
	public void preCreate() {
		createDate = new Date();
		updateDate = createDate;
	}

	/**
	 * Runs before an update of a managed record and moves only updateDate, leaving createDate as
	 * stamped at insert.
	 */
	@PreUpdate
	public void preUpdate() {
		updateDate = new Date();
	}

	/**
	 * Equal whenever ids match, regardless of subclass or other fields; for example, two unsaved
	 * objects both still holding id 0 compare equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof BaseObject)
			if (this.id == ((BaseObject) object).getId())
				return true;
		return false;
	}

	/**
	 * Returns the id itself, which keeps hashing consistent with equals.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public Object clone() {
		BaseObject newBaseObject = null;
		try {
			// Needs an accessible no-argument constructor on the runtime class; if creation fails,
			// the error is logged and null is returned.
			newBaseObject = (BaseObject) this.getClass().newInstance();
			// Neither id nor expireDate is copied, so the copy keeps id 0 and a null expireDate.
			newBaseObject.createDate = createDate;
			newBaseObject.createSessionId = createSessionId;
			newBaseObject.updateDate = updateDate;
			newBaseObject.updateSessionId = updateSessionId;
			newBaseObject.sequence = sequence;
			newBaseObject.state = state;
		} catch (Exception exc) {
			generalLogger.error("BaseObject >> clone", exc);
		}

		return newBaseObject;
	}

	public String toString() {
		return "id: " + id + ", state: " + state + ", sequence: " + sequence + ", createDate: " + createDate
				+ ", updateDate: " + updateDate + ", createSessionId: " + createSessionId + ", updateSessionId: "
				+ updateSessionId;
	}
}
