/*
 * Reads and writes password-level records, each stored as a UIB_PASSWORDLEVEL row plus a UC_OBJECT
 * row that holds the audit columns and change counter. Every public method looks up the same JNDI
 * data source, opens its own connection and closes it in finally, so no connection or transaction
 * is shared between calls. searchPasswordLevelIds yields comma-joined ids, and
 * getJSONPasswordLevelByIds loads JSON rows for a chosen set of ids. getPasswordLevel and
 * getPasswordLevels map rows through resultSet2PasswordLevel. savePasswordLevel writes both tables
 * in one transaction, and any failure is rethrown as SOZException with the database-access code.
 */
package com.fennoria.soz.server.controller.upperlevel;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PasswordLevelController extends ADataController {
	/**
	 * Receives one semicolon-separated line from savePasswordLevel for each create or edit
	 * attempt, whether it succeeded or not.
	 */
	private static Logger userOperationsLogger = Logger
			.getLogger("useroperations");
	private static Logger logger = Logger
			.getLogger(PasswordLevelController.class);

	/**
	 * This is the same UC_CLASS name that savePasswordLevel uses in its subquery to resolve the
	 * CLASSID of new UC_OBJECT rows.
	 */
	@Override
	protected String getClassName() {
		return "Class_PasswordLevel";
	}

	/**
	 * Returns the ids of all password levels, since the where clause matches every row.
	 * sortFieldName is a value-type name, not a column: it is resolved through the value-type
	 * manager to its relational column. For example, a name whose column is NAME with
	 * sortAscending false gives " order by NAME desc". Null or empty gives no order clause.
	 */
	public String searchPasswordLevelIds(String sortFieldName,
			boolean sortAscending) throws SOZException {
		logger.info("PasswordLevelController >> searchPasswordLevelIds");
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager
					.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			// where:
			String where = "(1=1)";
			// sorting:
			UcValueType sortValueType = getValueTypeManager().getValueType(Constants.UIB_DOMAINID,
					sortFieldName, true);
			// Only a non-empty name is replaced by its column. Otherwise the variable becomes
			// null, which the next steps turn into an empty suffix.
			sortFieldName = sortFieldName != null && !"".equals(sortFieldName) ? sortValueType
					.getRelationalColumn() : null;
			if (sortFieldName != null && !sortAscending)
				sortFieldName += " desc";
			if (sortFieldName == null)
				sortFieldName = "";
			else
				sortFieldName = " order by " + sortFieldName;

			StringBuilder sql = new StringBuilder();
			sql
					.append("select OBJECTID \nfrom UIB_PasswordLevel \n"
							+ (!StringUtils.isEmpty(where) ? "where " + where
									+ "\n" : "") + sortFieldName);

			Statement statement = connection.createStatement();
			resultSet = statement.executeQuery(SQLBuilder.prepareQuery(sql
					.toString()));

			List<String> ids = new ArrayList<String>();
			while (resultSet.next()) {
				String id = resultSet.getString(1);
				ids.add(id);
			}

			// Ids are joined with "," in the order the query returned them.
			return TextUtils.stringCollection2String(ids, ",");
		} catch (Exception exc) {
			// Any failure here, including the JNDI lookup, is wrapped with ERROR_DATABASE_ACCESS.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Close errors are swallowed so that they cannot replace the returned value or the
			// exception already being thrown.
			if (resultSet != null)
				try {
					resultSet.close();
				} catch (Exception exc) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (Exception exc) {
				}
		}
	}

	/**
	 * createJSONSQL, inherited from ADataController, builds the query from the table, the
	 * requested value types and the ids. The loop reads column 1 as the object id and column 2 as
	 * that object's JSON text.
	 */
	public ObjectResultSet<UibPasswordLevel> getJSONPasswordLevelByIds(
			Collection<String> passwordLevelIds,
			Collection<UcValueType> valueTypes) throws SOZException {
		logger
				.info("PasswordLevelController >> getJSONPasswordLevelByIds --> PasswordLevelIds: "
						+ passwordLevelIds);
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager
					.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			String tableName = "UIB_PASSWORDLEVEL";
			StringBuilder sql = createJSONSQL(tableName, valueTypes,
					passwordLevelIds);

			Statement statement = connection.createStatement();
			resultSet = statement.executeQuery(SQLBuilder.prepareQuery(sql
					.toString()));

			ObjectResultSet<UibPasswordLevel> objectResultSet = new ObjectResultSet<UibPasswordLevel>();
			// The id list is taken from the request, not from the rows that came back.
			objectResultSet.setObjectIds(new ArrayList<String>(
					passwordLevelIds));

			String id;
			while (resultSet.next()) {
				id = resultSet.getString(1);
				objectResultSet.addObject(id, resultSet.getString(2));
			}

			return objectResultSet;

		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null)
				try {
					resultSet.close();
				} catch (Exception exc) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (Exception exc) {
				}
		}
	}

	/**
	 * Проверка наименования на уникальность
	 * 
	 * @param name - наименование
	 * @return - true - уникально, false - не уникально
	 */	
	public boolean checkNameIsUnique(String name) throws SOZException {
		logger.info("PasswordLevelController >> checkNameIsUnique --> name: "
				+ name);
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager
					.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			// The column is lowercased but not trimmed, while the argument is lowercased and
			// trimmed. So "  Strong " matches a stored "strong", but not a stored "strong ".
			String uniqueQuery = "select * from UIB_PASSWORDLEVEL where lower(NAME) = ?";
			PreparedStatement statement = connection.prepareStatement(SQLBuilder
					.prepareQuery(uniqueQuery));
			// A null name throws NullPointerException here, which the catch rethrows as
			// SOZException.
			statement.setString(1, name.toLowerCase().trim());
			resultSet = statement.executeQuery();
			// Any matching row means the name is not unique. The query excludes no id, so a
			// record's own current name also counts as a clash.
			return !resultSet.next();
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null)
				try {
					resultSet.close();
				} catch (Exception exc) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (Exception exc) {
				}
		}
	}

	/**
	 * isNew is decided by a null id, and isChanged applies only to existing levels whose value
	 * reports changes. When neither holds, nothing is written, no log line is produced and the
	 * object is returned as given.
	 */
	public UibPasswordLevel savePasswordLevel(SOZSessionData sessionData,
			UibPasswordLevel passwordLevel) throws SOZException {
		Connection connection = null;
		boolean isNew = passwordLevel.getId() == null;
		boolean isChanged = !isNew && passwordLevel.getValue().isChanged();
		boolean success = false;
		String valueChanges = null;

		try {
			DataSource dataSource = (DataSource) InitialContextManager
					.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			// With auto-commit off, the UC_OBJECT and UIB_PASSWORDLEVEL writes commit or roll back
			// together. Auto-commit is switched back on in finally before the connection is
			// closed.
			connection.setAutoCommit(false);
			if (isNew) { // новая запись
				// The new id comes from the UC_OBJECT sequence and is bound into both inserts. It
				// is set on the object before any write and stays set even if the transaction
				// later rolls back.
				passwordLevel.setId(getSequenceManager().getNextValue(
						"UC_OBJECT"));

				// CLASSID is resolved by class name inside the insert, and CHANGECOUNTER starts at
				// 0. Dates are sent as text and parsed with to_timestamp, so the text from
				// DateTimeUtils.dateTimeFormat must fit the 'DD.MM.YYYY HH24:MI:SS' pattern.
				String sqlUCObject = "insert into UC_OBJECT(OBJECTID, CLASSID, CREATEDATE, "
						+ "UPDATEDATE, CREATEUSERID, CREATEUSERNAME, CREATEUSERDESIGNATION, "
						+ "UPDATEUSERID, UPDATEUSERNAME, UPDATEUSERDESIGNATION, CHANGECOUNTER) "
						+ "values "
						+ "(?, "
						+ "(SELECT CLASSID FROM UC_CLASS WHERE NAME = 'Class_PasswordLevel')"
						+ ","
						+ "to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS'), "
						+ "to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS'), "
						+ "?, ?, ?, ?, ?, ?, 0)";
				PreparedStatement statement = connection
						.prepareStatement(SQLBuilder.prepareQuery(sqlUCObject));
				statement.setString(1, String.valueOf(passwordLevel.getId()));
				statement.setString(2, DateTimeUtils.dateTimeFormat().format(
						passwordLevel.getCreated()));
				statement.setString(3, DateTimeUtils.dateTimeFormat().format(
						passwordLevel.getChanged()));
				// The session user id fills both user-id columns. createdBy fills both the create
				// name and designation columns, and changedBy fills both update columns.
				statement.setString(4, String.valueOf(sessionData
						.getUcSession().getUserId()));
				statement.setString(5, passwordLevel.getCreatedBy());
				statement.setString(6, passwordLevel.getCreatedBy());
				statement.setString(7, String.valueOf(sessionData
						.getUcSession().getUserId()));
				statement.setString(8, passwordLevel.getChangedBy());
				statement.setString(9, passwordLevel.getChangedBy());
				statement.executeUpdate();

				// Вставляем данные
				String insertSql = "insert into UIB_PASSWORDLEVEL(OBJECTID, NAME, CREATEDBY, CREATED, CHANGEDBY, CHANGED, "
						+ "PASSWORDLENGTH, SMALLLETTERSREQUIRED, BIGLETTERSREQUIRED, DIGITSREQUIRED, "
						+ "SPECIALSYMBOLSREQUIRED, CHECKPASSWORDHISTORY, AUTHENTICATIONATTEMPTSAMOUNT, "
						+ "LOCKUSERTIMEMIN, PASSWORDVALIDDAYS, PASSWORDWARNINGDAYS, PASSWORDRECOVERYATTEMPTSAMOUNT, "
						+ "SESSIONVALIDMINUTES, SESSIONSTATEIBVALIDHOURS) values" + "("
						+ "?, ?, ?, "
						+ "to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS'), "
						+ "?, "
						+ "to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS'), "
						+ passwordLevel.getPasswordLength() + ", "
						+ passwordLevel.isSmallLettersRequired() + ", "
						+ passwordLevel.isBigLettersRequired() + ", "
						+ passwordLevel.isDigitsRequired() + ", "
						+ passwordLevel.isSpecialSymbolsRequired() + ", "
						+ passwordLevel.getCheckPasswordHistory() + ", "
						+ passwordLevel.getAuthenticationAttemptsAmount()
						+ ", " 
						+ passwordLevel.getLockUserTimeMin() + ", " 
						+ passwordLevel.getPasswordValidDays() + ", " 
						+ passwordLevel.getPasswordWarningDays() + ", " 
						+ passwordLevel.getPasswordRecoveryAttemptsAmount() + ", " 
						+ passwordLevel.getSessionValidMinutes() + ", " 
						+ passwordLevel.getSessionStateIBValidHours() + ")";

				// Only id, name, authors and the two dates are bound, as parameters 1 to 6. The
				// numeric and boolean settings are appended into the SQL text, with booleans
				// rendered as true or false.
				statement = connection.prepareStatement(SQLBuilder
						.prepareQuery(insertSql));
				statement.setString(1, String.valueOf(passwordLevel.getId()));
				statement.setString(2, passwordLevel.getName());
				statement.setString(3, passwordLevel.getCreatedBy());
				statement.setString(4, DateTimeUtils.dateTimeFormat().format(
						passwordLevel.getCreated()));
				statement.setString(5, passwordLevel.getChangedBy());
				statement.setString(6, DateTimeUtils.dateTimeFormat().format(
						passwordLevel.getChanged()));
				statement.executeUpdate();

			} else if (isChanged) {
				// Computed only on this branch. finally appends it to the operations-log line, so
				// creations are logged without a changes list.
				valueChanges = BusinessDataHandler.getValueChanges(
						passwordLevel.getValue());
				// The change date and author are overwritten with the current time and the session
				// user's designation before either update, so the values supplied by the caller
				// are not kept.
				passwordLevel.setChanged(new Date());
				passwordLevel.setChangedBy(sessionData.getUcSession()
						.getUserDesignation());
				// UPDATEDATE uses the database clock via now(), while CHANGED in UIB_PASSWORDLEVEL
				// gets the Java time set above. CHANGECOUNTER is read back and raised by one,
				// which is why the id is bound twice, as parameters 4 and 5.
				String sql = "update UC_OBJECT set UPDATEDATE = now()::timestamp, "
						+ "UPDATEUSERID = ?, "
						+ "UPDATEUSERNAME = ?, "
						+ "UPDATEUSERDESIGNATION = ?, "
						+ "CHANGECOUNTER = "
						+ "(select CHANGECOUNTER from UC_OBJECT where "
						+ "OBJECTID = ?) + 1 " + "where OBJECTID = ?";
				PreparedStatement statement = connection
						.prepareStatement(SQLBuilder.prepareQuery(sql));
				statement.setString(1, String.valueOf(sessionData
						.getUcSession().getUserId()));
				statement.setString(2, String.valueOf(sessionData
						.getUcSession().getUserName()));
				// String.valueOf turns a null session value into the text "null" rather than SQL
				// NULL.
				statement.setString(3, String.valueOf(sessionData
						.getUcSession().getUserDesignation()));
				statement.setString(4, String.valueOf(passwordLevel.getId()));
				statement.setString(5, String.valueOf(passwordLevel.getId()));
				statement.executeUpdate();
				// Обновляем данные
				String sqlDirective = "update UIB_PASSWORDLEVEL set "
						+ "NAME = ?, "
						+ "CREATEDBY = ?, "
						+ "CREATED = to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS'), "
						+ "CHANGEDBY = ?, "
						+ "CHANGED = to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS'), " 
						+ "PASSWORDLENGTH = " + passwordLevel.getPasswordLength() + ", "
						+ "SMALLLETTERSREQUIRED = " 
						+ passwordLevel.isSmallLettersRequired() + ", " 
						+ "BIGLETTERSREQUIRED = " 
						+ passwordLevel.isBigLettersRequired() + ", "
						+ "DIGITSREQUIRED = " 
						+ passwordLevel.isDigitsRequired() + ", "
						+ "SPECIALSYMBOLSREQUIRED = " 
						+ passwordLevel.isSpecialSymbolsRequired() + ", "
						+ "CHECKPASSWORDHISTORY = " 
						+ passwordLevel.getCheckPasswordHistory() + ", "
						+ "AUTHENTICATIONATTEMPTSAMOUNT = " 
						+ passwordLevel.getAuthenticationAttemptsAmount() + ", " 
						+ "LOCKUSERTIMEMIN = " 
						+ passwordLevel.getLockUserTimeMin() + ", "
						+ "PASSWORDVALIDDAYS = " 
						+ passwordLevel.getPasswordValidDays() + ", " 
						+ "PASSWORDWARNINGDAYS = " 
						+ passwordLevel.getPasswordWarningDays() + ", "
						+ "PASSWORDRECOVERYATTEMPTSAMOUNT = " 
						+ passwordLevel.getPasswordRecoveryAttemptsAmount() + ", " 
						+ "SESSIONVALIDMINUTES = " 
						+ passwordLevel.getSessionValidMinutes() + ", " 
						+ "SESSIONSTATEIBVALIDHOURS = " 
						+ passwordLevel.getSessionStateIBValidHours()
						+ " where OBJECTID = ?";
				// Parameters are bound in the same way as the insert, with the id last as
				// parameter 6. CREATED and CREATEDBY are rewritten from the object's values.
				statement = connection.prepareStatement(SQLBuilder
						.prepareQuery(sqlDirective));
				statement.setString(1, passwordLevel.getName());
				statement.setString(2, passwordLevel.getCreatedBy());
				statement.setString(3, DateTimeUtils.dateTimeFormat().format(
						passwordLevel.getCreated()));
				statement.setString(4, passwordLevel.getChangedBy());
				statement.setString(5, DateTimeUtils.dateTimeFormat().format(
						passwordLevel.getChanged()));
				statement.setString(6, String.valueOf(passwordLevel.getId()));
				statement.executeUpdate();
			}
			// Commit also runs when neither branch wrote anything.
			connection.commit();
			success = true;
			return passwordLevel;
		} catch (Exception exc) {
			// A failed rollback is ignored so that the original exception is the one rethrown.
			if (connection != null)
				try {
					connection.rollback();
				} catch (Exception rollbackExc) {
				}
			// SOZException passes through unchanged, and anything else is wrapped with
			// ERROR_DATABASE_ACCESS.
			if (exc instanceof SOZException)
				throw (SOZException) exc;
			else
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Because this runs in finally, a failed save is also logged, with the not-OK state.
			// Fields are the fixed prefix, class name, create or edit code, state, user
			// designation, orgunit id and level name. A non-empty changes text follows after ",
			// изменения: ".
			if (isNew || isChanged)
				userOperationsLogger.info("70;Class_PasswordLevel;"
						+ (isNew ? Constants.OPERATION_PASSWORD_LEVEL_CREATE : Constants.OPERATION_PASSWORD_LEVEL_EDIT) + ";" + (success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";"
						+ sessionData.getUcSession().getUserDesignation()
						+ ";" + sessionData.getUcSession().getOrgunitId()
						+ ";" + passwordLevel.getName()
						+ (!StringUtils.isEmpty(valueChanges) ? ", изменения: "
								+ valueChanges : ""));
			if (connection != null)
				try {
					// Restores the default that was switched off for the transaction.
					connection.setAutoCommit(true);
				} catch (Exception exc) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (Exception exc) {
				}

		}
	}

	/**
	 * Returns null when no row has this id. Otherwise it maps the row, attaches the composite
	 * value type, and copies the name, the audit fields and the four boolean flags into their
	 * typed sub-values.
	 */
	public UibPasswordLevel getPasswordLevel(String passwordLevelId)
			throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			UibPasswordLevel passwordLevel = null;
			DataSource dataSource = (DataSource) InitialContextManager
					.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			// выполняем выборку данных по полям
			StringBuilder sql = new StringBuilder();
			sql.append("select NAME, CREATEDBY, CREATED, CHANGEDBY, CHANGED, PASSWORDLENGTH, "
					+ "SMALLLETTERSREQUIRED, BIGLETTERSREQUIRED, DIGITSREQUIRED, "
					+ "SPECIALSYMBOLSREQUIRED, CHECKPASSWORDHISTORY, AUTHENTICATIONATTEMPTSAMOUNT, "
					+ "LOCKUSERTIMEMIN, PASSWORDVALIDDAYS, PASSWORDWARNINGDAYS, PASSWORDRECOVERYATTEMPTSAMOUNT, "
					+ "SESSIONVALIDMINUTES, SESSIONSTATEIBVALIDHOURS \n"
					+ "from UIB_PASSWORDLEVEL \n" + "where OBJECTID = ?");
			PreparedStatement statement = connection
					.prepareStatement(SQLBuilder.prepareQuery(sql.toString()));
			statement.setString(1, passwordLevelId);
			resultSet = statement.executeQuery();

			if (resultSet.next()) {
				// The id is passed in separately because this select does not return OBJECTID.
				passwordLevel = resultSet2PasswordLevel(passwordLevelId,
						resultSet);
				passwordLevel
						.setValueType((UcValueTypeComposition) getValueTypeManager()
								.getValueType(Constants.UIB_DOMAINID, "Type_PasswordLevel"));
				passwordLevel
						.getValue()
						.getValueByValueTypeName("Type_PasswordLevel_Name",
								UcValueText.class)
						.setText(passwordLevel.getName());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_CreatedBy",
								UcValueText.class)
						.setText(passwordLevel.getCreatedBy());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_Created",
								UcValueDateTime.class)
						.setValue(passwordLevel.getCreated());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_ChangedBy",
								UcValueText.class)
						.setText(passwordLevel.getChangedBy());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_Changed",
								UcValueDateTime.class)
						.setValue(passwordLevel.getChanged());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_SmallLettersRequired",
								UcValueBoolean.class)
						.setValue(passwordLevel.isSmallLettersRequired());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_BigLettersRequired",
								UcValueBoolean.class)
						.setValue(passwordLevel.isBigLettersRequired());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_DigitsRequired",
								UcValueBoolean.class)
						.setValue(passwordLevel.isDigitsRequired());
				passwordLevel
						.getValue()
						.getValueByValueTypeName(
								"Type_PasswordLevel_SpecialSymbolsRequired",
								UcValueBoolean.class)
						.setValue(passwordLevel.isSpecialSymbolsRequired());

				passwordLevel.getPasswordLengthList();
				passwordLevel.getCheckPasswordHistoryList();
				passwordLevel.getAuthenticationAttemptsAmountList();
				passwordLevel.getLockUserTimeMinList();
				passwordLevel.getPasswordValidDaysList();
				passwordLevel.getPasswordWarningDaysList();
				passwordLevel.getPasswordRecoveryAttemptsAmountList();
				passwordLevel.getSessionValidMinutesList();
				
				// этот объект делается для вьюконтроллера,
				// здесь нужно зафиксировать состояние
				// его value
				passwordLevel.getValue().fixResetValuePoint();
			}
			return passwordLevel;
		} catch (Exception exc) {
			// SOZException thrown while building the value passes through, and other exceptions
			// are wrapped.
			if (exc instanceof SOZException)
				throw (SOZException) exc;
			else
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null)
				try {
					resultSet.close();
				} catch (Exception exc) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (Exception exc) {
				}
		}
	}

	/**
	 * Returns every level, ordered case-insensitively by name. Unlike getPasswordLevel, this
	 * method attaches no value type and fills no typed sub-values; it only maps plain columns.
	 */
	public List<UibPasswordLevel> getPasswordLevels() throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			List<UibPasswordLevel> passwordLevels = new ArrayList<UibPasswordLevel>();
			DataSource dataSource = (DataSource) InitialContextManager
					.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			
			// выполняем выборку данных по полям
			StringBuilder sql = new StringBuilder();
			sql.append("select OBJECTID, NAME, CREATEDBY, CREATED, CHANGEDBY, CHANGED, PASSWORDLENGTH, " 
					+ "SMALLLETTERSREQUIRED, BIGLETTERSREQUIRED, DIGITSREQUIRED, " 
					+ "SPECIALSYMBOLSREQUIRED, CHECKPASSWORDHISTORY, AUTHENTICATIONATTEMPTSAMOUNT, "
					+ "LOCKUSERTIMEMIN, PASSWORDVALIDDAYS, PASSWORDWARNINGDAYS, PASSWORDRECOVERYATTEMPTSAMOUNT, "
					+ "SESSIONVALIDMINUTES, SESSIONSTATEIBVALIDHOURS \n" 
					+ "from UIB_PASSWORDLEVEL \n" 
					+ "order by lower(NAME)");
			Statement statement = connection.createStatement();
			resultSet = statement.executeQuery(SQLBuilder.prepareQuery(sql.toString()));

			while (resultSet.next()) {
				// OBJECTID is read by name here because this query, unlike getPasswordLevel's,
				// selects it.
				passwordLevels.add(resultSet2PasswordLevel(resultSet.getString("OBJECTID"), resultSet));
			}
			return passwordLevels;
		} catch (Exception exc) {
			if (exc instanceof SOZException)
				throw (SOZException) exc;
			else
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null)
				try {
					resultSet.close();
				} catch (Exception exc) {
				}
			if (connection != null)
				try {
					connection.close();
				} catch (Exception exc) {
				}
		}
	}

	/**
	 * Reads columns by name, so it works for both selects whatever their column order. Under JDBC
	 * rules a SQL NULL gives 0 from getInt and false from getBoolean. A NULL CREATED or CHANGED
	 * throws NullPointerException, which the callers rethrow as SOZException.
	 */
	private UibPasswordLevel resultSet2PasswordLevel(String passwordLevelId,
			ResultSet resultSet) throws SQLException {
		return new UibPasswordLevel(passwordLevelId, resultSet.getString("NAME"),
				resultSet.getString("CREATEDBY"), 
				new Date(resultSet.getTimestamp("CREATED").getTime()),
				resultSet.getString("CHANGEDBY"), 
				new Date(resultSet.getTimestamp("CHANGED").getTime()),
				resultSet.getInt("PASSWORDLENGTH"),
				resultSet.getBoolean("SMALLLETTERSREQUIRED"), 
				resultSet.getBoolean("BIGLETTERSREQUIRED"), 
				resultSet.getBoolean("DIGITSREQUIRED"), 
				resultSet.getBoolean("SPECIALSYMBOLSREQUIRED"),
				resultSet.getInt("CHECKPASSWORDHISTORY"),
				resultSet.getInt("AUTHENTICATIONATTEMPTSAMOUNT"),
				resultSet.getInt("LOCKUSERTIMEMIN"),
				resultSet.getInt("PASSWORDVALIDDAYS"),
				resultSet.getInt("PASSWORDWARNINGDAYS"),
				resultSet.getInt("PASSWORDRECOVERYATTEMPTSAMOUNT"),
				resultSet.getInt("SESSIONVALIDMINUTES"),
				resultSet.getInt("SESSIONSTATEIBVALIDHOURS"));
	}
}
