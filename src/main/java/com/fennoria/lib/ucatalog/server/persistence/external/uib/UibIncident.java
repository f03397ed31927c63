/*
 * Maps an information-security incident onto the UIB_INCIDENT table as a JPA entity that joins its
 * UcObject base row by OBJECTID, and exposes each column as a typed UcValue field.
 * fillRelationalColumnValues, which refreshRelationalColumnValues also reruns, pulls the
 * per-value-type UcValues from the base class and casts them into those fields. The *Value getters
 * then reduce the fields to plain column values, and the protected *Value setters hand incoming
 * column data to addRelationalColumnValue under the matching value type name. getSqlColumnName and
 * getEjbColumnName translate value type names into column and property names. A lazily created
 * UibIncidentHelperFields instance keeps the search, statistics and file values that have no
 * column, and calculatePriority turns three list indexes into a priority index.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.HierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IHierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Объект "Инцидент информационной безопасности"
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
		"all=Type_Incident_Inumber,Type_Incident_Name,Type_Incident_ShortDescription,Type_Incident_Description",
		"presentation=Type_Incident_Name",
		"tree=",
		"detail=Type_Incident_Inumber,Type_Incident_Name,Type_Incident_Description,Type_Incident_Signs,Type_Incident_Type,Type_Incident_Impactlevel,Type_Incident_Currentinfluence,Type_Incident_Expectedinfluence,Type_Incident_Priority,Type_Incident_OrgunitObj,Type_Incident_ResponsibleUserObj,Type_Incident_State,Type_Incident_Iorder,Type_Incident_Eventtime,Type_Incident_UibRegisterTime,Type_Incident_Closuretime",
		"grid=Type_Incident_Inumber,Type_Incident_State,Type_Incident_Influence,Type_Incident_Category,Type_Incident_Type,Type_Incident_Orgunit,Type_Incident_Eventtime,Type_Incident_Closuretime,Type_Incident_ResponsibleUser,Type_Incident_IpAddress,Type_Incident_PcName",
		"export=",
		"criteria=Type_Incident_UibNumber,Type_Incident_Inumber,Type_Incident_State,Type_Incident_Category,Type_Incident_Influence,Type_Incident_Orgunit,Type_Incident_SourceHostInfoList,Type_Incident_IpAddress,Type_Incident_PcName,Type_Incident_Eventtimefrom,Type_Incident_Eventtimeto,Type_Incident_FakeIncident,Type_Incident_Closuretimefrom,Type_Incident_Closuretimeto,Type_Incident_RegistrationType,Type_Incident_RuleNameList,Type_Incident_Type,Type_Incident_InitiatorList,Type_Incident_ResponsibleList,Type_Incident_StepResponsibleList",
		"report="})
@Entity
@Table(name = UibIncident.CLASS_RELATIONAL_TABLE_NAME)
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
public class UibIncident extends UcObject implements IObject, IUcRelationalObject, IHierarchyObject {

	private static final long serialVersionUID = 1L;

	public static final String CLASS_NAME = "Class_Incident";
	// The @Table annotation and getTableName both read this constant, so the mapped table and the
	// name reported to callers cannot drift apart.
	public static final String CLASS_RELATIONAL_TABLE_NAME = "UIB_INCIDENT";
	
	// column names
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INUMBER = "INUMBER";
	// These column-name constants, starting with INUMBER above, are read by the @Column
	// annotations on the *Value getters and returned by getSqlColumnName. FILESDESCRIPTOR is the
	// one constant that getSqlColumnName does not return. Renaming a column means changing only
	// its constant here.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBNUMBER = "UIBNUMBER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ESPPNUMBER = "ESPPNUMBER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_NAME = "NAME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SHORTDESCRIPTION = "SHORTDESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DESCRIPTION = "DESCRIPTION";	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SIGNS = "SIGNS";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORGUNIT = "ORGUNIT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORGUNITOBJ = "ORGUNITOBJ";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSER = "RESPONSIBLEUSER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEREMAIL = "RESPONSIBLEUSEREMAIL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSERPHONE = "RESPONSIBLEUSERPHONE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEROBJ = "RESPONSIBLEUSEROBJ";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATOR = "OPERATOR";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORID = "OPERATORID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATOREMAIL = "OPERATOREMAIL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORPHONE = "OPERATORPHONE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_TYPE = "TYPE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCE = "SOURCE";	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PRIORITY = "PRIORITY";	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATE = "STATE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PARENT = "PARENT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IORDER = "IORDER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROCESSINGORDER = "PROCESSINGORDER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EXTERNAL = "EXTERNAL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EVENTTIME = "EVENTTIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBREGISTERTIME = "UIBREGISTERTIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DEADLINETIME = "DEADLINETIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURETIME = "CLOSURETIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IMPACTLEVEL = "IMPACTLEVEL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CURRENTINFLUENCE = "CURRENTINFLUENCE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EXPECTEDINFLUENCE = "EXPECTEDINFLUENCE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_WORKGROUP = "WORKGROUP";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INITIATOR = "INITIATOR";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SENDTOESPP = "SENDTOESPP";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ERRORDESCRIPTION = "ERRORDESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CATEGORY = "CATEGORY";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INFLUENCE = "INFLUENCE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORIGINALINFLUENCE = "ORIGINALINFLUENCE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_THREAT = "THREAT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBLOG = "UIBLOG";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ESPPLOG = "ESPPLOG";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEAREA = "RESPONSIBLEAREA";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIB = "GRIIB";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBDETAILS = "GRIIBDETAILS";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOLUTION = "SOLUTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURECODE = "CLOSURECODE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROTOCOL = "PROTOCOL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSUREPROTOCOL = "CLOSUREPROTOCOL";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURECOMMENT = "CLOSURECOMMENT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_WORKRESUMEAMOUNT = "WORKRESUMEAMOUNT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_AVOIDREPEATEDHINT = "AVOIDREPEATEDHINT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CREATEDINESPP = "CREATEDINESPP";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CHANGED4UIBM = "CHANGED4UIBM";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORACTIONPERFORMED = "OPERATORACTIONPERFORMED";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBCONFIRMED = "UIBCONFIRMED";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBCONFIRMEDTIME = "UIBCONFIRMEDTIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DELAYNOTIFIED = "DELAYNOTIFIED";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IPADDRESS = "IPADDRESS";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PCNAME = "PCNAME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OSVERSION = "OSVERSION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOZAGENTINSTALLED = "SOZAGENTINSTALLED";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_POKAVINSTALLED = "POKAVINSTALLED";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ANTIVIRUSUPDATEDATE = "ANTIVIRUSUPDATEDATE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IPADDRESSES = "IPADDRESSES";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQCONNECTSPD = "RQCONNECTSPD";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQDISCONNECTSPD = "RQDISCONNECTSPD";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UNAPPROVEDDISCONNECT= "UNAPPROVEDDISCONNECT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATUSRQCONNECT = "STATUSRQCONNECT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATUSRQDISCONNECT = "STATUSRQDISCONNECT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQCONFIRMREQUIRED = "RQCONFIRMREQUIRED";
	// This is the only column-name constant declared public, so code outside this package and its
	// subclasses can name the processing-violation column directly.
	public static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROCESSINGVIOLATION = "PROCESSINGVIOLATION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_TASKSTARTDATETIME = "TASKSTARTDATETIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR = "GRIIBSTARTWORKINGHOUR";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBENDWORKINGHOUR = "GRIIBENDWORKINGHOUR";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCEHOST = "SOURCEHOST";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCEHOSTINFO = "SOURCEHOSTINFO";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULENUMBER = "RULENUMBER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULENAME = "RULENAME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULEDESCRIPTION = "RULEDESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATECHECKDATETIME = "STATECHECKDATETIME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_REPEATED = "REPEATED";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_FILESPROCESSED = "FILESPROCESSED";
	// No value type name exists for this column, so neither getSqlColumnName nor getEjbColumnName
	// can return it. Its byte array lives in filesDescriptor and is mapped only through
	// getFilesDescriptorValue.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_FILESDESCRIPTOR = "FILESDESCRIPTOR";
	
	// EJB field names
	protected static final String CLASS_RELATIONAL_EJB_NAME_INCIDENT = "UibIncident";
	// getEjbColumnName returns these property names, one per value type. It pairs them with
	// CLASS_RELATIONAL_EJB_NAME_INCIDENT above, which getEjbName reports as the entity name.
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_INUMBER = "inumberValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBNUMBER = "uibNumberValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ESPPNUMBER = "esppNumberValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_NAME = "nameValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SHORTDESCRIPTION = "shortDescriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_DESCRIPTION = "descriptionValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SIGNS = "signsValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ORGUNIT = "orgunitValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ORGUNITOBJ = "orgunitObjValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSER = "responsibleUserValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEREMAIL = "responsibleUserEmailValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSERPHONE = "responsibleUserPhoneValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEROBJ = "responsibleUserObjValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATOR = "operatorValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATORID = "operatorIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATOREMAIL = "operatorEmailValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATORPHONE = "operatorPhoneValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_TYPE = "typeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOURCE = "sourceValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PRIORITY = "priorityValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATE = "stateValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PARENT = "parentValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IORDER = "iorderValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PROCESSINGORDER = "processingOrderValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_EXTERNAL = "externalValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_EVENTTIME = "eventtimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBREGISTERTIME = "uibRegistertimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSURETIME = "closuretimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_DEADLINETIME = "deadlinetimeValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IMPACTLEVEL = "impactlevelValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CURRENTINFLUENCE = "currentinfluenceValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_EXPECTEDINFLUENCE = "expectedinfluenceValue";
	// The other entries follow the *Value getters, but this one names workgroupArrayId, the plain
	// id string behind getWorkgroupArrayId. The WORKGROUP column stores that id rather than
	// reading a UcValue.
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_WORKGROUP = "workgroupArrayId";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_INITIATOR = "initiatorValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SENDTOESPP = "sendToESPPValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ERRORDESCRIPTION = "errorDescriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CATEGORY = "categoryValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_INFLUENCE = "influenceValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ORIGINALINFLUENCE = "originalInfluenceValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_THREAT = "threatValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBLOG = "uibLogValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ESPPLOG = "esppLogValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEAREA = "responsibleAreaValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIB = "griibValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIBDETAILS = "griibDetailsValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOLUTION = "solutionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSURECODE = "closureCodeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PROTOCOL = "protocolValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSUREPROTOCOL = "closureProtocolValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSURECOMMENT = "closureCommentValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_AVOIDREPEATEDHINT = "avoidRepeatedHintValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_WORKRESUMEAMOUNT = "workResumeAmountValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CREATEDINESPP = "createdInEsppValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CHANGED4UIBM = "changed4UIBmValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATORACTIONPERFORMED = "operatorActionPerformedValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBCONFIRMED = "uibConfirmedValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBCONFIRMEDTIME = "uibConfirmedTimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_DELAYNOTIFIED = "delayNotifiedValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IPADDRESS = "ipAddressValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PCNAME = "pcNameValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OSVERSION = "osVersionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOZAGENTINSTALLED = "sozAgentInstalledValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_POKAVINSTALLED = "poKAVInstalledValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ANTIVIRUSUPDATEDATE = "antivirusUpdateDateValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IPADDRESSES = "ipAddressesValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RQCONNECTSPD = "rqConnectSPD";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RQDISCONNECTSPD = "rqDisconnectSPD";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UNAPPROVEDDISCONNECT = "unapprovedDisconnect";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATUSRQCONNECT = "statusRqConnect";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATUSRQDISCONNECT ="statusRqDisconnect";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RQCONFIRMREQUIRED = "rqConfirmRequired";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PROCESSINGVIOLATION = "processingViolation";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_TASKSTARTDATETIME = "taskStartDateTime";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR = "griibStartWorkingHour";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIBENDWORKINGHOUR = "griibEndWorkingHour";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOURCEHOST = "sourceHost";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOURCEHOSTINFO = "sourceHostInfo";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RULENUMBER = "ruleNumber";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RULENAME = "ruleName";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RULEDESCRIPTION = "ruleDescription";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATECHECKDATETIME = "stateCheckDateTimeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_REPEATED = "repeatedValue";
	// getEjbColumnName never returns this constant, because no value type name maps to the files
	// descriptor.
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_FILESDESCRIPTOR = "filesDescriptorValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_FILESPROCESSED = "filesProcessedValue";
	
		
	// value type names

	public static final String VALUETYPE_NAME_INCIDENT = "Type_Incident";

	// Value type names key every lookup in this class. addRelationalColumnValue and
	// getRelationalColumnValue file and fetch UcValues under them, and the two column-name methods
	// translate them into SQL and property names. Several also appear verbatim in the container
	// lists of the class annotation.
	public static final String VALUETYPE_NAME_INCIDENT_INUMBER = "Type_Incident_Inumber";

	// The criteria list of the class annotation includes this name, but the detail and grid lists
	// do not.
	public static final String VALUETYPE_NAME_INCIDENT_UIBNUMBER = "Type_Incident_UibNumber";	
	public static final String VALUETYPE_NAME_INCIDENT_ESPPNUMBER = "Type_Incident_EsppNumber";
	
	public static final String VALUETYPE_NAME_INCIDENT_NAME = "Type_Incident_Name";
	
	public static final String VALUETYPE_NAME_INCIDENT_SHORTDESCRIPTION = "Type_Incident_ShortDescription";

	public static final String VALUETYPE_NAME_INCIDENT_DESCRIPTION = "Type_Incident_Description";

	public static final String VALUETYPE_NAME_INCIDENT_SIGNS = "Type_Incident_Signs";

	public static final String VALUETYPE_NAME_INCIDENT_ORGUNIT = "Type_Incident_Orgunit";

	public static final String VALUETYPE_NAME_INCIDENT_ORGUNITOBJ = "Type_Incident_OrgunitObj";

	public static final String VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSER = "Type_Incident_ResponsibleUser";

	public static final String VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEREMAIL = "Type_Incident_ResponsibleUserEmail";

	public static final String VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSERPHONE = "Type_Incident_ResponsibleUserPhone";

	public static final String VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEROBJ = "Type_Incident_ResponsibleUserObj";

	public static final String VALUETYPE_NAME_INCIDENT_OPERATOR = "Type_Incident_Operator";
	
	public static final String VALUETYPE_NAME_INCIDENT_OPERATORID = "Type_Incident_OperatorId";

	public static final String VALUETYPE_NAME_INCIDENT_OPERATOREMAIL = "Type_Incident_OperatorEmail";

	public static final String VALUETYPE_NAME_INCIDENT_OPERATORPHONE = "Type_Incident_OperatorPhone";

	public static final String VALUETYPE_NAME_INCIDENT_TYPE = "Type_Incident_Type";
	
	public static final String VALUETYPE_NAME_INCIDENT_SOURCE = "Type_Incident_Source";

	public static final String VALUETYPE_NAME_INCIDENT_PRIORITY = "Type_Incident_Priority";

	public static final String VALUETYPE_NAME_INCIDENT_STATE = "Type_Incident_State";
	
	public static final String VALUETYPE_NAME_INCIDENT_PARENT = "Type_Incident_Parent";

	public static final String VALUETYPE_NAME_INCIDENT_IORDER = "Type_Incident_Iorder";

	public static final String VALUETYPE_NAME_INCIDENT_PROCESSINGORDER = "Type_Incident_ProcessingOrder";

	public static final String VALUETYPE_NAME_INCIDENT_EXTERNAL = "Type_Incident_External";

	public static final String VALUETYPE_NAME_INCIDENT_EVENTTIME = "Type_Incident_Eventtime";

	public static final String VALUETYPE_NAME_INCIDENT_UIBREGISTERTIME = "Type_Incident_UibRegisterTime";

	public static final String VALUETYPE_NAME_INCIDENT_CLOSURETIME = "Type_Incident_Closuretime";

	public static final String VALUETYPE_NAME_INCIDENT_DEADLINETIME = "Type_Incident_Deadlinetime";

	public static final String VALUETYPE_NAME_INCIDENT_IMPACTLEVEL = "Type_Incident_Impactlevel";

	public static final String VALUETYPE_NAME_INCIDENT_CURRENTINFLUENCE = "Type_Incident_Currentinfluence";

	public static final String VALUETYPE_NAME_INCIDENT_EXPECTEDINFLUENCE = "Type_Incident_Expectedinfluence";
	
	// The workgroup value type is the single entry of gridIrrelevantValueTypeNames and the only
	// name that replaceRelationalColumnValue acts on.
	public static final String VALUETYPE_NAME_INCIDENT_WORKGROUP = "Type_Incident_Workgroup";	
	
	public static final String VALUETYPE_NAME_INCIDENT_INITIATOR = "Type_Incident_Initiator";
	
	public static final String VALUETYPE_NAME_INCIDENT_SENDTOESPP = "Type_Incident_SendToESPP";
	
	public static final String VALUETYPE_NAME_INCIDENT_ERRORDESCRIPTION = "Type_Incident_ErrorDescription";	
		
    public static final String VALUETYPE_NAME_INCIDENT_CATEGORY = "Type_Incident_Category";
    
    public static final String VALUETYPE_NAME_INCIDENT_INFLUENCE = "Type_Incident_Influence";
    
    public static final String VALUETYPE_NAME_INCIDENT_ORIGINALINFLUENCE = "Type_Incident_OriginalInfluence";

    public static final String VALUETYPE_NAME_INCIDENT_THREAT = "Type_Incident_Threat";
    
    public static final String VALUETYPE_NAME_INCIDENT_UIBLOG = "Type_Incident_UibLog";
    
    public static final String VALUETYPE_NAME_INCIDENT_ESPPLOG = "Type_Incident_EsppLog";
    
    public static final String VALUETYPE_NAME_INCIDENT_RESPONSIBLEAREA = "Type_Incident_ResponsibleArea";
    
    public static final String VALUETYPE_NAME_INCIDENT_GRIIB = "Type_Incident_Griib";
    
    public static final String VALUETYPE_NAME_INCIDENT_GRIIBDETAILS = "Type_Incident_GriibDetails";
    
	public static final String VALUETYPE_NAME_INCIDENT_SOLUTION = "Type_Incident_Solution";
	
    public static final String VALUETYPE_NAME_INCIDENT_CLOSURECODE = "Type_Incident_ClosureCode";
    
    public static final String VALUETYPE_NAME_INCIDENT_PROTOCOL = "Type_Incident_Protocol";
    
    public static final String VALUETYPE_NAME_INCIDENT_CLOSUREPROTOCOL = "Type_Incident_ClosureProtocol";

    public static final String VALUETYPE_NAME_INCIDENT_CLOSURECOMMENT = "Type_Incident_ClosureComment";
    
    public static final String VALUETYPE_NAME_INCIDENT_AVOIDREPEATEDHINT = "Type_Incident_AvoidRepeatedHint";
    
    public static final String VALUETYPE_NAME_INCIDENT_WORKRESUMEAMOUNT = "Type_Incident_WorkResumeAmount";		
		
    public static final String VALUETYPE_NAME_INCIDENT_CREATEDINESPP = "Type_Incident_CreatedInEspp";
    
    public static final String VALUETYPE_NAME_INCIDENT_CHANGED4UIBM = "Type_Incident_Changed4UIBm";
    
    public static final String VALUETYPE_NAME_INCIDENT_OPERATORACTIONPERFORMED = "Type_Incident_OperatorActionPerformed";
    
    public static final String VALUETYPE_NAME_INCIDENT_UIBCONFIRMED = "Type_Incident_UibConfirmed";
    
    public static final String VALUETYPE_NAME_INCIDENT_UIBCONFIRMEDTIME = "Type_Incident_UibConfirmedTime";
    
    public static final String VALUETYPE_NAME_INCIDENT_DELAYNOTIFIED = "Type_Incident_DelayNotified";
    
    public static final String VALUETYPE_NAME_INCIDENT_IPADDRESS = "Type_Incident_IpAddress";
    
    public static final String VALUETYPE_NAME_INCIDENT_PCNAME = "Type_Incident_PcName";
    
    public static final String VALUETYPE_NAME_INCIDENT_OSVERSION = "Type_Incident_OsVersion";
    
    public static final String VALUETYPE_NAME_INCIDENT_SOZAGENTINSTALLED = "Type_Incident_SozAgentInstalled";
    
    public static final String VALUETYPE_NAME_INCIDENT_POKAVINSTALLED = "Type_Incident_PoKAVInstalled";
    
    public static final String VALUETYPE_NAME_INCIDENT_ANTIVIRUSUPDATEDATE = "Type_Incident_AntivirusUpdateDate";

    public static final String VALUETYPE_NAME_INCIDENT_IPADDRESSES = "Type_Incident_IpAddresses";

    public static final String VALUETYPE_NAME_INCIDENT_RQCONNECTSPD = "Type_Incident_RqConnectSPD";

    public static final String VALUETYPE_NAME_INCIDENT_RQDISCONNECTSPD = "Type_Incident_RqDisconnectSPD";

    public static final String VALUETYPE_NAME_INCIDENT_UNAPPROVEDDISCONNECT = "Type_Incident_UnapprovedDisconnect";

    public static final String VALUETYPE_NAME_INCIDENT_STATUSRQCONNECT = "Type_Incident_StatusRqConnect";

    public static final String VALUETYPE_NAME_INCIDENT_STATUSRQDISCONNECT = "Type_Incident_StatusRqDisconnect";

    public static final String VALUETYPE_NAME_INCIDENT_RQCONFIRMREQUIRED = "Type_Incident_RqConfirmRequired";

    public static final String VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATION = "Type_Incident_ProcessingViolation";

    public static final String VALUETYPE_NAME_INCIDENT_TASKSTARTDATETIME = "Type_Incident_TaskStartDateTime";

    // This name and the next one are protected, not public like their neighbours, so only this
    // package and subclasses can refer to the GRIIB working-hour value types by constant.
    protected static final String VALUETYPE_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR = "Type_Incident_GriibStartWorkingHour";

    protected static final String VALUETYPE_NAME_INCIDENT_GRIIBENDWORKINGHOUR = "Type_Incident_GriibEndWorkingHour";

    public static final String VALUETYPE_NAME_INCIDENT_SOURCEHOST = "Type_Incident_SourceHost";

    public static final String VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFO = "Type_Incident_SourceHostInfo";

    public static final String VALUETYPE_NAME_INCIDENT_RULENUMBER = "Type_Incident_RuleNumber";

    public static final String VALUETYPE_NAME_INCIDENT_RULENAME = "Type_Incident_RuleName";

    public static final String VALUETYPE_NAME_INCIDENT_RULEDESCRIPTION = "Type_Incident_RuleDescription";

    public static final String VALUETYPE_NAME_INCIDENT_STATECHECKDATETIME = "Type_Incident_StateCheckDateTime";

    public static final String VALUETYPE_NAME_INCIDENT_REPEATED = "Type_Incident_Repeated";

    public static final String VALUETYPE_NAME_INCIDENT_FILESPROCESSED = "Type_Incident_FilesProcessed";

	// Ten names are added although the initial capacity is 9; the capacity is only a sizing hint,
	// and the ArrayList grows. Every entry names a UcValueList field.
	// getRelationalReferencedValueTypeNames hands this same static instance to every caller, so a
	// change made through any returned reference is seen for all incidents.
	protected static final List<String> relationalReferencedValueTypeNames = new ArrayList<String>(9);
	static {
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_CATEGORY);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_ORGUNIT);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_INFLUENCE);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_PRIORITY);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_SOURCE);
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_TYPE);
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_STATE);
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_IMPACTLEVEL);
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_CURRENTINFLUENCE);   
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_INCIDENT_EXPECTEDINFLUENCE);      
	}
	
    // indexes
    public static final int FIELD_Type_Incident_Type_PotentialDanger_Index = 0;

    // Type list indexes run 0, 1, 2 from PotentialDanger above. getTypeValue reports one of them,
    // or -1 when nothing is selected.
    public static final int FIELD_Type_Incident_Type_IBFailure_Index = 1;
    
    public static final int FIELD_Type_Incident_Type_Training_Index = 2;
    
    // Category indexes 0 to 7 are also the keys of categoryShortDesignations. A new category index
    // therefore needs a matching put there; otherwise getCategoryShortDesignation(int) returns an
    // empty string for it.
    public static final int FIELD_Type_Incident_Category_Virus_Index = 0;

    public static final int FIELD_Type_Incident_Category_AccessViolation_Index = 1;

    public static final int FIELD_Type_Incident_Category_DDoSAttack_Index = 2;

    public static final int FIELD_Type_Incident_Category_InformationSecurityViolation_Index = 3;

    public static final int FIELD_Type_Incident_Category_SecurityPolicyViolation_Index = 4;

    public static final int FIELD_Type_Incident_Category_Other_Index = 5;

    public static final int FIELD_Type_Incident_Category_HackerAttack_Index = 6;

    public static final int FIELD_Type_Incident_Category_Vulnerability_Index = 7;

    // closureCode is a UcValueText, so closure codes are free text. Unlike the index constants
    // around them, these three are literal strings, and matching one against getClosureCodeValue
    // needs an exact string comparison.
    public static final String FIELD_Type_Incident_ClosureCode_Duplicate = "дублирование";

    public static final String FIELD_Type_Incident_ClosureCode_Fake = "ложное срабатывание";

    public static final String FIELD_Type_Incident_ClosureCode_Closed = "закрыт";
    
    // A LinkedHashMap keeps insertion order, so keys come back as 0 through 7 in category-index
    // order. The map is private and is reached only through the three static accessors below.
    private static final Map<Integer, String> categoryShortDesignations;
    static {
    	// An initial capacity of 8 matches the eight puts that follow; each key is one of the
    	// FIELD_Type_Incident_Category_* indexes.
    	categoryShortDesignations = new LinkedHashMap<Integer, String>(8);
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_Virus_Index, "ВПО");
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_AccessViolation_Index, "НСД");
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_DDoSAttack_Index, "ОО");
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_InformationSecurityViolation_Index, "НФСЗИ");
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_SecurityPolicyViolation_Index, "НПБ");
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_Other_Index, "П");
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_HackerAttack_Index, "КА");
    	categoryShortDesignations.put(FIELD_Type_Incident_Category_Vulnerability_Index, "У");
    }
    
    // Returns a new ArrayList copy of the keys, [0, 1, 2, 3, 4, 5, 6, 7] in insertion order, so a
    // caller may sort or change it without touching the static map.
    public static Collection<Integer> categoryShortDesignationKeys() {
    	return new ArrayList<Integer>(UibIncident.categoryShortDesignations.keySet());
    }
    
    // This boxed overload returns the map's result unchanged: null for an unknown key such as 9,
    // and also null for a null key. Java chooses it only when the argument's static type is
    // Integer, so getCategoryShortDesignation(9) binds to the int overload instead.
    public static String getCategoryShortDesignation(Integer key) {
    	return categoryShortDesignations.get(key);
    }
    
    // The index is autoboxed for the lookup, and a miss becomes an empty string.
    // getCategoryShortDesignation(9) therefore yields "", while the Integer overload yields null
    // for the same key.
    public static String getCategoryShortDesignation(int category) {
    	String shortDesignation = categoryShortDesignations.get(category);
    	return shortDesignation != null ? shortDesignation : "";
    }
    
    // Source list indexes. getSourceValue reports 0 or 1 by these constants, or -1 when the source
    // list is empty.
    public static final int FIELD_Type_Incident_Source_UIB_Index = 0;
    
    public static final int FIELD_Type_Incident_Source_ESPP_Index = 1;
    
    // State indexes rise from 0 to 7, with Closed last. getStateValue reports -1 for an empty
    // list, so "no state" never collides with a real state index.
    public static final int FIELD_Type_Incident_State_New_Index = 0;

    public static final int FIELD_Type_Incident_State_Registered_Index = 1;
    
    public static final int FIELD_Type_Incident_State_Deterrence_Index = 2;

    public static final int FIELD_Type_Incident_State_Elimination_Index = 3;

    public static final int FIELD_Type_Incident_State_DetectionEffects_Index = 4;

    public static final int FIELD_Type_Incident_State_EliminationEffects_Index = 5;    

    public static final int FIELD_Type_Incident_State_Finished_Index = 6;

    public static final int FIELD_Type_Incident_State_Closed_Index = 7;

    // Influence levels 0 to 3 are the only keys of impactLevelDoubleValues. A list index outside
    // this range therefore gets null from the *DoubleValue getters.
    public static final int FIELD_Influence_Low = 0;

    public static final int FIELD_Influence_Medium = 1;

    public static final int FIELD_Influence_High = 2;

    public static final int FIELD_Influence_Critical = 3;

    public static final String FIELD_Type_Incident_ClosureProtocol_Confirm_Prefix = 
    		"Подтверждение закрытия инцидента ИБ";

    public static final String FIELD_Type_Incident_ClosureProtocol_Return_Prefix = 
    		"Инцидент ИБ возвращен в работу";

    // Each *_Mid fragment here and below begins and ends with a space, unlike the *_Prefix texts,
    // which start at their first word.
    public static final String FIELD_Type_Incident_ClosureProtocol_Confirm_Error_Mid = 
    		" подтверждения закрытия инцидента ";

    public static final String FIELD_Type_Incident_ClosureProtocol_Return_Error_Mid = 
    		" возобновления работы над инцидентом ";

    // These values start at 1, so the 0 that getRqConfirmRequiredValue returns for an unset value
    // matches none of them.
    public static final int FIELD_Type_Incident_RqConfirmRequired_Connect = 1;

    public static final int FIELD_Type_Incident_RqConfirmRequired_Disconnect = 2;

    public static final int FIELD_Type_Incident_RqConfirmRequired_UnapprovedDisconnect= 3;

    // Connect, disconnect, unapproved disconnect and take-responsibility each get one *_Prefix
    // text here and one *_Error_Mid fragment below, paired by name.
    public static final String FIELD_Type_Incident_StatusRqConnect_Prefix = "Согласование подключения ресурса к СПД";

    public static final String FIELD_Type_Incident_StatusRqDisconnect_Prefix = "Согласование отключения ресурса от СПД";

	public static final String FIELD_Type_Incident_StatusRqUnapprovedDisconnect_Prefix = "Согласование оперативного отключения ресурса от СПД";

    public static final String FIELD_Type_Incident_TakeResponsibility_Prefix = "Взятие инцидента на контроль";
        
    public static final String FIELD_Type_Incident_StatusRqConnect_Error_Mid = " cогласования подключения ресурса к СПД ";

    public static final String FIELD_Type_Incident_StatusRqDisconnect_Error_Mid = " cогласования отключения ресурса от СПД ";

    public static final String FIELD_Type_Incident_StatusRqUnapprovedDisconnect_Error_Mid = " cогласования оперативного отключения ресурса от СПД ";

	public static final String FIELD_Type_Incident_TakeResponsibility_Error_Mid = " взятия инцидента на контроль ";

    // These priority indexes are deprecated, yet calculatePriority still writes them into the
    // priority list. They share the numbering 0 to 3 with FIELD_Influence_*.
    @Deprecated
    public static final int FIELD_Type_Incident_Priority_Low_Index = 0;
    @Deprecated
    public static final int FIELD_Type_Incident_Priority_Medium_Index = 1;
    @Deprecated
    public static final int FIELD_Type_Incident_Priority_High_Index = 2;
    @Deprecated
    public static final int FIELD_Type_Incident_Priority_Critical_Index = 3;
    
    // The impact-level and influence indexes below use the same 0 to 3 numbering as
    // FIELD_Influence_*, which is the key set of impactLevelDoubleValues. Either set of constants
    // therefore finds the same weight.
    @Deprecated
    public static final int FIELD_Type_Incident_Impactlevel_Low_Index = 0;
    @Deprecated
    public static final int FIELD_Type_Incident_Impactlevel_Medium_Index = 1;
    @Deprecated
    public static final int FIELD_Type_Incident_Impactlevel_High_Index = 2;
    @Deprecated
    public static final int FIELD_Type_Incident_Impactlevel_Critical_Index = 3;
    @Deprecated
    public static final int FIELD_Type_Incident_Currentinfluence_Low_Index = 0;
    @Deprecated
    public static final int FIELD_Type_Incident_Currentinfluence_Medium_Index = 1;
    @Deprecated
    public static final int FIELD_Type_Incident_Currentinfluence_High_Index = 2;
    @Deprecated
    public static final int FIELD_Type_Incident_Currentinfluence_Critical_Index = 3;
    @Deprecated
    public static final int FIELD_Type_Incident_Expectedinfluence_Low_Index = 0;
    @Deprecated
    public static final int FIELD_Type_Incident_Expectedinfluence_Medium_Index = 1;
    @Deprecated
    public static final int FIELD_Type_Incident_Expectedinfluence_High_Index = 2;
    @Deprecated
    public static final int FIELD_Type_Incident_Expectedinfluence_Critical_Index = 3;

	/**
	 * Используется для расчета приоритета: индекс уровня отображается
	 * на значение от 0.25 (низкий) до 1 (критический)
	 */
    @Deprecated
	protected static final Map<Integer, Double> impactLevelDoubleValues;
	static {
		// Only the four FIELD_Influence_* keys are stored. For a list index outside 0 to 3, get
		// returns null, and the three *DoubleValue getters pass that null on to their callers.
		impactLevelDoubleValues = new HashMap<Integer, Double>(4);
		impactLevelDoubleValues.put(UibIncident.FIELD_Influence_Low, 0.25);
		impactLevelDoubleValues.put(UibIncident.FIELD_Influence_Medium, 0.5);
		impactLevelDoubleValues.put(UibIncident.FIELD_Influence_High, 0.75);
		impactLevelDoubleValues.put(UibIncident.FIELD_Influence_Critical, 1.0);
	}

	// A single-entry set holding the workgroup value type name. getGridIrrelevantValueTypeNames
	// returns this same instance rather than a copy.
	private static Set<String> gridIrrelevantValueTypeNames;
	static {
		gridIrrelevantValueTypeNames = new HashSet<String>(1);
		gridIrrelevantValueTypeNames.add(VALUETYPE_NAME_INCIDENT_WORKGROUP);
	}

	// номер инцидента
	private UcValueText inumber;

	// номер инцидента УИБ
	private UcValueText uibNumber;

	// номер инцидента в ЕСПП
	private UcValueText esppNumber;

	// наименование инцидента
	private UcValueText name;

	// краткое описание инцидента
	private UcValueText shortDescription;

	// полное описание инцидента
	private UcValueText description;

	// error description
	private UcValueText errorDescription;

	// признаки инцидента
	private UcValueText signs;

	// организационная единица
	private UcValueList orgunit;

	// ответственный пользователь
	private UcValueText responsibleUser;

	// ответственный пользователь (электронная почта)
	private UcValueText responsibleUserEmail;

	// ответственный пользователь (номер телефона)
	private UcValueText responsibleUserPhone;	

	// оператор
	private UcValueText operator;
	
	// оператор (идентификатор)
	private UcValueText operatorId;

	// оператор (электронная почта)
	private UcValueText operatorEmail;

	// оператор (номер телефона)
	private UcValueText operatorPhone;

	// организационная единица (связь с объектом системы)
	private UcValueObject orgunitObj;

	// ответственный пользователь (связь с объектом системы)
	private UcValueObject responsibleUserObj;

	// тип инцидента
	private UcValueList type;

	// источник
	private UcValueList source;

	// приоритет
	private UcValueList priority;
	
	// состояние инцидента
	private UcValueList state;

	// родительский инцидент
	private UcValueObject parent;

	// работа над инцидентом
	private UcValueObject iorder;

	// работа по обработке инцидента
	private UcValueObject processingOrder;
	
	// сторонний
	private UcValueBoolean external;

	// время возникновения события
	private UcValueDateTime eventtime;

	// время регистрации инцидента
	private UcValueDateTime uibRegistertime;
	
	// время подтверждения УИБ
	private UcValueDateTime uibConfirmedTime;

	// время закрытия инцидента
	private UcValueDateTime closuretime;

	// контрольное время инцидента
	private UcValueDateTime deadlinetime;

	// уровень воздействия
	private UcValueList impactlevel;

	// текущий уровень
	private UcValueList currentinfluence;

	// ожидаемый уровень
	private UcValueList expectedinfluence;

    //инициатор
	private UcValueText initiator;
    
    // отправлено в ЕСПП
	private UcValueBoolean sendToESPP;

	// категория
	private UcValueList category;

    // уровень влияния
	private UcValueList influence;
	
	// первоначальный уровень влияния
	private UcValueText originalInfluence;

    //угроза
	private UcValueText threat;

	// журнал УИБ
	private UcValueText uibLog;

	// журнал ЕСПП
	private UcValueText esppLog;

	// зона ответственности
	private UcValueText responsibleArea;

	// ГРИИБ
	private UcValueText griib;

	// дополнительно (по инциденту) (для ГРИИБ)
	private UcValueText griibDetails;

    //Принятые меры/Комментарий оператора
	private UcValueText solution;
    
    //Код закрытия
	private UcValueText closureCode;
    
    //Протокол
	private UcValueText protocol;
    
    //Протокол закрытия инцидента
	private UcValueText closureProtocol;
	
	//Комментарий к решению
	private UcValueText closureComment;
	
    //Для недопущения повторного возникновения
	private UcValueText avoidRepeatedHint;

    //Количество возобновлений работы над инцидентом
	private UcValueInteger workResumeAmount;
	
	// создан в ЕСПП
	private UcValueBoolean createdInEspp;

    // инцидент изменен в УИБМ
	private UcValueBoolean changed4UIBm;
	
	// оператор выполнил требуемые действия
	private UcValueBoolean operatorActionPerformed;
	
	// инцидент подтвержден
	private UcValueBoolean uibConfirmed; 

	// оповещение о задержке
	private UcValueBoolean delayNotified;

	//Рабочая группа
	private String workgroupArrayId;
	// fillRelationalColumnValues assigns this field without touching workgroupArrayId.
	// replaceRelationalColumnValue and refreshGridIrrelevantIds copy its id into workgroupArrayId,
	// which is the value actually mapped to the WORKGROUP column.
	private UcValueArray workgroup;

	// IP-адрес хоста
	private UcValueText ipAddress;

	// IP-адреса хоста
    private UcValueText ipAddresses;

    // PC name
    private UcValueText pcName;

    // Версия ОС
    private UcValueText osVersion;

    // Установленное ПО KAV
    private UcValueText poKAVInstalled;

    // Наличие на хосте установленного «СОЗ агента»
    private UcValueBoolean sozAgentInstalled;

    // Дата последнего обновления антивируса
    private UcValueDateTime antivirusUpdateDate;

    // Требуемое решение об "оперативном" подключении ресурса к СПД
	private UcValueBoolean rqConnectSPD;
    // Текущий статус согласования на "оперативное" подключение ресурса к СПД
	private UcValueText statusRqConnect;

    // Требуемое решение об "оперативном" отключении ресурса от СПД
    private UcValueBoolean rqDisconnectSPD;
    
    // Требуемое решение об НЕСОГЛАСОВАННОМ «оперативном» отключении ресурса от СПД
    private UcValueBoolean unapprovedDisconnect;
    
    // Текущий статус согласования отключения ресурса от СПД
    private UcValueText statusRqDisconnect;

	// Требуемое подтверждение решения (подключение, отключение, несогласованное отключение)
	private UcValueInteger rqConfirmRequired;

    // Время запуска задачи
    private UcValueDateTime taskStartDateTime;
    
    // Наличие факта нарушения порядка обработки
    private UcValueBoolean processingViolation;
    
    // Начало рабочего часа ГРИИБ
    private UcValueInteger griibStartWorkingHour;

    // Конец рабочего часа ГРИИБ
    private UcValueInteger griibEndWorkingHour;

    // исходный хост
    private UcValueText sourceHost;

	// информация об исходном хосте
	private UcValueText sourceHostInfo;
	
	// номер ИБ-правила
	private UcValueText ruleNumber;

	// наименование ИБ-правила
	private UcValueText ruleName;

	// описание ИБ-правила
	private UcValueText ruleDescription;

	// Время проверки состояния
	private UcValueDateTime stateCheckDateTime;

	// Повторяющийся
	private UcValueBoolean repeated;
	
	// данные файлов к инциденту
	private byte[] filesDescriptor;
	
	// файлы обработаны
	private UcValueBoolean filesProcessed;
	
    /**
     * Order position (Sequence number).
     */
    private UcValueInteger positionIndex;

    // Held only in memory: its getter is @Transient, so the level is neither loaded nor stored,
    // and setLevel is its only writer.
    private int level;
    // The value is not persisted, and postLoad resets it to "all" after every load. The class
    // annotation defines the keys all, presentation, tree, detail, grid, export, criteria and
    // report.
    private String dataContainerType;

    // Each *Value getter like this is the column-mapped form of a UcValue field, and @Column binds
    // it to its column. A field that is still null reads as null, so an incident whose inumber was
    // never filled yields NULL for INUMBER. The same value feeds the sort key built in
    // getSortedObject.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INUMBER)
    public String getInumberValue() {
        return inumber != null ? inumber.getText() : null;
    }

    // This setter does not assign the inumber field. It passes the text to
    // addRelationalColumnValue under its value type name, and the field is pointed at the stored
    // value by fillRelationalColumnValues. The other *Value setters that call
    // addRelationalColumnValue follow the same pattern.
    protected void setInumberValue(String inumber) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_INUMBER, inumber);
    }

    // The UIB number appears only in the criteria container list, not in the detail or grid lists;
    // null when unset.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBNUMBER)
    public String getUibNumberValue() {
        return uibNumber != null ? uibNumber.getText() : null;
    }

    // Stored under Type_Incident_UibNumber, which getSqlColumnName resolves to UIBNUMBER.
    protected void setUibNumberValue(String uibNumber) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBNUMBER, uibNumber);
    }

    // Returns the ESPP number text, or null when the field was never filled.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ESPPNUMBER)
    public String getEsppNumberValue() {
        return esppNumber != null ? esppNumber.getText() : null;
    }

    protected void setEsppNumberValue(String esppNumber) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ESPPNUMBER, esppNumber);
    }

    // The name is the only entry of the presentation container list and also appears in the all
    // and detail lists.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_NAME)
    public String getNameValue() {
        return name != null ? name.getText() : null;
    }

    // The value goes to addRelationalColumnValue under Type_Incident_Name; the name field itself
    // is refreshed only by fillRelationalColumnValues.
    protected void setNameValue(String name) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_NAME, name);
    }

    // @Lob with Hibernate's TextType maps the value to a long-text column type instead of a plain
    // string column. errorDescription, signs, threat, uibLog, esppLog, griibDetails, solution,
    // protocol, closureProtocol and ipAddresses use the same pairing.
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DESCRIPTION)
    public String getDescriptionValue() {
        return description != null ? description.getText() : null;
    }

    // Receives the full description text, which the Lob mapping does not limit to a string column
    // length.
    protected void setDescriptionValue(String description) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_DESCRIPTION, description);
    }

    // Mapped as long text like the description; null when no error description value is present.
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ERRORDESCRIPTION)
    public String getErrorDescriptionValue() {
        return errorDescription != null ? errorDescription.getText() : null;
    }

    protected void setErrorDescriptionValue(String errorDescription) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ERRORDESCRIPTION, errorDescription);
    }
    
    // No @Lob here, unlike the full description, so the short description maps to an ordinary
    // string column.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SHORTDESCRIPTION)
    public String getShortDescriptionValue() {
        return shortDescription != null ? shortDescription.getText() : null;
    }

    protected void setShortDescriptionValue(String shortDescription) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SHORTDESCRIPTION, shortDescription);
    }
    
    // The signs text appears in the detail container list and is mapped as long text.
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SIGNS)
    public String getSignsValue() {
        return signs != null ? signs.getText() : null;
    }

    protected void setSignsValue(String signs) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SIGNS, signs);
    }

    // Reduces the list to the index of its first item. An orgunit list holding an item with index
    // 4 yields 4, while a null field, a null item collection or an empty one all yield -1.
    // toArray()[0] takes whichever item the collection returns first, so with several items the
    // result depends on that collection's ordering.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORGUNIT)
    public int getOrgunitValue() {
        return orgunit != null && orgunit.getListItems() != null && !orgunit.getListItems().isEmpty() ?
                ((UcListItem) orgunit.getListItems().toArray()[0]).getIndex() : -1;
    }

    // Receives the stored index as an int, and -1 is passed on to addRelationalColumnValue
    // unchanged like any other index.
    protected void setOrgunitValue(int orgunit) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ORGUNIT, orgunit);
    }

    // Object links are stored by id: the column holds orgunitObj.getObjectId(), or NULL when no
    // object is linked.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORGUNITOBJ)
    public String getOrgunitObjValue() {
        return orgunitObj != null ? orgunitObj.getObjectId() : null;
    }

    // Receives the linked object's id string from the column, not a loaded object.
    protected void setOrgunitObjValue(String orgunitObj) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ORGUNITOBJ, orgunitObj);
    }

    // The responsible user's text appears in the grid list, whereas the detail list uses the
    // linked object ResponsibleUserObj.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSER)
    public String getResponsibleUserValue() {
        return responsibleUser != null ? responsibleUser.getText() : null;
    }

    protected void setResponsibleUserValue(String responsibleUser) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSER, responsibleUser);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEREMAIL)
    public String getResponsibleUserEmailValue() {
        return responsibleUserEmail != null ? responsibleUserEmail.getText() : null;
    }

    protected void setResponsibleUserEmailValue(String responsibleUserEmail) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEREMAIL, responsibleUserEmail);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSERPHONE)
    public String getResponsibleUserPhoneValue() {
        return responsibleUserPhone != null ? responsibleUserPhone.getText() : null;
    }

    protected void setResponsibleUserPhoneValue(String responsibleUserPhone) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSERPHONE, responsibleUserPhone);
    }

    // Stores the linked user object's id, or null when no object is linked; the text form is kept
    // separately in responsibleUser.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEROBJ)
    public String getResponsibleUserObjValue() {
        return responsibleUserObj != null ? responsibleUserObj.getObjectId() : null;
    }

    protected void setResponsibleUserObjValue(String responsibleUserObj) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEROBJ, responsibleUserObj);
    }

    // Returns the operator text; operator id, email and phone are separate columns with the same
    // null-when-unset rule.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATOR)
    public String getOperatorValue() {
        return operator != null ? operator.getText() : null;
    }

    protected void setOperatorValue(String operator) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATOR, operator);
    }
    
    // The operator id is kept as text, not as an object link, unlike responsibleUserObj.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORID)
    public String getOperatorIdValue() {
        return operatorId != null ? operatorId.getText() : null;
    }

    protected void setOperatorIdValue(String operatorId) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATORID, operatorId);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATOREMAIL)
    public String getOperatorEmailValue() {
        return operatorEmail != null ? operatorEmail.getText() : null;
    }

    protected void setOperatorEmailValue(String operatorEmail) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATOREMAIL, operatorEmail);
    }

    
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORPHONE)
    public String getOperatorPhoneValue() {
        return operatorPhone != null ? operatorPhone.getText() : null;
    }

    protected void setOperatorPhoneValue(String operatorPhone) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATORPHONE, operatorPhone);
    }

    // Follows the first-item rule of getOrgunitValue: FIELD_Type_Incident_Source_UIB_Index (0) or
    // ESPP (1) when set, otherwise -1.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCE)
    public int getSourceValue() {
        return source != null && source.getListItems() != null && !source.getListItems().isEmpty() ?
                ((UcListItem) source.getListItems().toArray()[0]).getIndex() : -1;
    }

    protected void setSourceValue(int source) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOURCE, source);
    }

    // Yields 0, 1 or 2 for the FIELD_Type_Incident_Type_* kinds, or -1 for no selection.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_TYPE)
    public int getTypeValue() {
        return type != null && type.getListItems() != null && !type.getListItems().isEmpty() ?
                ((UcListItem) type.getListItems().toArray()[0]).getIndex() : -1;
    }

    protected void setTypeValue(int type) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_TYPE, type);
    }

    // Reads the priority index back as the first list item, for example the one calculatePriority
    // sets; -1 while the list is empty.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PRIORITY)
    public int getPriorityValue() {
        return priority != null && priority.getListItems() != null && !priority.getListItems().isEmpty() ?
                ((UcListItem) priority.getListItems().toArray()[0]).getIndex() : -1;
    }

    // An index written here reaches the priority list only through addRelationalColumnValue;
    // calculatePriority instead sets the list object through getPriority().setValue.
    protected void setPriorityValue(int priority) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PRIORITY, priority);
    }
    
    // Maps to FIELD_Type_Incident_State_New_Index (0) through Closed (7), or -1 for an empty state
    // list.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATE)
    public int getStateValue() {
        return state != null && state.getListItems() != null && !state.getListItems().isEmpty() ?
                ((UcListItem) state.getListItems().toArray()[0]).getIndex() : -1;
    }

    // The state index is stored as a plain int under Type_Incident_State, one of the names in
    // relationalReferencedValueTypeNames.
    protected void setStateValue(int state) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATE, state);
    }

    // Returns the same id as getParentId: the parent link's object id, or null when parent is
    // unset.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PARENT)
    public String getParentValue() {
        return parent != null ? parent.getObjectId() : null;
    }

    protected void setParentValue(String parent) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PARENT, parent);
    }

    // The iorder link is stored by object id and appears in the detail container list.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IORDER)
    public String getIorderValue() {
        return iorder != null ? iorder.getObjectId() : null;
    }

    protected void setIorderValue(String iorder) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IORDER, iorder);
    }
    
    // Stores the processing order link's object id, kept apart from iorder in its own
    // PROCESSINGORDER column.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROCESSINGORDER)
    public String getProcessingOrderValue() {
        return processingOrder != null ? processingOrder.getObjectId() : null;
    }

    protected void setProcessingOrderValue(String processingOrder) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PROCESSINGORDER, processingOrder);
    }

    // The primitive boolean return makes an unset flag read as false, so the column cannot
    // distinguish an unset value from an explicit false.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EXTERNAL)
    public boolean getExternalValue() {
        return external != null ? external.getValue() : false;
    }

    // The boxed Boolean parameter lets a null through to addRelationalColumnValue unchanged,
    // unlike the primitive boolean setters such as setCreatedInEsppValue.
    protected void setExternalValue(Boolean external) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_EXTERNAL, external);
    }

    // Returns the Date held by the UcValueDateTime, or null when the field is unset; the event
    // time appears in the detail and grid lists.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EVENTTIME)
    public Date getEventtimeValue() {
        return eventtime != null ? eventtime.getValue() : null;
    }

    protected void setEventtimeValue(Date eventtime) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_EVENTTIME, eventtime);
    }
    
    // The registration time is stored under Type_Incident_UibRegisterTime, which getSqlColumnName
    // maps to UIBREGISTERTIME.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBREGISTERTIME)
    public Date getUibRegistertimeValue() {
        return uibRegistertime != null ? uibRegistertime.getValue() : null;
    }

    protected void setUibRegistertimeValue(Date uibRegistertime) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBREGISTERTIME, uibRegistertime);
    }

    // The confirmation time is null until a uibConfirmedTime value exists; the uibConfirmed flag
    // is a separate boolean column.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBCONFIRMEDTIME)
    public Date getUibConfirmedTimeValue() {
        return uibConfirmedTime != null ? uibConfirmedTime.getValue() : null;
    }

    protected void setUibConfirmedTimeValue(Date uibConfirmedTime) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBCONFIRMEDTIME, uibConfirmedTime);
    }

    // The closure time appears in the detail and grid lists. Its criteria range bounds come from
    // getClosuretimeFrom and getClosuretimeTo, not from this column.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURETIME)
    public Date getClosuretimeValue() {
        return closuretime != null ? closuretime.getValue() : null;
    }

    protected void setClosuretimeValue(Date closuretime) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSURETIME, closuretime);
    }

    // Null while no deadline value is present; the deadline time does not appear in any container
    // list of the class annotation.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DEADLINETIME)
    public Date getDeadlinetimeValue() {
        return deadlinetime != null ? deadlinetime.getValue() : null;
    }

    protected void setDeadlinetimeValue(Date deadlinetime) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_DEADLINETIME, deadlinetime);
    }

    // Uses the same first-item rule as the other list getters. calculatePriority reads the impact
    // level through getImpactlevelDoubleValue, not through this getter.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IMPACTLEVEL)
    public int getImpactlevelValue() {
        return impactlevel != null && impactlevel.getListItems() != null && !impactlevel.getListItems().isEmpty() ?
                ((UcListItem) impactlevel.getListItems().toArray()[0]).getIndex() : -1;
    }

    protected void setImpactlevelValue(int impactlevel) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IMPACTLEVEL, impactlevel);
    }

    // Returns the current influence index, or -1. calculatePriority weights this level by 2.5.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CURRENTINFLUENCE)
    public int getCurrentinfluenceValue() {
        return currentinfluence != null && currentinfluence.getListItems() != null && !currentinfluence.getListItems().isEmpty() ?
                ((UcListItem) currentinfluence.getListItems().toArray()[0]).getIndex() : -1;
    }

    protected void setCurrentinfluenceValue(int currentinfluence) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CURRENTINFLUENCE, currentinfluence);
    }

    // The initiator is stored as text; the criteria filter uses getInitiatorList, which the helper
    // provides.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INITIATOR)
    public String getInitiatorValue() {
        return initiator != null ? initiator.getText() : null;
    }

    protected void setInitiatorValue(String initiator) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_INITIATOR, initiator);
    }
    
    // Reads false when unset, like the other primitive boolean getters.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SENDTOESPP)
    public boolean getSendToESPPValue() {
        return sendToESPP != null ? sendToESPP.getValue() : false;
    }

    protected void setSendToESPPValue(Boolean sendToESPP) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SENDTOESPP, sendToESPP);
    }

    // Returns the expected influence index, or -1. calculatePriority weights it by 2.5, the same
    // as the current influence.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EXPECTEDINFLUENCE)
    public int getExpectedinfluenceValue() {
        return expectedinfluence != null && expectedinfluence.getListItems() != null && !expectedinfluence.getListItems().isEmpty() ?
                ((UcListItem) expectedinfluence.getListItems().toArray()[0]).getIndex() : -1;
    }

    protected void setExpectedinfluenceValue(int expectedinfluence) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_EXPECTEDINFLUENCE, expectedinfluence);
    }

    // The category index is 0 to 7 by the FIELD_Type_Incident_Category_* constants, or -1.
    // getCategoryShortDesignation turns that index into a short label.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CATEGORY)
    public int getCategoryValue() {
        return category != null && category.getListItems() != null && !category.getListItems().isEmpty() ?
                ((UcListItem) category.getListItems().toArray()[0]).getIndex() : -1;
    }

    protected void setCategoryValue(int category) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CATEGORY, category);
    }
    
    // Stored as text, unlike the influence list next to it, so no index constant applies here.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORIGINALINFLUENCE)
    public String getOriginalInfluenceValue() {
        return originalInfluence != null ? originalInfluence.getText() : null;
    }

    protected void setOriginalInfluenceValue(String originalInfluence) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ORIGINALINFLUENCE, originalInfluence);
    }

    // The influence index appears in both the grid and criteria lists, and -1 when the list is
    // empty.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INFLUENCE)
    public int getInfluenceValue() {
        return influence != null && influence.getListItems() != null && !influence.getListItems().isEmpty() ?
                ((UcListItem) influence.getListItems().toArray()[0]).getIndex() : -1;
    }

    protected void setInfluenceValue(int influence) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_INFLUENCE, influence);
    }

    // The threat text is mapped as long text; null when unset.
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_THREAT)
    public String getThreatValue() {
        return threat != null ? threat.getText() : null;
    }

    protected void setThreatValue(String threat) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_THREAT, threat);
    }

    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBLOG)
    public String getUibLogValue() {
        return uibLog != null ? uibLog.getText() : null;
    }

    protected void setUibLogValue(String uibLog) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBLOG, uibLog);
    }

    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ESPPLOG)
    public String getEsppLogValue() {
        return esppLog != null ? esppLog.getText() : null;
    }

    protected void setEsppLogValue(String esppLog) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ESPPLOG, esppLog);
    }

    // Returns the responsible area text, or null when unset.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEAREA)
    public String getResponsibleAreaValue() {
        return responsibleArea != null ? responsibleArea.getText() : null;
    }

    protected void setResponsibleAreaValue(String responsibleArea) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RESPONSIBLEAREA, responsibleArea);
    }
    
	// The GRIIB value is plain text without a Lob mapping, whereas griibDetails below is long
	// text.
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIB)
	public String getGriibValue() {
        return griib != null ? griib.getText() : null;
    }

    protected void setGriibValue(String griib) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIB, griib);
    }

    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBDETAILS)
    public String getGriibDetailsValue() {
        return griibDetails != null ? griibDetails.getText() : null;
    }

    protected void setGriibDetailsValue(String griibDetails) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIBDETAILS, griibDetails);
    }

    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOLUTION)
    public String getSolutionValue() {
        return solution != null ? solution.getText() : null;
    }

    protected void setSolutionValue(String solution) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOLUTION, solution);
    }

    // Holds free closure-code text that can be compared against the
    // FIELD_Type_Incident_ClosureCode_* strings.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURECODE)
    public String getClosureCodeValue() {
        return closureCode != null ? closureCode.getText() : null;
    }

    protected void setClosureCodeValue(String closureCode) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSURECODE, closureCode);
    }
    
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROTOCOL)
    public String getProtocolValue() {
        return protocol != null ? protocol.getText() : null;
    }

    protected void setProtocolValue(String protocol) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PROTOCOL, protocol);
    }
    
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSUREPROTOCOL)
    public String getClosureProtocolValue() {
        return closureProtocol != null ? closureProtocol.getText() : null;
    }

    protected void setClosureProtocolValue(String closureProtocol) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSUREPROTOCOL, closureProtocol);
    }

	// The closure comment has no Lob mapping, unlike closureProtocol, so it maps to an ordinary
	// string column.
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURECOMMENT)
	public String getClosureCommentValue() {
        return closureComment != null ? closureComment.getText() : null;
    }

    protected void setClosureCommentValue(String closureComment) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSURECOMMENT, closureComment);
    }
	
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_AVOIDREPEATEDHINT)
    public String getAvoidRepeatedHintValue() {
        return avoidRepeatedHint != null ? avoidRepeatedHint.getText() : null;
    }

    protected void setAvoidRepeatedHintValue(String avoidRepeatedHint) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_AVOIDREPEATEDHINT, avoidRepeatedHint);
    }
    
    // Reads 0 when unset, which cannot be told apart from a counted zero.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_WORKRESUMEAMOUNT)
    public int getWorkResumeAmountValue() {
        return workResumeAmount != null ? workResumeAmount.getValue() : 0;
    }

    // Receives the resume count as an int under Type_Incident_WorkResumeAmount.
    protected void setWorkResumeAmountValue(int workResumeAmount) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_WORKRESUMEAMOUNT, workResumeAmount);
    }
    
    // Reads false when the createdInEspp value is absent.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CREATEDINESPP)
    public boolean getCreatedInEsppValue() {
        return createdInEspp != null ? createdInEspp.getValue() : false;
    }

    // A primitive boolean parameter, so this setter cannot receive null, unlike setExternalValue.
    protected void setCreatedInEsppValue(boolean createdInEspp) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CREATEDINESPP, createdInEspp);
    }
    
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CHANGED4UIBM)
    public boolean getChanged4UIBmValue() {
        return changed4UIBm != null ? changed4UIBm.getValue() : false;
    }

    protected void setChanged4UIBmValue(boolean changed4UIBm) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CHANGED4UIBM, changed4UIBm);
    }
    
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORACTIONPERFORMED)
    public boolean getOperatorActionPerformedValue() {
        return operatorActionPerformed != null ? operatorActionPerformed.getValue() : false;
    }

    protected void setOperatorActionPerformedValue(boolean operatorActionPerformed) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATORACTIONPERFORMED, operatorActionPerformed);
    }
    
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DELAYNOTIFIED)
    public boolean getDelayNotifiedValue() {
        return delayNotified != null ? delayNotified.getValue() : false;
    }

    protected void setDelayNotifiedValue(boolean delayNotified) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_DELAYNOTIFIED, delayNotified);
    }

    // The confirmation flag; its time is in getUibConfirmedTimeValue.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBCONFIRMED)
    public boolean getUibConfirmedValue() {
        return uibConfirmed != null ? uibConfirmed.getValue() : false;
    }

    protected void setUibConfirmedValue(boolean uibConfirmed) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBCONFIRMED, uibConfirmed);
    }

    // The connect flag pairs with statusRqConnect below, which holds the current approval status
    // as text.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQCONNECTSPD)
    public boolean getRqConnectSPDValue() {
        return rqConnectSPD != null ? rqConnectSPD.getValue() : false;
    }

    protected void setRqConnectSPDValue(boolean rqConnectSPD) {
		addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RQCONNECTSPD, rqConnectSPD);
    }

	// Returns the status text, or null when unset.
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATUSRQCONNECT)
	public String getStatusRqConnectValue() {
        return statusRqConnect != null ? statusRqConnect.getText() : null;
    }

    protected void setStatusRqConnectValue(String statusRqConnect) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATUSRQCONNECT, statusRqConnect);
    }

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQDISCONNECTSPD)
	public boolean getRqDisconnectSPDValue() {
        return rqDisconnectSPD != null ? rqDisconnectSPD.getValue() : false;
    }

    protected void setRqDisconnectSPDValue(boolean rqDisconnectSPD) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RQDISCONNECTSPD, rqDisconnectSPD);
    }

    // The unapproved-disconnect flag is kept apart from rqDisconnectSPD, matching the separate
    // FIELD_Type_Incident_RqConfirmRequired_UnapprovedDisconnect value 3.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UNAPPROVEDDISCONNECT)
    public boolean getUnapprovedDisconnectValue() {
        return unapprovedDisconnect != null ? unapprovedDisconnect.getValue() : false;
    }

    protected void setUnapprovedDisconnectValue(boolean unapprovedDisconnect) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UNAPPROVEDDISCONNECT, unapprovedDisconnect);
    }

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATUSRQDISCONNECT)
	public String getStatusRqDisconnectValue() {
        return statusRqDisconnect != null ? statusRqDisconnect.getText() : null;
    }

    protected void setStatusRqDisconnectValue(String statusRqDisconnect) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATUSRQDISCONNECT, statusRqDisconnect);
    }

    // Reads 0 when unset. Set values are Connect (1), Disconnect (2) or UnapprovedDisconnect (3)
    // from the FIELD_Type_Incident_RqConfirmRequired_* constants.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQCONFIRMREQUIRED)
    public int getRqConfirmRequiredValue() {
        return rqConfirmRequired != null ? rqConfirmRequired.getValue() : 0;
    }

    protected void setRqConfirmRequiredValue(int rqConfirmRequired) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RQCONFIRMREQUIRED, rqConfirmRequired);
    }

    // Returns the task start time, or null when it is not set.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_TASKSTARTDATETIME)
    public Date getTaskStartDateTimeValue() {
        return taskStartDateTime != null ? taskStartDateTime.getValue() : null;
    }

    protected void setTaskStartDateTimeValue(Date taskStartDateTime) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_TASKSTARTDATETIME, taskStartDateTime);
    }

	// The single IP address appears in the grid and criteria lists, while ipAddresses below is a
	// separate long-text column.
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IPADDRESS)
	public String getIpAddressValue() {
        return ipAddress != null ? ipAddress.getText() : null;
    }

    protected void setIpAddressValue(String ipAddress) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IPADDRESS, ipAddress);
    }

    // Mapped as long text, so the whole address list fits in one column.
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IPADDRESSES)
    public String getIpAddressesValue() {
        return ipAddresses != null ? ipAddresses.getText() : null;
    }

    protected void setIpAddressesValue(String ipAddresses) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IPADDRESSES, ipAddresses);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PCNAME)
    public String getPcNameValue() {
        return pcName != null ? pcName.getText() : null;
    }

    protected void setPcNameValue(String pcName) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PCNAME, pcName);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OSVERSION)
    public String getOsVersionValue() {
        return osVersion != null ? osVersion.getText() : null;
    }

    protected void setOsVersionValue(String osVersion) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OSVERSION, osVersion);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_POKAVINSTALLED)
    public String getPoKAVInstalledValue() {
        return poKAVInstalled != null ? poKAVInstalled.getText() : null;
    }

    protected void setPoKAVInstalledValue(String poKAVInstalled) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_POKAVINSTALLED, poKAVInstalled);
    }

    // Reads false when unset; the matching setter takes a boxed Boolean.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOZAGENTINSTALLED)
    public boolean getSozAgentInstalledValue() {
        return sozAgentInstalled != null ? sozAgentInstalled.getValue() : false;
    }

    // The boxed parameter lets null through to addRelationalColumnValue.
    protected void setSozAgentInstalledValue(Boolean sozAgentInstalled) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOZAGENTINSTALLED, sozAgentInstalled);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ANTIVIRUSUPDATEDATE)
    public Date getAntivirusUpdateDateValue() {
        return antivirusUpdateDate != null ? antivirusUpdateDate.getValue() : null;
    }

    protected void setAntivirusUpdateDateValue(Date antivirusUpdateDate) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ANTIVIRUSUPDATEDATE, antivirusUpdateDate);
    }
    
    // Reads false when unset; this property's column constant is the only public one.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROCESSINGVIOLATION)
    public boolean getProcessingViolationValue() {
        return processingViolation != null ? processingViolation.getValue() : false;
    }

    protected void setProcessingViolationValue(boolean processingViolation) {
    	addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATION, processingViolation);
    }

    // Reads 0 when unset, so an unset start hour is indistinguishable from hour 0.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR)
    public int getGriibStartWorkingHourValue() {
        return griibStartWorkingHour != null ? griibStartWorkingHour.getValue() : 0;
    }

    protected void setGriibStartWorkingHourValue(int griibStartWorkingHour) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR, griibStartWorkingHour);
    }

    // Reads 0 when unset, the same rule as the start hour.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBENDWORKINGHOUR)
    public int getGriibEndWorkingHourValue() {
        return griibEndWorkingHour != null ? griibEndWorkingHour.getValue() : 0;
    }

    protected void setGriibEndWorkingHourValue(int griibEndWorkingHour) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIBENDWORKINGHOUR, griibEndWorkingHour);
    }

    // Returns a plain stored id instead of reading a UcValue, so it changes only through
    // setWorkgroupArrayId, replaceRelationalColumnValue or refreshGridIrrelevantIds.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_WORKGROUP)
    public String getWorkgroupArrayId() {
        return workgroupArrayId;
    }

    // Stores the id directly without calling addRelationalColumnValue, so the workgroup
    // UcValueArray is not looked up or changed by this call.
    protected void setWorkgroupArrayId(String workgroupArrayId) {
        this.workgroupArrayId = workgroupArrayId;
    }

	// Returns the source host text, or null when unset. The criteria list filters on
	// SourceHostInfoList, not on this value.
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCEHOST)
	public String getSourceHostValue() {
		return sourceHost != null ? sourceHost.getText() : null;
    }

    protected void setSourceHostValue(String sourceHost) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOURCEHOST, sourceHost);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCEHOSTINFO)
    public String getSourceHostInfoValue() {
        return sourceHostInfo != null ? sourceHostInfo.getText() : null;
    }

    protected void setSourceHostInfoValue(String sourceHostInfo) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFO, sourceHostInfo);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULENUMBER)
    public String getRuleNumberValue() {
        return ruleNumber != null ? ruleNumber.getText() : null;
    }

    protected void setRuleNumberValue(String ruleNumber) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RULENUMBER, ruleNumber);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULENAME)
    public String getRuleNameValue() {
        return ruleName != null ? ruleName.getText() : null;
    }

    protected void setRuleNameValue(String ruleName) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RULENAME, ruleName);
    }

    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULEDESCRIPTION)
    public String getRuleDescriptionValue() {
        return ruleDescription != null ? ruleDescription.getText() : null;
    }

    protected void setRuleDescriptionValue(String ruleDescription) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RULEDESCRIPTION, ruleDescription);
    }

    // Returns the state check time, or null when it is unset.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATECHECKDATETIME)
    public Date getStateCheckDateTimeValue() {
        return stateCheckDateTime != null ? stateCheckDateTime.getValue() : null;
    }

    protected void setStateCheckDateTimeValue(Date stateCheckDateTime) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATECHECKDATETIME, stateCheckDateTime);
    }

    // Reads false when unset; the setter below takes a boxed Boolean.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_REPEATED)
    public boolean getRepeatedValue() {
        return repeated != null ? repeated.getValue() : false;
    }

    // The boxed parameter lets null reach addRelationalColumnValue unchanged.
    protected void setRepeatedValue(Boolean repeated) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_REPEATED, repeated);
    }

    // The raw byte array is mapped with Hibernate's BinaryType. The same array reference is
    // returned and stored without copying, so changing its contents after a get changes the
    // entity's value.
    @Type(type = "org.hibernate.type.BinaryType")
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_FILESDESCRIPTOR)
	public byte[] getFilesDescriptorValue() {
		return filesDescriptor;
	}

	// Assigns the field directly, bypassing addRelationalColumnValue; getFilesDescriptor reads the
	// parsed list from the helper instead.
	protected void setFilesDescriptorValue(byte[] filesDescriptor) {
		this.filesDescriptor = filesDescriptor;
	}

    // Reads false when unset.
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_FILESPROCESSED)
    public boolean getFilesProcessedValue() {
        return filesProcessed != null ? filesProcessed.getValue() : false;
    }

    protected void setFilesProcessedValue(boolean filesProcessed) {
        addRelationalColumnValue(VALUETYPE_NAME_INCIDENT_FILESPROCESSED, filesProcessed);
    }
    
