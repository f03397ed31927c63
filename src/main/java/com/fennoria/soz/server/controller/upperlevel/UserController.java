/*
 * Manages user accounts, their role records and orgunits, mixing direct JDBC on the
 * PostgresSopkaDS data source with catalog objects handled through the entity manager inherited
 * from ADataController. createUcSession, handleWrongAuthenticationAttempt and
 * handlePasswordRecovery read and update the lock, attempt and password columns of USERS, and
 * report security events to the recipients returned by searchAllAdminUsers. getUserRole loads role
 * records (SozUserRole) and detaches them, so edits stay in memory until saveUserRole normalises
 * the role items, mirrors orgunit selections into value arrays and saves them. Methods that need
 * the entity manager open their own transaction when none is set and close it through
 * endOwnTransaction, so a caller that set one keeps control of the commit. Audit lines go to the
 * useroperations logger, mostly from finally blocks, so many operations log NOK as well as OK.
 */
package com.fennoria.soz.server.controller.upperlevel;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.IUserRole;
import com.fennoria.lib.ucatalog.common.utils.MailSender;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.common.utils.crypto.PasswordGenerator;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozOrgunit;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.ForgotPasswordResult;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.data.WrongLoginDescriptor;
import com.fennoria.soz.server.controller.data.datamart.iskdata.RzdIskUserUcObject;
import com.fennoria.uib.server.controller.GriibController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Relies on ADataController for getEntityManager, getController, getObjectManager and
 * saveUcObject. The entity manager is state shared by all methods of an instance: methods that
 * find it null create one and clear it afterwards, while checkPasswordValidity expects the caller
 * to have set it already.
 */
public class UserController extends ADataController {

	/**
	 * Audit log. Each entry is one semicolon-separated line: domain id, catalog class name,
	 * operation code, OK or NOK state, the acting user's designation, the acting user's orgunit
	 * and a free-text detail. handlePasswordRecovery puts the login in the designation slot and
	 * leaves the orgunit slot empty.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	/**
	 * Diagnostic log for warnings and errors, kept apart from the audit lines.
	 */
	private static Logger logger = Logger.getLogger(UserController.class);

	/**
	 * Passes no session and the default-role string "0", which getUserRole treats as no defaults.
	 * A user without a role record therefore gets an unsaved record holding list item 0.
	 */
	public SozUserRole getUserRole(String userId) throws SOZException {
		return getUserRole(null, userId, String.valueOf(0));
	}

	/**
	 * Returns the role record for userId and creates one in memory when none exists.
	 * defaultUserRolesStr is a comma-separated list of list-item indexes. When it is present and
	 * not "0", a new record takes those items and is saved through saveUserRole; otherwise the new
	 * record holds item 0 and is not saved. Existing records get their orgunit arrays copied into
	 * the object-id fields. The result is detached from the entity manager, so later changes to it
	 * are not written back unless it is passed to saveUserRole.
	 */
	public SozUserRole getUserRole(UcSession ucSession, String userId, String defaultUserRolesStr) throws SOZException {
		boolean completed = false;
		// A null manager means no caller transaction is running, so this call opens one and must
		// close it in finally. A manager set by the caller is used as it is and left open.
		boolean ownTransaction = getEntityManager() == null;
		try {
			if (ownTransaction) {
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
				setEntityManager(entityManagerFactory.createEntityManager());
				getEntityManager().getTransaction().begin();
			}

			int[] defaultUserRoles = null;
			// Example: " 2, 4" splits into " 2" and " 4", which are trimmed and parsed to [2, 4].
			// A non-numeric part throws NumberFormatException, which this method does not catch,
			// so the finally block rolls back a transaction it owns.
			if (!StringUtils.isEmpty(defaultUserRolesStr) && !String.valueOf(0).equals(defaultUserRolesStr)) {
				String[] defaultUserRolesArr = defaultUserRolesStr.split(",");
				defaultUserRoles = new int[defaultUserRolesArr.length];
				for (int index = 0; index < defaultUserRolesArr.length; index++) {
					defaultUserRoles[index] = Integer.parseInt(defaultUserRolesArr[index].trim());
				}
			}

			// getUserRoleByUserId detaches its result as well, so a found record is already
			// outside the persistence context here.
			SozUserRole userRole = getUserRoleByUserId(userId);

			if (userRole == null) {
				// Domain 30 is the same domain getUserRoleByUserId searches, so a record created
				// here is found by later lookups once it has been saved.
				userRole = (SozUserRole) createEmptyUcObject(Integer.valueOf(30), "Class_UserRole");
				userRole.getUserId().setObjectId(userId);

				if (defaultUserRoles == null) {
					// Without defaults the record gets list item 0 and is not saved, so every
					// later call for this user builds the same unsaved record again.
					userRole.getRole().getListItems().add(userRole.getRole().getValueTypeList().getListItemByIndex(0));
				} else {
					try {
						for (int index = 0; index < defaultUserRoles.length; index++) {
							userRole.getRole().getListItems().add(userRole.getRole().getValueTypeList().getListItemByIndex(defaultUserRoles[index]));
						}
						SOZSessionData sessionData = new SOZSessionData();
						sessionData.setUcSession(ucSession);
						// Saving makes the default roles durable, so later lookups find this
						// record instead of building a new one. The session passed in is the actor
						// saveUserRole records if it writes an audit line.
						userRole = saveUserRole(sessionData, userRole);
					} catch (Exception exc) {
						// Any exception from adding the default items or from saving them falls
						// back to item 0 with a null designation. Nothing is rethrown, so the
						// caller still gets a record, but it is unsaved.
						logger.warn("Cannot create SozUserRole object from defaults", exc);
						userRole.getRole().getListItems().clear();
						userRole.getRoleDesignation().setText(null);
						userRole.getRole().getListItems().add(userRole.getRole().getValueTypeList().getListItemByIndex(0));
					}
				}
			} else {
				// Stored records keep their orgunits in value arrays. Copying them into the
				// object-id fields gives callers and saveUserRole plain id sets to work on.
				readOrgunitField(userRole, userRole.getOrgunitAdminArray(), userRole.getOrgunitAdminObject());
				readOrgunitField(userRole, userRole.getOrgunitOperatorArray(), userRole.getOrgunitOperatorObject());
			}

			// The child values are detached as well as the record, so edits made by callers stay
			// in memory until saveUserRole runs.
			for (UcValue value : ((UcValueComposition) userRole.getValue()).getValues()) {
				getEntityManager().detach(value);
			}
			getEntityManager().detach(userRole);

			// Set only after detaching, so an exception anywhere above makes endOwnTransaction
			// roll back instead of commit.
			completed = true;
			return userRole;
		} catch (UCatalogException ucexc) {
			// Catalog failures become a database access error. Runtime exceptions are not caught
			// and pass through unchanged.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		} finally {
			if (ownTransaction) {
				endOwnTransaction(completed);
			}
		}
	}

	/**
	 * Collects the object ids held in an orgunit value array and sets them on the single object
	 * field. Each id goes through Integer.parseInt, so "057" comes back as "57" and duplicates
	 * collapse in the set. A non-numeric id throws NumberFormatException. A null or empty array
	 * leaves the field as it was.
	 */
	private void readOrgunitField(SozUserRole userRole, UcValueArray orgunitsValue, UcValueObject orgunitField) throws SOZException {
		if (orgunitsValue != null && !orgunitsValue.isEmpty() && !orgunitsValue.getValues().isEmpty()) {
			Set<Integer> orgunitIds = new HashSet<>(orgunitsValue.getValues().size());
			for (UcValue orgunitValue : orgunitsValue.getValues()) {
				UcValueObject orgunitIntId = (UcValueObject) orgunitValue;
				orgunitIds.add(Integer.parseInt(orgunitIntId.getObjectId()));
			}
			orgunitField.setObjectIds(TextUtils.string2StringSet(TextUtils.objectCollection2String(orgunitIds, ","), ","));
		}
	}

	/**
	 * Finds a role record whose user id field equals userId, using search criteria built from an
	 * empty record. The search runs with object loading turned off, so the match is fetched again
	 * by its id through getObject. Returns null when nothing matches; with several matches the
	 * first one in search order is used.
	 */
	private SozUserRole getUserRoleByUserId(String userId) throws UCatalogException {
		SozUserRole userRoleCriteria = (SozUserRole) createEmptyUcObject("Class_UserRole");
		SearchCriteriaProperties searchCriteriaProperties = new SearchCriteriaProperties();
		searchCriteriaProperties.setDomainId(30);
		searchCriteriaProperties.setLoadObjects(false);

		userRoleCriteria.getUserId().setObjectId(userId);
		List<UcObject> userRoles = getObjectManager().searchObjects(userRoleCriteria, null, true, searchCriteriaProperties);

		SozUserRole userRole = null;
		if (userRoles != null && !userRoles.isEmpty()) {
			userRole = (SozUserRole) getObjectManager().getObject(userRoles.get(0).getId());
		}

		// Detaching keeps the loaded record from being flushed when the surrounding transaction
		// commits, even if callers change it.
		if (userRole != null) {
			for (UcValue value : ((UcValueComposition) userRole.getValue()).getValues()) {
				getEntityManager().detach(value);
			}
			getEntityManager().detach(userRole);
		}

		return userRole;
	}

	/**
	 * Normal login path: the lock and password expiry checks apply.
	 */
	public UcSession createUcSession(String userName) throws SOZException {
		return createUcSession(userName, Boolean.valueOf(false));
	}

