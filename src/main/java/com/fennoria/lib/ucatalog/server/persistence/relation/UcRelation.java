/*
 * Persists one link between a parent object id and a child object id, typed by a relation
 * definition id and ordered by a position index, as a JPA entity on UC_RELATION. The persistence
 * provider calls prePersist on first insert to stamp both dates, and preUpdate on each later
 * update to refresh updateDate and bump changeCounter. clone copies only the link content:
 * definition id, both object ids, description and position. equals and hashCode compare that same
 * content rather than the id.
 */
package com.fennoria.lib.ucatalog.server.persistence.relation;

import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * Define concrete relation instance in the domain.
 * It is relationship container between 2 objects.
 */
@Entity
@Table(name = "UC_RELATION")
public class UcRelation implements Cloneable, Serializable {

	/**
	 * Written to only when clone fails, just before the failure is rethrown.
	 */
	private static Logger logger = Logger.getLogger(UcRelation.class);

    /**
     * Key identifier
     */
    private String id;

    /**
     * Parent object of relation
     */
    private String parentObjectId;

    /**
     * Child object of relation
     */
    private String childObjectId;

    /**
     * ID of relation definition
     */
    private int relationDefId;

    /**
     * Position of relation instance in sorted list of relation with the 'relationDefinitionId'.
     */
    private int positionIndex;

    /**
     * Description of relation
     */
    private String description;

    /**
     * Create date
     */
    private Date createDate;

    /**
     * Update date
     */
    private Date updateDate;

    /**
     * Create user ID
     */
    private String createUserId;

    /**
     * Create user full name
     */
    private String createUserName;

    /**
     * Create user designation
     */
    private String createUserDesignation;

    private String updateUserId;

    private String updateUserName;

    private String updateUserDesignation;

    /**
     * Simple object change counter
     */
    private int changeCounter;