//////////// get методы

    @Transient
	public UcValueText getInumber() {
		// The typed getters from here on are @Transient, so the JPA mapping ignores them and works
		// only through the *Value properties. Each returns the UcValue assigned by
		// fillRelationalColumnValues, or null before that method has run or when no value of that
		// type exists.
		return inumber;
	}
    
    @Transient
    public UcValueText getUibNumber() {
        return uibNumber;
    }

    @Transient
    public UcValueText getEsppNumber() {
        return esppNumber;
    }
    
	@Transient
	public UcValueText getName() {
		return name;
	}

	@Transient
	public UcValueText getShortDescription() {
		return shortDescription;
	}

	@Transient
	public UcValueText getDescription() {
		return description;
	}

	@Transient
	public UcValueText getErrorDescription() {
		return errorDescription;
	}
	
	@Transient
	public UcValueText getSigns() {
		return signs;
	}

	// Returns the list object itself; getOrgunitValue is the index view of the same field.
	@Transient
	public UcValueList getOrgunit() {
		return orgunit;
	}

	@Transient
	public UcValueObject getOrgunitObj() {
		return orgunitObj;
	}

	@Transient
	public UcValueText getResponsibleUser() {
		return responsibleUser;
	}

	@Transient
	public UcValueText getResponsibleUserEmail() {
		return responsibleUserEmail;
	}

	@Transient
	public UcValueText getResponsibleUserPhone() {
		return responsibleUserPhone;
	}	
	
	@Transient
	public UcValueObject getResponsibleUserObj() {
		return responsibleUserObj;
	}

	@Transient
	public UcValueText getOperator() {
		return operator;
	}

	@Transient
	public UcValueText getOperatorId() {
		return operatorId;
	}
	
	@Transient
	public UcValueText getOperatorEmail() {
		return operatorEmail;
	}

	@Transient
	public UcValueText getOperatorPhone() {
		return operatorPhone;
	}

	// Returns the type list; getTypeValue reduces it to an index.
	@Transient
	public UcValueList getType() {
		return type;
	}

	@Transient
	public UcValueList getSource() {
		return source;
	}	
	
	@Transient
	public UcValueList getPriority() {
		return priority;
	}

	@Transient
	public UcValueList getState() {
		return state;
	}

	@Transient
	public UcValueObject getParent() {
		return parent;
	}

	@Transient
	public UcValueObject getIorder() {
		return iorder;
	}
	
	@Transient
	public UcValueObject getProcessingOrder() {
		return processingOrder;
	}

	@Transient
	public UcValueBoolean getExternal() {
		return external;
	}

	@Transient
	public UcValueDateTime getEventtime() {
		return eventtime;
	}
	
	@Transient
	public UcValueDateTime getUibRegistertime() {
		return uibRegistertime;
	}	

	@Transient
	public UcValueDateTime getUibConfirmedTime() {
		return uibConfirmedTime;
	}

	@Transient
	public UcValueDateTime getClosuretime() {
		return closuretime;
	}

	@Transient
	public UcValueDateTime getDeadlinetime() {
		return deadlinetime;
	}

	@Transient
	public UcValueList getImpactlevel() {
		return impactlevel;
	}

	@Transient
	public UcValueList getCategory() {
		return category;
	}	

	@Transient
	public UcValueList getInfluence() {
		return influence;
	}

	@Transient
	public UcValueText getOriginalInfluence() {
		return originalInfluence;
	}
	
	@Transient
	public UcValueText getThreat() {
		return threat;
	}

	@Transient
	public UcValueText getUibLog() {
		return uibLog;
	}

	@Transient
	public UcValueText getEsppLog() {
		return esppLog;
	}

	@Transient
	public UcValueText getResponsibleArea() {
		return responsibleArea;
	}

	@Transient
	public UcValueText getGriib() {
		return griib;
	}

	@Transient
	public UcValueText getGriibDetails() {
		return griibDetails;
	}
	
    @Transient
    public UcValueText getSolution() {
    	return solution;
    }
    
    @Transient
    public UcValueText getClosureCode() {
    	return closureCode;
    }
    
    @Transient
    public UcValueText getProtocol() {
    	return protocol;
    }
    
    @Transient
    public UcValueText getClosureProtocol() {
    	return closureProtocol;
    }
    
    @Transient
	public UcValueText getClosureComment() {
		return closureComment;
	}	
    
    @Transient
	public UcValueText getAvoidRepeatedHint() {
		return avoidRepeatedHint;
	}		
    
    @Transient
	public UcValueInteger getWorkResumeAmount() {
		return workResumeAmount;
	}
    
    @Transient
	public UcValueBoolean getCreatedInEspp() {
		return createdInEspp;
	}
    
    @Transient
	public UcValueBoolean getChanged4UIBm() {
		return changed4UIBm;
	}	    
    
    @Transient
	public UcValueBoolean getOperatorActionPerformed() {
		return operatorActionPerformed;
	}	
    
    @Transient
	public UcValueBoolean getDelayNotified() {
		return delayNotified;
	}
    
    @Transient
	public UcValueBoolean getUibConfirmed() {
		return uibConfirmed;
	}

	// Returns the array object; the id mapped to WORKGROUP lives separately in workgroupArrayId.
	@Transient
	public UcValueArray getWorkgroup() {
		return workgroup;
	}
	
	@Transient
	public UcValueText getInitiator() {
		return initiator;
	}		
	
	@Transient
	public UcValueBoolean getSendToESPP() {
		return sendToESPP;
	}	
	
	@Transient
	public UcValueText getIpAddress() {
		return ipAddress;
	}

	@Transient
	public UcValueText getIpAddresses() {
		return ipAddresses;
	}

    @Transient
    public UcValueText getPcName() {
        return pcName;
    }

    @Transient
    public UcValueText getOsVersion() {
        return osVersion;
    }

    @Transient
    public UcValueText getPoKAVInstalled() {
        return poKAVInstalled;
    }

    @Transient
    public UcValueBoolean getSozAgentInstalled() {
        return sozAgentInstalled;
    }

    @Transient
    public UcValueDateTime getAntivirusUpdateDate() {
        return antivirusUpdateDate;
    }

    @Transient
    public UcValueDateTime getStateCheckDateTime() {
        return stateCheckDateTime;
    }

    @Transient
    public UcValueBoolean getRepeated() {
        return repeated;
    }

    @Transient
    public UcValueBoolean getFilesProcessed() {
        return filesProcessed;
    }

    // From here the getters mix two kinds. Some return stored fields; others delegate to
    // UibIncidentHelperFields, which getHelperFields creates on first use, and those values are
    // not backed by any column of this entity.
    @Transient
    public UcValueText getGriibText() {
        return getHelperFields().getGriibText();
    }

    // The criteria list names Type_Incident_Eventtimefrom and Type_Incident_Eventtimeto. These
    // range bounds come from the helper, not from the EVENTTIME column.
    @Transient
    public UcValueDateTime getEventtimeFrom() {
        return getHelperFields().getEventtimeFrom();
    }

    @Transient
    public UcValueDateTime getEventtimeTo() {
        return getHelperFields().getEventtimeTo();
    }

    @Transient
    public UcValueDateTime getEventtimeFrom2() {
        return getHelperFields().getEventtimeFrom2();
    }

    @Transient
    public UcValueDateTime getEventtimeTo2() {
        return getHelperFields().getEventtimeTo2();
    }

    // The closure time range bounds are helper values, matching Type_Incident_Closuretimefrom and
    // Type_Incident_Closuretimeto in the criteria list.
    @Transient
    public UcValueDateTime getClosuretimeFrom() {
        return getHelperFields().getClosuretimeFrom();
    }

    @Transient
    public UcValueDateTime getClosuretimeTo() {
        return getHelperFields().getClosuretimeTo();
    }

    // Computed or held by the helper; no column stores it.
    @Transient
    public UcValueBoolean getIsDelayed() {
        return getHelperFields().getIsDelayed();
    }

    // Helper value; the criteria list refers to it as Type_Incident_FakeIncident.
    @Transient
    public UcValueBoolean getIsFakeIncident() {
        return getHelperFields().getIsFakeIncident();
    }

    @Transient
    public UcValueList getIncidentActions() {
        return getHelperFields().getIncidentActions();
    }

    // Helper-held list for the Type_Incident_RegistrationType criterion.
    @Transient
    public UcValueList getRegistrationType() {
        return getHelperFields().getRegistrationType();
    }

    // Returns the helper's list, which initClosureCodeList fills from plain strings.
    @Transient
    public UcValueList getClosureCodeList() {
        return getHelperFields().getClosureCodeList();
    }

    // @Transient has no mapping effect on a void method with a parameter. The call passes the
    // closure code strings to the helper, and getClosureCodeList then exposes them.
    @Transient
    public void initClosureCodeList(List<String> closureCodes) {
        getHelperFields().initClosureCodeList(closureCodes);
    }

    // The initiator list is helper-held; the criteria list names Type_Incident_InitiatorList,
    // while the stored initiator text is in getInitiator.
    @Transient
    public UcValueList getInitiatorList() {
        return getHelperFields().getInitiatorList();
    }

    @Transient
    public void initInitiatorList(List<String> initiators) {
        getHelperFields().initInitiatorList(initiators);
    }

    @Transient
    public UcValueList getResponsibleList() {
        return getHelperFields().getResponsibleList();
    }

    @Transient
    public void initResponsibleList(List<String> responsibleUsers) {
        getHelperFields().initResponsibleList(responsibleUsers);
    }

    @Transient
    public UcValueList getStepResponsibleList() {
        return getHelperFields().getStepResponsibleList();
    }

    @Transient
    public void initStepResponsibleList(List<String> stepResponsibleUsers) {
        getHelperFields().initStepResponsibleList(stepResponsibleUsers);
    }

    // Helper list for the Type_Incident_SourceHostInfoList criterion, filled by
    // initSourceHostInfoList.
    @Transient
    public UcValueList getSourceHostInfoList() {
        return getHelperFields().getSourceHostInfoList();
    }

    @Transient
    public void initSourceHostInfoList(List<String> sourceHostInfos) {
        getHelperFields().initSourceHostInfoList(sourceHostInfos);
    }

    // Helper list for the Type_Incident_RuleNameList criterion, filled by initRuleNameList.
    @Transient
    public UcValueList getRuleNameList() {
        return getHelperFields().getRuleNameList();
    }

    @Transient
    public void initRuleNameList(List<String> ruleNames) {
        getHelperFields().initRuleNameList(ruleNames);
    }

    @Transient
    public UcValueBoolean getIsOperatorDelayed() {
        return getHelperFields().getIsOperatorDelayed();
    }

	@Transient
	public UcValueBoolean getIsTask() {
		return getHelperFields().getIsTask();
	}

	@Transient
	public UcValueList getTaskType() {
		return getHelperFields().getTaskType();
	}

    // Unlike its neighbours, this getter returns a stored field backed by the TASKSTARTDATETIME
    // column.
    @Transient
    public UcValueDateTime getTaskStartDateTime() {
        return taskStartDateTime;
    }

	@Transient
	public UcValueBoolean getGriibUser() {
		return getHelperFields().getGriibUser();
	}

	@Transient
	public UcValueBoolean getWorkResumed() {
		return getHelperFields().getWorkResumed();
	}

	@Transient
	public UcValueList getResourceAgreed() {
		return getHelperFields().getResourceAgreed();
	}

	@Transient
	public UcValueBoolean getRqConnectSPD() {
		return rqConnectSPD;
	}

	@Transient
	public UcValueText getStatusRqConnect() {
		return statusRqConnect;
	}

	@Transient
	public UcValueBoolean getRqDisconnectSPD() {
		return rqDisconnectSPD;
	}

    @Transient
    public UcValueBoolean getUnapprovedDisconnect() {
        return unapprovedDisconnect;
    }

    @Transient
	public UcValueText getStatusRqDisconnect() {
		return statusRqDisconnect;
	}

    @Transient
    public UcValueInteger getRqConfirmRequired() {
        return rqConfirmRequired;
    }

    @Transient
    public UcValueBoolean getProcessingViolation() {
        return processingViolation;
    }

    @Transient
    public UcValueInteger getGriibStartWorkingHour() {
        return griibStartWorkingHour;
    }

    @Transient
    public UcValueInteger getGriibEndWorkingHour() {
        return griibEndWorkingHour;
    }

	// Distinct from getFilesDescriptorValue. This returns the helper's List<FileDescriptor> and
	// may throw UCatalogException, while the raw bytes stay in filesDescriptor.
	@Transient
	public List<FileDescriptor> getFilesDescriptor() throws UCatalogException {
		return getHelperFields().getFilesDescriptor();
	}

	// Delegates to the helper and may throw UCatalogException; it changes neither filesDescriptor
	// nor any field of this class.
	public void refreshFilesDescriptor() throws UCatalogException {
		getHelperFields().refreshFilesDescriptor();
	}

	// Converts the selected impact level into its weight: index 2 gives 0.75 and index 3 gives
	// 1.0.
	@Transient
	public Double getImpactlevelDoubleValue() {
		// getImpactlevel() must be non-null here, because isEmpty is called on it directly. The
		// index of the single list item picks the weight from impactLevelDoubleValues.
		if (!getImpactlevel().isEmpty()) {
			return UibIncident.impactLevelDoubleValues.get(getImpactlevel().getSingleListItem().getIndex());
		}
		// An empty list yields -1.0, which is a real number in calculatePriority and lowers the
		// weighted sum.
		return -1.0d;
	}

	// Same conversion for the current influence: index 1 gives 0.5, and an empty list gives -1.0.
	@Transient
	public Double getCurrentinfluenceDoubleValue() {
		if (!getCurrentinfluence().isEmpty()) {
			return UibIncident.impactLevelDoubleValues.get(getCurrentinfluence().getSingleListItem().getIndex());
		}
		return -1.0d;
	}

	// Same conversion for the expected influence: index 0 gives 0.25, and an empty list gives
	// -1.0.
	@Transient
	public Double getExpectedinfluenceDoubleValue() {
		if (!getExpectedinfluence().isEmpty()) {
			return UibIncident.impactLevelDoubleValues.get(getExpectedinfluence().getSingleListItem().getIndex());
		}
		return -1.0d;
	}

	// Returned as stored; the two *DoubleValue getters above call this getter and the next one.
	@Transient
	public UcValueList getCurrentinfluence() {
		return currentinfluence;
	}

	@Transient
	public UcValueList getExpectedinfluence() {
		return expectedinfluence;
	}

	@Transient
	public UcValueText getSourceHost() {
		return sourceHost;
	}

	@Transient
	public UcValueText getSourceHostInfo() {
		return sourceHostInfo;
	}

	@Transient
	public UcValueText getRuleNumber() {
		return ruleNumber;
	}

	@Transient
	public UcValueText getRuleName() {
		return ruleName;
	}

	@Transient
	public UcValueText getRuleDescription() {
		return ruleDescription;
	}

    @Transient
    public UcValueList getObjectRoadsOperatorList() {
        return getHelperFields().getObjectRoadsOperatorList();
    }

    @Transient
    public UcValueList getOrgunitList() {
        return getHelperFields().getOrgunitList();
    }


    @Transient
    public UcValueInteger getDeadlineConfirmState() {
        return getHelperFields().getDeadlineConfirmState();
    }

    @Transient
    public UcValueInteger getAmount() {
        return getHelperFields().getAmount();
    }

	// The name differs from the helper method it calls, getFile.
	@Transient
	public UcValueFile getFirstFile() {
		return getHelperFields().getFile();
	}

	// File values exist only in the helper; loading them may throw UCatalogException.
	@Transient
	public List<UcValueFile> getFileValues() throws UCatalogException {
		return getHelperFields().getFileValues();
	}

	// The new UcValueFile is created and held by the helper, which returns it; creation may throw
	// UCatalogException.
	public UcValueFile addFileValue() throws UCatalogException {
		return getHelperFields().addFileValue();
	}

	// Removes one file value from the helper's collection; nothing in this class changes.
	public void deleteFileValue(UcValueFile valueFile) {
		getHelperFields().deleteFileValue(valueFile);
	}

	// Clears every file value held by the helper.
	public void deleteFileValues() {
		getHelperFields().deleteFileValues();
	}

	// The statistics settings (parameter, value, visibility, select mode, type and criteria) are
	// all helper-held and have no columns on this entity.
	@Transient
	public UcValueText getStatsParameter() {
		return getHelperFields().getStatsParameter();
	}

	@Transient
	public UcValueText getStatsValue() {
		return getHelperFields().getStatsValue();
	}

	@Transient
	public UcValueBoolean getStatsVisible() {
		return getHelperFields().getStatsVisible();
	}

	@Transient
	public UcValueInteger getStatsSelectMode() {
		return getHelperFields().getStatsSelectMode();
	}

	@Transient
	public UcValueText getStatsType() {
		return getHelperFields().getStatsType();
	}

	@Transient
	public UcValueText getStatsCriteria() {
		return getHelperFields().getStatsCriteria();
	}

    @Transient
    public UcValueText getVirusName() {
        return getHelperFields().getVirusName();
    }

	// The auto-created, manually-created and time-based-search flags below are helper values, not
	// stored columns.
	@Transient
	public UcValueBoolean getIsAutoCreated() {
		return getHelperFields().getIsAutoCreated();
	}

	@Transient
	public UcValueBoolean getIsManuallyCreated() {
		return getHelperFields().getIsManuallyCreated();
	}

	@Transient
	public UcValueBoolean getIsTimeBasedSearch() {
		return getHelperFields().getIsTimeBasedSearch();
	}

    @Transient
    public UcValueBoolean getIsInfluenceChanged() {
        return getHelperFields().getIsInfluenceChanged();
    }

	@Transient
	public UcValueBoolean getShowAverageProcessingTime() {
		return getHelperFields().getShowAverageProcessingTime();
	}

    // The confirm-disconnect, confirm-connect and confirm-closure action texts come from the
    // helper.
    @Transient
    public UcValueText getConfirmDisconnectActions() {
        return getHelperFields().getConfirmDisconnectActions();
    }

	@Transient
	public UcValueText getConfirmConnectActions() {
		return getHelperFields().getConfirmConnectActions();
	}

	@Transient
	public UcValueText getConfirmClosureActions() {
		return getHelperFields().getConfirmClosureActions();
	}

    @Transient
    public UcValueText getProcessingViolationReason() {
        return getHelperFields().getProcessingViolationReason();
    }

	@Transient
	public UcValueText getNotificationJournal() {
		return getHelperFields().getNotificationJournal();
	}

	// Adds no logic of its own. The @PrePersist annotation makes the JPA provider invoke the
	// inherited prePersist before the row is inserted.
	@PrePersist
	@Override
	public void prePersist() {
		super.prePersist();
	}

	// @PostLoad runs this after the entity is loaded. Base post-load runs first, then the
	// container type is reset, so a successfully loaded instance starts from "all" whatever type
	// was set before.
	@PostLoad
	@Override
	public void postLoad() throws UCatalogException {
		super.postLoad();
		// by default all properties are included in the xml data container
		this.setDataContainerType("all");
	}

	// Copies each relational UcValue into its typed field by value type name, after
	// super.fillRelationalColumnValues runs. Each cast assumes the stored value has the field's
	// declared subtype. If one does not, the ClassCastException stops the sequence: fields already
	// assigned keep their new values, later ones keep their old values, and the object goes to
	// BusinessDataHandler.postLoadUcObject instead.
	@Override
	public void fillRelationalColumnValues() {
		try {
			super.fillRelationalColumnValues();
			// If getRelationalColumnValue returns null for a type, the cast yields null, and the
			// matching *Value getter then reports NULL, -1, 0 or false.
			this.inumber = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_INUMBER);
			this.uibNumber = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBNUMBER);
			this.esppNumber = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ESPPNUMBER);
			this.name = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_NAME);
			this.shortDescription = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SHORTDESCRIPTION);
			this.description = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_DESCRIPTION);
			this.errorDescription = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ERRORDESCRIPTION);
			this.signs = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SIGNS);
			// A list value must arrive as a UcValueList. The int getters read only its first item.
			this.orgunit = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ORGUNIT);
			this.responsibleUser = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSER);
			this.responsibleUserEmail = (UcValueText) getRelationalColumnValue(
					VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEREMAIL);
			this.responsibleUserPhone = (UcValueText) getRelationalColumnValue(
					VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSERPHONE);
			this.operator = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATOR);
			this.operatorId = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATORID);
			this.operatorEmail = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATOREMAIL);
			this.operatorPhone = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OPERATORPHONE);
			this.orgunitObj = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ORGUNITOBJ);
			this.responsibleUserObj = (UcValueObject) getRelationalColumnValue(
					VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEROBJ);
			// type, source, priority and state are list values, and all four are named in
			// relationalReferencedValueTypeNames.
			this.type = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_TYPE);
			this.source = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOURCE);
			this.priority = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PRIORITY);
			this.state = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATE);
			this.parent = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PARENT);
			this.iorder = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IORDER);
			this.processingOrder = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PROCESSINGORDER);
			this.external = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_EXTERNAL);
			this.eventtime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_EVENTTIME);
			this.uibRegistertime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBREGISTERTIME);
			this.closuretime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSURETIME);
			this.deadlinetime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_DEADLINETIME);
			this.impactlevel = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IMPACTLEVEL);
			this.currentinfluence = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CURRENTINFLUENCE);
			this.expectedinfluence = (UcValueList) getRelationalColumnValue(
					VALUETYPE_NAME_INCIDENT_EXPECTEDINFLUENCE);
			// Only the UcValueArray object is refreshed here. workgroupArrayId keeps its previous
			// id until refreshGridIrrelevantIds or replaceRelationalColumnValue copies the new
			// one.
			this.workgroup = (UcValueArray) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_WORKGROUP);
			this.initiator = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_INITIATOR);
			this.sendToESPP = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SENDTOESPP);
			this.category = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CATEGORY);
			this.influence = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_INFLUENCE);
			this.originalInfluence = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ORIGINALINFLUENCE);
			this.threat = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_THREAT);
			this.uibLog = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBLOG);
			this.esppLog = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ESPPLOG);
			this.responsibleArea = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RESPONSIBLEAREA);
			this.griib = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIB);
			this.griibDetails = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIBDETAILS);
			this.solution = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOLUTION);
			this.closureCode = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSURECODE);
			this.protocol = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PROTOCOL);
			this.closureProtocol = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSUREPROTOCOL);
			this.closureComment = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CLOSURECOMMENT);
			this.avoidRepeatedHint = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_AVOIDREPEATEDHINT);
			this.workResumeAmount = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_WORKRESUMEAMOUNT);
			this.createdInEspp = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CREATEDINESPP);
			this.changed4UIBm = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_CHANGED4UIBM);
			this.operatorActionPerformed = (UcValueBoolean) getRelationalColumnValue(
					VALUETYPE_NAME_INCIDENT_OPERATORACTIONPERFORMED);
			this.delayNotified = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_DELAYNOTIFIED);
			this.uibConfirmed = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBCONFIRMED);
			this.uibConfirmedTime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UIBCONFIRMEDTIME);
			this.ipAddress = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IPADDRESS);
			this.pcName = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PCNAME);
			this.osVersion = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_OSVERSION);
			this.poKAVInstalled = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_POKAVINSTALLED);
			this.sozAgentInstalled = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOZAGENTINSTALLED);
			this.antivirusUpdateDate = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_ANTIVIRUSUPDATEDATE);
			this.stateCheckDateTime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATECHECKDATETIME);
			this.ipAddresses = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_IPADDRESSES);
			this.rqConnectSPD = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RQCONNECTSPD);
			this.rqDisconnectSPD = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RQDISCONNECTSPD);
			this.unapprovedDisconnect = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_UNAPPROVEDDISCONNECT);
			this.statusRqConnect = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATUSRQCONNECT);
			this.statusRqDisconnect = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_STATUSRQDISCONNECT);
			this.rqConfirmRequired = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RQCONFIRMREQUIRED);
			this.processingViolation = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATION);
			this.taskStartDateTime = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_TASKSTARTDATETIME);
			this.griibStartWorkingHour = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR);
			this.griibEndWorkingHour = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_GRIIBENDWORKINGHOUR);
			this.sourceHost = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOURCEHOST);
			this.sourceHostInfo = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFO);
			this.ruleNumber = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RULENUMBER);
			this.ruleName = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RULENAME);
			this.ruleDescription = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_RULEDESCRIPTION);
			this.repeated = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_REPEATED);
			// filesDescriptor and positionIndex are not assigned in this sequence. The byte array
			// changes only through setFilesDescriptorValue.
			this.filesProcessed = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_INCIDENT_FILESPROCESSED);

		} catch (ClassCastException ccexc) {
			// postLoadUcObject gets this incident and a null second argument. Any
			// UCatalogException from it is rethrown unchecked, because this override declares no
			// checked exceptions.
			try {
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				throw new RuntimeException(ucexc);
			}
		}
	}
	
	// Acts only on the workgroup value type and ignores every other name. For workgroup, newValue
	// must be a non-null UcValueArray, since the cast and getId need it. The object and its id are
	// swapped together, keeping getWorkgroupArrayId in step with getWorkgroup.
	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {
		if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_INCIDENT_WORKGROUP)) {
			workgroup = (UcValueArray) newValue;
			setWorkgroupArrayId(workgroup.getId());
		}
	}

	// Re-reads the id from the current workgroup object, for example after
	// fillRelationalColumnValues has replaced it. workgroup must be non-null here, because getId
	// is called on it directly.
	@Override
	public void refreshGridIrrelevantIds() {
		setWorkgroupArrayId(workgroup.getId());
	}

	// Builds a new set on every call: it holds workgroupArrayId when one is stored and is empty
	// otherwise, so callers may modify it freely.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public Set<String> getGridIrrelevantIds() {
		Set<String> gridIrrelevantIds = new HashSet<String>();
		if (workgroupArrayId != null) {
			gridIrrelevantIds.add(workgroupArrayId);
		}
		return gridIrrelevantIds;
	}

	// Returns the shared static set itself, so a change made through it affects every incident.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public Set<String> getGridIrrelevantValueTypeNames() {
		return UibIncident.gridIrrelevantValueTypeNames;
	}

	// The base refresh with the EntityManager runs first, then fillRelationalColumnValues. Only
	// that second call reassigns the typed fields, so it is what makes the typed getters return
	// the refreshed values.
	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		super.refreshRelationalColumnValues(entityManager);
		fillRelationalColumnValues();
	}

	// Equality is the base class's, limited to UibIncident instances. A null or non-incident
	// argument is never equal; otherwise the result is whatever super.equals returns.
	@Override
	public boolean equals(Object object) {
		if (object instanceof UibIncident) {
			if (!super.equals(object)) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	// Returns the container type key last set, "all" straight after a load; it is null on an
	// instance that was never loaded or set.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getDataContainerType() {
		return dataContainerType;
	}

	// Any string is accepted; the container keys defined in the class annotation are all,
	// presentation, tree, detail, grid, export, criteria and report.
	@Override
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}

	// Builds a new list on every call, holding the workgroup array when present and nothing
	// otherwise. This is a different set from getRelationalReferencedValueTypeNames, which lists
	// ten list-valued type names.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public List<UcValue> getRelationalReferencedValues() {
		List<UcValue> relationalReferencedValues = new ArrayList<UcValue>();
		if (workgroup != null) {
			relationalReferencedValues.add(workgroup);
		}
		return relationalReferencedValues;
	}

	// Hands out the shared static list, so changes made through the returned reference are seen by
	// every incident.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public List<String> getRelationalReferencedValueTypeNames() {
		return UibIncident.relationalReferencedValueTypeNames;
	}

	// Returns UIB_INCIDENT, the same constant that @Table uses.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getTableName() {
		return CLASS_RELATIONAL_TABLE_NAME;
	}

	// Computes a weighted sum: the impact level weight times 4.99, plus the current and expected
	// influence weights times 2.5 each. The sum is bucketed at 2.5, 5 and 7.5 into the deprecated
	// priority indexes. All critical gives 4.99 + 2.5 + 2.5 = 9.99, critical; all low gives 1.2475
	// + 0.625 + 0.625 = 2.4975, low. Each of the three lists must be non-null, and any selected
	// index must lie in 0 to 3.
	public void calculatePriority() {
		double priorityDoubleValue = getImpactlevelDoubleValue() * 4.99 + getCurrentinfluenceDoubleValue() * 2.5
				+ getExpectedinfluenceDoubleValue() * 2.5;
		// High impact gives 0.75 × 4.99 = 3.7425; with medium current influence (1.25) and low
		// expected influence (0.625) the total is 5.6175, which is high. Because the weight is
		// 4.99, critical impact with high current and low expected influence totals 7.49 and stays
		// high. An empty impact list with both influences critical gives -4.99 + 5 = 0.01, which
		// is low.
		if (priorityDoubleValue < 2.5) {
			getPriority().setValue(FIELD_Type_Incident_Priority_Low_Index);
		} else if (priorityDoubleValue >= 2.5 && priorityDoubleValue < 5) {
			getPriority().setValue(FIELD_Type_Incident_Priority_Medium_Index);
		} else if (priorityDoubleValue >= 5 && priorityDoubleValue < 7.5) {
			getPriority().setValue(FIELD_Type_Incident_Priority_High_Index);
		} else if (priorityDoubleValue >= 7.5) {
			// Reached only by sums from 7.5 up to the maximum of 9.99.
			getPriority().setValue(FIELD_Type_Incident_Priority_Critical_Index);
		}
	}

	// Walks a chain of String.equals checks from value type name to column-name constant.
	// valueTypeName must be non-null, and an unknown name such as the class type Type_Incident or
	// a helper criterion returns null. Each field value type declared above has a branch, so
	// adding a column means adding a branch here and in getEjbColumnName.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getSqlColumnName(String valueTypeName) {
		if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_INUMBER)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_NAME)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_NAME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBNUMBER)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBNUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ESPPNUMBER)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ESPPNUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_DESCRIPTION)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ERRORDESCRIPTION)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ERRORDESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SHORTDESCRIPTION)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SHORTDESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SIGNS)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SIGNS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ORGUNIT)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORGUNIT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSER)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEREMAIL)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEREMAIL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSERPHONE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSERPHONE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATOR)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATOR;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATORID)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATOREMAIL)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATOREMAIL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATORPHONE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORPHONE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ORGUNITOBJ)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORGUNITOBJ;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEROBJ)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEROBJ;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_TYPE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_TYPE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOURCE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PRIORITY)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PRIORITY;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PARENT)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PARENT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IORDER)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IORDER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PROCESSINGORDER)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROCESSINGORDER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_EXTERNAL)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EXTERNAL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_EVENTTIME)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EVENTTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBREGISTERTIME)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBREGISTERTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSURETIME)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_DEADLINETIME)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DEADLINETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IMPACTLEVEL)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IMPACTLEVEL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CURRENTINFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CURRENTINFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_EXPECTEDINFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_EXPECTEDINFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_WORKGROUP)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_WORKGROUP;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_INITIATOR)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INITIATOR;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SENDTOESPP)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SENDTOESPP;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CATEGORY)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CATEGORY;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_INFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_INFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ORIGINALINFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ORIGINALINFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_THREAT)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_THREAT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBLOG)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBLOG;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ESPPLOG)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ESPPLOG;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEAREA)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RESPONSIBLEAREA;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIB)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIB;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIBDETAILS)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBDETAILS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOLUTION)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOLUTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSURECODE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURECODE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PROTOCOL)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROTOCOL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSUREPROTOCOL)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSUREPROTOCOL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSURECOMMENT)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CLOSURECOMMENT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_AVOIDREPEATEDHINT)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_AVOIDREPEATEDHINT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_WORKRESUMEAMOUNT)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_WORKRESUMEAMOUNT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CREATEDINESPP)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CREATEDINESPP;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CHANGED4UIBM)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_CHANGED4UIBM;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATORACTIONPERFORMED)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OPERATORACTIONPERFORMED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_DELAYNOTIFIED)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_DELAYNOTIFIED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBCONFIRMED)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBCONFIRMED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBCONFIRMEDTIME)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UIBCONFIRMEDTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IPADDRESS)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IPADDRESS;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IPADDRESSES)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_IPADDRESSES;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PCNAME)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PCNAME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OSVERSION)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_OSVERSION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOZAGENTINSTALLED)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOZAGENTINSTALLED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_POKAVINSTALLED)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_POKAVINSTALLED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ANTIVIRUSUPDATEDATE)) {
			return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_ANTIVIRUSUPDATEDATE;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RQCONNECTSPD)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQCONNECTSPD;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RQDISCONNECTSPD)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQDISCONNECTSPD;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UNAPPROVEDDISCONNECT)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_UNAPPROVEDDISCONNECT;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATUSRQCONNECT)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATUSRQCONNECT;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATUSRQDISCONNECT)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATUSRQDISCONNECT;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RQCONFIRMREQUIRED)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RQCONFIRMREQUIRED;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATION)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_PROCESSINGVIOLATION;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_TASKSTARTDATETIME)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_TASKSTARTDATETIME;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIBENDWORKINGHOUR)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_GRIIBENDWORKINGHOUR;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOURCEHOST)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCEHOST;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFO)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_SOURCEHOSTINFO;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RULENUMBER)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULENUMBER;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RULENAME)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULENAME;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RULEDESCRIPTION)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_RULEDESCRIPTION;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATECHECKDATETIME)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_STATECHECKDATETIME;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_REPEATED)) {
            return UibIncident.CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_REPEATED;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_FILESPROCESSED)) {
            return CLASS_RELATIONAL_COLUMN_NAME_INCIDENT_FILESPROCESSED;
        }
		// Null signals a value type without a column of its own in this table.
		return null;
	}

	// Returns the entity name UibIncident; getEjbColumnName supplies the property names that go
	// with it.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_INCIDENT;
	}

	// Mirrors getSqlColumnName branch for branch but returns the
	// CLASS_RELATIONAL_EJB_COLUMN_NAME_* constant. It has the same non-null precondition and the
	// same null result for unknown names. The first few checks come in a different order than in
	// getSqlColumnName, which has no effect, since every name matches at most one branch.
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getEjbColumnName(String valueTypeName) {
		if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_INUMBER)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_INUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_NAME)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_NAME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBNUMBER)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBNUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ESPPNUMBER)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ESPPNUMBER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SHORTDESCRIPTION)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SHORTDESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ERRORDESCRIPTION)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ERRORDESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_DESCRIPTION)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_DESCRIPTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SIGNS)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SIGNS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ORGUNIT)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ORGUNIT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSER)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEREMAIL)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEREMAIL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSERPHONE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSERPHONE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATOR)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATOR;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATORID)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATORID;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATOREMAIL)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATOREMAIL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATORPHONE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATORPHONE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ORGUNITOBJ)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ORGUNITOBJ;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEUSEROBJ)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEUSEROBJ;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_TYPE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_TYPE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOURCE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOURCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PRIORITY)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PRIORITY;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PARENT)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PARENT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IORDER)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IORDER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PROCESSINGORDER)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PROCESSINGORDER;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_EXTERNAL)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_EXTERNAL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_EVENTTIME)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_EVENTTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBREGISTERTIME)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBREGISTERTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSURETIME)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSURETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_DEADLINETIME)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_DEADLINETIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IMPACTLEVEL)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IMPACTLEVEL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CURRENTINFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CURRENTINFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_EXPECTEDINFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_EXPECTEDINFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_WORKGROUP)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_WORKGROUP;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_INITIATOR)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_INITIATOR;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SENDTOESPP)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SENDTOESPP;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CATEGORY)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CATEGORY;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_INFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_INFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ORIGINALINFLUENCE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ORIGINALINFLUENCE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_THREAT)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_THREAT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBLOG)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBLOG;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ESPPLOG)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ESPPLOG;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RESPONSIBLEAREA)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RESPONSIBLEAREA;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIB)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIB;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIBDETAILS)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIBDETAILS;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOLUTION)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOLUTION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSURECODE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSURECODE;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PROTOCOL)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PROTOCOL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSUREPROTOCOL)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSUREPROTOCOL;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CLOSURECOMMENT)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CLOSURECOMMENT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_AVOIDREPEATEDHINT)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_AVOIDREPEATEDHINT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_WORKRESUMEAMOUNT)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_WORKRESUMEAMOUNT;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CREATEDINESPP)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CREATEDINESPP;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_CHANGED4UIBM)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_CHANGED4UIBM;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OPERATORACTIONPERFORMED)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OPERATORACTIONPERFORMED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_DELAYNOTIFIED)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_DELAYNOTIFIED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBCONFIRMED)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBCONFIRMED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UIBCONFIRMEDTIME)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UIBCONFIRMEDTIME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IPADDRESS)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IPADDRESS;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_IPADDRESSES)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_IPADDRESSES;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PCNAME)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PCNAME;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_OSVERSION)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_OSVERSION;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOZAGENTINSTALLED)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOZAGENTINSTALLED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_POKAVINSTALLED)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_POKAVINSTALLED;
		} else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_ANTIVIRUSUPDATEDATE)) {
			return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_ANTIVIRUSUPDATEDATE;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RQCONNECTSPD)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RQCONNECTSPD;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RQDISCONNECTSPD)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RQDISCONNECTSPD;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_UNAPPROVEDDISCONNECT)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_UNAPPROVEDDISCONNECT;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATUSRQCONNECT)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATUSRQCONNECT;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATUSRQDISCONNECT)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATUSRQDISCONNECT;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RQCONFIRMREQUIRED)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RQCONFIRMREQUIRED;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATION)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_PROCESSINGVIOLATION;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_TASKSTARTDATETIME)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_TASKSTARTDATETIME;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIBSTARTWORKINGHOUR;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_GRIIBENDWORKINGHOUR)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_GRIIBENDWORKINGHOUR;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOURCEHOST)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOURCEHOST;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFO)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_SOURCEHOSTINFO;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RULENUMBER)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RULENUMBER;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RULENAME)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RULENAME;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_RULEDESCRIPTION)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_RULEDESCRIPTION;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_STATECHECKDATETIME)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_STATECHECKDATETIME;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_REPEATED)) {
            return UibIncident.CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_REPEATED;
        } else if (valueTypeName.equals(VALUETYPE_NAME_INCIDENT_FILESPROCESSED)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_INCIDENT_FILESPROCESSED;
        }
		// Value types without a mapped property, including Type_Incident itself, fall through to
		// null.
		return null;
	}

    // Returns the same id as getParentValue, or null when parent is unset.
    @Transient
    @UcXmlTransientAnnotation
    @Override
    public String getParentId() {
        return parent != null ? parent.getObjectId() : null;
    }
    
    // Returns the in-memory level set through setLevel, 0 until set.
    @Transient
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

	// Widens the integer to long, giving 0 when positionIndex is null. positionIndex is not among
	// the values that fillRelationalColumnValues assigns.
	@Transient
	public long getPosition() {
		return positionIndex != null ? positionIndex.getValue() : 0;
	}

    // getSortedObject fills this cache on first use, and nothing in this class resets it, so later
    // changes to position or inumber are not reflected in the key.
    @Transient
    private HierarchyObjectSortKey sortKey = null;

    // Builds the key from getPosition and the inumber text on the first call only, then keeps
    // returning that same key object.
    @Transient
    public IHierarchyObjectSortKey getSortedObject() {
        if (sortKey == null) {
			// A null inumber field becomes an empty string, so an incident with no number and no
			// position gets the key (0, "").
			sortKey = new HierarchyObjectSortKey(this.getPosition(),
					this.getInumber() != null ? this.getInumber().getText() : "");
        }
        return sortKey;
    }

	// After the base clone, the copy gets a helper cloned against the copy itself, the way
	// getHelperFields constructs one with this. The copy therefore does not keep the original's
	// helper reference. When helperFields is still null, the copy creates its own lazily.
	@Override
	public Object clone() throws CloneNotSupportedException {
		UibIncident incident = (UibIncident) super.clone();
		// The clone result is cast to UibIncidentHelperFields<UibIncident> before it is assigned
		// to the copy's field.
		if (helperFields != null) {
			incident.helperFields = (UibIncidentHelperFields<UibIncident>) helperFields.clone(incident);
		}
		return incident;
	}

	// Incidents have no original-object link. This getter throws UCatalogException with
	// Constants.ERROR_ILLEGAL_USAGE on every call.
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	// Throws the same UCatalogException as getOriginalObject, whatever the argument.
	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	// Creates the helper if it does not exist yet, then runs its init.
	@Override
	public void initHelperFields() {
		getHelperFields().init();
	}

	// Each incident gets one helper, built with this incident as owner. Every helper-delegating
	// method above goes through here, so the helper exists from the first such call.
	@UcXmlTransientAnnotation
	@Transient
	private UibIncidentHelperFields<UibIncident> getHelperFields() {
		// A clone arrives here with helperFields already replaced, or null when the original had
		// no helper yet.
		if (helperFields == null) {
			helperFields = new UibIncidentHelperFields<UibIncident>(this);
		}
		return helperFields;
	}

	// Package-private, so classes in this package can read or set it directly; clone replaces it
	// on the copy.
	UibIncidentHelperFields<UibIncident> helperFields;
}
