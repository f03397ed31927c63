/*
 * Serves incident statistics: it holds the string keys, period codes and coefficient tables that
 * the rest of the statistics code shares, and it answers report, chart and summary requests. Most
 * public methods pass their arguments unchanged to one of two helpers. Each helper is built on
 * first use and is given this controller. Chart work goes in two steps: a prepare*Data call
 * returns an Object[] that the matching buildChart* call takes back together with the same
 * criteria. buildHtmlReport then takes those arrays and charts. The class also runs one direct
 * query for node counts per road and builds SQL fragments that shift the database clock per
 * orgunit using system properties.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jfree.chart.JFreeChart;

/**
 * Static lookups (damage and violation coefficients, stats criteria) are filled once when the
 * class loads. Instance state is limited to the two lazily created helpers.
 */
public class StatisticsController extends ADataController
{
  /**
   * Built by getReportHelper on first use. Code inside the class reaches it only through that
   * getter, so it is never read while still null.
   */
  private StatisticsControllerReportHelper reportHelper;
  /**
   * Built by getIBStateHelper on first use. It receives this controller in the same way as the
   * report helper.
   */
  private StatisticsControllerIBStateHelper ibStateHelper;
  
  /**
   * Identifiers for general incident figures. Some of them also key the statsCriteria map further
   * down. The ones with no entry there, such as ALL, NEW_HIGH_CRITICAL, CATEGORYRATE and
   * CATEGORYNODESPERCENTAGE, make getStatsCriteria return null.
   */
  public static final String INCIDENT_GENERAL_STATS_ALL = "allIncidents";
  public static final String INCIDENT_GENERAL_STATS_NEW_HIGH_CRITICAL = "incidentsNewHighCritical";
  public static final String INCIDENT_GENERAL_STATS_TRAINING = "training";
  public static final String INCIDENT_GENERAL_STATS_FAKEINCIDENT = "fakeIncident";
  public static final String INCIDENT_GENERAL_STATS_AUTOCREATED = "autoCreated";
  public static final String INCIDENT_GENERAL_STATS_REPEATED = "repeated";
  public static final String INCIDENT_GENERAL_STATS_DUPLICATED = "duplicated";
  public static final String INCIDENT_GENERAL_STATS_MANUALCREATED = "manualCreated";
  public static final String INCIDENT_GENERAL_STATS_REJECTEDINCIDENTS = "rejectedIncidents";
  public static final String INCIDENT_GENERAL_STATS_INFLUENCECHANGED = "influenceChanged";
  public static final String INCIDENT_GENERAL_STATS_PROCESSINGVIOLATION = "processingViolation";
  public static final String INCIDENT_GENERAL_STATS_PROCESSINGTIMEVIOLATION = "processingTimeViolation";
  public static final String INCIDENT_GENERAL_STATS_OPERATIVESWITCHINGOFF = "operativeSwitchingOff";
  public static final String INCIDENT_GENERAL_STATS_SWITCHINGOFF = "switchingOff";
  public static final String INCIDENT_GENERAL_STATS_AVERAGEPROCESSINGTIME = "averageProcessingTime"; 
  public static final String INCIDENT_GENERAL_STATS_CATEGORYRATE = "categoryRate";
  public static final String INCIDENT_GENERAL_STATS_INCIDENTNODES = "incidentNodes";
  public static final String INCIDENT_GENERAL_STATS_CATEGORYNODESTOTAL = "categoryNodesTotal";
  public static final String INCIDENT_GENERAL_STATS_CATEGORYNODESPERCENTAGE = "categoryNodesPercentage";
  public static final String INCIDENT_GENERAL_STATS_INFECTEDNODES = "infectedNodes";
  public static final String INCIDENT_GENERAL_STATS_ACCESSVIOLATIONNODES = "accessViolationNodes";
  public static final String INCIDENT_GENERAL_STATS_HACKERATTACKNODES = "hackerAttackNodes";
  
