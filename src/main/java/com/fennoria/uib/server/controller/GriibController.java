/*
 * Loads, checks and saves GRIIB records (UibGriib) in the PostgresSopkaDS database, and stores
 * objects through the ADataController base. Each query method looks up the data source over JNDI,
 * runs one statement and closes its resources in finally, ignoring close errors. saveGriib does
 * the main work: it sets the main user, validates the record, checks the name is unique and loads
 * the road's UIB users into a map. It then filters the requested member and deputy ids against
 * that map, rewrites the value arrays through saveUsersArray, saves the record and sends
 * appointment notifications. Save and delete results are written as semicolon-separated lines to
 * the "useroperations" log.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationType;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.upperlevel.NotificationController;
import com.fennoria.soz.server.controller.upperlevel.UserController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GriibController extends ADataController {
	/**
	 * Audit log whose lines have the form "70;Class_Griib;operation;state;user designation;user
	 * orgunit;griib name".
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	private static Logger logger = Logger.getLogger(GriibController.class);

	@Override
	protected String getClassName() {
		return "Class_Order";
	}

	/**
	 * Returns the GRIIB objects ordered by NAME, or all GRIIBs when roadId is -1. For roadId 5 the
	 * filter becomes "where ORGUNITID = '5'". The ids are collected first and resolved through
	 * getObjectsByIds after the connection is closed.
	 */
	public List<UcObject> getGriibList(int roadId) throws SOZException {
		List<String> griibIds = new ArrayList<String>();
		Statement statement = null;
		Connection con = null;
		ResultSet resultSet = null;
		try {
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();

			String query = "select OBJECTID from UIB_GRIIB "
					+ (roadId != -1 ? "where ORGUNITID = '" + roadId + "'" : "") + " order by NAME";
			statement = con.createStatement();
			resultSet = statement.executeQuery(SQLBuilder.prepareQuery(query));
			while (resultSet.next()) {
				griibIds.add(resultSet.getString(1));
			}
		} catch (Exception exc) {
			// Any failure, including the JNDI lookup, is reported as ERROR_DATABASE_ACCESS.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Each close has its own try, so a null resource (for example when getConnection
			// failed) or a failed close does not skip the closes that follow.
			try {
				resultSet.close();
			} catch (Exception e) {
			}
			try {
				statement.close();
			} catch (Exception e) {
			}
			try {
				con.close();
			} catch (Exception e) {
			}
		}

		return getObjectsByIds(griibIds);
	}

	/**
	 * Validates and saves the GRIIB, keeping only member and deputy ids that belong to UIB users
	 * of its road, and returns the saved object. The userIds set passed by the caller is changed
	 * in place.
	 */
	public UibGriib saveGriib(SOZSessionData sessionData, UibGriib griib, Set<String> userIds) throws SOZException {
		if (!griib.getUsersList().isEmpty()) {
			// The main user id is taken from the single item of the users list and overwrites any
			// earlier main user.
			griib.getMainUserId().setText(griib.getUsersList().getSingleListItem().getId());
		}
		Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(griib.getValue());
		if (invalidFields.size() > 0) {
			// The message lists the names of the invalid fields.
			throw new SOZException(Constants.ERROR_VALIDATION, "Ошибка ввода " + invalidFields.keySet(), true);
		}

		Set<String> roadSuperviserUserIds = null;
		Map<String, SozUser> usersMap = null;
		Connection con = null;
		ResultSet resultSet = null;
		// Captured before the save, because it picks the create or edit operation code in both
		// audit log lines.
		boolean isNew = StringUtils.isEmpty(griib.getId());
		boolean success = false;
		try {
			// The name is checked only for a new or renamed GRIIB, and the check ignores case. A
			// row with the GRIIB's own id is allowed, so renaming "Alpha" to "ALPHA" passes.
			if (StringUtils.isEmpty(griib.getId()) || griib.getName().isChanged()) {
				DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
				con = ds.getConnection();
				PreparedStatement nameStatement = con.prepareStatement(
						SQLBuilder.prepareQuery("select OBJECTID from UIB_GRIIB where lower(NAME) = ?"));
				nameStatement.setString(1, griib.getName().getText().toLowerCase());
				resultSet = nameStatement.executeQuery();
				while (resultSet.next()) {
					if (!resultSet.getString(1).equals(griib.getId())) {
						throw new SOZException(Constants.ERROR_VALIDATION, "ГРИИБ с заданным именем уже существует", true);
					}
				}
				// Closed here because con and resultSet are reused for the road user query below.
				resultSet.close();
				con.close();
			}

			// Collects every UIB user, except id -1, whose orgunit belongs to the road given by
			// the GRIIB's orgunit id. A non-numeric orgunit id makes parseLong fail, and that
			// failure is reported as a database access error.
			roadSuperviserUserIds = new HashSet<String>();
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();
			PreparedStatement roadUsersStatement = con
					.prepareStatement(SQLBuilder.prepareQuery("select u.ID from USERS u join ORGUNIT org on u.ORGUNITID = org.ID "
							+ "where u.ID <> -1 and u.UIBUSER = true and org.ROADID = ?"));
			roadUsersStatement.setLong(1, Long.parseLong(griib.getOrgunitId().getText().trim()));
			resultSet = roadUsersStatement.executeQuery();
			while (resultSet.next()) {
				roadSuperviserUserIds.add(String.valueOf(resultSet.getInt(1)));
			}

			UserController userController = getController("User", UserController.class);
			List<SozUser> roadSuperviserUsers = userController
					.getUsersByIds(TextUtils.stringCollection2String(roadSuperviserUserIds, ","));
			// Maps the road users by id. Every name lookup below depends on this map holding the
			// ids that were kept.
			usersMap = BusinessDataHandler.convertObjectCollection2MapById(roadSuperviserUsers);
			success = true;
		} catch (SOZException sozexc) {
			// Rethrown unchanged so the duplicate-name validation message reaches the caller.
			throw sozexc;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (!success) {
				// Only failures are logged here. A successful first phase is logged once, by the
				// finally block of the save phase.
				userOperationsLogger.info("70;Class_Griib;" + (isNew ? Constants.OPERATION_GRIIB_CREATE : Constants.OPERATION_GRIIB_EDIT) + ";" + Constants.OPERATION_STATE_NOK + ";"
						+ sessionData.getUcSession().getUserDesignation() + ";"
						+ sessionData.getUcSession().getOrgunitId() + ";" + griib.getName().getText());
			}
			try {
				resultSet.close();
			} catch (Exception e) {
			}
			try {
				con.close();
			} catch (Exception e) {
			}
		}

		boolean mainUserIsChanged = false;
		// For an existing GRIIB the stored copy is compared, so the chief notification is sent
		// only when the main user really changes.
		if (!isNew) {
			UibGriib oldGriib = (UibGriib) getUcObject(griib.getId());
			mainUserIsChanged = !griib.getMainUserId().getText().equals(oldGriib.getMainUserId().getText());
		} else {
			mainUserIsChanged = true;
		}

		success = false;
		try {
			List<UcObject> listUsers = griib.getListUsers();
			// The main user must be one of the road's UIB users to get a designation from
			// usersMap.
			griib.getMainUserDesignation().setText(usersMap.get(griib.getMainUserId().getText()).getFio());

			UcClass virtualUserClass = getClassManager().getClass(Constants.SOZ_DOMAINID, "Class_VirtualUserId");
			UcValueTypeObject userType = (UcValueTypeObject) virtualUserClass.getValueType();

			Set<String> deputyUserIds = new HashSet<String>();
			// Deputies never include the main user, and any deputy is taken out of the member ids,
			// so no user is both a member and a deputy.
			if (!griib.getDeputyUsersList().isEmpty()) {
				for (UcListItem deputyUserListItem : griib.getDeputyUsersList().getListItems()) {
					if (griib.getMainUserId().getText().equals(deputyUserListItem.getId())) {
						continue;
					}
					deputyUserIds.add(deputyUserListItem.getId());
				}
				if (userIds != null && !userIds.isEmpty())
					userIds.removeAll(deputyUserIds);
			}

			// A null userIds set is treated as empty.
			if (userIds == null) {
				userIds = new HashSet<String>();
			}
			// The main user is never kept as an ordinary member.
			userIds.remove(griib.getMainUserId().getText());

			Set<String> deletedDeputyUserIds = new HashSet<String>(deputyUserIds);

			// Drops deputies who are not road UIB users. Deputies {3,7} with road users {3,5} give
			// deleted {7} and keep {3}.
			deletedDeputyUserIds.removeAll(roadSuperviserUserIds);
			deputyUserIds.removeAll(deletedDeputyUserIds);

			Set<String> deletedUserIds = new HashSet<String>(userIds);
			// Drops members who are not road UIB users, in the same way.
			deletedUserIds.removeAll(roadSuperviserUserIds);
			userIds.removeAll(deletedUserIds);

			Set<String> newAddedDeputyUserIds = new HashSet<String>();
			// Rewrites the deputy value array. The returned sorted FIO strings, joined by
			// newlines, become the deputies text field.
			Set<String> assignedDeputyUserDesignations = saveUsersArray(griib.getDeputyUsers(), deputyUserIds, userType,
					griib, usersMap, false, newAddedDeputyUserIds);
			griib.getDeputyUsersText().setText(TextUtils.stringCollection2String(assignedDeputyUserDesignations, "\n"));

			Set<String> newAddedUserIds = new HashSet<String>();
			Set<String> assignedUserDesignations = saveUsersArray(griib.getUsers(), userIds, userType, griib, usersMap,
					true, newAddedUserIds);
			griib.getUsersText().setText(TextUtils.stringCollection2String(assignedUserDesignations, "\n"));

			// success is set only after the object is stored, so the finally log reports NOK for
			// any earlier failure.
			griib = (UibGriib) super.saveUcObject(sessionData, griib);
			success = true;

			griib.getUsersList(listUsers);

			// Notification errors are logged and ignored, so a saved GRIIB is still returned.
			try {
				NotificationController notificationController = getController(
						"Notification", 
						NotificationController.class);

				if (mainUserIsChanged) {
					String notifiedUserId = griib.getMainUserId().getText();
					SozNotificationItem notificationItem = notificationController
							.prepareNotificationItem("griibCheifAppointment", notifiedUserId, null);
					// A null item from prepareNotificationItem means no notification is sent to
					// that user.
					if (notificationItem != null) {
						notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
						notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
						notificationItem.getObjectId().setObjectId(griib.getId());
						notificationItem.getObjectDescription().setText(griib.getName().getText());
						// :param1 takes the appointed user's FIO and :param2 the GRIIB name.
						notificationItem.getDescription()
								.setText(SozNotificationType.getOperationDescription("griibCheifAppointment")
										.replace(":param1", usersMap.get(notifiedUserId).getFio())
										.replace(":param2", griib.getName().getText()));
						saveUcObject(sessionData, notificationItem);
					}
				}

				// Only ids that saveUsersArray reported as newly added are notified. :param3 takes
				// the main user's FIO.
				if (!newAddedDeputyUserIds.isEmpty()) {
					for (String notifiedUserId : newAddedDeputyUserIds) {
						SozNotificationItem notificationItem = notificationController
								.prepareNotificationItem("griibCheifDeputyAppointment", notifiedUserId, null);
						if (notificationItem != null) {
							notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
							notificationItem.getUserDescription()
									.setText(sessionData.getUcSession().getUserDesignation());
							notificationItem.getObjectId().setObjectId(griib.getId());
							notificationItem.getObjectDescription().setText(griib.getName().getText());
							notificationItem.getDescription()
									.setText(SozNotificationType.getOperationDescription("griibCheifDeputyAppointment")
											.replace(":param1", usersMap.get(notifiedUserId).getFio())
											.replace(":param2", griib.getName().getText())
											.replace(":param3", usersMap.get(griib.getMainUserId().getText()).getFio()));
							saveUcObject(sessionData, notificationItem);
						}
					}
				}

				// Members are notified in the same way as deputies.
				if (!newAddedUserIds.isEmpty()) {
					for (String notifiedUserId : newAddedUserIds) {
						SozNotificationItem notificationItem = notificationController
								.prepareNotificationItem("griibMemberAppointment", notifiedUserId, null);
						if (notificationItem != null) {
							notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
							notificationItem.getUserDescription()
									.setText(sessionData.getUcSession().getUserDesignation());
							notificationItem.getObjectId().setObjectId(griib.getId());
							notificationItem.getObjectDescription().setText(griib.getName().getText());
							notificationItem.getDescription()
									.setText(SozNotificationType.getOperationDescription("griibMemberAppointment")
											.replace(":param1", usersMap.get(notifiedUserId).getFio())
											.replace(":param2", griib.getName().getText())
											.replace(":param3", usersMap.get(griib.getMainUserId().getText()).getFio()));
							saveUcObject(sessionData, notificationItem);
						}
					}
				}
			} catch (Exception exc) {
				logger.error("Send notification while assigning users to GRIIB: " + griib.getName().getText(), exc);
			}
		} catch (UCatalogException ucexc) {
			// Catalogue errors from the save are wrapped as database access errors.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		} finally {
			userOperationsLogger.info("70;Class_Griib;" + (isNew ? Constants.OPERATION_GRIIB_CREATE : Constants.OPERATION_GRIIB_EDIT) + ";" + (success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";"
					+ sessionData.getUcSession().getUserDesignation() + ";" + sessionData.getUcSession().getOrgunitId()
					+ ";" + griib.getName().getText());
		}

		return griib;
	}

	// Overwrites existing values with the given ids, appends values for extra ids and removes surplus values of known users
	private Set<String> saveUsersArray(UcValueArray users, Set<String> userIds, UcValueTypeObject userType,
			UibGriib griib, Map<String, SozUser> usersMap, boolean forbidDeleteUsers, Set<String> newUserIds) {
		// Walks the existing values and the wanted ids together. While both remain, each existing
		// value is overwritten with the next id. When only values remain, values whose id is a
		// road user are removed and values with other ids are kept. When only ids remain, new
		// values are created. Example: values [A,B,C] and ids {B,D} might put B into A's slot and
		// D into B's slot, then remove C, leaving originalUserIds {A,B,C} and newUserIds {D}.
		Set<String> originalUserIds = new HashSet<String>();
		Set<String> assignedUserDesignations = new TreeSet<String>();
		// A null id set behaves like an empty one.
		Iterator<String> newAssignedUserIdsIterator = userIds != null ? userIds.iterator() : new HashSet<String>(0).iterator() ;
		Iterator<UcValue> assignedUserIdValuesIterator = users.getValues().iterator();
		boolean newUserIdsIteratorNext = newAssignedUserIdsIterator.hasNext();
		boolean assignedUserIdValuesIteratorNext = assignedUserIdValuesIterator.hasNext();
		// New values are held apart and appended after the loop, so the values list does not grow
		// while its iterator is open.
		List<UcValue> addedValues = new ArrayList<UcValue>();
		while (newUserIdsIteratorNext || assignedUserIdValuesIteratorNext) {
			if (!newUserIdsIteratorNext) {
				UcValueObject assignedUserIdValue = (UcValueObject) assignedUserIdValuesIterator.next();
				SozUser assignedUser = usersMap.get(assignedUserIdValue.getObjectId());
				if (assignedUser != null) {
					originalUserIds.add(assignedUserIdValue.getObjectId());
					assignedUserDesignations.add(assignedUser.getFio());
					assignedUserIdValuesIterator.remove();
				}
			} else if (!assignedUserIdValuesIteratorNext) {
				String newAssignedUserId = newAssignedUserIdsIterator.next();
				UcValueObject newAssignedUserIdValue = (UcValueObject) BusinessDataHandler.createEmptyValue(userType,
						new Object[0]);
				newAssignedUserIdValue.setObjectId(newAssignedUserId);
				addedValues.add(newAssignedUserIdValue);
				SozUser assignedUser = usersMap.get(newAssignedUserId);
				assignedUserDesignations.add(assignedUser.getFio());
				newUserIds.add(newAssignedUserId);
			} else {
				UcValueObject assignedUserIdValue = (UcValueObject) assignedUserIdValuesIterator.next();
				String newAssignedUserId = newAssignedUserIdsIterator.next();
				originalUserIds.add(assignedUserIdValue.getObjectId());
				assignedUserIdValue.setObjectId(newAssignedUserId);
				newUserIds.add(newAssignedUserId);
				SozUser assignedUser = usersMap.get(newAssignedUserId);
				assignedUserDesignations.add(assignedUser.getFio());
			}
			// Flags are refreshed only while still true, so an iterator that has run out is never
			// asked again.
			if (newUserIdsIteratorNext) {
				newUserIdsIteratorNext = newAssignedUserIdsIterator.hasNext();
			}
			if (assignedUserIdValuesIteratorNext) {
				assignedUserIdValuesIteratorNext = assignedUserIdValuesIterator.hasNext();
			}
		}
		// Ids that were already in the array before this call are not reported as new, so they get
		// no notification.
		newUserIds.removeAll(originalUserIds);
		users.getValues().addAll(addedValues);
		return assignedUserDesignations;
	}

	/**
	 * True when at least one incident is processed by an order assigned to this GRIIB. Only the
	 * first row is read.
	 */
	public boolean checkGriibIsAssigned(String griibId) throws SOZException {
		Connection con = null;
		ResultSet resultSet = null;
		try {
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();
	
			String query = "select inc.OBJECTID from UIB_INCIDENT inc, UIB_IORDER ord where inc.PROCESSINGORDER = ord.OBJECTID and ord.GRIIBID = ?";
			PreparedStatement statement = con.prepareStatement(SQLBuilder.prepareQuery(query));
			statement.setString(1, griibId);
			resultSet = statement.executeQuery();
			return resultSet.next();
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			try {
				resultSet.close();
			} catch (Exception e) {
			}
			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * True when the user is an ordinary member (the USERS array) of the GRIIB whose order
	 * processes the incident. The main user and the deputies are not matched by this query.
	 */
	public boolean checkUserIsInIncidentGriib(String userId, String incidentId) throws SOZException {
		Connection con = null;
		ResultSet resultSet = null;
		try {
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();
	
			String query = "select griib.OBJECTID\n"
					+ "from UIB_GRIIB griib, UC_VALUE uservalue, UC_VALUEOBJECT userobjectvalue, UIB_INCIDENT incident, UIB_IORDER iorder\n"
					+ "where incident.OBJECTID = ? and incident.PROCESSINGORDER = iorder.OBJECTID and "
							+ "iorder.GRIIBID = griib.OBJECTID and griib.USERS = uservalue.PARENTVALUEID and "
							+ "uservalue.VALUEID = userobjectvalue.VALUEOBJECTID and userobjectvalue.OBJECTID = ?";
			PreparedStatement statement = con.prepareStatement(SQLBuilder.prepareQuery(query));
			statement.setString(1, incidentId);
			statement.setString(2, userId);
			resultSet = statement.executeQuery();
			return resultSet.next();
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			try {
				resultSet.close();
			} catch (Exception e) {
			}
			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns the id of a GRIIB where the user is the main user or a deputy, optionally limited to
	 * one orgunit. The lowest OBJECTID is chosen, or null if there is none.
	 */
	public String getUserGriibId(String userId, String orgunit) throws SOZException {
		Connection con = null;
		ResultSet resultSet = null;
		try {
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();
	
			String query = "select griib.OBJECTID\n"
						+ "from UIB_GRIIB griib \n"
						+ "where \n"
						+ (orgunit != null ? " griib.ORGUNITID = ? and \n" : "")
						+ "\t(griib.MAINUSERID = ? or \n"
						+ "\texists ("
						+ "\t\tselect 1 from UC_VALUE uservalue, UC_VALUEOBJECT userobjectvalue "
						+ "\t\twhere "
						+ "\t\t\tgriib.DEPUTYUSERS = uservalue.PARENTVALUEID and "
						+ "\t\t\tuservalue.VALUEID = userobjectvalue.VALUEOBJECTID and "
						+ "\t\t\tuserobjectvalue.OBJECTID = ?"
						+ "\t)) \n"
						+ "order by griib.OBJECTID";
			PreparedStatement statement = con.prepareStatement(SQLBuilder.prepareQuery(query));
			// The placeholders shift with the optional filter. Without an orgunit, userId fills
			// parameters 1 and 2. With one, the orgunit is 1 and userId fills 2 and 3.
			int parameterIndex = 1;
			if (orgunit != null) {
				statement.setString(parameterIndex++, orgunit);
			}
			statement.setString(parameterIndex++, userId);
			statement.setString(parameterIndex, userId);
			resultSet = statement.executeQuery();
			return resultSet.next() ? resultSet.getString(1) : null;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			try {
				resultSet.close();
			} catch (Exception e) {
			}
			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The audit line is written only after deleteUcObject returns, with fixed operation 206 and
	 * state 0. The object must be a UibGriib for its name to be read.
	 */
	public void deleteGriib(SOZSessionData sessionData, UcObject griib) throws SOZException {
		deleteUcObject(sessionData, griib);
		userOperationsLogger.info("70;Class_Griib;206;0;" + sessionData.getUcSession().getUserDesignation() + ";"
				+ sessionData.getUcSession().getOrgunitId() + ";" + ((UibGriib) griib).getName().getText());
	}
}
