/*
 * Hands out string ids for named tables: an optional prefix followed by a number that counts up
 * from the table's current highest id. A static map shared by every instance is filled on the
 * first call from the UcSequenceHolder rows. Prefixes are resolved then by running each holder's
 * own SQL over the JDBC connection. Each holder afterwards keeps its next number in memory under
 * its own lock, and goes back to the database only when that number is not positive. Both JDBC
 * steps reach the connection through the Hibernate Session's doWork.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.server.persistence.UcSequenceHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class SequenceManager implements ISequenceManager {

    private Session hibernateSession;
    
    private EntityManager entityManager;

    private static Logger generalLogger = Logger.getLogger(SequenceManager.class);

    public SequenceManager(Session hibernateSession) {
        this.hibernateSession = hibernateSession;
    }
    
    public SequenceManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    private Session currentSession() {
        // doWork needs a Hibernate Session, so an entity manager is unwrapped to one; otherwise
        // the session from the other constructor is used.
        return entityManager != null ? entityManager.unwrap(Session.class) : hibernateSession;
    }

    /**
     * Static, so all instances share one set of counters, keyed by table name.
     */
    private static Map<String, UcSequenceHolder> seqCache = 
        Collections.synchronizedMap(new HashMap<String, UcSequenceHolder>());

    public String getNextValue(final String tableName) throws UCatalogException {

        generalLogger.info("SequenceManager >> getNextValue --> tableName: " + tableName);

        // Anonymous Work classes can capture only effectively final locals, so the value is passed
        // out through this mutable holder.
        final IntegerWrapper result = new IntegerWrapper();
        //first initialization of sequence holder from database
        //this operation requires only one time
        synchronized (seqCache) {
            // Only an empty map triggers loading, and a failed load clears the map again. A later
            // call therefore retries instead of working from a partial cache.
            if (seqCache.isEmpty()) {
                try {
                    final List<UcSequenceHolder> sequenceHolders = entityManager != null
                        ? entityManager.createQuery("select object(sh) from UcSequenceHolder sh").getResultList()
                        : hibernateSession.createQuery("select object(sh) from UcSequenceHolder sh").list();
                    //create statement
                    Session session = currentSession();
                    session.doWork(new Work() {
                        public void execute(Connection connection) throws SQLException {
                            ResultSet resultSet = null;
                            try {
                                for (UcSequenceHolder sequenceHolder : sequenceHolders) {
                                    seqCache.put(sequenceHolder.getTableName(), sequenceHolder);
                                    // The first column of the first row becomes the prefix with an
                                    // underscore appended, so AB gives AB_. A null or empty value
                                    // leaves the prefix unset.
                                    if (sequenceHolder.getIdPrefixSql() != null) {
                                        //check "idPrefixSql" property for not null
                                        //if it is not null and returning id prefix value
                                        //then we can appending this prefix + "_" for every id value
                                        Statement statement = connection.createStatement();
                                        try {
                                            resultSet = statement.executeQuery(SQLBuilder.prepareQuery(sequenceHolder.getIdPrefixSql()));
                                            if (resultSet.next()) {
                                                String idPrefix = resultSet.getString(1);
                                                if (idPrefix != null && !"".equals(idPrefix)) {
                                                    sequenceHolder.setIdPrefix(idPrefix + '_');
                                                }
                                            }
                                        } finally {
                                            statement.close();
                                        }
                                    }
                                    // A holder without a prefix gets an empty one, so the final
                                    // concatenation never prints null.
                                    if (sequenceHolder.getIdPrefix() == null) {
                                        sequenceHolder.setIdPrefix("");
                                    }
                                }
                            } catch(Exception exc) {
                                // Work.execute may throw only SQLException, so other failures are
                                // wrapped.
                                throw new SQLException(exc);
                            } finally {
                                if (resultSet != null) {
                                    try {
                                        resultSet.close();
                                    } catch(Exception e2){}
                                }
                            }
                        }
                    });
                } catch (Exception exc) {
                    seqCache.clear();
                    throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, exc);
                }
            }
        }
        final UcSequenceHolder sequenceHolder = seqCache.get(tableName);
        // The map is not reloaded once filled, so a table whose holder was not present at load
        // time is reported as an error.
        if (sequenceHolder == null) {
            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, "sequence holder not found for table " + tableName);
        }
        //retrieve next sequence value
        synchronized (sequenceHolder) {
            // While the counter is positive, the value comes from memory and the counter advances;
            // for example, 43 is returned and 44 is left.
            if (sequenceHolder.getCurrentValue() > 0) {
                result.setValue(sequenceHolder.getCurrentValue());
                sequenceHolder.incrementCurrentValue();
            }
            // A zero result means no counter was set, so the value is read as the table's highest
            // numeric id plus one, or 1 for an empty table. For example, a maximum of 41 returns
            // 42 and stores 43.
            if (result.getValue() == 0) {
                try {
                    Session session = currentSession();
                    session.doWork(new Work() {
                        public void execute(Connection connection) throws SQLException {
                            ResultSet resultSet = null;
                            Statement statement = null;
                            try {
                                statement = connection.createStatement();
                                resultSet = statement.executeQuery(SQLBuilder.prepareQuery(
                                    "select case when max(to_number(" + sequenceHolder.getIdColumnName() + ")) is null then 1 else max(to_number(" + 
                                    sequenceHolder.getIdColumnName() + ")) + 1 end from " + sequenceHolder.getTableName()));
                                resultSet.next();
                                result.setValue(resultSet.getInt(1));
                                sequenceHolder.setCurrentValue(result.getValue() + 1);
                            } catch(Exception exc) {
                                throw new SQLException(exc);
                            } finally {
                                if (resultSet != null) {
                                    try {
                                        resultSet.close();
                                    } catch(Exception e2){}
                                }
                                if (statement != null) {
                                    try {
                                        statement.close();
                                    } catch(Exception e2){}
                                }
                            }
                        }
                    });
                } catch (Exception exc) {
                    throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, exc);
                }
            }
        }
        // Zero is never returned as an id; it is reported as a failure.
        if (result.getValue() == 0) {
            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, "sequence doesn't work");
        } else {
            // The prefix and number are joined, for example AB_ and 42 give AB_42.
            return sequenceHolder.getIdPrefix() + result.getValue();
        }
    }
    
    /**
     * Used by RelationManager. True when exactly one manager is null, or when both are set but not
     * equal.
     */
    public boolean entityManagerOutOfDate(EntityManager entityManager) {
        return this.entityManager != null && entityManager == null || 
            this.entityManager == null && entityManager != null || 
            this.entityManager != null && entityManager != null && !this.entityManager.equals(entityManager);
    }
}
