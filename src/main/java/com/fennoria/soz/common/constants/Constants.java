/*
 * Gathers the fixed values the rest of the application shares: JNDI data source names, domain IDs,
 * user-operation codes, the string names of data classes, types and relation definitions, request
 * parameter names and their accepted values (ARM keys, controller IDs, actions), functional node
 * IDs, error codes and the Russian texts shown to users. Other classes read every value directly
 * as a public static field. The only behaviour is a private map from ARM key to display label. The
 * static initializer fills it once, and getArmDesignation reads it. Strings are matched by exact
 * value, so a changed value must still match whatever stores, sends or logs it.
 */
package com.fennoria.soz.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Each String and primitive field here is set from literals or from other such fields, so it is a
 * compile-time constant, and javac copies its value into every class that reads it. After a value
 * changes, each dependent class must be recompiled or it keeps the old value. EXPORT_SOPKA_CLASSES
 * and the armDesignations map are not constants in that sense and are read at run time.
 */
public class Constants {
	/**
	 * Kept as a String, so the leading zero of 010038 survives. Parsing it with Integer.parseInt
	 * would give 10038 and lose the six-character width.
	 */
	public static final String version = "010038";

	// названия ресурсов
	public static final String DATASOURCE_ISK_ORA_NAME = "java:/comp/env/jdbc/PostgresSopkaDS";
	/**
	 * Names under java:/comp/env resolve in the component's own JNDI environment, so the container
	 * must bind jdbc/PostgresSopkaDS for the application. DATASOURCE_ISK_ORA_NAME above holds
	 * exactly this string, so a lookup through either constant reaches the same resource.
	 */
	public static final String DATASOURCE_NAME = "java:/comp/env/jdbc/PostgresSopkaDS";
	/**
	 * Differs from the main data source only in its last segment, jdbc/PostgresUibDS, so it must
	 * be bound as a separate resource in the component environment.
	 */
	public static final String DATASOURCE_UIB_NAME = "java:/comp/env/jdbc/PostgresUibDS";

	// предельное время выполнения запроса на импорт/экспорт
	public static final int IMPORT_EXPORT_OPERATION_TIMEOUT = 3000;

	// ID системы
	public static final int SOZ_DOMAINID = 30;
	/**
	 * NIR2010 and NIR2011 share the value 50, so a comparison against either constant matches
	 * records of both. The other domain IDs in this block, 30, 60, 70, 80 and 100, are each
	 * distinct.
	 */
	public static final int NIR2010_DOMAINID = 50;
	public static final int NIR2011_DOMAINID = 50;
	public static final int SOC_DOMAINID = 60;
	public static final int UIB_DOMAINID = 70;
	public static final int ISK_DOMAINID = 80;
	public static final int SOPKA_DOMAINID = 100;

	// идентификаторы пользователей
	public static final String USER_GUEST_ID = "-1";
	/**
	 * User IDs are stored as strings, so compare them with equals rather than ==. The guest ID
	 * "-1" and the admin ID "1510" are text, and an integer user ID must be converted to a string
	 * before it is compared with them.
	 */
	public static final String USER_ADMIN_ID = "1510";
	public static final String USER_ADMIN_NAME = "admin";
	/**
	 * Shown label for the admin account (the Russian word for Administrator). It is kept apart
	 * from USER_ADMIN_NAME, so the label shown to users and the stored name can differ.
	 */
	public static final String USER_ADMIN_DESIGNATION = "Администратор";

	// ключи для значений настроечных таблиц
	public static final String SOZ_SETTING_SHOW_ROOT_CLASSES = "ShowRootClasses";
	/**
	 * Setting keys are matched as exact, case-sensitive strings. ShowRootClasses starts with a
	 * capital letter and locationPrefix does not, so neither may be case-normalised when it is
	 * looked up.
	 */
	public static final String SOZ_LOCATION_PREFIX_KEY = "locationPrefix";
	
	// типы отчетов
	public static final String REPORT_TYPE_REQUIREMENT_GROUP = "requirementGroup";
	/**
	 * Report types are plain string tags. The three values are distinct, so an incoming string
	 * selects at most one of them, and any other string selects none.
	 */
	public static final String REPORT_TYPE_SINGLE_REQUIREMENT = "singleRequirement";
	public static final String REPORT_TYPE_GENERAL_REPORT = "generalReport";

	// определение макета
	public static final String GUI_LAYOUT_DEF_LOCATION_LIBRARY = "library"; // из библиотеки
	/**
	 * The two layout sources are told apart only by these literal words. Any other value matches
	 * neither, so the code that reads them needs its own default case.
	 */
	public static final String GUI_LAYOUT_DEF_LOCATION_FILE = "file"; // из файла

	// параметры иконок
	public static final int ICON_MAX_WIDTH = 32;
	/**
	 * Width and height share the limit 32, so an icon that meets both limits fits within a 32 by
	 * 32 square.
	 */
	public static final int ICON_MAX_HEIGHT = 32;
	
	// типы заданий
	public static final int JOB_TYPE_ID_CENTER_EXPORT = 10010;
	/**
	 * Job type IDs run from 10010 to 10060 in steps of 10, in declaration order. A new job type
	 * should take an unused value so that jobs already stored keep their meaning.
	 */
	public static final int JOB_TYPE_ID_CENTER_IMPORT = 10020;
	public static final int JOB_TYPE_ID_SUBSIDARY_EXPORT = 10030;
	public static final int JOB_TYPE_ID_SUBSIDIARY_IMPORT = 10040;
	public static final int JOB_TYPE_ID_SUBJECTAREA_COPY = 10050;
	public static final int JOB_TYPE_ID_GENERATE_AUDITREPORT = 10060;

	// состояния задания
	public static final int JOB_STATE_CREATED = 1;
	/**
	 * Job states are numbered 1 to 4 in the order created, ready, in progress, closed. The
	 * import/export data states below reuse the same four numbers, so a bare state value does not
	 * tell which of the two groups it belongs to.
	 */
	public static final int JOB_STATE_READY = 2;
	public static final int JOB_STATE_INPROGRESS = 3;
	public static final int JOB_STATE_CLOSED = 4;
	
	// состояния порции данных для Импорта/Экспорта
	public static final int IMPORT_EXPORT_DATA_STATE_CREATED = 1;
	public static final int IMPORT_EXPORT_DATA_STATE_READY = 2;
	public static final int IMPORT_EXPORT_DATA_STATE_INPROGRESS = 3;
	public static final int IMPORT_EXPORT_DATA_STATE_CLOSED = 4;
	
	// виды "Типов"
	public static final int TYPE_ID_FILE = 1;

	// списки из Type_SubjectArea_State
	public static final int FIELD_Type_SubjectArea_State_InProgress_Index = 0;
	/**
	 * Indexes start at 0. InProgress is the first entry of the Type_SubjectArea_State list,
	 * Approved the second and Deleted the third, so the list needs at least three entries for
	 * index 2 to be valid.
	 */
	public static final int FIELD_Type_SubjectArea_State_Approved_Index = 1;
	public static final int FIELD_Type_SubjectArea_State_Deleted_Index = 2;
	
	// параметры логов
	public static final String LOG_USEROPERATIONS_NAME = "useroperations";
	public static final String LOG_AUDIT_NAME = "audit";
	/**
	 * Built from LOG_USEROPERATIONS_NAME, so it reads useroperations.log. Both operands are
	 * constants, so the result is still a compile-time constant and follows any change to the base
	 * name.
	 */
	public static final String LOG_USEROPERATIONS_FILE_PREFIX = LOG_USEROPERATIONS_NAME + ".log";
	/**
	 * A constant true, so every test of this flag is fixed when the reading class is compiled.
	 * Turning user-operation logging off means editing this value and recompiling every class that
	 * reads it.
	 */
	public static final boolean LOG_USEROPERATIONS = true;
	/**
	 * Date pattern in java.text.SimpleDateFormat syntax: MM is the month and HH the hour from 00
	 * to 23, so a suffix built from it changes once per hour. Formatted output holds only digits
	 * and hyphens.
	 */
	public static final String LOG_USEROPERATIONS_SUFFIX_DATE_FORMAT = "yyyy-MM-dd-HH";
	/**
	 * Appends -mm to the hourly pattern, giving yyyy-MM-dd-HH-mm. Lower-case mm is minutes and the
	 * upper-case MM earlier in the string stays the month, so the case of these letters must not
	 * change.
	 */
	public static final String LOG_USEROPERATIONS_SUFFIX_DATE_WITH_MIN_FORMAT = LOG_USEROPERATIONS_SUFFIX_DATE_FORMAT + "-mm";
	/**
	 * Timestamp for each record, with milliseconds (SSS) after a comma. Unlike the suffix patterns
	 * it contains a space and colons, so its output fits inside a log line but should not be
	 * reused as a file-name suffix.
	 */
	public static final String LOG_USEROPERATIONS_RECORD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
	public static final int LOG_FILE_READER_BUFFER_SIZE = 10000;

	// операции
	public static final int OPERATION_LOGIN = 0;

	/**
	 * Operation codes are plain ints. Every value in this block is distinct, but the values are
	 * not grouped by area. The statistics report codes 101 and 102 sit among the UIB codes, and 12
	 * is declared further down for user creation. Check a new code against the whole block, not
	 * just its neighbours.
	 */
	public static final int OPERATION_UIB_CREATE_INCIDENT = 1;
	public static final int OPERATION_UIB_CREATE_ORDER = 2;
	public static final int OPERATION_UIB_EDIT_ORDER = 3;
	public static final int OPERATION_UIB_PRINT_INCIDENT_REPORT = 4;
	public static final int OPERATION_UIB_CREATE_IBSTATE_REPORT = 5;
	public static final int OPERATION_UIB_CREATE_STATISTICS_REPORT = 101; // общий отчет
	public static final int OPERATION_UIB_DOWNLOAD_STATISTICS_REPORT = 102;
	/**
	 * Incident workflow codes continue from 6 to 11 after the report codes. Code 12 belongs to
	 * OPERATION_USER_CREATE below, and the password codes start at 13.
	 */
	public static final int OPERATION_UIB_CONFIRM_INCIDENT = 6;
	public static final int OPERATION_UIB_REJECT_INCIDENT = 7;
	public static final int OPERATION_UIB_RQCONNECT_INCIDENT = 8;
	public static final int OPERATION_UIB_RQDISCONNECT_INCIDENT = 9;
	public static final int OPERATION_UIB_UNAPPROVEDDISCONNECT_INCIDENT = 10;
	public static final int OPERATION_UIB_TAKERESPONSIBILITY_INCIDENT = 11;

	/**
	 * Password codes 13 and 14 are followed by recovery at 111 and by the role and e-mail codes 15
	 * and 16. The values in this small group are not contiguous.
	 */
	public static final int OPERATION_PWD_GENERATE = 13;
    public static final int OPERATION_PWD_CHANGE = 14;
    public static final int OPERATION_PWD_RECOVERY = 111;
	public static final int OPERATION_ROLE_EDIT = 15;
	public static final int OPERATION_CHANGEEMAIL = 16;
	
	/**
	 * Two logoff codes, the second for a logoff by timeout. Together with OPERATION_USER_DELETE at
	 * 203 and the deletes for org units, responsibility areas, GRIIB and orders, every value from
	 * 201 to 207 is already taken.
	 */
	public static final int OPERATION_LOGOFF = 201;
	public static final int OPERATION_LOGOFF_BYTIMEOUT = 202;
	
	/**
	 * Password level codes run 301 create, 302 view, 303 edit, 304 delete. This order differs from
	 * the 21x, 22x, 23x, 20x scheme used for org units below.
	 */
	public static final int OPERATION_PASSWORD_LEVEL_CREATE = 301;
	public static final int OPERATION_PASSWORD_LEVEL_VIEW = 302;
	public static final int OPERATION_PASSWORD_LEVEL_EDIT = 303;
	public static final int OPERATION_PASSWORD_LEVEL_DELETE = 304;
	
	/**
	 * The only code in the 400 range. Notification settings have no create, view or delete codes
	 * here.
	 */
	public static final int OPERATION_NOTIFICATION_SETTINGS_EDIT = 401;
		

	/**
	 * User codes are scattered: 12, 112, 103, 104 and 203. EDIT at 103 and VIEW at 104 follow
	 * directly after the statistics report codes 101 and 102.
	 */
	public static final int OPERATION_USER_CREATE = 12;
	public static final int OPERATION_USER_CREATEEMAIL = 112;
	public static final int OPERATION_USER_EDIT = 103;
	public static final int OPERATION_USER_VIEW = 104;
	public static final int OPERATION_USER_DELETE = 203;

	/**
	 * From here, create, edit, view and delete use 21x, 22x, 23x and 20x. The last digit names the
	 * object: 4 for org units, 5 for responsibility areas, 6 for GRIIB. For example, ORGUNIT_EDIT
	 * is 220 + 4 = 224.
	 */
	public static final int OPERATION_ORGUNIT_CREATE = 214;
	public static final int OPERATION_ORGUNIT_EDIT = 224;
	public static final int OPERATION_ORGUNIT_VIEW = 234;
	public static final int OPERATION_ORGUNIT_DELETE = 204;

	public static final int OPERATION_RESPONSIBILITYAREA_CREATE = 215;
	public static final int OPERATION_RESPONSIBILITYAREA_EDIT = 225;
	public static final int OPERATION_RESPONSIBILITYAREA_VIEW = 235;
	public static final int OPERATION_RESPONSIBILITYAREA_DELETE = 205;

    public static final int OPERATION_GRIIB_CREATE = 216;
    public static final int OPERATION_GRIIB_EDIT = 226;
    public static final int OPERATION_GRIIB_VIEW = 236;
    public static final int OPERATION_GRIIB_DELETE = 206;
    
    /**
     * Order codes keep the last digit 7: delete 207, view 247, copy 257. Creating and editing an
     * order use codes 2 and 3 from the first UIB group.
     */
    public static final int OPERATION_UIB_DELETE_ORDER = 207;
    public static final int OPERATION_UIB_VIEW_ORDER = 247;
    public static final int OPERATION_UIB_COPY_ORDER = 257;
    
    /**
     * Incident view and edit use the same scheme with last digit 8, giving 238 and 228. Creating
     * an incident stays at code 1.
     */
    public static final int OPERATION_UIB_VIEW_INCIDENT = 238;
    public static final int OPERATION_UIB_EDIT_INCIDENT = 228;
	
	/**
	 * Audit start and end use 1001 and 1002, well above the per-object codes, so the two ranges
	 * cannot collide.
	 */
	public static final int OPERATION_AUDIT_START = 1001;
	public static final int OPERATION_AUDIT_END = 1002;
	
	/**
	 * General operations use the 2000 range, 2001 to 2005, in the order create, delete, view,
	 * edit, export. This order differs from the per-object blocks above.
	 */
	public static final int OPERATION_GENERAL_CREATE = 2001;
	public static final int OPERATION_GENERAL_DELETE = 2002;
	public static final int OPERATION_GENERAL_VIEW = 2003;
	public static final int OPERATION_GENERAL_EDIT = 2004;
	public static final int OPERATION_GENERAL_EXPORT = 2005;

