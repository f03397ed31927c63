/*
 * Maps one row of value-type kinds to an entity whose identity is its id alone, so two instances
 * are equal whenever their ids match, whatever their names.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The kind of a value type (10 composition, 20 text, 60 list, 130 array, ... see Constants.METATYPE_*).
 */
@Entity
@Table(name = "UC_METATYPE")
public class UcMetaType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;

	public UcMetaType() {
	}

	public UcMetaType(int id, String name) {
		this.id = id;
		this.name = name;
	}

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

	/**
	 * The name is ignored, and an instance of a subclass with the same id also counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof UcMetaType && ((UcMetaType) obj).id == id;
	}

	@Override
	public int hashCode() {
		// Using the id itself as the hash keeps hashCode consistent with equals; id 0 hashes to 0.
		return id;
	}

	@Override
	public String toString() {
		return id + " (" + name + ")";
	}
}