  /**
   * Identifiers for detailed incident figures. Note that the values of CLOSEDINCIDENTS,
   * CLOSEDINCIDENTSVIOLATION, DETERRENCEINCIDENTS and their TIMEVIOLATION and SERVER variants are
   * the same strings that key violationCoefficients. Renaming one side without the other makes
   * getViolationCoefficient return null.
   */
  public static final String INCIDENT_STATS_AVERAGEREALPROCESSINGTIME = "averageRealProcessingTime";
  public static final String INCIDENT_STATS_INCIDENTRATE = "incidentRate";
  public static final String INCIDENT_STATS_INCIDENTPERCENTAGE = "incidentPercentage";
  public static final String INCIDENT_STATS_INCIDENTSWITHOUTOFDATEANTIVIRUSPERCENTAGE = "incidentsWithOutOfDateAntivirusPercentage"; 
  public static final String INCIDENT_STATS_INCIDENTSWITHOUTANTIVIRUSPERCENTAGE = "incidentsWithoutAntivirusPercentage";
  public static final String INCIDENT_STATS_INCIDENTSWITHOUTSOZAGENTPERCENTAGE = "incidentsWithoutSozAgentPercentage";
  public static final String INCIDENT_STATS_INCIDENTWITHOUTPROCESSINGTIMEVIOLATIONPERCENTAGE = "incidentWithoutProcessingTimeViolationPercentage"; 
  public static final String INCIDENT_STATS_INCIDENTDAMAGE = "incidentDamage";
  public static final String INCIDENT_STATS_VIOLATIONINDICATOR = "violationIndicator";
  public static final String INCIDENT_STATS_PROCESSINGVIOLATIONPERCENTAGE = "processingViolationPercentage";
  public static final String INCIDENT_STATS_PROCESSINGTIMEVIOLATIONWITHOUTOPERATORDELAY = "processingTimeViolationWithoutOperatorDelay";
  public static final String INCIDENT_STATS_PROCESSINGTIMEVIOLATIONWITHOUTOPERATORDELAYPERCENTAGE = "processingTimeViolationWithoutOperatorDelayPercentage";
  public static final String INCIDENT_STATS_DETERRENCETIMEVIOLATION = "deterrenceTimeViolation";
  public static final String INCIDENT_STATS_DETERRENCETIMEVIOLATIONPERCENTAGE = "deterrenceTimeViolationPercentage";
  public static final String INCIDENT_STATS_TAKERESPONSIBILITYINCIDENTS = "takeResponsibilityIncidents";
  public static final String INCIDENT_STATS_TAKERESPONSIBILITYINCIDENTSPERCENTAGE = "takeResponsibilityIncidentsPercentage";
  public static final String INCIDENT_STATS_REJECTEDANDCONFIRMEDINCIDENTS = "rejectedAndConfirmedIncidents";
  public static final String INCIDENT_STATS_REJECTEDINCIDENTSPERCENTAGE = "rejectedIncidentsPercentage";
  public static final String INCIDENT_STATS_PROCESSINGVIOLATIONCONFIRMED = "processingViolationConfirmed"; 
  public static final String INCIDENT_STATS_PROCESSINGVIOLATIONCONFIRMEDPERCENTAGE = "processingViolationConfirmedPercentage";
  public static final String INCIDENT_STATS_TAKERESPONSIBILITYTIMEVIOLATION = "takeResponsibilityTimeViolation";
  public static final String INCIDENT_STATS_TAKERESPONSIBILITYTIMEVIOLATIONPERCENTAGE = "takeResponsibilityTimeViolationPercentage";
  public static final String INCIDENT_STATS_CONFIRM_CLOSURETIMEVIOLATION = "confirm_closureTimeViolation";
  public static final String INCIDENT_STATS_CONFIRM_CLOSURETIMEVIOLATIONPERCENTAGE = "confirm_closureTimeViolationPercentage";
  public static final String INCIDENT_STATS_CONFIRM_DISCONNECT = "confirm_disconnect";
  public static final String INCIDENT_STATS_CONFIRM_DISCONNECTTIMEVIOLATION = "confirm_disconnectTimeViolation";
  public static final String INCIDENT_STATS_CONFIRM_DISCONNECTTIMEVIOLATIONPERCENTAGE = "confirm_disconnectTimeViolationPercentage";
  public static final String INCIDENT_STATS_CONFIRM_CONNECT = "confirm_connect";
  public static final String INCIDENT_STATS_CONFIRM_CONNECTTIMEVIOLATION = "confirm_connectTimeViolation";
  public static final String INCIDENT_STATS_CONFIRM_CONNECTTIMEVIOLATIONPERCENTAGE = "confirm_connectTimeViolationPercentage";
  public static final String INCIDENT_STATS_INCIDENTNODESPERCENTAGE = "incidentNodesPercentage";
  public static final String INCIDENT_STATS_INCIDENTNODESWITHOUTANTIVIRUS = "incidentNodesWithoutAntivirus";
  public static final String INCIDENT_STATS_INCIDENTNODESWITHOUTANTIVIRUSPERCENTAGE = "incidentNodesWithoutAntivirusPercentage";
  public static final String INCIDENT_STATS_INCIDENTNODESWITHOUTOFDATEANTIVIRUS = "incidentNodesWithOutOfDateAntivirus"; 
  public static final String INCIDENT_STATS_INCIDENTNODESWITHOUTOFDATEANTIVIRUSPERCENTAGE = "incidentNodesWithOutOfDateAntivirusPercentage";
  public static final String INCIDENT_STATS_INCIDENTNODESWITHOUTSOZAGENT = "incidentNodesWithoutSozAgent"; 
  public static final String INCIDENT_STATS_INCIDENTNODESWITHOUTSOZAGENTPERCENTAGE = "incidentNodesWithoutSozAgentPercentage";
  public static final String INCIDENT_STATS_HIGHCRITICALINCIDENTS = "highCriticalIncidents";
  public static final String INCIDENT_STATS_PROCESSINGVIOLATIONHIGHCRITICAL = "processingViolationHighCritical";
  public static final String INCIDENT_STATS_FINISHEDCLOSEDINCIDENTS = "finishedClosedIncidents";
  public static final String INCIDENT_STATS_DETERRENCEISFINISHED = "deterrenceIsFinished";
  public static final String INCIDENT_STATS_NEWINCIDENTS = "newIncidents";
  public static final String INCIDENT_STATS_DETERRENCEINCIDENTS = "deterrenceIncidents";
  public static final String INCIDENT_STATS_DETERRENCEINCIDENTS_SERVER = "deterrenceIncidentsServer";
  public static final String INCIDENT_STATS_DETERRENCEINCIDENTSTIMEVIOLATION = "deterrenceIncidentsTimeViolation";
  public static final String INCIDENT_STATS_DETERRENCEINCIDENTSTIMEVIOLATION_SERVER = "deterrenceIncidentsTimeViolationServer";
  public static final String INCIDENT_STATS_CLOSEDINCIDENTS = "closedIncidents";
  public static final String INCIDENT_STATS_CLOSEDINCIDENTSVIOLATION = "closedIncidentsViolation";
  public static final String INCIDENT_STATS_CLOSEDINCIDENTS_SERVER = "closedIncidentsServer";
  public static final String INCIDENT_STATS_CLOSEDINCIDENTSVIOLATION_SERVER = "closedIncidentsViolationServer";
  public static final String INCIDENT_STATS_INCIDENTSWITHOUTOFDATEANTIVIRUS = "incidentsWithOutOfDateAntivirus"; 
  public static final String INCIDENT_STATS_INCIDENTSWITHOUTANTIVIRUS = "incidentsWithoutAntivirus";
  public static final String INCIDENT_STATS_INCIDENTSWITHOUTSOZAGENT = "incidentsWithoutSozAgent"; 
  public static final String INCIDENT_STATS_INCIDENTPROBABILITY = "incidentProbability";
  
