/*
 * JPA entity for a SESSIONDATA row that stores a user's SOZSessionData as serialized bytes in the
 * DATA column. The sessionDataDeserialized flag records which copy is current. setData marks the
 * bytes current; getSessionData deserializes them once and marks the object current; getData
 * serializes the object back whenever it is current. Because the mapping is on getters, the
 * provider goes through getData and setData when writing and loading the row.
 */
package com.fennoria.soz.server.persistence;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZSessionData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "SESSIONDATA")
@SuppressWarnings("serial")
public class SessionData implements Serializable {

	private String	id;
	private boolean active;
	private Date	loginDate;
	private Date	logoutDate;
	private Date	lastCheckDate;
	private byte[] data;

	/**
	 * Not mapped; held only in memory and rebuilt from data on first access.
	 */
	private SOZSessionData sessionData;
	/**
	 * True when sessionData rather than data is the current copy; starts false, so a loaded row is
	 * deserialized lazily.
	 */
	private boolean		sessionDataDeserialized;

	@Id
	@Column(name = "SESSIONDATAID")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	
	@Column(name = "ACTIVE")
	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Column(name = "LOGINDATE")
	public Date getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	@Column(name = "LOGOUTDATE")
	public Date getLogoutDate() {
		return logoutDate;
	}

	public void setLogoutDate(Date logoutDate) {
		this.logoutDate = logoutDate;
	}

	@Column(name = "LASTCHECKDATE")
	public Date getLastCheckDate() {
		return lastCheckDate;
	}

	public void setLastCheckDate(Date lastCheckDate) {
		this.lastCheckDate = lastCheckDate;
	}

	@Type(type = "org.hibernate.type.BinaryType")
	@Column(name = "DATA")
	public byte[] getData() throws SOZException {
		// When the object is current, it is serialized back here, and it stays current, so later
		// changes to it are serialized by the next call. A null or empty object stores null in the
		// column.
		if (sessionDataDeserialized)
			if (sessionData == null || sessionData.size() == 0)
				data = null;
			else
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(sessionData);
					oos.close();
					data = baos.toByteArray();
				} catch (Exception exc) {
					throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
				}
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		sessionDataDeserialized = false;
	}

	@Transient	
	public SOZSessionData getSessionData() throws SOZException {
		if (!sessionDataDeserialized) {
			if (data != null)
				try {
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
					// Any read or cast failure is wrapped as ERROR_DATABASE_ACCESS before the flag
					// is set, so the flag stays false and the next call tries again.
					this.sessionData = (SOZSessionData)ois.readObject();
					ois.close();
				} catch (Exception exc) {
					throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
				}
			else
				sessionData = new SOZSessionData();

			sessionDataDeserialized = true;
		}
		return sessionData;
	}

	/**
	 * Marks the given object current without serializing it; bytes are produced only when getData
	 * is next called.
	 */
	public void setSessionData(SOZSessionData sessionData) {
		this.sessionData = sessionData;
		sessionDataDeserialized = true;
	}
}
