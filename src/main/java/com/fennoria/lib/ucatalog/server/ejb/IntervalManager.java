/*
 * Reads, saves, recalculates and deletes interval records through one JPA EntityManager, handing
 * them to callers detached or wrapped in UcExtIntervalWrapper. Read methods detach each entity, so
 * later edits by the caller are not synchronized to the database on flush. saveInterval is where
 * last and next dates are recalculated, and refreshIntervals feeds every open interval from
 * getOpenIntervals back through it. New ids come from a SequenceManager that is created lazily and
 * rebuilt when it is bound to a different EntityManager.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtInterval;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class IntervalManager implements IIntervalManager {
	

	/**
	 * Set only by the Session constructor; it stays null when the manager is built from a plain
	 * EntityManager.
	 */
	private Session hibernateSession;
	private EntityManager entityManager;
	/**
	 * Filled lazily by getSequenceManager; go through that method rather than reading the field.
	 */
	private ISequenceManager sequenceManager;

    private static Logger generalLogger = Logger.getLogger(IntervalManager.class);
    
	/**
	 * The Hibernate session is also the entity manager that every method below uses.
	 */
	public IntervalManager(Session hibernateSession) {
		this.hibernateSession = hibernateSession;
		this.entityManager = hibernateSession;
	}

	/**
	 * Leaves hibernateSession null; all work goes through the given EntityManager.
	 */
	public IntervalManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

    public UcExtIntervalWrapper getIntervalById(String intervalId) throws UCatalogException {
        generalLogger.info("IntervalManager >> getIntervalById --> id: " + intervalId);
        try {
            // find returns null for an unknown id; whatever detach or the wrapper then throws is
            // rethrown as UCatalogException with ERROR_DATABASE_ACCESS.
            UcExtInterval ucExtInterval = entityManager.find(UcExtInterval.class, intervalId);
            entityManager.detach(ucExtInterval);
            return UcExtIntervalWrapper.getIntervalWrapper(ucExtInterval);
        } catch(Exception exc){
            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
    }

    public List<UcExtInterval> getAllIntervals() throws UCatalogException {
        generalLogger.info("ExtIntervalManager >> getAllIntervals");
        Query query = entityManager.createQuery("select i from UcExtInterval i");
        List<UcExtInterval> intervals = query.getResultList();
        if (intervals == null) {
        	intervals = new ArrayList<UcExtInterval>();
        }
        // Detaching each result removes it from the persistence context, so changes the caller
        // makes are not written on flush.
        for (UcExtInterval interval : intervals) {
            entityManager.detach(interval);
        }
        return intervals;
    }
    
    public List<UcExtInterval> getIntervalsByIds(List<String> intervalIds) throws UCatalogException {
        generalLogger.info("ExtIntervalManager >> getIntervalsByIds --> intervalIds: " + intervalIds);
        List<UcExtInterval> intervals = null;
        // A null or empty id list skips the query and yields an empty list.
        if (intervalIds != null && intervalIds.isEmpty() == false) {
            Query query = entityManager.createQuery("select i from UcExtInterval i where i.id in :intervalIds");
            query.setParameter("intervalIds", intervalIds);
            intervals = (List<UcExtInterval>) query.getResultList();
            Map<String, UcExtInterval> intervalsMap = new HashMap<String, UcExtInterval>(intervals.size());
            if (intervals != null && !intervals.isEmpty()) {
                for (UcExtInterval interval: intervals) {
                    entityManager.detach(interval);
                    intervalsMap.put(interval.getId(), interval);
                }
                // keep the order of the requested ids
                intervals = new ArrayList<UcExtInterval>(intervalsMap.size());
                // For requested ids [B, A, B] with rows A and B found, the result is [B, A, B];
                // ids with no row are dropped and repeated ids repeat the entity.
                for (String intervalId: intervalIds) {
                	if (intervalsMap.containsKey(intervalId)) {
                		UcExtInterval interval = intervalsMap.get(intervalId);
                		intervals.add(interval);
                	}
                }
            }
        }
        if (intervals == null) {
            intervals = new ArrayList<UcExtInterval>();
        }
        return intervals;
    }
    
	public UcExtIntervalWrapper saveInterval(UcSession session, UcExtIntervalWrapper intervalWrapper) throws UCatalogException {
		generalLogger.info("IntervalManager >> saveInterval --> intervalWrapper: " + intervalWrapper.getInterval());
		UcExtInterval interval = intervalWrapper.getInterval();
		UcExtInterval currentInterval = null;
		boolean toRecalculate = false;
		// The stored row is looked up only when an id is present; an id with no stored row is
		// treated as new for recalculation and keeps its id.
		if (intervalWrapper.getInterval().getId() != null)
			currentInterval = entityManager.find(UcExtInterval.class, intervalWrapper.getInterval().getId());
		if (currentInterval != null) {
			// interval is the wrapper's own entity, so clearing through either reference is the
			// same. Any difference from the stored row, per UcExtInterval.equals, clears both
			// dates and reopens the interval so they are recomputed from scratch.
			if (interval.equals(currentInterval) == false) {
				intervalWrapper.getInterval().setLastDate(null);
				intervalWrapper.getInterval().setNextDate(null);
				interval.setClosed(false);
				toRecalculate = true;
			}
		} else {
			toRecalculate = true;
		}
		// Creator fields are filled only while the interval has no id; updater fields are
		// overwritten on every save.
		if (interval.getId() == null) {
			interval.setCreateUserId(session.getUserId());
			interval.setCreateUserName(session.getUserName());
			interval.setCreateUserDesignation(session.getUserDesignation());
		}
		interval.setUpdateUserId(session.getUserId());
		interval.setUpdateUserName(session.getUserName());
		interval.setUpdateUserDesignation(session.getUserDesignation());
		// Dates are calculated before the merge so the managed copy carries the new values.
		if (toRecalculate) {
			intervalWrapper.calculateLastDate();
			intervalWrapper.calculateNextDate();
		}
		if (interval.getId() != null && currentInterval != null) {
			// merge returns a managed copy, which replaces interval so the following persist and
			// the returned wrapper use it; JPA ignores persist on an entity that is already
			// managed.
			interval = entityManager.merge(interval);
		}
		if (interval.getId() == null) {
			// The id is drawn from the UC_EXT_INTERVAL sequence only after the user fields and
			// dates are set.
			interval.setId(getSequenceManager().getNextValue("UC_EXT_INTERVAL"));
		}
		entityManager.persist(interval);
		intervalWrapper = UcExtIntervalWrapper.getIntervalWrapper(interval);
		return intervalWrapper;
    }
	
	public List<UcExtIntervalWrapper> getOpenIntervals() throws UCatalogException {
		generalLogger.info("IntervalManager >> getOpenIntervals");
		// Returns null rather than an empty list when no interval has closed = false; each hit is
		// detached before wrapping.
		Query query = entityManager.createQuery("select object(interval) from UcExtInterval interval where interval.closed = false");
		List<UcExtInterval> intervals = (List<UcExtInterval>) query.getResultList();
		List<UcExtIntervalWrapper> intervalWrappers;
		if (intervals != null && !intervals.isEmpty()) {
			intervalWrappers = new ArrayList<UcExtIntervalWrapper>();
			for (UcExtInterval interval : intervals) {
				entityManager.detach(interval);
				intervalWrappers.add(UcExtIntervalWrapper.getIntervalWrapper(interval));
			}
		} else {
			intervalWrappers = null;
		}
		return intervalWrappers;
	}
	
	public void refreshIntervals() throws UCatalogException {
		// Every save in this pass is attributed to a session named refreshIntervals.
		UcSession session = new UcSession("refreshIntervals");
		List<UcExtIntervalWrapper> openIntervals = getOpenIntervals();
		if (openIntervals != null && !openIntervals.isEmpty()) {
			for (UcExtIntervalWrapper openInterval : openIntervals) {
				openInterval.calculateLastDate();
				openInterval.calculateNextDate();
				// saveInterval compares the recalculated interval with its stored row; if they
				// differ, it clears the dates and recomputes them again before merging.
				saveInterval(session, openInterval);
			}
		}
	}
	
	public void deleteInterval(String intervalId) throws UCatalogException {
		generalLogger.info("IntervalManager >> deleteInterval");
		// Unlike getIntervalById, exceptions from find or remove reach the caller without being
		// wrapped in UCatalogException.
		entityManager.remove(entityManager.find(UcExtInterval.class, intervalId));
	}

    private ISequenceManager getSequenceManager() {
        // A new SequenceManager is built on first use or when the cached one reports a different
        // EntityManager, so a manager bound to an earlier EntityManager is not reused.
        if (sequenceManager == null || sequenceManager.entityManagerOutOfDate(entityManager)) {
            sequenceManager = new SequenceManager(entityManager);
        }
        return sequenceManager;
    }

	@Override
	public boolean entityManagerOutOfDate(EntityManager em) {
		// Returns true when exactly one of the two is null, or when both are set but not equal;
		// two nulls count as up to date. For example, a manager built on em1 and asked about em2
		// returns true and gets replaced.
		return (entityManager != null && (em == null)) || (entityManager == null && em != null) 
				|| (entityManager != null && em != null && entityManager.equals(em) == false);
	}



}