  /**
   * Further figure identifiers, grouped apart from the list above. They take no part in the static
   * lookups in this class.
   */
  public static final String INCIDENT_STATS_CURRENTINCIDENTNODES = "currentIncidentNodes";
  public static final String INCIDENT_STATS_CURRENTINCIDENTNODESPERCENTAGE = "currentIncidentNodesPercentage";
  public static final String INCIDENT_STATS_SWITCHINGOFFREJECTED = "switchingOffRejected";

  //period types for charts
  public static final int STATS_PERIOD_ID_CURRENT_DAY = 0;
  /**
   * Period ids run from 0 to 9 and grouping ids from 0 to 4. The two sets overlap in value, so an
   * int alone does not tell which set it belongs to; the context of the call decides.
   */
  public static final int STATS_PERIOD_ID_REPORT_DAY = 1;
  public static final int STATS_PERIOD_ID_WEEK = 2;
  public static final int STATS_PERIOD_ID_2WEEKS = 3;
  public static final int STATS_PERIOD_ID_MONTH = 4;
  public static final int STATS_PERIOD_ID_YEAR = 5;
  public static final int STATS_PERIOD_ID_SELECTED_MONTH = 6;
  public static final int STATS_PERIOD_ID_SELECTED_QUARTER = 7;
  public static final int STATS_PERIOD_ID_SELECTED_YEAR = 8;
  public static final int STATS_PERIOD_ID_SELECTED_PERIOD = 9;

  /**
   * Grouping codes for how a period is split, kept apart from the period ids above.
   */
  public static final int STATS_PERIOD_ID_PERIOD_GROUPING_NO = 0;
  public static final int STATS_PERIOD_ID_PERIOD_GROUPING_MONTH = 1;
  public static final int STATS_PERIOD_ID_PERIOD_GROUPING_WEEK = 2;
  public static final int STATS_PERIOD_ID_PERIOD_GROUPING_DAY = 3;
  public static final int STATS_PERIOD_ID_PERIOD_GROUPING_TWO_PERIODS = 4;
  
  //wartosci wspolczynnikow szkod 
  private final static Map<Integer, Integer> damageCoefficients = new HashMap<Integer, Integer>();
  /**
   * Damage coefficients are keyed 0 to 3. getDamageCoefficient returns null for any other key,
   * because HashMap.get does.
   */
  static
  {
	  // The coefficients grow unevenly, 1, 3, 5, 15. They are not a fixed multiple of one another,
	  // so each value has to be set by hand.
	  damageCoefficients.put(0, 1);
	  damageCoefficients.put(1, 3);
	  damageCoefficients.put(2, 5);
	  damageCoefficients.put(3, 15);
  }
  //wspolczynniki naruszenia
  private final static Map<String, Map<Integer, Double>> violationCoefficients;
  
  /**
   * Diagram identifiers, one for each prepare/build pair below (orgunit, period, closure time,
   * category, influence, state).
   */
  public static final String INCIDENT_DIAGRAM_BYORGUNIT = "ByOrgunit";
  public static final String INCIDENT_DIAGRAM_BYPERIOD = "ByPeriod";
  public static final String INCIDENT_DIAGRAM_BYCLOSURETIME = "ByClosureTime";
  public static final String INCIDENT_DIAGRAM_BYCATEGORY = "ByCategory";
  public static final String INCIDENT_DIAGRAM_BYINFLUENCE = "ByInfluence";
  public static final String INCIDENT_DIAGRAM_BYSTATE = "ByState";
  
