/*
 * Exposes a JAX-WS web service endpoint through which an external system computes deadlines,
 * pushes incident rules, creates and reads incidents, and syncs lists of modified incidents. Most
 * operations build a fresh SOZManager from the EntityManagerFactory kept in the servlet context.
 * They fill a SOZRequest with a controller name, a method name and numbered methodParam_N
 * arguments, and let performDataController dispatch it. Creation maps an incoming IncidentCBI onto
 * a blank UibIncident, stores its attachments on disk, saves it, starts its order route and writes
 * the raw input to a history table. Reading maps a stored UibIncident back through
 * fromUibIncident. Every operation logs its start and its duration.
 */
package com.fennoria.uib.web;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.FileUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.FileDescriptor;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.Attachment;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBINode;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentRuleCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.OperationInternalStatus;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.ApplicationSettings;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.server.ejb.SOZManager;
import com.fennoria.uib.server.controller.IncidentController;
import com.sun.org.apache.xerces.internal.jaxp.datatype.XMLGregorianCalendarImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.naming.InitialContext;
import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletContext;
import javax.sql.DataSource;
import javax.xml.ws.WebServiceContext;

import org.apache.log4j.Logger;

@WebService(endpointInterface = "com.fennoria.uib.web.IncidentManagerInternalCBI")
public class IncidentManagerInternalCBIImpl implements IncidentManagerInternalCBI {

	/**
	 * Audit logger for the "useroperations" category. Only createIncidentWithResponse writes to
	 * it, one semicolon-separated record per attempt to add a new incident number.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");

	/**
	 * Injected by the container for each request. The servlet context is read from its message
	 * context to reach the "entityManagerFactory" attribute that every SOZManager is built from.
	 */
	@Resource
	WebServiceContext wsCtx;

	/**
	 * 5 * 1000 = 5000 ms. A call that takes longer gets " [ATTENTION]" appended to its end-of-call
	 * log line: 6200 ms is flagged, 4999 ms is not.
	 */
	private static final long WARN_TIME_MILLIS = 5 * 1000;

	private static Logger generalLogger = Logger.getLogger(IncidentManagerInternalCBIImpl.class);