	// состояние выполнения операции
	public static final int OPERATION_STATE_OK = 0; // завершилось успешно
	/**
	 * Outcome values for an operation: 0 for success and 1 for failure. The success value equals
	 * NO_ERROR below, but the failure value matches none of the ERROR_ codes.
	 */
	public static final int OPERATION_STATE_NOK = 1; // завершилось с ошибкой

	// основные типы "Интервального" ряда
	public static final String TYPE_NAME_NORMAL_ARRAY = "Type_NormalArray";
	/**
	 * Type names are matched as exact strings. Every interval-row name carries the Type_ prefix
	 * except TYPE_NAME_LISTITEMFILE.
	 */
	public final static String TYPE_NAME_INTEGER = "Type_Integer";
	public final static String TYPE_NAME_DOUBLE = "Type_Double";
	public final static String TYPE_NAME_TEXT = "Type_Text";
	public final static String TYPE_NAME_RICHTEXT = "Type_RichText";
	public final static String TYPE_NAME_FILE = "Type_File";
	/**
	 * Unlike its neighbours, this value has no Type_ prefix, so code that recognises type names by
	 * that prefix will not match it.
	 */
	public final static String TYPE_NAME_LISTITEMFILE = "ValueTypeFile";

	// основные типы "Поискового" ряда
	public final static String TYPE_NAME_REQUIREMENT_RUBRIC_OBJECT_ID = "Type_RequirementRubricObjectId";
	public final static String TYPE_NAME_REQUIREMENT_SOURCE_RUBRIC_OBJECT_ID = "Type_RequirementSourceRubricObjectId";
	public final static String TYPE_NAME_REQUIREMENT_SOURCE_RUBRIC_OBJECT_ID_2 = "Type_RequirementSourceRubricObjectId_2"; // Весовой коэффициент требования для оценки опросного листа
	public final static String TYPE_NAME_REQUIREMENT_OBJECT_ID = "Type_RequirementObjectId";
	public final static String TYPE_NAME_REQUIREMENT_OBJECT_ID_2 = "Type_RequirementObjectId_2"; // Весовой коэффициент допвопроса для оценки опросного листа
	public final static String TYPE_NAME_REQUIREMENT_OBJECT_ID_3 = "Type_RequirementObjectId_3"; // Весовой коэффициент требования для комметариев аудита
	public final static String TYPE_NAME_SHOWING_OBJECT_ID = "Type_ShowingObjectId";
	public static final String TYPE_NAME_COMMENT = "Type_Comment";
	public static final String TYPE_NAME_PERCENTAGE = "Type_Percentage";
	public static final String TYPE_NAME_SOZ_ROAD_ID = "Type_SozRoadId";
	public static final String TYPE_NAME_SOZ_OBJECT_ID = "Type_SozObjectId";
	public final static String TYPE_NAME_SHOWING_VALUE_SOZ_ROAD_ID = "Type_ShowingValue_SozRoad";
	public final static String TYPE_NAME_SHOWING_VALUE_SOZ_OBJECT_ID = "Type_ShowingValue_SozObject";
	/**
	 * The two hierarchy object types share the prefix Type_HierarchyObject_ and differ only in the
	 * last word, IsFolder or IsOpen.
	 */
	public static final String TYPE_NAME_HIERARCHYOBJECT_ISFOLDER = "Type_HierarchyObject_IsFolder";
	public static final String TYPE_NAME_HIERARCHYOBJECT_ISOPEN = "Type_HierarchyObject_IsOpen";
	public static final String TYPE_NAME_OBJECT_EMPTY = "Type_Object_Empty"; // используется для классов, где не предполагается работа со значениями объектов

	// основные классы
	public static final String CLASS_NAME_VIRTUAL_SYSTEM_AUDIT = "Virtual_System_Audit";

	/**
	 * A string ID with the same digits as the int CLASS_ID_VIRTUAL_INTERVAL, -1000. A String and
	 * an int never compare equal, so a caller must convert one side before comparing them.
	 */
	public static final String CLASS_NAME_VIRTUAL_SYSTEM_AUDIT_ID = "-1000";

	/**
	 * Only a prefix: a full class name is this text with something appended to it, so the value
	 * must keep its trailing underscore.
	 */
	public final static String CLASS_NAME_INQUIRERFORMTYPE_OWN_SHOWING_PREFIX = "Class_InquirerFormTypeOwnShowingAnswerClass_"; // префикс для названий классов параметров, предназначенных для назначения в качестве ответа на допвопрос в коррекции опросного листа
	public final static String CLASS_NAME_REQUIREMENT_SOURCE_RUBRIC = "Class_RequirementSourceRubric";
	public final static String CLASS_NAME_REQUIREMENT_RUBRIC = "Class_RequirementRubric";
	/**
	 * Holds Class_Requirement, the same text as CLASS_NIR2010_NAME_REQUIREMENT and
	 * CLASS_NIR2011_NAME_REQUIREMENT, so the string alone does not tell which group it was taken
	 * from.
	 */
	public final static String CLASS_NAME_REQUIREMENT = "Class_Requirement";
	
	public final static String CLASS_NAME_PARAMETER_RUBRIC = "Class_ParameterRubric";
	public final static String CLASS_NAME_PARAMETER = "Class_Parameter";
	public final static String CLASS_NAME_PARAMETERVALUE = "Class_ParameterValue";
	
	public final static String CLASS_NAME_SHOWING = "Class_Showing"; 
	public final static String CLASS_NAME_INQUIRERFORMTYPE_RUBRIC = "Class_InquirerFormTypeRubric"; 
	public final static String CLASS_NAME_INQUIRERFORMTYPE = "Class_InquirerFormType"; // направление экспертной оценки ИБ

	public final static String CLASS_NAME_INQUIRERFORM = "Class_InquirerForm"; // объект структуры опроса - опросный лист
	
	public final static String CLASS_NAME_NORMAL_ARRAY = "Class_NormalArray";
	
	public final static String CLASS_NAME_SEARCHABLE_ARRAY = "Class_SearchableArray";
	
	public final static String CLASS_NAME_SHOWING_VALUE = "Class_ShowingValue"; 
	public final static String CLASS_NAME_SHOWING_VALUEITEM = "Class_ShowingValueItem";
	public final static String CLASS_NAME_INQUIRERFORMUNIT = "Class_InquirerFormUnit"; 
	
	/**
	 * Same text as CLASS_NAME_SOC_SUBJECTAREA further down. Likewise, CLASS_NAME_TARGETOBJECT
	 * equals CLASS_NAME_SOC_TARGETOBJECT.
	 */
	public final static String CLASS_NAME_SUBJECTAREA = "Class_SubjectArea";
	public final static String CLASS_NAME_SOZASSIGNMENT = "Class_SozAssignment";
	public final static String CLASS_NAME_SOZASSIGNMENTUSER = "Class_SozAssignmentUser";

	public final static String CLASS_NAME_TARGETOBJECT = "Class_TargetObject";
	
	public static final String CLASS_NAME_AUDITREPORTRUBRIC = "Class_AuditReportRubric";
	public static final String CLASS_NAME_AUDITREPORT = "Class_AuditReport";
	public static final String CLASS_NAME_AUDITREPORTRESULT = "Class_AuditReportResult";
	
	public static final String CLASS_NAME_TEXTNOTE = "Class_TextNote";
	
	public static final String CLASS_NAME_USERROLE = "Class_UserRole";
	
	public static final String CLASS_NAME_ORGUNIT = "Class_Orgunit";
	/**
	 * Class_User is also the value of CLASS_NIR2011_NAME_USER and CLASS_NAME_SOC_USER, so all
	 * three constants name one string.
	 */
	public static final String CLASS_NAME_USER = "Class_User";
	
	public static final String CLASS_NAME_VIRTUALORGUNITID = "Class_VirtualOrgunitId";
	public static final String CLASS_NAME_VIRTUALUSERID = "Class_VirtualUserId";
	public static final String CLASS_NAME_VIRTUALSOZROAD = "Class_VirtualSozRoad";
	
	/**
	 * The only int class ID in this block. Every other class constant here is a name string.
	 */
	public static final int CLASS_ID_VIRTUAL_INTERVAL = -1000;
	
	/**
	 * Eight field-definition class names, one per kind of field value: text, date, date-time,
	 * list, file, integer, double and boolean.
	 */
	public static final String CLASS_NAME_TEXT_FIELD_DEFINITION = "Class_TextFieldDefinition";
	public static final String CLASS_NAME_DATE_FIELD_DEFINITION = "Class_DateFieldDefinition";
	public static final String CLASS_NAME_DATETIME_FIELD_DEFINITION = "Class_DateTimeFieldDefinition";
	public static final String CLASS_NAME_LIST_FIELD_DEFINITION = "Class_ListFieldDefinition";
	public static final String CLASS_NAME_FILE_FIELD_DEFINITION = "Class_FileFieldDefinition";
	public static final String CLASS_NAME_INTEGER_FIELD_DEFINITION = "Class_IntegerFieldDefinition";
	public static final String CLASS_NAME_DOUBLE_FIELD_DEFINITION = "Class_DoubleFieldDefinition";
	public static final String CLASS_NAME_BOOLEAN_FIELD_DEFINITION = "Class_BooleanFieldDefinition";
	
		public static final String CLASS_NAME_STRUCTUREOBJECTDTO = "Class_StructureObjectDto";

	public static final String CLASS_NAME_NOTIFICATIONTYPE = "Class_NotificationType";
	public static final String CLASS_NAME_NOTIFICATIONITEM = "Class_NotificationItem";
	/**
	 * Class_RzdIskUser also appears as a literal string in EXPORT_SOPKA_CLASSES rather than
	 * through this constant. Changing this value does not change that array.
	 */
	public static final String CLASS_NAME_RZDISKORGUNIT = "Class_RzdIskOrgunit";
	public static final String CLASS_NAME_RZDISKUSER = "Class_RzdIskUser";
	public static final String CLASS_NAME_RZDISKDOCUMENTGROUP = "Class_RzdIskDocumentGroup";
	public static final String CLASS_NAME_RZDISKDOCUMENTVERSION = "Class_RzdIskDocumentVersion";
	public static final String CLASS_NAME_USERACTION = "Class_UserAction";
	
	/**
	 * The NIR2010 names are repeated one for one under the NIR2011 prefix with identical strings.
	 * The 2011 group adds a document catalogue, abbreviations, terminology items, and assumption,
	 * policy, target and threat classes.
	 */
	public final static String CLASS_NIR2010_NAME_REQUIREMENTCLASS = "Class_RequirementClass";
	public final static String CLASS_NIR2010_NAME_REQUIREMENTSUBCLASS = "Class_RequirementSubClass";
	public final static String CLASS_NIR2010_NAME_REQUIREMENT = "Class_Requirement";
	public final static String CLASS_NIR2010_NAME_REQUIREMENTITEM = "Class_RequirementItem";
	public final static String CLASS_NIR2010_NAME_REQUIREMENTITEMCHECK = "Class_RequirementItemCheck";
	public final static String CLASS_NIR2010_NAME_REQUIREMENTITEMCHECKPACKAGE = "Class_RequirementItemCheckPackage";
	public final static String CLASS_NIR2010_NAME_REQUIREMENTITEMCHECKPACKAGEITEM = "Class_RequirementItemCheckPackageItem";
	public final static String CLASS_NIR2010_NAME_DOCTEMPLATE = "Class_DocTemplate";
	public final static String CLASS_NIR2010_NAME_DOCUMENT = "Class_Document";
	public static final String CLASS_NIR2010_NAME_DOCUMENTFILE = "Class_DocumentFile";
	public static final String CLASS_NIR2010_NAME_DOCUMENTFILEHTML = "Class_DocumentFileHtml";
	public static final String CLASS_NIR2010_NAME_DOCUMENTOTHERINFOITEM = "Class_DocumentOtherInfoItem";

	public final static String CLASS_NIR2011_NAME_REQUIREMENTCLASS = "Class_RequirementClass";
	public final static String CLASS_NIR2011_NAME_REQUIREMENTSUBCLASS = "Class_RequirementSubClass";
	public final static String CLASS_NIR2011_NAME_REQUIREMENT = "Class_Requirement";
	public final static String CLASS_NIR2011_NAME_REQUIREMENTITEM = "Class_RequirementItem";
	public final static String CLASS_NIR2011_NAME_REQUIREMENTITEMCHECK = "Class_RequirementItemCheck";
	public final static String CLASS_NIR2011_NAME_REQUIREMENTITEMCHECKPACKAGE = "Class_RequirementItemCheckPackage";
	public final static String CLASS_NIR2011_NAME_REQUIREMENTITEMCHECKPACKAGEITEM = "Class_RequirementItemCheckPackageItem";
	public final static String CLASS_NIR2011_NAME_DOCTEMPLATE = "Class_DocTemplate";
	/**
	 * Class_DocumentCatalogue appears only in the 2011 group, and CLASS_NAME_UIB_DOCUMENTCATALOGUE
	 * holds the same string.
	 */
	public final static String CLASS_NIR2011_NAME_DOCUMENTCATALOGUE = "Class_DocumentCatalogue";
	public final static String CLASS_NIR2011_NAME_DOCUMENT = "Class_Document";
	public static final String CLASS_NIR2011_NAME_DOCUMENTFILE = "Class_DocumentFile";
	public static final String CLASS_NIR2011_NAME_DOCUMENTFILEHTML = "Class_DocumentFileHtml";
	public static final String CLASS_NIR2011_NAME_DOCUMENTOTHERINFOITEM = "Class_DocumentOtherInfoItem";
	public static final String CLASS_NIR2011_NAME_DOCUMENTABBREVIATION = "Class_DocumentAbbreviation";
	public static final String CLASS_NIR2011_NAME_DOCUMENTTERMINOLOGYITEM = "Class_DocumentTerminologyItem";

	/**
	 * These six names exist only in the 2011 group and have no NIR2010 counterpart.
	 */
	public static final String CLASS_NIR2011_NAME_ASSUMPTIONTYPE = "Class_AssumptionType";
	public static final String CLASS_NIR2011_NAME_ASSUMPTION = "Class_Assumption";
	public static final String CLASS_NIR2011_NAME_POLICY = "Class_Policy";
	public static final String CLASS_NIR2011_NAME_TARGETTYPE = "Class_TargetType";
	public static final String CLASS_NIR2011_NAME_TARGET = "Class_Target";
	public static final String CLASS_NIR2011_NAME_THREAT = "Class_Threat";

	public final static String CLASS_NIR2011_NAME_USER = "Class_User";