  /**
   * Eight tables, each keyed by level 0 to 3. Within every table the value doubles from one level
   * to the next. A base table is scaled by 1.5 for its violation variant, by 2 for its server
   * variant, and by 3 for its violation-plus-server variant.
   */
  static
  {    
    // The field is final but is assigned here rather than where it is declared. This static block
    // must therefore run before any read, which Java's textual initializer order guarantees.
    violationCoefficients = new HashMap<String, Map<Integer, Double>>();
    
    // Base table for closed incidents. The following closed-incident tables are 1.5x, 2x and 3x of
    // it. For example, level 2 gives 2.0, 3.0, 4.0 and 6.0.
    Map<Integer, Double> violationCoefficientsClosedIncidents = new HashMap<Integer, Double>();
    violationCoefficientsClosedIncidents.put(0, 0.5);
    violationCoefficientsClosedIncidents.put(1, 1.0);
    violationCoefficientsClosedIncidents.put(2, 2.0);
    violationCoefficientsClosedIncidents.put(3, 4.0);
    violationCoefficients.put("closedIncidents", violationCoefficientsClosedIncidents);
    
    // Each value here is 1.5 times the closed-incident base: 0.5 x 1.5 = 0.75 up to 4 x 1.5 = 6.
    Map<Integer, Double> violationCoefficientsClosedIncidentsWithViolation = new HashMap<Integer, Double>();
    violationCoefficientsClosedIncidentsWithViolation.put(0, 0.75);
    violationCoefficientsClosedIncidentsWithViolation.put(1, 1.5);
    violationCoefficientsClosedIncidentsWithViolation.put(2, 3.0);
    violationCoefficientsClosedIncidentsWithViolation.put(3, 6.0);
    violationCoefficients.put("closedIncidentsViolation", violationCoefficientsClosedIncidentsWithViolation);
    
    // The server variant doubles the closed-incident base, so level 3 goes from 4.0 to 8.0.
    Map<Integer, Double> violationCoefficientsClosedIncidentsServer = new HashMap<Integer, Double>();
    violationCoefficientsClosedIncidentsServer.put(0, 1.0);
    violationCoefficientsClosedIncidentsServer.put(1, 2.0);
    violationCoefficientsClosedIncidentsServer.put(2, 4.0);
    violationCoefficientsClosedIncidentsServer.put(3, 8.0);
    violationCoefficients.put("closedIncidentsServer", violationCoefficientsClosedIncidentsServer);
    
    // Violation and server together come to 3x the base, so level 0 gives 0.5 x 3 = 1.5 and level
    // 3 gives 4 x 3 = 12.
    Map<Integer, Double> violationCoefficientsClosedIncidentsWithViolationServer = new HashMap<Integer, Double>();
    violationCoefficientsClosedIncidentsWithViolationServer.put(0, 1.5);
    violationCoefficientsClosedIncidentsWithViolationServer.put(1, 3.0);
    violationCoefficientsClosedIncidentsWithViolationServer.put(2, 6.0);
    violationCoefficientsClosedIncidentsWithViolationServer.put(3, 12.0);
    violationCoefficients.put("closedIncidentsViolationServer", violationCoefficientsClosedIncidentsWithViolationServer);
    
    // The deterrence base starts twice as high as the closed-incident base: 1, 2, 4, 8 against
    // 0.5, 1, 2, 4.
    Map<Integer, Double> violationCoefficientsDeterrenceIncidents = new HashMap<Integer, Double>();
    violationCoefficientsDeterrenceIncidents.put(0, 1.0);
    violationCoefficientsDeterrenceIncidents.put(1, 2.0);
    violationCoefficientsDeterrenceIncidents.put(2, 4.0);
    violationCoefficientsDeterrenceIncidents.put(3, 8.0);
    violationCoefficients.put("deterrenceIncidents", violationCoefficientsDeterrenceIncidents);
    
    // Deterrence with a time violation is 1.5x the deterrence base, so level 1 gives 2 x 1.5 =
    // 3.0.
    Map<Integer, Double> violationCoefficientsDeterrenceIncidentsTimeViolation = new HashMap<Integer, Double>();
    violationCoefficientsDeterrenceIncidentsTimeViolation.put(0, 1.5);
    violationCoefficientsDeterrenceIncidentsTimeViolation.put(1, 3.0);
    violationCoefficientsDeterrenceIncidentsTimeViolation.put(2, 6.0);
    violationCoefficientsDeterrenceIncidentsTimeViolation.put(3, 12.0);
    violationCoefficients.put("deterrenceIncidentsTimeViolation", violationCoefficientsDeterrenceIncidentsTimeViolation);    

    // The deterrence server variant is 2x the deterrence base, reaching 16 at level 3.
    Map<Integer, Double> violationCoefficientsDeterrenceIncidentsServer = new HashMap<Integer, Double>();
    violationCoefficientsDeterrenceIncidentsServer.put(0, 2.0);
    violationCoefficientsDeterrenceIncidentsServer.put(1, 4.0);
    violationCoefficientsDeterrenceIncidentsServer.put(2, 8.0);
    violationCoefficientsDeterrenceIncidentsServer.put(3, 16.0);
    violationCoefficients.put("deterrenceIncidentsServer", violationCoefficientsDeterrenceIncidentsServer);
    
    // Time violation plus server is 3x the deterrence base, so level 3 gives 8 x 3 = 24. This is
    // the largest coefficient in the class.
    Map<Integer, Double> violationCoefficientsDeterrenceIncidentsTimeViolationServer = new HashMap<Integer, Double>();
    violationCoefficientsDeterrenceIncidentsTimeViolationServer.put(0, 3.0);
    violationCoefficientsDeterrenceIncidentsTimeViolationServer.put(1, 6.0);
    violationCoefficientsDeterrenceIncidentsTimeViolationServer.put(2, 12.0);
    violationCoefficientsDeterrenceIncidentsTimeViolationServer.put(3, 24.0);
    violationCoefficients.put("deterrenceIncidentsTimeViolationServer", violationCoefficientsDeterrenceIncidentsTimeViolationServer);    
  }

  /**
   * Looks the key up in damageCoefficients. A null key or one outside 0 to 3 gives null, and
   * unboxing that result without a check throws.
   */
  public static Integer getDamageCoefficient(final Integer key)
  {
  	return damageCoefficients.get(key);
  }
  
  /**
   * Returns the inner table stored under the key, not a copy, so callers must not modify it. An
   * unknown key gives null.
   */
  public static Map<Integer, Double> getViolationCoefficient(final String key)
  {
  	return violationCoefficients.get(key);
  }
  
  protected String getClassName() {
    return null;
  }

	/*
   * {@see StatisticsControllerReportHelper.getStatisticsReportValues}
   */
  public Map<String, Object> getStatisticsReportValues(final UibStatisticsObject criteria) throws SOZException
  {
    // The report methods in this block all forward to the report helper, which is created on the
    // first call that needs it.
    return getReportHelper().getStatisticsReportValues(criteria);    
  }
  
	/*
   * {@see StatisticsControllerReportHelper.fillStatistics}
   */
  public void fillStatistics(final List<UcValueContainer> statisticsObjects, final Map<String, Object> allStats, List<UcValueType> columnValueTypes) throws SOZException
  {
    getReportHelper().fillStatistics(statisticsObjects, allStats, columnValueTypes);
  }


