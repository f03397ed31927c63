package com.fennoria.lib.ucatalog.server.persistence.relation;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Defines relation in the domain. A relation connects 2 classes and has
 * a relation type.
 *
 */
@Entity
@Table(name = "UC_RELATIONDEF")
public class UcRelationDef implements Serializable {

    /**
     * Key identifier
     */
    private int id;

    /**
     * Parent class of relation
     */
    private String parentClassId;

    /**
     * Child class of relation
     */
    private String childClassId;

    /**
     * Relation type
     */
    private int relationTypeId;
    
    /**
     * Domain which definition belongs to
     */
    private int domainId;

    /**
     * Name of the relation definition
     */
    private String name;

	
	/**
	 * Mapped through the getters. Its int key is the value UcRelation stores in its own
	 * RELATIONDEFID column as relationDefId.
	 */
	@Id
	@Column(name = "RELATIONDEFID")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Class IDs are strings, while this definition's own key and its type and domain IDs are ints.
	 */
	@Column(name = "CLASSPARENTID")
	public String getParentClassId() {
		return parentClassId;
	}

	public void setParentClassId(String parentClassId) {
		this.parentClassId = parentClassId;
	}

	@Column(name = "CLASSCHILDID")
	public String getChildClassId() {
		return childClassId;
	}

	public void setChildClassId(String childClassId) {
		this.childClassId = childClassId;
	}

	@Column(name = "RELATIONTYPEID")
	public int getRelationTypeId() {
		return relationTypeId;
	}

	public void setRelationTypeId(int relationTypeId) {
		this.relationTypeId = relationTypeId;
	}

	@Column(name = "NAME")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Identifies the owning domain by its int ID.
	 */
	@Column(name = "DOMAINID")
	public int getDomainId() {
		return domainId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	
}