	/**
	 * Category classes. CLASS_NAME_CATEGORYESTIMATIONCRITERIA below holds
	 * Class_EstimationCriteria, which lacks the Category word in its constant name, so search by
	 * value when tracing it.
	 */
	public final static String CLASS_NAME_CATEGORYFOLDER = "Class_CategoryFolder";
	public final static String CLASS_NAME_CATEGORYHIERARCHY = "Class_CategoryHierarchy";
	public final static String CLASS_NAME_CATEGORYHIERARCHYLEVEL = "Class_CategoryHierarchyLevel";
	public final static String CLASS_NAME_CATEGORYHIERARCHYITEM = "Class_CategoryHierarchyItem";
	public final static String CLASS_NAME_CATEGORYESTIMATIONCRITERIA = "Class_EstimationCriteria";
	public final static String CLASS_NAME_ESTIMATIONMATRIXITEM = "Class_EstimationMatrixItem";
	public final static String CLASS_NAME_PRIORITYVECTORITEM = "Class_PriorityVectorItem";
	public final static String CLASS_NAME_FINALVECTORITEM = "Class_FinalVectorItem";
	public final static String CLASS_NAME_CATEGORYSETTINGS = "Class_CategorySettings";
	
	/**
	 * SOC class names. Several of them, such as Class_SubjectArea, Class_TargetObject and
	 * Class_User, equal constants declared elsewhere in this class.
	 */
	public final static String CLASS_NAME_SOC_TARGETIB = "Class_TargetIB";
	public final static String CLASS_NAME_SOC_SUBTARGETIB = "Class_SubTargetIB";
	public final static String CLASS_NAME_SOC_QUESTIONIB = "Class_QuestionIB";
	public final static String CLASS_NAME_SOC_SUBQUESTIONIB = "Class_SubQuestionIB";
	public final static String CLASS_NAME_SOC_SUBQUESTIONITEMIB = "Class_SubQuestionItemIB";
	public final static String CLASS_NAME_SOC_TASK = "Class_Task";
	public final static String CLASS_NAME_SOC_PROCEDUREIB = "Class_ProcedureIB";
	public final static String CLASS_NAME_SOC_PROCEDUREIBGROUP = "Class_ProcedureIBGroup";
	
	public final static String CLASS_NAME_SOC_SUBJECTAREA = "Class_SubjectArea";
	public final static String CLASS_NAME_SOC_OBJECTIBREFERENCE = "Class_ObjectIBReference";
	public final static String CLASS_NAME_SOC_THREATIB = "Class_ThreatIB";
	public final static String CLASS_NAME_SOC_ASSETTYPE = "Class_AssetType";
	public final static String CLASS_NAME_SOC_THREATIBLEVEL = "Class_ThreatIBLevel";
	public final static String CLASS_NAME_SOC_THREATIBDAMAGELEVEL = "Class_ThreatIBDamageLevel";
	public final static String CLASS_NAME_SOC_THREATIBPROBABILITYMATRIXITEM = "Class_ThreatIBProbabilityMatrixItem";
	public final static String CLASS_NAME_SOC_THREATIBRISKMATRIXITEM = "Class_ThreatIBRiskMatrixItem";
	public final static String CLASS_NAME_SOC_THREATIBDAMAGETYPE = "Class_ThreatIBDamageType";
	public final static String CLASS_NAME_SOC_THREATIBVULNERABILITYLEVEL = "Class_ThreatIBVulnerabilityLevel";
	public final static String CLASS_NAME_SOC_THREATIBPROBABILITYLEVEL = "Class_ThreatIBProbabilityLevel";
	/**
	 * A second probability-level class beside CLASS_NAME_SOC_THREATIBPROBABILITYLEVEL, told apart
	 * only by the New suffix on its string.
	 */
	public final static String CLASS_NAME_SOC_THREATIBPROBABILITYLEVELNEW = "Class_ThreatIBProbabilityLevelNew";
	public final static String CLASS_NAME_SOC_THREATIBEFFECT = "Class_ThreatIBEffect";
	public final static String CLASS_NAME_SOC_TARGETOBJECT = "Class_TargetObject";
	public final static String CLASS_NAME_SOC_TARGETOBJECTASSET = "Class_TargetObjectAsset";
	public final static String CLASS_NAME_SOC_PROCEDURERISK = "Class_ProcedureRisk";
	public final static String CLASS_NAME_SOC_PROCEDUREROSI = "Class_ProcedureROSI";
	public static final String CLASS_NAME_SOC_THREATIBDAMAGEBYEFFECT = "Class_ThreatIBDamageByEffect";
	public static final String CLASS_NAME_SOC_THREATIBEFFECTASSIGNMENT = "Class_ThreatIBEffectAssignment";
	public static final String CLASS_NAME_SOC_THREATIBASSETTYPERISK = "Class_ThreatIBAssetTypeRisk";
	
	public final static String CLASS_NAME_SOC_QUESTIONIBCOST = "Class_QuestionIBCost";
	public final static String CLASS_NAME_SOC_USER = "Class_User";
	
	/**
	 * ROSI expense and loss classes form three levels for losses (item, subitem) and two for
	 * expenses, and each level has its own name string.
	 */
	public final static String CLASS_NAME_SOC_ROSIANNUALEXPENSES = "Class_ROSIAnnualExpenses";
	public final static String CLASS_NAME_SOC_ROSIANNUALEXPENSESITEM = "Class_ROSIAnnualExpensesItem";
	public final static String CLASS_NAME_SOC_ROSIANNUALLOSSES = "Class_ROSIAnnualLosses";
	public final static String CLASS_NAME_SOC_ROSIANNUALLOSSESITEM = "Class_ROSIAnnualLossesItem";
	public final static String CLASS_NAME_SOC_ROSIANNUALLOSSESSUBITEM = "Class_ROSIAnnualLossesSubItem";
	
	/**
	 * UIB class names. The three document constants hold the same strings as their NIR2011
	 * counterparts.
	 */
	public final static String CLASS_NAME_UIB_INCIDENT = "Class_Incident";
	public final static String CLASS_NAME_UIB_INCIDENTPHASE = "Class_IncidentPhase";
	public final static String CLASS_NAME_UIB_RULE = "Class_Rule";
	public final static String CLASS_NAME_UIB_INCIDENTRULE = "Class_IncidentRule";
	public final static String CLASS_NAME_UIB_ORDER = "Class_Order";
	public final static String CLASS_NAME_UIB_STEP = "Class_Step";
	public final static String CLASS_NAME_UIB_DOCUMENTCATALOGUE = "Class_DocumentCatalogue";
	public final static String CLASS_NAME_UIB_DOCUMENT = "Class_Document";
	public final static String CLASS_NAME_UIB_DOCUMENTFILE = "Class_DocumentFile";
	public static final String CLASS_NAME_UIB_GRIIB = "Class_Griib";
	public static final String CLASS_NAME_UIB_PWDLEVEL = "Class_PasswordLevel";

	/**
	 * SOPKA names are upper-case words without the Class_ prefix that almost every other class
	 * name here uses.
	 */
	public final static String CLASS_NAME_SOPKA_SUBJECT = "SOPKA_SUBJECT";
	public final static String CLASS_NAME_SOPKA_OBJECT = "SOPKA_OBJECT";
	public final static String CLASS_NAME_SOPKA_SYSTEM = "SOPKA_SYSTEM";
	public final static String CLASS_NAME_SOPKA_INCIDENTREQUEST = "SOPKA_INCIDENTREQUEST";
	public final static String CLASS_NAME_SOPKA_INCIDENT = "SOPKA_INCIDENT";
	/**
	 * Export list with five entries in this order: subject, object, system, incident request, then
	 * Class_RzdIskUser written as a literal. CLASS_NAME_SOPKA_INCIDENT is not among them. The
	 * array is a run-time object, so readers see its current contents rather than an inlined copy.
	 */
	public static final String EXPORT_SOPKA_CLASSES[] = {CLASS_NAME_SOPKA_SUBJECT, CLASS_NAME_SOPKA_OBJECT, CLASS_NAME_SOPKA_SYSTEM, CLASS_NAME_SOPKA_INCIDENTREQUEST, "Class_RzdIskUser"};

	/**
	 * ISK class names all carry the Class_Isk_ prefix, unlike the Class_RzdIsk names earlier in
	 * the class.
	 */
	public final static String CLASS_NAME_ISK_DOCUMENTGROUP = "Class_Isk_DocumentGroup";
	public final static String CLASS_NAME_ISK_DOCUMENT = "Class_Isk_Document";
	public final static String CLASS_NAME_ISK_CONFIDENTIALITYTYPE = "Class_Isk_ConfidentialityType";
	public final static String CLASS_NAME_ISK_DOCUMENTNUMBERTYPE = "Class_Isk_DocumentNumberType";
	public final static String CLASS_NAME_ISK_USER = "Class_Isk_User";
	public final static String CLASS_NAME_ISK_ORGUNIT = "Class_Isk_Orgunit";
	public final static String CLASS_NAME_ISK_USERGROUP = "Class_Isk_UserGroup";
	public final static String CLASS_NAME_ISK_ACCESSACTION = "Class_Isk_AccessAction";
	public final static String CLASS_NAME_ISK_SETTINGS = "Class_Isk_Settings";
	public final static String CLASS_NAME_ISK_FUNCTIONALNODE = "Class_Isk_FunctionalNode";
	public final static String CLASS_NAME_ISK_OPERATION = "Class_Isk_Operation";
	
	
	// Стандартные типы отношений
	public final static String RELATIONDEF_NAME_HIERARCHYITEM_HIERARCHYITEM = "HierarchyItem_HierarchyItem_Parameter_Relation_Def";
	/**
	 * Each relation definition name ends in _Relation_Def and names the two linked classes in
	 * order, for example InquirerFormType then SozAssignment.
	 */
	public final static String RELATIONDEF_NAME_INQUIRERFORMTYPE_SOZ_ASSIGNMENT = "InquirerFormType_SozAssignment_Relation_Def";
	public final static String RELATIONDEF_NAME_SHOWING_SHOWINGTEMPLATEVALUE = "Showing_ShowingTemplateValueArray_Relation_Def";
	public final static String RELATIONDEF_NAME_SHOWING_PARAMETER = "Showing_Parameter_Relation_Def";
	public final static String RELATIONDEF_NAME_REQUIREMENTRUBRIC_REQUIREMENT = "RequirementRubric_Requirement_Relation_Def";
	public final static String RELATIONDEF_NAME_REQUIREMENTSOURCERUBRIC_REQUIREMENT = "RequirementSourceRubric_Requirement_Relation_Def";
	public final static String RELATIONDEF_NAME_REQUIREMENTSOURCERUBRIC_SHOWINGVALUE = "RequirementSourceRubric_ShowingValue_Relation_Def";
	public final static String RELATIONDEF_NAME_REQUIREMENT_RECOMMENDATION_ARRAY = "Requirement_RecommendationArray_Relation_Def";
	public final static String RELATIONDEF_NAME_SUBJECTAREA_REQUIREMENTSOURCERUBRIC = "SubjectArea_RequirementSourceRubric_Relation_Def";
	public final static String RELATIONDEF_NAME_SUBJECTAREA_REQUIREMENTRUBRIC = "SubjectArea_RequirementRubric_Relation_Def";
	public final static String RELATIONDEF_NAME_SUBJECTAREA_SHOWING = "SubjectArea_Showing_Relation_Def";
	public final static String RELATIONDEF_NAME_SUBJECTAREA_REQUIREMENT = "SubjectArea_Requirement_Relation_Def";
	public final static String RELATIONDEF_NAME_SUBJECTAREA_INQUIRERFORMTYPE = "SubjectArea_InquirerFormType_Relation_Def";
	/**
	 * Both ends name the same class, like the HierarchyItem relation above, so this relation links
	 * source rubrics to other source rubrics.
	 */
	public final static String RELATIONDEF_NAME_REQUIREMENTSOURCERUBRIC_REQUIREMENTSOURCERUBRIC = "RequirementSourceRubric_RequirementSourceRubric_Relation_Def";
	public final static String RELATIONDEF_NAME_INQUIRERFORMUNIT_SHOWINGVALUE = "InquirerFormUnit_ShowingValue_Relation_Def";
	
	// Типы отношений НИР2010
	public static final String RELATIONDEF_NIR2010_NAME_DOCTEMPLATE_REQUIREMENT = "DocTemplate_Requirement_Relation_Def";

	// Типы отношений НИР2011
	public static final String RELATIONDEF_NIR2011_NAME_DOCTEMPLATE_REQUIREMENT = "DocTemplate_Requirement_Relation_Def";
	/**
	 * The NIR2011 doc template relation just above has the same string as the NIR2010 one. The
	 * ReqDocument_ relations from here on exist only in the 2011 group.
	 */
	public static final String RELATIONDEF_NIR2011_NAME_REQDOCUMENT_FUNCTIONALREQUIREMENT = "ReqDocument_FunctionalRequirement_Relation_Def";
	public static final String RELATIONDEF_NIR2011_NAME_REQDOCUMENT_ASSUMPTION = "ReqDocument_Assumption_Relation_Def";
	public static final String RELATIONDEF_NIR2011_NAME_REQDOCUMENT_POLICY = "ReqDocument_Policy_Relation_Def";
	public static final String RELATIONDEF_NIR2011_NAME_REQDOCUMENT_TARGET = "ReqDocument_Target_Relation_Def";
	public static final String RELATIONDEF_NIR2011_NAME_REQDOCUMENT_THREAT = "ReqDocument_Threat_Relation_Def";
	public static final String RELATIONDEF_NIR2011_NAME_REQDOCUMENT_TRUSTREQUIREMENT = "ReqDocument_TrustRequirement_Relation_Def";

	// Типы отношений СОЦ
	public static final String RELATIONDEF_NAME_SOC_QUESTIONIB_THREATIB = "QuestionIB_ThreatIB_Relation_Def";
	/**
	 * SOC relation names follow the same First_Second_Relation_Def form as the standard ones.
	 */
	public static final String RELATIONDEF_NAME_SOC_THREATIB_ASSETTYPE = "ThreatIB_AssetType_Relation_Def";
	public static final String RELATIONDEF_NAME_SOC_THREATIB_TARGETOBJECTASSET = "ThreatIB_TargetObjectAsset_Relation_Def";
	public static final String RELATIONDEF_NAME_SOC_THREATIBDAMAGELEVEL_THREATIBDAMAGETYPE = "ThreatIBDamageLevel_ThreatIBDamageType_Relation_Def";
	/**
	 * TargetObjectAsset links to itself, like the source rubric relation earlier.
	 */
	public static final String RELATIONDEF_NAME_SOC_TARGETOBJECTASSET_TARGETOBJECTASSET = "TargetObjectAsset_TargetObjectAsset_Relation_Def";
	public final static String RELATIONDEF_NAME_SOC_TASK_PROCEDUREIB = "Task_ProcedureIB_Relation_Def";
	public final static String RELATIONDEF_NAME_SOC_TASK_PROCEDURERISK = "Task_ProcedureRisk_Relation_Def";
	public final static String RELATIONDEF_NAME_SOC_TASK_PROCEDUREROSI = "Task_ProcedureROSI_Relation_Def";
	
	// Типы отношений УИБ
	public final static String RELATIONDEF_NAME_UIB_INCIDENT_INCIDENTRULE = "Incident_IncidentRule_Relation_Def";

