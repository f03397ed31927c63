/*
 * Exposes an incident's helper attributes as typed values that live inside the incident's own
 * value composition, and creates each one the first time it is asked for. A getter returns its
 * cached field or calls the matching init method. That method first looks for a value under a
 * fixed type name, then for a value type of that name, and only when both are missing builds a
 * virtual value type, registers it and appends an empty value. The attachment methods manage one
 * base file value plus numbered clones of its type, filled from a zipped JSON descriptor list
 * stored on the incident and written back by refreshFilesDescriptor. clone re-points the cached
 * fields at the values held by another object's composition.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.GsonUtils;
import com.fennoria.lib.ucatalog.common.utils.ZipUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Type parameter E is bound to UibIncident, and the methods cast getUcObject() to UibIncident when
 * they need incident data such as the orgunit, the work-resume counter or the stored descriptor
 * bytes.
 */
public class UibIncidentHelperFields<E extends UibIncident> extends UcObjectHelperFields<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Type names under which each helper value and its value type are looked up in, and registered
	 * with, the incident's composition. A type built here uses the same string as both its id and
	 * its name, so changing a constant changes which stored value a getter or clone finds.
	 */
	public static final String VALUETYPE_NAME_INCIDENT_GRIIB_TEXT = "Type_Incident_GriibText";
	public static final String VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM = "Type_Incident_Eventtimefrom";
	public static final String VALUETYPE_NAME_INCIDENT_EVENTTIME_TO = "Type_Incident_Eventtimeto";
	/**
	 * The second pair of event-time names gets separate values and types, but when built here they
	 * reuse the captions of the first pair, so both pairs show the same labels.
	 */
	public static final String VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM2 = "Type_Incident_Eventtimefrom2";
	public static final String VALUETYPE_NAME_INCIDENT_EVENTTIME_TO2 = "Type_Incident_Eventtimeto2";

	public static final String VALUETYPE_NAME_INCIDENT_OBJECTROADSOPERATOR = "Type_Incident_ObjectRoadsOperator";
	public static final String VALUETYPE_NAME_INCIDENT_ISDELAYED = "Type_Incident_IsDelayed";
	public static final String VALUETYPE_NAME_INCIDENT_ISOPERATORDELAYED = "Type_Incident_IsOperatorDelayed";
	public static final String VALUETYPE_NAME_INCIDENT_ISTASK = "Type_Incident_IsTask";
	public static final String VALUETYPE_NAME_INCIDENT_TASKTYPE = "Type_Incident_TaskType";
	public static final String VALUETYPE_NAME_INCIDENT_GRIIBUSER = "Type_Incident_GriibUser";
	public static final String VALUETYPE_NAME_INCIDENT_WORKRESUMED = "Type_Incident_WorkResumed";
	/**
	 * Base name for attachments: addFileValue derives each cloned type's id and name from the base
	 * type by appending an underscore and fileCounter, giving Type_File_0, Type_File_1 and so on.
	 */
	public static final String VALUETYPE_NAME_INCIDENT_FILE = "Type_File";
	
	/**
	 * Lookup key for the deadline confirmation integer; a type built for it here gets no caption.
	 */
	public static final String VALUETYPE_NAME_INCIDENT_DEADLINECONFIRMSTATE = "Type_IncidentPhase_DeadlineConfirmState";
	public static final String VALUETYPE_NAME_INCIDENT_ORGUNITLIST = "Type_Incident_OrgunitList";
	public static final String VALUETYPE_NAME_INCIDENT_RESOURCEAGREED = "Type_Incident_ResourceAgreed";
	public static final String VALUETYPE_NAME_INCIDENT_AMOUNT = "Type_Incident_Amount";
	public static final String VALUETYPE_NAME_INCIDENT_STATSPARAMETER = "Type_Incident_StatsParameter";
	public static final String VALUETYPE_NAME_INCIDENT_STATSVALUE = "Type_Incident_StatsValue";
	public static final String VALUETYPE_NAME_INCIDENT_STATSTYPE = "Type_Incident_StatsType";
	public static final String VALUETYPE_NAME_INCIDENT_STATSVISIBLE = "Type_Incident_StatsVisible";
	public static final String VALUETYPE_NAME_INCIDENT_STATSSELECTMODE = "Type_Incident_StatsSelectMode";
	public static final String VALUETYPE_NAME_INCIDENT_STATSCRITERIA = "Type_Incident_StatsCriteria";
	public static final String VALUETYPE_NAME_INCIDENT_ISAUTOCREATED = "Type_Incident_IsAutoCreated";
	public static final String VALUETYPE_NAME_INCIDENT_ISMANUALLYCREATED = "Type_Incident_IsManuallyCreated";
	public static final String VALUETYPE_NAME_INCIDENT_ISTIMEBASEDSEARCH = "Type_Incident_IsTimeBasedSearch";
	
	/**
	 * Keys from here on cover list, text and date values; the six list values whose items come
	 * from the caller take a string list in their init methods instead of fixed items.
	 */
	public static final String VALUETYPE_NAME_INCIDENT_ISINFLUENCECHANGED = "Type_Incident_IsInfluenceChanged";
	public static final String VALUETYPE_NAME_INCIDENT_VIRUSNAME = "Type_Incident_VirusName";
	public static final String VALUETYPE_NAME_INCIDENT_INCIDENTACTIONS = "Type_Incident_IncidentActions";
	public static final String VALUETYPE_NAME_INCIDENT_REGISTRATIONTYPE = "Type_Incident_RegistrationType";
	public static final String VALUETYPE_NAME_INCIDENT_CLOSURECODELIST = "Type_Incident_ClosureCodeList";
	public static final String VALUETYPE_NAME_INCIDENT_RULENAMELIST = "Type_Incident_RuleNameList";
	public static final String VALUETYPE_NAME_INCIDENT_CONFIRMDISCONNECTACTIONS = "Type_Incident_ConfirmDisconnectActions";
	public static final String VALUETYPE_NAME_INCIDENT_CONFIRMCONNECTACTIONS = "Type_Incident_ConfirmConnectActions";
	public static final String VALUETYPE_NAME_INCIDENT_CONFIRMCLOSUREACTIONS = "Type_Incident_ConfirmClosureActions";
	public static final String VALUETYPE_NAME_INCIDENT_CLOSURETIME_FROM = "Type_Incident_Closuretimefrom";
	public static final String VALUETYPE_NAME_INCIDENT_CLOSURETIME_TO = "Type_Incident_Closuretimeto";
	public static final String VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFOLIST = "Type_Incident_SourceHostInfoList";
	public static final String VALUETYPE_NAME_INCIDENT_INITIATORLIST = "Type_Incident_InitiatorList";
	public static final String VALUETYPE_NAME_INCIDENT_SHOWAVERAGEPROCESSINGTIME = "Type_Incident_ShowAverageProcessingTime";
	public static final String VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATIONREASON = "Type_Incident_ProcessingViolationReason";
	public static final String VALUETYPE_NAME_INCIDENT_NOTIFICATIONJOURNAL = "Type_Incident_NotificationJournal";
	public static final String VALUETYPE_NAME_INCIDENT_RESPONSIBLELIST = "Type_Incident_ResponsibleList"; 
	public static final String VALUETYPE_NAME_INCIDENT_STEPRESPONSIBLELIST = "Type_Incident_StepResponsibleList";
	public static final String VALUETYPE_NAME_INCIDENT_ISFAKEINCIDENT = "Type_Incident_FakeIncident";
	
	/**
	 * A caption goes into a value type's UI extension only when an init method builds that type
	 * itself; a type already present in the composition keeps its own caption. The stats values,
	 * virusName, the creation flags, isTask, isTimeBasedSearch, isInfluenceChanged,
	 * showAverageProcessingTime and deadlineConfirmState get no caption at all.
	 */
	private static final String VALUETYPE_CAPTION_INCIDENT_GRIIB = "Рабочая группа (ГРИИБ)";
	private static final String VALUETYPE_CAPTION_INCIDENT_EVENTTIME_FROM = "Время возникновения (с)";
	private static final String VALUETYPE_CAPTION_INCIDENT_EVENTTIME_TO = "Время возникновения (по)";
	private static final String VALUETYPE_CAPTION_INCIDENT_OBJECTROADSOPERATOR = "Зоны отвественности";
	private static final String VALUETYPE_CAPTION_INCIDENT_ISDELAYED = "Задержка исполнения";
	private static final String VALUETYPE_CAPTION_INCIDENT_ISOPERATORDELAYED = "Задержка реагирования";
	private static final String VALUETYPE_CAPTION_INCIDENT_GRIIBUSER = "Пользователь в ГРИИБ";
	private static final String VALUETYPE_CAPTION_INCIDENT_WORKRESUMED = "Отправлен на доработку";
	private static final String VALUETYPE_CAPTION_INCIDENT_FILE = "Вложение";
	private static final String VALUETYPE_CAPTION_INCIDENT_RESOURCEAGREED = "Решение";
	private static final String VALUETYPE_CAPTION_INCIDENT_AMOUNT = "Количество";
	private static final String VALUETYPE_CAPTION_INCIDENT_TASKTYPE = "Тип задачи";
	private static final String VALUETYPE_CAPTION_INCIDENT_INCIDENTACTIONS = "Действия с инцидентом ИБ"; 
	private static final String VALUETYPE_CAPTION_INCIDENT_REGISTRATIONTYPE = "Тип регистрации";
	private static final String VALUETYPE_CAPTION_INCIDENT_CLOSURECODELIST = "Код закрытия";
	private static final String VALUETYPE_CAPTION_INCIDENT_RULENAMELIST = "Наименование правила";	
	private static final String VALUETYPE_CAPTION_INCIDENT_CONFIRMDISCONNECTACTIONS = "Согласование отключения источника инцидента ИБ";
	private static final String VALUETYPE_CAPTION_INCIDENT_CONFIRMCONNECTACTIONS = "Согласование подключения источника инцидента ИБ";
	private static final String VALUETYPE_CAPTION_INCIDENT_CONFIRMCLOSUREACTIONS = "Протокол закрытия";
	private static final String VALUETYPE_CAPTION_INCIDENT_CLOSURETIME_FROM = "Время закрытия (с)";
	private static final String VALUETYPE_CAPTION_INCIDENT_CLOSURETIME_TO = "Время закрытия (по)";
	private static final String VALUETYPE_CAPTION_INCIDENT_SOURCEHOSTINFOLIST = "Источник события";
	private static final String VALUETYPE_CAPTION_INCIDENT_INITIATORLIST = "Инициатор инцидента ИБ";
	private static final String VALUETYPE_CAPTION_INCIDENT_PROCESSINGVIOLATIONREASON = "Нарушение порядка реагирования";
	private static final String VALUETYPE_CAPTION_INCIDENT_NOTIFICATIONJOURNAL = "Журнал отправки уведомлений";
	private static final String VALUETYPE_CAPTION_INCIDENT_RESPONSIBLELIST = "Отв. исп. инцидента";
	private static final String VALUETYPE_CAPTION_INCIDENT_STEPRESPONSIBLELIST = "Отв. исп. задания";
	private static final String VALUETYPE_CAPTION_INCIDENT_ISFAKEINCIDENT = "Ложное срабатывание";	
	
	/**
	 * Named integer states from 1 to 4; no list type is built from them in this class, so they act
	 * only as plain integer constants.
	 */
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Gray = 1;
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Blue = 2;
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Brown = 3;
	public static final int FIELD_Type_IncidentPhase_DeadlineConfirmedState_Red = 4;
	
	/**
	 * Task type codes: initTaskType uses each code both as the item's string id, via
	 * String.valueOf, and as its index, so code 2 yields id "2" and index 2.
	 */
	public static final int FIELD_Type_Incident_TaskType_RegisterIncident = 0;
	public static final int FIELD_Type_Incident_TaskType_ProcessIncident = 1;
	public static final int FIELD_Type_Incident_TaskType_ProcessStep = 2;
	public static final int FIELD_Type_Incident_TaskType_CloseIncident = 3;
	
	/**
	 * Decision codes used by initResourceAgreed: 0 is the agreed item and 1 the not-agreed item.
	 */
	public static final int FIELD_Type_Incident_ResourceAgreed_Yes = 0;	
	public static final int FIELD_Type_Incident_ResourceAgreed_No = 1;	
	
	/**
	 * Incident action codes. initIncidentActions adds items 1 to 7 first, then 0, then 8 to 12, so
	 * the list order differs from the numeric order while each item's id and index still equal its
	 * code.
	 */
	public static final int FIELD_Type_Incident_IncidentActions_IsDelayed = 0;
	public static final int FIELD_Type_Incident_IncidentActions_IsOperatorRequired_TakeResponsibility = 1;
	public static final int FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceDisconnect = 2; 
	public static final int FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceDisconnect = 3;
	public static final int FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceConnect = 4;
	public static final int FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceConnect = 5;
	public static final int FIELD_Type_Incident_IncidentActions_IsOperatorRequired_CloseConfirm = 6;
	public static final int FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_CloseConfirm = 7;
	public static final int FIELD_Type_Incident_IncidentActions_IsWorkResumed = 8;	
	public static final int FIELD_Type_Incident_IncidentActions_UnapprovedResourceDisconnect = 9;
	public static final int FIELD_Type_Incident_IncidentActions_ResourceDisconnect = 10;
	public static final int FIELD_Type_Incident_IncidentActions_ResourceConnect = 11;
	public static final int FIELD_Type_Incident_IncidentActions_ProcessingViolation = 12;
	
	/**
	 * Registration type codes: 0 for manual and 1 for automatic, added in that order by
	 * initRegistrationType.
	 */
	public static final int FIELD_Type_Incident_RegistrationType_IsManuallyCreated = 0;
	public static final int FIELD_Type_Incident_RegistrationType_IsAutoCreated = 1;
	
	/**
	 * Selection mode codes from 0 to 4; no list type is built from them in this class.
	 */
	public static final int FIELD_Type_Incident_StatsSelectMode_None = 0;
	public static final int FIELD_Type_Incident_StatsSelectMode_PositiveNumber = 1;
	public static final int FIELD_Type_Incident_StatsSelectMode_Yes = 2;
	public static final int FIELD_Type_Incident_StatsSelectMode_OpenLink = 3;
	public static final int FIELD_Type_Incident_StatsSelectMode_OpenLinkPositiveNumber = 4;

	
	/**
	 * Реквизит "Рабочая группа (ГРИИБ)" инцидента ИБ.
	 */
	private UcValueText griibText;
	
	/**
	 * Реквизит "Время возникновения (с)" инцидента ИБ.
	 */
	private UcValueDateTime eventtimeFrom;
	
	/**
	 * Реквизит "Время возникновения (по)" инцидента ИБ.
	 */
	private UcValueDateTime eventtimeTo;
	
	/**
	 * Реквизит "Время возникновения (с)" инцидента ИБ.
	 */
	private UcValueDateTime eventtimeFrom2;
	
	/**
	 * Реквизит "Время возникновения (по)" инцидента ИБ.
	 */
	private UcValueDateTime eventtimeTo2;
	
	/**
	 * Реквизит "Зоны ответственности" инцидента ИБ.
	 */
	private UcValueList objectRoadsOperator;
	
	/**
	 * Реквизит "Отправлен на доработку" инцидента ИБ.  
	 */
	private UcValueBoolean workResumed;
	
	/**
	 * Реквизит "Задержка исполнения" инцидента ИБ.  
	 */
	private UcValueBoolean isDelayed;
	
	/**
	 * Реквизит "Задержка реагирования" инцидента ИБ.  
	 */
	private UcValueBoolean isOperatorDelayed;
	
	/**
	 * Реквизит, отражающий наличие задачи связанной с инцидентом ИБ.  
	 */
	private UcValueBoolean isTask;
	
	/**
	 * Реквизит "Тип задачи" инцидента ИБ.  
	 */
	private UcValueList taskType;
	
	/**
	 * Реквизит "Пользователь в ГРИИБ" инцидента ИБ.  
	 */
	private UcValueBoolean griibUser;
	
	/**
	 * Реквизит "Вложение" инцидента ИБ.  
	 */
	private UcValueFile file;
	
	/**
	 * Реквизит "Вложение" инцидента ИБ.  
	 */
	private List<UcValueFile> files;
	
	/**
	 * Suffix for the next cloned attachment type. addFileValue reads it and then increments it;
	 * deleteFileValues does not reset it, so suffixes keep rising for the life of this helper
	 * instance.
	 */
	private int fileCounter = 0;
	
	/**
	 * Реквизит "Статус подтверждения" инцидента ИБ.  
	 */
	private UcValueInteger deadlineConfirmState;
	
	/**
	 * Реквизит "Результирующее" подразделение инцидента ИБ.  
	 */
	private UcValueList orgunitList;	
	
	/**
	 * Реквизит "Решение" задания инцидента ИБ.  
	 */
	private UcValueList resourceAgreed;		
	
	/**
	 * Реквизит "Количество" задания инцидента ИБ.  
	 */
	private UcValueInteger amount;	
	
	/**
	 * Реквизит "Параметр последнего вапроса статистики" инцидента ИБ.  
	 */
	private UcValueText statsParameter;
	
	/**
	 * Реквизит "Значение последнего вапроса статистики" инцидента ИБ.  
	 */
	private UcValueText statsValue;
	
	/**
	 * Реквизит "Отображение области просмотра статистики" инцидента ИБ.  
	 */
	private UcValueBoolean statsVisible;
	
	/**
	 * Реквизит "Режим выбора" статистики инцидента ИБ.  
	 */
	private UcValueInteger statsSelectMode;	
	
	/**
	 * Реквизит "Тип столбца" конструктора запроса статистики инцидента ИБ.  
	 */
	private UcValueText statsType;	
	
	/**
	 * Реквизит "Параметр столбца" конструктора запроса статистики инцидента ИБ.  
	 */
	private UcValueText statsCriteria;	
	
	/**
	 * Реквизит "Наименование вируса (эпидемия)" инцидента ИБ.
	 */
	private UcValueText virusName;		
	
	/**
	 * Реквизит "Автоматически" инцидента ИБ.
	 */
	private UcValueBoolean isAutoCreated;	
	
	/**
	 * Реквизит "Вручную" инцидента ИБ.
	 */
	private UcValueBoolean isManuallyCreated;	
	
	/**
	 * Реквизит "Поиск по времени" инцидента ИБ.
	 */
	private UcValueBoolean isTimeBasedSearch;
	
	/**
	 * Реквизит "Изменение влияния" инцидента ИБ.
	 */
	private UcValueBoolean isInfluenceChanged;
	
	/**
	 * Реквизит "Ложное срабатывание" инцидента ИБ.
	 */
	private UcValueBoolean isFakeIncident;
	
	/**
	 * Реквизит "Действия с инцидентом ИБ" инцидента ИБ.
	 */
	private UcValueList incidentActions;
		
	/**
	 * Реквизит "Тип регистрации" инцидента ИБ.
	 */
	private UcValueList registrationType;
	
	/**
	 * Реквизит "Код закрытия" инцидента ИБ.
	 */
	private UcValueList closureCodeList;
	
	/**
	 * Реквизит "НАИМЕНОВАНИЕ ПРАВИЛА" инцидента ИБ.
	 */
	private UcValueList ruleNameList;
	
	/**
	 * Реквизит "Согласование отключения источника инцидента ИБ" инцидента ИБ.
	 */
	private UcValueText confirmDisconnectActions;
	
	/**
	 * Реквизит "Согласование подключения источника инцидента ИБ" инцидента ИБ.
	 */
	private UcValueText confirmConnectActions;
	
	/**
	 * Реквизит "Протоколы закрытия инцидента" инцидента ИБ.
	 */
	private UcValueText confirmClosureActions;
	
	/**
	 * Реквизит "Нарушение порядка реагирования" инцидента ИБ.
	 */
	private UcValueText processingViolationReason;
	
	/**
	 * Реквизит "Время закрытия (с)" инцидента ИБ.
	 */
	private UcValueDateTime closuretimeFrom;
	
	/**
	 * Реквизит "Время закрытия (по)" инцидента ИБ.
	 */
	private UcValueDateTime closuretimeTo;	
	
	/**
	 * Реквизит "ИНИЦИАТОР ИНЦИДЕНТА ИБ" инцидента ИБ.
	 */
	private UcValueList initiatorList;
	
	/**
	 * Реквизит "Источник события" инцидента ИБ.
	 */
	private UcValueList sourceHostInfoList;	
	
	/**
	 * Реквизит "Показать средний срок обработки" инцидента ИБ.
	 */
	private UcValueBoolean showAverageProcessingTime;	
	
	/**
	 * Реквизит "Журнал отправки уведомлений" инцидента ИБ.
	 */
	private UcValueText notificationJournal;
	
	/**
	 * Реквизит "ОТВ. ИСП. ИНЦИДЕНТА" инцидента ИБ.
	 */
	private UcValueList responsibleList;
	
	/**
	 * Реквизит "ОТВ. ИСП. ЗАДАНИЯ" инцидента ИБ.
	 */
	private UcValueList stepResponsibleList;	
	
	/**
	 * Attachment descriptors unzipped and parsed from the incident's stored bytes.
	 * getFilesDescriptor loads them once and caches them here, and refreshFilesDescriptor
	 * serialises this same list back to the incident.
	 */
	private List<FileDescriptor> filesDescriptor;
	
	/**
	 * Creates a helper with no incident given; all getters below work through getValue() and
	 * getUcObject() from the base class.
	 */
	public UibIncidentHelperFields() {
		super();
	}
	
	/**
	 * Binds the helper to the given object; the init methods read and extend the composition
	 * returned by getValue() and cast getUcObject() to UibIncident.
	 */
	public UibIncidentHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	/**
	 * Lazy accessor used by most helpers: a null field triggers the init method once and later
	 * calls return the cached value. A value removed from the composition afterwards stays cached
	 * here until the field is reset.
	 */
	public UcValueText getGriibText() {
		if (griibText == null)
			initGriibText();
		return griibText;
	}

	/**
	 * Reuses a value already stored with the incident when one exists under the name. Only when
	 * none is found does it look for, or build, the value type and append a new empty value.
	 */
	public void initGriibText() {
		UcValueComposition incidentValue = this.getValue();
		this.griibText = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_GRIIB_TEXT);
		// The type may be registered without a matching value, so it is searched for before a new
		// one is built; building blindly would add a second type with the same name.
		if (this.griibText == null) {
			UcValueTypeText griibTextValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_GRIIB_TEXT);
			// A type built here is virtual and allows multiple entries; its id and name are both
			// the lookup constant, so the next lookup by that name finds it.
			if (griibTextValueType == null) {
				griibTextValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				griibTextValueType.setMetaType(metaType);
				griibTextValueType.setId(VALUETYPE_NAME_INCIDENT_GRIIB_TEXT);
				griibTextValueType.setName(VALUETYPE_NAME_INCIDENT_GRIIB_TEXT);
				griibTextValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_GRIIB);
				griibTextValueType.setVirtual(true);
				griibTextValueType.setIsMultiple(true);
				// Registering the type in the composition lets later init calls and other helpers
				// find it instead of building another.
				incidentValue.getValueTypeComposition().getValueTypes().add(griibTextValueType);
			}
			// createEmptyValue builds the value from the type. Appending it to the composition's
			// values makes it part of the incident, so later lookups by name, and clone, find this
			// same value.
			this.griibText = (UcValueText) BusinessDataHandler.createEmptyValue(griibTextValueType);
			incidentValue.getValues().add(this.griibText);
		}
	}

	/**
	 * Same lazy pattern; the value starts empty, with no default time filled in.
	 */
	public UcValueDateTime getEventtimeFrom() {
		if (eventtimeFrom == null)
			initEventtimeFrom();
		return eventtimeFrom;
	}

	/**
	 * Builds a single-valued datetime type with the DATETIME meta type when missing; unlike
	 * griibText, setIsMultiple is not called.
	 */
	public void initEventtimeFrom() {
		UcValueComposition incidentValue = this.getValue();
		this.eventtimeFrom = (UcValueDateTime) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM);
		if (this.eventtimeFrom == null) {
			UcValueTypeDateTime eventtimeFromValueType = (UcValueTypeDateTime) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM);
			if (eventtimeFromValueType == null) {
				eventtimeFromValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				eventtimeFromValueType.setMetaType(metaType);
				eventtimeFromValueType.setId(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM);
				eventtimeFromValueType.setName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM);
				eventtimeFromValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_EVENTTIME_FROM);
				eventtimeFromValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(eventtimeFromValueType);
			}
			this.eventtimeFrom = (UcValueDateTime) BusinessDataHandler.createEmptyValue(eventtimeFromValueType);
			incidentValue.getValues().add(this.eventtimeFrom);
		}
	}
	
	/**
	 * Second lower time bound, cached apart from eventtimeFrom under its own type name.
	 */
	public UcValueDateTime getEventtimeFrom2() {
		if (eventtimeFrom2 == null)
			initEventtimeFrom2();
		return eventtimeFrom2;
	}

	/**
	 * Same lookup-then-build steps as initEventtimeFrom, under the FROM2 name, so the two lower
	 * bounds never share a value.
	 */
	public void initEventtimeFrom2() {
		UcValueComposition incidentValue = this.getValue();
		this.eventtimeFrom2 = (UcValueDateTime) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM2);
		if (this.eventtimeFrom2 == null) {
			UcValueTypeDateTime eventtimeFrom2ValueType = (UcValueTypeDateTime) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM2);
			if (eventtimeFrom2ValueType == null) {
				eventtimeFrom2ValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				eventtimeFrom2ValueType.setMetaType(metaType);
				eventtimeFrom2ValueType.setId(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM2);
				eventtimeFrom2ValueType.setName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM2);
				// Caption taken from the first pair: eventtimeFrom and eventtimeFrom2 show the
				// same label while stored under different names.
				eventtimeFrom2ValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_EVENTTIME_FROM);
				eventtimeFrom2ValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(eventtimeFrom2ValueType);
			}
			this.eventtimeFrom2 = (UcValueDateTime) BusinessDataHandler.createEmptyValue(eventtimeFrom2ValueType);
			incidentValue.getValues().add(this.eventtimeFrom2);
		}
	}

	/**
	 * Upper bound of the event time, created empty on first access.
	 */
	public UcValueDateTime getEventtimeTo() {
		if (eventtimeTo == null)
			initEventtimeTo();
		return eventtimeTo;
	}

	/**
	 * Built as a datetime type under the TO name when the composition has no such type yet.
	 */
	public void initEventtimeTo() {
		UcValueComposition incidentValue = this.getValue();
		this.eventtimeTo = (UcValueDateTime) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO);
		if (this.eventtimeTo == null) {
			UcValueTypeDateTime eventtimeToValueType = (UcValueTypeDateTime) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO);
			if (eventtimeToValueType == null) {
				eventtimeToValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				eventtimeToValueType.setMetaType(metaType);
				eventtimeToValueType.setId(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO);
				eventtimeToValueType.setName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO);
				eventtimeToValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_EVENTTIME_TO);
				eventtimeToValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(eventtimeToValueType);
			}
			this.eventtimeTo = (UcValueDateTime) BusinessDataHandler.createEmptyValue(eventtimeToValueType);
			incidentValue.getValues().add(this.eventtimeTo);
		}
	}	
	
	/**
	 * Second upper time bound, independent of eventtimeTo.
	 */
	public UcValueDateTime getEventtimeTo2() {
		if (eventtimeTo2 == null)
			initEventtimeTo2();
		return eventtimeTo2;
	}

	/**
	 * Follows the same steps as initEventtimeTo under the TO2 name.
	 */
	public void initEventtimeTo2() {
		UcValueComposition incidentValue = this.getValue();
		this.eventtimeTo2 = (UcValueDateTime) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO2);
		if (this.eventtimeTo2 == null) {
			UcValueTypeDateTime eventtimeTo2ValueType = (UcValueTypeDateTime) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO2);
			if (eventtimeTo2ValueType == null) {
				eventtimeTo2ValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				eventtimeTo2ValueType.setMetaType(metaType);
				eventtimeTo2ValueType.setId(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO2);
				eventtimeTo2ValueType.setName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO2);
				// Reuses the first upper bound's caption, so both upper bounds carry the same
				// label.
				eventtimeTo2ValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_EVENTTIME_TO);
				eventtimeTo2ValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(eventtimeTo2ValueType);
			}
			this.eventtimeTo2 = (UcValueDateTime) BusinessDataHandler.createEmptyValue(eventtimeTo2ValueType);
			incidentValue.getValues().add(this.eventtimeTo2);
		}
	}	
	
	/**
	 * Lower bound of the closure time, lazily created like the event-time values.
	 */
	public UcValueDateTime getClosuretimeFrom() {
		if (closuretimeFrom == null)
			initClosuretimeFrom();
		return closuretimeFrom;
	}

	/**
	 * Builds a datetime type with its own closure caption when no type of that name exists.
	 */
	public void initClosuretimeFrom() {
		UcValueComposition incidentValue = this.getValue();
		this.closuretimeFrom = (UcValueDateTime) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_FROM);
		if (this.closuretimeFrom == null) {
			UcValueTypeDateTime closuretimeFromValueType = (UcValueTypeDateTime) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_FROM);
			if (closuretimeFromValueType == null) {
				closuretimeFromValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				closuretimeFromValueType.setMetaType(metaType);
				closuretimeFromValueType.setId(VALUETYPE_NAME_INCIDENT_CLOSURETIME_FROM);
				closuretimeFromValueType.setName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_FROM);
				closuretimeFromValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_CLOSURETIME_FROM);
				closuretimeFromValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(closuretimeFromValueType);
			}
			this.closuretimeFrom = (UcValueDateTime) BusinessDataHandler.createEmptyValue(closuretimeFromValueType);
			incidentValue.getValues().add(this.closuretimeFrom);
		}
	}

	/**
	 * Upper bound of the closure time.
	 */
	public UcValueDateTime getClosuretimeTo() {
		if (closuretimeTo == null)
			initClosuretimeTo();
		return closuretimeTo;
	}

	/**
	 * Mirrors initClosuretimeFrom under the TO name; the two bounds are separate values, and
	 * nothing here checks that one precedes the other.
	 */
	public void initClosuretimeTo() {
		UcValueComposition incidentValue = this.getValue();
		this.closuretimeTo = (UcValueDateTime) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_TO);
		if (this.closuretimeTo == null) {
			UcValueTypeDateTime closuretimeToValueType = (UcValueTypeDateTime) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_TO);
			if (closuretimeToValueType == null) {
				closuretimeToValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				closuretimeToValueType.setMetaType(metaType);
				closuretimeToValueType.setId(VALUETYPE_NAME_INCIDENT_CLOSURETIME_TO);
				closuretimeToValueType.setName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_TO);
				closuretimeToValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_CLOSURETIME_TO);
				closuretimeToValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(closuretimeToValueType);
			}
			this.closuretimeTo = (UcValueDateTime) BusinessDataHandler.createEmptyValue(closuretimeToValueType);
			incidentValue.getValues().add(this.closuretimeTo);
		}
	}	
	
	/**
	 * Returns the area list value; unlike the field and init method, the getter name ends in List.
	 */
	public UcValueList getObjectRoadsOperatorList() {
		if (objectRoadsOperator == null)
			initObjectRoadsOperator();
		return objectRoadsOperator;
	}

	/**
	 * A type built here has no list items, so any choices shown come from a type that already
	 * exists in the composition.
	 */
	public void initObjectRoadsOperator() {
		UcValueComposition incidentValue = this.getValue();
		this.objectRoadsOperator = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_OBJECTROADSOPERATOR);
		if (this.objectRoadsOperator == null) {
			UcValueTypeList objectRoadsOperatorValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_OBJECTROADSOPERATOR);
			if (objectRoadsOperatorValueType == null) {
				objectRoadsOperatorValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				objectRoadsOperatorValueType.setMetaType(metaType);
				objectRoadsOperatorValueType.setId(VALUETYPE_NAME_INCIDENT_OBJECTROADSOPERATOR);
				objectRoadsOperatorValueType.setName(VALUETYPE_NAME_INCIDENT_OBJECTROADSOPERATOR);
				objectRoadsOperatorValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_OBJECTROADSOPERATOR);
				// Allows up to 100 items to be selected at once.
				objectRoadsOperatorValueType.setMaxSelectedAmount(100);
				objectRoadsOperatorValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(objectRoadsOperatorValueType);
			}
			this.objectRoadsOperator = (UcValueList) BusinessDataHandler.createEmptyValue(objectRoadsOperatorValueType);
			incidentValue.getValues().add(this.objectRoadsOperator);
		}
	}	
	
	/**
	 * Lazily builds a list mirroring the incident's orgunit value, with names shortened.
	 */
	public UcValueList getOrgunitList() {
		if (orgunitList == null)
			initOrgunitList();
		return orgunitList;
	}

	/**
	 * The type is derived from the incident's orgunit value, so getOrgunit() must return a value
	 * with a list type whenever the type has to be built here.
	 */
	public void initOrgunitList() throws RuntimeException{
		UcValueComposition incidentValue = this.getValue();
		this.orgunitList = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ORGUNITLIST);
		if (this.orgunitList == null) {
			UcValueTypeList orgunitListValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ORGUNITLIST);
			if (orgunitListValueType == null) {
				orgunitListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				orgunitListValueType.setMetaType(metaType);
				orgunitListValueType.setId(VALUETYPE_NAME_INCIDENT_ORGUNITLIST);
				orgunitListValueType.setName(VALUETYPE_NAME_INCIDENT_ORGUNITLIST);
				// Caption and selection cap are copied from the incident's orgunit value, so both
				// lists share a label and the same limit.
				orgunitListValueType.getUIExtension().setCaption(((UibIncident) this.getUcObject()).getOrgunit().getValueType().getUIExtension().getCaption());
				orgunitListValueType.setMaxSelectedAmount(((UibIncident) this.getUcObject()).getOrgunit().getValueTypeList().getMaxSelectedAmount());
				// Each orgunit item is cloned and the clone is renamed, so setName is never called
				// on the source item.
				for (UcListItem listItem : ((UibIncident) this.getUcObject()).getOrgunit().getValueTypeList().getListItems()) {
					try {
						UcListItem listItemCopy = (UcListItem)listItem.clone();
						
						// Strips everything up to and including the first hyphen: "A-B-C" becomes
						// "B-C", while a name without a hyphen is kept whole.
						if (listItemCopy.getName().indexOf("-") != -1) {
							listItemCopy.setName(listItemCopy.getName().substring(listItemCopy.getName().indexOf("-")+1));
						}
						
						// The id is set from the source item explicitly, so the copy carries the
						// orgunit item's id whatever clone did with it.
						listItemCopy.setId(listItem.getId());
						orgunitListValueType.addListItem(listItemCopy);
					} catch (CloneNotSupportedException cnsexc) {
						// A failed clone is rethrown unchecked; since it happens before the type
						// is added to the composition, the half-built type is not registered.
						throw new RuntimeException(cnsexc);
					}
				}
				orgunitListValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(orgunitListValueType);
			}
			this.orgunitList = (UcValueList) BusinessDataHandler.createEmptyValue(orgunitListValueType);
			// Preselects the incident's current orgunit by its index, but only when the value is
			// newly created; an empty orgunit leaves the list unselected and an existing value
			// keeps its selection.
			if (!((UibIncident) this.getUcObject()).getOrgunit().isEmpty())
				this.orgunitList.setValue(((UibIncident) this.getUcObject()).getOrgunit().getSingleListItem().getIndex());							
			incidentValue.getValues().add(this.orgunitList);
		}
	}	
	
	/**
	 * Lazy accessor for the delay flag.
	 */
	public UcValueBoolean getIsDelayed() {
		if (isDelayed == null)
			initIsDelayed();
		return isDelayed;
	}

	/**
	 * Boolean helpers use a plain UcValueType with the BOOLEAN meta type, so the type lookup needs
	 * no cast, while the created value is cast to UcValueBoolean.
	 */
	public void initIsDelayed() {
		UcValueComposition incidentValue = this.getValue();
		this.isDelayed = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISDELAYED);
		if (this.isDelayed == null) {
			UcValueType isDelayedValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISDELAYED);
			if (isDelayedValueType == null) {
				isDelayedValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isDelayedValueType.setMetaType(metaType);
				isDelayedValueType.setId(VALUETYPE_NAME_INCIDENT_ISDELAYED);
				isDelayedValueType.setName(VALUETYPE_NAME_INCIDENT_ISDELAYED);
				isDelayedValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_ISDELAYED);
				isDelayedValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(isDelayedValueType);
			}
			this.isDelayed = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isDelayedValueType);
			incidentValue.getValues().add(this.isDelayed);
		}
	}	
	
	/**
	 * Lazy accessor for the false-positive flag.
	 */
	public UcValueBoolean getIsFakeIncident() {
		if (isFakeIncident == null)
			initIsFakeIncident();
		return isFakeIncident;
	}

	/**
	 * Same boolean pattern as initIsDelayed, with its own caption; the stored type name is
	 * Type_Incident_FakeIncident.
	 */
	public void initIsFakeIncident() {
		UcValueComposition incidentValue = this.getValue();
		this.isFakeIncident = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISFAKEINCIDENT);
		if (this.isFakeIncident == null) {
			UcValueType isFakeIncidentValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISFAKEINCIDENT);
			if (isFakeIncidentValueType == null) {
				isFakeIncidentValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isFakeIncidentValueType.setMetaType(metaType);
				isFakeIncidentValueType.setId(VALUETYPE_NAME_INCIDENT_ISFAKEINCIDENT);
				isFakeIncidentValueType.setName(VALUETYPE_NAME_INCIDENT_ISFAKEINCIDENT);
				isFakeIncidentValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_ISFAKEINCIDENT);
				isFakeIncidentValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(isFakeIncidentValueType);
			}
			this.isFakeIncident = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isFakeIncidentValueType);
			incidentValue.getValues().add(this.isFakeIncident);
		}
	}	
	
	/**
	 * Lazy accessor for the operator delay flag.
	 */
	public UcValueBoolean getIsOperatorDelayed() {
		if (isOperatorDelayed == null)
			initIsOperatorDelayed();
		return isOperatorDelayed;
	}

	/**
	 * Builds a captioned boolean type when none is registered, then appends an empty value.
	 */
	public void initIsOperatorDelayed() {
		UcValueComposition incidentValue = this.getValue();
		this.isOperatorDelayed = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISOPERATORDELAYED);
		if (this.isOperatorDelayed == null) {
			UcValueType isOperatorDelayedValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISOPERATORDELAYED);
			if (isOperatorDelayedValueType == null) {
				isOperatorDelayedValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isOperatorDelayedValueType.setMetaType(metaType);
				isOperatorDelayedValueType.setId(VALUETYPE_NAME_INCIDENT_ISOPERATORDELAYED);
				isOperatorDelayedValueType.setName(VALUETYPE_NAME_INCIDENT_ISOPERATORDELAYED);
				isOperatorDelayedValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_ISOPERATORDELAYED);
				isOperatorDelayedValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(isOperatorDelayedValueType);
			}
			this.isOperatorDelayed = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isOperatorDelayedValueType);
			incidentValue.getValues().add(this.isOperatorDelayed);
		}
	}	
	
	/**
	 * Lazy accessor for the flag marking that a task is tied to the incident.
	 */
	public UcValueBoolean getIsTask() {
		if (isTask == null)
			initIsTask();
		return isTask;
	}

	/**
	 * Builds a boolean type without a caption when none exists.
	 */
	public void initIsTask() {
		UcValueComposition incidentValue = this.getValue();
		this.isTask = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISTASK);
		if (this.isTask == null) {
			UcValueType isTaskValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISTASK);
			if (isTaskValueType == null) {
				isTaskValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isTaskValueType.setMetaType(metaType);
				isTaskValueType.setId(VALUETYPE_NAME_INCIDENT_ISTASK);
				isTaskValueType.setName(VALUETYPE_NAME_INCIDENT_ISTASK);
				isTaskValueType.setVirtual(true);
				this.isTask = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isTaskValueType);
				incidentValue.getValueTypeComposition().getValueTypes().add(isTaskValueType);
			}
			this.isTask = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isTaskValueType);
			incidentValue.getValues().add(this.isTask);
		}
	}	
	
	/**
	 * Lazy accessor for the task type list.
	 */
	public UcValueList getTaskType() {
		if (taskType == null)
			initTaskType();
		return taskType;
	}

	/**
	 * A type built here carries four fixed items, codes 0 to 3; a type already in the composition
	 * keeps whatever items it has.
	 */
	public void initTaskType() {
		UcValueComposition incidentValue = this.getValue();
		this.taskType = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_TASKTYPE);
		if (this.taskType == null) {
			UcValueTypeList taskTypeValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_TASKTYPE);
			if (taskTypeValueType == null) {
				taskTypeValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				taskTypeValueType.setMetaType(metaType);
				taskTypeValueType.setId(VALUETYPE_NAME_INCIDENT_TASKTYPE);
				taskTypeValueType.setName(VALUETYPE_NAME_INCIDENT_TASKTYPE);
				taskTypeValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_TASKTYPE);
				taskTypeValueType.setVirtual(true);

				// Each item gets the code as string id, the code as index, and a display caption.
				taskTypeValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_TaskType_RegisterIncident), FIELD_Type_Incident_TaskType_RegisterIncident, "Зарегистрировать инцидент"));
				taskTypeValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_TaskType_ProcessIncident), FIELD_Type_Incident_TaskType_ProcessIncident, "Приступить к отработке инцидента"));
				taskTypeValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_TaskType_ProcessStep), FIELD_Type_Incident_TaskType_ProcessStep, "Приступить к отработке задания"));
				taskTypeValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_TaskType_CloseIncident), FIELD_Type_Incident_TaskType_CloseIncident, "Закрыть инцидент"));
				incidentValue.getValueTypeComposition().getValueTypes().add(taskTypeValueType);
			}
			this.taskType = (UcValueList) BusinessDataHandler.createEmptyValue(taskTypeValueType);
			incidentValue.getValues().add(this.taskType);
		}
	}	
	
	/**
	 * Lazy accessor for the working-group user flag.
	 */
	public UcValueBoolean getGriibUser() {
		if (griibUser == null)
			initGriibUser();
		return griibUser;
	}

	/**
	 * Standard boolean creation with a caption; the new value is left empty.
	 */
	public void initGriibUser() {
		UcValueComposition incidentValue = this.getValue();
		this.griibUser = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_GRIIBUSER);
		if (this.griibUser == null) {
			UcValueType griibUserValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_GRIIBUSER);
			if (griibUserValueType == null) {
				griibUserValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				griibUserValueType.setMetaType(metaType);
				griibUserValueType.setId(VALUETYPE_NAME_INCIDENT_GRIIBUSER);
				griibUserValueType.setName(VALUETYPE_NAME_INCIDENT_GRIIBUSER);
				griibUserValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_GRIIBUSER);
				griibUserValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(griibUserValueType);
			}
			this.griibUser = (UcValueBoolean) BusinessDataHandler.createEmptyValue(griibUserValueType);
			incidentValue.getValues().add(this.griibUser);
		}
	}	
	
	/**
	 * Lazy accessor for the rework flag; its first value is derived from incident data.
	 */
	public UcValueBoolean getWorkResumed() {
		if (workResumed == null)
			initWorkResumed();
		return workResumed;
	}

	/**
	 * Unlike most boolean helpers, a newly created value is filled from the incident instead of
	 * left empty.
	 */
	public void initWorkResumed() {
		UcValueComposition incidentValue = this.getValue();
		this.workResumed = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_WORKRESUMED);
		if (this.workResumed == null) {
			UcValueType workResumedValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_WORKRESUMED);
			if (workResumedValueType == null) {
				workResumedValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				workResumedValueType.setMetaType(metaType);
				workResumedValueType.setId(VALUETYPE_NAME_INCIDENT_WORKRESUMED);
				workResumedValueType.setName(VALUETYPE_NAME_INCIDENT_WORKRESUMED);
				workResumedValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_WORKRESUMED);
				workResumedValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(workResumedValueType);
			}
			this.workResumed = (UcValueBoolean) BusinessDataHandler.createEmptyValue(workResumedValueType);
			// Taken from the incident's work-resume counter only on creation: an amount of 2 gives
			// true and 0 gives false. A value already stored is not recomputed, so later counter
			// changes do not show until a new value is made.
			this.workResumed.setValue((((UibIncident) this.getUcObject()).getWorkResumeAmount().getValue() > 0) ? true : false);			
			incidentValue.getValues().add(this.workResumed);
		}
	}		
	
	/**
	 * Reports whether the base attachment is cached, without creating it; it turns false again
	 * after deleteFileValues, or after deleteFileValue removes the base attachment.
	 */
	public boolean isFile() {
		return (file == null) ? false : true;
	}
		
	/**
	 * Returns the base attachment, creating it on first access.
	 */
	public UcValueFile getFile() {
		if (file == null) {
			initFile();
		}
		return file;
	}

	/**
	 * Unlike the other init methods, a newly created file value is also recorded in files; a value
	 * found already in the composition is cached in file but not added to files.
	 */
	public void initFile() {
		UcValueComposition incidentValue = this.getValue();
		this.file = (UcValueFile) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_FILE);
		
		if (this.file == null) {
			// Creating files here means a later getFileValues sees a non-null list and returns it
			// without reading stored descriptors.
			if (files == null)
				files = new ArrayList<UcValueFile>();
			
			UcValueTypeFile fileValueType = (UcValueTypeFile) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_FILE);
			if (fileValueType == null) {
				fileValueType = new UcValueTypeFile();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_FILE);
				fileValueType.setMetaType(metaType);
				fileValueType.setId(VALUETYPE_NAME_INCIDENT_FILE);
				fileValueType.setName(VALUETYPE_NAME_INCIDENT_FILE);
				fileValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_FILE);
				// Force client to reload incident form after file attaching. 
				fileValueType.getUIExtension().setReloadFormAfterChange(true);				
				fileValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(fileValueType);
			}
			this.file = (UcValueFile) BusinessDataHandler.createEmptyValue(fileValueType);
			incidentValue.getValues().add(this.file);
			files.add(this.file);
		}
	}	
	
	/**
	 * Builds attachment values from the stored descriptors only while files is still null; once
	 * initFile or addFileValue has created the list, it is returned as is.
	 */
	public List<UcValueFile> getFileValues() throws UCatalogException {
		if (files == null) {
			files = new ArrayList<UcValueFile>();
		
			if (!getFilesDescriptor().isEmpty()) {
				// Ids start at 1 and rise by one per descriptor: three descriptors get ids "1",
				// "2" and "3". The first fills the base value created through getFile, the next
				// two fill clones typed Type_File_0 and Type_File_1.
				int fileId = 1;
				for (FileDescriptor fileDescriptor : getFilesDescriptor()) {
					UcValueFile valueFile = addFileValue();
					// The id is set after copy, so this numbering overrides any id copy may have
					// set.
					valueFile.copy(fileDescriptor);
					// Assign unique id to value.
					valueFile.setId(String.valueOf(fileId++));
				}
			}
		}
		return files;
	}
	
	/**
	 * The first call, while no base value is cached, returns the base attachment and makes no
	 * clone; later calls clone the base value's type under a suffixed id and name and append a new
	 * empty value.
	 */
	public UcValueFile addFileValue() throws UCatalogException {
		if (file == null)
			return getFile();
		
		try {
			if (files == null)
				files = new ArrayList<UcValueFile>();
			
			// Cloning the base type keeps its settings, such as the reload-after-change flag when
			// that type was built here, for every extra attachment.
			UcValueTypeFile newFileValueType = (UcValueTypeFile)this.file.getValueType().clone();
			// With fileCounter at 0, a base id of Type_File yields Type_File_0 and the counter
			// moves to 1, so each clone gets a distinct type id.
			newFileValueType.setId(file.getValueType().getId() + "_" + fileCounter);
			newFileValueType.setName(file.getValueType().getName() + "_" + fileCounter);
			fileCounter++;
			UcValueFile newFile = (UcValueFile) BusinessDataHandler.createEmptyValue(newFileValueType);
			files.add(newFile);
			
			UcValueComposition incidentValue = this.getValue();
			// Registering the cloned type gives each attachment its own type entry, which
			// deleteFileValue relies on to tell attachments apart by type id.
			incidentValue.getValueTypeComposition().getValueTypes().add(newFileValueType);
			incidentValue.getValues().add(newFile);			
			
			return newFile;
		} catch (CloneNotSupportedException cnsexc) {
			// Clone failure is wrapped with the system error code; nothing has been added to files
			// or the composition at that point.
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, cnsexc);
		}
	}	
	
	/**
	 * Matches attachments by value type id, not by object identity: passing any value whose type
	 * id is Type_File_1 removes the stored entry of that type.
	 */
	public void deleteFileValue(UcValueFile valueFile) {
		// Removing the base attachment clears the cached field, so the next getFile or
		// addFileValue goes through initFile again.
		if (file != null && file.getValueType().getId().equals(valueFile.getValueType().getId()))
			file = null;
		
		if (files != null && !files.isEmpty()) {
			UcValueComposition incidentValue = this.getValue();
			
			Iterator<UcValueFile> filesIterator = files.iterator();
			while (filesIterator.hasNext()) {
				UcValueFile existingValueFile = filesIterator.next();
				// Only the first match is removed, from both files and the composition, and the
				// remaining values are handed to setValuesSorted; the value type stays registered.
				if (existingValueFile.getValueType().getId().equals(valueFile.getValueType().getId())) {
					filesIterator.remove();
					incidentValue.getValues().remove(existingValueFile);
					incidentValue.setValuesSorted(incidentValue.getValues());
					break;
				}
			}
		}
	}
	
	/**
	 * Takes every value held in files out of the composition, passes the remaining values to
	 * setValuesSorted once, empties files and drops the base reference; value types and
	 * fileCounter are left untouched.
	 */
	public void deleteFileValues() {
		if (files != null && !files.isEmpty()) {
			UcValueComposition incidentValue = this.getValue();
			Iterator<UcValueFile> filesIterator = files.iterator();
			while (filesIterator.hasNext()) {
				UcValueFile existingValueFile = filesIterator.next();
				incidentValue.getValues().remove(existingValueFile);
			}
			incidentValue.setValuesSorted(incidentValue.getValues());		
			files.clear();			
		}
		
		file = null;
	}	
	
	/**
	 * Loads descriptors once: the stored bytes are unzipped, turned into a String with the
	 * platform default charset and parsed as JSON, and later calls return the cached list even if
	 * the incident's bytes change.
	 */
	public List<FileDescriptor> getFilesDescriptor() throws UCatalogException {
		if (filesDescriptor != null)
			return this.filesDescriptor;
		
		// No stored bytes means no attachments, which yields a new empty ArrayList that callers
		// may add to before refreshFilesDescriptor.
		if (((UibIncident) this.getUcObject()).getFilesDescriptorValue() != null) {
			try {
				filesDescriptor = GsonUtils.fileDescriptorListfromJson(new String(ZipUtils.unzipBytes(((UibIncident) this.getUcObject()).getFilesDescriptorValue())));
			} catch (Exception exc) {
				throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, exc);
			}
		} else {						
			filesDescriptor = new ArrayList<FileDescriptor>();
		}
		
		return filesDescriptor;
	}
	
	/**
	 * Writes the descriptor list back to the incident: JSON text is encoded with the platform
	 * default charset and then zipped, the reverse of getFilesDescriptor's read path.
	 */
	public void refreshFilesDescriptor() throws UCatalogException{
		try {
			// An empty list stores null rather than zipped empty JSON, which matches the read
			// side, where null bytes give an empty list.
			if (this.getFilesDescriptor().isEmpty()) {
				((UibIncident) this.getUcObject()).setFilesDescriptorValue(null);
			} else {
				String jsonStr = GsonUtils.toJson(this.getFilesDescriptor());
				byte[] zippedJson = ZipUtils.zipBytes(jsonStr.getBytes());
				((UibIncident) this.getUcObject()).setFilesDescriptorValue(zippedJson);				
			}
		} catch (Exception exc) {
			// Serialisation or zip failures are wrapped with the system error code, leaving the
			// incident's stored bytes as they were.
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, exc);
		}
	}
	
	/**
	 * Lazy accessor for the deadline confirmation integer.
	 */
	public UcValueInteger getDeadlineConfirmState() {
		if (deadlineConfirmState == null)
			initDeadlineConfirmState();
		return deadlineConfirmState;
	}

	/**
	 * Builds an integer type with the INTEGER meta type and no caption when none is registered;
	 * the value starts empty.
	 */
	public void initDeadlineConfirmState() {
		UcValueComposition incidentValue = this.getValue();
		this.deadlineConfirmState = (UcValueInteger) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_DEADLINECONFIRMSTATE);
		if (this.deadlineConfirmState == null) {
			UcValueTypeInteger deadlineConfirmStateValueType = (UcValueTypeInteger) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_DEADLINECONFIRMSTATE);
			if (deadlineConfirmStateValueType == null) {
				deadlineConfirmStateValueType = new UcValueTypeInteger();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_INTEGER);
				deadlineConfirmStateValueType.setMetaType(metaType);
				deadlineConfirmStateValueType.setId(VALUETYPE_NAME_INCIDENT_DEADLINECONFIRMSTATE);
				deadlineConfirmStateValueType.setName(VALUETYPE_NAME_INCIDENT_DEADLINECONFIRMSTATE);
				deadlineConfirmStateValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(deadlineConfirmStateValueType);
			}
			this.deadlineConfirmState = (UcValueInteger) BusinessDataHandler.createEmptyValue(deadlineConfirmStateValueType);
			incidentValue.getValues().add(this.deadlineConfirmState);
		}
	}	
	
	/**
	 * Lazy accessor for the quantity value.
	 */
	public UcValueInteger getAmount() {
		if (amount == null)
			initAmount();
		return amount;
	}

	/**
	 * Builds a captioned integer type when missing; no default number is filled in.
	 */
	public void initAmount() {
		UcValueComposition incidentValue = this.getValue();
		this.amount = (UcValueInteger) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_AMOUNT);
		if (this.amount == null) {
			UcValueTypeInteger amountValueType = (UcValueTypeInteger) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_AMOUNT);
			if (amountValueType == null) {
				amountValueType = new UcValueTypeInteger();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_INTEGER);
				amountValueType.setMetaType(metaType);
				amountValueType.setId(VALUETYPE_NAME_INCIDENT_AMOUNT);
				amountValueType.setName(VALUETYPE_NAME_INCIDENT_AMOUNT);
				amountValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_AMOUNT);
				amountValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(amountValueType);
			}
			this.amount = (UcValueInteger) BusinessDataHandler.createEmptyValue(amountValueType);
			incidentValue.getValues().add(this.amount);
		}
	}
	
	/**
	 * Lazy accessor for the decision list.
	 */
	public UcValueList getResourceAgreed() {
		if (resourceAgreed == null)
			initResourceAgreed();
		return resourceAgreed;
	}

	/**
	 * A type built here carries two fixed items; a type found in the composition is used with
	 * whatever items it has.
	 */
	public void initResourceAgreed() {
		UcValueComposition incidentValue = this.getValue();
		this.resourceAgreed = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_RESOURCEAGREED);
		if (this.resourceAgreed == null) {
			UcValueTypeList resourceAgreedValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_RESOURCEAGREED);
			if (resourceAgreedValueType == null) {
				resourceAgreedValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				resourceAgreedValueType.setMetaType(metaType);
				resourceAgreedValueType.setId(VALUETYPE_NAME_INCIDENT_RESOURCEAGREED);
				resourceAgreedValueType.setName(VALUETYPE_NAME_INCIDENT_RESOURCEAGREED);
				resourceAgreedValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_RESOURCEAGREED);
				resourceAgreedValueType.setVirtual(true);

				// Code 0 is the agreed item and code 1 the not-agreed item, each with id and index
				// equal to its code.
				resourceAgreedValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_ResourceAgreed_Yes), FIELD_Type_Incident_ResourceAgreed_Yes, "Согласовано"));
				resourceAgreedValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_ResourceAgreed_No), FIELD_Type_Incident_ResourceAgreed_No, "Не согласовано"));
				incidentValue.getValueTypeComposition().getValueTypes().add(resourceAgreedValueType);
			}
			this.resourceAgreed = (UcValueList) BusinessDataHandler.createEmptyValue(resourceAgreedValueType);
			incidentValue.getValues().add(this.resourceAgreed);
		}
	}	
	
	/**
	 * Lazy accessor for the last stats query parameter text.
	 */
	public UcValueText getStatsParameter() {
		if (statsParameter == null)
			initStatsParameter();
		return statsParameter;
	}

	/**
	 * Builds an uncaptioned multi-entry text type, so several parameter strings can be held in one
	 * value.
	 */
	public void initStatsParameter() {
		UcValueComposition incidentValue = this.getValue();
		this.statsParameter = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSPARAMETER);
		if (this.statsParameter == null) {
			UcValueTypeText statsParameterValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSPARAMETER);
			if (statsParameterValueType == null) {
				statsParameterValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				statsParameterValueType.setMetaType(metaType);
				statsParameterValueType.setId(VALUETYPE_NAME_INCIDENT_STATSPARAMETER);
				statsParameterValueType.setName(VALUETYPE_NAME_INCIDENT_STATSPARAMETER);
				statsParameterValueType.setVirtual(true);
				statsParameterValueType.setIsMultiple(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(statsParameterValueType);
			}
			this.statsParameter = (UcValueText) BusinessDataHandler.createEmptyValue(statsParameterValueType);
			incidentValue.getValues().add(this.statsParameter);
		}
	}	
	
	/**
	 * Lazy accessor for the last stats query value text.
	 */
	public UcValueText getStatsValue() {
		if (statsValue == null)
			initStatsValue();
		return statsValue;
	}

	/**
	 * Same as initStatsParameter under its own name: multi-entry text, no caption.
	 */
	public void initStatsValue() {
		UcValueComposition incidentValue = this.getValue();
		this.statsValue = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSVALUE);
		if (this.statsValue == null) {
			UcValueTypeText statsValueValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSVALUE);
			if (statsValueValueType == null) {
				statsValueValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				statsValueValueType.setMetaType(metaType);
				statsValueValueType.setId(VALUETYPE_NAME_INCIDENT_STATSVALUE);
				statsValueValueType.setName(VALUETYPE_NAME_INCIDENT_STATSVALUE);
				statsValueValueType.setVirtual(true);
				statsValueValueType.setIsMultiple(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(statsValueValueType);
			}
			this.statsValue = (UcValueText) BusinessDataHandler.createEmptyValue(statsValueValueType);
			incidentValue.getValues().add(this.statsValue);
		}
	}	
	
	/**
	 * Lazy accessor for the stats visibility flag.
	 */
	public UcValueBoolean getStatsVisible() {
		if (statsVisible == null)
			initStatsVisible();
		return statsVisible;
	}

	/**
	 * Builds an uncaptioned boolean type when none is registered.
	 */
	public void initStatsVisible() {
		UcValueComposition incidentValue = this.getValue();
		this.statsVisible = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSVISIBLE);
		if (this.statsVisible == null) {
			UcValueType statsVisibleValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSVISIBLE);
			if (statsVisibleValueType == null) {
				statsVisibleValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				statsVisibleValueType.setMetaType(metaType);
				statsVisibleValueType.setId(VALUETYPE_NAME_INCIDENT_STATSVISIBLE);
				statsVisibleValueType.setName(VALUETYPE_NAME_INCIDENT_STATSVISIBLE);
				statsVisibleValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(statsVisibleValueType);
			}
			this.statsVisible = (UcValueBoolean) BusinessDataHandler.createEmptyValue(statsVisibleValueType);
			incidentValue.getValues().add(this.statsVisible);
		}
	}	
	
	/**
	 * Lazy accessor for the stats selection mode integer.
	 */
	public UcValueInteger getStatsSelectMode() {
		if (statsSelectMode == null)
			initStatsSelectMode();
		return statsSelectMode;
	}

	public void initStatsSelectMode() {
		UcValueComposition incidentValue = this.getValue();
		this.statsSelectMode = (UcValueInteger) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSSELECTMODE);
		if (this.statsSelectMode == null) {
			// Built as a plain UcValueType with the INTEGER meta type rather than
			// UcValueTypeInteger; createEmptyValue receives that type and its result is cast to
			// UcValueInteger.
			UcValueType statsSelectModeValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSSELECTMODE);
			if (statsSelectModeValueType == null) {
				statsSelectModeValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_INTEGER);
				statsSelectModeValueType.setMetaType(metaType);
				statsSelectModeValueType.setId(VALUETYPE_NAME_INCIDENT_STATSSELECTMODE);
				statsSelectModeValueType.setName(VALUETYPE_NAME_INCIDENT_STATSSELECTMODE);
				statsSelectModeValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(statsSelectModeValueType);
			}
			this.statsSelectMode = (UcValueInteger) BusinessDataHandler.createEmptyValue(statsSelectModeValueType);
			incidentValue.getValues().add(this.statsSelectMode);
		}
	}		
	
	/**
	 * Lazy accessor for the stats column type text.
	 */
	public UcValueText getStatsType() {
		if (statsType == null)
			initStatsType();
		return statsType;
	}

	/**
	 * Builds a single-valued text type with no caption.
	 */
	public void initStatsType() {
		UcValueComposition incidentValue = this.getValue();
		this.statsType = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSTYPE);
		if (this.statsType == null) {
			UcValueTypeText statsTypeValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSTYPE);
			if (statsTypeValueType == null) {
				statsTypeValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				statsTypeValueType.setMetaType(metaType);
				statsTypeValueType.setId(VALUETYPE_NAME_INCIDENT_STATSTYPE);
				statsTypeValueType.setName(VALUETYPE_NAME_INCIDENT_STATSTYPE);
				statsTypeValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(statsTypeValueType);	
			}
			this.statsType = (UcValueText) BusinessDataHandler.createEmptyValue(statsTypeValueType);
			incidentValue.getValues().add(this.statsType);				
		}
	}	
	
	/**
	 * Lazy accessor for the stats column criteria text.
	 */
	public UcValueText getStatsCriteria() {
		if (statsCriteria == null)
			initStatsCriteria();
		return statsCriteria;
	}

	/**
	 * Same single-valued, uncaptioned text pattern as initStatsType.
	 */
	public void initStatsCriteria() {
		UcValueComposition incidentValue = this.getValue();
		this.statsCriteria = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSCRITERIA);
		if (this.statsCriteria == null) {
			UcValueTypeText statsCriteriaValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSCRITERIA);
			if (statsCriteriaValueType == null) {
				statsCriteriaValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				statsCriteriaValueType.setMetaType(metaType);
				statsCriteriaValueType.setId(VALUETYPE_NAME_INCIDENT_STATSCRITERIA);
				statsCriteriaValueType.setName(VALUETYPE_NAME_INCIDENT_STATSCRITERIA);
				statsCriteriaValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(statsCriteriaValueType);	
			}
			this.statsCriteria = (UcValueText) BusinessDataHandler.createEmptyValue(statsCriteriaValueType);
			incidentValue.getValues().add(this.statsCriteria);				
		}
	}	
	
	/**
	 * Lazy accessor for the virus name text.
	 */
	public UcValueText getVirusName() {
		if (virusName == null)
			initVirusName();
		return virusName;
	}

	/**
	 * Builds a single-valued text type with no caption when missing.
	 */
	public void initVirusName() {
		UcValueComposition incidentValue = this.getValue();
		this.virusName = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_VIRUSNAME);
		if (this.virusName == null) {
			UcValueTypeText virusNameValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_VIRUSNAME);
			if (virusNameValueType == null) {
				virusNameValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				virusNameValueType.setMetaType(metaType);
				virusNameValueType.setId(VALUETYPE_NAME_INCIDENT_VIRUSNAME);
				virusNameValueType.setName(VALUETYPE_NAME_INCIDENT_VIRUSNAME);
				virusNameValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(virusNameValueType);	
			}
			this.virusName = (UcValueText) BusinessDataHandler.createEmptyValue(virusNameValueType);
			incidentValue.getValues().add(this.virusName);				
		}
	} 	
	
	/**
	 * Lazy accessor for the automatic-creation flag.
	 */
	public UcValueBoolean getIsAutoCreated() {
		if (isAutoCreated == null)
			initIsAutoCreated();
		return isAutoCreated;
	}

	/**
	 * Uncaptioned boolean; nothing here keeps it in step with isManuallyCreated or
	 * registrationType.
	 */
	public void initIsAutoCreated() {
		UcValueComposition incidentValue = this.getValue();
		this.isAutoCreated = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISAUTOCREATED);
		if (this.isAutoCreated == null) {
			UcValueType isAutoCreatedValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISAUTOCREATED);
			if (isAutoCreatedValueType == null) {
				isAutoCreatedValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isAutoCreatedValueType.setMetaType(metaType);
				isAutoCreatedValueType.setId(VALUETYPE_NAME_INCIDENT_ISAUTOCREATED);
				isAutoCreatedValueType.setName(VALUETYPE_NAME_INCIDENT_ISAUTOCREATED);
				isAutoCreatedValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(isAutoCreatedValueType);	
			}
			this.isAutoCreated = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isAutoCreatedValueType);
			incidentValue.getValues().add(this.isAutoCreated);				
		}
	}	
	
	/**
	 * Lazy accessor for the manual-creation flag.
	 */
	public UcValueBoolean getIsManuallyCreated() {
		if (isManuallyCreated == null)
			initIsManuallyCreated();
		return isManuallyCreated;
	}

	/**
	 * Same uncaptioned boolean pattern as initIsAutoCreated, under its own name.
	 */
	public void initIsManuallyCreated() {
		UcValueComposition incidentValue = this.getValue();
		this.isManuallyCreated = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISMANUALLYCREATED);
		if (this.isManuallyCreated == null) {
			UcValueType isManuallyCreatedValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISMANUALLYCREATED);
			if (isManuallyCreatedValueType == null) {
				isManuallyCreatedValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isManuallyCreatedValueType.setMetaType(metaType);
				isManuallyCreatedValueType.setId(VALUETYPE_NAME_INCIDENT_ISMANUALLYCREATED);
				isManuallyCreatedValueType.setName(VALUETYPE_NAME_INCIDENT_ISMANUALLYCREATED);
				isManuallyCreatedValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(isManuallyCreatedValueType);	
			}
			this.isManuallyCreated = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isManuallyCreatedValueType);
			incidentValue.getValues().add(this.isManuallyCreated);				
		}
	}	
	
	/**
	 * Lazy accessor for the influence-change flag.
	 */
	public UcValueBoolean getIsInfluenceChanged() {
		if (isInfluenceChanged == null)
			initIsInfluenceChanged();
		return isInfluenceChanged;
	}

	/**
	 * Builds an uncaptioned boolean type when none exists, then appends an empty value.
	 */
	public void initIsInfluenceChanged() {
		UcValueComposition incidentValue = this.getValue();
		this.isInfluenceChanged = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISINFLUENCECHANGED);
		if (this.isInfluenceChanged == null) {
			UcValueType isInfluenceChangedValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISINFLUENCECHANGED);
			if (isInfluenceChangedValueType == null) {
				isInfluenceChangedValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isInfluenceChangedValueType.setMetaType(metaType);
				isInfluenceChangedValueType.setId(VALUETYPE_NAME_INCIDENT_ISINFLUENCECHANGED);
				isInfluenceChangedValueType.setName(VALUETYPE_NAME_INCIDENT_ISINFLUENCECHANGED);
				isInfluenceChangedValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(isInfluenceChangedValueType);	
			}
			this.isInfluenceChanged = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isInfluenceChangedValueType);
			incidentValue.getValues().add(this.isInfluenceChanged);				
		}
	}		
	
	/**
	 * Lazy accessor for the flag that toggles the average processing time.
	 */
	public UcValueBoolean getShowAverageProcessingTime() {
		if (showAverageProcessingTime == null)
			initShowAverageProcessingTime();
		return showAverageProcessingTime;
	}

	/**
	 * Same uncaptioned boolean pattern, under the SHOWAVERAGEPROCESSINGTIME name.
	 */
	public void initShowAverageProcessingTime() {
		UcValueComposition incidentValue = this.getValue();
		this.showAverageProcessingTime = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_SHOWAVERAGEPROCESSINGTIME);
		if (this.showAverageProcessingTime == null) {
			UcValueType showAverageProcessingTimeValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_SHOWAVERAGEPROCESSINGTIME);
			if (showAverageProcessingTimeValueType == null) {
				showAverageProcessingTimeValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				showAverageProcessingTimeValueType.setMetaType(metaType);
				showAverageProcessingTimeValueType.setId(VALUETYPE_NAME_INCIDENT_SHOWAVERAGEPROCESSINGTIME);
				showAverageProcessingTimeValueType.setName(VALUETYPE_NAME_INCIDENT_SHOWAVERAGEPROCESSINGTIME);
				showAverageProcessingTimeValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(showAverageProcessingTimeValueType);	
			}
			this.showAverageProcessingTime = (UcValueBoolean) BusinessDataHandler.createEmptyValue(showAverageProcessingTimeValueType);
			incidentValue.getValues().add(this.showAverageProcessingTime);				
		}
	}		
	
	/**
	 * Lazy accessor for the time-based search flag.
	 */
	public UcValueBoolean getIsTimeBasedSearch() {
		if (isTimeBasedSearch == null)
			initIsTimeBasedSearch();
		return isTimeBasedSearch;
	}

	/**
	 * Uncaptioned boolean built on first use like the other flags.
	 */
	public void initIsTimeBasedSearch() {
		UcValueComposition incidentValue = this.getValue();
		this.isTimeBasedSearch = (UcValueBoolean) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISTIMEBASEDSEARCH);
		if (this.isTimeBasedSearch == null) {
			UcValueType isTimeBasedSearchValueType = incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_ISTIMEBASEDSEARCH);
			if (isTimeBasedSearchValueType == null) {
				isTimeBasedSearchValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isTimeBasedSearchValueType.setMetaType(metaType);
				isTimeBasedSearchValueType.setId(VALUETYPE_NAME_INCIDENT_ISTIMEBASEDSEARCH);
				isTimeBasedSearchValueType.setName(VALUETYPE_NAME_INCIDENT_ISTIMEBASEDSEARCH);
				isTimeBasedSearchValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(isTimeBasedSearchValueType);	
			}
			this.isTimeBasedSearch = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isTimeBasedSearchValueType);
			incidentValue.getValues().add(this.isTimeBasedSearch);				
		}
	}		
	
	/**
	 * Lazy accessor for the incident action list.
	 */
	public UcValueList getIncidentActions() {
		if (incidentActions == null)
			initIncidentActions();
		return incidentActions;
	}

	/**
	 * A type built here gets thirteen fixed items, codes 0 to 12; an existing type keeps its own
	 * items.
	 */
	public void initIncidentActions() {
		UcValueComposition incidentValue = this.getValue();
		this.incidentActions = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_INCIDENTACTIONS);
		if (this.incidentActions == null) {
			UcValueTypeList incidentActionsValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_INCIDENTACTIONS);
			if (incidentActionsValueType == null) {
				incidentActionsValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				incidentActionsValueType.setMetaType(metaType);
				incidentActionsValueType.setId(VALUETYPE_NAME_INCIDENT_INCIDENTACTIONS);
				incidentActionsValueType.setName(VALUETYPE_NAME_INCIDENT_INCIDENTACTIONS);
				incidentActionsValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_INCIDENTACTIONS);
				
				incidentActionsValueType.setVirtual(true);

				// Items are added with the take-responsibility, disconnect, connect and
				// close-confirm codes 1 to 7 first.
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsOperatorRequired_TakeResponsibility),
						FIELD_Type_Incident_IncidentActions_IsOperatorRequired_TakeResponsibility,
						"требуется взять на контроль инцидент ИБ высокого или критического уровня влияния"));
				
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceDisconnect),
						FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceDisconnect,
						"требуется согласование отключения источника инцидента ИБ специалистом РЦБ"));
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceDisconnect),
						FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceDisconnect,
						"задержка подтверждения согласования отключения источника инцидента ИБ специалистом РЦБ"));
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceConnect),
						FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceConnect,
						"требуется согласование подключения источника инцидента ИБ специалистом РЦБ"));				
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceConnect),
						FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceConnect,
						"задержка подтверждения согласования подключения источника инцидента ИБ специалистом РЦБ"));
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsOperatorRequired_CloseConfirm),
						FIELD_Type_Incident_IncidentActions_IsOperatorRequired_CloseConfirm,
						"требуется подтвердить закрытие инцидента ИБ"));
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_CloseConfirm),
						FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_CloseConfirm,
						"задержка подтверждения закрытия специалистом РЦБ"));
				
				
				// Code 0 is added eighth, after codes 1 to 7, so it does not appear at the top of
				// the list.
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsDelayed),
						FIELD_Type_Incident_IncidentActions_IsDelayed,
						"задержка реагирования на инцидент ИБ специалистом ИВЦ"));
				
				// Rework, code 8, followed by the disconnect, connect and violation codes 9 to 12.
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_IsWorkResumed),
						FIELD_Type_Incident_IncidentActions_IsWorkResumed,
						"отправлен на доработку"));
				
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_UnapprovedResourceDisconnect),
						FIELD_Type_Incident_IncidentActions_UnapprovedResourceDisconnect,
						"оперативное отключение от СПД"));
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_ResourceDisconnect),
						FIELD_Type_Incident_IncidentActions_ResourceDisconnect,
						"согласовано отключение от СПД"));
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_ResourceConnect),
						FIELD_Type_Incident_IncidentActions_ResourceConnect,
						"согласовано подключение к СПД"));
				incidentActionsValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_IncidentActions_ProcessingViolation),
						FIELD_Type_Incident_IncidentActions_ProcessingViolation,
						"нарушение порядка реагирования"));

				incidentValue.getValueTypeComposition().getValueTypes().add(incidentActionsValueType);
			}
			this.incidentActions = (UcValueList) BusinessDataHandler.createEmptyValue(incidentActionsValueType);
			incidentValue.getValues().add(this.incidentActions);
		}
	}		
	
	/**
	 * Lazy accessor for the registration type list.
	 */
	public UcValueList getRegistrationType() {
		if (registrationType == null)
			initRegistrationType();
		return registrationType;
	}

	/**
	 * A type built here gets two items, manual code 0 and automatic code 1.
	 */
	public void initRegistrationType() {
		UcValueComposition incidentValue = this.getValue();
		this.registrationType = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_REGISTRATIONTYPE);
		if (this.registrationType == null) {
			UcValueTypeList registrationTypeValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_REGISTRATIONTYPE);
			if (registrationTypeValueType == null) {
				registrationTypeValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				registrationTypeValueType.setMetaType(metaType);
				registrationTypeValueType.setId(VALUETYPE_NAME_INCIDENT_REGISTRATIONTYPE);
				registrationTypeValueType.setName(VALUETYPE_NAME_INCIDENT_REGISTRATIONTYPE);
				registrationTypeValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_REGISTRATIONTYPE);
				
				registrationTypeValueType.setVirtual(true);

				registrationTypeValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_RegistrationType_IsManuallyCreated), 
						FIELD_Type_Incident_RegistrationType_IsManuallyCreated, "вручную"));
				registrationTypeValueType.addListItem(new UcListItem(String.valueOf(FIELD_Type_Incident_RegistrationType_IsAutoCreated), 
						FIELD_Type_Incident_RegistrationType_IsAutoCreated, "автоматически"));				
				incidentValue.getValueTypeComposition().getValueTypes().add(registrationTypeValueType);
			}
			this.registrationType = (UcValueList) BusinessDataHandler.createEmptyValue(registrationTypeValueType);
			incidentValue.getValues().add(this.registrationType);
		}
	} 		
	
	/**
	 * First access creates the list from an empty string list; a later initClosureCodeList call
	 * with real codes then goes through the existing-value branch and fills the type it already
	 * has.
	 */
	public UcValueList getClosureCodeList() {
		if (closureCodeList == null) {
			// Initialize list with empty items.
			List<String> listValues = Collections.emptyList();
			initClosureCodeList(listValues);
		}
		return closureCodeList;
	}

	/*
	 * Initialize list with client defined items.
	 */
	public void initClosureCodeList(List<String> closureCodes) {
		// Three cases: with a value present, the strings go to stringList2ListValues on that
		// value's type list; with no value and no type, the new type gets them before it is
		// registered; with a type but no value, the type is reused and the strings are not
		// applied.
		UcValueComposition incidentValue = this.getValue();
		this.closureCodeList = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURECODELIST);
		if (this.closureCodeList == null) {
			UcValueTypeList closureCodeListValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURECODELIST);
			if (closureCodeListValueType == null) {
				closureCodeListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				closureCodeListValueType.setMetaType(metaType);
				closureCodeListValueType.setId(VALUETYPE_NAME_INCIDENT_CLOSURECODELIST);
				closureCodeListValueType.setName(VALUETYPE_NAME_INCIDENT_CLOSURECODELIST);
				closureCodeListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_CLOSURECODELIST);
				
				closureCodeListValueType.setVirtual(true);

				// The items are set before registration, so the type enters the composition
				// already filled.
				stringList2ListValues(closureCodes, closureCodeListValueType);					
				incidentValue.getValueTypeComposition().getValueTypes().add(closureCodeListValueType);
			}
			this.closureCodeList = (UcValueList) BusinessDataHandler.createEmptyValue(closureCodeListValueType);
			incidentValue.getValues().add(this.closureCodeList);
		} else {
			// Repeated calls land here and pass the new strings to stringList2ListValues on the
			// type the value already holds.
			stringList2ListValues(closureCodes, closureCodeList.getValueTypeList());
		}
	} 
	
	/**
	 * First access builds the list from an empty string list, ready to be filled by a later
	 * initRuleNameList call.
	 */
	public UcValueList getRuleNameList() {
		if (ruleNameList == null) {
			// Initialize list with empty items.
			List<String> listValues = Collections.emptyList();
			initRuleNameList(listValues);
		}
		return ruleNameList;
	}

	/*
	 * Initialize list with client defined items.
	 */
	public void initRuleNameList(List<String> ruleNames) {		
		// Same three cases as initClosureCodeList under the rule name key; a type found without a
		// value does not receive the passed names.
		UcValueComposition incidentValue = this.getValue();
		this.ruleNameList = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_RULENAMELIST);
		if (this.ruleNameList == null) {
			UcValueTypeList ruleNameListValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_RULENAMELIST);
			if (ruleNameListValueType == null) {
				ruleNameListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				ruleNameListValueType.setMetaType(metaType);
				ruleNameListValueType.setId(VALUETYPE_NAME_INCIDENT_RULENAMELIST);
				ruleNameListValueType.setName(VALUETYPE_NAME_INCIDENT_RULENAMELIST);
				ruleNameListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_RULENAMELIST);
				
				ruleNameListValueType.setVirtual(true);

				stringList2ListValues(ruleNames, ruleNameListValueType);					
				incidentValue.getValueTypeComposition().getValueTypes().add(ruleNameListValueType);
			}
			this.ruleNameList = (UcValueList) BusinessDataHandler.createEmptyValue(ruleNameListValueType);
			incidentValue.getValues().add(this.ruleNameList);
		} else {
			// Once the value exists, each call hands the new names to stringList2ListValues on its
			// current type list.
			stringList2ListValues(ruleNames, ruleNameList.getValueTypeList());
		}
	} 	
	
	/**
	 * Initialises the source host list with no strings on first access.
	 */
	public UcValueList getSourceHostInfoList() {
		if (sourceHostInfoList == null) {
			// Initialize list with empty items.
			List<String> listValues = Collections.emptyList();
			initSourceHostInfoList(listValues);
		}
		return sourceHostInfoList;
	}

	/*
	 * Initialize list with client defined items.
	 */
	public void initSourceHostInfoList(List<String> sourceHostInfos) {
		// Follows initClosureCodeList: strings go to a new type before registration, or to the
		// existing value's type when the value is already present.
		UcValueComposition incidentValue = this.getValue();
		this.sourceHostInfoList = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFOLIST);
		if (this.sourceHostInfoList == null) {
			UcValueTypeList sourceHostInfoListValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFOLIST);
			if (sourceHostInfoListValueType == null) {
				sourceHostInfoListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				sourceHostInfoListValueType.setMetaType(metaType);
				sourceHostInfoListValueType.setId(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFOLIST);
				sourceHostInfoListValueType.setName(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFOLIST);
				sourceHostInfoListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_SOURCEHOSTINFOLIST);
				
				sourceHostInfoListValueType.setVirtual(true);

				stringList2ListValues(sourceHostInfos, sourceHostInfoListValueType);					
				incidentValue.getValueTypeComposition().getValueTypes().add(sourceHostInfoListValueType);
			}
			this.sourceHostInfoList = (UcValueList) BusinessDataHandler.createEmptyValue(sourceHostInfoListValueType);
			incidentValue.getValues().add(this.sourceHostInfoList);
		} else {
			// Lets callers re-supply host strings after the first access without creating a second
			// value.
			stringList2ListValues(sourceHostInfos, sourceHostInfoList.getValueTypeList());
		}
	}	
	
	/**
	 * Initialises the initiator list with no strings on first access.
	 */
	public UcValueList getInitiatorList() {
		if (initiatorList == null) {
			// Initialize list with empty items.
			List<String> listValues = Collections.emptyList();
			initInitiatorList(listValues);
		}
		return initiatorList;
	}

	/*
	 * Initialize list with client defined items.
	 */
	public void initInitiatorList(List<String> initiators) {
		// Same three-case logic under the initiator key; passing an empty list creates the value
		// with whatever stringList2ListValues makes of no strings.
		UcValueComposition incidentValue = this.getValue();
		this.initiatorList = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_INITIATORLIST);
		if (this.initiatorList == null) {
			UcValueTypeList initiatorListValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_INITIATORLIST);
			if (initiatorListValueType == null) {
				initiatorListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				initiatorListValueType.setMetaType(metaType);
				initiatorListValueType.setId(VALUETYPE_NAME_INCIDENT_INITIATORLIST);
				initiatorListValueType.setName(VALUETYPE_NAME_INCIDENT_INITIATORLIST);
				initiatorListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_INITIATORLIST);
				
				initiatorListValueType.setVirtual(true);

				stringList2ListValues(initiators, initiatorListValueType);					
				incidentValue.getValueTypeComposition().getValueTypes().add(initiatorListValueType);
			}
			this.initiatorList = (UcValueList) BusinessDataHandler.createEmptyValue(initiatorListValueType);
			incidentValue.getValues().add(this.initiatorList);
		} else {
			stringList2ListValues(initiators, initiatorList.getValueTypeList());
		}
	}	
	
	/**
	 * Initialises the incident responsible list with no strings on first access.
	 */
	public UcValueList getResponsibleList() {
		if (responsibleList == null) {
			// Initialize list with empty items.
			List<String> listValues = Collections.emptyList();
			initResponsibleList(listValues);
		}
		return responsibleList;
	}

	/*
	 * Initialize list with client defined items.
	 */
	public void initResponsibleList(List<String> responsibles) {
		// Same pattern under the responsible key; this list and the step responsible list are
		// separate values with separate types.
		UcValueComposition incidentValue = this.getValue();
		this.responsibleList = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_RESPONSIBLELIST);
		if (this.responsibleList == null) {
			UcValueTypeList responsibleListValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_RESPONSIBLELIST);
			if (responsibleListValueType == null) {
				responsibleListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				responsibleListValueType.setMetaType(metaType);
				responsibleListValueType.setId(VALUETYPE_NAME_INCIDENT_RESPONSIBLELIST);
				responsibleListValueType.setName(VALUETYPE_NAME_INCIDENT_RESPONSIBLELIST);
				responsibleListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_RESPONSIBLELIST);
				
				responsibleListValueType.setVirtual(true);

				stringList2ListValues(responsibles, responsibleListValueType);					
				incidentValue.getValueTypeComposition().getValueTypes().add(responsibleListValueType);
			}
			this.responsibleList = (UcValueList) BusinessDataHandler.createEmptyValue(responsibleListValueType);
			incidentValue.getValues().add(this.responsibleList);
		} else {
			stringList2ListValues(responsibles, responsibleList.getValueTypeList());
		}
	}	
	
	/**
	 * Initialises the task responsible list with no strings on first access.
	 */
	public UcValueList getStepResponsibleList() {
		if (stepResponsibleList == null) {
			// Initialize list with empty items.
			List<String> listValues = Collections.emptyList();
			initStepResponsibleList(listValues);
		}
		return stepResponsibleList;
	}

	/*
	 * Initialize list with client defined items.
	 */
	public void initStepResponsibleList(List<String> stepResponsibles) {
		// Same pattern under the step responsible key; a later call with names takes the
		// existing-value branch.
		UcValueComposition incidentValue = this.getValue();
		this.stepResponsibleList = (UcValueList) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STEPRESPONSIBLELIST);
		if (this.stepResponsibleList == null) {
			UcValueTypeList stepResponsibleListValueType = (UcValueTypeList) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_STEPRESPONSIBLELIST);
			if (stepResponsibleListValueType == null) {
				stepResponsibleListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				stepResponsibleListValueType.setMetaType(metaType);
				stepResponsibleListValueType.setId(VALUETYPE_NAME_INCIDENT_STEPRESPONSIBLELIST);
				stepResponsibleListValueType.setName(VALUETYPE_NAME_INCIDENT_STEPRESPONSIBLELIST);
				stepResponsibleListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_STEPRESPONSIBLELIST);
				
				stepResponsibleListValueType.setVirtual(true);

				stringList2ListValues(stepResponsibles, stepResponsibleListValueType);					
				incidentValue.getValueTypeComposition().getValueTypes().add(stepResponsibleListValueType);
			}
			this.stepResponsibleList = (UcValueList) BusinessDataHandler.createEmptyValue(stepResponsibleListValueType);
			incidentValue.getValues().add(this.stepResponsibleList);
		} else {
			stringList2ListValues(stepResponsibles, stepResponsibleList.getValueTypeList());
		}
	}		
	
	/**
	 * Lazy accessor for the disconnect approval text.
	 */
	public UcValueText getConfirmDisconnectActions() {
		if (confirmDisconnectActions == null)
			initConfirmDisconnectActions();
		return confirmDisconnectActions;
	}

	/**
	 * Builds a captioned single-valued text type when missing; the value starts empty.
	 */
	public void initConfirmDisconnectActions() {
		UcValueComposition incidentValue = this.getValue();
		this.confirmDisconnectActions = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMDISCONNECTACTIONS);
		if (this.confirmDisconnectActions == null) {
			UcValueTypeText confirmDisconnectActionsValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMDISCONNECTACTIONS);
			if (confirmDisconnectActionsValueType == null) {
				confirmDisconnectActionsValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				confirmDisconnectActionsValueType.setMetaType(metaType);
				confirmDisconnectActionsValueType.setId(VALUETYPE_NAME_INCIDENT_CONFIRMDISCONNECTACTIONS);
				confirmDisconnectActionsValueType.setName(VALUETYPE_NAME_INCIDENT_CONFIRMDISCONNECTACTIONS);
				confirmDisconnectActionsValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_CONFIRMDISCONNECTACTIONS);
				confirmDisconnectActionsValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(confirmDisconnectActionsValueType);
			}
			this.confirmDisconnectActions = (UcValueText) BusinessDataHandler.createEmptyValue(confirmDisconnectActionsValueType);
			incidentValue.getValues().add(this.confirmDisconnectActions);
		}
	} 	
	
	/**
	 * Lazy accessor for the connect approval text.
	 */
	public UcValueText getConfirmConnectActions() {
		if (confirmConnectActions == null)
			initConfirmConnectActions();
		return confirmConnectActions;
	}

	/**
	 * Same text pattern as initConfirmDisconnectActions under the connect key and caption.
	 */
	public void initConfirmConnectActions() {
		UcValueComposition incidentValue = this.getValue();
		this.confirmConnectActions = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMCONNECTACTIONS);
		if (this.confirmConnectActions == null) {
			UcValueTypeText confirmConnectActionsValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMCONNECTACTIONS);
			if (confirmConnectActionsValueType == null) {
				confirmConnectActionsValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				confirmConnectActionsValueType.setMetaType(metaType);
				confirmConnectActionsValueType.setId(VALUETYPE_NAME_INCIDENT_CONFIRMCONNECTACTIONS);
				confirmConnectActionsValueType.setName(VALUETYPE_NAME_INCIDENT_CONFIRMCONNECTACTIONS);
				confirmConnectActionsValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_CONFIRMCONNECTACTIONS);
				confirmConnectActionsValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(confirmConnectActionsValueType);
			}
			this.confirmConnectActions = (UcValueText) BusinessDataHandler.createEmptyValue(confirmConnectActionsValueType);
			incidentValue.getValues().add(this.confirmConnectActions);
		}
	} 	
	
	/**
	 * Lazy accessor for the closure protocol text.
	 */
	public UcValueText getConfirmClosureActions() {
		if (confirmClosureActions == null)
			initConfirmClosureActions();
		return confirmClosureActions;
	}

	/**
	 * Builds a captioned single-valued text type under the closure key when none exists.
	 */
	public void initConfirmClosureActions() {
		UcValueComposition incidentValue = this.getValue();
		this.confirmClosureActions = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMCLOSUREACTIONS);
		if (this.confirmClosureActions == null) {
			UcValueTypeText confirmClosureActionsValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMCLOSUREACTIONS);
			if (confirmClosureActionsValueType == null) {
				confirmClosureActionsValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				confirmClosureActionsValueType.setMetaType(metaType);
				confirmClosureActionsValueType.setId(VALUETYPE_NAME_INCIDENT_CONFIRMCLOSUREACTIONS);
				confirmClosureActionsValueType.setName(VALUETYPE_NAME_INCIDENT_CONFIRMCLOSUREACTIONS);
				confirmClosureActionsValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_CONFIRMCLOSUREACTIONS);
				confirmClosureActionsValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(confirmClosureActionsValueType);
			}
			this.confirmClosureActions = (UcValueText) BusinessDataHandler.createEmptyValue(confirmClosureActionsValueType);
			incidentValue.getValues().add(this.confirmClosureActions);
		}
	} 		
	
	/**
	 * Lazy accessor for the processing violation reason text.
	 */
	public UcValueText getProcessingViolationReason() {
		if (processingViolationReason == null)
			initProcessingViolationReason();
		return processingViolationReason;
	}

	/**
	 * Captioned single-valued text, created empty on first use.
	 */
	public void initProcessingViolationReason() {
		UcValueComposition incidentValue = this.getValue();
		this.processingViolationReason = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATIONREASON);
		if (this.processingViolationReason == null) {
			UcValueTypeText processingViolationReasonValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATIONREASON);
			if (processingViolationReasonValueType == null) {
				processingViolationReasonValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				processingViolationReasonValueType.setMetaType(metaType);
				processingViolationReasonValueType.setId(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATIONREASON);
				processingViolationReasonValueType.setName(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATIONREASON);
				processingViolationReasonValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_PROCESSINGVIOLATIONREASON);
				processingViolationReasonValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(processingViolationReasonValueType);
			}
			this.processingViolationReason = (UcValueText) BusinessDataHandler.createEmptyValue(processingViolationReasonValueType);
			incidentValue.getValues().add(this.processingViolationReason);
		}
	}		
	
	/**
	 * Lazy accessor for the notification log text.
	 */
	public UcValueText getNotificationJournal() {
		if (notificationJournal == null)
			initNotificationJournal();
		return notificationJournal;
	}

	/**
	 * Builds a captioned multi-entry text type, so several log entries can share one value.
	 */
	public void initNotificationJournal() {
		UcValueComposition incidentValue = this.getValue();
		this.notificationJournal = (UcValueText) incidentValue.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_NOTIFICATIONJOURNAL);
		if (this.notificationJournal == null) {
			UcValueTypeText notificationJournalValueType = (UcValueTypeText) incidentValue.getValueTypeComposition()
					.getValueTypeByValueTypeName(VALUETYPE_NAME_INCIDENT_NOTIFICATIONJOURNAL);
			if (notificationJournalValueType == null) {
				notificationJournalValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				notificationJournalValueType.setMetaType(metaType);
				notificationJournalValueType.setId(VALUETYPE_NAME_INCIDENT_NOTIFICATIONJOURNAL);
				notificationJournalValueType.setName(VALUETYPE_NAME_INCIDENT_NOTIFICATIONJOURNAL);
				notificationJournalValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_NOTIFICATIONJOURNAL);	
				notificationJournalValueType.setVirtual(true);
				notificationJournalValueType.setIsMultiple(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(notificationJournalValueType);
			}
			this.notificationJournal = (UcValueText) BusinessDataHandler.createEmptyValue(notificationJournalValueType);
			incidentValue.getValues().add(this.notificationJournal);
		}
	}		
	
	/**
	 * Sets up the base attachment eagerly. When initFile builds a new base value it also creates
	 * files, after which getFileValues returns that list without reading stored descriptors.
	 */
	public void init() {
		this.getFile();
	}
	
	/**
	 * Clones the helper for another UcObject and re-points each cached field at the value with the
	 * same type name in that object's composition. A name with no value there leaves the field
	 * null, so its getter creates the value later; files, filesDescriptor and fileCounter are not
	 * reassigned here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		UibIncidentHelperFields<UibIncident> newIncidentHelperFields = (UibIncidentHelperFields<UibIncident>)super.clone(ucObject);
		
		// The target object's value is cast to a composition, as the init methods expect of
		// getValue().
		UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();

		newIncidentHelperFields.griibText = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_GRIIB_TEXT);
		newIncidentHelperFields.eventtimeFrom = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM);		
		newIncidentHelperFields.eventtimeTo = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO);		
		newIncidentHelperFields.eventtimeFrom2 = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_FROM2);
		newIncidentHelperFields.eventtimeTo2 = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_EVENTTIME_TO2);				
		newIncidentHelperFields.objectRoadsOperator = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_OBJECTROADSOPERATOR);
		newIncidentHelperFields.orgunitList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ORGUNITLIST);
		newIncidentHelperFields.isDelayed =  (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISDELAYED);
		newIncidentHelperFields.isFakeIncident =  (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISFAKEINCIDENT);		
		newIncidentHelperFields.isOperatorDelayed =  (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISOPERATORDELAYED);
		newIncidentHelperFields.isTask =  (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISTASK);
		newIncidentHelperFields.griibUser =  (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_GRIIBUSER);
		// Only the base attachment is looked up by name; values typed with suffixed clone names
		// are not mapped into any field here.
		newIncidentHelperFields.file =  (UcValueFile) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_FILE);
		newIncidentHelperFields.deadlineConfirmState = (UcValueInteger) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_DEADLINECONFIRMSTATE);
		newIncidentHelperFields.amount = (UcValueInteger) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_AMOUNT);
		newIncidentHelperFields.resourceAgreed = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_RESOURCEAGREED);
		newIncidentHelperFields.statsParameter = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSPARAMETER);
		newIncidentHelperFields.statsValue = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSVALUE);
		newIncidentHelperFields.statsType = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSTYPE);
		newIncidentHelperFields.statsCriteria = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSCRITERIA);
		newIncidentHelperFields.statsVisible = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSVISIBLE);
		newIncidentHelperFields.statsSelectMode = (UcValueInteger) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STATSSELECTMODE);
		newIncidentHelperFields.isAutoCreated = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISAUTOCREATED);
		newIncidentHelperFields.isManuallyCreated = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISMANUALLYCREATED);
		newIncidentHelperFields.isTimeBasedSearch = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISTIMEBASEDSEARCH);
		newIncidentHelperFields.isInfluenceChanged = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_ISINFLUENCECHANGED);
		newIncidentHelperFields.showAverageProcessingTime = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_SHOWAVERAGEPROCESSINGTIME);
		newIncidentHelperFields.incidentActions = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_INCIDENTACTIONS);
		newIncidentHelperFields.registrationType = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_REGISTRATIONTYPE);
		newIncidentHelperFields.closureCodeList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURECODELIST);
		newIncidentHelperFields.ruleNameList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_RULENAMELIST);
		newIncidentHelperFields.confirmConnectActions = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMCONNECTACTIONS);
		newIncidentHelperFields.confirmDisconnectActions = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMDISCONNECTACTIONS);
		newIncidentHelperFields.confirmClosureActions = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CONFIRMCLOSUREACTIONS);			
		newIncidentHelperFields.processingViolationReason = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_PROCESSINGVIOLATIONREASON);
		newIncidentHelperFields.closuretimeFrom = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_FROM);
		newIncidentHelperFields.closuretimeTo = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_CLOSURETIME_TO);
		newIncidentHelperFields.notificationJournal = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_NOTIFICATIONJOURNAL);
		newIncidentHelperFields.initiatorList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_INITIATORLIST);
		newIncidentHelperFields.responsibleList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_RESPONSIBLELIST);
		newIncidentHelperFields.stepResponsibleList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_STEPRESPONSIBLELIST);
		newIncidentHelperFields.virusName = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_VIRUSNAME);
		newIncidentHelperFields.sourceHostInfoList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_INCIDENT_SOURCEHOSTINFOLIST);
		
		// Returned as Object to match the overridden signature; callers cast it back to the helper
		// type.
		return newIncidentHelperFields;
	}
	
}
