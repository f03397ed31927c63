/*
 * Maps a named group of allowed file types for one domain. The annotations sit on the getters, so
 * the persistence provider reads and writes the entity through them. Members are linked through
 * the join table by pairs of ids and load eagerly with the group, so fileTypes is already filled
 * when the group is used outside the session.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A named set of file types allowed for a file value type, per domain (UC_FILETYPEGROUP; members
 * in UC_FILETYPEGROUPFILETYPE). Id 0 means "not stored yet".
 */
@Entity
@Table(name = "UC_FILETYPEGROUP")
public class UcFileTypeGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	/**
	 * A plain int column rather than a mapped relation; 0 when unset.
	 */
	private int domainId;
	private Set<UcFileType> fileTypes;

	@Id
	@Column(name = "FILETYPEGROUPID")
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

	@Column(name = "DOMAINID")
	public int getDomainId() {
		return domainId;
	}
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "UC_FILETYPEGROUPFILETYPE", joinColumns = @JoinColumn(name = "FILETYPEGROUPID"),
			inverseJoinColumns = @JoinColumn(name = "FILETYPEID"))
	public Set<UcFileType> getFileTypes() {
		return fileTypes;
	}
	public void setFileTypes(Set<UcFileType> fileTypes) {
		this.fileTypes = fileTypes;
	}

	@Override
	public String toString() {
		// Also prints each member file type through its own toString, so the text grows with the
		// size of the group.
		return "id: " + id + ", name: " + name + ", domain id: " + domainId + ", file types: " + fileTypes;
	}
}