	/**
	 * Scheduler task names are camel-case strings matched exactly. Each one is a single word with
	 * no separators.
	 */
	public static final String SCHEDULER_DELETE_INACTIVE_SESSIONS = "deleteInactiveSessions";
	public static final String SCHEDULER_REFRESH_INTERVALS = "refreshIntervals";
	public static final String SCHEDULER_EXPORT_DATA = "exportData";
	public static final String SCHEDULER_IMPORT_DATA = "importData";
	
	// область оценки "Схема расположения СВТ"
	public static final int MEASURE_SCHEMA_AREA_ID = 1;
	
	// SozObject
    public static final String WSSOZ_OBJECTDATA_ROOTCLASS = "Хост";
    /**
     * HostId and IpAddress name host value types. The IpAddress string equals
     * PARAMETER_NAME_IPADDRESS below, but the two are separate constants, so changing one does not
     * change the other.
     */
    public static final String WSSOZ_OBJECTDATA_HOSTVALUETYPE_HOSTID = "HostId";
    public static final String WSSOZ_OBJECTDATA_HOSTVALUETYPE_IPADDRESS = "IpAddress";
	
	// Настройки InitialContext
	public static final int INITIAL_CONTEXT_LOOKUP_ATTEMPTS = 3;

	// Наименования параметров
	public static final String PARAMETER_NAME_ARM = "arm";
	public static final String PARAMETER_NAME_ACTION = "action";
	public static final String PARAMETER_NAME_TASKTITLE = "taskTitle";
	public static final String PARAMETER_NAME_TASKID = "taskId";
	public static final String PARAMETER_NAME_IPADDRESS = "IpAddress";
	public static final String PARAMETER_NAME_CONTROLLER = "controller";
	public static final String PARAMETER_NAME_INDEX = "index";
	public static final String PARAMETER_NAME_OBJECTID = "objectId";
	public static final String PARAMETER_NAME_VALUEID = "valueId";
	public static final String PARAMETER_NAME_UC_VALUEID = "ucValueId";
	public static final String PARAMETER_NAME_PARAMTERTYPEID = "parameterTypeId";
	public static final String PARAMETER_NAME_INFO_PANEL_NAME = "infoPanelName";
	public static final String PARAMETER_NAME_OBJECT_MEASURES_KEY_SUFFIX = "objectMeasuresKeySuffix";
	/**
	 * The text reset is also the value of ACTION_RESET, so the same word can appear both as a
	 * parameter name and as an action value.
	 */
	public static final String PARAMETER_NAME_RESET = "reset";
	public static final String PARAMETER_NAME_DIALOGTITLE = "dialogTitle";

	public static final String OBJECT_MEASURES_KEY_SUFFIX_4PARAMETERS = "4Parameters";
	
	// Значения параметра ARM
	public static final String ARM_AO = "ao";
	/**
	 * ARM keys. The static initializer below maps each of them to its label, and getArmDesignation
	 * returns null for any key that was not put there.
	 */
	public static final String ARM_UTB = "utb";
	public static final String ARM_UZB = "uzb";
	public static final String ARM_SUBJECTAREA = "subjectarea";
	public static final String ARM_AIB = "aib";
	public static final String ARM_ADMIN = "admin";
	public static final String ARM_CAT = "cat";
	
	/**
	 * Russian labels shown to users, paired with the keys above. They can be edited without
	 * changing the keys.
	 */
	public static final String ARM_AO_DESIGNATION = "АРМ Аналитической Отчетности";
	public static final String ARM_UTB_DESIGNATION = "АРМ Оценка состояния ИБ";
	public static final String ARM_ADMIN_DESIGNATION = "АРМ Администратор";
	public static final String ARM_UZB_DESIGNATION = "АРМ Опросные листы";
	public static final String ARM_SUBJECTAREA_DESIGNATION = "АРМ Предметная область ИБ";
	public static final String ARM_AIB_DESIGNATION = "АРМ Состояние ИБ";
	public static final String ARM_CAT_DESIGNATION = "АРМ Категорирование АИТС";
	
	// НИР 2010
	public static final String ARM_NIR_2010_1 = "nir2010_1";
	/**
	 * The NIR 2010 keys share the nir2010_ prefix and differ only in the final digit. All three
	 * are registered in the designation map.
	 */
	public static final String ARM_NIR_2010_2 = "nir2010_2";
	public static final String ARM_NIR_2010_3 = "nir2010_3";
	
	public static final String ARM_NIR_2010_1_DESIGNATION = "Макет электронного каталога требований безопасности АС";
	public static final String ARM_NIR_2010_2_DESIGNATION = "Макет БД пакетов требований, ПЗ и ЗБ для АС";
	public static final String ARM_NIR_2010_3_DESIGNATION = "Макет электронного каталога требований к управлению защитой информации в АС";
	
	// НИР 2011
	public static final String ARM_NIR_2011_1 = "nir2011_1";
	/**
	 * The NIR 2011 keys follow the same pattern with the nir2011_ prefix, and each is registered
	 * in the designation map.
	 */
	public static final String ARM_NIR_2011_2 = "nir2011_2";
	public static final String ARM_NIR_2011_3 = "nir2011_3";

	public static final String ARM_NIR_2011_1_DESIGNATION = "Макет программного комплекса поддержки разработки профилей защиты и заданий по безопасности";
	public static final String ARM_NIR_2011_2_DESIGNATION = "Макет электронного справочника по нормативным и методическим документам Минобороны России в области формирования требований безопасности информации от НСД и оценки безопасности АС ВН и изделий ИТ";
	public static final String ARM_NIR_2011_3_DESIGNATION = "Макет электронного каталога требований к управлению защитой информации в АС ВН";

	// СОЦ
	public static final String ARM_SOC_1 = "soc_1";
	/**
	 * The SOC keys differ only in their last digit and are both registered in the designation map.
	 */
	public static final String ARM_SOC_2 = "soc_2";
	
	/**
	 * The SOC labels are empty strings, so getArmDesignation returns an empty string for soc_1 and
	 * soc_2, not null. A caller that treats null as unknown accepts these keys and shows a blank
	 * label.
	 */
	public static final String ARM_SOC_1_DESIGNATION = "";
	public static final String ARM_SOC_2_DESIGNATION = "";

	// Значения параметра controller
	public static final String CONTROLLER_EVENT_LIST = "EventList";
	/**
	 * Controller IDs are matched as exact, case-sensitive strings. Most start with a capital
	 * letter, but some groups further down do not.
	 */
	public static final String CONTROLLER_EVENT_SEARCH = "EventSearch";
	public static final String CONTROLLER_INQUIRERFORM_SELECT = "InquirerFormSelect";
	public static final String CONTROLLER_INQUIRERFORMUNIT_CONFIRM = "InquirerFormUnitConfirm";
	public static final String CONTROLLER_MEASURE_LIST = "MeasureList";
	public static final String CONTROLLER_MEASURE_SEARCH = "MeasureSearch";
	public static final String CONTROLLER_PARAMETER_EDIT = "ParameterEdit";
	public static final String CONTROLLER_PARAMETER_LIST_CONFIRM = "ParameterListConfirm";
	public static final String CONTROLLER_PARAMETER_LIST_SELECT = "ParameterListSelect";
	public static final String CONTROLLER_PARAMETER_LIST = "ParameterList";
	public static final String CONTROLLER_PARAMETER_SEARCH = "ParameterSearch";
	public static final String CONTROLLER_SELECT_OBJECT = "SelectObject";
	public static final String CONTROLLER_SHOWING_EDIT = "ShowingEdit";

	// УИБ
	public static final String ARM_UIB_1 = "uib_1";
	
	/**
	 * Empty like the SOC labels, so uib_1 also maps to an empty string in the designation map.
	 */
	public static final String ARM_UIB_1_DESIGNATION = "";
	
	

	// ИСК
	public static final String ARM_ISK = "isk";
	
	/**
	 * Empty as well, so isk gets an empty label from getArmDesignation rather than null.
	 */
	public static final String ARM_ISK_DESIGNATION = "";
	
	// Контроллеры сервлетов
	@Deprecated public static final String CONTROLLER_SOZ_OBJECT = "SozObject";
	public static final String CONTROLLER_INQUIRERFORMUNIT = "InquirerFormUnit";
	@Deprecated public static final String CONTROLLER_FILE_MANAGER = "FileManager";
	public static final String CONTROLLER_ERROR_MESSAGE = "Error";
	
	/**
	 * The SortItems variants reuse their base controller ID with SortItems appended, so each base
	 * and its sort variant are distinct keys.
	 */
	public static final String CONTROLLER_REQUIREMENT_SOURCE_RUBRIC = "RequirementSourceRubric";
	public static final String CONTROLLER_REQUIREMENT_SOURCE_RUBRIC_SORT_ITEMS = "RequirementSourceRubricSortItems";
	public static final String CONTROLLER_REQUIREMENT_SOURCE_RUBRIC_TREE = "RequirementSourceRubricTree";
	public static final String CONTROLLER_REQUIREMENT_SOURCE_RUBRIC_TREE_SORT_ITEMS = "RequirementSourceRubricTreeSortItems";
	public static final String CONTROLLER_REQUIREMENT_RUBRIC_TREE = "RequirementRubricTree";
	public static final String CONTROLLER_REQUIREMENT_RUBRIC_TREE_SORT_ITEMS = "RequirementRubricTreeSortItems";
	public static final String CONTROLLER_REQUIREMENT_RUBRIC = "RequirementRubric";
	public static final String CONTROLLER_REQUIREMENT_LIST = "RequirementList";
	public static final String CONTROLLER_REQUIREMENT = "Requirement";
	public static final String CONTROLLER_REQUIREMENT_TOP_SHOWING_INFO = "RequirementTopShowingInfo";
	
	public static final String CONTROLLER_TOP_PARAMETER_RUBRIC = "TopParameterRubric";
	public static final String CONTROLLER_TOP_PARAMETER = "TopParameter";
	public static final String CONTROLLER_TOP_SHOWING = "TopShowing";
	public static final String CONTROLLER_TOP_SHOWING_IDEAL_VALUES = "TopShowingIdealValues";
	public static final String CONTROLLER_TOP_SHOWING_IDEAL_VALUE = "TopShowingIdealValue";
	public static final String CONTROLLER_TOP_SHOWING_VALUE = "TopShowingValue";
	public static final String CONTROLLER_TOP_SHOWING_VALUE_LIST = "TopShowingValueList";
	
	public static final String CONTROLLER_INQUIRERFORMTYPE_RUBRIC_TREE = "InquirerFormTypeRubricTree";
	public static final String CONTROLLER_INQUIRERFORMTYPE_RUBRIC_TREE_SORT_ITEMS = "InquirerFormTypeRubricTreeSortItems";
	public static final String CONTROLLER_INQUIRERFORMTYPE_RUBRIC = "InquirerFormTypeRubric";
	public static final String CONTROLLER_INQUIRERFORMTYPE_LIST = "InquirerFormTypeList";
	public static final String CONTROLLER_INQUIRERFORMTYPE = "InquirerFormType";
	public static final String CONTROLLER_INQUIRERFORMTYPE_ASSIGN = "InquirerFormTypeAssign";
	public static final String CONTROLLER_INQUIRERFORMTYPE_SORT_ITEMS = "InquirerFormTypeSortItems";
	public static final String CONTROLLER_INQUIRERFORMTYPE_IMPORT_EXPORT = "InquirerFormTypeImportExport";
	public static final String CONTROLLER_INQUIRERFORMTYPE_IMPORT_EXPORT_BOTTOM_LEVEL = "InquirerFormTypeImportExportBottomLevel";
	public static final String CONTROLLER_VALUE_TYPE = "ValueType";
	public static final String CONTROLLER_RICH_TEXT = "RichText";
	public static final String CONTROLLER_INTERVAL = "Interval";
	public static final String CONTROLLER_IB_REPORT = "IbReport";
	public static final String CONTROLLER_AUDIT_REPORT = "AuditReport";
	public static final String CONTROLLER_AUDIT_REPORT_RUBRIC = "AuditReportRubric";
	
	public static final String CONTROLLER_IB_VALUES_MAIN = "IbValuesMain";
	public static final String CONTROLLER_IB_VALUES_INQUIRERFORMUNIT_LIST = "IbValuesInquirerFormUnitList";
	public static final String CONTROLLER_IB_VALUES_INQUIRERFORMUNIT = "IbValuesInquirerFormUnit";
	
	public static final String CONTROLLER_NOTIFICATION = "Notification";
	
	/**
	 * All the Start controllers are deprecated. They compile as normal constants, but javac
	 * reports deprecation wherever they are used.
	 */
	@Deprecated public static final String CONTROLLER_START_UZB = "StartUZB";
	@Deprecated public static final String CONTROLLER_START_UTB = "StartUTB";
	@Deprecated public static final String CONTROLLER_START_SUBJECTAREA = "StartSubjectArea";
	@Deprecated public static final String CONTROLLER_START_AO = "StartAO";
	@Deprecated public static final String CONTROLLER_START_AIB = "StartAIB";
	public static final String CONTROLLER_SUBJECT_AREA_LIST = "SubjectAreaList";
	public static final String CONTROLLER_SUBJECT_AREA = "SubjectArea";
	public static final String CONTROLLER_TARGET_OBJECT = "TargetObject";
	/**
	 * The value SelectArm does not match the constant name CONTROLLER_ARM, so search by value when
	 * tracing where it is handled.
	 */
	public static final String CONTROLLER_ARM = "SelectArm";
	
	public static final String CONTROLLER_UIWRAPPER = "UIWrapper";

	public static final String CONTROLLER_RZDISK_DOCUMENT = "RzdIskDocumentObject";

	public static final String CONTROLLER_USER = "User";
	public static final String CONTROLLER_USERACTION = "UserAction";

	public static final String CONTROLLER_TEXTNOTE = "TextNote";
	
	// НИР 2010
	public static final String CONTROLLER_NIR_2010_REQUIREMENTCATALOGUE = "requirementCatalogue";
	/**
	 * NIR 2010 controller IDs begin with a lower-case letter. The 2011 ones add the suffix 2011,
	 * so requirementCatalogue and requirementCatalogue2011 remain distinct keys.
	 */
	public static final String CONTROLLER_NIR_2010_REQUIREMENTLIST = "requirementList";
	public static final String CONTROLLER_NIR_2010_DOCTEMPLATES = "docTemplates";
	public static final String CONTROLLER_NIR_2010_REQDOCUMENTS = "reqDocuments";
	
