/*
 * Reads and writes parent–child relation records and their definitions through a JPA
 * EntityManager. Query results are detached before they are returned, so edits a caller makes to
 * them are not flushed. Lookups filter by definition id, parent id or child id and, where the
 * query is ordered, sort by position index and then by id. The batch lookups group rows into maps
 * keyed by object id, following the order of the caller's id list. Saving stamps user details from
 * the UcSession, merges rows that already exist and takes ids for new rows from a SequenceManager,
 * which is rebuilt whenever the entity manager changes.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelation;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelationDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class RelationManager implements IRelationManager {

    private Session hibernateSession;

    /**
     * All queries run through this manager. getSequenceManager also compares it with the sequence
     * manager's own to decide whether the cached sequence manager is stale.
     */
    private EntityManager entityManager;
    
    /**
     * Created lazily by getSequenceManager. Read it only through that method, because the held
     * instance may be bound to an earlier entity manager.
     */
    private ISequenceManager sequenceManager;

    private static Logger generalLogger = Logger.getLogger(RelationManager.class);

    /**
     * Stores the session in both fields. The assignment to entityManager compiles because a
     * Hibernate Session is itself an EntityManager, so queries run the same way for either
     * constructor.
     */
    public RelationManager(Session hibernateSession) {
        this.hibernateSession = hibernateSession;
        this.entityManager = hibernateSession;
    }
    
    /**
     * With this constructor hibernateSession stays null and only entityManager is used.
     */
    public RelationManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
    /**
     * Returns every relation of one definition, ordered by position index with id breaking ties.
     * For example, positions 2, 0, 2 held by ids 9, 5, 4 come back as ids 5, 4, 9.
     */
    public List<UcRelation> getRelations(int relationDefId) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelations --> relationDefId: " + relationDefId);

        Query query = entityManager.createQuery(
        "select r from UcRelation r where r.relationDefId = :relationDefId order by r.positionIndex, r.id");
        query.setParameter("relationDefId", relationDefId);
        List<UcRelation> relations = query.getResultList();
        if (relations != null) {
            for (UcRelation relation : relations) {
                // Detaching each row stops the caller's later edits from being written at flush.
                // To persist changes the object goes back through saveRelation, and deleteRelation
                // merges it before removing it.
                entityManager.detach(relation);
            }
        }
        return relations;
    }
    
    /**
     * Looks up by primary key and returns null when no definition has that id; otherwise the
     * instance is returned detached.
     */
    public UcRelationDef getRelationDef(int relationDefId) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelationDef --> id: " + relationDefId);

        UcRelationDef relationDef = entityManager.find(UcRelationDef.class, relationDefId);
        if (relationDef != null) {
            entityManager.detach(relationDef);
        }
        return relationDef;
    }
    
    /**
     * Resolves the name within a domain in two steps: the query fetches only the id, then
     * getRelationDef(int) loads and detaches the entity.
     */
    public UcRelationDef getRelationDef(int domainId, String relationDefName) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelationDef --> domain id: " + domainId + ", relation def name: " + relationDefName);

        Query query = entityManager.createQuery(
        "select rd.id from UcRelationDef rd where rd.domainId = :domainId and rd.name = :name");
        query.setParameter("domainId", domainId);
        query.setParameter("name", relationDefName);
        UcRelationDef relationDef = null;
        try {
            // No match is caught and yields null. More than one match makes getSingleResult throw
            // NonUniqueResultException, which is not caught here.
            int relationDefId = (Integer)query.getSingleResult();
            relationDef = getRelationDef(relationDefId);
        } catch (NoResultException nrexc) {}
        return relationDef;
    }
    
    public List<UcRelation> getRelationsByParent(int relationDefId, String parentObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelationsByParent --> relationDefId: " + relationDefId + ", parentObjectId: " + parentObjectId);

        Query query = entityManager.createQuery(
        "select r from UcRelation r where r.relationDefId = :relationDefId and r.parentObjectId = :parentObjectId order by r.positionIndex, r.id");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("parentObjectId", parentObjectId);
        List<UcRelation> relations = query.getResultList();
        if (relations != null) {
            for (UcRelation relation : relations) {
                entityManager.detach(relation);
            }
        }
        return relations;
    }

    /**
     * Gives the highest position index among one parent's relations of one definition. For
     * example, indexes 0, 3 and 5 give 5.
     */
    public int getMaximumPositionIndex(int relationDefId, String parentObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getMaximumPositionIndex --> relationDefId: " + relationDefId + ", parentObjectId: " + parentObjectId);

        int maximumPositionIndex;
        Query query = entityManager.createQuery(
            "select max(r.positionIndex) from UcRelation r where r.relationDefId = :relationDefId and r.parentObjectId = :parentObjectId");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("parentObjectId", parentObjectId);
        try {
            // max over no rows yields a null value, and the null check turns that into 0. The
            // NoResultException branch also maps to 0.
            maximumPositionIndex = query.getSingleResult() != null ? (Integer)query.getSingleResult() : 0;
        } catch (NoResultException nrexc) {
            maximumPositionIndex = 0;
        }
        return maximumPositionIndex;
    }

    /**
     * Loads every relation of every definition, unordered, and detaches them all.
     */
    public List<UcRelation> getAllRelations() throws UCatalogException {

        generalLogger.info("RelationManager >> getAllRelations");
        Query query = entityManager.createQuery("select r from UcRelation r");
        List<UcRelation> relations = query.getResultList();
        if (relations != null) {
            for (UcRelation relation : relations) {
                entityManager.detach(relation);
            }
        }
        return relations;
    }

    /**
     * Orders like the other parent lookups but spans all definitions. These results are not
     * detached, so they stay managed by the entity manager and changes to them can be flushed.
     */
    public List<UcRelation> getAllRelationsByParent(String parentObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getAllRelationsByParent --> parentObjectId: " + parentObjectId);
        Query query = entityManager.createQuery(
        "select r from UcRelation r where r.parentObjectId = :parentObjectId order by r.positionIndex, r.id");
        query.setParameter("parentObjectId", parentObjectId);
        return query.getResultList();
    }

    public int getCountAllRelationsByParent(String parentObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getCountAllRelationsByParent --> parentObjectId: " + parentObjectId);
        Query query = entityManager.createQuery(
            "select count(r) from UcRelation r where r.parentObjectId = :parentObjectId");
        query.setParameter("parentObjectId", parentObjectId);
        // A JPQL count returns a Long, which is narrowed here to int.
        return ((Long)query.getSingleResult()).intValue();
    }

    public int getCountRelationsByParent(int relationDefId, String parentObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getCountRelationsByParent --> relationDefId: " + relationDefId + ", parentObjectId: " + parentObjectId);
        Query query = entityManager.createQuery(
            "select count(r) from UcRelation r where r.relationDefId = :relationDefId and r.parentObjectId = :parentObjectId");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("parentObjectId", parentObjectId);
        return ((Long)query.getSingleResult()).intValue();
    }
    
    /**
     * Child-side counterpart of getRelationsByParent, with the same ordering and detaching.
     */
    public List<UcRelation> getRelationsByChild(int relationDefId, String childObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelationsByChild --> relationDefId: " + relationDefId + ", childObjectId: " + childObjectId);
        Query query = entityManager.createQuery(
        "select r from UcRelation r where r.relationDefId = :relationDefId and r.childObjectId = :childObjectId order by r.positionIndex, r.id");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("childObjectId", childObjectId);
        List<UcRelation> relations = query.getResultList();
        if (relations != null) {
            for (UcRelation relation : relations) {
                entityManager.detach(relation);
            }
        }
        return relations;
    }
    
    /**
     * Spans all definitions for one child, ordered by position index then id, and detached.
     */
    public List<UcRelation> getAllRelationsByChild(String childObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelationsByChild --> childObjectId: " + childObjectId);
        Query query = entityManager.createQuery(
        "select r from UcRelation r where r.childObjectId = :childObjectId order by r.positionIndex, r.id");
        query.setParameter("childObjectId", childObjectId);
        List<UcRelation> relations = query.getResultList();
        if (relations != null) {
            for (UcRelation relation : relations) {
                entityManager.detach(relation);
            }
        }
        return relations;
    }
    
    /**
     * Batch form of getRelationsByChild: one IN query, with rows grouped by child id and then
     * reordered to follow childObjectIds. Ids with no relations get no key, and an empty result
     * gives an empty map. Lists inside the map are in the order the query returned them, since
     * this query has no order by. Example: ids [B, A, C] with rows for A and B yields keys B then
     * A.
     */
    public Map<String, List<UcRelation>> getRelationsByChilds(int relationDefId, List<String> childObjectIds) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelationsByChilds --> relationDefId: " + relationDefId + ", childObjectIds: " + childObjectIds);

        Map<String, List<UcRelation>> result = null;
        Query query = entityManager.createQuery(
        "select r from UcRelation r where r.relationDefId = :relationDefId and r.childObjectId in (:childObjectIds)");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("childObjectIds", childObjectIds);
        List<UcRelation> relations = query.getResultList();
        if (relations != null && !relations.isEmpty()) {
            Map<String, List<UcRelation>> queryResult = new HashMap<>();
            for (UcRelation relation : relations) {
                entityManager.detach(relation);
                // Groups rows in a HashMap first, creating a child's list the first time that
                // child appears.
                List<UcRelation> childObjectRelations = queryResult.get(relation.getChildObjectId());
                if (childObjectRelations == null) {
                    childObjectRelations = new ArrayList<UcRelation>();
                    queryResult.put(relation.getChildObjectId(), childObjectRelations);
                }
                childObjectRelations.add(relation);
            }
            // Copying through the input list into a LinkedHashMap restores the caller's order,
            // which the HashMap loses. An id repeated in the input keeps its first position.
            result = new LinkedHashMap<>(queryResult.size());
            for (String childObjectId : childObjectIds) {
                if (queryResult.containsKey(childObjectId)) {
                    result.put(childObjectId, queryResult.get(childObjectId));
                }
            }
        } else {
            result = new HashMap<>(0);
        }
        return result;
    }
    
    /**
     * Same as getRelationsByChilds, with the parent id as the grouping key; ordering and the
     * empty-result case follow that method.
     */
    public Map<String, List<UcRelation>> getRelationsByParents(int relationDefId, List<String> parentObjectIds) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelationsByParents --> relationDefId: " + relationDefId + ", parentObjectIds: " + parentObjectIds);

        Map<String, List<UcRelation>> result = null;
        Query query = entityManager.createQuery(
        "select r from UcRelation r where r.relationDefId = :relationDefId and r.parentObjectId in (:parentObjectIds)");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("parentObjectIds", parentObjectIds);
        List<UcRelation> relations = query.getResultList();
        if (relations != null && !relations.isEmpty()) {
            Map<String, List<UcRelation>> queryResult = new HashMap<>();
            for (UcRelation relation : relations) {
                entityManager.detach(relation);
                List<UcRelation> parentObjectRelations = queryResult.get(relation.getParentObjectId());
                if (parentObjectRelations == null) {
                    parentObjectRelations = new ArrayList<UcRelation>();
                    queryResult.put(relation.getParentObjectId(), parentObjectRelations);
                }
                parentObjectRelations.add(relation);
            }
            result = new LinkedHashMap<>(queryResult.size());
            for (String parentObjectId : parentObjectIds) {
                if (queryResult.containsKey(parentObjectId)) {
                    result.put(parentObjectId, queryResult.get(parentObjectId));
                }
            }
        } else {
            result = new HashMap<>(0);
        }
        return result;
    }
    
    public int getCountAllRelationsByChild(String childObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getCountAllRelationsByParent --> childObjectId: " + childObjectId);
        Query query = entityManager.createQuery(
            "select count(r) from UcRelation r where r.childObjectId = :childObjectId");
        query.setParameter("childObjectId", childObjectId);
        // The Long count is narrowed to int, as in the parent-side count methods.
        return ((Long)query.getSingleResult()).intValue();
    }
    
    public int getCountRelationsByChild(int relationDefId, String childObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getCountRelationsByChild --> relationDefId: " + relationDefId + ", childObjectId: " + childObjectId);
        Query query = entityManager.createQuery(
            "select count(r) from UcRelation r where r.relationDefId = :relationDefId and r.childObjectId = :childObjectId");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("childObjectId", childObjectId);
        return ((Long)query.getSingleResult()).intValue();
    }

    /**
     * Returns the first of possibly several matching rows, or null. The query has no order by, so
     * which row comes first is up to the database.
     */
    public UcRelation getRelation(int relationDefId, String parentObjectId, String childObjectId) throws UCatalogException {

        List<UcRelation> relations = getRelations(relationDefId, parentObjectId, childObjectId);
        if (relations != null && !relations.isEmpty()) {
            return relations.get(0);
        } else {
            return null;
        }
    }

    
    /**
     * Exact match on definition, parent and child; the results are detached and unordered.
     */
    public List<UcRelation> getRelations(int relationDefId, String parentObjectId, String childObjectId) throws UCatalogException {

        generalLogger.info("RelationManager >> getRelations --> relationDefId: " + relationDefId + ", parentObjectId: " + parentObjectId + ", childObjectId: " + childObjectId);
        
        Query query = entityManager.createQuery(
            "select r from UcRelation r where r.relationDefId = :relationDefId and parentObjectId = :parentObjectId and childObjectId = :childObjectId");
        query.setParameter("relationDefId", relationDefId);
        query.setParameter("parentObjectId", parentObjectId);
        query.setParameter("childObjectId", childObjectId);
        List<UcRelation> relations = query.getResultList();
        if (relations != null) {
            for (UcRelation relation : relations) {
                entityManager.detach(relation);
            }
        }
        return relations;
    }

    
    /**
     * Skips the write when the stored row equals the given object. Otherwise it stamps user
     * details, then merges an existing row or persists a new one.
     */
    public UcRelation saveRelation(UcSession session, UcRelation relation) throws UCatalogException {

        generalLogger.info("RelationManager >> saveRelation --> relation: " + relation);

        //check if relation is not changed for optimization
        UcRelation currentRelation = null;
        // find returns a managed instance. Equality is whatever UcRelation.equals defines, and an
        // equal row makes the method return the caller's object untouched, with no audit stamps.
        if (relation.getId() != null && (currentRelation = entityManager.find(UcRelation.class, relation.getId())) != null) {
            if (relation.equals(currentRelation)) {
                generalLogger.info("RelationManager >> saveRelation --> relation is not changed");
                return relation;
            }
        }
        // Create-user fields are set only for a relation without an id. A relation with a preset
        // id that is not yet stored is persisted as new and keeps whatever create fields it
        // carries.
        if (relation.getId() == null) {
            relation.setCreateUserId(session.getUserId());
            relation.setCreateUserName(session.getUserName());
            relation.setCreateUserDesignation(session.getUserDesignation());
        }
        // Update-user fields are stamped on every save that gets past the unchanged check.
        relation.setUpdateUserId(session.getUserId());
        relation.setUpdateUserName(session.getUserName());
        relation.setUpdateUserDesignation(session.getUserDesignation());

        //save relation
        if (currentRelation != null) {
           // Merge copies the detached state onto the managed row and returns that managed
           // instance. It replaces the local reference, so the object returned is the one the
           // persistence context tracks.
           relation = entityManager.merge(relation);
        }
        if (relation.getId() == null) {
            // New ids come from the UC_RELATION sequence as a string, carrying whatever prefix
            // that sequence holder defines.
            relation.setId(getSequenceManager().getNextValue("UC_RELATION"));
        }
        // For a new relation this schedules the insert. After a merge the instance is already
        // managed, and JPA ignores persist on managed entities apart from cascading.
        entityManager.persist(relation);

        return relation;
    }

    public void deleteRelation(UcSession session, UcRelation relation) throws UCatalogException {

        generalLogger.info("RelationManager >> deleteRelation --> relation: " + relation);
        // JPA remove accepts only managed instances, and relations from this class come back
        // detached, so the object is merged first. The session argument is not used.
        relation = entityManager.merge(relation);
        entityManager.remove(relation);
    }

    public UcRelation createRelation(UcSession session, int domainId, String relationDefName, String parentObjectId, String childObjectId) throws UCatalogException {

        // Delegates with position index 0.
        return createRelation(session, domainId, relationDefName, parentObjectId, childObjectId, 0);
    }

    public UcRelation createRelation(UcSession session, int domainId, String relationDefName, String parentObjectId, String childObjectId, int positionIndex) throws UCatalogException {

        // The definition must exist. When none matches, getRelationDef returns null and the getId
        // call throws NullPointerException.
        UcRelationDef relationDef = getRelationDef(domainId, relationDefName);
        UcRelation relation = new UcRelation();
        relation.setRelationDefId(relationDef.getId());
        relation.setParentObjectId(parentObjectId);
        relation.setChildObjectId(childObjectId);
        relation.setPositionIndex(positionIndex);

        return saveRelation(session, relation);
    }
    
    private ISequenceManager getSequenceManager() {
        // Builds a SequenceManager on first use, and again whenever the held one reports a
        // different entity manager, so ids are always drawn through the current one.
        if (sequenceManager == null || sequenceManager.entityManagerOutOfDate(entityManager)) {
            sequenceManager = new SequenceManager(entityManager);
        }
        return sequenceManager;
    }
    
    public boolean entityManagerOutOfDate(EntityManager entityManager) {
        // True when exactly one of the two managers is null, or when both are set but not equal.
        // Two nulls, or the same manager, count as current.
        return this.entityManager != null && entityManager == null || 
            this.entityManager == null && entityManager != null || 
            this.entityManager != null && entityManager != null && !this.entityManager.equals(entityManager);
    }

}