	/*
   * {@see StatisticsControllerReportHelper.calculateColumnComparisions}
   */
  public void calculateColumnComparisions(final List<UcValueContainer> statisticsObjects, List<UcValueType> columnValueTypes)
  {
    getReportHelper().calculateColumnComparisions(statisticsObjects, columnValueTypes);
  }
  
	/*
   * {@see StatisticsControllerReportHelper.getStatisticsReportMetaById}
   */
	public UcValueContainer getStatisticsReportMetaById(final String id) throws SOZException
  {
    return  getReportHelper().getStatisticsReportMetaById(id);
	}
	
	/*
   * {@see StatisticsControllerReportHelper.getStatisticsReportMetaByParentId}
   */
	public List<UcValueContainer> getStatisticsReportMetaByParentId(final String parentId) throws SOZException
	{
    return getReportHelper().getStatisticsReportMetaByParentId(parentId);
	}

	/*
   * {@see StatisticsControllerReportHelper.getStatisticsReportMeta}
   */
	public List<UcValueContainer> getStatisticsReportMeta(final Map<String, Boolean> openClosedNodes) throws SOZException
	{
    return getReportHelper().getStatisticsReportMeta(openClosedNodes);
	}
	
	/*
   * {@see StatisticsControllerReportHelper.parseStatsDouble}
   */
  public static double parseStatsDouble(final String doubleStr) throws Exception
  {
    // Static, so it goes straight to the helper's static method without creating a helper
    // instance.
    return StatisticsControllerReportHelper.parseStatsDouble(doubleStr);
  }
  
	/*
   * {@see StatisticsControllerReportHelper.exportExcelFile}
   */
  public byte[] exportExcelFile(final List<UcValueContainer> statisticsObjects, 
      final List<UcValueType> statsValueTypes, final String diagrams, final boolean orgunitStatistics) throws SOZException
  {
    // The arguments reach the helper in the order the caller passes them. The diagrams string and
    // the orgunitStatistics flag are not read here.
    return getReportHelper().exportExcelFile(statisticsObjects, statsValueTypes, diagrams, orgunitStatistics);    
  }
  
	/*
   * {@see StatisticsControllerIBStateHelper.prepareIncidentByOrgunitData}
   */
	public Object[] prepareIncidentByOrgunitData(final UibIncident criteria) throws SOZException
	{
		// The chart methods from here on forward to the IB state helper. The Object[] returned by
		// each prepare call is what the matching buildChart call expects as its data argument.
		return getIBStateHelper().prepareIncidentByOrgunitData(criteria);
	}
	
	/*
   * {@see StatisticsControllerIBStateHelper.buildChartIncidentByOrgunit}
   */
  public JFreeChart buildChartIncidentByOrgunit(final UibIncident criteria, final Object[] data) throws SOZException
  {
  	// Pass the same criteria that produced the data, since the helper receives both together.
  	return getIBStateHelper().buildChartIncidentByOrgunit(criteria, data);
  }
  
	/*
   * {@see StatisticsControllerIBStateHelper.prepareIncidentByPeriodData}
   */
	public Object[] prepareIncidentByPeriodData(final UibIncident criteria) throws SOZException
	{
		return getIBStateHelper().prepareIncidentByPeriodData(criteria);
	}
	
	/*
   * {@see StatisticsControllerIBStateHelper.buildChartIncidentByPeriod}
   */
  public JFreeChart buildChartIncidentByPeriod(final UibIncident criteria, final Object[] data) throws SOZException
  {
  	return getIBStateHelper().buildChartIncidentByPeriod(criteria, data);
  }
  
	/*
   * {@see StatisticsControllerIBStateHelper.prepareIncidentByClosureTimeData}
   */
	public Object[] prepareIncidentByClosuretimeData(final UibIncident criteria) throws SOZException
	{
		// The controller spells these methods "Closuretime", while the helper methods it calls are
		// spelled "ClosureTime".
		return getIBStateHelper().prepareIncidentByClosureTimeData(criteria);
	}
	
	/*
   * {@see StatisticsControllerIBStateHelper.buildChartIncidentByClosureTime}
   */
  public JFreeChart buildChartIncidentByClosuretime(final UibIncident criteria, final Object[] data) throws SOZException
  {
  	return getIBStateHelper().buildChartIncidentByClosureTime(criteria, data);
  }
  
	/*
   * {@see StatisticsControllerIBStateHelper.prepareIncidentByCategoryData}
   */
	public Object[] prepareIncidentByCategoryData(final UibIncident criteria) throws SOZException
	{
		return getIBStateHelper().prepareIncidentByCategoryData(criteria);
	}
	
	/*
   * {@see StatisticsControllerIBStateHelper.buildChartIncidentByCategoryBar}
   */
  public JFreeChart buildChartIncidentByCategoryBar(final UibIncident criteria, final Object[] data) throws SOZException
  {
  	return getIBStateHelper().buildChartIncidentByCategoryBar(criteria, data);
  }
  
	/*
   * {@see StatisticsControllerIBStateHelper.prepareIncidentByInfluenceData}
   */
	public Object[] prepareIncidentByInfluenceData(final UibIncident criteria) throws SOZException
	{
		return getIBStateHelper().prepareIncidentByInfluenceData(criteria);
	}
	
	/*
   * {@see StatisticsControllerIBStateHelper.buildChartIncidentByInfluenceBar}
   */
  public JFreeChart buildChartIncidentByInfluenceBar(final UibIncident criteria, final Object[] data) throws SOZException
  {
  	return getIBStateHelper().buildChartIncidentByInfluenceBar(criteria, data);
  }
  