	// НИР 2011
	public static final String CONTROLLER_NIR_2011_REQUIREMENTCATALOGUE = "requirementCatalogue2011";
	public static final String CONTROLLER_NIR_2011_REQUIREMENTLIST = "requirementList2011";
	public static final String CONTROLLER_NIR_2011_DOCTEMPLATES = "docTemplates2011";
	public static final String CONTROLLER_NIR_2011_DOCCATALOGUE = "docCatalogue2011";
	public static final String CONTROLLER_NIR_2011_REQDOCUMENTS = "reqDocuments2011";
	public static final String CONTROLLER_NIR_2011_DOCUMENTFILE = "documentFile2011";
	public static final String CONTROLLER_NIR_2011_ASSUMPTION = "assumption2011";
	public static final String CONTROLLER_NIR_2011_THREAT = "threat2011";
	public static final String CONTROLLER_NIR_2011_POLICY = "policy2011";
	public static final String CONTROLLER_NIR_2011_TARGET = "target2011";
	public static final String CONTROLLER_NIR_2011_SYSTEM = "system2011";

	public static final String CONTROLLER_CATEGORY_FOLDER = "CategoryFolder";
	public static final String CONTROLLER_CATEGORY_HIERARCHY = "CategoryHierarchy";
	
	
	// СОЦ
	public static final String CONTROLLER_SOC_GENERAL = "socGeneral";
	/**
	 * SOC controller IDs are the lower-case soc prefix followed by the class part in capitalised
	 * words, for example socThreatIBLevel.
	 */
	public static final String CONTROLLER_SOC_SUBJECTAREA = "socSubjectArea";
	public static final String CONTROLLER_SOC_TARGETIB = "socTargetIB";
	public static final String CONTROLLER_SOC_PROCEDUREIB = "socProcedureIB";
	public static final String CONTROLLER_SOC_PROCEDUREIBGROUP = "socProcedureIBGroup";
	public static final String CONTROLLER_SOC_THREATIB = "socThreatIB";
	public static final String CONTROLLER_SOC_ASSETTYPE = "socAssetType";
	public static final String CONTROLLER_SOC_THREATIBLEVEL = "socThreatIBLevel";
	public static final String CONTROLLER_SOC_THREATIBDAMAGELEVEL = "socThreatIBDamageLevel";
	public static final String CONTROLLER_SOC_THREATIBPROBABILITYMATRIXITEM = "socThreatIBProbabilityMatrixItem";
	public static final String CONTROLLER_SOC_THREATIBRISKMATRIXITEM = "socThreatIBRiskMatrixItem";
	public static final String CONTROLLER_SOC_THREATIBDAMAGETYPE = "socThreatIBDamageType";
	public static final String CONTROLLER_SOC_THREATIBVULNERABILITYLEVEL = "socThreatIBVulnerabilityLevel";
	public static final String CONTROLLER_SOC_THREATIBPROBABILITYLEVEL = "socThreatIBProbabilityLevel";
	public static final String CONTROLLER_SOC_THREATIBEFFECT = "socThreatIBEffect";
	public static final String CONTROLLER_SOC_TARGETOBJECT = "socTargetObject";
	public static final String CONTROLLER_SOC_TARGETOBJECTASSET = "socTargetObjectAsset";
	public static final String CONTROLLER_SOC_PROCEDURERISK = "socProcedureRisk";
	public static final String CONTROLLER_SOC_PROCEDUREROSI = "socProcedureROSI";
	public static final String CONTROLLER_SOC_THREATIBDAMAGEBYEFFECT = "socThreatIBDamageByEffect";
	public static final String CONTROLLER_SOC_THREATIBEFFECTASSIGNMENT = "socThreatIBEffectAssignment";
	public static final String CONTROLLER_SOC_THREATIBASSETTYPERISK = "socThreatIBAssetTypeRisk";
	public static final String CONTROLLER_SOC_QUESTIONIBCOST = "socQuestionIBCost";
	public static final String CONTROLLER_SOC_USER = "socUser";
	public static final String CONTROLLER_SOC_TASK = "socTask";

	// УИБ
	public static final String CONTROLLER_UIB_INCIDENT = "uibIncident"; 
	/**
	 * UIB controller IDs follow the same scheme with the uib prefix.
	 */
	public static final String CONTROLLER_UIB_RULE = "uibRule";
	public static final String CONTROLLER_UIB_ORDER = "uibOrder";
	public static final String CONTROLLER_UIB_STEP = "uibStep";
	public static final String CONTROLLER_UIB_DOCCATALOGUE = "uibDocCatalogue";
	public static final String CONTROLLER_UIB_DOCUMENT = "uibDocument";
	public static final String CONTROLLER_UIB_DOCUMENTFILE = "uibDocumentFile";
    public static final String CONTROLLER_UIB_GRIIB = "uibGriib";
    public static final String CONTROLLER_UIB_STATISTICS = "uibStatistics";
    public static final String CONTROLLER_UIB_NODE = "uibNode";
    public static final String CONTROLLER_UIB_USER = "uibUser";
    public static final String CONTROLLER_UIB_ACTIONPLANNER = "uibActionPlanner";
    public static final String CONTROLLER_UIB_INCIDENTRULE = "uibIncidentRule";
    public static final String CONTROLLER_UIB_PWDLEVEL = "uibPasswordLevel";
    public static final String CONTROLLER_UIB_SYSTEM = "uibSystem";	

	// СОПКА
	public static final String CONTROLLER_SOPKA_GENERAL = "sopkaGeneral";
	/**
	 * SOPKA controller IDs use the sopka prefix in the same way.
	 */
	public static final String CONTROLLER_SOPKA_TYPE = "sopkaType";

	// ИСК
	public static final String CONTROLLER_ISK_DOCUMENTGROUP = "IskDocumentGroup";
	/**
	 * ISK controller IDs begin with a capital Isk, unlike the lower-case soc, uib and sopka
	 * prefixes.
	 */
	public static final String CONTROLLER_ISK_DOCUMENT = "IskDocument";
	public static final String CONTROLLER_ISK_CONFIDENTIALITYTYPE = "IskConfidentialityType";
	public static final String CONTROLLER_ISK_DOCUMENTNUMBERTYPE = "IskDocumentNumberType";
	public static final String CONTROLLER_ISK_USER = "IskUser";
	public static final String CONTROLLER_ISK_USERGROUP = "IskUserGroup";
	public static final String CONTROLLER_ISK_ORGUNIT = "IskOrgunit";
	public static final String CONTROLLER_ISK_ACCESSACTION = "IskAccessAction";
	public static final String CONTROLLER_ISK_SETTINGS = "IskSettings";
	public static final String CONTROLLER_ISK_FUNCTIONALNODE = "IskFunctionalNode";
	public static final String CONTROLLER_ISK_OPERATION = "IskOperation";

	// Информационные сообщения
	public static final String MESSAGE_PARAMETERS_ARE_SAVED = "Сохранение параметров произведено";
	/**
	 * Confirmation texts are shown to users as written, with no placeholders to fill.
	 */
	public static final String MESSAGE_INQUIRER_FORM_IS_SAVED = "Сохранение формы опросника произведено";

	/**
	 * The 30-minute figure is fixed text. No constant in this class ties it to a scheduler
	 * interval or timeout.
	 */
	public static final String INFO_MESSAGE_COPY_SUBJECT_AREA = "Задание по копированию предметной области поставлено в очередь и будет выполнено в течение 30 мин.";
	
	// Предупреждения
	public static final String WARNING_MESSAGE_REQUIREMENTSOURCERUBRIC_NOT_ASSIGNED = "Для данного требования отсутствуют назначенные источники требований";

	// Сообщения об ошибках выполнения запросов
	public static final int NO_ERROR = 0;
	/**
	 * Error codes run in steps of 10 from 10000 to 10100, with 10025 placed between 10020 and
	 * 10030. NO_ERROR is 0, below that range, so a non-zero test separates it from every code
	 * listed here.
	 */
	public static final int ERROR_SESSION_IS_EXPIRED = 10000;
	public static final int ERROR_DATABASE_ACCESS = 10010;
	public static final int ERROR_SYSTEM = 10020;
	public static final int ERROR_FATAL_SYSTEM = 10025;
	public static final int ERROR_UNKNOWN_ARM  = 10030;
	public static final int ERROR_NO_PARAMETERTYPES_SELECTED  = 10040;
	public static final int ERROR_VALIDATION = 10050;
	public static final int ERROR_WEBSERVICE_ACCESS = 10060;
	public static final int ERROR_XML_TRANSFORMATION = 10070;
	public static final int ERROR_ILLEGAL_PARAMETERS = 10080;
	public static final int ERROR_USER_LOCKED = 10090;
	public static final int ERROR_USER_PWD_EXPIRED = 10100;

	/**
	 * The text contains the token :Param where the controller ID belongs. The constant does no
	 * substitution, so the caller must replace that exact token before showing the message.
	 */
	public static final String ERROR_MESSAGE_CONTROLLER_NOT_FOUND = "Контроллер с идентификатором = :Param не найден";
	public static final String ERROR_MESSAGE_SYSTEM_ERROR = "Системная ошибка";
	public static final String ERROR_MESSAGE_SESSION_IS_EXPIRED = "Сессия пользователя в данном АРМ устарела, необходимо выполнить задачу сначала";
	public static final String ERROR_MESSAGE_UNKNOWN_ARM = "Системная ошибка: неизвестный тип АРМ";

	public static final String ERROR_MESSAGE_NO_PARAMETERTYPES_SELECTED = "Не выбраны параметры для заполнения";
	public static final String ERROR_MESSAGE_VALIDATION = "Ошибка ввода: значения выделенных полей являются недопустимыми";
	/**
	 * The message states its rule as text: a completion percentage below 100 needs a comment. For
	 * example, 99 without a comment is rejected while 100 without one is not.
	 */
	public static final String ERROR_MESSAGE_PERCENT_COMMENT_VALIDATION = "Ошибка ввода: если процент выполнения требования менее 100%, то требуется заполнение комментария.";

	/**
	 * Shown when one file extension matches several file types. DEFAULT_FILETYPE_ID at the end of
	 * the class is the type chosen in that case.
	 */
	public static final String ERROR_MESSAGE_MORE_THAN_ONE_FILETYPE_PER_EXTENSION = "Найдено несколько типов файлов для одного и того же расширения";
	public static final String ERROR_MESSAGE_ACTION_NOT_FOUND = "Отсутствует параметр Action";

	public static final String ERROR_WEBSERVICE_ACCESS_MESSAGE = "Ошибка получения информации из единого хранилища";
	
	public static final String ERROR_MESSAGE_SHOWINGVALUE_STATE_NOT_CHANGED_WARNING = "ВНИМАНИЕ: требуется проверить правильность установки значения текущего статуса показателя.";
	/**
	 * Field names inside these messages are wrapped in escaped double quotes, which appear as
	 * plain quote marks in the shown text.
	 */
	public static final String ERROR_MESSAGE_UNIQUE_NAME_VIOLATED = "Ошибка ввода: Объект с данным значением поля \"Наименование\" уже существует";
	public static final String ERROR_MESSAGE_START_DATE_MUST_BE_FROM_TODAY = "Ошибка ввода: Значение поля \"Начальная дата\" должно быть не раньше текущей даты";
	public static final String ERROR_MESSAGE_END_DATE_CANNOT_BE_NULL_IF_NOT_REPEATABLE = "Ошибка ввода: Значение поля \"Конечная дата\" должно быть задано, если регламент не повторяющийся";

	public static final String ERROR_MESSAGE_EXPIRE_DATE_MUST_BE_FROM_TODAY = "Ошибка ввода: Значение поля \"Дата действия\" должно быть не раньше текущей даты";
	public static final String ERROR_MESSAGE_EXPIRE_DATE_MUST_BE_GE_SEND_DATE = "Ошибка ввода: Значение поля \"Дата действия\" должна быть не ранее даты отправки опросного листа";
	public static final String ERROR_MESSAGE_EXPIRE_DATE_MUST_BE_GE_ALL_SEND_DATE = "Ошибка ввода: Значение поля \"Дата действия\" должна быть не ранее даты отправки опросных листов, готовых к отправке и уже отправленных, и которые также содержат оценку текущего требования по текущему источнику";
	public static final String ERROR_MESSAGE_STATE_MUST_BE_FINISHED = "Ошибка ввода: Значение поля \"Статус\" должно быть равно \"Оценка завершена\", т.к. оценка текущего требования по текущему источнику включена в состав уже отправленных опросных листов";
	
	public static final String ERROR_MESSAGE_IBREPORT_REQUIREMENT_IS_MANDATORY = "Ошибка ввода: необходимо выбрать \"Требование\"";
	
	public static final String ERROR_MESSAGE_ENDLESS_LOOP = "Ошибка ввода: объект не может находиться в составе самого себя";
	
	
	
	public static final short EXCEL_AREA_CELL_AMOUNT = 26; // число столбцов в зоне, соответствует количеству столбцов в шапке ТДВ, его текущей оценке, а также в ручке 
	/**
	 * With 26 columns per area, the 10 columns for the current value and the minimum of 5 for the
	 * title each fit inside one area.
	 */
	public static final short EXCEL_AREA_MINIMUM_CELL_AMOUNT_FOR_VALUE_TITLE = 5; // минимально допустимое количество столбцов, которые заполняет заголовок ТДВ
	public static final short EXCEL_AREA_CELL_AMOUNT_FOR_VALUE = 10; // количество столбцов, предназначенное для записи данных о текущей оценке ТДВ
	public static final float EXCEL_AREA_CELL_HEIGHT_FOR_VALUE = 20f; 
	
	
	/**
	 * Each prefix ends with a colon and a space, so a value can be appended straight after it, as
	 * in EXCEL_FILE_NAME_PREFIX followed by a file name.
	 */
	public static final String EXCEL_FILL_DATE_PREFIX = "Дата заполнения: "; 
	public static final String EXCEL_FILE_NAME_PREFIX = "Имя файла: "; 
	public static final String EXCEL_FILE_REFERENCE_PREFIX = "Ссылка на сервере: "; 
	public static final String EXCEL_DATE_SHOWING_VALUES_TITLE = "Значения показателей"; 

	// функциональные узлы; 8-ой разряд: actions
	
	// Управление предметной областью
	public static final int FUNCTIONALNODE_SUBJECTAREA_MGMT = 11000000;
	/**
	 * Functional node IDs here are eight-digit ints. Management and list nodes end in zeros, and
	 * the actions in this block change only the last two digits: NEW 05, EDIT 10, DISPLAY 20, COPY
	 * 30, DELETE 40. For example, FUNCTIONALNODE_SUBJECTAREA_EDIT is 11100000 + 10 = 11100010.
	 */
	public static final int FUNCTIONALNODE_SUBJECTAREA_LIST = 11100000;
	public static final int FUNCTIONALNODE_SUBJECTAREA_SELECT = 11200000;
	public static final int FUNCTIONALNODE_SUBJECTAREA_NEW = 11100005;
	public static final int FUNCTIONALNODE_SUBJECTAREA_EDIT = 11100010;
	public static final int FUNCTIONALNODE_SUBJECTAREA_DISPLAY = 11100020;
	public static final int FUNCTIONALNODE_SUBJECTAREA_COPY = 11100030;
	public static final int FUNCTIONALNODE_SUBJECTAREA_DELETE = 11100040;
	
