/*
 * Loads caption rows for value types from the uc_valuetypecaption table with one JDBC query,
 * matching rows by value type id or by value type name. The query runs on the JDBC connection of a
 * Hibernate session, taken from the EntityManager when one was given, otherwise the session given
 * directly. Every row becomes a ValueTypeCaption in the returned list, and any failure reaches the
 * caller as a UCatalogException.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.ValueTypeCaption;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * Loads value type captions with plain JDBC on the connection of the Hibernate session behind the
 * EntityManager, or of the Hibernate session given directly.
 */
public class CaptionManager implements ICaptionManager {
	
	/**
	 * Each constructor sets only one of these two fields; when the entityManager is set, its
	 * unwrapped session is used and hibernateSession is ignored.
	 */
	private Session hibernateSession = null;
	private EntityManager entityManager = null;
	private static Logger generalLogger = Logger.getLogger(CaptionManager.class);
	
	public CaptionManager(Session hibernateSession) {
		this.hibernateSession = hibernateSession;
	}
	
	public CaptionManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	public List<ValueTypeCaption> getValueTypeCaptions(final Set<String> valueTypeIds, final Set<String> captionKeys) throws UCatalogException {
		generalLogger.info("CaptionManager >> getValueTypeCaptions --> valueTypeCaptionKeysInt: " + valueTypeIds + ", valueTypeCaptionKeysStr: " + captionKeys);
		// With no keys at all the method returns null instead of an empty list. If any key is
		// given it returns a list, which is empty when no row matches.
		if ((valueTypeIds == null || valueTypeIds.size() == 0) && (captionKeys == null || captionKeys.size() == 0)) {
			return null;
		}
		final List<ValueTypeCaption> result = new ArrayList<ValueTypeCaption>();
		try {
			Session session = entityManager != null ? entityManager.unwrap(Session.class) : hibernateSession;
			// doWork hands over the session's own connection, so only the statement and result set
			// are closed here and the connection stays open.
			session.doWork(new Work() {
				public void execute(Connection connection) throws SQLException {
					PreparedStatement preparedStatement = null;
					ResultSet resultSet = null;
					try {
						// placeholder lists, the keys are bound as parameters below
						String valueTypeIdsStr = valueTypeIds != null && valueTypeIds.size() > 0 ? TextUtils.objectCollection2String(Collections.nCopies(valueTypeIds.size(), "?"), ",") : null;
						String captionKeysStr = captionKeys != null && captionKeys.size() > 0 ? TextUtils.objectCollection2String(Collections.nCopies(captionKeys.size(), "?"), ",") : null;
						// With two ids and one name the query ends in "valuetypeid in (?,?) or
						// valuetypename in (?)"; with names only, the " or " is left out and just
						// the name clause follows "where".
						String sql = "select valuetypeid, valuetypename, caption from uc_valuetypecaption where " +
								(valueTypeIdsStr != null ? "valuetypeid in (" + valueTypeIdsStr + ")" : "") +
								(captionKeysStr != null ? (valueTypeIdsStr != null ? " or " : "") + "valuetypename in (" + captionKeysStr + ")" : "");
						generalLogger.info("CaptionManager >> getValueTypeCaptions --> sql: " + sql);
					    preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(sql));
						// Ids are bound first and names after them, in the order the two clauses
						// appear in the SQL. Each set is iterated in the same order used to count
						// its placeholders.
						int parameterIndex = 1;
						if (valueTypeIdsStr != null) {
							for (String valueTypeId : valueTypeIds) {
								preparedStatement.setString(parameterIndex++, valueTypeId);
							}
						}
						if (captionKeysStr != null) {
							for (String captionKey : captionKeys) {
								preparedStatement.setString(parameterIndex++, captionKey);
							}
						}
						resultSet = preparedStatement.executeQuery();
						while (resultSet.next()) {
							ValueTypeCaption valueTypeCaption = new ValueTypeCaption();
							valueTypeCaption.setValueTypeId(resultSet.getString(1));
							valueTypeCaption.setValueTypeName(resultSet.getString(2));
							valueTypeCaption.setValueTypeCaption(resultSet.getString(3));
							result.add(valueTypeCaption);
						}
					} catch (Exception exc) {
						// Wrapping any failure, including runtime ones, as SQLException lets it
						// leave execute, whose signature allows only SQLException.
						throw new SQLException(exc);
					} finally {
						// Close errors are ignored so they cannot hide the exception being thrown
						// from the try block.
						if (resultSet != null) {
							try {
								resultSet.close();
							} catch (Exception excIgnored) {
							}
						}
						if (preparedStatement != null) {
							try {
								preparedStatement.close();
							} catch (Exception excIgnored) {
							}
						}
					}
				}
			});
		} catch (Exception exc) {
			// Failures from the session lookup or from the work are all reported with the database
			// access error code.
			throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		return result;
	}
	
	/**
	 * True when exactly one of the two managers is null, or both are set and not equal. Two nulls
	 * or two equal managers give false.
	 */
	public boolean entityManagerOutOfDate(EntityManager entityManager) {
		return (this.entityManager != null && entityManager == null) ||
				(this.entityManager == null && entityManager != null) ||
				(this.entityManager != null && entityManager != null && !this.entityManager.equals(entityManager));
	}
	
}