	/*
   * {@see StatisticsControllerIBStateHelper.prepareIncidentByStateData}
   */
	public Object[] prepareIncidentByStateData(final UibIncident criteria) throws SOZException
	{
		return getIBStateHelper().prepareIncidentByStateData(criteria);
	}
	
	/*
   * {@see StatisticsControllerIBStateHelper.buildChartIncidentByStateBar}
   */
  public JFreeChart buildChartIncidentByStateBar(final UibIncident criteria, final Object[] data) throws SOZException
  {
  	return getIBStateHelper().buildChartIncidentByStateBar(criteria, data);
  }
  
	/**
	 * Reads the static statsCriteria map filled at the end of the class. Any id without an entry
	 * returns null.
	 */
	public static String getStatsCriteria(final String criteriaId)
	{
		return statsCriteria.get(criteriaId);
	}
	
  /*
   * {@see StatisticsControllerIBStateHelper.getIncidentGeneralStatistics}
   */
  public List<UcValueContainer> getIncidentGeneralStatistics(final UibIncident criteria, final List<UcValueContainer> reportFigureStatsObjects) throws SOZException
  {
  	// This overload returns a list of value containers built with the given report figure objects.
  	// The overload further down returns a map instead.
  	return getIBStateHelper().getIncidentGeneralStatistics(criteria, reportFigureStatsObjects);
  }

  /*
   * {@see StatisticsControllerIBStateHelper.getIncidentViruses}
   */
  public List<UcValueContainer> getIncidentViruses(final UibIncident criteria, final UcValueTypeContainer valueTypeContainer) throws SOZException
  {
  	// The viruses, rules and top-nodes lookups below share one shape: criteria plus a value type
  	// container, with the list built by the helper.
  	return getIBStateHelper().getIncidentViruses(criteria, valueTypeContainer);
  }
  
  /*
   * {@see StatisticsControllerIBStateHelper.getIncidentRules}
   */
  public List<UcValueContainer> getIncidentRules(final UibIncident criteria, final UcValueTypeContainer valueTypeContainer) throws SOZException
  {
  	return getIBStateHelper().getIncidentRules(criteria, valueTypeContainer);
  }
  
  /*
   * {@see StatisticsControllerIBStateHelper.getIncidentGeneralStatistics}
   */
  public Map<String, Object> getIncidentGeneralStatistics(final UibIncident criteria, final Collection<String> generalIncidentStatsTypes) throws SOZException
  {
  	// Same name as the list-returning overload. Java picks this one when the second argument is a
  	// Collection of strings.
  	return getIBStateHelper().getIncidentGeneralStatistics(criteria, generalIncidentStatsTypes);
  }
  
  /*
   * {@see StatisticsControllerIBStateHelper.getTopNodes}
   */
  public List<UcValueContainer> getTopNodes(final UibIncident criteria, final UcValueTypeContainer valueTypeContainer) throws SOZException
  {
  	return getIBStateHelper().getTopNodes(criteria, valueTypeContainer);
  }
  
  /*
   * {@see StatisticsControllerIBStateHelper.buildHtmlReport}
   */
  public Map<String, byte[]> buildHtmlReport(final UibIncident reportCriteria,
			final List<UcValueContainer> incidentCurrentState,
			final List<UcValueContainer> incidentStats,
      final List<UcValueContainer> reportViruses,
      final List<UcValueContainer> reportRules,
			final Map<String, Object> summaryFigures, 
			final Object[] incidentByOrgunitData, final JFreeChart incidentByOrgunitChart, 
			final JFreeChart incidentByPeriodChart, 
			final JFreeChart incidentByClosuretimeChart, 
			final Object[] incidentByCategoryData, final JFreeChart incidentByCategoryChart, 
			final Object[] incidentByInfluenceData, final JFreeChart incidentByInfluenceChart, 
			final Object[] incidentByStateData, final JFreeChart incidentByStateChart) throws SOZException
  {
    // Passes all sixteen arguments in the same order. Each Object[] and chart should come from the
    // matching prepare and build calls for the same reportCriteria.
    return getIBStateHelper().buildHtmlReport(reportCriteria, incidentCurrentState, incidentStats,
                                              reportViruses, reportRules,
                                              summaryFigures, incidentByOrgunitData, 
                                              incidentByOrgunitChart, incidentByPeriodChart,
                                              incidentByClosuretimeChart, incidentByCategoryData, 
                                              incidentByCategoryChart, incidentByInfluenceData,
                                              incidentByInfluenceChart, incidentByStateData,
                                              incidentByStateChart );
  }
	