	/**
	 * Russian labels for the subject area nodes. Each label sits beside the node ID it names.
	 */
	public static final String FUNCTIONALNODE_SUBJECTAREA_LIST_DESIGNATION = "Предметные области"; 
	public static final String FUNCTIONALNODE_SUBJECTAREA_NEW_DESIGNATION = "Новая предметная область"; 
	public static final String FUNCTIONALNODE_SUBJECTAREA_EDIT_DESIGNATION = "Редактирование пр. обл."; 
	public static final String FUNCTIONALNODE_SUBJECTAREA_DISPLAY_DESIGNATION = "Просмотр пр. обл."; 
	public static final String FUNCTIONALNODE_SUBJECTAREA_DELETE_DESIGNATION = "Удаление пр. обл."; 
	public static final String FUNCTIONALNODE_SUBJECTAREA_COPY_DESIGNATION = "Копирование пр. обл."; 
	
	// Управление требованиями
	public static final int FUNCTIONALNODE_REQUIREMENT_MGMT = 12000000;
	/**
	 * Requirement nodes use 121, 122 and 123 for rubrics, source rubrics and requirements. Each
	 * then adds the same action suffixes, for example 12100005 for a new rubric.
	 */
	public static final int FUNCTIONALNODE_REQUIREMENTRUBRIC_LIST = 12100000;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_LIST = 12200000;
	public static final int FUNCTIONALNODE_REQUIREMENT_LIST = 12300000;
	
	public static final int FUNCTIONALNODE_REQUIREMENTRUBRIC_NEW = 12100005;
	public static final int FUNCTIONALNODE_REQUIREMENTRUBRIC_EDIT = 12100010;
	public static final int FUNCTIONALNODE_REQUIREMENTRUBRIC_DISPLAY = 12100020;
	public static final int FUNCTIONALNODE_REQUIREMENTRUBRIC_DELETE = 12100040;
	
	public static final String FUNCTIONALNODE_REQUIREMENTRUBRIC_TREE_DESIGNATION = "Группы требований";
	public static final String FUNCTIONALNODE_REQUIREMENTRUBRIC_NEW_DESIGNATION = "Новая группа требований";
	public static final String FUNCTIONALNODE_REQUIREMENTRUBRIC_EDIT_DESIGNATION = "Редактирование группы требований";
	public static final String FUNCTIONALNODE_REQUIREMENTRUBRIC_DISPLAY_DESIGNATION = "Просмотр группы требований";
	public static final String FUNCTIONALNODE_REQUIREMENTRUBRIC_DELETE_DESIGNATION = "Удаление группы требований";
	
	/**
	 * Source rubric actions add suffixes beyond 40: 100 and 105 for header and footer text, 110
	 * for the requirement list and 120 for references. They are declared out of numeric order,
	 * with COPY 30 before DISPLAY 20.
	 */
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_NEW = 12200005;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_EDIT = 12200010;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_COPY = 12200030;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_DISPLAY = 12200020;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_DELETE = 12200040;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_EDITHEADERTEXT = 12200100;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_EDITFOOTERTEXT = 12200105;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_REQLIST = 12200110;
	public static final int FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_REFERENCES = 12200120;
	
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_TREE_DESIGNATION = "Источники требований";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_NEW_DESIGNATION = "Новый источник требований";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_REQLIST_DESIGNATION = "Требования";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_NEW_REFERENCES_DESIGNATION = "Добавить ссылку";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_ADD_REQUIREMENT_DESIGNATION = "Добавить требование";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_SORTBY_REQUIREMENTRUBRICS = "Упорядочить с привязкой к группам";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_SORTBY_PLAIN = "Убрать привязку к группам";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_EDIT_DESIGNATION = "Редактирование источника требований";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_COPY_DESIGNATION = "Копирование источника требований";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_DISPLAY_DESIGNATION = "Просмотр источника требований";
	public static final String FUNCTIONALNODE_REQUIREMENTSOURCERUBRIC_DELETE_DESIGNATION = "Удаление источника требований";

	/**
	 * Requirement actions reuse 110 and 120 as in the source rubric block, then add 130, 140, 150
	 * and 160 for source rubric assignment, the showing, template values and references.
	 */
	public static final int FUNCTIONALNODE_REQUIREMENT_NEW = 12300005;
	public static final int FUNCTIONALNODE_REQUIREMENT_EDIT = 12300010;
	public static final int FUNCTIONALNODE_REQUIREMENT_DISPLAY = 12300020;
	public static final int FUNCTIONALNODE_REQUIREMENT_DELETE = 12300040;
	public static final int FUNCTIONALNODE_REQUIREMENT_ASSIGNREQUIREMENTRUBRICS = 12300120;
	public static final int FUNCTIONALNODE_REQUIREMENT_ASSIGNREQUIREMENTSOURCERUBRICS = 12300130;
	public static final int FUNCTIONALNODE_REQUIREMENT_EDITSHOWING = 12300140;
	public static final int FUNCTIONALNODE_REQUIREMENT_EDITTEMPLATEVALUES = 12300150;
	public static final int FUNCTIONALNODE_REQUIREMENT_REQLIST = 12300110;
	public static final int FUNCTIONALNODE_REQUIREMENT_REFERENCES = 12300160;
	
	/**
	 * Template values use the 124 prefix with the usual suffixes plus 120 for adding a reference.
	 */
	public static final int FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_NEW = 12400005;
	public static final int FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_EDIT = 12400010;
	public static final int FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_DISPLAY= 12400020;
	public static final int FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_DELETE = 12400040;
	public static final int FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_ADDREFERENCE = 12400120;
	public static final int FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_COPY = 12400030;
	
	/**
	 * Recommendation nodes have no NEW entry and start at EDIT 12500010.
	 */
	public static final int FUNCTIONALNODE_RECOMMENDATION_EDIT = 12500010;
	public static final int FUNCTIONALNODE_RECOMMENDATION_DISPLAY = 12500020;
	public static final int FUNCTIONALNODE_RECOMMENDATION_DELETE = 12500040;
	public static final int FUNCTIONALNODE_RECOMMENDATION_ADDREFERENCE = 12500120;
	public static final int FUNCTIONALNODE_RECOMMENDATION_COPY = 12500030;

	/**
	 * Showing nodes use the 126 prefix and have no NEW entry. Their assignment actions at 120, 130
	 * and 140 mirror the requirement block.
	 */
	public static final int FUNCTIONALNODE_SHOWING_EDIT = 12600010;
	public static final int FUNCTIONALNODE_SHOWING_DISPLAY = 12600020;
	public static final int FUNCTIONALNODE_SHOWING_DELETE = 12600040;
	public static final int FUNCTIONALNODE_SHOWING_ASSIGNREQUIREMENTRUBRICS = 12600120;
	public static final int FUNCTIONALNODE_SHOWING_ASSIGNREQUIREMENTSOURCERUBRICS = 12600130;
	public static final int FUNCTIONALNODE_SHOWING_ASSIGNPARAMETERS = 12600140;

	public static final String FUNCTIONALNODE_SHOWING_EDIT_DESIGNATION = "Редактирование доп. вопроса";
	public static final String FUNCTIONALNODE_SHOWING_ASSIGNPARAMETERS_DESIGNATION = "Рекомендованные параметры";
	
	public static final String FUNCTIONALNODE_SHOWINGVALUE_VIEW_DESIGNATION = "Оценка ИБ";

	/**
	 * Value type nodes use 130 followed by zeros and only EDIT, DISPLAY and DELETE suffixes.
	 */
	public static final int FUNCTIONALNODE_VALUETYPE_EDIT = 13000010;
	public static final int FUNCTIONALNODE_VALUETYPE_DISPLAY = 13000020;
	public static final int FUNCTIONALNODE_VALUETYPE_DELETE = 13000040;
	
	public static final String FUNCTIONALNODE_REQUIREMENT_EDIT_DESIGNATION = "Редактирование требования";
	public static final String FUNCTIONALNODE_REQUIREMENT_DISPLAY_DESIGNATION = "Просмотр требования";
	public static final String FUNCTIONALNODE_REQUIREMENT_DELETE_DESIGNATION = "Удаление требования";
	
	public static final String FUNCTIONALNODE_REQUIREMENT_LIST_DESIGNATION = "Требования";
	public static final String FUNCTIONALNODE_REQUIREMENT_NEW_DESIGNATION = "Новое требование";
	public static final String FUNCTIONALNODE_REQUIREMENT_EDITSHOWING_DESIGNATION = "Формализация";
	public static final String FUNCTIONALNODE_REQUIREMENT_TEMPLATEVALUES_DESIGNATION = "Требуемые значения";
	

	// Управление ИБ; 8-ой разряд: actions
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_LIST = 21100000;
	/**
	 * Inquirer form nodes use 211 for rubrics, 212 for form types, 213 for assignments and 221 for
	 * the target object tree, each with the same action suffixes.
	 */
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_NEW = 21100005;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_EDIT = 21100010;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_DELETE = 21100040;
	
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_TREE_DESIGNATION = "Категории опросных листов";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_NEW_DESIGNATION = "Новая категория опросных листов";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_EDIT_DESIGNATION = "Редактирование категории";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPERUBRIC_DELETE_DESIGNATION = "Удаление категории";
	
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_LIST = 21200000;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_NEW = 21200005;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_EDIT = 21200010;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_DELETE = 21200040;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_COPY = 21200030;
	/**
	 * Form type actions beyond the basic five use 100, 110, 120 and 130, following the same
	 * extended-suffix scheme as the requirement block.
	 */
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_REQLIST = 21200100;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_ASSIGN = 21200110;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_ASSIGNORGUNITS = 21200120;
	public static final int FUNCTIONALNODE_INQUIRERFORMTYPE_ADD_SHOWING = 21200130;
	
	public static final int FUNCTIONALNODE_TARGETOBJECT_TREE = 22100000;
	
	public static final int FUNCTIONALNODE_SOZASSIGNMENT_NEW = 21300005;
	public static final int FUNCTIONALNODE_SOZASSIGNMENT_EDIT = 21300010;
	public static final int FUNCTIONALNODE_SOZASSIGNMENT_DELETE = 21300040;
	
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_LIST_DESIGNATION = "Опросные листы";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_NEW_DESIGNATION = "Новый опросный лист";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_EDIT_DESIGNATION = "Редактирование опросного листа";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_DELETE_DESIGNATION = "Удаление опросного листа";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_REQLIST_DESIGNATION = "Список требований и доп. вопросов";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_ASSIGN_DESIGNATION = "Назначения для оценки АИТС";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_ASSIGNORGUNITS_DESIGNATION = "Назначения для оценки подразделений";
	public static final String FUNCTIONALNODE_TARGETOBJECT_TREE_DESIGNATION = "АИТС";
	
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_ADD_REQUIREMENT_DESIGNATION = "Добавить требование";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_ADD_REQUIREMENT_FROM_REQUIREMENTSOURCERUBRIC_DESIGNATION = "Добавить источник требований";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_ADD_SHOWING_DESIGNATION = "Добавить доп. вопрос";
	
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_ADD_SHOWING_FOR_AUDIT_DESIGNATION = "Добавить вопрос";
	
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_SORTBY_REQUIREMENTRUBRICS = "Упорядочить с привязкой к группам";
	public static final String FUNCTIONALNODE_INQUIRERFORMTYPE_SORTBY_PLAIN = "Убрать привязку к группам";
	
	/**
	 * List nodes for three object kinds come in pairs that differ only in the last digit, 0 or 1:
	 * 31100000 and 31100001, 32100000 and 32100001, 33100000 and 33100001.
	 */
	public static final int FUNCTIONALNODE_SOZOBJECT_LIST = 31100000;
	public static final int FUNCTIONALNODE_TARGETOBJECT_LIST = 31100001;
	public static final int FUNCTIONALNODE_ORGUNIT_LIST = 33100000;
	public static final int FUNCTIONALNODE_SOZOBJECT_INQUIRERFORMUNIT_LIST = 32100000;
	public static final int FUNCTIONALNODE_TARGETOBJECT_INQUIRERFORMUNIT_LIST = 32100001;
	public static final int FUNCTIONALNODE_ORGUNIT_INQUIRERFORMUNIT_LIST = 33100001; 
	public static final int FUNCTIONALNODE_INQUIRERFORMUNIT_EDIT = 32100010;
	public static final int FUNCTIONALNODE_INQUIRERFORMUNIT_DISPLAY = 32100020;
	public static final int FUNCTIONALNODE_INQUIRERFORMUNIT_SELECTREQSHOWING = 32100170;
	/**
	 * USERACCESS is 32100011, one above EDIT at 32100010, so it does not follow the 05, 10, 20,
	 * 30, 40 action suffixes.
	 */
	public static final int FUNCTIONALNODE_INQUIRERFORMUNIT_USERACCESS = 32100011;
	
	public static final String FUNCTIONALNODE_SOZOBJECT_LIST_DESIGNATION = "АИТС";
	public static final String FUNCTIONALNODE_ORGUNIT_LIST_DESIGNATION = "Структура организации";
	public static final String FUNCTIONALNODE_INQUIRERFORMUNIT_LIST_DESIGNATION = "Опросные листы";

	/**
	 * AIB nodes use 41 for reports and 42 for results, and SHOWVALUES adds the EDIT-like suffix 10
	 * to the rubric report node.
	 */
	public final static int FUNCTIONALNODE_AIB_REPORTS_BY_RUBRIC = 41100000;
	public final static int FUNCTIONALNODE_AIB_REPORTS_BY_REQUIREMENT = 41200000;
	public final static int FUNCTIONALNODE_AIB_TARGETOBJECTS = 42100000;
	public final static int FUNCTIONALNODE_AIB_INQUIRERFORMUNIT_LIST = 42200000;
	public final static int FUNCTIONALNODE_AIB_REPORTS_SHOWVALUES = 41100010;
	
	public final static String FUNCTIONALNODE_AIB_REPORTS_BY_RUBRIC_DESIGNATION = "Отчеты ИБ: по группам требований";
	public final static String FUNCTIONALNODE_AIB_REPORTS_BY_REQUIREMENT_DESIGNATION = "Отчеты ИБ: по требованию";
	public final static String FUNCTIONALNODE_AIB_INQUIRERFORMUNIT_LIST_DESIGNATION = "Опросные листы: результаты заполнения";
	/**
	 * Same label as FUNCTIONALNODE_AIB_INQUIRERFORMUNIT_LIST_DESIGNATION, so the two nodes cannot
	 * be told apart by their shown text.
	 */
	public final static String FUNCTIONALNODE_AIB_TARGETOBJECTS_DESIGNATION = "Опросные листы: результаты заполнения";
	
	public final static int FUNCTIONALNODE_AIB_AUDIT_INQUIRERFORMUNIT_LIST = 42200001;
	/**
	 * The audit variants add 1 to the matching AIB list nodes: 42200000 becomes 42200001 and
	 * 42100000 becomes 42100001.
	 */
	public final static int FUNCTIONALNODE_AIB_AUDIT_TARGETOBJECT_LIST = 42100001;
	
