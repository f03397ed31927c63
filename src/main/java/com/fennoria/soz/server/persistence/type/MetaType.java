package com.fennoria.soz.server.persistence.type;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The kind of data a ValueType holds (its id is the meta-type code, e.g. 20 for a text).
 */
@Entity
@Table(name = "METATYPE")
@SuppressWarnings("serial")
public class MetaType implements Serializable {

	private int id;
	private String name;

	@Id
	@Column(name = "METATYPEID")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Column(name = "NAME")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
