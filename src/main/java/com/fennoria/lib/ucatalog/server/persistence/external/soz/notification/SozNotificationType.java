/*
 * Maps one notification type to its own table row, which joins the base object row by primary key,
 * and exposes its eleven stored values both as typed value objects and as flat column properties.
 * JPA reads and writes the flat properties; each setter hands the loaded value to the inherited
 * relational value store. fillRelationalColumnValues then copies those stored values into the
 * typed fields, which the flat getters turn back into strings, ints and booleans. The class also
 * keeps a static table of operation keys and their Russian message templates, which
 * getOperationDescription looks up by exact key.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.soz.notification;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.xml.JaxbDateFormatAdapter;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostLoad;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 * Notification type describes what object changes must be reflected in notification message and when this message should be delivered.
 * 
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
		"all=" + SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTID + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTCLASSID + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_USERID + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_MESSAGEONLY + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_STATE + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_NAME + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_POSITIONINDEX + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_OPERATION, "tree=", "detail=",
		"grid=" + SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_NAME + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE + ","
				+ SozNotificationType.VALUETYPE_NAME_NOTIFICATIONTYPE_STATE, "export=",
		"criteria=", "report=" })
@XmlRootElement(name = "NotificationType")
@Entity
@Table(name = SozNotificationType.CLASS_RELATIONAL_TABLE_NAME_NOTIFICATIONTYPE)
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
public class SozNotificationType extends UcObject implements IObject,
		IUcRelationalObject {
    private static final long serialVersionUID = 1L;

    // Entity stored in SOZ_NOTIFICATIONTYPE and joined to its base row by OBJECTID. Each
    // persisted value has a value type name, a SQL column name, an EJB column name, a typed field
    // and a pair of *Value accessors. Adding a value means touching all of these, plus the data
    // container annotation, fillRelationalColumnValues, getSqlColumnName and getEjbColumnName. If
    // one is missed, that value silently maps to null or is never filled.
    public static final String CLASS_NAME = "Class_NotificationType";

    // Relation to the object
    protected static final String CLASS_RELATIONAL_TABLE_NAME_NOTIFICATIONTYPE = "SOZ_NOTIFICATIONTYPE";
    // The referenced object goes to REFOBJECTID because OBJECTID is already taken by the
    // primary-key join to the base row in the class annotation. getSqlColumnName maps the
    // object-id value type to this column, not to OBJECTID.
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTID = "REFOBJECTID";

    // Relational columns
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTCLASSID = "OBJECTCLASSID";
    // Each of these column names appears twice: in the @Column of the matching get...Value getter
    // and in getSqlColumnName. If the two disagree, JPA and the relational lookup point at
    // different columns.
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_USERID = "USERID";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE = "DELIVERYSCHEDULETYPE";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_STATE = "STATE";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN = "APPLYTOCHILDREN";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_MESSAGEONLY = "MESSAGEONLY";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYTYPE = "DELIVERYTYPE";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_NAME = "NAME";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_POSITIONINDEX = "POSITIONINDEX";
    protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OPERATION = "OPERATION";

    // Relational ejb columns
    protected static final String CLASS_RELATIONAL_EJB_NAME_NOTIFICATIONTYPE = "SozNotificationType";
    // These strings equal the JPA property names that come from the get...Value getters; for
    // example, getObjectIdValue gives objectIdValue. getEjbColumnName returns them, so renaming a
    // getter needs the matching constant renamed too.
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTID = "objectIdValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTCLASSID = "objectClassIdValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE = "deliveryScheduleTypeValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_USERID = "userIdValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN = "applyToChildrenValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_MESSAGEONLY = "messageOnlyValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_STATE = "stateValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYTYPE = "deliveryTypeValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_NAME = "nameValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_POSITIONINDEX = "positionIndexValue";
    protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_OPERATION = "operationValue";

    // Value types name
    /**
     * Id of the argusobject that represents class
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTID = "Type_NotificationType_ObjectId";
    /**
     * Id of the argusobjectclass which describes class of instantiated object
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTCLASSID = "Type_NotificationType_ObjectClassId";
    /**
     * Sheduled delivery time for sending messages
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE = "Type_NotificationType_DeliveryScheduleType";
    /**
     * User id who has created notification type
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_USERID = "Type_NotificationType_UserId";
    /**
     * True value for this data means that notification-operator must be applied to the children of object represented by refobjectgid
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN = "Type_NotificationType_ApplyToChildren";
    /**
     * True value for this flag means that notification will be delivered as Message even object have valid cell value for 'EMAIl' field.
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_MESSAGEONLY = "Type_NotificationType_MessageOnly";
    /**
     * Notification type is active or not
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_STATE = "Type_NotificationType_State";
    /**
     * Notification type is delivered as Email, only Message or Email and Message
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE = "Type_NotificationType_DeliveryType";
    /**
     * Name of the notification type
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_NAME = "Type_NotificationType_Name";
    /**
     * Position index of this notification in the list of all reminders
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_POSITIONINDEX = "Type_NotificationType_PositionIndex";
    /**
     * Value responsible for a subscribed operation index
     */
    public static final String VALUETYPE_NAME_NOTIFICATIONTYPE_OPERATION = "Type_NotificationType_Operation";

    // Types of Notifications
    public static final String NT_Email_And_Message = "Notificationtype_Email_And_Message";
    // These are text keys for the three delivery modes. Nothing in this class maps them to the
    // numeric delivery-type list indexes 0 to 2, so any such mapping must be kept in step wherever
    // it is done.
    public static final String NT_Message = "Notificationtype_Message";
    public static final String NT_Email = "Notificationtype_Email";

    // Relational value type names
    // Value type names of values saved in at least one relational column
    protected static final List<String> relationalReferencedValueTypeNames = new ArrayList<String>(
            3);
    static {
        // Only the three list-valued values (state, delivery type and schedule type) are
        // registered; the initial capacity of 3 matches that. The list is static and
        // getRelationalReferencedValueTypeNames hands out this same instance, so a caller's add or
        // remove changes it for every instance.
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_NOTIFICATIONTYPE_STATE);
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE);
        relationalReferencedValueTypeNames.add(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE);
    }

    // Value field indexes
    /**
     * Value index for field {@link #VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE} for delivery as Email.
     */
    public static final int FIELD_Type_NotificationType_DeliveryType_Email_Index = 0;
    /**
     * Value index for field {@link #VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE} for delivery as Message.
     */
    public static final int FIELD_Type_NotificationType_DeliveryType_Message_Index = 1;
    /**
     * Value index for field {@link #VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE} for delivery as Email and Message.
     */
    public static final int FIELD_Type_NotificationType_DeliveryType_EmailAndMessage_Index = 2;
    /**
     * Value index for field {@link #VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE} for no delivery.
     */
    public static final int FIELD_Type_NotificationType_DeliveryType_None_Index = 3;
    /**
     * Value index for field {@link #VALUETYPE_NAME_NOTIFICATIONTYPE_STATE} if notification type is set as active.
     */
    public static final int FIELD_Type_NotificationType_State_Active_Index = 10;
    /**
     * Value index for field {@link #VALUETYPE_NAME_NOTIFICATIONTYPE_STATE} if notification type is set as inactive.
     */
    public static final int FIELD_Type_NotificationType_State_InActive_Index = 20;
    /**
     * Notifications must be delivered immediately after action runtime
     */
    public static final int FIELD_Type_NotificationType_DeliveryScheduleType_Runtime_Index = 10;
    /**
     * Notifications must be delivered daily
     */
    public static final int FIELD_Type_NotificationType_DeliveryScheduleType_Daily_Index = 20;
    /**
     * Notifications must be delivered weekly
     */
    public static final int FIELD_Type_NotificationType_DeliveryScheduleType_Weekly_Index = 30;

  
	//operation consts
    public static final String FIELD_Type_NotificationType_Operation_assignUser_User = "assignUser_User";
    // The operation keys are the texts stored in the operation value of a notification type. The
    // map below uses the same strings as keys, so a key's text, not its constant name, is what
    // getOperationDescription matches.
    public static final String FIELD_Type_NotificationType_Operation_assignInquirerFormType_OrgunitOperator = "assignInquirerFormType_OrgunitOperator";
    public static final String FIELD_Type_NotificationType_Operation_missingOrgunitOperator_Operator = "missingOrgunitOperator_Operator";
    public static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitReadyForPublish_OrgunitOperator = "inquirerFormUnitReadyForPublish_OrgunitOperator";
    public static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_Operator = "inquirerFormUnitPublished_Operator";
    public static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_User = "inquirerFormUnitPublished_User";
    public static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitDeadline_All = "inquirerFormUnitDeadline_All";
    public static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitCommentIsAdded_All = "inquirerFormUnitCommentIsAdded_All";
    public static final String FIELD_Type_NotificationType_Operation_auditReportWarning = "auditReportWarning";
    public static final String FIELD_Type_NotificationType_Operation_auditReportError = "auditReportError";
    
    // The templates are private and reachable only through getOperationDescription. Placeholders
    // are written :param1, :param2 and so on, numbered from 1. Filling them in happens outside
    // this class; the text returned still contains the placeholders.
    private static final String FIELD_Type_NotificationType_Operation_assignUser_User_Description = "Пользователь :param1 назначен ответственным за заполнение опросного листа :param2";
    private static final String FIELD_Type_NotificationType_Operation_assignInquirerFormType_OrgunitOperator_Description = "Опросный лист :param1 назначен на подразделение :param2. Требуется назначить пользователя, ответственного за заполнение.";
    private static final String FIELD_Type_NotificationType_Operation_missingOrgunitOperator_Operator_Description = "В подразделении :param1 отсутствует оператор подразделения, который должен назначить пользователя, ответственного за заполнение опросного листа.";
    private static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitReadyForPublish_OrgunitOperator_Description = "Опросный лист :param1 готов к публикации";
    private static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_Operator_Description = "Опросный лист :param1 опубликован";
    private static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_User_Description = "Опросный лист :param1 опубликован";
    private static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitDeadline_All_Description = "inquirerFormUnitDeadline_All";
    // This template has three placeholders, and the third sits inside a parenthesis right after a
    // colon. Whatever fills it in must replace :param3 exactly, not a shorter prefix such as
    // :param1 inside a longer name.
    private static final String FIELD_Type_NotificationType_Operation_inquirerFormUnitCommentIsAdded_All_Description = "Пользователь :param1 добавил комментарий к опросному листу :param2 (вопрос: :param3)";
    private static final String FIELD_Type_NotificationType_Operation_auditReportWarning_Description = "Предупреждение об отклонении величины поля от требуемого значения";
    private static final String FIELD_Type_NotificationType_Operation_auditReportError_Description = "Предупреждение о значительном отклонении величины поля от требуемого значения";
    
    // The incident-handling operation keys start here. They share the description map with the
    // questionnaire operations above, so every key must stay unique across both groups or one
    // template silently replaces another.
    public static final String UIB_setIncidentResponsibleUser = "setIncidentResponsibleUser";
    public static final String UIB_includeUserToGriib = "includeUserToGriib";
    public static final String UIB_stepIsReadyForWork_stepResponsible = "stepIsReadyForWork_stepResponsible";
    public static final String UIB_stepIsFinished_incidentResponsible = "stepIsReadyForWork_incidentResponsible";
    
    
    // These four templates each take one placeholder, the incident identifier text, and are
    // private like the questionnaire ones.
    private static final String UIB_setIncidentResponsibleUser_Description = "Назначение пользователя ответственным за отработку инцидента :param1";
    private static final String UIB_includeUserToGriib_Description = "Назначение пользователя ответственным за отработку задания инцидента :param1";
    private static final String UIB_stepIsReadyForWork_stepResponsible_Description = "Задание по отработке инцидента :param1 готово к работе (ответственному за выполнение задания)";
    private static final String UIB_stepIsFinished_incidentResponsible_Description = "Задание по отработке инцидента :param1 выполнено (ответственному за отработку инцидента)";
    
    // The second incident group and the two request-handling keys are registered in the same map.
    // Their descriptions below are partly public.
    public static final String UIB_createIncident = "createIncident";
    public static final String UIB_changeIncidentStateToFinished = "changeIncidentStateToFinished";
    public static final String UIB_delayIncident = "delayIncident";
    public static final String UIB_confirmIncidentResourceOff = "confirmIncidentResourceOff";
    public static final String UIB_confirmIncidentResourceOn = "confirmIncidentResourceOn";
    public static final String UIB_confirmIncidentResourceUnapprovedOff = "confirmIncidentResourceUnapprovedOff";
    public static final String UIB_stateIBWeeklyReport = "stateIBWeeklyReport";
    public static final String UIB_stateIBMonthlyReport = "stateIBMonthlyReport";
    public static final String UIB_repeatedIncident = "repeatedIncident";
    public static final String UIB_massInfection = "massInfection";
    public static final String UIB_griibCheifAppointment = "griibCheifAppointment";
    public static final String UIB_griibCheifDeputyAppointment = "griibCheifDeputyAppointment";
    public static final String UIB_griibMemberAppointment = "griibMemberAppointment";
    public static final String UIB_autoRegistrationResponsibleAppointment = "autoRegistrationResponsibleAppointment";
    public static final String UIB_autoRegistrationPhaseResponsibleAppointment = "autoRegistrationPhaseResponsibleAppointment";
    public static final String UIB_autoRegistrationAppointmentExpiration = "autoRegistrationAppointmentExpiration";
    public static final String UIB_autoRegistrationAppointmentExpired = "autoRegistrationAppointmentExpired";
    // The prefix differs from the UIB keys, but the lookup map is shared, so these strings must
    // not collide with any other operation key.
    public static final String SOPKA_assignIncidentRequestResponsible = "assignIncidentRequestResponsible";
    public static final String SOPKA_incidentRequestDeadline = "incidentRequestDeadline";
    
    
    // The first six templates in this block have no placeholders, so the text returned is final as
    // stored.
    private static final String UIB_createIncident_Description = "в ЦУИ SAMPLEGUARD зарегистрирован инцидент ИБ";
    private static final String UIB_changeIncidentStateToFinished_Description = "в ЦУИ SAMPLEGUARD инцидент ИБ перешел в статус \"Выполнен\"";
    private static final String UIB_delayIncident_Description = "в ЦУИ SAMPLEGUARD зафиксировано нарушение сроков реагирования на инцидент";
    private static final String UIB_confirmIncidentResourceOff_Description = "ЦУИ SAMPLEGUARD: требуется согласование отключения СВТ от СПД ОАО \"ПРИМЕР\"";
    private static final String UIB_confirmIncidentResourceOn_Description = "ЦУИ SAMPLEGUARD: требуется согласование подключения СВТ к СПД ОАО \"ПРИМЕР\"";
    private static final String UIB_confirmIncidentResourceUnapprovedOff_Description  = "ЦУИ SAMPLEGUARD: выполнено оперативное отключение СВТ от СПД ОАО \"ПРИМЕР\"";
    // From here on the templates are public, so callers can read them directly as well as through
    // getOperationDescription. Both routes give the same string because the map stores these exact
    // constants.
    public static final String UIB_stateIBWeeklyReport_Description = "ЦУИ SAMPLEGUARD: еженедельный отчет о состоянии ИБ";
    public static final String UIB_stateIBMonthlyReport_Description = "ЦУИ SAMPLEGUARD: ежемесячный отчет о состоянии ИБ";
    public static final String UIB_repeatedIncident_Description = "ЦУИ SAMPLEGUARD: повторная регистрация записи об инциденте ИБ на узле";
    public static final String UIB_massInfection_Description = "ЦУИ SAMPLEGUARD: массовое заражении вирусом";
    // The embedded \n splits a greeting line ending in :param1 from the body line. A consumer that
    // renders a single line will show the two parts run together, or with a raw line break.
    public static final String UIB_griibCheifAppointment_Description = "ЦУИ SAMPLEGUARD: Уважаемый, :param1\nВы назначены руководителем ГРИИБ :param2";
    public static final String UIB_griibCheifDeputyAppointment_Description = "ЦУИ SAMPLEGUARD: Уважаемый, :param1\nВы назначены заместителем руководителя ГРИИБ :param2 (руководитель: :param3)";
    public static final String UIB_griibMemberAppointment_Description = "ЦУИ SAMPLEGUARD: Уважаемый, :param1\nВы добавлены в ГРИИБ :param2 (руководитель: :param3)";
    // Placeholders run up to :param4 here and up to :param5 in the next template. Anything that
    // fills them must supply that many arguments in order, or the leftover markers remain in the
    // text.
    public static final String UIB_autoRegistrationResponsibleAppointment_Description = "ЦУИ SAMPLEGUARD: Уважаемый, :param1\nВы назначены ответственным за отработку инцидентов уровня (-ей) влияния: :param2, согласно регламента :param3 в период :param4";
    public static final String UIB_autoRegistrationPhaseResponsibleAppointment_Description = "ЦУИ SAMPLEGUARD: Уважаемый, :param1\nВы назначены ответственным за отработку задания :param2 инцидентов уровня (-ей) влияния: :param3, согласно регламента :param4 в период :param5";
    public static final String UIB_autoRegistrationAppointmentExpiration_Description = "ЦУИ SAMPLEGUARD: Уважаемый, :param1\n:param2 заканчивается автоматическая регистрация инцидентов уровня (-ей) влияния: :param3, для отработки в рабочей группе :param4, согласно регламента :param5";
    public static final String UIB_autoRegistrationAppointmentExpired_Description = "ЦУИ SAMPLEGUARD: Уважаемый, :param1\nЗакончилась автоматическая регистрация инцидентов уровня (-ей) влияния: :param2, для отработки в рабочей группе :param3, согласно регламента :param4"; 
    // Like the appointment texts above, this one puts :param1 on a greeting line before \n, and
    // the request identifier comes later as :param2.
    public static final String SOPKA_assignIncidentRequestResponsible_Description = "КЦ СОПКА: Уважаемый, :param1\nВы назначены ответственным исполнителем запроса :param2, полученного от Национального координационного центра по компьютерным инцидентам.";
    public static final String SOPKA_incidentRequestDeadline_Description = "КЦ СОПКА: Уважаемый, :param1\nЧерез :param2 дней наступает крайний срок обработки запроса :param3 от Национального координационного центра по компьютерным инцидентам.";
    
    
    
    // The map has operation key as key and message template as value. It is written only inside
    // the static block below, so after class initialization it is only read.
    private static final Map<String, String> operationDescriptions;
    static
    {
        // Every operation key constant defined above is put here exactly once, and all the key
        // strings differ, so no entry overwrites another. Adding a key constant without a put here
        // makes getOperationDescription return null for it.
        operationDescriptions = new HashMap<String, String>();
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_assignInquirerFormType_OrgunitOperator, FIELD_Type_NotificationType_Operation_assignInquirerFormType_OrgunitOperator_Description);
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_inquirerFormUnitReadyForPublish_OrgunitOperator, FIELD_Type_NotificationType_Operation_inquirerFormUnitReadyForPublish_OrgunitOperator_Description);
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_Operator, FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_Operator_Description);
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_User, FIELD_Type_NotificationType_Operation_inquirerFormUnitPublished_User_Description);        
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_missingOrgunitOperator_Operator, FIELD_Type_NotificationType_Operation_missingOrgunitOperator_Operator_Description);
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_assignUser_User, FIELD_Type_NotificationType_Operation_assignUser_User_Description);        
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_inquirerFormUnitDeadline_All, FIELD_Type_NotificationType_Operation_inquirerFormUnitDeadline_All_Description);
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_inquirerFormUnitCommentIsAdded_All, FIELD_Type_NotificationType_Operation_inquirerFormUnitCommentIsAdded_All_Description);        
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_auditReportWarning, FIELD_Type_NotificationType_Operation_auditReportWarning_Description);
        operationDescriptions.put(FIELD_Type_NotificationType_Operation_auditReportError, FIELD_Type_NotificationType_Operation_auditReportError_Description);
        
        // The incident keys are registered after the questionnaire keys. Order does not matter for
        // a HashMap, but a duplicate key string would let the later put win.
        operationDescriptions.put(UIB_setIncidentResponsibleUser, UIB_setIncidentResponsibleUser_Description);
        operationDescriptions.put(UIB_includeUserToGriib, UIB_includeUserToGriib_Description);
        operationDescriptions.put(UIB_stepIsReadyForWork_stepResponsible, UIB_stepIsReadyForWork_stepResponsible_Description);
        operationDescriptions.put(UIB_stepIsFinished_incidentResponsible, UIB_stepIsFinished_incidentResponsible_Description);
        
        // This group includes both the private and the public templates, because the map holds
        // references to the same string constants.
        operationDescriptions.put(UIB_createIncident, UIB_createIncident_Description);
        operationDescriptions.put(UIB_changeIncidentStateToFinished, UIB_changeIncidentStateToFinished_Description);
        operationDescriptions.put(UIB_delayIncident, UIB_delayIncident_Description);
        operationDescriptions.put(UIB_confirmIncidentResourceOn, UIB_confirmIncidentResourceOn_Description);
        operationDescriptions.put(UIB_confirmIncidentResourceOff, UIB_confirmIncidentResourceOff_Description);
        operationDescriptions.put(UIB_confirmIncidentResourceUnapprovedOff, UIB_confirmIncidentResourceUnapprovedOff_Description);
        operationDescriptions.put(UIB_stateIBWeeklyReport, UIB_stateIBWeeklyReport_Description);
        operationDescriptions.put(UIB_stateIBMonthlyReport, UIB_stateIBMonthlyReport_Description);
        operationDescriptions.put(UIB_repeatedIncident, UIB_repeatedIncident_Description);
        operationDescriptions.put(UIB_massInfection, UIB_massInfection_Description);
        operationDescriptions.put(UIB_griibCheifAppointment, UIB_griibCheifAppointment_Description);
        operationDescriptions.put(UIB_griibCheifDeputyAppointment, UIB_griibCheifDeputyAppointment_Description);
        operationDescriptions.put(UIB_griibMemberAppointment, UIB_griibMemberAppointment_Description);
        operationDescriptions.put(UIB_autoRegistrationResponsibleAppointment, UIB_autoRegistrationResponsibleAppointment_Description);
        operationDescriptions.put(UIB_autoRegistrationPhaseResponsibleAppointment, UIB_autoRegistrationPhaseResponsibleAppointment_Description);
        operationDescriptions.put(UIB_autoRegistrationAppointmentExpiration, UIB_autoRegistrationAppointmentExpiration_Description);
        operationDescriptions.put(UIB_autoRegistrationAppointmentExpired, UIB_autoRegistrationAppointmentExpired_Description);
        operationDescriptions.put(SOPKA_assignIncidentRequestResponsible, SOPKA_assignIncidentRequestResponsible_Description);
        operationDescriptions.put(SOPKA_incidentRequestDeadline, SOPKA_incidentRequestDeadline_Description);
    }

        // This is a plain HashMap get, so matching is exact and case-sensitive. "auditReportError"
        // returns its template, "AuditReportError" returns null, and a null argument also returns
        // null because HashMap accepts a null key. Callers must handle null for any operation text
        // not registered above.
        public static String getOperationDescription(String operationName)
        {
        	// The returned template still contains its :paramN markers; no substitution is done
        	// here.
        	return operationDescriptions.get(operationName);
        }

    // Values-----------------------------------------------------------------
    private UcValueObject objectId;
    // The typed value fields stay null until fillRelationalColumnValues assigns them from the
    // inherited relational store. Each flat getter below checks for null and falls back to a
    // default.
    private UcValueText objectClassId;
    private UcValueList deliveryScheduleType;
    private UcValueList state;
    private UcValueBoolean applyToChildren;
    private UcValueBoolean messageOnly;
    private UcValueObject userId;
    private UcValueList deliveryType;
    private UcValueText name;
    private UcValueText operation;
    private UcValueInteger positionIndex;
    // This is a plain string, not a stored value. Its getter is @Transient, so JPA ignores it, and
    // postLoad sets it to "all" after every load.
    private String dataContainerType;

    // Because @Column sits on the getter, JPA reads the column through this method when it writes
    // the row. A null typed field therefore gives a null REFOBJECTID.
    @XmlAttribute
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTID)
    public String getObjectIdValue() {
        // The flat value is the id of the referenced object, not the value object itself.
        return objectId != null ? objectId.getObjectId() : null;
    }

    // When JPA loads a row it calls this setter, which stores the value in the inherited
    // relational store and does not touch objectId. The field, and so getObjectIdValue, only
    // reflects the loaded value after fillRelationalColumnValues runs.
    protected void setObjectIdValue(String objectIdValue) {
        addRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTID,
                objectIdValue);
    }

    // The object class id is held as text, so its getter returns the raw string with no lookup.
    @XmlAttribute
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTCLASSID)
    public String getObjectClassIdValue() {
        return objectClassId != null ? objectClassId.getText() : null;
    }

    // As with the other setters, the field is not assigned here; fillRelationalColumnValues must
    // run before getObjectClassIdValue sees the new text.
    protected void setObjectClassIdValue(String objectClassIdValue) {
        addRelationalColumnValue(
                VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTCLASSID,
                objectClassIdValue);
    }

    // The state list's first item index is what gets written to STATE.
    @XmlElement
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_STATE)
    public int getStateValue() {
        // This returns the index of the first item in the list collection's iteration order, or -1
        // when the value, its items or the item collection is missing or empty. For example, an
        // item marked active gives 10 and one marked inactive gives 20, while no item gives -1,
        // which is then what JPA reads for the column.
        return state != null && state.getListItems() != null
                && !state.getListItems().isEmpty() ? ((UcListItem) state
                .getListItems().toArray()[0]).getIndex() : -1;
    }

    // The int is boxed and handed to the relational store under the state value type. The list
    // field is only rebuilt by fillRelationalColumnValues.
    protected void setStateValue(int stateValue) {
        addRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_STATE,
                stateValue);
    }

    // The schedule type is stored as its first list item index.
    @XmlElement
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE)
    public int getDeliveryScheduleTypeValue() {
        // The same first-item rule as getStateValue applies: runtime gives 10, daily 20 and weekly
        // 30, and a missing or empty list gives -1. Because 10 and 20 also mean active and
        // inactive for the state, a number is only meaningful together with the list it came from.
        return deliveryScheduleType != null
                && deliveryScheduleType.getListItems() != null
                && !deliveryScheduleType.getListItems().isEmpty() ? ((UcListItem) deliveryScheduleType
                .getListItems().toArray()[0]).getIndex() : -1;
    }

    // The value goes to the relational store under the schedule value type; deliveryScheduleType
    // itself is untouched until the next fill.
    protected void setDeliveryScheduleTypeValue(int deliveryScheduleTypeValue) {
        addRelationalColumnValue(
                VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE,
                deliveryScheduleTypeValue);
    }

    @XmlJavaTypeAdapter(JaxbDateFormatAdapter.class)
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN)
    public boolean getApplyToChildrenValue() {
        // A missing value reads as false, so "not set" and "explicitly false" write the same
        // column value.
        return applyToChildren != null ? applyToChildren.getValue() : false;
    }

    // The boolean is boxed and stored under the apply-to-children value type.
    protected void setApplyToChildrenValue(boolean applyToChildrenValue) {
        addRelationalColumnValue(
                VALUETYPE_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN,
                applyToChildrenValue);
    }

    @XmlJavaTypeAdapter(JaxbDateFormatAdapter.class)
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_MESSAGEONLY)
    public boolean getMessageOnlyValue() {
        // As with applyToChildren, a missing value reads as false.
        return messageOnly != null ? messageOnly.getValue() : false;
    }

    // The boolean is boxed into the relational store; messageOnly is reassigned only by
    // fillRelationalColumnValues.
    protected void setMessageOnlyValue(boolean messageOnlyValue) {
        addRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_MESSAGEONLY,
                messageOnlyValue);
    }

    @XmlAttribute
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_USERID)
    public String getUserIdValue() {
        // This returns the referenced user object's id, or null when no user value is loaded.
        return userId != null ? userId.getObjectId() : null;
    }

    // The user id is stored as a string and becomes a value object only through the relational
    // store and the next fill.
    protected void setUserIdValue(String userIdValue) {
        addRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_USERID,
                userIdValue);
    }

    // The first list item index here selects the delivery mode.
    @XmlElement
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYTYPE)
    public int getDeliveryTypeValue() {
        // Email gives 0, message 1, email and message 2, and no delivery 3. A missing list gives
        // -1, which is different from the explicit "no delivery" index 3.
        return deliveryType != null && deliveryType.getListItems() != null
                && !deliveryType.getListItems().isEmpty() ? ((UcListItem) deliveryType
                .getListItems().toArray()[0]).getIndex() : -1;
    }

    // The int goes to the relational store under the delivery-type value type; deliveryType is
    // refreshed only by fillRelationalColumnValues.
    protected void setDeliveryTypeValue(int deliveryTypeValue) {
        addRelationalColumnValue(
                VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE,
                deliveryTypeValue);
    }

    @XmlAttribute
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_NAME)
    public String getNameValue() {
        // This returns the raw text of the name value, or null when none is loaded.
        return name != null ? name.getText() : null;
    }

    // The name text is stored through the relational store; the name field keeps its old reference
    // until the next fill.
    protected void setNameValue(String nameValue) {
        addRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_NAME,
                nameValue);
    }

    @XmlAttribute
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OPERATION)
    public String getOperationValue() {
        // The returned text is an operation key, so passing it to getOperationDescription gives
        // the message template, or null if the key is not registered.
        return operation != null ? operation.getText() : null;
    }

    // The operation key text goes into the relational store. No check against the registered
    // operation keys is made here.
    protected void setOperationValue(String operationValue) {
        addRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_OPERATION,
                operationValue);
    }

    @XmlAttribute
    @UcXmlTransientAnnotation
    @Column(name = CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_POSITIONINDEX)
    public int getPositionIndexValue() {
        // A missing value reads as 0, which cannot be told apart from a real first position 0.
        return positionIndex != null ? positionIndex.getValue() : 0;
    }

    // The int is boxed into the relational store under the position-index value type.
    protected void setPositionIndexValue(int positionIndexValue) {
        addRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_POSITIONINDEX,
                positionIndexValue);
    }

    // These accessors return the live value objects held in the fields, so changing them changes
    // this entity. @Transient keeps them out of JPA mapping and @XmlTransient keeps them out of
    // the XML form; only the flat get...Value properties are mapped.
    @XmlTransient
    @Transient
    public UcValueObject getObjectId() {
        return objectId;
    }

    @XmlTransient
    @Transient
    public UcValueText getObjectClassId() {
        return objectClassId;
    }

    // This returns the same list value whose first item getDeliveryScheduleTypeValue reads.
    @XmlTransient
    @Transient
    public UcValueList getDeliveryScheduleType() {
        return this.deliveryScheduleType;
    }

    // getStateValue reads only the first item of this list; any other items do not reach the STATE
    // column.
    @XmlTransient
    @Transient
    public UcValueList getState() {
        return state;
    }

    @XmlTransient
    @Transient
    public UcValueBoolean getApplyToChildren() {
        return applyToChildren;
    }

    @XmlTransient
    @Transient
    public UcValueBoolean getMessageOnly() {
        return messageOnly;
    }

    @XmlTransient
    @Transient
    public UcValueObject getUserId() {
        return userId;
    }

    // This returns the same list value whose first item getDeliveryTypeValue turns into 0 to 3, or
    // -1.
    @XmlTransient
    @Transient
    public UcValueList getDeliveryType() {
        return deliveryType;
    }

    @XmlTransient
    @Transient
    public UcValueText getName() {
        return name;
    }

    // The text of this value is the operation key used for description lookups.
    @XmlTransient
    @Transient
    public UcValueText getOperation() {
        return operation;
    }

    @XmlTransient
    @Transient
    public UcValueInteger getPositionIndex() {
        return positionIndex;
    }

    // Methods------------------------------------------------------------------

    @Override
    @PostLoad
    public void postLoad() throws UCatalogException {
        // The base postLoad runs first so any loading it does is complete before the container
        // type is set.
        super.postLoad();
        // "all" matches the first definition in the class-level data container annotation, which
        // lists all eleven value types. The grid definition lists only four of them.
        setDataContainerType("all");
    }

    @Override
    public void fillRelationalColumnValues() {
        // The base class must fill its own values first, because each line below reads from the
        // relational store that the setters and the base class populated.
        super.fillRelationalColumnValues();
        // Each cast assumes the stored value has the matching subclass; if the store returns
        // another value type for that name, the cast throws ClassCastException. When a name has no
        // stored value, the field becomes null and the flat getter falls back to its default.
        objectId = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTID);
        objectClassId = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTCLASSID);
        deliveryScheduleType = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE);
        state = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_STATE);
        applyToChildren = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN);
        messageOnly = (UcValueBoolean) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_MESSAGEONLY);
        userId = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_USERID);
        deliveryType = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE);
        name = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_NAME);
        positionIndex = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_POSITIONINDEX);
        operation = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONTYPE_OPERATION);
    }

    // The body is empty, so a replacement request leaves every typed field and the relational
    // store as they were.
    @Override
    public void replaceRelationalColumnValue(
            String valueTypeNameRelationalColumnValueToReplace,
            UcValue newRelationalColumnValue) {
    }

    @Override
    public void refreshRelationalColumnValues(EntityManager em)
            throws UCatalogException {
        // The base refresh reloads the relational values from the entity manager. The fill that
        // follows must come after it, or the typed fields would keep pointing at the values from
        // before the refresh.
        super.refreshRelationalColumnValues(em);
        fillRelationalColumnValues();
    }

    @Override
    public boolean equals(Object obj) {
        // Any object that is not a SozNotificationType is unequal even if the base equality would
        // accept it. For two notification types the result is exactly the base equality, since
        // none of this class's own fields are compared.
        if (obj instanceof SozNotificationType) {
            if (!super.equals(obj)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    // Methods UcRelational----------------------------------------------------

    @Override
    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    public String getDataContainerType() {
        // This holds whatever key was last set, "all" after any load, and null on a new instance
        // until set.
        return dataContainerType;
    }

    @Override
    public void setDataContainerType(String dataContainerType) {
        // Any string is accepted; no check is made against the keys in the data container
        // annotation.
        this.dataContainerType = dataContainerType;
    }

    @Override
    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    public List<UcValue> getRelationalReferencedValues() {
        // A new empty list is built on each call, so callers never share it and changes made to it
        // have no effect on the entity.
        return new ArrayList<UcValue>();
    }

    @Override
    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    public List<String> getRelationalReferencedValueTypeNames() {
        // Unlike getRelationalReferencedValues, this returns the shared static list of three names
        // itself, not a copy.
        return relationalReferencedValueTypeNames;
    }

    @Override
    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    public String getTableName() {
        // This is the same table name used in the @Table annotation, so SQL built from it targets
        // the row JPA maps.
        return CLASS_RELATIONAL_TABLE_NAME_NOTIFICATIONTYPE;
    }

    @Override
    @UcXmlTransientAnnotation
    @Transient
    public String getSqlColumnName(String valueTypeName) {
        // valueTypeName is dereferenced first, so a null argument throws NullPointerException, and
        // any name not listed gives null. For example, the object-id value type maps to
        // REFOBJECTID and the state value type maps to STATE.
        if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTID)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTID;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTCLASSID)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTCLASSID;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_MESSAGEONLY)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_MESSAGEONLY;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN;
        } else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_STATE)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_STATE;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_USERID)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_USERID;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYTYPE;
        } else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_NAME)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_NAME;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_POSITIONINDEX)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_POSITIONINDEX;
        } else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_OPERATION)) {
            return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONTYPE_OPERATION;
        }
        // Reached for any value type name not known to this class, including names that only the
        // base class handles.
        return null;
    }

    // Methods UcRelationalEjb----------------------------------------------------

    @Override
    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    public String getEjbName() {
        // This matches the simple class name, which JPA uses as the default entity name when
        // @Entity has no name.
        return CLASS_RELATIONAL_EJB_NAME_NOTIFICATIONTYPE;
    }

    @Override
    @UcXmlTransientAnnotation
    @Transient
    public String getEjbColumnName(String valueTypeName) {
        // As in getSqlColumnName, null throws and an unknown name returns null. The results are
        // the JPA property names; for example, the object-id value type gives objectIdValue, which
        // is the property exposed by getObjectIdValue.
        if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTID)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTID;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_USERID)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_USERID;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_OBJECTCLASSID)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_OBJECTCLASSID;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_APPLYTOCHILDREN;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYSCHEDULETYPE;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_MESSAGEONLY)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_MESSAGEONLY;
        } else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_STATE)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_STATE;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_DELIVERYTYPE)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_DELIVERYTYPE;
        } else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_NAME)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_NAME;
        } else if (valueTypeName
                .equals(VALUETYPE_NAME_NOTIFICATIONTYPE_POSITIONINDEX)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_POSITIONINDEX;
        } else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONTYPE_OPERATION)) {
            return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONTYPE_OPERATION;
        }
        // A null here means the value type is not mapped by this class, so no query can refer to
        // it through an EJB property name.
        return null;
    }

    // GET ORIGINAL

    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    public UcObject getOriginalObject() throws UCatalogException {
        // getOriginalObject всегда выбрасывает исключение
        throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
    }

    // With both this setter and getOriginalObject throwing, any code that copies or compares this
    // entity through an original object fails for this type with the illegal-usage error instead
    // of falling back.
    public void setOriginalObject(UcObject originalObject)
            throws UCatalogException {
        // setOriginalObject всегда выбрасывает исключение
        throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
    }
}