	public final static String FUNCTIONALNODE_AIB_AUDIT_INQUIRERFORMUNIT_LIST_DESIGNATION = "Результаты заполнения: опросные листы";
	public final static String FUNCTIONALNODE_AIB_AUDIT_TARGETOBJECT_LIST_DESIGNATION = "Результаты заполнения: АИТС";
	
	public static final String FUNCTIONALNODE_TARGETOBJECT_NEW_DESIGNATION = "Новый объект АИТС";

	/**
	 * The UIB functional nodes are Strings, not ints like the other FUNCTIONALNODE_ constants.
	 * They must be compared with equals and cannot be used where an int node ID is expected.
	 */
	public static final String FUNCTIONALNODE_UIB_INCIDENT_LIST = "incident_list";
	public static final String FUNCTIONALNODE_UIB_RULE_LIST = "rule_list";
	public static final String FUNCTIONALNODE_UIB_ORDER_LIST = "order_list";
	public static final String FUNCTIONALNODE_UIB_MONITORING = "incidentmonitoring";
	public static final String FUNCTIONALNODE_UIB_IB_STATE = "ibstate";
	public static final String FUNCTIONALNODE_UIB_NOTIFICATIONS = "usernotificationitems";
	public static final String FUNCTIONALNODE_UIB_USERACCESSMGMT = "orgunitlist";
	public static final String FUNCTIONALNODE_UIB_TASKS = "tasks";

	// Заголовки диалогов
	public final static String DIALOGTITLE_REQUIREMENTSOURCERUBRIC_SEARCHOBJECT = "Выбрать источник требований";
	/**
	 * Three dialogs share the same parent-selection title. Titles are shown text only and do not
	 * need to be unique.
	 */
	public final static String DIALOGTITLE_INQUIRERFORMTYPERUBRIC_SEARCHPARENT = "Выбрать родительский объект";
	public final static String DIALOGTITLE_REQUIREMENTSOURCERUBRIC_SEARCHPARENT = "Выбрать родительский объект";
	
	public final static String DIALOGTITLE_REQUIREMENTSOURCERUBRIC_SEARCHREFERENCE = "Добавить ссылку на др. источник требований";
	public final static String DIALOGTITLE_INQUIRERFORMTYPE_SEARCHINQUIRERFORMTYPERUBRIC = "Выбрать категорию";
	public final static String DIALOGTITLE_REQUIREMENT_SEARCHREQUIREMENTSOURCERUBRIC = "Выбрать источники требований";
	public final static String DIALOGTITLE_REQUIREMENT_SEARCHREQUIREMENTRUBRIC = "Выбрать группы требований";
	public final static String DIALOGTITLE_REQUIREMENTSOURCERUBRIC_ADDREQUIREMENT = "Добавить требования";
	public final static String DIALOGTITLE_REQUIREMENT_SEARCHREQUIREMENT = "Выбрать требование";
	public final static String DIALOGTITLE_REQUIREMENTRUBRIC_SEARCHPARENT = "Выбрать родительский объект";
	public final static String DIALOGTITLE_INQUIRERFORMTYPE_ADDREQUIREMENT = "Добавить требования";
	public final static String DIALOGTITLE_INQUIRERFORMTYPE_ADDREQUIREMENTSOURCERUBRIC = "Добавить требования из источников";
	public final static String DIALOGTITLE_INTERVAL_ADD = "Создание интервала";
	public final static String DIALOGTITLE_INTERVAL_EDIT = "Редактирование интервала";
	public final static String DIALOGTITLE_INQUIRERFORMUNIT_SELECTREQSHOWING = "Выбрать требование / доп. вопрос";
	public final static String DIALOGTITLE_TARGETOBJECT_SEARCH = "Выбрать АИТС";
	public final static String DIALOGTITLE_DOCUMENTGROUP_SEARCHOBJECT = "Выбрать группу документов";
	public final static String DIALOGTITLE_DOCUMENTVERSION_SEARCHOBJECT = "Выбрать документ";
	public final static String DIALOGTITLE_DOCUMENTVERSION_ADD = "Наименование нового документа";
	
	/**
	 * The edit and display labels for template values below share the same text, and only the new
	 * label differs.
	 */
	public static final String FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_NEW_DESIGNATION = "Новое требуемое значение";
	public static final String FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_EDIT_DESIGNATION = "Требуемые значения";
	
	public static final String FUNCTIONALNODE_SHOWINGTEMPLATEVALUE_DISPLAY_DESIGNATION = "Требуемые значения";

	public static final String FUNCTIONALNODE_RECOMENDATION_NEW_DESIGNATION = "Рекомендации по оценке";
	public static final String FUNCTIONALNODE_RECOMENDATION_EDIT_DESIGNATION = "Рекомендации по оценке";
	
	public static final String FUNCTIONALNODE_RECOMENDATION_DISPLAY_DESIGNATION = "Рекомендации по оценке";

	/**
	 * The text Без группы (No group) is used as the name of the virtual rubric.
	 */
	public static final String REQUIREMENTRUBRIC_VIRTUAL_NAME = "Без группы";
	
	// Наименования классов в StructureObjectDto
	public static final String STRUCTURE_OBJECT_DTO_CLASSNAME_ROAD = "Зона ответственности";
	/**
	 * These class names are Russian display words, not the Class_ identifiers used elsewhere in
	 * this class.
	 */
	public static final String STRUCTURE_OBJECT_DTO_CLASSNAME_AS = "Автоматизированная система";

	//КАТЕГОРИРОВАНИЕ
	
	// функциональные узлы; 8-ой разряд: actions
	
	// Управление категорийной папкой
	public static final int FUNCTIONALNODE_CATEGORYFOLDER_SEARCH = 51110000;
	/**
	 * Category folder nodes change the fourth digit instead of the last two: SEARCH 51110000, NEW
	 * 51120000, EDIT 51130000, DELETE 51140000. They do not follow the 05, 10, 20, 40 suffixes
	 * used above.
	 */
	public static final int FUNCTIONALNODE_CATEGORYFOLDER_NEW = 51120000;
	public static final int FUNCTIONALNODE_CATEGORYFOLDER_EDIT = 51130000;
	public static final int FUNCTIONALNODE_CATEGORYFOLDER_DELETE = 51140000;

	public static final String FUNCTIONALNODE_CATEGORYFOLDER_NEW_DESIGNATION = "Новая папка"; 
	public static final String FUNCTIONALNODE_CATEGORYFOLDER_EDIT_DESIGNATION = "Изменить папку"; 
	public static final String FUNCTIONALNODE_CATEGORYFOLDER_DELETE_DESIGNATION = "Удалить папку"; 
	public static final String DIALOGTITLE_CATEGORYFOLDER_SEARCHPARENT = "Выбрать родительскую папку";

	// Иерархии 
	public static final int FUNCTIONALNODE_CATEGORYHIERARCHY_SEARCH = 51210000;
	/**
	 * Category hierarchy nodes use the same fourth-digit scheme under 512.
	 */
	public static final int FUNCTIONALNODE_CATEGORYHIERARCHY_NEW = 51220000;
	public static final int FUNCTIONALNODE_CATEGORYHIERARCHY_EDIT = 51230000;
	public static final int FUNCTIONALNODE_CATEGORYHIERARCHY_DELETE = 51240000;

	public static final String FUNCTIONALNODE_CATEGORYHIERARCHY_NEW_DESIGNATION = "Новая иерархия"; 
	public static final String FUNCTIONALNODE_CATEGORYHIERARCHY_LIST_DESIGNATION = "Список иерархий"; 
	public static final String FUNCTIONALNODE_CATEGORYHIERARCHY_EDIT_DESIGNATION = "Изменить иерархию"; 
	public static final String FUNCTIONALNODE_CATEGORYHIERARCHY_DELETE_DESIGNATION = "Удалить иерархию";
	
	
	// --------------------------------Параметры-----------------------
	public static final int FUNCTIONALNODE_PARAMETERRUBRIC_SEARCH = 71110000;
	/**
	 * Parameter rubric nodes use the fourth-digit scheme under 711.
	 */
	public static final int FUNCTIONALNODE_PARAMETERRUBRIC_NEW = 71120000;
	public static final int FUNCTIONALNODE_PARAMETERRUBRIC_EDIT = 71130000;
	public static final int FUNCTIONALNODE_PARAMETERRUBRIC_DELETE = 71140000;

	public static final String FUNCTIONALNODE_PARAMETERRUBRIC_NEW_DESIGNATION = "Новая группа параметров"; 
	public static final String FUNCTIONALNODE_PARAMETERRUBRIC_TREE_DESIGNATION = "Список групп параметров"; 
	public static final String FUNCTIONALNODE_PARAMETERRUBRIC_EDIT_DESIGNATION = "Изменить группу параметров"; 
	public static final String FUNCTIONALNODE_PARAMETERRUBRIC_DELETE_DESIGNATION = "Удалить группу параметров";
	public static final String DIALOGTITLE_PARAMETERRUBRIC_SEARCHPARENT = "Выбрать родительскую группу параметров";
	
	/**
	 * Parameter nodes move to 812 and add DISPLAY as 5 in the fourth digit.
	 */
	public static final int FUNCTIONALNODE_PARAMETER_SEARCH = 81210000;
	public static final int FUNCTIONALNODE_PARAMETER_NEW = 81220000;
	public static final int FUNCTIONALNODE_PARAMETER_EDIT = 81230000;
	public static final int FUNCTIONALNODE_PARAMETER_DELETE = 81240000;
	public static final int FUNCTIONALNODE_PARAMETER_DISPLAY = 81250000;

	public static final String FUNCTIONALNODE_PARAMETER_NEW_DESIGNATION = "Новый параметр";
	public static final String FUNCTIONALNODE_PARAMETER_LIST_DESIGNATION = "Список параметров";
	public static final String FUNCTIONALNODE_PARAMETER_EDIT_DESIGNATION = "Изменить параметр";
	public static final String FUNCTIONALNODE_PARAMETER_DELETE_DESIGNATION = "Удалить параметр";
	public static final String FUNCTIONALNODE_PARAMETER_DISPLAY_DESIGNATION = "Просмотр параметра";

	// --------------------------------Значения параметров-----------------------

	public static final int FUNCTIONALNODE_PARAMETERVALUE_NEW = 91220000;
	/**
	 * Parameter value nodes use 912 with the same fourth-digit actions as parameters, including
	 * DISPLAY at 91250000.
	 */
	public static final int FUNCTIONALNODE_PARAMETERVALUE_EDIT = 91230000;
	public static final int FUNCTIONALNODE_PARAMETERVALUE_DELETE = 91240000;
	public static final int FUNCTIONALNODE_PARAMETERVALUE_DISPLAY = 91250000;

	public static final String FUNCTIONALNODE_PARAMETERVALUE_NEW_DESIGNATION = "Добавить значение";
	public static final String FUNCTIONALNODE_PARAMETERVALUE_EDIT_DESIGNATION = "Изменить значение";
	public static final String FUNCTIONALNODE_PARAMETERVALUE_DELETE_DESIGNATION = "Удалить значение";
	public static final String FUNCTIONALNODE_PARAMETERVALUE_DISPLAY_DESIGNATION = "Просмотреть значение";
	
	// --------------------ИСК------------------
	
	public static final int OPERATION_DOCUMENTGROUP_CHANGEHIERARCHYCHILD2 = 1601250;
	
	/**
	 * Document version statuses 602 and 604. No status between them is defined in this class.
	 */
	public static final int DOCUMENTVERSION_STATUS_INPROGRESS = 602;
	public static final int DOCUMENTVERSION_STATUS_PUBLISHED = 604;

	
	// -----------------------Дизайн--------------------------
	private static final Map<String, String> armDesignations;
	
	/**
	 * Looks up the label registered for the given ARM key in the HashMap. An unknown key, or null,
	 * returns null. The SOC, UIB and ISK keys return an empty string, so a caller that checks only
	 * for null still shows a blank label for them. The key must match exactly, including case.
	 */
	public static String getArmDesignation(String arm)
	{
		return armDesignations.get(arm);
	}

	
	
	static {
		// Runs once when the class is initialised. The map is private and only this block writes
		// to it, so after initialisation getArmDesignation reads a fixed set of 17 entries.
		armDesignations = new HashMap<String, String>();
		armDesignations.put(Constants.ARM_SUBJECTAREA, Constants.ARM_SUBJECTAREA_DESIGNATION);
		armDesignations.put(Constants.ARM_UZB, Constants.ARM_UZB_DESIGNATION);
		armDesignations.put(Constants.ARM_AIB, Constants.ARM_AIB_DESIGNATION);
		armDesignations.put(Constants.ARM_AO, Constants.ARM_AO_DESIGNATION);
		armDesignations.put(Constants.ARM_UTB, Constants.ARM_UTB_DESIGNATION);
		armDesignations.put(Constants.ARM_CAT, Constants.ARM_CAT_DESIGNATION);
		armDesignations.put(Constants.ARM_ADMIN, Constants.ARM_ADMIN_DESIGNATION);
		armDesignations.put(Constants.ARM_NIR_2010_1, Constants.ARM_NIR_2010_1_DESIGNATION);
		armDesignations.put(Constants.ARM_NIR_2010_2, Constants.ARM_NIR_2010_2_DESIGNATION);
		armDesignations.put(Constants.ARM_NIR_2010_3, Constants.ARM_NIR_2010_3_DESIGNATION);
		armDesignations.put(Constants.ARM_NIR_2011_1, Constants.ARM_NIR_2011_1_DESIGNATION);
		armDesignations.put(Constants.ARM_NIR_2011_2, Constants.ARM_NIR_2011_2_DESIGNATION);
		armDesignations.put(Constants.ARM_NIR_2011_3, Constants.ARM_NIR_2011_3_DESIGNATION);
		armDesignations.put(Constants.ARM_SOC_1, Constants.ARM_SOC_1_DESIGNATION);
		armDesignations.put(Constants.ARM_SOC_2, Constants.ARM_SOC_2_DESIGNATION);
		armDesignations.put(Constants.ARM_UIB_1, Constants.ARM_UIB_1_DESIGNATION);
		// Every ARM key declared in this class has an entry here. A new ARM key needs its own put
		// line, or getArmDesignation returns null for it.
		armDesignations.put(Constants.ARM_ISK, Constants.ARM_ISK_DESIGNATION);
	}
	