	@Override
	public Date calculateEndDate(Date startDate, long millis) {
		long start = System.currentTimeMillis();
		generalLogger.info("calculateEndDate --> start [" + start + "]");
		// Uses the same fixed arguments (9, 18, 1, "GMT+3") as calculateEndDateForRoad, so both
		// endpoints compute on one schedule. The road variant differs only in its date shifting.
		Date result = DateTimeUtils.calculateExpectedEndDate(startDate, millis, 9, 18, 1, "GMT+3");
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("calculateEndDate --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : ""));
		return result;
	}

	@Override
	public Date calculateEndDateForRoad(Date startDate, long millis, String roadDesignation) {
		long start = System.currentTimeMillis();
		generalLogger.info("calculateEndDate --> start [" + start + "], startDate: " + startDate + ", millis: " + millis + ", roadDesignation: " + roadDesignation);
		// The road lookup is best effort. Any exception is logged and ucListItem stays null, so
		// the calculation runs unshifted, exactly as calculateEndDate does.
		UcListItem ucListItem = null;
		try {
			ucListItem = new IncidentController().getOrgunitListItem(roadDesignation);
		} catch (Exception ex) {
			generalLogger.error("Cannot get orgunit list item for road " + roadDesignation, ex);
		}
		if (ucListItem != null) {
			// Incoming dates are shifted with false and outgoing results with true, the same
			// pairing used when creating incidents (false) and when returning them in
			// fromUibIncident (true). Because startDate is reassigned here, the final log line
			// prints the shifted start date, not the one received.
			startDate = IncidentController.shiftDateByRoad(ucListItem, startDate, false);
		}
		Date result = DateTimeUtils.calculateExpectedEndDate(startDate, millis, 9, 18, 1, "GMT+3");
		if (ucListItem != null) {
			result = IncidentController.shiftDateByRoad(ucListItem, result, true);
		}
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("calculateEndDate --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : "")
				+ ", startDate: " + startDate + ", endDate: " + result + ", millis: " + millis + ", roadDesignation: " + roadDesignation);
		return result;
	}

	@Override
	public OperationInternalStatus refreshIncidentRulesArray(IncidentRuleCBI[] array) {
		// Copying the Arrays.asList view into a new ArrayList gives the concrete type
		// refreshIncidentRules takes. A null array throws here, outside refreshIncidentRules' try
		// block.
		return refreshIncidentRules(new ArrayList<IncidentRuleCBI>(Arrays.asList(array)));
	}

	@Override
	public OperationInternalStatus refreshIncidentRules(ArrayList<IncidentRuleCBI> ruleList) {
		long start = System.currentTimeMillis();
		generalLogger.info("refreshIncidentRules --> start [" + start + "]");
		OperationInternalStatus result = new OperationInternalStatus();
		try {
			// Each call creates its own SOZManager. A missing context attribute or a failing
			// controller call ends in the catch below, so the caller always receives a status
			// object instead of a fault.
			ServletContext sc = (ServletContext) wsCtx.getMessageContext().get("javax.xml.ws.servlet.context");
			ISOZManager sozMgr = new SOZManager((EntityManagerFactory) sc.getAttribute("entityManagerFactory"));
			SOZRequest request = new SOZRequest();
			request.setAttribute("controller", "uibIncident");
			request.setAttribute("methodName", "refreshIncidentRules");
			request.setAttribute("methodParam_1", ruleList);
			sozMgr.performDataController(request);
			// Reached only if the dispatched call returned without throwing.
			result.setOperationResultCode(OperationInternalStatus.OPERATION_RESULT_CODE_SUCCESS);
		} catch (Exception ex) {
			result.setOperationResultCode(OperationInternalStatus.OPERATION_RESULT_CODE_FAILURE_UIB);
			generalLogger.error("refreshIncidentRules --> ошибка", ex);
		}
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("refreshIncidentRules --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : ""));
		return result;
	}

	@Override
	public OperationInternalStatus createIncidentWithResponse(IncidentCBI incident) {
		long start = System.currentTimeMillis();
		generalLogger.info("createIncidentWithResponse --> start [" + start + "], incident: " + incident);
		OperationInternalStatus result = new OperationInternalStatus();
		boolean isAdded = false;
		boolean isSuccess = false;
		// Boolean.parseBoolean accepts "true" in any letter case. When set, nothing is looked up
		// or saved, isAdded stays false so no audit line is written, and the caller receives
		// FAILURE_ESPP with incidentCreated false.
		if (Boolean.parseBoolean(ApplicationProperties.getSystemProperty("esppconnector.unavailable", "false"))) {
			result.setOperationResultCode(OperationInternalStatus.OPERATION_RESULT_CODE_FAILURE_ESPP);
			result.setIncidentCreated(false);
			result.setOperationResultDescription("Ошибка регистрации инцидента " + incident.getNumber() + " в АСУ ЕСПП\nПричина: ЕСПП не доступна\n"
					+ "Служба поддержки: email: " + ApplicationProperties.getSystemProperty("soz_settings.espp_support_email"));
			generalLogger.error("createIncidentWithResponse --> esppconnector.unavailable = true");
		} else {
			UibIncident uibIncident = null;
			try {
				ServletContext sc = (ServletContext) wsCtx.getMessageContext().get("javax.xml.ws.servlet.context");
				ISOZManager sozMgr = new SOZManager((EntityManagerFactory) sc.getAttribute("entityManagerFactory"));
				SOZRequest request = new SOZRequest();
				request.setAttribute("controller", "uibIncident");
				request.setAttribute("methodName", "getIncidentByUibNumber");
				request.setAttribute("methodParam_1", incident.getNumber());
				// Looking up by the incoming number first makes repeated calls with one number
				// harmless. An existing incident is not changed, and its inumber is returned with
				// incidentCreated true.
				uibIncident = (UibIncident) sozMgr.performDataController(request);
				Date now = null;
				SOZSessionData sessionData = null;
				isAdded = uibIncident == null;
				if (isAdded) {
					now = new Date();
					// These three mapping files sit in a conf folder relative to app.path and are
					// reread on every creation. incident_types translates the category code, while
					// incident_influences and orgunits act as fallbacks when the impact level or
					// orgunit name sent does not match a list item directly.
					Map<String, String> incidentTypes = ApplicationSettings.loadSettingsFromFile(
							ApplicationProperties.getSystemProperty("app.path") + "../../conf/" + "sopka" + "/incident_types.properties");
					Map<String, String> incidentInfluences = ApplicationSettings.loadSettingsFromFile(
							ApplicationProperties.getSystemProperty("app.path") + "../../conf/" + "sopka" + "/incident_influences.properties");
					Map<String, String> orgunits = ApplicationSettings.loadSettingsFromFile(
							ApplicationProperties.getSystemProperty("app.path") + "../../conf/" + "sopka" + "/orgunits.properties");
					// The session key is made unique with the current millisecond. This session is
					// passed to both saveIncident and autoStartOrder below.
					sessionData = sozMgr.obtainSessionData("temp_admin_" + System.currentTimeMillis(), "admin", true, true);
					request = new SOZRequest();
					request.setAttribute("controller", "uibIncident");
					request.setAttribute("methodName", "createEmptyUcObject");
					request.setAttribute("methodParam_1", Constants.UIB_DOMAINID);//Incident
					request.setAttribute("methodParam_2", "Class_Incident");
					// Returns a blank Class_Incident object in the UIB_DOMAINID domain. All of its
					// fields are filled below before the first save.
					uibIncident = (UibIncident) sozMgr.performDataController(request);
					uibIncident.getUibNumber().setText(incident.getNumber());
					StringBuilder objectKeyBuilder = new StringBuilder();
					// The object key is hex(digest(year-week of now)) + "/" + hex(digest(incident
					// number)). Incidents created in the same week therefore share the first path
					// segment. addAttachment uses this key as the storage directory, so it must be
					// set before attachments are stored.
					objectKeyBuilder.append(new String(CryptoModule.getInstance().toHex(CryptoModule.getInstance().getDigest(
							DateTimeUtils.yearWeekFormat().format(now).getBytes()))));
					objectKeyBuilder.append("/");
					objectKeyBuilder.append(new String(CryptoModule.getInstance().toHex(CryptoModule.getInstance().getDigest(incident.getNumber().getBytes()))));
					uibIncident.setObjectKey(objectKeyBuilder.toString());
					uibIncident.getShortDescription().setText(incident.getShortDescription());
					uibIncident.getDescription().setText(incident.getDescription());
					// The category code is translated through incidentTypes and the matching
					// item's index is stored. Unlike orgunit below, the lookup result is
					// dereferenced without a null check.
					uibIncident.getCategory().setValue(uibIncident.getCategory().getValueTypeList()
							.getListItemByName(incidentTypes.get(incident.getCategory())).getIndex());
					uibIncident.getRuleNumber().setValue(incident.getIncidentRuleNumber());
					String orgunitName = incident.getOrgunit();
					// The orgunit name is matched as sent first, then through the orgunits
					// mapping. If neither matches, index 0 is stored instead of failing the call.
					UcListItem roadUcListItem = uibIncident.getOrgunit().getValueTypeList().getListItemByName(orgunitName);
					if (roadUcListItem == null && orgunits != null && orgunits.containsKey(orgunitName)) {
						roadUcListItem = uibIncident.getOrgunit().getValueTypeList().getListItemByName(orgunits.get(orgunitName));
					}
					if (roadUcListItem != null) {
						uibIncident.getOrgunit().setValue(roadUcListItem.getIndex());
					} else {
						uibIncident.getOrgunit().setValue(0);
					}
					uibIncident.getOrgunitList();
					uibIncident.getSource().setValue(uibIncident.getSource().getValueTypeList().getListItemByName(incident.getSource()).getIndex());
					if (incident.getOperatorFio() != null && !"".equals(incident.getOperatorFio())) {
						uibIncident.getInitiator().setText(
								incident.getOperatorFio().toUpperCase() + (incident.getOperatorEmail() != null && !"".equals(incident.getOperatorEmail())
										? ("" + " (" + incident.getOperatorEmail().toUpperCase() + ")") : ""));
					} else {
						uibIncident.getInitiator().setText(incident.getInitiator());
					}
					// The impact level is tried by its own name first, then through the
					// incident_influences mapping.
					UcListItem ucListItem = uibIncident.getInfluence().getValueTypeList().getListItemByName(incident.getImpactLevel());
					if (ucListItem == null) {
						ucListItem = uibIncident.getInfluence().getValueTypeList().getListItemByName(incidentInfluences.get(incident.getImpactLevel()));
					}
					uibIncident.getInfluence().setValue(ucListItem.getIndex());
					// Must run after the orgunit index is set, because shiftDateByRoad reads the
					// orgunit field to decide the shift for the incoming create date.
					uibIncident.getEventtime().setValue(
							IncidentController.shiftDateByRoad(uibIncident.getOrgunit(), incident.getCreateDate().toGregorianCalendar().getTime(), false));
					// The incoming type is lower-cased before lookup, so "Foo" and "foo" select
					// the same list item.
					uibIncident.getType().setValue(uibIncident.getType().getValueTypeList().getListItemByName(incident.getType().toLowerCase()).getIndex());
					uibIncident.getState().setValue(UibIncident.FIELD_Type_Incident_State_New_Index);
					uibIncident.getExternal().setValue(true);
					uibIncident.getChanged4UIBm().setValue(true);
					uibIncident.getUibLog().setText(incident.getUibLog());
					// A null or empty node list leaves every node field empty. Exactly one node
					// fills the dedicated fields. Two or more nodes are rendered into a single
					// text block stored in ipAddresses.
					if (incident.getPcNodes() != null && !incident.getPcNodes().isEmpty()) {
						if (incident.getPcNodes().size() == 1) {
							IncidentCBINode cbiNode = incident.getPcNodes().get(0);
							uibIncident.getIpAddress().setText(cbiNode.getIpAddress());
							uibIncident.getPcName().setText(cbiNode.getPcName());
							uibIncident.getOsVersion().setText(cbiNode.getOsVersion());
							uibIncident.getSozAgentInstalled().setValue(cbiNode.isSozAgentInstalled());
							// Any letter case of "true" or "false" becomes "Да" or "Нет". Any
							// other text is copied verbatim, and null is stored as null.
							if (cbiNode.getPoKAVInstalled() != null) {
								if ("true".equals(cbiNode.getPoKAVInstalled().toLowerCase())) {
									uibIncident.getPoKAVInstalled().setText("Да");
								} else if ("false".equals(cbiNode.getPoKAVInstalled().toLowerCase())) {
									uibIncident.getPoKAVInstalled().setText("Нет");
								} else {
									uibIncident.getPoKAVInstalled().setText(cbiNode.getPoKAVInstalled());
								}
							} else {
								uibIncident.getPoKAVInstalled().setText(cbiNode.getPoKAVInstalled());
							}
							// The antivirus date is optional. When present, it is shifted by road
							// like the event time.
							if (cbiNode.getAntivirusUpdateDate() != null) {
								uibIncident.getAntivirusUpdateDate().setValue(IncidentController.shiftDateByRoad(uibIncident.getOrgunit(),
										cbiNode.getAntivirusUpdateDate().toGregorianCalendar().getTime(), false));
							}
						} else {
							// Layout of the block: a dashes separator, then for each node six
							// "Caption: value" lines using each field's UI caption, then another
							// separator. Two nodes give separator, 6 lines, separator, 6 lines,
							// separator. Null or empty values print as "-".
							StringBuilder nodeInfoBuilder = new StringBuilder("----------");
							for (IncidentCBINode cbiNode : incident.getPcNodes()) {
								nodeInfoBuilder.append(uibIncident.getIpAddress().getValueType().getUIExtension().getCaption() + ": "
										+ (cbiNode.getIpAddress() != null && !"".equals(cbiNode.getIpAddress()) ? cbiNode.getIpAddress() : "-") + "\n");
								nodeInfoBuilder.append(uibIncident.getPcName().getValueType().getUIExtension().getCaption() + ": "
										+ (cbiNode.getPcName() != null && !"".equals(cbiNode.getPcName()) ? cbiNode.getPcName() : "-") + "\n");
								nodeInfoBuilder.append(uibIncident.getOsVersion().getValueType().getUIExtension().getCaption() + ": "
										+ (cbiNode.getOsVersion() != null && !"".equals(cbiNode.getOsVersion()) ? cbiNode.getOsVersion() : "-") + "\n");
								nodeInfoBuilder.append(uibIncident.getSozAgentInstalled().getValueType().getUIExtension().getCaption() + ": "
										+ (cbiNode.isSozAgentInstalled() ? "Да" : "Нет") + "\n");
								nodeInfoBuilder.append(uibIncident.getPoKAVInstalled().getValueType().getUIExtension().getCaption() + ": ");
								if (cbiNode.getPoKAVInstalled() != null && !"".equals(cbiNode.getPoKAVInstalled())) {
									if ("true".equals(cbiNode.getPoKAVInstalled().toLowerCase())) {
										nodeInfoBuilder.append("Да");
									} else if ("false".equals(cbiNode.getPoKAVInstalled().toLowerCase())) {
										nodeInfoBuilder.append("Нет");
									} else {
										nodeInfoBuilder.append(cbiNode.getPoKAVInstalled());
									}
								} else {
									nodeInfoBuilder.append("-");
								}
								nodeInfoBuilder.append("\n");
								Date antivirusUpdateDate = null;
								if (cbiNode.getAntivirusUpdateDate() != null) {
									antivirusUpdateDate = IncidentController.shiftDateByRoad(uibIncident.getOrgunit(),
											cbiNode.getAntivirusUpdateDate().toGregorianCalendar().getTime(), false);
								}
								// Formatted with dateTimeInputFormatWoSec after the road shift, or
								// "-" when the node has no date.
								nodeInfoBuilder.append(uibIncident.getAntivirusUpdateDate().getValueType().getUIExtension().getCaption() + ": "
										+ (antivirusUpdateDate != null ? DateTimeUtils.dateTimeInputFormatWoSec().format(antivirusUpdateDate) : "-") + "\n");
								nodeInfoBuilder.append("----------");
							}
							uibIncident.getIpAddresses().setText(nodeInfoBuilder.toString());
						}
					}
					// Each attachment is written to disk and registered as a FileDescriptor on
					// uibIncident, so the descriptors are persisted by the saveIncident call
					// below. An exception while storing any attachment aborts the whole creation
					// through the outer catch.
					List<Attachment> attachments = incident.getAttachments();
					if (attachments != null && !attachments.isEmpty()) {
						File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
						for (Attachment attachment : attachments) {
							addAttachment(attachment, uibIncident, staticFilesDir);
						}
					}
					// The same request object is reused and its attributes are overwritten. The
					// saved instance returned replaces uibIncident, so the route start and the
					// final inumber use the persisted object.
					request.setAttribute("controller", "uibIncident");
					request.setAttribute("methodName", "saveIncident");
					request.setAttribute("methodParam_1", sessionData);
					request.setAttribute("methodParam_2", uibIncident);
					uibIncident = (UibIncident) sozMgr.performDataController(request);
					//Запускаем маршрут и переводим его на автоматический режим
					request.setAttribute("controller", "uibOrder");
					request.setAttribute("methodName", "autoStartOrder");
					request.setAttribute("methodParam_1", sessionData);
					request.setAttribute("methodParam_2", uibIncident);
					sozMgr.performDataController(request);
					// The history insert uses its own JNDI datasource and plain JDBC. Its failures
					// are only logged and do not change the result, because the incident is
					// already saved by this point.
					Connection conn = null;
					PreparedStatement stmt = null;
					try {
						DataSource ds = (DataSource) (new InitialContext()).lookup("java:/comp/env/jdbc/PostgresSopkaDS");
						conn = ds.getConnection();
						stmt = conn.prepareStatement(SQLBuilder.prepareQuery("insert into UIB_CREATEINCIDENTHIS(INUMBER, SHORTDESCRIPTION, INCIDENTTYPE, "
								+ "ORGUNIT, OPERATORFIO, OPERATOREMAIL, OPERATORPHONE, SOURCE, INITIATOR, IMPACTLEVEL, STATUS, CATEGORY, CREATEDATE, SENDTOESPP, DEADLINE, "
								+ "CLOSEDATETIME) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
						// The order must match the sixteen columns of the insert. Null strings
						// become "", dates use the calendar's toString form, and sendToESPP is
						// written as "true" or "false".
						String[] params = new String[] {
								(incident.getNumber() != null ? incident.getNumber() : ""),
								(incident.getShortDescription() != null ? incident.getShortDescription() : ""),
								(incident.getType() != null ? incident.getType() : ""),
								(incident.getOrgunit() != null ? incident.getOrgunit() : ""),
								(incident.getOperatorFio() != null ? incident.getOperatorFio() : ""),
								(incident.getOperatorEmail() != null ? incident.getOperatorEmail() : ""),
								(incident.getOperatorPhone() != null ? incident.getOperatorPhone() : ""),
								(incident.getSource() != null ? incident.getSource() : ""),
								(incident.getInitiator() != null ? incident.getInitiator() : ""),
								(incident.getImpactLevel() != null ? incident.getImpactLevel() : ""),
								(incident.getStatus() != null ? incident.getStatus() : ""),
								(incident.getCategory() != null ? incident.getCategory() : ""),
								(incident.getCreateDate() != null ? incident.getCreateDate().toString() : ""),
								String.valueOf(incident.getSendToESPP()),
								(incident.getDeadline() != null ? incident.getDeadline().toString() : ""),
								(incident.getCloseDateTime() != null ? incident.getCloseDateTime().toString() : "") };
						for (int i = 0; i < params.length; i++) {
							stmt.setString(i + 1, params[i]);
						}
						stmt.executeUpdate();
					} catch (Exception ex) {
						generalLogger.error("createIncident --> инцидент " + incident.getNumber() + ": невозможно сохранить оригинальное состояние", ex);
					} finally {
						// Each close has its own try so that a failing statement close still lets
						// the connection close.
						try {
							if (stmt != null) {
								stmt.close();
							}
						} catch (Exception e) {
						}
						try {
							if (conn != null) {
								conn.close();
							}
						} catch (Exception e) {
						}
					}
				} else {
					generalLogger.info("createIncident --> инцидент с номером " + incident.getNumber() + " уже существует");
				}
				// Holds the inumber of either the newly saved incident or the one that already
				// existed.
				result.setOperationResultDescription(uibIncident.getInumber().getText());
				isSuccess = true;
				result.setIncidentCreated(true);
			} catch (Exception ex) {
				generalLogger.error("createIncident --> фатальная ошибка", ex);
				// With responsibleSystem set to "uib", the code is FAILURE_UIB and the email is
				// read from soz_settings.uib_support_email. The support phone is resolved from the
				// orgunit of uibIncident when one was already obtained, and from null otherwise.
				String responsibleSystem = "uib";
				result.setOperationResultCode("espp".equals(responsibleSystem) ? OperationInternalStatus.OPERATION_RESULT_CODE_FAILURE_ESPP : OperationInternalStatus.OPERATION_RESULT_CODE_FAILURE_UIB);
				result.setOperationResultDescription("Ошибка регистрации инцидента " + incident.getNumber() + " в "
						+ ("espp".equals(responsibleSystem) ? "АСУ ЕСПП" : "КЦ СОПКА") + "\nПричина: " + ex.getMessage() + "\n" + "Служба поддержки: email: "
						+ ApplicationProperties.getSystemProperty("soz_settings." + responsibleSystem + "_support_email") + "\nтелефон: "
						+ IncidentController.getSupportPhoneByRoad(responsibleSystem, uibIncident != null ? uibIncident.getOrgunit() : null));
			} finally {
				// An audit line is written only for numbers that were new. It says OK when
				// isSuccess was reached and NOK when any step threw after the lookup.
				if (isAdded) {
					userOperationsLogger.info("70;Class_Incident;1;" + (isSuccess ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";WEB сервис;;номер инцидента: " + incident.getNumber());
				}
			}
		}
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("createIncidentWithResponse --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : ""));
		return result;
	}

	/**
	 * Stores one attachment under staticFilesDir/objectKey/hash, where hash is hex(digest(fileName
	 * + "_" + current millis)). Uploading the same name twice therefore yields distinct files
	 * unless both happen in the same millisecond. Requires incident.getObjectKey() to be set
	 * already.
	 */
	private void addAttachment(Attachment attachment, UibIncident incident, File staticFilesDir) throws Exception, UCatalogException {
		String fileName = attachment.getFileName();
		String fileNameId = fileName + "_" + System.currentTimeMillis();
		String encFileName = new String(CryptoModule.getInstance().toHex(CryptoModule.getInstance().getDigest(fileNameId.getBytes())));
		String url = "/" + incident.getObjectKey() + "/" + encFileName;
		File saveFile = new File(staticFilesDir.getAbsolutePath() + url);
		// The object key contains a slash, so up to two directory levels may have to be created
		// before the file is written.
		if (!saveFile.getParentFile().exists()) {
			saveFile.getParentFile().mkdirs();
		}
		FileUtils.storeFile(saveFile, attachment.getContent());
		String fileType = null;
		// The type is the text after the last dot: "report.tar.gz" gives "gz", and a name without
		// a dot gives null.
		if (fileName.lastIndexOf('.') != -1) {
			fileType = fileName.substring(fileName.lastIndexOf('.') + 1);
		}
		// The checksum is computed from the file as written to disk. The descriptor records the
		// relative url, not the absolute path.
		String checksum = new String(CryptoModule.getInstance().toHex(CryptoModule.getInstance().createChecksum(saveFile)));
		incident.getFilesDescriptor().add(new FileDescriptor(fileName, fileType, null, attachment.getContent().length, url, checksum));
	}

	@Override
	public IncidentCBI getIncident(String incidentUIBNumber) {
		long start = System.currentTimeMillis();
		generalLogger.info("getIncident --> start [" + start + "], incidentUIBNumber: " + incidentUIBNumber);
		IncidentCBI result = null;
		try {
			long point = System.currentTimeMillis();
			ServletContext sc = (ServletContext) wsCtx.getMessageContext().get("javax.xml.ws.servlet.context");
			ISOZManager sozMgr = new SOZManager((EntityManagerFactory) sc.getAttribute("entityManagerFactory"));
			SOZRequest request = new SOZRequest();
			request.setAttribute("controller", "uibIncident");
			request.setAttribute("methodName", "getIncidentByUibNumber");
			request.setAttribute("methodParam_1", incidentUIBNumber);
			UibIncident uibIncident = (UibIncident) sozMgr.performDataController(request);
			// The search and the mapping are timed separately from the overall call duration.
			generalLogger.info("getIncident --> search duration: " + (System.currentTimeMillis() - point));
			point = System.currentTimeMillis();
			if (uibIncident != null) {
				IncidentCBI cbiIncident = new IncidentCBI();
				fromUibIncident(cbiIncident, uibIncident);
				result = cbiIncident;
				generalLogger.info("getIncident --> get incident duration: " + (System.currentTimeMillis() - point));
			}
		} catch (Exception ex) {
			generalLogger.error("getIncident", ex);
		}
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("getIncident --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : ""));
		return result;
	}

	@Override
	public String[] getModifiedIncidentIdList(String incidentUibNumberPrefix) {
		long start = System.currentTimeMillis();
		generalLogger.info("getModifiedIncidentIdList --> start [" + start + "], incidentUibNumberPrefix: " + incidentUibNumberPrefix);
		String[] result = null;
		try {
			ServletContext sc = (ServletContext) wsCtx.getMessageContext().get("javax.xml.ws.servlet.context");
			ISOZManager sozMgr = new SOZManager((EntityManagerFactory) sc.getAttribute("entityManagerFactory"));
			SOZRequest request = new SOZRequest();
			request.setAttribute("controller", "uibIncident");
			request.setAttribute("methodName", "getModifiedIncidentIdList");
			request.setAttribute("methodParam_1", incidentUibNumberPrefix);
			result = (String[]) sozMgr.performDataController(request);
			if (result != null && result.length > 0) {
				for (int index = 0; index < result.length; index++) {
					generalLogger.info("getModifiedIncidentIdList --> incidentUibNumberPrefix: " + result[index]);
				}
			}
		} catch (Exception ex) {
			generalLogger.error("getModifiedIncidentIdList", ex);
		}
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("getModifiedIncidentIdList --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : ""));
		return result;
	}
	
	@Override
	public boolean notifyRoadNodesAmount(String roadDesignation, int roadNodesAmount) {
		long start = System.currentTimeMillis();
		generalLogger.info("notifyRoadNodesAmount --> start [" + start + "], roadDesignation: " + roadDesignation + ", " + roadNodesAmount);
		boolean result = false;
		try {
			ServletContext sc = (ServletContext) wsCtx.getMessageContext().get("javax.xml.ws.servlet.context");
			ISOZManager sozMgr = new SOZManager((EntityManagerFactory) sc.getAttribute("entityManagerFactory"));
			SOZRequest request = new SOZRequest();
			request.setAttribute("controller", "uibIncident");
			request.setAttribute("methodName", "notifyRoadNodesAmount");
			request.setAttribute("methodParam_1", roadDesignation);
			request.setAttribute("methodParam_2", roadNodesAmount);
			// The cast unboxes the controller's result. A null return throws inside the try, so
			// the caller receives false.
			result = (boolean) sozMgr.performDataController(request);
		} catch (Exception ex) {
			generalLogger.error("notifyRoadNodesAmount", ex);
		}
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("notifyRoadNodesAmount --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : ""));
		return result;
	}

	@Override
	public void resetModifiedIncidentIdList(String[] uibNumbers) {
		long start = System.currentTimeMillis();
		generalLogger.info("resetModifiedIncidentIdList --> start [" + start + "]");
		if (uibNumbers != null && uibNumbers.length > 0) {
			for (int index = 0; index < uibNumbers.length; index++) {
				generalLogger.info("resetModifiedIncidentIdList --> uibNumbers: " + uibNumbers[index]);
			}
		} else {
			generalLogger.info("resetModifiedIncidentIdList --> uibNumbers: EMPTY");
		}
		try {
			ServletContext sc = (ServletContext) wsCtx.getMessageContext().get("javax.xml.ws.servlet.context");
			ISOZManager sozMgr = new SOZManager((EntityManagerFactory) sc.getAttribute("entityManagerFactory"));
			SOZRequest request = new SOZRequest();
			request.setAttribute("controller", "uibIncident");
			request.setAttribute("methodName", "resetModifiedIncidentIdList");
			request.setAttribute("methodParam_1", uibNumbers);
			sozMgr.performDataController(request);
		} catch (Exception ex) {
			generalLogger.error("resetModifiedIncidentIdList", ex);
		}
		long end = System.currentTimeMillis();
		long duration = end - start;
		generalLogger.info("resetModifiedIncidentIdList --> end [" + start + "], duration: " + duration + " ms" + (duration > WARN_TIME_MILLIS ? " [ATTENTION]" : ""));
	}

	/**
	 * Copies a stored incident into the wire type. List fields become the name of their single
	 * selected item, or null when empty. Responsible area is the exception and becomes "" when the
	 * orgunit is empty. Date fields are shifted by road with true and wrapped as
	 * XMLGregorianCalendar.
	 */
	private void fromUibIncident(IncidentCBI incidentCBI, UibIncident uibIncident) {
		incidentCBI.setNumber(uibIncident.getUibNumber().getText());
		// Empty dates are left unset on the wire object instead of being sent as null calendars.
		if (!uibIncident.getCreateDate().isEmpty()) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(IncidentController.shiftDateByRoad(uibIncident.getOrgunit(), uibIncident.getCreateDate().getValue(), true));
			incidentCBI.setCreateDate(new XMLGregorianCalendarImpl(gc));
		}
		incidentCBI.setShortDescription(uibIncident.getShortDescription().getText());
		incidentCBI.setDescription(uibIncident.getDescription().getText());
		incidentCBI.setType(!uibIncident.getType().isEmpty() ? uibIncident.getType().getSingleListItem().getName() : null);
		incidentCBI.setOrgunit(!uibIncident.getOrgunit().isEmpty() ? uibIncident.getOrgunit().getSingleListItem().getName() : null);
		incidentCBI.setSource(!uibIncident.getSource().isEmpty() ? uibIncident.getSource().getSingleListItem().getName() : null);
		incidentCBI.setInitiator(uibIncident.getInitiator().getText());
		incidentCBI.setImpactLevel(!uibIncident.getInfluence().isEmpty() ? uibIncident.getInfluence().getSingleListItem().getName() : null);
		incidentCBI.setCurrentinfluence(!uibIncident.getCurrentinfluence().isEmpty() ? uibIncident.getCurrentinfluence().getSingleListItem().getName() : null);
		incidentCBI.setExpectedinfluence(!uibIncident.getExpectedinfluence().isEmpty() ? uibIncident.getExpectedinfluence().getSingleListItem().getName() : null);
		incidentCBI.setPriority(!uibIncident.getPriority().isEmpty() ? uibIncident.getPriority().getSingleListItem().getName() : null);
		incidentCBI.setStatus(!uibIncident.getState().isEmpty() ? uibIncident.getState().getSingleListItem().getName() : null);
		incidentCBI.setSendToESPP(uibIncident.getSendToESPP().getValue());
		if (!uibIncident.getDeadlinetime().isEmpty()) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(IncidentController.shiftDateByRoad(uibIncident.getOrgunit(), uibIncident.getDeadlinetime().getValue(), true));
			incidentCBI.setDeadline(new XMLGregorianCalendarImpl(gc));
		}
		incidentCBI.setCategory(!uibIncident.getCategory().isEmpty() ? uibIncident.getCategory().getSingleListItem().getName() : null);
		// Both impactLevel and influence are filled from the same influence field, so they always
		// carry the same name.
		incidentCBI.setInfluence(!uibIncident.getInfluence().isEmpty() ? uibIncident.getInfluence().getSingleListItem().getName() : null);
		incidentCBI.setResponsibleArea(!uibIncident.getOrgunit().isEmpty() ? uibIncident.getOrgunit().getSingleListItem().getName() : "");
		incidentCBI.setSolution(uibIncident.getSolution().getText());
		incidentCBI.setProtocol(uibIncident.getProtocol().getText());
		incidentCBI.setClosureCode(uibIncident.getClosureCode().getText());
		incidentCBI.setGriib(uibIncident.getGriibDetails().getText());
		incidentCBI.setResponsibleUser(uibIncident.getResponsibleUser().getText());
		incidentCBI.setUibLog(uibIncident.getUibLog().getText());
		incidentCBI.setEsppNumber(uibIncident.getEsppNumber().getText());
		if (!uibIncident.getClosuretime().isEmpty()) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(IncidentController.shiftDateByRoad(uibIncident.getOrgunit(), uibIncident.getClosuretime().getValue(), true));
			incidentCBI.setCloseDateTime(new XMLGregorianCalendarImpl(gc));
		}
		incidentCBI.setIncidentRuleNumber(uibIncident.getRuleNumber().getText());
	}
}
