package com.fennoria.soz.server.persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Base entity of the type objects (value types): like BaseObject for values, each subclass keeps
 * its own table joined to BASETYPEOBJECT on the id.
 */
@Entity
@Table(name = "BASETYPEOBJECT")
@Inheritance(strategy = InheritanceType.JOINED)
@SuppressWarnings("serial")
public class BaseTypeObject implements Serializable {

	private int id;

	@Id
	@Column(name = "BASETYPEOBJECTID")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Equality is by id alone, as in BaseObject.
	 */
	@Override
	public boolean equals(Object object) {
		return object instanceof BaseTypeObject && id == ((BaseTypeObject) object).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
