/*
 * Reads network nodes (IP addresses) linked to incidents from the JNDI data source, returning
 * either one page of rows, each already rendered as a text record, or a total count. getJSONNodes
 * and getNodesAmount filter incidents by a criteria object through getIncidentCriteriaWhereBlock,
 * and getIncidentCriteriaParameters fills that block's '?' placeholders in the same order.
 * getJSONIncidentNodes and getIncidentNodesAmount cover the nodes of a single incident. Each
 * public method opens its own connection, wraps any failure other than SOZException as a
 * database-access error, and closes its JDBC objects in a finally block. The incident table name
 * comes from a system property whose default is uib_incident.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibNodeObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Implements some object controller functions of <b>UibNodeObject</b>.
 */
public class NodeController extends ADataController {
	/**
	 * Shared static log4j logger; each public method logs its entry at info level.
	 */
	private static Logger logger = Logger.getLogger(NodeController.class);

	/**
	 * Get sorted and paged set of all nodes.
	 */

	public ObjectResultSet<UibNodeObject> getJSONNodes(UibIncident criteriaIncident, int startRow, int endRow, String sortField, String sortDirection,
			Collection<UcValueType> valueTypes) throws SOZException {
		logger.info("NodeController >> getJSONNodes");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// Each call looks up the data source and takes a fresh connection, which the finally
			// block below returns.
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();

			// with 'repeated' selected, the repeated criteria go into a nested exists-clause and the outer block is built without them
			boolean isRepeat = criteriaIncident.getRepeated().getValue();
			// Stays null when isRepeat is false; it is concatenated into the query only inside the
			// isRepeat branch, so the null never reaches the SQL text.
			String incCriteriaWhereBlockWithRepeat=null;
			String incCriteriaWhereBlock;

			if(isRepeat){
				incCriteriaWhereBlockWithRepeat = getIncidentCriteriaWhereBlock(criteriaIncident, "inc_with_repeated");
				// Repeated is switched off only for the second build, so the outer block leaves
				// out the "REPEATED = 1" line. It is then switched back, so the caller's criteria
				// object keeps the value it came in with.
				criteriaIncident.getRepeated().setValue(false);
				incCriteriaWhereBlock = getIncidentCriteriaWhereBlock(criteriaIncident, "inc_without_repeated");
				criteriaIncident.getRepeated().setValue(true);
			}else{
				incCriteriaWhereBlock = getIncidentCriteriaWhereBlock(criteriaIncident, "inc_without_repeated");
			}

			// Incident table name, read from a system property with default uib_incident and
			// uppercased. getIncidentCriteriaWhereBlock compares the same value against
			// UIB_INCIDENT.
			String incidentsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

			// The sort column is the text after the last underscore of the field name, with
			// non-word characters removed. For example, "Type_NodeObject_IpAddress" with
			// "descending" gives "IPADDRESS desc"; any other direction, including null, gives asc.
			// A null sortField throws here and is wrapped as a database-access error.
			String orderBy = sortField.substring(sortField.lastIndexOf("_") + 1).replaceAll("\\W", "").toUpperCase() + " "
					+ (sortDirection != null && sortDirection.equals("descending") ? "desc" : "asc");
			// The innermost select joins nodes to the incidents that pass the criteria, and
			// DISTINCT keeps one row per node per incident. The group by counts incidents per
			// node, and the orgunit label is the NOTE of the list item of value type
			// Type_Incident_Orgunit. Rows are numbered from zero in sort order, and a page keeps
			// startRow <= ROWNUMBER < endRow, so 0 and 50 give rows 0 to 49. Column 1 is
			// IPADDRESS_ROWNUMBER; column 2 is a text of key: "value" pairs, with nulls shown as
			// empty.
			String queryStatement = "select \tIPADDRESS || '_' || ROWNUMBER as id , \t'id: \"' || IPADDRESS || '_' || ROWNUMBER || '\", Type_NodeObject_IpAddress: \"' || "
					+ "case when IPADDRESS is null then '' else IPADDRESS end || '\", Type_NodeObject_PcName: \"' || case when PCNAME is null then '' else PCNAME end || '\", "
					+ "Type_NodeObject_OsVersion: \"' || case when OSVERSION is null then '' else OSVERSION end || '\", "
					+ "Type_NodeObject_Orgunit: \"' || case when ORGUNIT is null then '' else ORGUNIT end || '\", Type_NodeObject_IncidentsAmount: ' || INCIDENTSAMOUNT \n"
					+ "from ( \n" + "\tselect IPADDRESS, INCIDENTSAMOUNT, PCNAME, OSVERSION, ORGUNIT, row_number() over(order by " + orderBy + ") - 1"
					+ " as ROWNUMBER " + "\tfrom ( \n" + "\t\tselect IPADDRESS, PCNAME, OSVERSION, ORGUNIT, count(*) as INCIDENTSAMOUNT \n" + "\t\tfrom ( \n"
					+ "\t\t\tselect DISTINCT nod.IPADDRESS, nod.PCNAME, nod.OSVERSION, li.NOTE as ORGUNIT, OBJECTID from ( \n"
					+ "\t\t\t\tselect incnod.IPADDRESS as IPADDRESS, incnod.PCNAME as PCNAME, incnod.OSVERSION as OSVERSION, inc_without_repeated.ORGUNIT as ORGUNIT, incnod.INCIDENTID as OBJECTID \n"
					+ "\t\t\t\tfrom UIB_INCIDENTNODE incnod, " + incidentsSource + " inc_without_repeated \n" + "\t\t\t\twhere \n"
					+ "\t\t\t\t\tincnod.IPADDRESS is not null and \n" + "\t\t\t\t\tincnod.INCIDENTID = inc_without_repeated.OBJECTID and \n"
					+ "\t\t\t\t\tinc_without_repeated.ORGUNIT <> -1 and inc_without_repeated.ORGUNIT is not null \n" + incCriteriaWhereBlock
					+ (isRepeat? ("\t\t\t\t\t\tand exists (select inc_with_repeated.OBJECTID from UIB_INCIDENTNODE incnod_repeated, "+incidentsSource+" inc_with_repeated \n") +
							(
									"\t\t\t\t\t\t\twhere \n" +
									"\t\t\t\t\t\t\t\tincnod_repeated.IPADDRESS is not null and \n" +
									"\t\t\t\t\t\t\t\tincnod_repeated.IPADDRESS = incnod.IPADDRESS and \n" +
									"\t\t\t\t\t\t\t\tincnod_repeated.INCIDENTID = inc_with_repeated.OBJECTID and \n" +
									"\t\t\t\t\t\t\t\tinc_with_repeated.ORGUNIT <> -1 and inc_with_repeated.ORGUNIT is not null \n" +
									incCriteriaWhereBlockWithRepeat +
									"\t\t\t\t\t\t\t) \n"
							):"")
							+ "\t\t\t) nod, UC_LISTITEM li, UC_VALUETYPE vt \n"
					+ "\t\t\twhere \n" + "\t\t\t\tli.VALUETYPELISTID = vt.VALUETYPEID and \n" + "\t\t\t\tvt.NAME = '" + "Type_Incident_Orgunit" + "' and \n"
					+ "\t\t\t\tli.LISTITEMINDEX = nod.ORGUNIT \n" + "\t\t) nod2 \n"
					+ "\t\tgroup by IPADDRESS, PCNAME, OSVERSION, ORGUNIT \n" + "\t\torder by " + orderBy + " \n" + "\t\t) nod3 \n" + "\t) nod4 \n"
					+ "where \n" + "\tROWNUMBER >= " + startRow + " and \n" + "\tROWNUMBER < " + endRow;


			// Placeholder values follow text order: the outer block first, then, with isRepeat,
			// the nested block. getIncidentCriteriaParameters does not read the Repeated flag, so
			// both blocks need the same list, added twice.
			List<String> parameters = new ArrayList<String>(getIncidentCriteriaParameters(criteriaIncident));
			if (isRepeat) {
				parameters.addAll(getIncidentCriteriaParameters(criteriaIncident));
			}

			queryStatement = SQLBuilder.prepareQuery(queryStatement);
			ps = con.prepareStatement(queryStatement);
			int parameterIndex = 1;
			// JDBC placeholder indexes start at 1, and every value is bound as a string.
			for (String parameter : parameters) {
				ps.setString(parameterIndex++, parameter);
			}
			rs = ps.executeQuery();
			ObjectResultSet<UibNodeObject> nodes = new ObjectResultSet<UibNodeObject>();
			// Rows are added in query order, so getObjectIds keeps the sort order, and each id
			// maps to its prepared text record.
			while (rs.next()) {
				String id = rs.getString(1);
				nodes.addObject(id, rs.getString(2));
				nodes.getObjectIds().add(id);
			}
			return nodes;
		} catch (SOZException sozexc) {
			// A SOZException passes through unchanged so it is not wrapped twice; any other
			// exception becomes ERROR_DATABASE_ACCESS with the cause attached.
			throw sozexc;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Closes the result set, then the statement, then the connection. Close failures are
			// ignored, so they never replace the method's result or its exception.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Get nodes count.
	 */

	public int getNodesAmount(UibIncident criteriaIncident) throws SOZException {
		logger.info("NodeController >> getNodesAmount");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();

			String incidentsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

			// A single block with alias "inc". Unlike getJSONNodes, a set Repeated flag becomes a
			// plain "REPEATED = 1" filter on these same incidents, with no nested exists-clause.
			String incidentCriteriaWhereBlock = getIncidentCriteriaWhereBlock(criteriaIncident, "inc");
			List<String> criteriaParameters = getIncidentCriteriaParameters(criteriaIncident);

			// Counts the groups formed by IPADDRESS alone, that is, the distinct node addresses
			// that have at least one matching incident.
			String queryStatement = "select count(*) \n" + "from ( \n" + "\tselect IPADDRESS, count(*) as INCIDENTSAMOUNT \n" + "\tfrom ( \n"
					+ "\t\tselect DISTINCT IPADDRESS, OBJECTID from ( \n"
					+ "\t\t\tselect incnod.IPADDRESS as IPADDRESS, incnod.INCIDENTID as OBJECTID \n" + "\t\t\tfrom UIB_INCIDENTNODE incnod, " + incidentsSource
					+ " inc \n" + "\t\t\twhere " + "\t\t\t\tincnod.IPADDRESS is not null and \n" + "\t\t\t\tincnod.INCIDENTID = inc.OBJECTID and \n"
					+ "\t\t\t\tinc.ORGUNIT <> -1 and inc.ORGUNIT is not null \n" + incidentCriteriaWhereBlock + "\t\t) nod1 \n" + "\t) nod2 \n"
					+ "\tgroup by IPADDRESS \n" + ") nod3";

			queryStatement = SQLBuilder.prepareQuery(queryStatement);
			ps = con.prepareStatement(queryStatement);
			int parameterIndex = 1;
			for (String parameter : criteriaParameters) {
				ps.setString(parameterIndex++, parameter);
			}
			rs = ps.executeQuery();

			// An outer count(*) without group by yields one row, so the final return 0 is reached
			// only if no row comes back.
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SOZException sozexc) {
			throw sozexc;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
		return 0;
	}

	/**
	 * Get sorted and paged set of incidentNodes.
	 */

	public ObjectResultSet<UibNodeObject> getJSONIncidentNodes(String incidentId, int startRow, int endRow, String sortField, String sortDirection)
			throws SOZException {
		logger.info("NodeController >> getJSONIncidentNodes, incidentId: " + incidentId);
		Connection con = null;
		ResultSet rs = null;

		try {
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();

			// Same sort-column rule as in getJSONNodes, e.g. "Type_NodeObject_PcName" with null
			// direction gives "PCNAME asc".
			String orderBy = sortField.substring(sortField.lastIndexOf("_") + 1).replaceAll("\\W", "").toUpperCase() + " "
					+ (sortDirection != null && sortDirection.equals("descending") ? "desc" : "asc");

			// Selects the rows of UIB_INCIDENTNODE for one incident that have an address, numbers
			// them from zero in sort order and keeps startRow <= ROWNUMBER < endRow.
			// SOZAGENTINSTALLED is shown as one of two fixed words for true and for other values,
			// and as empty for null; ANTIVIRUSUPDATEDATE is shown as DD.MM.YYYY HH24:MI.
			String queryStatement = "select \tIPADDRESS || '_' || ROWNUMBER as id, \t'id: \"' || IPADDRESS || '_' || ROWNUMBER || '\", Type_NodeObject_IpAddress: \"' || "
					+ "case when IPADDRESS is null then '' else IPADDRESS end || '\", Type_NodeObject_PcName: \"' || case when PCNAME is null then '' else PCNAME end || '\", "
					+ "Type_NodeObject_OsVersion: \"' || case when OSVERSION is null then '' else OSVERSION end || '\", "
					+ "Type_NodeObject_Status: \"' || case when STATUS is null then '' else STATUS end || '\", "
					+ "Type_NodeObject_Type: \"' || case when TYPE is null then '' else TYPE end || '\", "
					+ "Type_NodeObject_Zone: \"' || case when ZONE is null then '' else ZONE end || '\", "
					+ "Type_NodeObject_SozAgentInstalled: \"' || case when SOZAGENTINSTALLED is null then '' "
					+ "when SOZAGENTINSTALLED = true then 'Да' else 'Нет' end || '\", "
					+ "Type_NodeObject_PoKAVInstalled: \"' || case when POKAVINSTALLED is null then '' else POKAVINSTALLED end || '\", "
					+ "Type_NodeObject_AntivirusUpdateDate: \"' || case when ANTIVIRUSUPDATEDATE is null then '' else to_char(ANTIVIRUSUPDATEDATE, 'DD.MM.YYYY HH24:MI') end || '\"' \n"
					+ "from ( \n" + "\tselect DISTINCT incnod.IPADDRESS as IPADDRESS, incnod.PCNAME as PCNAME, incnod.OSVERSION as OSVERSION, "
					+ "\t\tSTATUS, TYPE, ZONE, SOZAGENTINSTALLED, POKAVINSTALLED, ANTIVIRUSUPDATEDATE, "
					+ "row_number() over(order by " + orderBy + ") - 1" + "\tas ROWNUMBER \n" + "\tfrom UIB_INCIDENTNODE incnod \n" + "\twhere "
					+ "\t\tincnod.IPADDRESS is not null and \n" + "\t\tincnod.INCIDENTID = ?" + "\torder by " + orderBy + " \n" + ") nod \n"
					+ "where " + "\tROWNUMBER >= " + startRow 
					+ " and \n\tROWNUMBER < " + endRow;

			queryStatement = SQLBuilder.prepareQuery(queryStatement);
			PreparedStatement ps = con.prepareStatement(queryStatement);
			// The incident id is the only placeholder in this query.
			ps.setString(1, incidentId);
			rs = ps.executeQuery();

			ObjectResultSet<UibNodeObject> nodes = new ObjectResultSet<UibNodeObject>();
			while (rs.next()) {
				String id = rs.getString(1);
				nodes.addObject(id, rs.getString(2));
				nodes.getObjectIds().add(id);
			}
			return nodes;
		} catch (SOZException sozexc) {
			throw sozexc;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Close failures are ignored here, as in getJSONNodes.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Get incidentNodes count.
	 */

	public int getIncidentNodesAmount(String incidentId) throws SOZException {
		logger.info("NodeController >> getIncidentNodesAmount");
		Connection con = null;
		ResultSet rs = null;

		try {
			DataSource ds = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			con = ds.getConnection();

			// Counts every row of UIB_INCIDENTNODE for the incident that has an IP address.
			String queryStatement = "select count(*) \n" + "from UIB_INCIDENTNODE incnod \n" + "where " + "\tincnod.IPADDRESS is not null and \n"
					+ "\tincnod.INCIDENTID = ?";

			queryStatement = SQLBuilder.prepareQuery(queryStatement);
			PreparedStatement ps = con.prepareStatement(queryStatement);
			ps.setString(1, incidentId);
			rs = ps.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SOZException sozexc) {
			throw sozexc;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
		return 0;
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSqlLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Values for the placeholders of the criteria where block, in the order they appear in it.
	 */
	private static List<String> getIncidentCriteriaParameters(UibIncident criteriaIncident) {
		// Adds only non-empty criteria, in the order virus name, rule number, closure code. That
		// is the order in which their '?' lines appear in the text from
		// getIncidentCriteriaWhereBlock, and changing either order would bind values to the wrong
		// placeholders.
		List<String> parameters = new ArrayList<String>();
		if (!criteriaIncident.getVirusName().isEmpty()) {
			parameters.add(criteriaIncident.getVirusName().getText());
		}
		if (!criteriaIncident.getRuleNumber().isEmpty()) {
			parameters.add(criteriaIncident.getRuleNumber().getText());
		}
		if (!criteriaIncident.getClosureCode().isEmpty()) {
			parameters.add(criteriaIncident.getClosureCode().getText());
		}
		return parameters;
	}

	/**
	 * Builds the criteria filter as SQL lines, each beginning with "and" and ending with a newline
	 * and qualified by the given alias, so the result can follow any where clause. Empty criteria
	 * add nothing, except the type and fake-incident lines, which are always present. Only virus
	 * name, rule number and closure code become '?' placeholders; list indexes, dates and property
	 * values are written into the text. The virus-name and access-violation lines refer to incnod,
	 * which the enclosing query must define.
	 */
	private String getIncidentCriteriaWhereBlock(UibIncident criteriaIncident, String alias) {
		// Attribute list
		Set<Integer> categoryIds = new HashSet<Integer>();
		// Each list criterion is reduced to its item indexes. The set drops duplicates before they
		// are joined into an in-list, so indexes 3, 5 and 3 give "in (3,5)".
		if (!criteriaIncident.getCategory().isEmpty()) {
			for (UcListItem item : criteriaIncident.getCategory().getListItems()) {
				categoryIds.add(item.getIndex());
			}
		}

		Set<Integer> influenceIds = new HashSet<Integer>();
		if (!criteriaIncident.getInfluence().isEmpty()) {
			for (UcListItem item : criteriaIncident.getInfluence().getListItems()) {
				influenceIds.add(item.getIndex());
			}
		}

		Set<Integer> stateIds = new HashSet<Integer>();
		if (!criteriaIncident.getState().isEmpty()) {
			for (UcListItem item : criteriaIncident.getState().getListItems()) {
				stateIds.add(item.getIndex());
			}
		}

		Set<Integer> orgunitIds = new HashSet<Integer>();
		if (!criteriaIncident.getOrgunit().isEmpty()) {
			for (UcListItem item : criteriaIncident.getOrgunit().getListItems()) {
				orgunitIds.add(item.getIndex());
			}
		}

		// TimeBased Search indicator
		DateFormat dateFormat = new SimpleDateFormat(criteriaIncident.getIsTimeBasedSearch().getValue() ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy");

		// eventtime
		String eventtimeFrom = null;
		String eventtimeTo = null;
		// A date-only search widens the day to its full span: the from bound gets " 00:00:00" and
		// the to bound " 23:59:59". A time-based search formats to minutes and appends ":00".
		// Every bound is read back with DD.MM.YYYY HH24:MI:SS.
		if (!criteriaIncident.getEventtimeFrom().isEmpty()) {
			eventtimeFrom = dateFormat.format(criteriaIncident.getEventtimeFrom().getValue())
					+ (criteriaIncident.getIsTimeBasedSearch().getValue() ? ":00" : " 00:00:00");
		}
		if (!criteriaIncident.getEventtimeTo().isEmpty()) {
			eventtimeTo = dateFormat.format(criteriaIncident.getEventtimeTo().getValue())
					+ (criteriaIncident.getIsTimeBasedSearch().getValue() ? ":00" : " 23:59:59");
		}

		// closuretime
		String closuretimeFrom = null;
		String closuretimeTo = null;
		// In a date-only search the closure bounds get the same 00:00:00 and 23:59:59 times, built
		// by appending the hour and then ":00:00" or ":59:59".
		if (!criteriaIncident.getClosuretimeFrom().isEmpty()) {
			closuretimeFrom = dateFormat.format(criteriaIncident.getClosuretimeFrom().getValue())
					+ (criteriaIncident.getIsTimeBasedSearch().getValue() ? "" : " 00") + ":00:00";
		}
		if (!criteriaIncident.getClosuretimeTo().isEmpty()) {
			closuretimeTo = dateFormat.format(criteriaIncident.getClosuretimeTo().getValue())
					+ (criteriaIncident.getIsTimeBasedSearch().getValue() ? "" : " 23") + ":59:59";
		}

		// Where block
		String typesWhereBlock = (criteriaIncident.getType().isEmpty() ? "and " + alias + ".TYPE <> "
				+ UibIncident.FIELD_Type_Incident_Type_Training_Index : "and " + alias + ".TYPE = " + criteriaIncident.getType().getSingleListItem().getIndex())
				+ "\n";

		// The type line above is always emitted. With no type chosen it excludes the training type
		// index; otherwise it matches the single chosen index.
		String categoriesWhereBlock = categoryIds.isEmpty() ? "" : "and " + alias + ".category in (" + TextUtils.objectCollection2String(categoryIds, ",")
				+ ")\n";

		String influencesWhereBlock = influenceIds.isEmpty() ? "" : "and " + alias + ".influence in (" + TextUtils.objectCollection2String(influenceIds, ",")
				+ ")\n";

		String statesWhereBlock = stateIds.isEmpty() ? "" : "and " + alias + ".state in (" + TextUtils.objectCollection2String(stateIds, ",") + ")\n";

		String orgunitsWhereBlock = orgunitIds.isEmpty() ? "" : "and " + alias + ".orgunit in (" + TextUtils.objectCollection2String(orgunitIds, ",") + ")\n";

		// A to bound ending in "59" (date-only) is compared with <=, so the last second of the day
		// is included. A time-based bound ends in ":00" and uses <, so a to-time of 18:30 keeps
		// events before 18:30:00.
		String eventtimeWhereBlock = (eventtimeFrom != null ? ("and " + alias + ".eventtime >= to_timestamp('" + eventtimeFrom
				+ "', 'DD.MM.YYYY HH24:MI:SS')\n") : "")
				+ (eventtimeTo != null ? ("and " + alias + ".eventtime <" + (eventtimeTo.endsWith("59") ? "=" : "") + " to_timestamp('" + eventtimeTo + "', 'DD.MM.YYYY HH24:MI:SS')\n")
						: "");

		// A closure upper bound also requires the closed state index, so open incidents drop out
		// whenever that bound is set.
		String closuretimeWhereBlock = (closuretimeFrom != null ? ("and " + alias + ".closuretime >= to_timestamp('" + closuretimeFrom + "', 'DD.MM.YYYY HH24:MI:SS')\n")
				: "")
				+ (closuretimeTo != null ? ("and " + alias + ".state = " + UibIncident.FIELD_Type_Incident_State_Closed_Index + " and " + alias + ".closuretime <"
						+ (closuretimeTo.endsWith("59") ? "=" : "") + " to_timestamp('" + closuretimeTo + "', 'DD.MM.YYYY HH24:MI:SS')\n") : "");

		// Applies only when the access-violation category is among the selected ones: the
		// incident's SOURCEHOST must equal the node address or be null.
		String categoryAccessViolationWhereBlock = categoryIds.contains(Integer.valueOf(UibIncident.FIELD_Type_Incident_Category_AccessViolation_Index)) ? "and ("
				+ alias + ".SOURCEHOST is not null and " + alias + ".SOURCEHOST = incnod.IPADDRESS or " + alias + ".SOURCEHOST is null) \n" : "";
		String ruleNumberWhereBlock = criteriaIncident.getRuleNumber().isEmpty() ? "" : " and " + alias + ".RULENUMBER = ?\n";

		// The virus name matches only if that exact node has the virus recorded for the incident,
		// through an exists correlated on incnod.IPADDRESS.
		String virusnameWhereBlock = criteriaIncident.getVirusName().isEmpty() ? "" : "and exists ("
				+ "select 1 from UIB_INCIDENTNODEVIRUS incnodvir "
				+ "where incnodvir.INCIDENTID = " + alias + ".OBJECTID and incnodvir.IPADDRESS = incnod.IPADDRESS and incnodvir.VIRUSNAME = ?) \n";

		String incidentsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		// The comma-separated initiator property becomes a quoted in-list, so "a,b" gives
		// ('a','b'). The manually-created line below uses the same list with not in.
		String isAutoCreatedWhereBlock = criteriaIncident.getIsAutoCreated().isEmpty() ? "" : "and " + alias + ".INITIATOR in ('" +
				ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator").replaceAll(",", "','") + "')\n";

		String isManuallyCreatedWhereBlock = criteriaIncident.getIsManuallyCreated().isEmpty() ? "" : "and " + alias + ".INITIATOR not in ('" +
				ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator").replaceAll(",", "','") + "')\n";

		// With the UIB_INCIDENT source the condition is a match on a fixed text in UIBLOG; any
		// other source is tested through its WORKRESUMED column.
		String workResumedWhereBlock = criteriaIncident.getWorkResumed().isEmpty() ? "" : "and " + (incidentsSource.equals("UIB_INCIDENT") ? (alias + ".UIBLOG like '%"
			+ "Инцидент ИБ возвращен в работу" + "%'") : alias + ".WORKRESUMED = 1") + "\n";

		// Applies only when the flag is true. The current INFLUENCE must differ from the constant
		// mapped from the ORIGINALINFLUENCE text, and any text other than the three listed maps to
		// the critical constant.
		String isInfluenceChangedWhereBlock = !criteriaIncident.getIsInfluenceChanged().getValue() ? "" : "and " + alias + ".INFLUENCE <> (" + "case when " + alias
			+ ".ORIGINALINFLUENCE = 'низкий' then " + UibIncident.FIELD_Influence_Low + " when " + alias + ".ORIGINALINFLUENCE = 'средний' then "
			+ UibIncident.FIELD_Influence_Medium + " when " + alias + ".ORIGINALINFLUENCE = 'высокий' then " + UibIncident.FIELD_Influence_High
			+ " else " + UibIncident.FIELD_Influence_Critical + " end" + ")\n";

		String processingViolationWhereBlock = criteriaIncident.getProcessingViolation().isEmpty() ? "" : "and " + alias + ".PROCESSINGVIOLATION = 1" + "\n";

		// The Repeated flag is read at build time, which is why getJSONNodes toggles it between
		// its two builds.
		String isRepeatWhereBlock = criteriaIncident.getRepeated().getValue() ? ("and " + alias + ".REPEATED = 1" + "\n") : "";

		String closureCodeWhereBlock = criteriaIncident.getClosureCode().isEmpty() ? "" : "and " + alias + ".CLOSURECODE = ?\n";

		// An incident counts as delayed if its deadline is earlier than its closure time or, while
		// it is still open, earlier than the database current time shifted per ORGUNIT by
		// StatisticsController.
		String isObsoleteWhereBlock = criteriaIncident.getIsDelayed().isEmpty() ? "" : "and " + alias + ".DEADLINETIME is not null and ("
				+ alias + ".CLOSURETIME is not null and " + alias + ".DEADLINETIME < " + alias + ".CLOSURETIME or "
				+ alias + ".CLOSURETIME is null and " + alias + ".DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift(alias + ".ORGUNIT") + ") \n";

		// Always emitted. With the flag true it keeps only the fixed closure code; with false it
		// excludes that code but keeps incidents whose closure code is null.
		String isFakeIncidentWhereBlock = criteriaIncident.getIsFakeIncident().getValue() ? ("and " + alias + ".CLOSURECODE  = '"
				+ "ложное срабатывание" + "'\n") : ("and (" + alias + ".CLOSURECODE  <> '"
				+ "ложное срабатывание" + "' or " + alias + ".CLOSURECODE is null)" + " \n");

		// Only the two listed RqConfirmRequired values add a line, each choosing between a UIBLOG
		// text match and a flag column depending on the source; any other value adds nothing.
		String isRqApprovalNeededWhereBlock = criteriaIncident.getRqConfirmRequired().isEmpty() ? "" : ((criteriaIncident.getRqConfirmRequired().getValue() == UibIncident.FIELD_Type_Incident_RqConfirmRequired_UnapprovedDisconnect) ? ("and " // operative disconnect approval is needed
				+ (incidentsSource.equals("UIB_INCIDENT") ? (alias + ".UIBLOG like '%"
				+ "Согласование оперативного отключения ресурса от СПД" + "%'") : alias + ".UNAPPROVEDDISCONNECT = 1") + "\n"):
				(criteriaIncident.getRqConfirmRequired().getValue() == UibIncident.FIELD_Type_Incident_RqConfirmRequired_Disconnect) ? ("and " // disconnect approval is needed
				+ (incidentsSource.equals("UIB_INCIDENT") ? (alias + ".UIBLOG like '%"
				+ "Согласование отключения ресурса от СПД" + "%'") : alias + ".DISCONNECT = 1") + "\n") :"");

		// The concatenation order fixes the placeholder order: virus name, then rule number, then
		// closure code, matching getIncidentCriteriaParameters.
		return virusnameWhereBlock + ruleNumberWhereBlock
				+ typesWhereBlock + statesWhereBlock + categoriesWhereBlock + influencesWhereBlock
				+ orgunitsWhereBlock + eventtimeWhereBlock + closuretimeWhereBlock
				+ categoryAccessViolationWhereBlock + isAutoCreatedWhereBlock + isManuallyCreatedWhereBlock + 
				workResumedWhereBlock + isInfluenceChangedWhereBlock + processingViolationWhereBlock
				+ isRepeatWhereBlock + closureCodeWhereBlock + isObsoleteWhereBlock + isFakeIncidentWhereBlock + isRqApprovalNeededWhereBlock;
	}

	@Override
	protected String getClassName() {
		return null;
	}
}