	/**
	 * Returns node counts in a map keyed several ways. Each road is keyed by the part of its name
	 * after the first '-' and also by its list item index. The key "all" holds the sum over every
	 * returned row. Any database failure is wrapped in a SOZException with ERROR_DATABASE_ACCESS.
	 */
	public Map<String, Integer> getRoadNodesAmount(final Date toDate) throws SOZException 
	{
		// Declared outside the try block so that the finally block can close whatever was opened
		// before a failure.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try 
		{
			// Filled inside the try block. If a failure happens partway through, the caller gets
			// the exception and never sees a partly filled map.
			final Map<String, Integer> roadNodesAmount = new HashMap<String, Integer>();
			
		  // Gets the DataSource through a JNDI lookup of a fixed name on every call. A failed
		  // lookup is wrapped the same way as a failed query.
		  DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
		  connection = dataSource.getConnection();
		  // per road, pick the nodes amount recorded closest to the given date
		  statement = connection.createStatement();
		  // Distance is measured in milliseconds: toDate.getTime() minus updatedate's epoch
		  // seconds times 1000. The inner query finds the smallest distance per road and the outer
		  // query keeps the rows at that distance. Both the outer road and the IN subquery are
		  // limited to list items of the value type Type_Incident_Orgunit.
		  resultSet = statement.executeQuery(SQLBuilder.prepareQuery("select amt.road, li.listitemindex, amt.nodesamount \n" +
				  "from uib_roadnodesamt amt, ( \n" +
				  "	select road, min(abs("+ toDate.getTime() + " - " +
				  "(EXTRACT (EPOCH FROM updatedate)) * 1000" +
				  ")) as min \n" +
				  "	from uib_roadNodesamt \n" +
				  "	group by road \n" +
				  ") clamt, uc_listitem li, uc_valuetype vt \n" +
				  "where \n" +
				  "	amt.road = clamt.road and \n" +
				  "	abs("+ toDate.getTime() + " - " + 
				  "(EXTRACT (EPOCH FROM amt.updatedate)) * 1000" +
				  ") = clamt.min and \n" + 
				  "	amt.road in (select li.name \n" + 
				  "		from uc_listitem li, uc_valuetype vt \n" + 
				  "		where \n" + 
				  "		li.valuetypelistid = vt.valuetypeid \n" +
				  "		and vt.name = 'Type_Incident_Orgunit' \n" + 
				  "	) and \n" +
				  "	vt.name = 'Type_Incident_Orgunit' and \n" +
				  "	li.valuetypelistid = vt.valuetypeid and \n" +
				  "	amt.road = li.name"));
			// Starts at 0, so when no rows come back the map holds only "all" mapped to 0.
			int totalNodesAmount = 0;
			while (resultSet.next()) 
			{
				final String road = resultSet.getString(1);
				final String roadId = resultSet.getString(2);
				final int nodesAmount = resultSet.getInt(3);
				// When the name has no '-', indexOf returns -1 and the whole name becomes the key.
				// For example, "x-12" is stored under "12" and "x12" under "x12".
				roadNodesAmount.put(road.substring(road.indexOf('-') + 1), nodesAmount);
				// The list item index is read as a string, so a road is also reachable by its
				// index in text form.
				roadNodesAmount.put(roadId, nodesAmount);
				totalNodesAmount += nodesAmount;
			}
			// "all" is written after the loop, so it replaces any road entry that happens to share
			// that key.
			roadNodesAmount.put("all", totalNodesAmount);
			return roadNodesAmount;
		}
    catch (Exception exc) 
    {
    	// Any exception, including an SQLException or a failed lookup, is wrapped with the
    	// database-access error code and the original as cause.
    	throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
    }
    finally 
    {
    	// Closed in the reverse order of opening. Each close has its own try block, so one failed
    	// close does not stop the others.
    	try {if (resultSet != null) {resultSet.close();}} catch (final Exception exc) { /* do nothing */ }
    	try {if (statement != null) {statement.close();}} catch (final Exception exc) { /* do nothing */ }
    	try {if (connection != null) {connection.close();}} catch (final Exception exc) { /* do nothing */ }
    }
  }

	/**
	 * Builds a PostgreSQL expression for now() shifted by a whole number of hours that depends on
	 * the orgunit column. For example, a property soz_settings.timeshift_5 = 2 and field t.org
	 * give "now()::timestamp + interval '1 hour' * (case when t.org = 5 then 2 else 0 end)". With
	 * no such properties the multiplier is the literal 0.
	 */
	public static String getDbCurrentDatePlusOrgunitShift(final String orgunitFieldName) 
	{
		final String orgunitShifts4CaseWhen = getOrgunitShifts4CaseWhen(orgunitFieldName);
		// The check stops an empty CASE from being emitted, since a CASE with no WHEN branch is
		// not valid SQL.
		return "now()::timestamp + interval '1 hour' * "
		                 + (!"".equals(orgunitShifts4CaseWhen) ? "(case " + orgunitShifts4CaseWhen + " else 0 end)" : "0") + "";
	}

	/**
	 * Scans every system property whose name contains "soz_settings.timeshift_" and emits one "
	 * when <field> = <suffix> then <shift>" clause for each. The suffix is inserted without
	 * quotes, so it is compared as a bare SQL literal. Clause order follows the iteration order of
	 * the properties table, which is unspecified.
	 */
	public static String getOrgunitShifts4CaseWhen(final String orgunitFieldName) 
	{
		final StringBuilder orgunitShifts4CaseWhen = new StringBuilder();
		// Properties can hold keys that are not strings, so each key is type-checked before use.
		for (final Object propertyNameObj : System.getProperties().keySet()) 
		{
			if (!(propertyNameObj instanceof String)) 
			{
				continue;
			}
			final String propertyName = (String)propertyNameObj;
			if (propertyName == null || propertyName.indexOf("soz_settings.timeshift_") == -1) 
			{
				continue;
			}
			// The prefix can appear anywhere in the name. The orgunit is everything after its
			// first occurrence, so "a.soz_settings.timeshift_7" also yields 7.
			final String orgunit = propertyName.toString().substring(propertyName.indexOf("soz_settings.timeshift_") + "soz_settings.timeshift_".length());
			// The value is parsed as an int. A value that is not an integer throws
			// NumberFormatException, which this method does not catch and which reaches callers of
			// getDbCurrentDatePlusOrgunitShift.
			final int shift = Integer.parseInt(ApplicationProperties.getSystemProperty(propertyName));
			// Negative shifts come out as "then -3", which PostgreSQL still reads as a number.
			orgunitShifts4CaseWhen.append(" when " + orgunitFieldName + " = " + orgunit + " then " + shift);
		}
		return orgunitShifts4CaseWhen.toString();
	}
	
