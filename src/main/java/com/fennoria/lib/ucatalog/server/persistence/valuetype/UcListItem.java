package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;

/**
 * An item of a list value type (UC_LISTITEM). The items of a type hang on VALUETYPELISTID
 * (UcValueTypeList), the own items of a value on VALUELISTID (UcValueList); both are mapped there.
 * Items order by their index.
 */
@Entity
@Table(name = "UC_LISTITEM")
public class UcListItem implements Comparable<UcListItem>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String id;
	private int index;
	private String name;
	private String note;
	private String description;
	private boolean deleted;
	private String valueFileId;
	private UcValueFile valueFile;
	private boolean visible = true;

	public UcListItem() {
	}

	public UcListItem(String id, int index, String name) {
		this.id = id;
		this.index = index;
		this.name = name;
	}

	@Id
	@Column(name = "LISTITEMID")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "LISTITEMINDEX")
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	@Column(name = "NAME")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "NOTE")
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "DESCRIPTION")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "ISDELETED")
	public boolean getDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The picture/file of the item is a UcValueFile stored on its own; only its id is kept here.
	 */
	@Column(name = "VALUEFILEID")
	public String getValueFileId() {
		return valueFileId;
	}
	public void setValueFileId(String valueFileId) {
		this.valueFileId = valueFileId;
	}

	@Transient
	public UcValueFile getValueFile() {
		return valueFile;
	}
	public void setValueFile(UcValueFile valueFile) {
		this.valueFile = valueFile;
	}

	/**
	 * Screen-only flag: a hidden item stays in the list but is not offered for choice.
	 */
	@Transient
	public boolean getVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Shallow copy with the same id; the value file is shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int compareTo(UcListItem o) {
		return Integer.compare(index, o.index);
	}

	@Override
	public String toString() {
		return "id: " + id + ", index: " + index + ", name: " + name;
	}
}