	/**
	 * Action values are compared as exact, case-sensitive strings. Most are lower-case words, and
	 * a few use camel case.
	 */
	public static final String ACTION_START = "start";
	public static final String ACTION_FINISH = "finish";
	public static final String ACTION_PUBLISH = "publish";
	public static final String ACTION_PRINT = "print";
	public static final String ACTION_LOCK = "lock";
    public static final String ACTION_UNLOCK = "unlock";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_SAVEAS = "saveAs";
	public static final String ACTION_SAVE_WO_VALIDATION = "saveWoValidation";
	public static final String ACTION_CREATEOBJECT = "createobject";
	public static final String ACTION_NOTIFY = "notify";
	public static final String ACTION_YES = "yes";
	public static final String ACTION_NO = "no";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_GET = "get";
	public static final String ACTION_GET_AMOUNT = "getAmount";
	public static final String ACTION_ADD_OPTION = "addOption";
	public static final String ACTION_DOWNLOAD_OPTION_FILE = "downloadOptionFile";
	public static final String ACTION_DELETE_OPTION_FILE =  "deleteOptionFile";
	public static final String ACTION_DISPLAY = "display";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_ARCHIVE = "archive";
	/**
	 * Moving up and down use moveUp and moveDown, camel-case values unlike most actions, so they
	 * must be sent with exactly that case.
	 */
	public static final String ACTION_UP = "moveUp";
	public static final String ACTION_DOWN = "moveDown";
	/**
	 * Each numbered family is its verb followed by a digit. The reference actions go up to 4 and
	 * the child actions up to 7.
	 */
	public static final String ACTION_ADD_REFERENCE_1 = "addreference1";
	public static final String ACTION_ADD_REFERENCE_2 = "addreference2";
	public static final String ACTION_ADD_REFERENCE_3 = "addreference3";
	public static final String ACTION_ADD_REFERENCE_4 = "addreference4";
	public static final String ACTION_ADD_CHILD_1 = "addchild1";
	public static final String ACTION_ADD_CHILD_2 = "addchild2";
	public static final String ACTION_ADD_CHILD_3 = "addchild3";
	public static final String ACTION_ADD_CHILD_4 = "addchild4";
	public static final String ACTION_ADD_CHILD_5 = "addchild5";
	public static final String ACTION_ADD_CHILD_6 = "addchild6";
	public static final String ACTION_ADD_CHILD_7 = "addchild7";
	public static final String ACTION_COPY_CHILD_1 = "copychild1";
	public static final String ACTION_COPY_CHILD_2 = "copychild2";
	public static final String ACTION_COPY_CHILD_3 = "copychild3";
	public static final String ACTION_COPY_CHILD_4 = "copychild4";
	public static final String ACTION_COPY_CHILD_5 = "copychild5";
	public static final String ACTION_COPY_CHILD_6 = "copychild6";
	public static final String ACTION_COPY_CHILD_7 = "copychild7";
	public static final String ACTION_GET_CHILD_1 = "getchild1";
	public static final String ACTION_GET_CHILD_2 = "getchild2";
	public static final String ACTION_GET_CHILD_3 = "getchild3";
	public static final String ACTION_GET_CHILD_4 = "getchild4";
	public static final String ACTION_GET_CHILD_5 = "getchild5";
	public static final String ACTION_GET_CHILD_6 = "getchild6";
	public static final String ACTION_GET_CHILD_7 = "getchild7";
	public static final String ACTION_VIEW_CHILD_1 = "viewchild1";
	public static final String ACTION_VIEW_CHILD_2 = "viewchild2";
	public static final String ACTION_VIEW_CHILD_3 = "viewchild3";
	public static final String ACTION_VIEW_CHILD_4 = "viewchild4";
	public static final String ACTION_VIEW_CHILD_5 = "viewchild5";
	public static final String ACTION_VIEW_CHILD_6 = "viewchild6";
	public static final String ACTION_VIEW_CHILD_7 = "viewchild7";
	public static final String ACTION_EDIT_CHILD_1 = "editchild1";
	public static final String ACTION_EDIT_CHILD_2 = "editchild2";
	public static final String ACTION_EDIT_CHILD_3 = "editchild3";
	public static final String ACTION_EDIT_CHILD_4 = "editchild4";
	public static final String ACTION_EDIT_CHILD_5 = "editchild5";
	public static final String ACTION_EDIT_CHILD_6 = "editchild6";
	public static final String ACTION_EDIT_CHILD_7 = "editchild7";
	public static final String ACTION_SAVE_CHILD_1 = "savechild1";
	public static final String ACTION_SAVE_CHILD_2 = "savechild2";
	public static final String ACTION_SAVE_CHILD_3 = "savechild3";
	public static final String ACTION_SAVE_CHILD_4 = "savechild4";
	public static final String ACTION_SAVE_CHILD_5 = "savechild5";
	public static final String ACTION_SAVE_CHILD_6 = "savechild6";
	public static final String ACTION_SAVE_CHILD_7 = "savechild7";
	public static final String ACTION_MOVE_CHILD_1 = "movechild1";
	public static final String ACTION_MOVE_CHILD_2 = "movechild2";
	public static final String ACTION_MOVE_CHILD_3 = "movechild3";
	public static final String ACTION_MOVE_CHILD_4 = "movechild4";
	public static final String ACTION_MOVE_CHILD_5 = "movechild5";
	public static final String ACTION_MOVE_CHILD_6 = "movechild6";
	public static final String ACTION_MOVE_CHILD_7 = "movechild7";
	public static final String ACTION_SEARCH_CHILD_1 = "searchchild1";
	public static final String ACTION_SEARCH_CHILD_2 = "searchchild2";
	public static final String ACTION_SEARCH_CHILD_3 = "searchchild3";
	public static final String ACTION_SEARCH_CHILD_4 = "searchchild4";
	public static final String ACTION_SEARCH_CHILD_5 = "searchchild5";
	public static final String ACTION_SEARCH_CHILD_6 = "searchchild6";
	public static final String ACTION_SEARCH_CHILD_7 = "searchchild7";
	public static final String ACTION_DELETE_CHILD_1 = "deletechild1";
	public static final String ACTION_DELETE_CHILD_2 = "deletechild2";
	public static final String ACTION_DELETE_CHILD_3 = "deletechild3";
	public static final String ACTION_DELETE_CHILD_4 = "deletechild4";
	public static final String ACTION_DELETE_CHILD_5 = "deletechild5";
	public static final String ACTION_DELETE_CHILD_6 = "deletechild6";
	public static final String ACTION_DELETE_CHILD_7 = "deletechild7";
	/**
	 * Start and stop exist only for child 1. No other child number has them.
	 */
	public static final String ACTION_START_CHILD_1 = "startchild1";
	public static final String ACTION_STOP_CHILD_1 = "stopchild1";
	public static final String ACTION_START_SEARCH = "startsearch";
	public static final String ACTION_SEARCH = "search";
    public static final String ACTION_RESET = "reset";
	public static final String ACTION_SEARCH_OBJECT = "searchObject";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_VIEW = "view";
	/**
	 * The unnumbered viewchild and editchild are the leading text of viewchild1, editchild1 and
	 * their siblings, so only an exact comparison, not a prefix test, tells them apart.
	 */
	public static final String ACTION_VIEW_CHILD = "viewchild";
	public static final String ACTION_EDIT_CHILD = "editchild";
	public static final String ACTION_REFRESH = "refresh";
	public static final String ACTION_RELOAD = "reload";
	public static final String ACTION_ORDERBY = "orderby";
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_READ = "read";
	public static final String ACTION_CHECK = "check";
	public static final String ACTION_SELECT = "select";
	public static final String ACTION_CONTINUE = "continue";
	public static final String ACTION_BACK = "back";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_EXPAND_VALUE_NODE = "expand";
	public static final String ACTION_COLLAPSE_VALUE_NODE = "collapse";
	public static final String ACTION_SHOW_INFO_PANEL = "showInfoPanel";
	public static final String ACTION_CLOSE_INFO_PANEL = "closeInfoPanel";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_OPEN = "open";
	/**
	 * Select-all and deselect-all are lower-case single words with no separator.
	 */
	public static final String ACTION_SELECT_ALL="selectall";
	public static final String ACTION_DESELECT_ALL="deselectall";
    public static final String ACTION_PREPARE_DOWNLOAD_FILE = "prepareDownloadFile";
    public static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    public static final String ACTION_ADD_FILE = "addFile";
    public static final String ACTION_DELETE_FILE = "deleteFile";
	public static final String ACTION_SHOW_OBJECTS = "showObjects";
	public static final String ACTION_SETUP = "setup";
	public static final String ACTION_ASSIGN = "assign";
	public static final String ACTION_ASSIGN_2 = "assign2";
	public static final String ACTION_COPY = "copy";
	public static final String ACTION_PASTE = "paste";
	public static final String ACTION_EXPORT = "export";
	public static final String ACTION_IMPORT = "import";
	public static final String ACTION_SORT = "sort";
	public static final String ACTION_LOAD_OBJECTS = "loadobjects";
	/**
	 * Five generic helper actions, helper1 to helper5.
	 */
	public static final String ACTION_HELPER_1 = "helper1";
	public static final String ACTION_HELPER_2 = "helper2";
	public static final String ACTION_HELPER_3 = "helper3";
	public static final String ACTION_HELPER_4 = "helper4";
	public static final String ACTION_HELPER_5 = "helper5";
	public static final String ACTION_SWITCH = "switch";
	public static final String ACTION_REPORT = "report";
	/**
	 * Paging actions: changepage for a chosen page, plus first, last, next and previous.
	 */
	public static final String ACTION_CHANGE_PAGE = "changepage";
	public static final String ACTION_GOTO_FIRSTPAGE = "firstpage";
	public static final String ACTION_GOTO_LASTPAGE = "lastpage";
	public static final String ACTION_GOTO_NEXTPAGE = "nextpage";
	public static final String ACTION_GOTO_PREVIOUSPAGE = "previouspage";


	/**
	 * Russian button labels. The Yes and No labels equal the boolean string values
	 * METATYPE_BOOLEAN_TRUE_STRING_VALUE and METATYPE_BOOLEAN_FALSE_STRING_VALUE.
	 */
	public static final String ACTION_YES_DESIGNATION = "Да";
	public static final String ACTION_NO_DESIGNATION = "Нет";
	public static final String ACTION_ADD_DESIGNATION = "Добавить";
	public static final String ACTION_REFRESH_DESIGNATION = "Обновить";
	public static final String ACTION_ADD_RUBRIC_DESIGNATION = "Добавить рубрику";
	public static final String ACTION_ADD_CHILD_RUBRIC_DESIGNATION = "Добавить подрубрику";
	public static final String ACTION_SORT_DESIGNATION = "Упорядочить";
	public static final String ACTION_SAVE_DESIGNATION = "Сохранить";
	public static final String ACTION_SAVEAS_DESIGNATION = "Сохранить как...";
	public static final String ACTION_CONTINUE_DESIGNATION = "Продолжить";
	public static final String ACTION_SHOW_HOST_VALUES_DESIGNATION = "Показать значения свойств";
	public static final String ACTION_SELECT_ALL_DESIGNATION = "Выделить все";
	public static final String ACTION_DESELECT_ALL_DESIGNATION = "Снять выделение";
	public static final String ACTION_SAVE_PREDEFINED_HOST_PROPERTIES_DESIGNATION = "Установить выбранные предпочтения";
	public static final String ACTION_BACK_DESIGNATION = "Назад";
	public static final String ACTION_NEXT_DESIGNATION = "Далее";
	public static final String ACTION_CANCEL_DESIGNATION = "Отмена";
	public static final String ACTION_CLOSE_DESIGNATION = "Закрыть";
	public static final String ACTION_DELETE_DESIGNATION = "Удалить";
	public static final String ACTION_SEARCH_DESIGNATION = "Поиск";
    public static final String ACTION_RESET_DESIGNATION = "Сброс";
	public static final String ACTION_SHOW_OBJECTS_DESIGNATION = "Показать объекты";
	public static final String ACTION_SETUP_DESIGNATION = "Установить";
	public static final String ACTION_ASSIGN_OBJECTS_DESIGNATION = "Назначить";
	public static final String ACTION_COPY_DESIGNATION = "Копировать";
	public static final String ACTION_PRINT_DESIGNATION = "Печать";
	public static final String ACTION_REPORT_DESIGNATION = "Отчет";


	/**
	 * File location keys. The value for uc_valuefile uses an underscore, while the other two have
	 * none.
	 */
	public final static String FILE_LOCATION_VALUEFILE = "valuefile";
	public final static String FILE_LOCATION_UCVALUEFILE = "uc_valuefile";
	public final static String FILE_LOCATION_TEMPFILE = "tempfile";

	// возможные инфо-панели для GUI
	public static final String INFO_PANEL_PREDEFINED_OBJECT_MEASURES = "PredefinedObjectMeasuresPanel";
	/**
	 * Each info panel has a Predefined variant and a plain variant, and the two names differ only
	 * by that leading word.
	 */
	public static final String INFO_PANEL_OBJECT_MEASURES = "ObjectMeasuresPanel";
	public static final String INFO_PANEL_PREDEFINED_OBJECT_PARAMETERS = "PredefinedObjectParametersPanel";
	public static final String INFO_PANEL_OBJECT_PARAMETERS = "ObjectParametersPanel";

	// для функции определения цвета по состоянию активности
	public static final int STATE_ACTIVE = 10;
	/**
	 * The activity states 10 and 20 reuse the numbers of STATE_NOT_STARTED and STATE_IN_PROGRESS
	 * below. So 10 means active in one color function and not started in the other, and the
	 * function being called decides which.
	 */
	public static final int STATE_NONACTIVE = 20;

	// для функции определения цвета по состоянию начала работы
	public static final int STATE_NOT_STARTED = 10;
	/**
	 * Progress states step by 10 from 10 to 30, so the values increase from not started to
	 * finished.
	 */
	public static final int STATE_IN_PROGRESS = 20;
	public static final int STATE_FINISHED = 30;

	//типы "Типов"
	public static final int METATYPE_COMPOSITION = 10;
	/**
	 * Meta types go up in steps of 10 from 10 to 100, then jump to 160 for the tree type. The
	 * values 110 to 150 are not used in this class.
	 */
	public static final int METATYPE_TEXT = 20;
	public static final int METATYPE_DATE = 30;
	public static final int METATYPE_DATETIME = 40;
	public static final int METATYPE_TIME = 50;
	public static final int METATYPE_LIST = 60;
	public static final int METATYPE_FILE = 70;
	public static final int METATYPE_BOOLEAN = 80;
	public static final int METATYPE_INTEGER = 90;
	public static final int METATYPE_DOUBLE = 100;

	public static final int METATYPE_TREE = 160;

	// представление значения Boolean-типа в строковом формате
	public static final String METATYPE_BOOLEAN_TRUE_STRING_VALUE = "Да";
	/**
	 * Booleans are written as the Russian Да and Нет. Converting back must compare against these
	 * texts, not true or false.
	 */
	public static final String METATYPE_BOOLEAN_FALSE_STRING_VALUE = "Нет";

	// номер бита в поле AdditionalInfoMask из SozResponse
	public static final int SOZ_RESPONSE_ADDITIONAL_INFO_MASK_DATETIME = 1;
	
	// для сохранения файла в случае, когда по расширению найдено несколько типов файла
	public static final int DEFAULT_FILETYPE_ID = 1;
	
	// типы порядка для данных -- требования и группы требований
	public static final int REQUIREMENTS_ORDERTYPE_REQUIREMENT = 10;
	/**
	 * Two ordering modes, by requirement (10) and by requirement group (20). No other ordering
	 * value is defined here.
	 */
	public static final int REQUIREMENTS_ORDERTYPE_REQUIREMENTGROUP = 20;
}