	/**
	 * Lazy creation, so a controller used only for chart calls never builds a report helper.
	 */
	private StatisticsControllerReportHelper getReportHelper()
	{
    if (reportHelper == null)
    {
      // The helper receives this controller, so the helper and the controller share the same
      // controller state.
      reportHelper = new StatisticsControllerReportHelper(this);
    }	
    return reportHelper;
	}
	
	/**
	 * Same lazy pattern as getReportHelper, applied to the IB state helper.
	 */
	private StatisticsControllerIBStateHelper getIBStateHelper()
	{
    if (ibStateHelper == null)
    {
    	ibStateHelper = new StatisticsControllerIBStateHelper(this);
    }
    return ibStateHelper;
	}
  
	/**
	 * Declared after the methods that read it. It is still filled at class load, because static
	 * initializers run in textual order before any static method can be called from outside.
	 */
	private static final Map<String, String> statsCriteria = new HashMap<String, String>();
	static
	{
	    // Each value is a query-style string of key=value pairs joined by '&'. Most end with
	    // stats=<their own key>, so the receiver can tell which figure was asked for.
	    statsCriteria.put(INCIDENT_GENERAL_STATS_TRAINING, "Type_Incident_Type=2&stats=" + INCIDENT_GENERAL_STATS_TRAINING);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_FAKEINCIDENT, "Type_Incident_FakeIncident=true&stats=" + INCIDENT_GENERAL_STATS_FAKEINCIDENT);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_AUTOCREATED, "Type_Incident_IsAutoCreated=true&stats=" + INCIDENT_GENERAL_STATS_AUTOCREATED);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_MANUALCREATED, "Type_Incident_IsManuallyCreated=true&stats=" + INCIDENT_GENERAL_STATS_MANUALCREATED);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_REJECTEDINCIDENTS, "Type_Incident_WorkResumed=true&stats=" + INCIDENT_GENERAL_STATS_REJECTEDINCIDENTS);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_INFLUENCECHANGED, "Type_Incident_IsInfluenceChanged=true&stats=" + INCIDENT_GENERAL_STATS_INFLUENCECHANGED);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_REPEATED, "Type_Incident_Repeated=true&stats=" + INCIDENT_GENERAL_STATS_REPEATED);
	    // The closure code is written as Unicode escapes and is matched exactly as it stands.
	    statsCriteria.put(INCIDENT_GENERAL_STATS_DUPLICATED, "Type_Incident_ClosureCode=\u0434\u0443\u0431\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435&stats=" + INCIDENT_GENERAL_STATS_DUPLICATED);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_PROCESSINGVIOLATION, "Type_Incident_ProcessingViolation=true&stats=" + INCIDENT_GENERAL_STATS_PROCESSINGVIOLATION);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_PROCESSINGTIMEVIOLATION, "Type_Incident_IsDelayed=true&stats=" + INCIDENT_GENERAL_STATS_PROCESSINGTIMEVIOLATION);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_OPERATIVESWITCHINGOFF, "Type_Incident_RqConfirmRequired=3&stats=" + INCIDENT_GENERAL_STATS_OPERATIVESWITCHINGOFF);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_SWITCHINGOFF, "Type_Incident_RqConfirmRequired=2&stats=" + INCIDENT_GENERAL_STATS_SWITCHINGOFF);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_INCIDENTNODES, "object=node&stats=" + INCIDENT_GENERAL_STATS_INCIDENTNODES);
	    // Adds one entry per category key from UibIncident. For example, category 3 gives the key
	    // "categoryNodesTotal_3" with
	    // "object=node&Type_Incident_Category=3&stats=categoryNodesTotal_3". This calls
	    // UibIncident while this class is being loaded.
	    for (final Integer category : UibIncident.categoryShortDesignationKeys())
	    {
	      statsCriteria.put(INCIDENT_GENERAL_STATS_CATEGORYNODESTOTAL + "_" + category.intValue(), 
	     		            "object=node&Type_Incident_Category=" + category.intValue() + "&stats=" + INCIDENT_GENERAL_STATS_CATEGORYNODESTOTAL + "_" + category.intValue()); 
	    } 
	    // These three node figures share the state list 0,1,2,3,4,5 and ignorePeriod=true, and
	    // differ only in category (0, 1 and 6).
	    statsCriteria.put(INCIDENT_GENERAL_STATS_INFECTEDNODES, "object=node&Type_Incident_Category=0"
	                                                     + "&Type_Incident_State=0,1,2,3,4,5"
	                                                     + "&ignorePeriod=true"
	                                                     + "&stats=" + INCIDENT_GENERAL_STATS_INFECTEDNODES);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_ACCESSVIOLATIONNODES, "object=node&Type_Incident_Category=1"
	                                                      + "&Type_Incident_State=0,1,2,3,4,5"
	                                                      + "&ignorePeriod=true"
	                                                      + "&stats=" + INCIDENT_GENERAL_STATS_ACCESSVIOLATIONNODES);
	    statsCriteria.put(INCIDENT_GENERAL_STATS_HACKERATTACKNODES, "object=node&Type_Incident_Category=6"
	                                                    + "&Type_Incident_State=0,1,2,3,4,5"
	                                                    + "&ignorePeriod=true"
	                                                    + "&stats=" + INCIDENT_GENERAL_STATS_HACKERATTACKNODES);
	    // The only entry with no stats= part, so its value carries just the one flag.
	    statsCriteria.put(INCIDENT_GENERAL_STATS_AVERAGEPROCESSINGTIME, "Type_Incident_ShowAverageProcessingTime=true");
		}
}