	/**
	 * Mapping annotations sit on the getters, so the provider reads and writes state through these
	 * accessors, with RELATIONID as the primary key.
	 */
	@Id
	@Column(name = "RELATIONID")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "OBJECTPARENTID")
	public String getParentObjectId() {
		return parentObjectId;
	}

	public void setParentObjectId(String parentObjectId) {
		this.parentObjectId = parentObjectId;
	}

	@Column(name = "OBJECTCHILDID")
	public String getChildObjectId() {
		return childObjectId;
	}

	public void setChildObjectId(String childObjectId) {
		this.childObjectId = childObjectId;
	}

	@Column(name = "RELATIONDEFID")
	public int getRelationDefId() {
		return relationDefId;
	}

	public void setRelationDefId(int relationDefId) {
		this.relationDefId = relationDefId;
	}

	@Column(name = "POSITIONINDEX")
	public int getPositionIndex() {
		return positionIndex;
	}

	public void setPositionIndex(int positionIndex) {
		this.positionIndex = positionIndex;
	}

	@Column(name = "DESCRIPTION")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "CREATEDATE")
	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@Column(name = "CREATEUSERID")
	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	@Column(name = "CREATEUSERNAME")
	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	@Column(name = "CREATEUSERDESIGNATION")
	public String getCreateUserDesignation() {
		return createUserDesignation;
	}

	public void setCreateUserDesignation(String createUserDesignation) {
		this.createUserDesignation = createUserDesignation;
	}

	@Column(name = "UPDATEDATE")
	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Column(name = "UPDATEUSERID")
	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	@Column(name = "UPDATEUSERNAME")
	public String getUpdateUserName() {
		return updateUserName;
	}

	public void setUpdateUserName(String updateUserName) {
		this.updateUserName = updateUserName;
	}

	@Column(name = "UPDATEUSERDESIGNATION")
	public String getUpdateUserDesignation() {
		return updateUserDesignation;
	}

	public void setUpdateUserDesignation(String updateUserDesignation) {
		this.updateUserDesignation = updateUserDesignation;
	}

	@UcXmlTransientAnnotation
	@Column(name = "CHANGECOUNTER")
	public int getChangeCounter() {
		return changeCounter;
	}

	/**
	 * Protected because preUpdate otherwise maintains the counter.
	 */
	protected void setChangeCounter(int changeCounter) {
		this.changeCounter = changeCounter;
	}

    @PrePersist
    public void prePersist() {
        // Both dates are set on insert, so a new row starts with matching create and update times,
        // apart from the time between the two calls.
        createDate = new Date();
        updateDate = new Date();
    }

    @PreUpdate
    public void preUpdate() {
        updateDate = new Date();
        // Starts from 0 on a fresh instance and goes up by one per update flush.
        changeCounter++;
    }

	@Override
	public Object clone() throws CloneNotSupportedException {
    	UcRelation newRelation = null;
    	try {
			// Reflection creates the runtime subclass, which needs an accessible no-argument
			// constructor. id, audit fields and changeCounter are left unset, so the copy behaves
			// as a new relation.
			newRelation = getClass().newInstance();
			newRelation.setRelationDefId(relationDefId);
			newRelation.setParentObjectId(parentObjectId);
			newRelation.setChildObjectId(childObjectId);
			newRelation.setDescription(description);
			newRelation.setPositionIndex(positionIndex);
		} 
    	catch (Exception exc) {
			logger.error("Error while clone operation", exc);
			// Any reflection failure surfaces as the checked clone exception, carrying only the
			// original message.
			throw new CloneNotSupportedException(exc.getMessage());
		}
		return newRelation;
	}

    /**
     * Compare current with another object
     */
    @Override
    public boolean equals(Object o) {
    	// A null argument also fails instanceof. Subclass instances can compare equal to this
    	// class.
    	if (!((o) instanceof UcRelation)) {
    		return false;
    	}
    	boolean result = true;
		UcRelation otherRelation = (UcRelation) o;
    	// The chain stops at the first differing field: definition, then position, then parent,
    	// then child.
    	if (relationDefId != otherRelation.relationDefId) {
    		result = false;
    	}
    	else if (positionIndex != otherRelation.positionIndex) {
    		result = false;
    	}
    	else if (parentObjectId == null ? otherRelation.parentObjectId != null : !parentObjectId.equals(otherRelation.parentObjectId)) {
    		result = false;
    	}
    	else if (childObjectId == null ? otherRelation.childObjectId != null : !childObjectId.equals(otherRelation.childObjectId)) {
    		result = false;
    	}
    	if (result) {
    		// When both descriptions are non-null they must match exactly. When either is null,
    		// the other must be null or empty. For example, null against "" is equal, but null
    		// against "x" is not.
    		if (getDescription() != null && otherRelation.getDescription() != null) {
    			result = getDescription().equals(otherRelation.getDescription());
    		}
    		else if (getDescription() != null && !"".equals(getDescription())
    				|| otherRelation.getDescription() != null && !"".equals(otherRelation.getDescription())) {
    			return false;
    		}
    	}
    	return result;
    }

    @Override
    public int hashCode() {
    	// Description is left out, so equal relations, which always agree on these four fields,
    	// share a hash. For example, relationDefId 2, positionIndex 5 and both ids null gives
    	// (2·31+5)·31·31 = 64387.
    	int result = relationDefId;
    	result = 31 * result + positionIndex;
    	result = 31 * result + (parentObjectId != null ? parentObjectId.hashCode() : 0);
    	result = 31 * result + (childObjectId != null ? childObjectId.hashCode() : 0);
    	return result;
    }

    @Override
    public String toString() {
    	// Lists only the id and the link content; audit fields and the counter are omitted.
    	return new StringBuilder()
    			.append("id: ").append(id)
    			.append(", parentObjectId: ").append(parentObjectId)
    			.append(", childObjectId: ").append(childObjectId)
    			.append(", relationDefId: ").append(relationDefId)
    			.append(", positionIndex: ").append(positionIndex)
    			.append(", description: ").append(description)
    			.toString();
    }

}