	/**
	 * Builds the session for a login name from one USERS row, joined to its orgunit, both object
	 * rows and the password level. The login is matched case-insensitively, and deleted users,
	 * non-UIB users and id -1 are skipped. When temp is false, a locked account or an expired
	 * password throws a SOZException, and a passing login resets the attempt counters and the lock
	 * time. Role, role id and designation come from getUserRole. When no row matches, every field
	 * keeps its initial value and the session is still built from them.
	 */
	public UcSession createUcSession(String userName, Boolean temp) throws SOZException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			String userId = null;
			String firstName = null;
			String lastName = null;
			String fatherName = null;
			boolean isSystem = false;
			String roadId = null;
			String userDesignation = null;
			String roleDesignation = null;
			String roleId = null;
			String userCompanyId = null;
			String userOrgunitId = null;
			String defaultUserRoles = null;
			boolean changePassword = false;
			IUserRole userRoleObject = null;
			int passwordViolationAttempts = 0;
			int passwordRecoveryAttempts = 0;
			Date lockedTillDate = null;
			int sessionValidMinutes = 0;
			int sessionStateIbValidHours = 0;
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			// The lowered login is bound as parameter 1 and compared with lower(LOGIN). The
			// deleted state and the UIB flag are written into the statement text.
			preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(
					new StringBuilder().append("select usr.ID, org.ID, org.ROADID, usr.FIRSTNAME, usr.LASTNAME, usr.FATHERNAME, orgobj.SYSTEM + usrobj.SYSTEM, UIBDEFAULTROLE, usr.PASSWORDVIOLATIONATTEMPTS, usr.ACCOUNTLOCKEDTILLDATE, usr.CHANGEPASSWORD, usr.PASSWORDCREATEDDATE, usr.TEMPPASSWORDCREATEDDATE, usr.PASSWORDLEVEL, usr.ACCOUNTLOCKED, usr.PASSWORDRECOVERYATTEMPTS, pl.SESSIONVALIDMINUTES, pl.SESSIONSTATEIBVALIDHOURS \nfrom USERS usr join ORGUNIT org on usr.ORGUNITID = org.ID join OBJECT usrobj on usr.ID = usrobj.ID join OBJECT orgobj on org.ID = orgobj.ID join UIB_PASSWORDLEVEL pl on usr.PASSWORDLEVEL = pl.OBJECTID \nwhere \n\tusr.id <> -1 \n\tand lower(usr.LOGIN) = ?")
							.append(" \n\tand not usrobj.STATETYPEID = ").append(SozUser.ISKUSER_STATETYPE_DELETED).append(" \n\tand usr.UIBUSER = ").append("true").toString()));
			preparedStatement.setString(1, userName.toLowerCase());
			resultSet = preparedStatement.executeQuery();

			// Only the first matching row is read.
			if (resultSet.next()) {
				userId = resultSet.getString(1);
				userOrgunitId = String.valueOf(resultSet.getInt(2));
				roadId = String.valueOf(resultSet.getInt(3));
				firstName = resultSet.getString(4);
				lastName = resultSet.getString(5);
				fatherName = resultSet.getString(6);
				// Column 7 is the sum of the orgunit's and the user's SYSTEM flags, so either flag
				// above zero makes this a system session.
				isSystem = resultSet.getInt(7) > 0;
				defaultUserRoles = resultSet.getString(8);
				passwordViolationAttempts = resultSet.getInt(9);
				passwordRecoveryAttempts = resultSet.getInt("PASSWORDRECOVERYATTEMPTS");

				// Temp sessions skip every lock and expiry check. They also keep
				// sessionValidMinutes and sessionStateIbValidHours at 0, because those columns are
				// read only in this branch.
				if (!temp) {

					// User id 1510 is exempt from this hard-lock check and from the expiry check
					// below.
					if (!userId.equals("1510") && resultSet.getBoolean("ACCOUNTLOCKED")) {
						throw new SOZException(Constants.ERROR_USER_LOCKED);
					}

					lockedTillDate = null;
					// getTimestamp returns null for an unset column, and the NullPointerException
					// from getTime is swallowed, so lockedTillDate stays null.
					try {
						lockedTillDate = new Date(resultSet.getTimestamp(10).getTime());
					} catch (Exception exc) {
						/* do nothing. Most likely lockedTillDate is null */ }
					if (lockedTillDate != null) {
						Date currentDate = new Date();
						if (!lockedTillDate.before(currentDate)) {

							// Remaining lock time in whole minutes, rounded down. 90 seconds left
							// gives 1. 30 seconds left gives 0, which the next step raises to 1 so
							// the message never shows 0 minutes.
							int lockUserTimeMin = (int) ((lockedTillDate.getTime() - currentDate.getTime()) / (60 * 1000));

							if (lockUserTimeMin == 0) {
								lockUserTimeMin = 1;
							}

							// Always true by this point: the lock end is now or later and the
							// value is at least 1, so any lock end not in the past refuses the
							// login.
							if (lockUserTimeMin > 0) {
								throw new SOZException(Constants.ERROR_USER_LOCKED, String.valueOf(lockUserTimeMin));
							}
						}
					}

					changePassword = resultSet.getBoolean(11);
					Date passwordCreatedDate = null;
					int expireMinutes;

					// A temporary password is valid for 60 minutes from TEMPPASSWORDCREATEDDATE
					// (column 13). When that column is null, the base is now, so the password
					// counts as unexpired for this login. A regular password lasts the level's
					// valid days from PASSWORDCREATEDDATE (column 12): 90 days give 90*24*60 =
					// 129600 minutes.
					if (changePassword) {
						try {
							passwordCreatedDate = new Date(resultSet.getTimestamp(13).getTime());
						} catch (Exception exc) {
							passwordCreatedDate = new Date();
						}
						expireMinutes = 60;
					} else {
						passwordCreatedDate = new Date(resultSet.getTimestamp(12).getTime());

						PasswordLevelController passwordLevelController = getController("uibPasswordLevel",
								PasswordLevelController.class);
						UibPasswordLevel passwordLevel = passwordLevelController.getPasswordLevel(resultSet.getString(14));
						expireMinutes = passwordLevel.getPasswordValidDays() * 24 * 60;
					}

					// DateTimeUtils.add moves the creation time forward by expireMinutes. A result
					// earlier than now means the password has expired.
					if (!userId.equals("1510") && DateTimeUtils.add(passwordCreatedDate, Calendar.MINUTE, expireMinutes).before(new Date())) {
						throw new SOZException(Constants.ERROR_USER_PWD_EXPIRED);
					}

					sessionValidMinutes = resultSet.getInt("SESSIONVALIDMINUTES");
					sessionStateIbValidHours = resultSet.getInt("SESSIONSTATEIBVALIDHOURS");
				}

				// Runs when either counter is nonzero or when a lock end time was read. Temp
				// sessions never read one, and by here any lock end read lies in the past. Because
				// this happens before the role is loaded, a later failure in getUserRole still
				// leaves the counters reset.
				if (passwordViolationAttempts > 0 || lockedTillDate != null || passwordRecoveryAttempts > 0) {
					connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(new StringBuilder().append("update USERS set PASSWORDVIOLATIONATTEMPTS = 0, PASSWORDRECOVERYATTEMPTS = 0, ACCOUNTLOCKEDTILLDATE = null where ID = '")
							.append(userId).append("'").toString()));
				}
			}

			userCompanyId = roadId;

			// Example: last name "L", first name "F" and no father name give "L F". Missing parts
			// are dropped and trim removes the trailing space.
			userDesignation = (((lastName != null) ? (lastName + " ") : "") + ((firstName != null) ? (firstName + " ") : "") + ((fatherName != null) ? fatherName : "")).trim();

			UcSession ucSession = new UcSession(userId, userName, userDesignation);
			// defaultUserRoles holds the UIBDEFAULTROLE column. A non-empty value other than "0"
			// makes getUserRole create and save a role record from it when the user has none.
			SozUserRole userRole = getUserRole(ucSession, userId, defaultUserRoles);

			// System sessions replace the role items with items 2 and 4 in memory only; the
			// detached record is not saved here. The id "2_4" is fixed, and the designation is
			// item 4's name followed by item 2's name, not the stored designation.
			if (isSystem) {
				userRole.getRole().getNotNullListItems().clear();
				UcListItem operatorRole = userRole.getRole().getValueTypeList().getListItemByIndex(2);
				UcListItem adminRole = userRole.getRole().getValueTypeList().getListItemByIndex(4);
				userRole.getRole().getListItems().add(operatorRole);
				userRole.getRole().getListItems().add(adminRole);
				roleId = new StringBuilder().append(2).append("_").append(4).toString();
				roleDesignation = new StringBuilder().append(adminRole.getName()).append(", ").append(operatorRole.getName()).toString();
			} else if (userRole == null || userRole.getRole().isEmpty()) {
				roleDesignation = userRole.getRole().getValueTypeList().getListItemByIndex(0).getName();
				roleId = String.valueOf(0);
			} else {
				// The stored designation becomes the display text. The role id is rebuilt from the
				// held items in the order the value type lists them, joined by "_": held items 3
				// and 1 in a list ordered 0 to 4 give "1_3".
				roleDesignation = userRole.getRoleDesignation().getText();
				// A record saved without a designation is shown as item 0 with id "0", whatever
				// items it holds.
				if (roleDesignation == null) {
					roleDesignation = userRole.getRole().getValueTypeList().getListItemByIndex(0).getName();
					roleId = String.valueOf(0);
				} else {
					Set<Integer> listItemIndexes = new HashSet<>(userRole.getRole().getListItems().size());
					for (UcListItem listItem : userRole.getRole().getListItems()) {
						listItemIndexes.add(listItem.getIndex());
					}

					StringBuilder roleIdStr = new StringBuilder();
					for (UcListItem listItem : userRole.getRole().getValueTypeList().getListItems()) {
						if (!listItemIndexes.contains(listItem.getIndex())) {
							continue;
						}
						if (roleIdStr.length() != 0) {
							roleIdStr.append("_");
						}
						roleIdStr.append(listItem.getIndex());
					}
					roleId = roleIdStr.toString();
				}
			}
			userRoleObject = userRole;

			ucSession.setRoleDesignation(roleDesignation);
			ucSession.setRoleId(roleId);
			ucSession.setRole(userRoleObject);
			ucSession.setCompanyId(userCompanyId);
			ucSession.setOrgunitId(userOrgunitId);
			ucSession.setChangePassword(changePassword);
			ucSession.setChangePassword(changePassword);
			// Both values stay 0 for temp sessions and for unmatched logins, since they are read
			// only in the non-temp branch.
			ucSession.setSessionValidMinutes(sessionValidMinutes);
			ucSession.setSessionStateIbValidHours(sessionStateIbValidHours);

			return ucSession;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Each resource is closed in its own try, so a failing close does not leave the later
			// ones open.
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Reports whether any UIB user already has this login. The comparison ignores case and
	 * surrounding spaces, and single quotes are doubled before the login goes into the statement
	 * text. Deleted users are not excluded, so their logins still count as taken.
	 */
	public boolean checkLoginExists(String login) {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(
					new StringBuilder().append("select ID from USERS usr where lower(usr.login) = '").append(login.toLowerCase().trim().replace("'", "''")).append("' and usr.UIBUSER = ").append("true").toString()));
			boolean result = resultSet.next();
			resultSet.close();
			return result;

		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Resolves the role through getUserRole. For a user without a role record that yields item 0
	 * only, and therefore an empty result.
	 */
	public String getAdminOrgunitChildOrgunitIds(String userId) throws SOZException {
		SozUserRole userRole = getUserRole(userId);
		return getAdminOrgunitChildOrgunitIds(userRole);
	}

	/**
	 * When the role holds item 3, returns a comma-separated list of the role's admin orgunits and
	 * all their active descendants; otherwise returns an empty string. searchUsers turns an empty
	 * string into a condition no user meets, so an empty result restricts the search to nothing
	 * rather than lifting the restriction.
	 */
	public String getAdminOrgunitChildOrgunitIds(SozUserRole userRole) {
		Connection connection = null;
		PreparedStatement getChildOrgunitIdsPreparedStatement = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			if (userRole.getRole().contains(3)) {
				Set<Integer> childOrgunitIds = new HashSet<>();
				// One statement serves the whole walk. Parameter 2, the object state 201, is fixed
				// here, and getChildOrgunitIds sets parameter 1 for each orgunit. 201 is the state
				// saveOrgunit gives new orgunits, so only children in that state are followed.
				getChildOrgunitIdsPreparedStatement = connection.prepareStatement("select org.id from orgunit org join object o on org.id=o.id where org.parentorgunitid=? and o.statetypeid=?");
				getChildOrgunitIdsPreparedStatement.setInt(2, 201);

				if (!userRole.getOrgunitAdminObject().isEmpty()) {
					for (String orgunitId : userRole.getOrgunitAdminObject().getObjectIds()) {
						getChildOrgunitIds(Integer.valueOf(orgunitId), childOrgunitIds, getChildOrgunitIdsPreparedStatement);
					}
				}
				return TextUtils.objectCollection2String(childOrgunitIds, ",");
			} else {
				return new String();
			}
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (getChildOrgunitIdsPreparedStatement != null) {
				try {
					getChildOrgunitIdsPreparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Depth-first walk that adds the current id and then the subtrees of its children to
	 * orgunitIds. Children are copied into a local set and the result set is closed before
	 * recursing, because each level re-executes the same PreparedStatement, and re-executing
	 * closes any result set still being read. Example: 5 with children 7 and 9, where 9 has child
	 * 11, adds 5, 7, 9 and 11.
	 */
	private void getChildOrgunitIds(int currentOrgunitId, Set<Integer> orgunitIds, PreparedStatement preparedStatement) throws SQLException {
		ResultSet resultSet = null;
		try {
			orgunitIds.add(currentOrgunitId);
			preparedStatement.setInt(1, currentOrgunitId);
			resultSet = preparedStatement.executeQuery();

			Set<Integer> childOrgunitIds = new HashSet<>();
			while (resultSet.next()) {
				childOrgunitIds.add(resultSet.getInt(1));
			}
			resultSet.close();

			for (Integer childOrgunitId : childOrgunitIds) {
				getChildOrgunitIds(childOrgunitId, orgunitIds, preparedStatement);
			}
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
		}
	}

	/**
	 * Normalises the role items, fills missing admin or operator orgunits from the user's own
	 * orgunit, and mirrors the orgunit and road selections into their value arrays. It then
	 * rebuilds the designation, saves through saveUcObject and returns the saved record. An audit
	 * line with OK or NOK is written in finally only when the items or orgunits changed, using the
	 * actor from sessionData.
	 */
	public SozUserRole saveUserRole(SOZSessionData sessionData, SozUserRole userRole) throws SOZException {
		boolean changed = false;
		boolean success = false;
		// The user row is read before any change. getUser with no session data never applies
		// UIBDEFAULTROLE, so this lookup cannot lead back into saveUserRole. The user's orgunit
		// fills missing role orgunits, and the user's name goes into the audit line.
		SozUser user = getUser(null, userRole.getUserId().getObjectId());
		String valueChanges = null;
		try {
			UcClass virtualOrgunitClass = getClassManager().getClass(Constants.SOZ_DOMAINID, "Class_VirtualOrgunitId");
			UcValueTypeObject orgunitType = (UcValueTypeObject) virtualOrgunitClass.getValueType();

			UcClass virtualRoadClass = getClassManager().getClass(Constants.SOZ_DOMAINID, "Class_VirtualSozRoad");
			UcValueTypeObject sozRoadType = (UcValueTypeObject) virtualRoadClass.getValueType();

			// Road selections are mirrored first; this step does not depend on the role items.
			saveObjectRoadField(userRole.getObjectRoadsOperatorList(), userRole.getObjectRoadsOperatorArray(), sozRoadType);

			// An empty role list is stored as item 0.
			if (userRole.getRole().isEmpty()) {
				userRole.getRole().getNotNullListItems().add(userRole.getRole().getValueTypeList().getListItemByIndex(0));
			} else {

				// Item 0 is kept only as the sole item; alongside others it is dropped. Then item
				// 4 removes item 3, and item 2 removes item 1. Example: items 0, 1 and 2 become 1
				// and 2, and then only 2.
				if (userRole.getRole().getListItems().size() > 1) {
					userRole.getRole().removeListItem(0);
				}

				if (userRole.getRole().hasListItem(4)) {
					userRole.getRole().removeListItem(3);
				}

				if (userRole.getRole().hasListItem(2)) {
					userRole.getRole().removeListItem(1);
				}

				String orgunitId = null;
				// Item 3 needs at least one admin orgunit and item 1 at least one operator
				// orgunit. When one is missing, the user's own orgunit is used; it is read once
				// and shared by both fields.
				if (userRole.getRole().hasListItem(3) && userRole.getOrgunitAdminObject().isEmpty()) {
					orgunitId = user.getOrgunitId();
					userRole.getOrgunitAdminObject().setObjectIds(Collections.singleton(orgunitId));
				}
				if (userRole.getRole().hasListItem(1) && userRole.getOrgunitOperatorObject().isEmpty()) {
					if (StringUtils.isEmpty(orgunitId)) {
						orgunitId = user.getOrgunitId();
					}
					userRole.getOrgunitOperatorObject().setObjectIds(Collections.singleton(orgunitId));
				}

			}

			// If the record reports neither isOperatorOrgunit nor isOperatorGlobal while a group
			// head id exists for the user, the save fails with a validation error before anything
			// is written.
			if (!userRole.isOperatorOrgunit() && !userRole.isOperatorGlobal()) {
				GriibController griibController = getController("uibGriib", GriibController.class);
				if (griibController.getUserGriibId(userRole.getUserId().getObjectId(), null) != null) {
					throw new SOZException(Constants.ERROR_VALIDATION,
							"Пользователь должен быть Аудитором ИБ или Аудитором КЦ СОПКА т.к. он является руководителем / заместителем руководителя ГРИИБ", true);
				}

			}

			// Ids are taken before and after mirroring. The sets are TreeSets, so the comparison
			// ignores order and only a real change in the ids counts: [7, 5] before and [5, 7]
			// after is unchanged.
			Set<String> adminOrgunitIds = getOrgunitIdsFromArray(userRole.getOrgunitAdminArray());

			saveOrgunitField(userRole.getOrgunitAdminObject(), userRole.getOrgunitAdminArray(), orgunitType);

			changed = !adminOrgunitIds.equals(getOrgunitIdsFromArray(userRole.getOrgunitAdminArray()));

			Set<String> operatorOrgunitIds = getOrgunitIdsFromArray(userRole.getOrgunitOperatorArray());

			saveOrgunitField(userRole.getOrgunitOperatorObject(), userRole.getOrgunitOperatorArray(), orgunitType);

			if (!changed) {
				changed = !operatorOrgunitIds.equals(getOrgunitIdsFromArray(userRole.getOrgunitOperatorArray()));
			}

			// The designation is the names of the held items joined by ", " in value type order.
			// It is rebuilt when the items changed or when no designation is stored.
			if (userRole.getRole().isChanged() || userRole.getRoleDesignation().isEmpty()) {
				Set<Integer> listItemIndexes = new HashSet<>(userRole.getRole().getListItems().size());
				for (UcListItem listItem : userRole.getRole().getListItems()) {
					listItemIndexes.add(listItem.getIndex());
				}

				StringBuilder roleDesignation = new StringBuilder();
				for (UcListItem listItem : userRole.getRole().getValueTypeList().getListItems()) {
					if (!listItemIndexes.contains(listItem.getIndex())) {
						continue;
					}
					if (roleDesignation.length() != 0) {
						roleDesignation.append(", ");
					}
					roleDesignation.append(listItem.getName());
				}

				userRole.getRoleDesignation().setText(roleDesignation.toString());

				// Filling in a missing designation alone does not count as a change. Only changed
				// items or orgunits lead to an audit line.
				if (!changed && userRole.getRole().isChanged()) {
					changed = true;
				}
			}

			if (changed) {
				// Computed only when something changed, and before the save.
				valueChanges = BusinessDataHandler.getValueChanges(userRole.getValue(), new String[] { "Type_UserRole_RoleList" });
			}

			// saveUcObject returns the persisted record, which replaces the local one, so the
			// caller receives the saved state.
			userRole = (SozUserRole) super.saveUcObject(sessionData, userRole);

			success = true;

			return userRole;
		} catch (CloneNotSupportedException cnsexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		} finally {
			// Runs on failure too, so a rejected change is logged as NOK. A validation error
			// thrown before change detection leaves changed false, and nothing is logged.
			if (changed) {
				String userFio = (((user.getLastName() != null) ? (user.getLastName() + " ") : "") + ((user.getFirstName() != null) ? (user.getFirstName() + " ") : "")
						+ ((user.getFatherName() != null) ? user.getFatherName() : "")).trim();
				userOperationsLogger.info(new StringBuilder()
						.append(Constants.SOZ_DOMAINID).append(";")
						.append("Class_RzdIskUser").append(";")
						.append(Constants.OPERATION_ROLE_EDIT).append(";")
						.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
						.append(sessionData.getUcSession().getUserDesignation()).append(";")
						.append(sessionData.getUcSession().getOrgunitId()).append(";")
						.append(((userFio != null) ? ("пользователь: " + userFio + " (" + user.getLogin() + ")") : "")).append((!StringUtils.isEmpty(valueChanges)) ? (", изменения: " + valueChanges) : "")
						.toString());
			}
		}
	}

	/**
	 * Reads the object ids of an orgunit value array into a sorted set. An empty array gives an
	 * empty set, which lets saveUserRole compare contents before and after mirroring.
	 */
	private Set<String> getOrgunitIdsFromArray(UcValueArray orgunitsArrayValue) {
		Set<String> orgunitIds = new TreeSet<>();
		if (!orgunitsArrayValue.isEmpty()) {
			for (UcValue value : orgunitsArrayValue.getValues()) {
				orgunitIds.add(((UcValueObject) value).getObjectId());
			}
		}
		return orgunitIds;
	}

	/**
	 * Makes the value array hold exactly the ids of orgunitField, reusing existing value objects
	 * in iteration order. Each pair is overwritten with the next id, surplus values are removed,
	 * and missing ones are cloned from an empty value of orgunitType. Example: ids {5, 7, 9} over
	 * values [a, b] set a=5 and b=7 and add a clone holding 9; ids {5} over [a, b] set a=5 and
	 * remove b. A null or empty id set clears the array.
	 */
	private void saveOrgunitField(UcValueObject orgunitField, UcValueArray orgunitArray, UcValueTypeObject orgunitType) throws UCatalogException, SOZException, CloneNotSupportedException {
		Set<String> orgunitIds = orgunitField.getObjectIds();
		if (orgunitIds != null && !orgunitIds.isEmpty()) {
			Set<UcValue> orgunitValues = orgunitArray.getValues();
			if (orgunitValues == null) {
				// A missing value set is created and attached, so the loop can always append to
				// it.
				orgunitValues = new LinkedHashSet<>();
				orgunitArray.setValues(orgunitValues);
			}

			// New values are collected separately and added after the loop. Adding to
			// orgunitValues while its iterator is open would make that iterator fail on its next
			// call.
			Set<UcValue> addedValues = new HashSet<>();
			UcValueObject valueObject = (UcValueObject) BusinessDataHandler.createEmptyValue(orgunitType);
			Iterator<String> orgunitIdsIterator = orgunitIds.iterator();
			Iterator<UcValue> orgunitValuesIterator = orgunitValues.iterator();
			boolean orgunitIdsIteratorNext = orgunitIdsIterator.hasNext();
			boolean orgunitValuesIteratorNext = orgunitValuesIterator.hasNext();

			while (orgunitIdsIteratorNext || orgunitValuesIteratorNext) {

				if (!orgunitIdsIteratorNext) {
					orgunitValuesIterator.next();
					orgunitValuesIterator.remove();
				} else if (!orgunitValuesIteratorNext) {
					UcValueObject newOrgunitId = (UcValueObject) valueObject.clone();
					newOrgunitId.setObjectId(orgunitIdsIterator.next());
					addedValues.add(newOrgunitId);
				} else {
					UcValueObject orgunitId = (UcValueObject) orgunitValuesIterator.next();
					orgunitId.setObjectId(orgunitIdsIterator.next());
				}

				// Each flag is refreshed only while it is still true, so a finished iterator is
				// not queried again.
				if (orgunitIdsIteratorNext) {
					orgunitIdsIteratorNext = orgunitIdsIterator.hasNext();
				}
				if (orgunitValuesIteratorNext) {
					orgunitValuesIteratorNext = orgunitValuesIterator.hasNext();
				}
			}

			orgunitValues.addAll(addedValues);
		} else {
			if (!orgunitArray.isEmpty()) {
				orgunitArray.getValues().clear();
			}
		}
	}

	/**
	 * Same merge as saveOrgunitField, but the source is the selected items of the road list, and
	 * each value stores the item's index as its object id. Example: items with indexes 2 and 6
	 * over one existing value set it to "2" and add a clone holding "6". An empty list clears the
	 * array.
	 */
	private void saveObjectRoadField(UcValueList objectRoadsField, UcValueArray objectRoadsArray, UcValueTypeObject sozRoadType) throws UCatalogException, SOZException, CloneNotSupportedException {
		if (!objectRoadsField.isEmpty()) {
			Set<UcValue> objectRoadValues = objectRoadsArray.getValues();
			if (objectRoadValues == null) {
				objectRoadValues = new LinkedHashSet<>();
				objectRoadsArray.setValues(objectRoadValues);
			}

			Set<UcValue> addedValues = new HashSet<>();
			UcValueObject valueObject = (UcValueObject) BusinessDataHandler.createEmptyValue(sozRoadType);
			Iterator<UcListItem> objectRoadsIterator = objectRoadsField.getListItems().iterator();
			Iterator<UcValue> objectRoadsValuesIterator = objectRoadValues.iterator();
			boolean objectRoadIteratorNext = objectRoadsIterator.hasNext();
			boolean objectRoadsValuesIteratorNext = objectRoadsValuesIterator.hasNext();

			while (objectRoadIteratorNext || objectRoadsValuesIteratorNext) {

				if (!objectRoadIteratorNext) {
					objectRoadsValuesIterator.next();
					objectRoadsValuesIterator.remove();
				} else if (!objectRoadsValuesIteratorNext) {
					UcValueObject newObjectRoadId = (UcValueObject) valueObject.clone();
					newObjectRoadId.setObjectId(String.valueOf(objectRoadsIterator.next().getIndex()));
					addedValues.add(newObjectRoadId);
				} else {
					UcValueObject objectRoadId = (UcValueObject) objectRoadsValuesIterator.next();
					objectRoadId.setObjectId(String.valueOf(objectRoadsIterator.next().getIndex()));
				}

				if (objectRoadIteratorNext) {
					objectRoadIteratorNext = objectRoadsIterator.hasNext();
				}
				if (objectRoadsValuesIteratorNext) {
					objectRoadsValuesIteratorNext = objectRoadsValuesIterator.hasNext();
				}
			}

			objectRoadValues.addAll(addedValues);
		} else {
			if (!objectRoadsArray.isEmpty()) {
				objectRoadsArray.getValues().clear();
			}
		}
	}

	/**
	 * Returns the orgunit with this id, or null when there is none. No state filter applies, so
	 * deleted orgunits are returned too. orgunitId goes into the statement text as it is and must
	 * be numeric. The user amount is always 0 here.
	 */
	public SozOrgunit getOrgunit(String orgunitId) throws SOZException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			SozOrgunit orgunit = null;

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder().append("select org.name, org.extendedname, org.parentorgunitid, org.roadid from orgunit org where org.id = ").append(orgunitId).toString()));
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				orgunit = new SozOrgunit(orgunitId, resultSet.getString("name"), resultSet.getInt("parentorgunitid"), resultSet.getInt("roadid"), 0);
				orgunit.setExtendedName(resultSet.getString("extendedname"));
			}

			return orgunit;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	public SozUser getUser(String userId) throws SOZException {
		return getUser(null, userId);
	}

	/**
	 * Looks the user up by primary key. See getUserByFieldValue for how a session argument applies
	 * pending default roles.
	 */
	public SozUser getUser(SOZSessionData sessionData, String userId) throws SOZException {
		return getUserByFieldValue(sessionData, "id", userId);
	}

	public SozUser getUserByLogin(SOZSessionData sessionData, String login) throws SOZException {
		return getUserByFieldValue(sessionData, "login", login);
	}

	/**
	 * Loads one user, joined to the orgunit and object rows, by the named column; the only callers
	 * fix that column to "id" or "login". The road column holds the name produced by
	 * calculateRoadSqlValue. The loaded user gets its role attached and both password fields
	 * filled with a throwaway value. Returns null when no row matches.
	 */
	private SozUser getUserByFieldValue(SOZSessionData sessionData, String fieldName, String fieldValue) throws SOZException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			SozUser user = null;

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder().append(
					"select usr.id as userId, usr.lastname, usr.firstname, usr.fathername, usr.position, usr.phone, usr.mobilephone, usr.email, usr.login, org.id as orgunitId, org.name as orgunitName, ")
					.append(calculateRoadSqlValue("org.roadid")).append(" as road, usr.iskuser, usr.uibuser, usr.passwordlevel, usr.uibdefaultrole, usr.uuid, usr.category ").append("\n")
					.append("from users usr join orgunit org on usr.orgunitid = org.id join object obj on obj.id = usr.id ").append("\n").append("where usr.").append(fieldName).append(" = ?").toString()));
			// Types.OTHER leaves the parameter type to PostgreSQL, so the same text can bind to
			// the numeric id or to the text login. The login match is exact and case-sensitive,
			// unlike the lower() comparisons used at login.
			preparedStatement.setObject(1, fieldValue, Types.OTHER);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				user = new SozUser(resultSet.getString("userId"), resultSet.getString("lastname"), resultSet.getString("firstname"), resultSet.getString("fathername"), resultSet.getString("position"),
						resultSet.getString("phone"), resultSet.getString("mobilephone"), resultSet.getString("email"), resultSet.getString("login"), String.valueOf(resultSet.getInt("orgunitId")),
						resultSet.getString("orgunitName"), resultSet.getString("road"), null);
				user.setIskUser(resultSet.getBoolean("iskuser"));
				user.setUibUser(resultSet.getBoolean("uibuser"));
				user.setPasswordLevel(resultSet.getString("passwordlevel"));
				user.setUuid(resultSet.getString("uuid"));
				user.setCategory(resultSet.getString("category"));
			}

			if (user != null) {
				String uibDefaultRole = resultSet.getString("uibdefaultrole");
				// A pending UIBDEFAULTROLE is applied only when a session is given. getUserRole
				// creates and saves a role record from it if the user has none, and the column is
				// then reset to '0' so the defaults are not applied twice. Without a session the
				// column stays set for a later call, such as refreshUserRoles.
				if (sessionData != null && !StringUtils.isEmpty(uibDefaultRole) && !String.valueOf(0).equals(uibDefaultRole)) {
					user.setUserRole(getUserRole(sessionData.getUcSession(), user.getId(), uibDefaultRole));
					connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(new StringBuilder().append("update users set uibdefaultrole = '0' where id = ").append(user.getId()).toString()));
				}

				// The role is read again without defaults, so the attached record is the stored
				// one, including a record just saved above.
				user.setUserRole(getUserRole(user.getId()));

				// Both password fields get the current time in milliseconds as text. The query
				// never selects the password column, so no stored value reaches the object.
				String corruptedPasswordValue = String.valueOf(System.currentTimeMillis());
				user.setPassword(corruptedPasswordValue);
				user.setPassword2(corruptedPasswordValue);
			}
			return user;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Returns the PASSWORD column, the value saveUserPassword writes there, or null when no row
	 * has this id. userId goes into the statement text and must be numeric.
	 */
	public String getUserPassword(String userId) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			String password = null;

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select usr.password from users usr where usr.id = " + userId));
			if (resultSet.next()) {
				password = resultSet.getString("password");
			}
			return password;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Inserts or updates a user with direct SQL and returns the numeric id. A null id marks a new
	 * user: the id comes from sequence SEQ_OBJECT and is set on user, the object row is written,
	 * and then the USERS row with CHANGEPASSWORD false, UIBUSER true and ISKUSER false. An
	 * existing user has its UPDATEDATE touched and its fields, password level, UIB flag and
	 * orgunit rewritten. A non-empty password is then stored as a one-time password through
	 * saveUserPassword.
	 */
	public int saveUser(SOZSessionData sessionData, SozUser user, UcValueContainer userValueContainer) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		boolean isNew = user.getId() == null;
		boolean success = false;
		String emailValueChange = null;
		String valueChanges = null;
		try {

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			// Placed into the statement text, so timestamps come from the database clock, not from
			// the application server.
			String dbCurrentDate = "now()::timestamp";

			if (isNew) {
				resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select nextval('SEQ_OBJECT')"));
				resultSet.next();
				user.setId(String.valueOf(resultSet.getInt(1)));
				connection.createStatement()
						.executeUpdate(SQLBuilder
								.prepareQuery(new StringBuilder().append("insert into object(ID, STATETYPEID, CLASSID, CREATEDATE, UPDATEDATE, VERSION, USERSESSIONLOCKEDID, SYSTEM) values(").append(user.getId())
										.append(", ").append(203).append(", ").append(120).append(", ").append(dbCurrentDate).append(", ").append(dbCurrentDate)
										.append(", 0, 0, ").append(0).append(")").toString()));
				// getFilledUserFields returns a LinkedHashMap, so its keys (the column list) and
				// its values (the parameters) iterate in the same order and each column stays
				// paired with its value. Ten field columns plus PASSWORDLEVEL and ORGUNITID make
				// 12 parameters.
				Map<String, String> userFields = getFilledUserFields(user);
				StringBuilder insertQuery = new StringBuilder().append("insert into users(ID");
				for (String column : userFields.keySet()) {
					insertQuery.append(", ").append(column);
				}
				insertQuery.append(", PASSWORDLEVEL, CHANGEPASSWORD, ORGUNITID, UIBUSER, ISKUSER) values(")
						.append(user.getId());
				for (int index = 0; index < userFields.size(); index++) {
					insertQuery.append(", ?");
				}
				insertQuery.append(", ?")
						.append(", ").append("false")
						.append(", ?")
						.append(", ").append("true, false").append(")");
				try (PreparedStatement insertStatement = connection.prepareStatement(SQLBuilder.prepareQuery(insertQuery.toString()))) {
					int parameterIndex = 1;
					for (String value : userFields.values()) {
						// Types.OTHER lets PostgreSQL convert the text to each column's type; a
						// null value writes SQL NULL.
						insertStatement.setObject(parameterIndex++, value, Types.OTHER);
					}
					insertStatement.setObject(parameterIndex++, user.getPasswordLevel(), Types.OTHER);
					insertStatement.setObject(parameterIndex, user.getOrgunitId(), Types.OTHER);
					insertStatement.executeUpdate();
				}
				success = true;
			} else {
				int userId = Integer.parseInt(user.getId());
				connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(new StringBuilder().append("update object set UPDATEDATE = ").append(dbCurrentDate).append(" where ID = ").append(userId).toString()));
				Map<String, String> userFields = getFilledUserFields(user);
				StringBuilder updateQuery = new StringBuilder().append("update users set ");
				for (String column : userFields.keySet()) {
					updateQuery.append(column).append(" = ?,");
				}
				updateQuery.append("PASSWORDLEVEL = ?,")
						.append("UIBUSER = ").append(user.getUibUser() ? "true" : "false").append(",")
						.append("ORGUNITID = ? ")
						.append("where ID = ").append(userId);
				try (PreparedStatement updateStatement = connection.prepareStatement(SQLBuilder.prepareQuery(updateQuery.toString()))) {
					int parameterIndex = 1;
					for (String value : userFields.values()) {
						updateStatement.setObject(parameterIndex++, value, Types.OTHER);
					}
					updateStatement.setObject(parameterIndex++, user.getPasswordLevel(), Types.OTHER);
					updateStatement.setObject(parameterIndex, user.getOrgunitId(), Types.OTHER);
					updateStatement.executeUpdate();
				}
				// The email change and the other field changes feed two separate audit lines in
				// finally. Neither is computed for new users or when no value container is given.
				if (userValueContainer != null) {
					emailValueChange = BusinessDataHandler.getValueChanges(userValueContainer.getValue("Type_User_Email", UcValueText.class));
				}

				if (userValueContainer != null) {
					valueChanges = BusinessDataHandler.getValueChanges(userValueContainer, new String[] { "Type_User_Email", "Type_User_RoleList", "Type_User_Password",
							"Type_User_Password2" });
				}
				success = true;
			}

			// For a new user notifyUser is false, so no temporary-password email is sent from
			// here. An edited user who is given a password gets one.
			if (!StringUtils.isEmpty(user.getPassword())) {
				saveUserPassword(sessionData, user, true, !isNew);
			}

			return Integer.parseInt(user.getId());
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// A new user is always audited, as OK or NOK. An update is audited only when a change
			// text was produced, so an update that fails before the texts are computed leaves no
			// line.
			if (isNew) {
				String newUserFio = (((user.getLastName() != null) ? (user.getLastName() + " ") : "") + ((user.getFirstName() != null) ? (user.getFirstName() + " ") : "")
						+ ((user.getFatherName() != null) ? user.getFatherName() : "")).trim();
				userOperationsLogger.info(new StringBuilder()
						.append(Constants.SOZ_DOMAINID).append(";")
						.append("Class_RzdIskUser").append(";")
						.append(Constants.OPERATION_USER_CREATE).append(";")
						.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
						.append(sessionData.getUcSession().getUserDesignation()).append(";")
						.append(sessionData.getUcSession().getOrgunitId()).append(";")
						.append("пользователь: " + newUserFio + " (" + user.getLogin() + ")")
						.toString());
			} else {
				if (!StringUtils.isEmpty(valueChanges)) {
					userOperationsLogger.info(new StringBuilder()
							.append(Constants.SOZ_DOMAINID).append(";")
							.append("Class_RzdIskUser").append(";")
							.append(Constants.OPERATION_USER_EDIT).append(";")
							.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
							.append(sessionData.getUcSession().getUserDesignation()).append(";")
							.append(sessionData.getUcSession().getOrgunitId()).append(";")
							.append("пользователь: " + user.getLogin() + ", изменения: " + valueChanges)
							.toString());
				}

				if (!StringUtils.isEmpty(emailValueChange)) {
					userOperationsLogger.info(new StringBuilder()
							.append(Constants.SOZ_DOMAINID).append(";")
							.append("Class_RzdIskUser").append(";")
							.append(Constants.OPERATION_CHANGEEMAIL).append(";")
							.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
							.append(sessionData.getUcSession().getUserDesignation()).append(";")
							.append(sessionData.getUcSession().getOrgunitId()).append(";")
							.append("пользователь: " + user.getLogin() + ", изменения: " + emailValueChange)
							.toString());
				}
			}

			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Maps each editable USERS column to the user's value in a fixed order. Empty strings become
	 * null, so blank fields clear their column instead of storing ''.
	 */
	private static Map<String, String> getFilledUserFields(SozUser user) {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("FIRSTNAME", user.getFirstName());
		fields.put("LASTNAME", user.getLastName());
		fields.put("FATHERNAME", user.getFatherName());
		fields.put("POSITION", user.getPosition());
		fields.put("PHONE", user.getPhone());
		fields.put("MOBILEPHONE", user.getMobilePhone());
		fields.put("EMAIL", user.getEmail());
		fields.put("LOGIN", user.getLogin());
		fields.put("UUID", user.getUuid());
		fields.put("CATEGORY", user.getCategory());
		fields.replaceAll((column, value) -> StringUtils.isEmpty(value) ? null : value);
		return fields;
	}

	/**
	 * Returns false when password matches one of the newest deep entries of the user's password
	 * history, checked with matchesSHA256 against each stored hash. deep 0 skips the check, and an
	 * empty history passes.
	 */
	public boolean checkPasswordHistory(String userId, String password, int deep) throws SOZException {
		if (deep == 0) {
			return true;
		}
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			boolean result = true;

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			CryptoModule cryptoModule = CryptoModule.getInstance();
			resultSet = connection.createStatement().executeQuery(SQLBuilder
					.prepareQuery(new StringBuilder().append("select PASSWORD from UIB_PASSWORDHISTORY where USERID = ").append(userId).append(" order by ORDERNUMBER desc").toString()));
			if (resultSet.next()) {
				int index = 0;
				// Rows come newest first, since ORDERNUMBER grows with each archived password. The
				// do-while tests the first row before counting, so at most deep rows are compared:
				// with deep 3, rows 0, 1 and 2 are checked and the loop stops when ++index reaches
				// 3.
				do {
					if (cryptoModule.matchesSHA256(password, resultSet.getString("PASSWORD"))) {
						result = false;
						break;
					}
				} while (resultSet.next() && (++index < deep));
			}

			return result;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Hashes user.getPassword with mutateSHA256 and stores it, first archiving the previous
	 * password if it was a regular one. oneTime marks the new password as temporary, which
	 * createUcSession accepts for 60 minutes from TEMPPASSWORDCREATEDDATE. In both cases the hard
	 * lock, the lock end, both attempt counters and the expiry-notice flag are reset. notifyUser
	 * mails the password through notifyUserAboutTempPassword, so user must still hold it in plain
	 * form. sessionData must carry a session.
	 */
	public void saveUserPassword(SOZSessionData sessionData, SozUser user, boolean oneTime, boolean notifyUser) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			String securedPassword = CryptoModule.getInstance().mutateSHA256(user.getPassword(), 20);
			connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(new StringBuilder().append("update object set UPDATEDATE = now()::timestamp where ID = ").append(user.getId()).toString()));

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder().append("select CHANGEPASSWORD, PASSWORD from users where id = ").append(user.getId()).toString()));
			// Only a regular, non-empty current password is archived, so temporary passwords never
			// enter the history that checkPasswordHistory reads. The insert must run before the
			// update below, because its subselect reads the old password from USERS. ORDERNUMBER
			// is the count of rows already stored, giving 0, 1, 2 and so on for each user.
			if (resultSet.next() && !resultSet.getBoolean("CHANGEPASSWORD") && !StringUtils.isEmpty(resultSet.getString("PASSWORD"))) {
				connection.createStatement()
						.executeUpdate(SQLBuilder.prepareQuery(new StringBuilder()
								.append("insert into UIB_PASSWORDHISTORY(USERID, PASSWORD, CHANGED, ORDERNUMBER) values(")
								.append(user.getId())
								.append(", (select PASSWORD from USERS where id = ").append(user.getId()).append(")")
								.append(", now()::timestamp")
								.append(", (select count(USERID) from UIB_PASSWORDHISTORY where USERID = ").append(user.getId()).append("))")
								.toString()));
			}

			connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(SQLBuilder.prepareQuery(new StringBuilder()
					.append("update users set PASSWORD = '").append(securedPassword).append("', CHANGEPASSWORD = ").append(oneTime ? "true" : "false")
					.append(", ACCOUNTLOCKEDTILLDATE = null, ACCOUNTLOCKED = false, PASSWORDRECOVERYATTEMPTS = 0, PASSWORDVIOLATIONATTEMPTS = 0, PASSWORDEXPIRENOTIFIED = false, PASSWORDCREATEDDATE = now()::timestamp ")
							.append((oneTime ? ", TEMPPASSWORDCREATEDDATE = now()::timestamp " : ""))
							.append("where ID = ").append(user.getId())
							.toString())));

			// When users set a regular password for their own account, the running session's
			// change-password flag is cleared to match the stored CHANGEPASSWORD false.
			if (!oneTime && sessionData.getUcSession().getUserId().equals(user.getId())) {
				sessionData.getUcSession().setChangePassword(false);
			}

			if (notifyUser) {
				notifyUserAboutTempPassword(sessionData, user, false);
			}

			if (oneTime) {
				// The target user's name goes into the detail only when the session user differs
				// from the target; for one's own account the detail is empty.
				String userFio = (!sessionData.getUcSession().getUserId().equals(user.getId()))
						? (((user.getLastName() != null) ? (user.getLastName() + " ") : "") + ((user.getFirstName() != null) ? (user.getFirstName() + " ") : "")
								+ ((user.getFatherName() != null) ? user.getFatherName() : "")).trim()
						: null;
				userOperationsLogger.info(new StringBuilder()
						.append(Constants.SOZ_DOMAINID).append(";")
						.append("Class_RzdIskUser").append(";")
						.append(Constants.OPERATION_PWD_GENERATE).append(";")
						.append(Constants.OPERATION_STATE_OK).append(";")
						.append(sessionData.getUcSession().getUserDesignation()).append(";")
						.append(sessionData.getUcSession().getOrgunitId()).append(";")
						.append(((userFio != null) ? ("пользователь: " + userFio + " (" + user.getLogin() + ")") : ""))
						.toString());
			} else {
				userOperationsLogger.info(new StringBuilder()
						.append(Constants.SOZ_DOMAINID).append(";")
						.append("Class_RzdIskUser").append(";")
						.append(Constants.OPERATION_PWD_CHANGE).append(";")
						.append(Constants.OPERATION_STATE_OK).append(";")
						.append(sessionData.getUcSession().getUserDesignation()).append(";")
						.append(sessionData.getUcSession().getOrgunitId()).append(";")
						.toString());
			}
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Handles password recovery for a login and the email the user entered, returning one
	 * ForgotPasswordResult outcome. An unknown login gives wrongLogin, and a hard-locked account
	 * gives accountLocked. A wrong or missing stored email counts a recovery attempt and locks the
	 * account once the level's limit is reached. A lock end still ahead returns the remaining
	 * minutes. Only when none of these applies is a temporary password generated, stored, reported
	 * to the admins and mailed. The login match ignores case and, unlike createUcSession, does not
	 * filter on the UIB flag or the deleted state.
	 */
	public ForgotPasswordResult handlePasswordRecovery(String username, String email) throws SOZException {
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(email)) {
			return ForgotPasswordResult.wrongLogin();
		}

		Connection connection = null;
		ResultSet resultSet = null;
		boolean success = false;
		NotificationController openNotificationController = null;
		try {
			ForgotPasswordResult result = null;

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");

			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder().append(
					"select usr.ID, usr.EMAIL, usr.ACCOUNTLOCKEDTILLDATE, usr.ACCOUNTLOCKED, usr.PASSWORDLEVEL, usr.PASSWORDRECOVERYATTEMPTS, usr.LOGIN, usr.FIRSTNAME, usr.LASTNAME, usr.FATHERNAME, usr.CHANGEPASSWORD, org.ID as ORGUNITID, org.NAME as ORGUNIT ")
					.append("from USERS usr join ORGUNIT org on usr.ORGUNITID = org.ID where lower(usr.LOGIN) = '").append(username.toLowerCase().replace("'", "''")).append("'").toString()));

			// -1 stands for no matching row.
			int userId = (resultSet.next()) ? resultSet.getInt("ID") : -1;
			if (userId == -1) {
				result = ForgotPasswordResult.wrongLogin();
			} else {
				boolean accountLocked = resultSet.getBoolean("ACCOUNTLOCKED");
				if (accountLocked) {
					result = ForgotPasswordResult.accountLocked();
				} else {
					String dbEmail = resultSet.getString("EMAIL");
					// The comparison ignores case, and an empty stored email always counts as a
					// mismatch.
					if (StringUtils.isEmpty(dbEmail) || !email.toLowerCase().equals(dbEmail.toLowerCase())) {
						// Example: 2 stored attempts and a level limit of 3 make this the third
						// attempt, which reaches the limit and locks the account. With a limit of
						// 5, the counter is raised to 3 and 5 - 3 = 2 attempts remain.
						int passwordRecoveryAttempts = resultSet.getInt("PASSWORDRECOVERYATTEMPTS") + 1;
						String passwordLevelId = resultSet.getString("PASSWORDLEVEL");
						PasswordLevelController passwordLevelController = getController("uibPasswordLevel", PasswordLevelController.class);
						UibPasswordLevel passwordLevel = passwordLevelController.getPasswordLevel(passwordLevelId);
						int securityPasswordRecoveryAttemptsAmount = passwordLevel.getPasswordRecoveryAttemptsAmount();
						if (passwordRecoveryAttempts >= securityPasswordRecoveryAttemptsAmount) {
							// Resets the counter and sets ACCOUNTLOCKED for every user except
							// 1510. User 1510 instead gets a lock end one hour after the
							// database's now, so its hard-lock flag is never set.
							connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(new StringBuilder()
									.append("update USERS set PASSWORDRECOVERYATTEMPTS = 0, ACCOUNTLOCKED = (case when ID <> 1510 then ")
									.append("true").append(" else ").append("false")
									.append(" end), ACCOUNTLOCKEDTILLDATE = (case when ID <> 1510 then null else now()::timestamp + interval '")
									.append(1)
									.append(" hour' end) where lower(LOGIN) = '").append(username.toLowerCase().replace("'", "''")).append("'")
									.toString()));

							result = ForgotPasswordResult.accountLocked();

							// The notifications are written through the notification controller's
							// own entity manager and transaction. The controller is stored in
							// openNotificationController before the transaction begins, so
							// releaseNotificationEntityManager can roll back and close it if
							// anything below fails.
							NotificationController notificationController = getController(
									"Notification", NotificationController.class);
							EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
							notificationController.setEntityManager(entityManagerFactory.createEntityManager());
							openNotificationController = notificationController;
							notificationController.getEntityManager().getTransaction().begin();

							String userName = resultSet.getString("LOGIN");
							String firstName = resultSet.getString("FIRSTNAME");
							String lastName = resultSet.getString("LASTNAME");
							String fatherName = resultSet.getString("FATHERNAME");
							String orgunitName = resultSet.getString("ORGUNIT");
							String fio = (((lastName != null) ? (lastName + " ") : "") + ((firstName != null) ? (firstName + " ") : "") + ((fatherName != null) ? fatherName : "")).trim();

							// Notifications are created under a session for user id 1510, and 1510
							// is also passed as the sender id.
							UcSession session = new UcSession("1510", "admin", "Администратор");
							SOZSessionData sessionData = new SOZSessionData();
							sessionData.setUcSession(session);

							// searchAllAdminUsers returns the item-3 holders for the user's
							// orgunit chain, all item-4 holders, and always 1510. Each of them
							// gets one notification.
							String adminUserIds = searchAllAdminUsers(String.valueOf(resultSet.getInt("ORGUNITID")));
							for (Integer adminUserId : TextUtils.string2IntegerCollection(adminUserIds, ",")) {
								notificationController.createGeneralNotificationItem(sessionData,
										Integer.parseInt("1510"),
										adminUserId,
										"Notificationtype_Email_And_Message",
										new StringBuilder().append("причина нарушения безопасности: превышено количество допустимых попыток восстановления пароля; \n").append("имя учетной записи: ").append(userName).append("; \n")
												.append("ФИО пользователя учетной записи: ").append(fio).append("; \n")
												.append("наименование подразделения: ").append(orgunitName).append("; \n")
												.append("дата регистрации нарушения безопасности: ").append(DateTimeUtils.dateTimeMonthWordFormat().format(new Date()))
												.toString());
							}

							notificationController.getEntityManager().getTransaction().commit();
						} else {
							connection.createStatement().executeUpdate(SQLBuilder
									.prepareQuery(new StringBuilder().append("update USERS set PASSWORDRECOVERYATTEMPTS = PASSWORDRECOVERYATTEMPTS + 1, ACCOUNTLOCKED = ").append("false")
											.append(" where lower(LOGIN) = '").append(username.toLowerCase().replace("'", "''")).append("'")
											.toString()));

							result = ForgotPasswordResult.passwordRecoveryAttempts(securityPasswordRecoveryAttemptsAmount - passwordRecoveryAttempts);
						}
					} else {
						// The email matches. A lock end still ahead blocks recovery and returns
						// the remaining minutes, rounded down and at least 1, without touching the
						// counters.
						Date lockedTillDate = null;
						try {
							lockedTillDate = new Date(resultSet.getTimestamp("ACCOUNTLOCKEDTILLDATE").getTime());
						} catch (Exception exc) {
							/* do nothing. Most likely lockedTillDate is null */ }
						if (lockedTillDate != null) {
							Date currentDate = new Date();
							if (!lockedTillDate.before(currentDate)) {
								int lockUserTimeMin = (int) ((lockedTillDate.getTime() - currentDate.getTime()) / (60 * 1000));
								if (lockUserTimeMin == 0) {
									lockUserTimeMin = 1;
								}
								result = ForgotPasswordResult.lockUserTimeMin(lockUserTimeMin);
							}
						}
					}
				}
			}

			// A null result means the email matched and no timed lock is active.
			if (result == null) {
				String passwordLevelId = resultSet.getString("PASSWORDLEVEL");
				boolean oneTimePassword = resultSet.getBoolean("CHANGEPASSWORD");
				PasswordLevelController passwordLevelController = getController("uibPasswordLevel", PasswordLevelController.class);
				UibPasswordLevel passwordLevel = passwordLevelController.getPasswordLevel(passwordLevelId);

				// The array passes the level's small-letter, capital-letter, digit and
				// special-symbol requirements in that order.
				String newPassword = PasswordGenerator.generatePassword(new boolean[] { passwordLevel.isSmallLettersRequired(), passwordLevel.isBigLettersRequired(), passwordLevel.isDigitsRequired(),
						passwordLevel.isSpecialSymbolsRequired() });

				String securedPassword = CryptoModule.getInstance().mutateSHA256(newPassword, 20);

				// CHANGEPASSWORD true means the current password is already temporary, so it is
				// not archived. The history insert has to come before the update, because it reads
				// the old password.
				if (!oneTimePassword) {
					connection.createStatement()
							.executeUpdate(SQLBuilder.prepareQuery(new StringBuilder()
									.append("insert into UIB_PASSWORDHISTORY(USERID, PASSWORD, CHANGED, ORDERNUMBER) values(")
									.append(userId)
									.append(", (select PASSWORD from USERS where id = ").append(userId).append(")")
									.append(", now()::timestamp")
									.append(", (select count(USERID) from UIB_PASSWORDHISTORY where USERID = ").append(userId).append("))")
									.toString()));
				}

				// Unlike saveUserPassword, this update leaves ACCOUNTLOCKED and
				// PASSWORDVIOLATIONATTEMPTS unchanged; a hard lock was already ruled out above.
				connection.createStatement()
						.executeUpdate(SQLBuilder.prepareQuery(new StringBuilder().append("update users set PASSWORD = '")
								.append(securedPassword)
								.append("', CHANGEPASSWORD = ").append("true")
								.append(", ACCOUNTLOCKEDTILLDATE = null, PASSWORDRECOVERYATTEMPTS = 0")
								.append(", TEMPPASSWORDCREATEDDATE = now()::timestamp, PASSWORDCREATEDDATE = now()::timestamp, PASSWORDEXPIRENOTIFIED = false where ID = ")
								.append(userId)
								.toString()));

				final String emailDomain = ApplicationProperties.getSystemProperty("email.domain", "КЦ СОПКА");

				String firstName = resultSet.getString("FIRSTNAME");
				String lastName = resultSet.getString("LASTNAME");
				String fatherName = resultSet.getString("FATHERNAME");
				String fio = (((lastName != null) ? (lastName + " ") : "") + ((firstName != null) ? (firstName + " ") : "") + ((fatherName != null) ? fatherName : "")).trim();

				String changePasswordInstruction = getChangePasswordInstruction(passwordLevel);

				// The body carries the plain new password. It leaves this method only through the
				// email thread below.
				String body = new StringBuilder().append("Уважаемый ").append(fio).append(", срок действия парольного слова 1 час! \n\n").append("Одноразовый пароль: ").append(newPassword).append("\n\n")
						.append(changePasswordInstruction).toString();

				UcSession session = new UcSession("1510", "admin", "Администратор");
				SOZSessionData sessionData = new SOZSessionData();
				sessionData.setUcSession(session);

				NotificationController notificationController = getController("Notification", NotificationController.class);
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
				notificationController.setEntityManager(entityManagerFactory.createEntityManager());
				openNotificationController = notificationController;
				notificationController.getEntityManager().getTransaction().begin();

				String adminUserIds = searchAllAdminUsers(String.valueOf(resultSet.getInt("ORGUNITID")));
				for (Integer adminUserId : TextUtils.string2IntegerCollection(adminUserIds, ",")) {
					notificationController.createGeneralNotificationItem(sessionData, Integer.parseInt("1510"), adminUserId, "Notificationtype_Email",
							new StringBuilder().append("Пользователь ").append(username).append(" выполнил восстановление пароля").toString(), true, true);
				}

				// The admin notifications commit before any email is sent, and success is set
				// right after. A later mail failure is therefore logged by the thread, not as NOK
				// by the finally block.
				notificationController.getEntityManager().getTransaction().commit();

				success = true;

				boolean allowNotificationSend = Boolean.parseBoolean(ApplicationProperties.getSystemProperty("notification.send", "false"));
				if (allowNotificationSend) {

					// Sending runs on a separate thread, and the method returns without waiting
					// for it. The thread writes its own OK or NOK audit line. It captures email,
					// body and username, which are not reassigned after this point.
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean success = false;
							try {
								MailSender.sendEmail(Collections.singleton(email),
										(emailDomain + ": изменение пароля пользователя"),
										body,
										ApplicationProperties.getSystemProperty("mail.smtp.user"));
								success = true;
							} catch (Exception exc) {
								logger.error("Cannot send password recovery email to " + username, exc);
							} finally {
								userOperationsLogger.info(new StringBuilder()
										.append(Constants.SOZ_DOMAINID).append(";")
										.append("Class_RzdIskUser").append(";")
										.append(Constants.OPERATION_PWD_RECOVERY).append(";")
										.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
										.append(username).append(";")
										.append("").append(";")
										.append((!success) ? ("Невозможно отправить электронное письмо с одноразовым паролем по причине отсутствия доступа к почтовому серверу") : "")
										.toString());
							}
						}
					}).start();
				} else {
					userOperationsLogger.info(new StringBuilder()
							.append(Constants.SOZ_DOMAINID).append(";")
							.append("Class_RzdIskUser").append(";")
							.append(Constants.OPERATION_PWD_RECOVERY).append(";")
							.append(Constants.OPERATION_STATE_NOK).append(";")
							.append(username).append(";")
							.append("").append(";")
							.append("Невозможно отправить электронное письмо с одноразовым паролем по причине отсутствия разрешения на отправку email в настройках приложения")
							.toString());
				}
			}
			return result;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// success is false for every outcome except a generated password, so wrong logins,
			// locks, wrong emails and failures are all audited as NOK here.
			if (!success) {
				userOperationsLogger.info(new StringBuilder()
						.append(Constants.SOZ_DOMAINID).append(";")
						.append("Class_RzdIskUser").append(";")
						.append(Constants.OPERATION_PWD_RECOVERY).append(";")
						.append(Constants.OPERATION_STATE_NOK).append(";")
						.append(username).append(";")
						.append("").append(";")
						.append("неправильно указаны имя пользователя или пароль, или пользователь заблокирован")
						.toString());
			}
			// Rolls back and closes the notification manager when a branch opened one and did not
			// commit. After a commit the transaction is no longer active, and only the close
			// happens.
			releaseNotificationEntityManager(openNotificationController);

			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Fixed instruction text followed by the level's password requirements. The recovery mail, the
	 * temporary-password mail and the expiry warning all use it.
	 */
	private String getChangePasswordInstruction(UibPasswordLevel passwordLevel) {
		return "Для изменения пароля выполните следующие действия: \n"
				+ "1. Откройте форму авторизации в КЦ СОПКА. \n"
				+ "2. Введите имя пользователя и одноразовый пароль. \n"
				+ "3. На форме «Изменение пароля» введите новый пароль, удовлетворяющий следующим требованиям: \n"
				+ passwordLevel.getPasswordRequirements();
	}

	/**
	 * Ends a method's own transaction: commits it when the method completed, else rolls it back;
	 * then closes the manager and clears it.
	 */
	private void endOwnTransaction(boolean completed) {
		try {
			if (completed) {
				getEntityManager().getTransaction().commit();
			} else {
				getEntityManager().getTransaction().rollback();
			}
		} finally {
			// Runs even when commit or rollback throws. Clearing the field makes the next call
			// find a null manager and open its own transaction again.
			getEntityManager().close();
			setEntityManager(null);
		}
	}

	/**
	 * Null-safe cleanup for a notification controller that was given its own entity manager. A
	 * transaction still active here was not committed, so it is rolled back, and rollback failures
	 * are logged. Close errors are ignored, and the manager is then removed from the controller.
	 */
	private void releaseNotificationEntityManager(NotificationController notificationController) {
		if (notificationController == null) {
			return;
		}
		try {
			if (notificationController.getEntityManager().getTransaction().isActive()) {
				notificationController.getEntityManager().getTransaction().rollback();
			}
		} catch (Exception exc) {
			logger.error("could not rollback transaction", exc);
		}
		try {
			notificationController.getEntityManager().close();
		} catch (Exception exc) {
			/* Do nothing */
		}
		notificationController.setEntityManager(null);
	}

	/**
	 * Records a failed login for a UIB user and returns what to show. A hard lock gives
	 * accountLocked. Otherwise the result is wrongLogin, carrying either the minutes left on a
	 * timed lock or the attempts left. Returns null when no UIB user has the login. Reaching the
	 * level's attempt limit sets a timed lock of the level's lock minutes and notifies the admins
	 * of the user's orgunit chain.
	 */
	public WrongLoginDescriptor handleWrongAuthenticationAttempt(String username) {
		NotificationController openNotificationController = null;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder()
					.append("select usr.PASSWORDVIOLATIONATTEMPTS, usr.ACCOUNTLOCKED, usr.ACCOUNTLOCKEDTILLDATE, usr.PASSWORDLEVEL, usr.FIRSTNAME, usr.LASTNAME, usr.FATHERNAME, org.ID as ORGUNITID, org.NAME as ORGUNIT ")
					.append("from USERS usr join ORGUNIT org on usr.ORGUNITID = org.ID where lower(usr.LOGIN) = '").append(username.toLowerCase().replace("'", "''")).append(
							"' and usr.UIBUSER = ").append("true")
					.toString()));
			if (resultSet.next()) {
				WrongLoginDescriptor result;
				if (resultSet.getBoolean("ACCOUNTLOCKED")) {
					result = WrongLoginDescriptor.accountLocked();
				} else {
					result = WrongLoginDescriptor.wrongLogin();
					Date lockedTillDate = null;
					try {
						lockedTillDate = new Date(resultSet.getTimestamp("ACCOUNTLOCKEDTILLDATE").getTime());
					} catch (Exception exc) {
						/* do nothing. Most likely lockedTillDate is null */ }
					if (lockedTillDate != null) {
						Date currentDate = new Date();
						if (!lockedTillDate.before(currentDate)) {

							int lockUserTimeMin = (int) ((lockedTillDate.getTime() - currentDate.getTime()) / (60 * 1000));

							if (lockUserTimeMin == 0) {
								lockUserTimeMin = 1;
							}

							// Rounded as in createUcSession, so 30 seconds left still shows as 1
							// minute.
							result.setLockUserTimeMin(lockUserTimeMin);
						}
					}

					// Attempts are counted only when no remaining lock time was set above, so a
					// failure during a timed lock is not counted.
					if (result.getLockUserTimeMin() == 0) {
						// Example: a limit of 5 with 3 stored failures makes this the fourth; the
						// counter becomes 4 and 5 - 4 = 1 attempt is left. With 4 stored, this
						// fifth failure reaches the limit, the counter returns to 0 and the
						// account is locked for the level's lock minutes.
						int passwordViolationAttempts = resultSet.getInt("PASSWORDVIOLATIONATTEMPTS") + 1;
						String passwordLevelId = resultSet.getString("PASSWORDLEVEL");
						PasswordLevelController passwordLevelController = getController("uibPasswordLevel", PasswordLevelController.class);
						UibPasswordLevel passwordLevel = passwordLevelController.getPasswordLevel(passwordLevelId);
						int securityAuthenticationAttemptsAmount = passwordLevel.getAuthenticationAttemptsAmount();
						if (passwordViolationAttempts >= securityAuthenticationAttemptsAmount) {
							int lockUserTimeMin = passwordLevel.getLockUserTimeMin();
							preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery("update USERS set PASSWORDVIOLATIONATTEMPTS = 0, ACCOUNTLOCKEDTILLDATE = ? where lower(LOGIN) = ?"));
							// The lock end is computed on the application server's clock, while
							// the other updates in this class use the database's now().
							preparedStatement.setTimestamp(1, new Timestamp(DateTimeUtils.add(new Date(), Calendar.MINUTE, lockUserTimeMin).getTime()));
							preparedStatement.setString(2, username.toLowerCase());
							preparedStatement.executeUpdate();

							result.setLockUserTimeMin(lockUserTimeMin);

							NotificationController notificationController = getController("Notification", NotificationController.class);
							EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
							notificationController.setEntityManager(entityManagerFactory.createEntityManager());
							openNotificationController = notificationController;
							notificationController.getEntityManager().getTransaction().begin();

							String firstName = resultSet.getString("FIRSTNAME");
							String lastName = resultSet.getString("LASTNAME");
							String fatherName = resultSet.getString("FATHERNAME");
							String orgunitName = resultSet.getString("ORGUNIT");
							String fio = (((lastName != null) ? (lastName + " ") : "") + ((firstName != null) ? (firstName + " ") : "") + ((fatherName != null) ? fatherName : "")).trim();

							UcSession session = new UcSession("1510", "admin", "Администратор");
							SOZSessionData sessionData = new SOZSessionData();
							sessionData.setUcSession(session);

							String adminUserIds = searchAllAdminUsers(String.valueOf(resultSet.getInt("ORGUNITID")));
							for (Integer adminUserId : TextUtils.string2IntegerCollection(adminUserIds, ",")) {
								notificationController.createGeneralNotificationItem(sessionData,
										Integer.parseInt("1510"),
										adminUserId,
										"Notificationtype_Email_And_Message",
										new StringBuilder().append("причина нарушения безопасности: превышено количество допустимых попыток аутентификации; \n").append("имя учетной записи: ").append(username)
												.append(";\n").append("ФИО пользователя учетной записи: ").append(fio).append(";\n")
												.append("наименование подразделения: ").append(orgunitName).append(";\n")
												.append("дата регистрации нарушения безопасности: ").append(DateTimeUtils.dateTimeMonthWordFormat().format(new Date()))
												.toString());
							}

							notificationController.getEntityManager().getTransaction().commit();

						} else {
							// A counted failure outside a lock also clears any expired lock end.
							connection.createStatement().executeUpdate(SQLBuilder
									.prepareQuery(new StringBuilder().append("update USERS set PASSWORDVIOLATIONATTEMPTS = PASSWORDVIOLATIONATTEMPTS + 1, ACCOUNTLOCKEDTILLDATE = null where lower(LOGIN) = '")
											.append(username.toLowerCase().replace("'", "''")).append("'").toString()));

							result.setLoginAttempts(securityAuthenticationAttemptsAmount - passwordViolationAttempts);
						}
					}
				}
				return result;
			}
			return null;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			releaseNotificationEntityManager(openNotificationController);
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Creates or renames an orgunit with direct SQL and returns the same object, given a new id
	 * when it is created. A new orgunit gets a sequence id, an object row in state 201 and an
	 * orgunit row of type 502 with its parent and road. An update touches UPDATEDATE and rewrites
	 * only the name and extended name, so parent and road cannot change here. Creation is always
	 * audited; an edit is audited only when the value container yields a change text.
	 */
	public SozOrgunit saveOrgunit(SOZSessionData sessionData, SozOrgunit orgunit, UcValueContainer orgunitValueContainer) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		boolean isNew = orgunit.getId() == null;
		boolean success = false;
		String valueChanges = null;
		try {

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			String dbCurrentDate = "now()::timestamp";

			if (isNew) {
				resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select nextval('SEQ_OBJECT')"));
				resultSet.next();
				orgunit.setId(String.valueOf(resultSet.getInt(1)));
				connection.createStatement()
						.executeUpdate(SQLBuilder
								.prepareQuery(new StringBuilder().append("insert into object(ID, STATETYPEID, CLASSID, CREATEDATE, UPDATEDATE, VERSION, USERSESSIONLOCKEDID, SYSTEM) values(").append(orgunit.getId())
										.append(", ").append(201).append(", ").append(100).append(", ").append(dbCurrentDate).append(", ")
										.append(dbCurrentDate).append(", 0, 0, ").append(0).append(")").toString()));
				// The road id goes into the statement text. Name, extended name and parent are
				// parameters whose type the server decides.
				try (PreparedStatement insertStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder()
						.append("insert into orgunit(ID, ORGUNITTYPEID, NAME, EXTENDEDNAME, PARENTORGUNITID, ROADID) values(")
						.append(orgunit.getId())
						.append(", ").append(502)
						.append(", ?")
						.append(", ?")
						.append(", ?")
						.append(", ").append(orgunit.getRoadId())
						.append(")")
						.toString()))) {
					insertStatement.setObject(1, orgunit.getName(), Types.OTHER);
					insertStatement.setObject(2, orgunit.getExtendedName(), Types.OTHER);
					insertStatement.setObject(3, orgunit.getParentOrgunitId(), Types.OTHER);
					insertStatement.executeUpdate();
				}
			} else {
				int orgunitId = Integer.parseInt(orgunit.getId());
				connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(new StringBuilder().append("update object set UPDATEDATE = ").append(dbCurrentDate).append(" where ID = ").append(orgunitId).toString()));
				try (PreparedStatement updateStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder()
						.append("update orgunit set NAME = ?, EXTENDEDNAME = ? where ID = ").append(orgunitId).toString()))) {
					updateStatement.setObject(1, orgunit.getName(), Types.OTHER);
					updateStatement.setObject(2, orgunit.getExtendedName(), Types.OTHER);
					updateStatement.executeUpdate();
				}
				if (orgunitValueContainer != null) {
					valueChanges = BusinessDataHandler.getValueChanges(orgunitValueContainer);
				}
			}
			success = true;
			return orgunit;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (isNew) {
				userOperationsLogger.info(new StringBuilder()
						.append(Constants.SOZ_DOMAINID).append(";")
						.append("Class_Orgunit").append(";")
						.append(Constants.OPERATION_ORGUNIT_CREATE).append(";")
						.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
						.append(sessionData.getUcSession().getUserDesignation()).append(";")
						.append(sessionData.getUcSession().getOrgunitId()).append(";")
						.append("подразделение: " + orgunit.getName())
						.toString());
			} else {
				if (!StringUtils.isEmpty(valueChanges)) {
					userOperationsLogger.info(new StringBuilder()
							.append(Constants.SOZ_DOMAINID).append(";")
							.append("Class_Orgunit").append(";")
							.append(Constants.OPERATION_ORGUNIT_EDIT).append(";")
							.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
							.append(sessionData.getUcSession().getUserDesignation()).append(";")
							.append(sessionData.getUcSession().getOrgunitId()).append(";")
							.append("подразделение: " + orgunit.getName() + ", изменения: " + valueChanges)
							.toString());
				}
			}

			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Marks the orgunit deleted by setting its object state to 202. The orgunit row, its users and
	 * its children stay in place. The name is read first only for the audit line, which is always
	 * written and shows null when no orgunit has the id.
	 */
	public void deleteOrgunit(SOZSessionData sessionData, String orgunitId) throws SOZException {
		Connection connection = null;
		ResultSet rs = null;
		String orgunitName = null;
		boolean operationOk = false;
		try {

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			rs = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select NAME from ORGUNIT where ID = " + orgunitId));
			if (rs.next()) {
				orgunitName = rs.getString(1);
			}
			connection.createStatement().executeUpdate(SQLBuilder
					.prepareQuery(new StringBuilder().append("update object set UPDATEDATE = now()::timestamp, STATETYPEID = ").append(202).append(" where ID = ").append(orgunitId).toString()));

			operationOk = true;

		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			userOperationsLogger.info(new StringBuilder()
					.append(Constants.SOZ_DOMAINID).append(";")
					.append("Class_Orgunit").append(";")
					.append(Constants.OPERATION_ORGUNIT_DELETE).append(";")
					.append(operationOk ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
					.append(sessionData.getUcSession().getUserDesignation()).append(";")
					.append(sessionData.getUcSession().getOrgunitId()).append(";")
					.append("подразделение: " + orgunitName + " (" + orgunitId + ")")
					.toString());
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Returns a comma-separated description of what still depends on the orgunit, namely active
	 * child orgunits (state 201) and UIB users, or null when there is neither.
	 */
	public String checkOrgunitInUse(String orgunitId) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {

			boolean orgunitFound = false;
			boolean userFound = false;

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder
					.prepareQuery(new StringBuilder().append("select count(org.ID) from ORGUNIT org join OBJECT obj on obj.ID = org.ID where org.PARENTORGUNITID = ").append(orgunitId).append(" and obj.STATETYPEID = ")
							.append(201).toString()));
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				orgunitFound = true;
			}
			resultSet.close();

			// UIBUSER <> false counts UIB users only. Rows with a null flag are excluded as well,
			// because a comparison with null is never true in SQL.
			resultSet = connection.createStatement()
					.executeQuery(SQLBuilder.prepareQuery(new StringBuilder().append("select count(usr.ID) from USERS usr where usr.ORGUNITID = ").append(orgunitId).append(" and usr.UIBUSER <> ")
							.append("false").toString()));
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				userFound = true;
			}
			resultSet.close();

			if (orgunitFound || userFound) {
				StringBuilder objectsFound = new StringBuilder();
				if (orgunitFound) {
					objectsFound.append("дочерние подразделения, ");
				}
				if (userFound) {
					objectsFound.append("пользователи, ");
				}
				// Each kind found appends its label followed by ", ", and the final two characters
				// are cut, so both kinds give "label1, label2".
				objectsFound.delete(objectsFound.length() - 2, objectsFound.length());
				return objectsFound.toString();
			}

			return null;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Applies pending default roles in bulk. Every user whose UIBDEFAULTROLE is set to anything
	 * other than null, '-1' or '0' is loaded through getUser with this session, which creates and
	 * saves the role record when missing and resets the column to '0'. The loaded users are
	 * discarded.
	 */
	public void refreshUserRoles(SOZSessionData sessionData) {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select usr.id from users usr \nwhere usr.id <> -1 and not (usr.UIBDEFAULTROLE is null or usr.UIBDEFAULTROLE = '-1' or usr.UIBDEFAULTROLE = '0')"));
			while (resultSet.next()) {
				getUser(sessionData, resultSet.getString(1));
			}
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}

	}

	/**
	 * Finds the single UIB user whose lowered "last first father" name equals the lowered fio, and
	 * returns null when none or more than one matches. A user with any name part null never
	 * matches, because PostgreSQL's || yields null when either side is null.
	 */
	public SozUser getUserByFio(String fio) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder
					.prepareQuery(new StringBuilder().append("select usr.id \nfrom \tusers usr join object usrobj on usrobj.id = usr.id \nwhere (1=1) \n\tand usr.id <> -1")
							.append("\tand UIBUSER = ").append("true").append(" \n\tand lower(usr.lastname) || ' ' || lower(usr.firstname) || ' ' || lower(usr.fathername) = '")
							.append(fio.toLowerCase().replace("'", "''")).append("'\tand not usrobj.statetypeid = ").append(SozUser.ISKUSER_STATETYPE_DELETED).toString()));
			String userId = null;
			// A second row clears the pick and stops the loop, so an ambiguous name returns null
			// instead of an arbitrary user.
			while (resultSet.next()) {
				if (userId != null) {
					userId = null;
					break;
				}
				userId = resultSet.getString(1);
			}

			return (userId != null) ? getUser(userId) : null;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Returns a comma-separated set of user ids to notify about the given orgunit. It holds item-3
	 * holders whose admin orgunits include the orgunit or one of its ancestors, item-4 holders
	 * regardless of orgunit, and always user 1510. The order is not fixed, because the ids pass
	 * through a HashSet. Opens its own transaction when no entity manager is set and closes it
	 * through endOwnTransaction.
	 */
	public String searchAllAdminUsers(String orgunit) throws SOZException {
		boolean completed = false;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		boolean ownTransaction = getEntityManager() == null;
		try {
			if (ownTransaction) {
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
				setEntityManager(entityManagerFactory.createEntityManager());
				getEntityManager().getTransaction().begin();
			}

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder().append("select parentorgunitid from orgunit where id = ? and not parentorgunitid is null and parentorgunitid <> 0").toString()));

			String parentOrgunit = orgunit;

			// collect the orgunit together with all of its parents
			while (true) {
				// Example: orgunit "57" with parent 12, where 12 has a null parent, becomes
				// "57,12"; the query for 12 returns no row and the loop ends. Each execution of
				// the reused statement closes the previous result set.
				preparedStatement.setInt(1, Integer.parseInt(parentOrgunit));

				resultSet = preparedStatement.executeQuery();

				if (!resultSet.next()) {
					break;
				}

				parentOrgunit = String.valueOf(resultSet.getInt(1));
				orgunit += ("," + parentOrgunit);
			}

			UcClass metaClass = getUcClass(Constants.SOZ_DOMAINID, "Class_User");
			UcValueTypeComposition metaValueType = (UcValueTypeComposition) metaClass.getValueType();

			UcValueTypeList userRoleListValueType = (UcValueTypeList) getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_UserRole_RoleList", true);
			UcValueTypeList roleListValueType = (UcValueTypeList) metaValueType.getValueTypeByValueTypeName("Type_User_RoleList");
			// The role list type of Class_User is given the items of Type_UserRole_RoleList, so
			// setValue(3) and setValue(4) below resolve against the list that role records use.
			roleListValueType.setListItems(new HashSet<>(userRoleListValueType.getListItems()));

			UcValueTypeContainer criteriaObjectType = new UcValueTypeContainer(new UcValueType[] { roleListValueType, new SozUser().getRoleAdminOrgunitsType() });
			UcValueContainer criteriaObject = new UcValueContainer(criteriaObjectType);
			UcValueText adminOrgunits = criteriaObject.getValue("Type_User_RoleAdminOrgunits", UcValueText.class);
			UcValueList roleList = criteriaObject.getValue("Type_User_RoleList", UcValueList.class);

			// The first search limits item-3 holders to records whose admin orgunit array holds an
			// id of the chain. The text is cleared before the item-4 search, which is therefore
			// not limited by orgunit. The container has no id and the sort column is empty, so
			// searchUsers applies no subtree limit and orders by full name.
			roleList.setValue(3);
			adminOrgunits.setText(orgunit);
			String adminOrgunitUserIds = searchUsers(criteriaObject, StringUtils.EMPTY, true);

			roleList.setValue(4);
			adminOrgunits.setText(null);
			String adminNeurodatUserIds = searchUsers(criteriaObject, StringUtils.EMPTY, true);

			Set<String> userIds = new HashSet<>();
			// 1510 is always added, so each caller's loop notifies at least one recipient.
			userIds.add("1510");

			if (!StringUtils.isEmpty(adminOrgunitUserIds)) {
				userIds.addAll(TextUtils.string2StringSet(adminOrgunitUserIds, ","));
			}

			if (!StringUtils.isEmpty(adminNeurodatUserIds)) {
				userIds.addAll(TextUtils.string2StringSet(adminNeurodatUserIds, ","));
			}
			completed = true;
			return TextUtils.stringCollection2String(userIds, ",");
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (ownTransaction) {
				endOwnTransaction(completed);
			}
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Returns the comma-separated ids of UIB users matching a criteria container, in the order set
	 * by sortColumn and ascending. The criteria can carry an FIO fragment, role list items with
	 * optional admin orgunits, a list of orgunits or roads, and an id whose admin subtree limits
	 * the orgunits searched. Role filtering runs as a separate query whose ids are applied row by
	 * row; every other condition is part of the main query. Criteria values that are missing are
	 * skipped.
	 */
	public String searchUsers(UcValueContainer criteriaObject, String sortColumn, boolean ascending) throws SOZException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {

			UcValueText userFioValue = criteriaObject.getValue("Type_User_Fio", UcValueText.class);
			String fio = (userFioValue != null) ? userFioValue.getText() : null;
			if (!StringUtils.isEmpty(fio)) {
				// Example: "iva" becomes "%iva%" and is matched with like against the lowered full
				// name.
				fio = "%" + fio.toLowerCase() + "%";
			}

			UcValueList role = criteriaObject.getValue("Type_User_RoleList", UcValueList.class);
			UcValueText roleOrgunits = criteriaObject.getValue("Type_User_RoleAdminOrgunits", UcValueText.class);

			Set<String> userIdsByRole = null;
			// The role query gathers user ids from role records. When item 0 is among the
			// criteria, the item condition is negated and the loop below drops the returned ids;
			// otherwise the loop keeps only the returned ids. Users without a role record never
			// appear in the set, so they are kept when item 0 is requested and dropped otherwise.
			if (role != null && !role.isEmpty()) {

				DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
				connection = dataSource.getConnection();

				userIdsByRole = new HashSet<>();
				// Admin orgunit text such as "57,12" becomes objectid in ('57','12'), which
				// matches role records whose admin orgunit array holds either id.
				resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder()
						.append("select ur.userid \n").append("from soz_userrole ur \n").append("where (1=1)\n")
						.append((role.contains(0)) ? " and not " : " and ")
						.append("\texists( \n").append("\t\tselect vlli.valuelistid from uc_valuelistlistitem vlli, uc_listitem li \n")
						.append("\t\twhere \n")
						.append("\t\t\tur.userrolelistid = vlli.valuelistid and \n")
						.append("\t\t\tvlli.listitemid = li.listitemid and \n")
						.append("\t\t\tli.listitemindex in (")
						.append(TextUtils.objectCollection2String(role.getListItemIndicies(), ","))
						.append(")\t) ")
						.append(((roleOrgunits != null) && !roleOrgunits.isEmpty())
								? (new StringBuilder().append("\tand exists( \n")
										.append("\t\tselect val.valueid from uc_value val, uc_valueobject valobj \n")
										.append("\t\twhere \n")
										.append("\t\t\tur.orgunitadminarrayid = val.parentvalueid and \n")
										.append("\t\t\tval.valueid = valobj.valueobjectid and \n")
										.append("\t\t\tvalobj.objectid in ('")
										.append(TextUtils.objectCollection2String(TextUtils.string2StringCollection(roleOrgunits.getText(), ","), "','"))
										.append("')\t) ").toString())
								: StringUtils.EMPTY)

						.toString()));
				while (resultSet.next()) {
					userIdsByRole.add(resultSet.getString("userid"));
				}
				resultSet.close();
				// The role connection is closed here because the variable is reassigned for the
				// main query below.
				connection.close();
			}

			final String availableOrgunitIds;

			// A non-empty container id is taken as a user id whose admin subtree bounds the
			// result. An empty subtree string becomes a condition that no row meets.
			if (!StringUtils.isEmpty(criteriaObject.getId())) {
				String currentUserId = criteriaObject.getId();
				availableOrgunitIds = getAdminOrgunitChildOrgunitIds(currentUserId);
			} else {
				availableOrgunitIds = null;
			}

			UcValueList orgunitValue = criteriaObject.getValue("Type_User_OrgunitList", UcValueList.class);
			List<Integer> orgunitIds = null;
			List<Integer> roadIds = null;
			if (orgunitValue != null && !orgunitValue.isEmpty()) {
				orgunitIds = new ArrayList<>();
				roadIds = new ArrayList<>();
				for (UcListItem orgunitItem : orgunitValue.getListItems()) {
					int orgunitId = Integer.parseInt(orgunitItem.getId());
					// small ids denote roads (responsibility areas), larger ones real orgunits
					if (orgunitId > 20) {
						orgunitIds.add(orgunitId);
					} else {
						roadIds.add(orgunitId);
					}
				}

				if (orgunitIds.isEmpty()) {
					orgunitIds = null;
				}
				if (roadIds.isEmpty()) {
					roadIds = null;
				}
			}

			String sortSqlColumn;
			// Empty or unknown sort column names sort by the lowered full name.
			if (sortColumn.equals("Type_User_Orgunit")) {
				sortSqlColumn = "org.name";
			} else if (sortColumn.equals("Type_User_Road")) {
				sortSqlColumn = "road";
			} else if (sortColumn.equals("Type_User_UserPosition")) {
				sortSqlColumn = "usr.position";
			} else if (sortColumn.equals("Type_User_Email")) {
				sortSqlColumn = "usr.email";
			} else if (sortColumn.equals("Type_User_Phone")) {
				sortSqlColumn = "usr.phone";
			} else {
				sortSqlColumn = "lower(usr.lastname) || ' ' || lower(usr.firstname) || ' ' || lower(usr.fathername)";
			}

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			// The orgunit table is joined only when the sort, the subtree, the orgunit list or the
			// road list refers to org. The road name column is computed only when sorting by it.
			preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder().append("select usr.id")
					.append((sortSqlColumn.equals("road")) ? (", " + calculateRoadSqlValue("org.roadid") + " as road") : "")
					.append(" ").append("\n")

					.append("from \tusers usr join object usrobj on usrobj.id = usr.id ").append("\n")
					.append(((sortSqlColumn.startsWith("org.")) || sortSqlColumn.equals("road") || (availableOrgunitIds != null) || (orgunitIds != null) || (roadIds != null))
							? "\tjoin orgunit org on usr.orgunitid = org.id \n" : StringUtils.EMPTY)
					.append("where (1=1) ").append("\n").append("\tand usr.id <> -1")
					.append(" \n")
					.append("\tand UIBUSER = ").append("true")
					.append(" \n")
					.append((!StringUtils.isEmpty(fio)) ? (new StringBuilder()
							.append("\tand lower(usr.lastname) || ' ' || lower(usr.firstname) || ' ' || lower(usr.fathername) like '").append(fio.replace("'", "''")).append("' \n").toString()) : StringUtils.EMPTY)
					.append((orgunitIds != null) ? (new StringBuilder().append("\tand org.id in (").append(TextUtils.objectCollection2String(orgunitIds, ",")).append(") \n").toString()) : StringUtils.EMPTY)

					.append((availableOrgunitIds != null)
							? ((availableOrgunitIds.length() > 0)
									? (new StringBuilder().append("\tand org.id in (").append(availableOrgunitIds).append(") \n").toString())
									: "\tand org.id <> org.id \n")
							: StringUtils.EMPTY)
					.append((roadIds != null) ? (new StringBuilder().append("\tand org.roadId in (").append(TextUtils.objectCollection2String(roadIds, ",")).append(") \n").toString()) : StringUtils.EMPTY)
					.append("\tand not usrobj.statetypeid = ").append(SozUser.ISKUSER_STATETYPE_DELETED).append(" \n").append("order by ").append(sortSqlColumn)
					.append((!ascending) ? " desc" : StringUtils.EMPTY)
					.toString()));
			// Asks the driver to fetch rows in batches of 10000.
			preparedStatement.setFetchSize(10000);

			resultSet = preparedStatement.executeQuery();

			StringBuilder userIds = new StringBuilder();
			while (resultSet.next()) {
				String userId = resultSet.getString(1);

				if ((userIdsByRole != null)
						&& ((role.contains(0) && userIdsByRole.contains(userId)) || (!role.contains(0) && !userIdsByRole.contains(userId)))) {
					continue;
				}
				userIds.append(userId);
				userIds.append(',');
			}

			// The trailing comma is removed; no matches give an empty string.
			if (userIds.length() > 0) {
				userIds.deleteCharAt(userIds.length() - 1);
			}

			resultSet.close();
			return userIds.toString();
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * All users, without role designations, in the order the query returns them.
	 */
	public List<SozUser> getUsers() throws SOZException {
		return getUsersByIds(null, 0, false);
	}

	/**
	 * The listed ids, with role designations, in the order of the list.
	 */
	public List<SozUser> getUsersByIds(String userIdsStr) throws SOZException {
		return getUsersByIds(userIdsStr, 0, true);
	}

	public List<SozUser> getUsersByIds(String userIdsStr, boolean withRoles) throws SOZException {
		return getUsersByIds(userIdsStr, 0, withRoles);
	}

	/**
	 * Loads users joined to their orgunit: all users when userIdsStr is blank, otherwise the
	 * listed ids, which go into the statement text and must be numeric. With withRoles or a role
	 * above 0, a second query reads each user's ROLEDESIGNATION. A role above 0 keeps only users
	 * whose role list holds that item. A user without a role record gets a default designation, or
	 * is left out when a role is given. User 1510 is always kept with an empty designation. The
	 * result follows the order of userIdsStr and skips unknown ids.
	 */
	public List<SozUser> getUsersByIds(String userIdsStr, int role, boolean withRoles) throws SOZException {
		List<SozUser> users = new ArrayList<>();
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder()
					.append("select usr.id as userId, usr.lastname, usr.firstname, usr.fathername, usr.position, usr.phone, usr.mobilephone, usr.email, usr.uuid, usr.category, org.id as orgunitId, org.name as orgunitName, ")
					.append(calculateRoadSqlValue("org.roadid")).append(" as road \n")
					.append("from users usr join orgunit org on usr.orgunitid = org.id ")
					.append((StringUtils.isNotBlank(userIdsStr) ? ("where usr.id in (" + userIdsStr + ")") : StringUtils.EMPTY))
					.toString()));
			resultSet = preparedStatement.executeQuery();
			Map<String, SozUser> usersById = new LinkedHashMap<>();
			while (resultSet.next()) {
				String userId = resultSet.getString("userId");
				SozUser user = new SozUser(userId, resultSet.getString("lastname"), resultSet.getString("firstname"), resultSet.getString("fathername"), resultSet.getString("position"),
						resultSet.getString("phone"), resultSet.getString("mobilephone"), resultSet.getString("email"), null, String.valueOf(resultSet.getInt("orgunitId")),
						resultSet.getString("orgunitName"),
						resultSet.getString("road"), null);
				usersById.put(userId, user);
				user.setUuid(resultSet.getString("uuid"));
				user.setCategory(resultSet.getString("category"));
			}
			resultSet.close();
			preparedStatement.close();
			connection.close();

			// Blank input takes the ids in query order from the LinkedHashMap.
			List<String> userIdsList = StringUtils.isNotBlank(userIdsStr) ? TextUtils.string2StringCollection(userIdsStr, ",") : new ArrayList<>(usersById.keySet());

			if (withRoles || (role > 0)) {
				dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
				connection = dataSource.getConnection();
				preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(new StringBuilder()
						.append("select rol.USERID as userid, rol.ROLEDESIGNATION ").append("\n")
						.append("from SOZ_USERROLE rol ").append("\n")
						.append("where \trol.USERID in ('").append(TextUtils.stringCollection2String(TextUtils.string2StringCollection(userIdsStr, ","), "','")).append("')")
						.append((role > 0)
								? (new StringBuilder()
										.append(" and exists (select li.LISTITEMID from UC_LISTITEM li, UC_VALUELISTLISTITEM vlli where vlli.VALUELISTID = rol.USERROLELISTID and vlli.LISTITEMID = li.LISTITEMID and li.LISTITEMINDEX = ")
										.append(role).append(")")
										.toString())
								: StringUtils.EMPTY)
						.toString()));
				resultSet = preparedStatement.executeQuery();
				Map<String, String> roleByUser = new HashMap<>();
				while (resultSet.next()) {
					roleByUser.put(resultSet.getString("userid"), resultSet.getString("roledesignation"));
				}
				resultSet.close();
				preparedStatement.close();
				connection.close();

				// User 1510 gets an empty designation, so it is listed even without a role record
				// and under any role filter.
				if (userIdsList.contains(String.valueOf("1510"))) {
					roleByUser.put(String.valueOf("1510"), StringUtils.EMPTY);
				}

				for (String userId : userIdsList) {
					SozUser user = usersById.get(userId);
					if (user != null) {
						String roleDesignation = roleByUser.get(userId);
						// A user without a role record is dropped under a role filter; otherwise
						// it gets the default designation text.
						if (roleDesignation == null && !userId.equals("1510")) {
							if (role > 0) {
								continue;
							}
							roleDesignation = "Пользователь";
						}
						user.setRole(roleDesignation);
						users.add(user);
					}
				}
			} else {
				for (String userId : userIdsList) {
					SozUser user = usersById.get(userId);
					if (user != null) {
						users.add(user);
					}
				}
			}

			return users;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Returns a comma-separated description of what still refers to the responsibility area id, or
	 * null when nothing does. It checks active orgunits (state 201) with that road id,
	 * UIB_INCIDENT rows whose ORGUNIT equals the id, and UIB_GRIIB rows whose ORGUNITID equals it
	 * as text. The labels are joined and the last ", " is cut, as in checkOrgunitInUse.
	 */
	public String checkResponsibilityAreaInUse(int responsibilityAreaId) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			boolean orgunitFound = false;
			boolean incidentFound = false;
			boolean griibFound = false;

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder
					.prepareQuery(new StringBuilder().append("select count(org.ID) from ORGUNIT org join OBJECT obj on obj.ID = org.ID where obj.STATETYPEID = ").append(201)
							.append(" and org.ROADID = ").append(responsibilityAreaId).toString()));
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				orgunitFound = true;
			}
			resultSet.close();
			// The first connection is closed and a new one taken; the two later counts share it.
			connection.close();

			dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder
					.prepareQuery(new StringBuilder().append("select count(inc.OBJECTID) from UIB_INCIDENT inc where inc.ORGUNIT = ").append(responsibilityAreaId).toString()));
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				incidentFound = true;
			}
			resultSet.close();

			resultSet = connection.createStatement().executeQuery(SQLBuilder
					.prepareQuery(new StringBuilder().append("select count(gr.OBJECTID) from UIB_GRIIB gr where gr.ORGUNITID = '").append(responsibilityAreaId).append("'").toString()));
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				griibFound = true;
			}
			resultSet.close();

			if (orgunitFound || incidentFound || griibFound) {
				StringBuilder objectsFound = new StringBuilder();
				if (orgunitFound) {
					objectsFound.append("подразделения, ");
				}
				if (incidentFound) {
					objectsFound.append("инциденты, ");
				}
				if (griibFound) {
					objectsFound.append("рабочие группы, ");
				}
				objectsFound.delete(objectsFound.length() - 2, objectsFound.length());
				return objectsFound.toString();
			}

			return null;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Builds a SQL case expression that turns a road id column into the road's name, using the
	 * active items of Type_TargetObject_RoadId. Example: items 1 "A" and 2 "B" give case when
	 * org.roadid = 1 then 'A' when org.roadid = 2 then 'B' else '' end. With no active items the
	 * expression is '', so every row's road is empty.
	 */
	private String calculateRoadSqlValue(String roadIdSqlCol) throws SOZException {
		try {
			UcValueTypeList roadIdValueType = (UcValueTypeList) getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_TargetObject_RoadId", true);
			if (roadIdValueType.getActiveListItems().isEmpty()) {
				return "''";
			}

			StringBuilder roadSqlValue = new StringBuilder("case");
			for (UcListItem roadListItem : roadIdValueType.getActiveListItems()) {
				roadSqlValue.append(" when " + roadIdSqlCol + " = " + roadListItem.getIndex() + " then '" + roadListItem.getName() + "'");
			}
			roadSqlValue.append(" else '' end");

			return roadSqlValue.toString();
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	/**
	 * Maps each given orgunit id to the ids of its UIB users, excluding id -1; orgunits without
	 * users get no key. Null or empty input returns an empty unmodifiable map without touching the
	 * database. The name ordering of the query is not kept, because each orgunit's ids go into a
	 * HashSet.
	 */
	public Map<Integer, Set<Integer>> getUserIdsByOrgunitIds(Collection<Integer> orgunitIds) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;

		if ((orgunitIds == null) || orgunitIds.isEmpty()) {
			return Collections.emptyMap();
		}

		try {

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder()
					.append("select org.ID, usr.ID \n")
					.append("from USERS usr, ORGUNIT org \n")
					.append("where \n")
					.append("\tusr.id <> -1 and \n")
					.append("\tusr.ORGUNITID = org.ID and \n")
					.append("\tusr.UIBUSER = ").append("true").append(" and \n")
					.append("\torg.ID in (").append(TextUtils.objectCollection2String(orgunitIds, ",")).append(") \n")
					.append("order by LASTNAME, FIRSTNAME, FATHERNAME")
					.toString()));
			Map<Integer, Set<Integer>> userIdsByOrgunitIds = new HashMap<>();

			while (resultSet.next()) {
				Integer orgunitId = resultSet.getInt(1);
				Integer userId = resultSet.getInt(2);

				if (!userIdsByOrgunitIds.containsKey(orgunitId)) {
					userIdsByOrgunitIds.put(orgunitId, new HashSet<>());
				}
				userIdsByOrgunitIds.get(orgunitId).add(userId);
			}

			resultSet.close();
			logger.info("getUserIds --> for " + orgunitIds + " result: " + userIdsByOrgunitIds);
			return userIdsByOrgunitIds;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Union of the users whose orgunit lies on the given road and the users holding role item 2. A
	 * user found in both appears once.
	 */
	public Collection<Integer> getUserIdsByResponsibilityAreaAndMgmt(int responsibilityAreaId) {

		Collection<Integer> userIds = new HashSet<>();
		Map<Integer, Set<Integer>> responsibilityAreaUserIdsMap = getUserIdsByResponsibilityAreas(Collections
				.singletonList(responsibilityAreaId));
		for (Set<Integer> responsibilityAreaUserIds : responsibilityAreaUserIdsMap.values()) {
			userIds.addAll(responsibilityAreaUserIds);
		}

		userIds.addAll(getAuditorNeurodatUserIds());

		return userIds;
	}

	/**
	 * Ids of UIB users holding role item 2, converted from text to Integer.
	 */
	public Set<Integer> getAuditorNeurodatUserIds() {
		Set<String> auditorUserIds = getUserIdsByRole(2);
		return auditorUserIds.stream().map(Integer::valueOf).collect(Collectors.toSet());
	}

	/**
	 * Maps each given road id to the ids of UIB users in orgunits on that road. Roads without
	 * users get no key, and an empty input returns an empty map.
	 */
	public Map<Integer, Set<Integer>> getUserIdsByResponsibilityAreas(Collection<Integer> responsibilityAreaIds) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;

		Map<Integer, Integer> incidentOrgunitIdsByRoadIds = new HashMap<>(responsibilityAreaIds.size());
		for (Integer incidentOrgunitId : responsibilityAreaIds) {
			try {
				incidentOrgunitIdsByRoadIds.put(incidentOrgunitId, incidentOrgunitId);
			} catch (Exception exc) {
				/* ignore exception */
			}
		}

		if ((incidentOrgunitIdsByRoadIds == null) || incidentOrgunitIdsByRoadIds.isEmpty()) {
			return Collections.emptyMap();
		}

		try {

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder()
					.append("select org.ROADID, usr.ID \n")
					.append("from USERS usr, ORGUNIT org \n")
					.append("where \n")
					.append("\tusr.id <> -1 and \n")
					.append("\tusr.ORGUNITID = org.ID and \n")
					.append("\tusr.UIBUSER = ").append("true").append(" and \n")
					.append("\torg.ROADID in (").append(TextUtils.objectCollection2String(incidentOrgunitIdsByRoadIds.keySet(), ",")).append(") \n")
					.append("order by LASTNAME, FIRSTNAME, FATHERNAME")
					.toString()));
			Map<Integer, Set<Integer>> userIdsByIncidentOrgunitIds = new HashMap<>();

			while (resultSet.next()) {
				Integer roadId = resultSet.getInt(1);
				Integer userId = resultSet.getInt(2);

				Integer incidentOrgunitId = incidentOrgunitIdsByRoadIds.get(roadId);
				if (!userIdsByIncidentOrgunitIds.containsKey(incidentOrgunitId)) {
					userIdsByIncidentOrgunitIds.put(incidentOrgunitId, new HashSet<>());
				}
				userIdsByIncidentOrgunitIds.get(incidentOrgunitId).add(userId);
			}

			resultSet.close();
			logger.info("getUserIds --> for " + responsibilityAreaIds + " result: " + userIdsByIncidentOrgunitIds);
			return userIdsByIncidentOrgunitIds;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	private void fillUserRoles(List<UcObject> users) throws SOZException {
		try {
			if ((users == null) || users.isEmpty()) {
				return;
			}

			Set<String> userIds = new HashSet<>();
			for (UcObject user : users) {
				userIds.add(user.getId());
			}

			SozUserRole userRoleCriteria = (SozUserRole) createEmptyUcObject(Integer.valueOf(30), "Class_UserRole");
			userRoleCriteria.getUserId().setObjectIds(userIds);
			List<UcObject> userRoles = getObjectManager().searchObjects(userRoleCriteria, null, true);

			Map<String, SozUserRole> userRolesByUserId = new HashMap<>();
			if (userRoles != null && !userRoles.isEmpty()) {
				for (UcObject userRoleObject : userRoles) {
					SozUserRole userRole = (SozUserRole) userRoleObject;
					userRolesByUserId.put(userRole.getUserId().getObjectId(), userRole);
				}
			}

			for (UcObject userObject : users) {
				RzdIskUserUcObject user = (RzdIskUserUcObject) userObject;
				if (userRolesByUserId.containsKey(user.getId())) {
					user.getRole().setText(userRolesByUserId.get(user.getId()).getRoleDesignation().getText());
				} else {
					user.getRole().setText(userRoleCriteria.getRole().getValueTypeList().getListItemByIndex(0).getName());
				}
			}

		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	private Collection<Integer> getAllOrgunitsIdsByParentOrgunitIds(Collection<Integer> parentOrgunitIds) throws SOZException {
		if (parentOrgunitIds == null || parentOrgunitIds.isEmpty()) {
			return parentOrgunitIds;
		}

		Connection connection = null;
		ResultSet resultSet = null;

		try {

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder()
					.append("select lev1.id, lev2.id, lev3.id, lev4.id, lev5.id, lev6.id, lev7.id \n")
					.append("from \n")
					.append("orgunit lev1 \n")
					.append("left outer join orgunit lev2 on lev1.id = lev2.parentorgunitid \n")
					.append("left outer join orgunit lev3 on lev2.id = lev3.parentorgunitid \n")
					.append("left outer join orgunit lev4 on lev3.id = lev4.parentorgunitid \n")
					.append("left outer join orgunit lev5 on lev4.id = lev5.parentorgunitid \n")
					.append("left outer join orgunit lev6 on lev5.id = lev6.parentorgunitid \n")
					.append("left outer join orgunit lev7 on lev6.id = lev7.parentorgunitid \n")
					.append("where \n")
					.append("lev1.id in (").append(TextUtils.objectCollection2String(parentOrgunitIds, ",")).append(")")
					.toString()));

			while (resultSet.next()) {
				try {
					for (int index = 1; index < 8; index++) {
						int orgunitId = resultSet.getInt(index);
						parentOrgunitIds.add(orgunitId);
					}
				} catch (Exception exc) {
					/* do nothing */
				}
			}

			resultSet.close();

			return parentOrgunitIds;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Lists active orgunits (state 201) of type 502, optionally limited to one road (-1 means all
	 * roads), optionally with a count of their non-deleted UIB users. The count uses a left join,
	 * so an orgunit without users still appears with 0, because count ignores the null user ids.
	 */
	public List<IHierarchyObject> getOrgunitsList(int roadId, boolean withUserAmount) throws SOZException {
		List<IHierarchyObject> orgunits = new ArrayList<>();
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder().append("select \n")
					.append("\torg.id, org.name, org.parentorgunitid, org.roadid \n")
					.append((withUserAmount ? "\t, count(usr.id) as userAmount \n" : StringUtils.EMPTY))
					.append("from \n")
					.append("\torgunit org join object obj on org.id = obj.id \n")
					.append((withUserAmount
							? (new StringBuilder()
									.append("\tleft outer join users usr on usr.orgunitid = org.id and usr.UIBUSER = ")
									.append("true").append(" and ")
									.append("\texists (select usrobj.id from object usrobj where usr.id <> -1 and usr.id = usrobj.id and usrobj.statetypeid <> ")
									.append(SozUser.ISKUSER_STATETYPE_DELETED)
									.append(") \n")
									.toString())
							: StringUtils.EMPTY))
					.append("where (1=1) \n")
					.append("\tand obj.statetypeid = ")
					.append(201)
					.append("\tand org.orgunittypeid = ")
					.append(502)
					.append((roadId != -1) ? (new StringBuilder().append("\n\tand org.roadid = ").append(roadId).toString()) : "")
					.append((withUserAmount ? "\ngroup by org.id, org.name, org.extendedname, org.parentorgunitid, org.roadid" : ""))
					.toString()));

			while (resultSet.next()) {
				// Parent and road are read as int, so a null parent reads as 0.
				orgunits.add(new SozOrgunit(String.valueOf(resultSet.getInt(1)), resultSet.getString(2), resultSet.getInt(3), resultSet.getInt(4), (withUserAmount ? resultSet.getInt(5) : 0)));
			}
			resultSet.close();
			// parents before their children: the roads and the tree's folders are worked out from this order
			return new ArrayList<>(BusinessDataHandler.rangeHierarchyObjects(orgunits).values());
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}

	}

	/**
	 * Keeps every road.
	 */
	public List<IHierarchyObject> injectRoads2OrgunitList(List<IHierarchyObject> orgunits) throws SOZException {
		return injectRoads2OrgunitList(-1, orgunits);
	}

	/**
	 * Regroups an orgunit list by road. Each active road item becomes a synthetic SozOrgunit
	 * flagged as a road, whose id is the road index and whose user amount is the sum over its
	 * orgunits. Roads are ordered by name through the TreeMap, and each road is followed by its
	 * orgunits in input order. Orgunits at the top of their branch are moved under their road
	 * node, one level deeper. Orgunits whose road has no group are appended at the end. The given
	 * list is cleared and refilled. A roadId other than -1 keeps only that road and drops the
	 * orgunits of other roads.
	 */
	public List<IHierarchyObject> injectRoads2OrgunitList(int roadId, List<IHierarchyObject> orgunits) throws SOZException {
		try {
			UcValueTypeList roadIdValueType = (UcValueTypeList) getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, "Type_TargetObject_RoadId", true);
			List<UcListItem> roadListItems = roadIdValueType.getActiveListItems();
			Map<String, Map<String, IHierarchyObject>> orgunitsSortedByRoadName = new TreeMap<>();
			Map<Integer, String> roadById = new HashMap<>();

			for (UcListItem roadListItem : roadListItems) {
				int orgunitRoadId = roadListItem.getIndex();
				if ((roadId != -1) && (roadId != orgunitRoadId)) {
					continue;
				}
				String roadName = roadListItem.getName();
				roadById.put(orgunitRoadId, roadName);
				String roadIdStr = String.valueOf(orgunitRoadId);
				Map<String, IHierarchyObject> roadOrgunits = new LinkedHashMap<>();
				orgunitsSortedByRoadName.put(roadName, roadOrgunits);

				// An active item with an empty name gets a group but no road node. Orgunits whose
				// road has no active item look up the empty name and land in that group when it
				// exists, or in outRoadOrgunits otherwise.
				if (!roadName.equals("")) {
					SozOrgunit road = new SozOrgunit(roadIdStr, "Зона ответственности - " + roadName, 0, -1, 0);
					road.setRoad(true);
					roadOrgunits.put(roadIdStr, road);
				}
			}

			List<IHierarchyObject> outRoadOrgunits = new ArrayList<>();
			if (orgunits != null && !orgunits.isEmpty()) {
				Map<String, IHierarchyObject> orgunitsMap = BusinessDataHandler.convertObjectCollection2MapById(orgunits);
				for (IHierarchyObject orgunitObject : orgunits) {
					SozOrgunit orgunit = (SozOrgunit) orgunitObject;

					int orgunitRoadId = orgunit.getRoadId();
					if ((roadId != -1) && (roadId != orgunitRoadId)) {
						continue;
					}

					String roadName = roadById.get(orgunitRoadId);
					if (roadName == null) {
						roadName = "";
					}
					String roadIdStr = String.valueOf(orgunitRoadId);

					Map<String, IHierarchyObject> roadOrgunits = orgunitsSortedByRoadName.get(roadName);
					if (roadOrgunits != null) {
						roadOrgunits.put(orgunit.getId(), orgunit);

						if (!"".equals(roadName)) {
							// An orgunit is at the top of its branch when it has no parent, or
							// when its parent's own parent id is null; such orgunits are hung
							// under the road node. The parent must be in the input list for this
							// lookup.
							if (orgunit.getParentOrgunitId() == null || orgunitsMap.get(orgunit.getParentOrgunitId()).getParentId() == null) {
								orgunit.setParentOrgunitId(roadIdStr);
								orgunit.setLevel(orgunit.getLevel() + 1);
							}
						}
					} else {
						outRoadOrgunits.add(orgunit);
					}
				}

				// Cleared only after every orgunit has been sorted into a group, since the groups
				// hold the objects to add back.
				orgunits.clear();
			} else if (orgunits == null) {
				orgunits = new ArrayList<>();
			}

			// A road's user amount adds up its non-road orgunits, which carry counts when
			// getOrgunitsList was called with withUserAmount.
			for (Map<String, IHierarchyObject> roadOrgunits : orgunitsSortedByRoadName.values()) {
				int userAmount = 0;
				SozOrgunit road = null;
				for (IHierarchyObject orgunitObject : roadOrgunits.values()) {
					SozOrgunit orgunit = (SozOrgunit) orgunitObject;
					if (orgunit.isRoad()) {
						road = orgunit;
					} else {
						userAmount += orgunit.getUserAmount();
					}
				}
				if (road != null) {
					road.setUserAmount(userAmount);
				}
				orgunits.addAll(roadOrgunits.values());
			}

			orgunits.addAll(outRoadOrgunits);

			return orgunits;

		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	/**
	 * Returns the orgunit ids stored on the session's role record: the admin array for roleId 3,
	 * the operator array for roleId 1. Any other roleId, or an empty array, gives an empty set.
	 * The session's role must be a SozUserRole, as createUcSession sets it.
	 */
	public Set<String> getAvailableOrgunitIds(UcSession userSession, int roleId) throws SOZException {
		Set<String> orgunitIds = new HashSet<>();

		SozUserRole userRole = (SozUserRole) userSession.getRole();
		UcValueArray orgunitArrayField = null;
		if (roleId == 3) {
			orgunitArrayField = userRole.getOrgunitAdminArray();
		} else if (roleId == 1) {
			orgunitArrayField = userRole.getOrgunitOperatorArray();
		}

		if (orgunitArrayField != null && !orgunitArrayField.isEmpty()) {
			for (UcValue orgunitIdValue : orgunitArrayField.getValues()) {
				UcValueObject orgunitIdValueObject = (UcValueObject) orgunitIdValue;
				orgunitIds.add(orgunitIdValueObject.getObjectId());
			}
		}

		return orgunitIds;
	}

	/**
	 * Holders of item 3 or 4, merged into the first set.
	 */
	public Set<String> getAllAdmins() throws SOZException {
		Set<String> userIds = getUserIdsByRole(3);
		userIds.addAll(getUserIdsByRole(4));
		return userIds;
	}

	/**
	 * Holders of item 1 or 2, merged into the first set.
	 */
	public Set<String> getAllOperators() throws SOZException {
		Set<String> userIds = getUserIdsByRole(1);
		userIds.addAll(getUserIdsByRole(2));
		return userIds;
	}

	/**
	 * Returns the ids, as text, of non-deleted UIB users whose role list holds the item with this
	 * index. SOZ_USERROLE.USERID is text, so to_number converts it before the join with the
	 * numeric USERS.ID.
	 */
	private Set<String> getUserIdsByRole(int role) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		Set<String> userIds = new HashSet<>();
		try {

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder()
					.append("select ur.USERID \n")
					.append("from\n")
					.append("\tUSERS usr, \n")
					.append("\tOBJECT usrobj, \n")
					.append("\tSOZ_USERROLE ur, \n")
					.append("\tUC_LISTITEM rol, \n")
					.append("\tUC_VALUELISTLISTITEM rolass \n")
					.append("where\n")
					.append("\tusr.ID = to_number(ur.USERID) and \n")
					.append("\tusr.ID = usrobj.ID and \n")
					.append("\tnot usrobj.STATETYPEID = ").append(SozUser.ISKUSER_STATETYPE_DELETED).append(" and \n")
					.append("\tur.USERROLELISTID = rolass.VALUELISTID and \n")
					.append("\tusr.UIBUSER = ").append("true").append(" and \n")
					.append("\trol.LISTITEMID = rolass.LISTITEMID and \n")
					.append("\trol.LISTITEMINDEX = ").append(role)
					.toString()));
			while (resultSet.next()) {
				String userId = resultSet.getString(1);
				userIds.add(userId);
			}

			resultSet.close();
			return userIds;
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * When notification.send is true, emails user their login and the plain password held in
	 * user.getPassword, either as a welcome when isNew is true or as a new temporary password. The
	 * mail goes out on its own thread, which writes an OK or NOK audit line. This method writes a
	 * NOK line itself only when sending is disabled or building the mail fails. The level from
	 * user.getPasswordLevel supplies the password requirements added to the text.
	 */
	public void notifyUserAboutTempPassword(SOZSessionData session, final SozUser user, final boolean isNew) {
		boolean success = false;
		boolean allowNotificationSend = Boolean
				.parseBoolean(ApplicationProperties.getSystemProperty("notification.send", "false"));
		try {
			if (allowNotificationSend) {

				final String emailDomain = ApplicationProperties.getSystemProperty("email.domain", "КЦ СОПКА");
				PasswordLevelController passwordLevelController = getController("uibPasswordLevel", PasswordLevelController.class);
				UibPasswordLevel passwordLevel = passwordLevelController.getPasswordLevel(user.getPasswordLevel());

				String changePasswordInstruction = getChangePasswordInstruction(passwordLevel);

				String body = new StringBuilder().append("Уважаемый, ").append(user.getFio()).append("\n\n")
						.append((isNew ? "Добро пожаловать в Центр управления КЦ СОПКА." : "Вам назначен новый временный пароль для доступа в Центр управления КЦ СОПКА")).append(" \n\n")
						.append("Ваш логин в КЦ СОПКА: ").append(user.getLogin()).append(".\n")
						.append("Одноразовый пароль: ").append(user.getPassword()).append(" (срок действия 1 час) \n\n").append(changePasswordInstruction)
						.append((ApplicationProperties.getSystemProperty("soz_settings.uib_address") != null)
								? (new StringBuilder().append("\n\nДля авторизации откройте браузер и введите следующий адрес: ")
										.append(ApplicationProperties.getSystemProperty("soz_settings.uib_address")).toString())
								: "")
						.append("\n\nУдачной работы в КЦ СОПКА!")
						.toString();
				// Set before the thread starts; from here the thread, not this method, reports
				// whether delivery succeeded.
				success = true;

				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean success = false;
						try {
							MailSender.sendEmail(Collections.singleton(user.getEmail()), (emailDomain + ": " + (isNew ? "Добро пожаловать!" : "Требуется смена пароля!")), body,
									ApplicationProperties.getSystemProperty("mail.smtp.user"));
							success = true;
						} catch (Exception exc) {
							logger.error("Cannot send welcome email to " + user.getFio(), exc);
						} finally {
							userOperationsLogger.info(new StringBuilder()
									.append(Constants.SOZ_DOMAINID).append(";")
									.append("Class_RzdIskUser").append(";")
									.append(Constants.OPERATION_USER_CREATEEMAIL).append(";")
									.append(success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK).append(";")
									.append(user.getFio()).append(";")
									.append("").append(";")
									.append((success) ? ("Электронное письмо с одноразовым паролем отправлено на электронную почту " + user.getEmail())
											: ("Невозможно отправить электронное письмо с одноразовым паролем по причине отсутствия доступа к почтовому серверу"))
									.toString());
						}
					}
				}).start();
			}
		} finally {
			if (!success) {
				userOperationsLogger.info(new StringBuilder()
						.append(Constants.SOZ_DOMAINID).append(";")
						.append("Class_RzdIskUser").append(";")
						.append(Constants.OPERATION_USER_CREATEEMAIL).append(";")
						.append(Constants.OPERATION_STATE_NOK).append(";")
						.append(user.getFio()).append(";")
						.append("").append(";")
						.append("Невозможно отправить электронное письмо с одноразовым паролем" + ((!allowNotificationSend) ? " по причине отсутствия разрешения на отправку email в настройках приложения"
								: StringUtils.EMPTY))
						.toString());
			}
		}
	}

	/**
	 * Converts each element to a catalog object of class Class_RzdIskUser, loading the class once
	 * for the whole list. Null or empty input gives a new empty list.
	 */
	public <T> List<UcObject> convertToUcObjects(List<T> users) throws SOZException {
		if (users == null || users.isEmpty()) {
			return new ArrayList<>(0);
		}

		try {
			List<UcObject> result = new ArrayList<>(users.size());
			UcClass userClass = getClassManager().getClass(Constants.SOZ_DOMAINID, "Class_RzdIskUser");

			for (Object userObject : users) {
				RzdIskUserUcObject user = convertToUcObject(userObject, userClass, RzdIskUserUcObject.class);
				result.add(user);
			}

			return result;
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	/**
	 * Single-object form of convertToUcObjects; the class is loaded on every call.
	 */
	public <T> UcObject convertToUcObject(T user) throws SOZException {
		try {
			UcClass userClass = getClassManager().getClass(Constants.SOZ_DOMAINID, "Class_RzdIskUser");
			return convertToUcObject(user, userClass, RzdIskUserUcObject.class);
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	/**
	 * Runs the password expiry check. It covers users with a regular password, no hard lock and an
	 * id other than 1510 whose password has entered its warning window, that is created + (valid
	 * days - warning days) days before now. A password past its valid days gets a hard lock and is
	 * reported to the admins. Otherwise the user gets one warning email, the admins are notified
	 * and PASSWORDEXPIRENOTIFIED is set. The entity manager must already be set, because this
	 * method begins and commits its transaction on it without creating one. session becomes the
	 * session of the notifications.
	 */
	public void checkPasswordValidity(UcSession session) throws SOZException {
		logger.info("UserController >> checkPasswordValidity");

		Connection connection = null;
		ResultSet resultSet = null;
		try {
			getEntityManager().getTransaction().begin();

			NotificationController notificationController = getController("Notification", NotificationController.class);
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			PasswordLevelController passwordLevelController = getController("uibPasswordLevel", PasswordLevelController.class);

			// The current time goes through floorHourMinSec, as does the expiry date below, so
			// both sides of the day count are truncated the same way.
			Date currentDate = DateTimeUtils.floorHourMinSec(new Date());

			Map<String, UibPasswordLevel> passwordLevels = new HashMap<>();

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(new StringBuilder()
					.append("select usr.ID, usr.LOGIN, usr.FIRSTNAME, usr.LASTNAME, usr.FATHERNAME, usr.EMAIL, usr.PASSWORDCREATEDDATE, usr.PASSWORDEXPIRENOTIFIED, org.ID as ORGUNITID, org.NAME as ORGUNIT, pwl.OBJECTID as PASSWORDLEVEL, pwl.PASSWORDVALIDDAYS\t ")
					.append("from USERS usr join UIB_PASSWORDLEVEL pwl on usr.PASSWORDLEVEL = pwl.OBJECTID join ORGUNIT org on usr.ORGUNITID = org.ID ")
					.append("where usr.id <> -1 and usr.PASSWORDCREATEDDATE is not null and usr.CHANGEPASSWORD = ").append("false").append(" and usr.ACCOUNTLOCKED = ")
					.append("false").append(" and usr.ID <> 1510 and usr.PASSWORDCREATEDDATE + interval '1 day' * (pwl.PASSWORDVALIDDAYS - pwl.PASSWORDWARNINGDAYS) < now()::timestamp")
					.toString()));

			while (resultSet.next()) {
				Date passwordCreatedDate = new Date(resultSet.getTimestamp("PASSWORDCREATEDDATE").getTime());
				int passwordValidDays = resultSet.getInt("PASSWORDVALIDDAYS");
				boolean passwordExpireNotified = resultSet.getBoolean("PASSWORDEXPIRENOTIFIED");
				// Valid days are counted from the creation time. A result before the floored
				// current date means the password has expired.
				if (DateTimeUtils.add(passwordCreatedDate, Calendar.DAY_OF_YEAR, passwordValidDays).before(currentDate)) {
					connection.createStatement().executeUpdate(SQLBuilder
							.prepareQuery(new StringBuilder().append("update USERS set ACCOUNTLOCKED = ").append("true").append(" where ID = ").append(resultSet.getInt("ID")).toString()));

					String userName = resultSet.getString("LOGIN");
					String firstName = resultSet.getString("FIRSTNAME");
					String lastName = resultSet.getString("LASTNAME");
					String fatherName = resultSet.getString("FATHERNAME");
					String orgunitName = resultSet.getString("ORGUNIT");
					String fio = (((lastName != null) ? (lastName + " ") : "") + ((firstName != null) ? (firstName + " ") : "") + ((fatherName != null) ? fatherName : "")).trim();

					SOZSessionData sessionData = new SOZSessionData();
					sessionData.setUcSession(session);

					// The manager set by the caller is not null, so searchAllAdminUsers runs
					// inside this method's transaction and does not end it.
					String adminUserIds = searchAllAdminUsers(String.valueOf(resultSet.getInt("ORGUNITID")));
					for (Integer adminUserId : TextUtils.string2IntegerCollection(adminUserIds, ",")) {
						notificationController.createGeneralNotificationItem(sessionData,
								Integer.parseInt("1510"),
								adminUserId,
								"Notificationtype_Email_And_Message",
								new StringBuilder()
										.append("причина нарушения безопасности: нарушение срока смены пароля; \n")
										.append("имя учетной записи: ").append(userName).append("; \n")
										.append("ФИО пользователя учетной записи: ").append(fio).append("; \n")
										.append("наименование подразделения: ").append(orgunitName).append("; \n")
										.append("дата регистрации нарушения безопасности: ").append(DateTimeUtils.dateTimeMonthWordFormat().format(new Date()))
										.toString());
					}
				} else {

					if (!passwordExpireNotified) {
						String emailDomain = ApplicationProperties.getSystemProperty("email.domain", "КЦ СОПКА");
						String login = resultSet.getString("LOGIN");
						String firstName = resultSet.getString("FIRSTNAME");
						String lastName = resultSet.getString("LASTNAME");
						String fatherName = resultSet.getString("FATHERNAME");
						String email = resultSet.getString("EMAIL");
						String fio = (((lastName != null) ? (lastName + " ") : "") + ((firstName != null) ? (firstName + " ") : "") + ((fatherName != null) ? fatherName : "")).trim();

						String passwordLevelId = resultSet.getString("PASSWORDLEVEL");
						// Password levels are cached by id, so each level is fetched at most once
						// per run.
						UibPasswordLevel passwordLevel = passwordLevels.get(passwordLevelId);
						if (passwordLevel == null) {
							passwordLevel = passwordLevelController.getPasswordLevel(passwordLevelId);
							passwordLevels.put(passwordLevelId, passwordLevel);
						}
						Date expireDate = DateTimeUtils.floorHourMinSec(DateTimeUtils.add(passwordCreatedDate, Calendar.DAY_OF_YEAR, passwordValidDays));
						// Whole days between the floored expiry date and the floored current date,
						// minus one. Example: 90 valid days and a check on day 85 after creation
						// give 5 - 1 = 4 in the message.
						int expireInDays = (int) ((expireDate.getTime() - currentDate.getTime()) / (24 * 3600 * 1000)) - 1;

						String changePasswordInstruction = getChangePasswordInstruction(passwordLevel);

						final String body = new StringBuilder().append("Уважаемый ").append(fio).append(", \n\n")
								.append("Срок действия пароля для Вашей учетной записи ").append(login).append(" истекает через ").append(expireInDays).append(" дней! \n\n")
								.append(changePasswordInstruction).toString();

						final String email2 = email;

						boolean emailSent = false;
						boolean allowNotificationSend = Boolean
								.parseBoolean(ApplicationProperties.getSystemProperty("notification.send", "false"));
						if (allowNotificationSend) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										MailSender.sendEmail(Collections.singleton(email2),
												(emailDomain + ": "),
												body,
												ApplicationProperties.getSystemProperty("mail.smtp.user"));
									} catch (Exception exc) {
										logger.error("Cannot send password expiration email to " + login + " (" + email2 + ")", exc);
									}
								}
							}).start();
							// emailSent means the send was handed to a thread, not that it
							// arrived. It is passed on to the admin notifications.
							emailSent = true;
						} else {
							logger.error("Cannot send password expiration email to " + login + " (" + email2 + ") по причине отсутствия разрешения на отправку email в настройках приложения");
						}

						SOZSessionData sessionData = new SOZSessionData();
						sessionData.setUcSession(session);

						String adminUserIds = searchAllAdminUsers(String.valueOf(resultSet.getInt("ORGUNITID")));
						for (Integer adminUserId : TextUtils.string2IntegerCollection(adminUserIds, ",")) {
							notificationController.createGeneralNotificationItem(sessionData,
									Integer.parseInt("1510"),
									adminUserId,
									"Notificationtype_Email",
									body,
									false,
									emailSent);
						}

						// Marking the user as notified stops later runs from repeating the warning
						// until a new password clears the flag, as saveUserPassword and password
						// recovery do.
						connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(new StringBuilder()
								.append("update USERS set PASSWORDEXPIRENOTIFIED = ").append("true")
								.append(" where ID = ").append(resultSet.getInt("ID")).toString()));
					}
				}
			}

			getEntityManager().getTransaction().commit();
		} catch (Exception exc) {
			// A rollback failure is only logged, so the original exception is the one rethrown.
			try {
				getEntityManager().getTransaction().rollback();
			} catch (Exception exc2) {
				logger.error("could not rollback transaction", exc2);
			}

			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {

			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exc) {
					/* Do nothing */
				}
			}
		}
	}

	/**
	 * Builds an empty catalog object of ucClass, converts it to objectClass through
	 * BusinessDataHandler.convert2Object and, when a source is given, fills it from that object
	 * through loadFromObject. A null source returns the empty object.
	 */
	private <T extends UcObject> T convertToUcObject(Object anyObject, UcClass ucClass, Class<T> objectClass) throws SOZException {
		try {
			UcValue value = BusinessDataHandler.createEmptyValue(ucClass.getValueType());

			UcObject object = new UcObject();
			object.setClassId(ucClass.getId());
			object.setUcClass(ucClass);
			object.setValue(value);

			T ucObject = BusinessDataHandler.convert2Object(object, objectClass);
			if (anyObject != null) {
				ucObject.loadFromObject(anyObject);
			}

			return ucObject;
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	/**
	 * The catalog class name this controller reports to ADataController; it is the same name used
	 * in the user audit lines and in the conversions above.
	 */
	@Override
	protected String getClassName() {
		return "Class_RzdIskUser";
	}
}
