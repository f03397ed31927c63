/*
 * Declares the lookups, counts and writes for relations between catalog values, each relation
 * sitting under a relation definition with an int relationDefId and string parent and child value
 * ids. Reads return one relation, lists, int counts, or maps from String to relation lists; writes
 * take a UcSession together with the relation or its ids. entityManagerOutOfDate lets a holder
 * decide whether a cached implementation must be rebuilt for another EntityManager, as
 * IntervalManager does with its sequence manager.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelation;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelationDef;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public interface IRelationManager {
	
	public UcRelationDef getRelationDef(int relationDefId) throws UCatalogException;
	
	/**
	 * Definitions can also be found by an int parent value type id together with a role string
	 * instead of the definition id.
	 */
	public UcRelationDef getRelationDef(int parentValueTypeId, String role) throws UCatalogException;
	
	public List<UcRelation> getRelations(int relationDefId) throws UCatalogException;

	public List<UcRelation> getRelations(int relationDefId, String parentValueId, String childValueId) throws UCatalogException;
	
	public int getMaximumPositionIndex(int relationDefId, String parentValueId) throws UCatalogException;
	
	public List<UcRelation> getRelationsByParent(int relationDefId, String parentValueId) throws UCatalogException;

	public List<UcRelation> getAllRelationsByParent(String parentValueId) throws UCatalogException;

	public List<UcRelation> getAllRelations() throws UCatalogException;

	/**
	 * Batch forms take a list of ids in one call and return a map of relation lists instead of a
	 * single list.
	 */
	public Map<String, List<UcRelation>> getRelationsByChilds(int relationDefId, List<String> childValueIds) throws UCatalogException;
	
	public Map<String, List<UcRelation>> getRelationsByParents(int relationDefId, List<String> parentValueIds) throws UCatalogException;

	public int getCountAllRelationsByParent(String parentValueId) throws UCatalogException;

	public int getCountRelationsByParent(int relationDefId, String parentValueId) throws UCatalogException;

	public List<UcRelation> getRelationsByChild(int relationDefId, String childValueId) throws UCatalogException;

	public List<UcRelation> getAllRelationsByChild(String childValueId) throws UCatalogException;

	public int getCountAllRelationsByChild(String childValueId) throws UCatalogException;

	public int getCountRelationsByChild(int relationDefId, String childValueId) throws UCatalogException;
	
	public UcRelation saveRelation(UcSession session, UcRelation relation) throws UCatalogException;
	
	public UcRelation getRelation(int relationDefId, String parentId, String childId) throws UCatalogException;
	
	public void deleteRelation(UcSession session, UcRelation relation) throws UCatalogException;
	
	/**
	 * Both createRelation overloads take a UcSession, a definition id, parent and child ids and a
	 * child label.
	 */
	public UcRelation createRelation(UcSession session, int relDefId, String parentId, String childId, String childLabel) throws UCatalogException;
	
	/**
	 * Same arguments as the five-argument overload, plus an explicit int positionIndex.
	 */
	public UcRelation createRelation(UcSession session, int relDefId, String parentId, String childId, String childLabel, int positionIndex) throws UCatalogException;

	public boolean entityManagerOutOfDate(EntityManager em);

}
