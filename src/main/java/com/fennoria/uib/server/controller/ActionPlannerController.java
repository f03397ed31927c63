/*
 * Records, reads and recalculates rows of the UIB_ACTIONPLANNER table over plain JDBC. Each method
 * that touches the database takes its own connection from the PostgresSopkaDS data source and
 * closes the result set, statement and connection in its finally block. Reads return either the
 * start date of the open row or all rows of an object, each with a derived delayed flag and, for
 * confirm action types, the responsible user of the matching incident phase. Both update paths
 * build their SQL with prepareUpdateActionPlannerStatement and bind values with
 * performUpdateActionPlanner, so those two methods must stay in step clause for clause. Database
 * failures are logged and rethrown as a SOZException with the database access code.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibActionPlanner;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ActionPlannerController extends ADataController {

	/**
	 * Values stored in the ACTIONTYPE column; getActionPlanners repeats the three confirm connect
	 * and disconnect values as literals, so renaming one of these constants alone would not change
	 * that grouping.
	 */
	public static final String ACTION_TYPE_INCIDENT_ELIMINATION = "elimination";
	public static final String ACTION_TYPE_INCIDENT_DETERRENCE = "deterrence";
	public static final String ACTION_TYPE_INCIDENT_PROCESSING = "processing";
	public static final String ACTION_TYPE_INCIDENT_REALPROCESSING = "realProcessing";
	public static final String ACTION_TYPE_INCIDENT_TAKERESPONSIBILITY = "takeResponsibility";
	public static final String ACTION_TYPE_INCIDENT_CONFIRM_DISCONNECT = "confirm_disconnect";
	public static final String ACTION_TYPE_INCIDENT_CONFIRM_UNAPPROVEDDISCONNECT = "confirm_unapproveddisconnect";
	public static final String ACTION_TYPE_INCIDENT_CONFIRM_CONNECT = "confirm_connect";
	public static final String ACTION_TYPE_INCIDENT_CONFIRM_CLOSURE = "confirm_closure";

	private static Logger logger = Logger.getLogger(ActionPlannerController.class);

	/**
	 * Returns the start date of the open row (ENDDATE null) for the object and action type, taking
	 * the first row if several match, or null when none is open.
	 */
	public Date getActionPlannerStartDate(String objectId, String actionType) throws SOZException{
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = ds.getConnection();
			pstmt = connection.prepareStatement(SQLBuilder.prepareQuery("select STARTDATE from UIB_ACTIONPLANNER where OBJECTID = ? and ACTIONTYPE = ? and ENDDATE is null"));
			pstmt.setString(1, objectId);
			pstmt.setString(2, actionType);
			rs = pstmt.executeQuery();
			if(rs.next())
				return new Date(rs.getTimestamp(1).getTime());
		}
		catch(Exception exc){
			logger.error(exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally{
			try{
				if(rs != null)
					rs.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(pstmt != null)
					pstmt.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(connection != null)
					connection.close();
			}
			catch(Exception exc){
				//do nothing.
			}
		}
		return null;
	}

	/**
	 * Loads every row for the object, optionally limited to one action type, and derives each
	 * delayed flag against currentDate; rows of a confirm type also get an initiator read from the
	 * incident phases.
	 */
	public List<UibActionPlanner> getActionPlanners(String objectId, String actionType, Date currentDate) throws SOZException{
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			List<UibActionPlanner> actionPlanners = new ArrayList<UibActionPlanner>();
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = ds.getConnection();
			// A null or empty actionType drops the ACTIONTYPE condition, so only one parameter is
			// bound and all action types are returned.
			boolean filterByActionType = actionType != null && !"".equals(actionType);
			pstmt = connection.prepareStatement(SQLBuilder.prepareQuery("select OBJECTID, ACTIONTYPE, STARTDATE, PLANNEDENDDATE, ENDDATE, PLANNEDHOURSAMOUNT, HOURSAMOUNT, DELAYED, USERDESIGNATION, USERCOMMENT \n" +
																		 "from UIB_ACTIONPLANNER \n" +
																		 "where \tOBJECTID = ? \n" +
																		 (filterByActionType ? " and ACTIONTYPE = ?" : "")));
			pstmt.setString(1, objectId);
			if(filterByActionType)
				pstmt.setString(2, actionType);
			rs = pstmt.executeQuery();
			while(rs.next()){
				UibActionPlanner actionPlanner = new UibActionPlanner();
				actionPlanner.setObjectId(rs.getString(1));
				actionPlanner.setActionType(rs.getString(2));
				Timestamp dateObject = rs.getTimestamp(3);
				if(dateObject != null)
					actionPlanner.setStartDate(new Date(dateObject.getTime()));
				dateObject = rs.getTimestamp(4);
				if(dateObject != null)
					actionPlanner.setPlannedEndDate(new Date(dateObject.getTime()));
				dateObject = rs.getTimestamp(5);
				if(dateObject != null)
					actionPlanner.setEndDate(new Date(dateObject.getTime()));
				actionPlanner.setPlannedHoursAmount(rs.getDouble(6));
				actionPlanner.setHoursAmount(rs.getDouble(7));
				// Closed rows keep the stored DELAYED value (1 means delayed); an open row counts
				// as delayed once its planned end lies before currentDate, e.g. planned end on the
				// 10th and currentDate on the 12th gives true, while an open row with no planned
				// end keeps the bean's default.
				if(actionPlanner.getEndDate() != null)
					actionPlanner.setDelayed(rs.getInt(8) == 1);
				else if(actionPlanner.getPlannedEndDate() != null && actionPlanner.getPlannedEndDate().before(currentDate))
					actionPlanner.setDelayed(true);
				actionPlanner.setUserDesignation(rs.getString(9));
				actionPlanner.setUserComment(rs.getString(10));
				actionPlanners.add(actionPlanner);
			}
			// Groups confirm rows by action type so each incident phase row can update the
			// matching planners in one pass; other action types never receive an initiator.
			if(!actionPlanners.isEmpty()){
				Map<String, List<UibActionPlanner>> actionPlannersMap = new HashMap<String, List<UibActionPlanner>>();
				// A caller filtering by a confirm type already has only rows of that type, so the
				// whole list becomes one bucket.
				if(actionType != null && (actionType.equals("confirm_connect") || actionType.equals("confirm_disconnect") || actionType.equals("confirm_unapproveddisconnect")))
					actionPlannersMap.put(actionType, actionPlanners);
				else{
					for(UibActionPlanner actionPlanner : actionPlanners){
						if(actionPlanner.getActionType().equals("confirm_connect") || actionPlanner.getActionType().equals("confirm_disconnect") || actionPlanner.getActionType().equals("confirm_unapproveddisconnect")){
							List<UibActionPlanner> confirmActionPlanners = actionPlannersMap.get(actionPlanner.getActionType());
							if(confirmActionPlanners == null){
								confirmActionPlanners = new ArrayList<UibActionPlanner>();
								actionPlannersMap.put(actionPlanner.getActionType(), confirmActionPlanners);
							}
							confirmActionPlanners.add(actionPlanner);
						}
					}
				}
				if(!actionPlannersMap.isEmpty()){
					// The first result set and statement are closed before the variables are
					// reused, because the finally block only sees and closes the last ones.
					rs.close();
					pstmt.close();
					pstmt = connection.prepareStatement(SQLBuilder.prepareQuery("select TYPE, RESPONSIBLEUSER from UIB_INCIDENTPHASE where INCIDENT = ? and TYPE in (0, 3)"));
					pstmt.setString(1, objectId);
					rs = pstmt.executeQuery();
					while(rs.next()){
						int type = rs.getInt(1);
						// phase type 0 is disconnection, 3 is connection
						Set<String> incidentPhaseActionTypes = type == 0 ? TextUtils.string2StringSet("confirm_disconnect,confirm_unapproveddisconnect", ",")
																		 : Collections.singleton("confirm_connect");
						// Phase type 0 feeds both disconnect confirm types and any other selected
						// type (only 3 here) feeds confirm_connect; a type with no bucket in the
						// map is skipped.
						for(String incidentPhaseActionType : incidentPhaseActionTypes){
							if(actionPlannersMap.containsKey(incidentPhaseActionType)){
								//strip off user unit description
								String responsibleUser = rs.getString(2);
								// Blank responsible users are ignored; text from the first '(' on
								// is cut, so "abc (unit 7)" becomes "abc", and when several phases
								// of one type match, the last row read wins for all planners of
								// that type.
								if(responsibleUser != null && !"".equals(responsibleUser.trim())){
									if(responsibleUser.indexOf('(') != -1)
										responsibleUser = responsibleUser.substring(0, responsibleUser.indexOf('(')).trim();
									List<UibActionPlanner> planners = actionPlannersMap.get(incidentPhaseActionType);
									for(UibActionPlanner actionPlanner : planners)
										actionPlanner.setInitiatorUserDesignation(responsibleUser);
								}
							}
						}
					}
				}
			}
			return actionPlanners;
		}
		catch(Exception exc){
			logger.error(exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally{
			try{
				if(rs != null)
					rs.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(pstmt != null)
					pstmt.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(connection != null)
					connection.close();
			}
			catch(Exception exc){
				//do nothing.
			}
		}
	}

	/**
	 * Inserts a row with CALCULATE set to 0; startDate must be non-null because its time is read
	 * unconditionally, while null planned or actual end dates are stored as SQL NULL.
	 */
	public void createActionPlanner(String objectId, String actionType, Date startDate, Date plannedEndDate, Date endDate, double plannedHoursAmount, double hoursAmount) throws SOZException{
		Connection connection = null;
		PreparedStatement pstmt = null;
		try{
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = ds.getConnection();
			pstmt = connection.prepareStatement(SQLBuilder.prepareQuery("insert into UIB_ACTIONPLANNER(OBJECTID, ACTIONTYPE, STARTDATE, PLANNEDENDDATE, ENDDATE, PLANNEDHOURSAMOUNT, HOURSAMOUNT, DELAYED, CALCULATE) values (?, ?, ?, ?, ?, ?, ?, ?, 0)"));
			pstmt.setString(1, objectId);
			pstmt.setString(2, actionType);
			pstmt.setTimestamp(3, new Timestamp(startDate.getTime()));
			if(plannedEndDate != null)
				pstmt.setTimestamp(4, new Timestamp(plannedEndDate.getTime()));
			else
				pstmt.setNull(4, Types.TIMESTAMP);
			if(endDate != null)
				pstmt.setTimestamp(5, new Timestamp(endDate.getTime()));
			else
				pstmt.setNull(5, Types.TIMESTAMP);
			pstmt.setDouble(6, plannedHoursAmount);
			pstmt.setDouble(7, hoursAmount);
			// DELAYED is 1 only when both dates are given and the actual end is after the planned
			// end, e.g. planned on the 5th and ended on the 6th gives 1; equal dates or a missing
			// date give 0.
			pstmt.setInt(8, (endDate != null && plannedEndDate != null && endDate.after(plannedEndDate)) ? 1 : 0);
			pstmt.executeUpdate();
		}
		catch(Exception exc){
			logger.error(exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally{
			try{
				if(pstmt != null)
					pstmt.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(connection != null)
					connection.close();
			}
			catch(Exception exc){
				//do nothing.
			}
		}
	}

	/**
	 * Leaves USERDESIGNATION and USERCOMMENT untouched, because null values keep their clauses out
	 * of the statement.
	 */
	public boolean updateActionPlanner(String objectId, String actionType, Date plannedEndDate, Date endDate, double plannedHoursAmount, double hoursAmount) throws SOZException{
		return updateActionPlanner(objectId, actionType, plannedEndDate, endDate, plannedHoursAmount, hoursAmount, null, null);
	}

	/**
	 * Updates only the open row (ENDDATE null) and returns true when a row changed, false when no
	 * open row matched; the date check runs before a connection is taken, so it surfaces as
	 * ERROR_ILLEGAL_PARAMETERS rather than a database error.
	 */
	public boolean updateActionPlanner(String objectId, String actionType, Date plannedEndDate, Date endDate, double plannedHoursAmount, double hoursAmount, String userDesignation, String userComment) throws SOZException{
		if(plannedEndDate == null && endDate == null)
			throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "Either plannedEndDate or endDate must not be null");
		Connection connection = null;
		PreparedStatement pstmt = null;
		try{
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = ds.getConnection();
			pstmt = prepareUpdateActionPlannerStatement(plannedEndDate, endDate, plannedHoursAmount, hoursAmount, userDesignation, userComment, true, connection);
			return performUpdateActionPlanner(objectId, actionType, plannedEndDate, endDate, plannedHoursAmount, hoursAmount, userDesignation, userComment, pstmt);
		}
		catch(Exception exc){
			logger.error(exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally{
			try{
				if(pstmt != null)
					pstmt.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(connection != null)
					connection.close();
			}
			catch(Exception exc){
				//do nothing.
			}
		}
	}


	/**
	 * Chooses clauses by which arguments are non-null, using the hour amounts only when both dates
	 * are set; performUpdateActionPlanner must bind parameters in exactly this clause order.
	 */
	private PreparedStatement prepareUpdateActionPlannerStatement(Date plannedEndDate, Date endDate, double plannedHoursAmount, double hoursAmount, String userDesignation, String userComment, boolean checkEndDateIsNull, Connection connection) throws SQLException{
		StringBuilder sql = new StringBuilder("update UIB_ACTIONPLANNER \n");
		sql.append("set\n");
		if(plannedEndDate != null)
			sql.append("PLANNEDENDDATE = ?," + "PLANNEDHOURSAMOUNT = ?, \n");
		if(endDate != null)
			sql.append("ENDDATE = ?," + "HOURSAMOUNT = ?, \n");
		// With both dates the flag is fixed in the SQL from the two hour amounts, e.g. 9 actual
		// against 8 planned writes 1; with one date the new hours are bound as one extra parameter
		// and compared with the hours already stored in the row.
		if(endDate != null && plannedEndDate != null)
			sql.append("DELAYED = " + ((hoursAmount > plannedHoursAmount) ? "1" : "0") + ", \n");
		else if(endDate != null)
			sql.append("DELAYED = (case when PLANNEDHOURSAMOUNT < ? then 1 else 0 end), \n");
		else if(plannedEndDate != null)
			sql.append("DELAYED = (case when HOURSAMOUNT > ? then 1 else 0 end), \n");
		// CALCULATE is reset on every update, which also removes the row from the set
		// calculateIncidentActionPlanners selects.
		sql.append("CALCULATE = 0 \n");
		if(userDesignation != null)
			sql.append(", USERDESIGNATION = ? \n");
		if(userComment != null)
			sql.append(", USERCOMMENT = ? \n");
		sql.append("where \n");
		sql.append("OBJECTID = ? and ACTIONTYPE = ? \n");
		// Update calls touch only the open row; the recalculation passes false because the rows it
		// updates already have ENDDATE set.
		if(checkEndDateIsNull)
			sql.append(" and ENDDATE is null");
		return connection.prepareStatement(SQLBuilder.prepareQuery(sql.toString()));
	}

	/**
	 * Binds in the builder's order: planned end and planned hours, end and actual hours, the
	 * single DELAYED hour value when only one date is set, then designation, comment, object id
	 * and action type; returns whether any row changed.
	 */
	private boolean performUpdateActionPlanner(String objectId, String actionType, Date plannedEndDate, Date endDate, double plannedHoursAmount, double hoursAmount, String userDesignation, String userComment, PreparedStatement pstmt) throws SQLException{
		int paramIndex = 1;
		if(plannedEndDate != null){
			pstmt.setTimestamp(paramIndex++, new Timestamp(plannedEndDate.getTime()));
			pstmt.setDouble(paramIndex++, plannedHoursAmount);
		}
		if(endDate != null){
			pstmt.setTimestamp(paramIndex++, new Timestamp(endDate.getTime()));
			pstmt.setDouble(paramIndex++, hoursAmount);
		}
		if(endDate != null && plannedEndDate == null)
			pstmt.setDouble(paramIndex++, hoursAmount);
		else if(endDate == null && plannedEndDate != null)
			pstmt.setDouble(paramIndex++, plannedHoursAmount);

		if(userDesignation != null)
			pstmt.setString(paramIndex++, userDesignation);
		if(userComment != null)
			pstmt.setString(paramIndex++, userComment);

		pstmt.setString(paramIndex++, objectId);
		pstmt.setString(paramIndex++, actionType);

		return pstmt.executeUpdate() != 0;
	}

	/**
	 * Handles closed rows flagged with CALCULATE = 1: it first reads each with its incident's
	 * working-hour bounds and computes the hour amount through DateTimeUtils, then writes ENDDATE,
	 * HOURSAMOUNT and DELAYED back while clearing CALCULATE.
	 */
	public void calculateIncidentActionPlanners() throws SOZException{
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			List<Object[]> actions = new ArrayList<Object[]>();
			getEntityManager().getTransaction().begin();
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = ds.getConnection();
			pstmt = connection.prepareStatement(SQLBuilder.prepareQuery("select acpl.OBJECTID, acpl.ACTIONTYPE, acpl.STARTDATE, acpl.ENDDATE, inc.GRIIBSTARTWORKINGHOUR, inc.GRIIBENDWORKINGHOUR \n" +
																				   "from UIB_ACTIONPLANNER acpl, UIB_INCIDENT inc \n" +
																				   "where \n" +
																				   "\tinc.OBJECTID = acpl.OBJECTID and \n" +
																				   "\tacpl.ENDDATE is not null and \n" +
																				   "\tacpl.CALCULATE = 1"));
			rs = pstmt.executeQuery();
			while(rs.next()){
				String objectId = rs.getString(1);
				String actionType = rs.getString(2);
				Date startDate = new Date(rs.getTimestamp(3).getTime());
				Date endDate = new Date(rs.getTimestamp(4).getTime());
				int griibStartWorkingHour = rs.getInt(5);
				int griibEndWorkingHour = rs.getInt(6);

				double hoursAmount = DateTimeUtils.calculateHoursAmount(startDate, endDate, griibStartWorkingHour, griibEndWorkingHour, 1, "GMT+3");
				Object[] action = {objectId, actionType, endDate, hoursAmount};
				actions.add(action);
			}
			getEntityManager().getTransaction().commit();
			if(!actions.isEmpty()){
				getEntityManager().getTransaction().begin();
				pstmt.close();
				// Only the nullness of these arguments matters: null planned end and non-null end
				// give the ENDDATE, HOURSAMOUNT and bound DELAYED shape, and false leaves out the
				// ENDDATE is null condition so these closed rows can match.
				pstmt = prepareUpdateActionPlannerStatement(null, new Date(), 0, 1, null, null, false, connection);
				int actionIndex = 0;
				for(Object[] action : actions){
					performUpdateActionPlanner((String)action[0], (String)action[1], null, (Date)action[2], 0, (Double)action[3], null, null, pstmt);
					// The entity manager transaction is committed and reopened after every 50
					// updates, with the remainder committed after the loop; e.g. 120 rows give
					// commits after rows 50 and 100 and then one more for the last 20.
					if(++actionIndex == 50){
						getEntityManager().getTransaction().commit();
						getEntityManager().getTransaction().begin();
						actionIndex = 0;
					}
				}
				getEntityManager().getTransaction().commit();
			}
		}
		catch(Exception exc){
			logger.error(exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally{
			try{
				if(rs != null)
					rs.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(pstmt != null)
					pstmt.close();
			}
			catch(Exception exc){
				//do nothing.
			}
			try{
				if(connection != null)
					connection.close();
			}
			catch(Exception exc){
				//do nothing.
			}
		}
	}

	@Override
	protected String getClassName() {
		return null;
	}

}
