/*
 * Exposes typed handles to the extra fields of an order, all stored inside the order's value
 * composition: the incident link, delay and template flags, per-level timings, descriptions,
 * comment, responsible user, selected incident rules, assignment period and auto-assignment
 * status. Each getter returns a cached field; when that field is null it calls the matching init
 * method. The init method looks the value up by type name in the composition from getValue(),
 * finds or builds a virtual value type of that name, creates an empty value with
 * BusinessDataHandler and appends it. The composition is the shared state, so later lookups by the
 * same name reuse the stored value. Two list fields need their choices passed in on first
 * creation, and clone rebinds every cached handle to the values of the copied object.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDate;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All lookups go through the composition returned by the inherited getValue(). The incident rule
 * methods also cast getUcObject() to UibOrder, so the helper must be bound to an order for them to
 * work.
 */
public class UibOrderHelperFields<E extends UibOrder> extends UcObjectHelperFields<E> {
	private static final long	serialVersionUID		= 1L;

	/**
	 * Each name serves as the lookup key for a value and its type in the composition, and as both
	 * id and name of any value type built here. Changing one makes the helper stop finding values
	 * already stored under the old name, and a new empty value is created instead.
	 */
	public static final String	VT_INCIDENT						= "Type_Order_Incident";
	public static final String	VT_ISNOTTEMPLATE			= "Type_Order_IsTemplate";
	public static final String	VT_ISDELAYED					= "Type_Order_IsDelayed";
	public static final String	VT_FILE								= "Type_File";
	public static final String	VT_RESPONSIBLELIST		= "Type_Order_ResponsibleList";
	public static final String	VT_TIMINGDESCRIPTION	= "Type_Order_TimingDescription";
	public static final String	VT_TIMINGLOW					= "Type_Order_TimingLow";
	public static final String	VT_TIMINGMEDIUM				= "Type_Order_TimingMedium";
	public static final String	VT_TIMINGHIGH					= "Type_Order_TimingHigh";
	public static final String	VT_TIMINGCRITICAL			= "Type_Order_TimingCritical";
	public static final String	VT_REGISTERINCIDENTDESCRIPTION	= "Type_Order_RegisterIncidentDescription";
	public static final String	VT_CLOSEINCIDENTDESCRIPTION		= "Type_Order_CloseIncidentDescription";
	public static final String	VT_COMMENT						= "Type_Order_Comment";
	public static final String	VT_INCIDENTRULESLIST			= "Type_Order_IncidentRulesList";
	public static final String	VT_SEPARATEAUTOREGISTRATION		= "Type_Order_SeparateAutoRegistration";
	public static final String	VT_INCIDENTDATEFROM				= "Type_Order_IncidentDateFrom";
	public static final String	VT_INCIDENTDATETO				= "Type_Order_IncidentDateTo";
	public static final String	VT_AUTOREGISTRATIONSTATE		= "Type_Order_AutoRegistrationState";
	
	/**
	 * These captions are written to the UI extension of a value type only when this class builds
	 * that type. A type already present in the composition keeps whatever caption it has.
	 */
	private static final String	VALUETYPE_CAPTION_ORDER_INCIDENT				= "Инцидент";
	private static final String	VALUETYPE_CAPTION_ORDER_ISNOTTEMPLATE			= "Вкл. назначенные на инциденты";
	private static final String	VALUETYPE_CAPTION_ORDER_ISDELAYED				= "Задержка исполнения";
	private static final String	VALUETYPE_CAPTION_ORDER_FILE					= "Файл электронной версии";
	private static final String	VALUETYPE_CAPTION_ORDER_RESPONSIBLELIST			= "Отв. исполнитель";
	private static final String	VALUETYPE_CAPTION_ORDER_TIMINGDESCRIPTION		= " ";
	private static final String	VALUETYPE_CAPTION_ORDER_TIMINGLOW				= "низкий (часы)";
	private static final String	VALUETYPE_CAPTION_ORDER_TIMINGMEDIUM			= "средний (часы)";
	private static final String	VALUETYPE_CAPTION_ORDER_TIMINGHIGH				= "высокий (часы)";
	private static final String	VALUETYPE_CAPTION_ORDER_TIMINGCRITICAL			= "критический (часы)";
	private static final String	VALUETYPE_CAPTION_ORDER_COMMENT					= "Комментарий";
	private static final String	VALUETYPE_CAPTION_ORDER_SEPARATEAUTOREGISTRATION	=	"Настройка каждого уровня влияния по отдельности";
	private static final String	VALUETYPE_CAPTION_ORDER_INCIDENTDATEFROM		= "Период назначения (с)";
	private static final String	VALUETYPE_CAPTION_ORDER_INCIDENTDATETO			= "Период назначения (по)";
	private static final String	VALUETYPE_CAPTION_ORDER_AUTOREGISTRATIONSTATE	= "Статус";
	
	/**
	 * These status codes are the indices of the three list items built in
	 * initAutoRegistrationState. Draft (0) is also the value given to a newly created status.
	 */
	public static final int	FIELD_AutoRegistrationState_Draft		= 0;
	public static final int	FIELD_AutoRegistrationState_Active		= 1;
	public static final int	FIELD_AutoRegistrationState_OutOfDate	= 2;
	
	/******************************************************************************************************************
	 * ValueType Fields
	 ******************************************************************************************************************/
	private UcValueObject					incident;
	/**
	 * These are cached handles into the composition, and null means not yet resolved. Reading them
	 * directly skips the lookup-or-create step, so other code in this class goes through the
	 * getters; the incident handle above follows the same rule.
	 */
	private UcValueBoolean					isNotTemplate;
	private UcValueBoolean					isDelayed;
	private UcValueFile						file;
	private UcValueList						responsibleList;
	private UcValueText						timingDescription;
	private UcValueText						registerIncidentDescription;
	private UcValueText						closeIncidentDescription;
	private UcValueInteger					timingLow;
	private UcValueInteger					timingMedium;
	private UcValueInteger					timingHigh;
	private UcValueInteger					timingCritical;
	private UcValueText						comment;
	private UcValueList						incidentRulesList;
	private UcValueBoolean					separateAutoRegistration;
	private UcValueList						autoRegistrationState;
	private UcValueDate						incidentDateFrom;
	private UcValueDate						incidentDateTo;
	
	/******************************************************************************************************************
	 * Constructors
	 ******************************************************************************************************************/
	public UibOrderHelperFields() {
	}

	/**
	 * Binds the helper to the object whose value composition backs every field. With the
	 * no-argument constructor, that binding is left to the superclass.
	 */
	public UibOrderHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	/******************************************************************************************************************
	 * Value Methods
	 ******************************************************************************************************************/

	public UcValueObject getIncident() {
		// The field is resolved once. After that it is returned without checking that the value is
		// still in the composition.
		if (incident == null) {
			initIncident();
		}
		return incident;
	}

	/**
	 * Public, so a caller can force a fresh resolve. Each call overwrites the cached field with
	 * whatever the composition holds under VT_INCIDENT.
	 */
	public void initIncident() {
		UcValueComposition orderValue = getValue();
		// The cast expects any value stored under this name to be an object value. A value of
		// another class raises ClassCastException.
		incident = (UcValueObject) orderValue.getValueByValueTypeName(VT_INCIDENT);
		if (incident == null) {
			// The cast likewise expects an existing type of this name to be a UcValueTypeObject.
			UcValueTypeObject incidentValueType = (UcValueTypeObject) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_INCIDENT);
			// When neither value nor type exists, a virtual type is built whose meta type id marks
			// it as an object reference.
			if (incidentValueType == null) {
				incidentValueType = new UcValueTypeObject();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_OBJECT);
				incidentValueType.setMetaType(metaType);
				incidentValueType.setId(VT_INCIDENT);
				incidentValueType.setName(VT_INCIDENT);
				incidentValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_INCIDENT);
				incidentValueType.setVirtual(true);
				// The type is registered before the value is created. Any later init against this
				// composition then finds and reuses this type instead of building a duplicate.
				orderValue.getValueTypeComposition().getValueTypes().add(incidentValueType);
			}
			// createEmptyValue builds a blank value of the given type. Adding it to the values
			// list is what lets later lookups by name find it; without the add, every init would
			// create another fresh value.
			incident = (UcValueObject) BusinessDataHandler.createEmptyValue(incidentValueType);
			orderValue.getValues().add(incident);
		}
	}
	
	/**
	 * The getter resolves lazily through initIsNotTemplate, just as getIncident does.
	 */
	public UcValueBoolean getIsNotTemplate() {
		if (isNotTemplate == null) {
			initIsNotTemplate();
		}
		return isNotTemplate;
	}

	/**
	 * Follows the same find-or-create path as initIncident, for a boolean flag. No typed subclass
	 * is involved: a plain UcValueType carries the boolean meta type id.
	 */
	public void initIsNotTemplate() {
		UcValueComposition orderValue = getValue();
		isNotTemplate = (UcValueBoolean) orderValue.getValueByValueTypeName(VT_ISNOTTEMPLATE);
		if (isNotTemplate == null) {
			// Because the base type is used, no cast is applied, and any existing type of this
			// name is accepted as it is.
			UcValueType isNotTemplateValueType = orderValue.getValueTypeComposition().getValueTypeByValueTypeName(VT_ISNOTTEMPLATE);
			if (isNotTemplateValueType == null) {
				isNotTemplateValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isNotTemplateValueType.setMetaType(metaType);
				isNotTemplateValueType.setId(VT_ISNOTTEMPLATE);
				isNotTemplateValueType.setName(VT_ISNOTTEMPLATE);
				isNotTemplateValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_ISNOTTEMPLATE);
				isNotTemplateValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(isNotTemplateValueType);
			}
			isNotTemplate = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isNotTemplateValueType);
			orderValue.getValues().add(isNotTemplate);

		}
	}
	
	public UcValueBoolean getIsDelayed() {
		if (isDelayed == null) {
			initIsDelayed();
		}
		return isDelayed;
	}

	/**
	 * Same path as initIsNotTemplate, for the delay flag.
	 */
	public void initIsDelayed() {
		UcValueComposition orderValue = getValue();
		isDelayed = (UcValueBoolean) orderValue.getValueByValueTypeName(VT_ISDELAYED);
		if (isDelayed == null) {
			UcValueType isDelayedValueType = orderValue.getValueTypeComposition().getValueTypeByValueTypeName(VT_ISDELAYED);
			if (isDelayedValueType == null) {
				isDelayedValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				isDelayedValueType.setMetaType(metaType);
				isDelayedValueType.setId(VT_ISDELAYED);
				isDelayedValueType.setName(VT_ISDELAYED);
				isDelayedValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_ISDELAYED);
				isDelayedValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(isDelayedValueType);
			}
			isDelayed = (UcValueBoolean) BusinessDataHandler.createEmptyValue(isDelayedValueType);
			orderValue.getValues().add(isDelayed);

		}
	}

	public UcValueText getTimingDescription() {
		if (timingDescription == null) {
			initTimingDescription();
		}
		return timingDescription;
	}

	/**
	 * Text field built on a UcValueTypeText. Of the text fields here, only the description and
	 * comment types are given setIsMultiple(true) when this class builds them.
	 */
	public void initTimingDescription() {
		UcValueComposition orderValue = getValue();
		timingDescription = (UcValueText) orderValue.getValueByValueTypeName(VT_TIMINGDESCRIPTION);
		if (timingDescription == null) {
			UcValueTypeText timingDescriptionValueType = (UcValueTypeText) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_TIMINGDESCRIPTION);
			if (timingDescriptionValueType == null) {
				timingDescriptionValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				timingDescriptionValueType.setMetaType(metaType);
				timingDescriptionValueType.setId(VT_TIMINGDESCRIPTION);
				timingDescriptionValueType.setName(VT_TIMINGDESCRIPTION);
				// The caption is a single space character, not an empty string.
				timingDescriptionValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_TIMINGDESCRIPTION);
				timingDescriptionValueType.setVirtual(true);
				timingDescriptionValueType.setIsMultiple(true);
				orderValue.getValueTypeComposition().getValueTypes().add(timingDescriptionValueType);
			}
			timingDescription = (UcValueText) BusinessDataHandler.createEmptyValue(timingDescriptionValueType);
			orderValue.getValues().add(timingDescription);
		}
	}

	public UcValueText getRegisterIncidentDescription() {
		if (registerIncidentDescription == null) {
			initRegisterIncidentDescription();
		}
		return registerIncidentDescription;
	}

	/**
	 * Same path as initTimingDescription, except that the built type gets id, name, virtual and
	 * multiple flags but no caption.
	 */
	public void initRegisterIncidentDescription() {
		UcValueComposition orderValue = getValue();
		registerIncidentDescription = (UcValueText) orderValue.getValueByValueTypeName(VT_REGISTERINCIDENTDESCRIPTION);
		if (registerIncidentDescription == null) {
			UcValueTypeText registerIncidentDescriptionValueType = (UcValueTypeText) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_REGISTERINCIDENTDESCRIPTION);
			if (registerIncidentDescriptionValueType == null) {
				registerIncidentDescriptionValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				registerIncidentDescriptionValueType.setMetaType(metaType);
				registerIncidentDescriptionValueType.setId(VT_REGISTERINCIDENTDESCRIPTION);
				registerIncidentDescriptionValueType.setName(VT_REGISTERINCIDENTDESCRIPTION);
				registerIncidentDescriptionValueType.setVirtual(true);
				registerIncidentDescriptionValueType.setIsMultiple(true);
				orderValue.getValueTypeComposition().getValueTypes().add(registerIncidentDescriptionValueType);
			}
			// The value created here starts empty; no text is filled in by this class.
			registerIncidentDescription = (UcValueText) BusinessDataHandler
					.createEmptyValue(registerIncidentDescriptionValueType);
			orderValue.getValues().add(registerIncidentDescription);
		}
	}

	public UcValueText getCloseIncidentDescription() {
		if (closeIncidentDescription == null) {
			initCloseIncidentDescription();
		}
		return closeIncidentDescription;
	}

	/**
	 * Same path as initRegisterIncidentDescription, and likewise the built type has no caption.
	 */
	public void initCloseIncidentDescription() {
		UcValueComposition orderValue = getValue();
		closeIncidentDescription = (UcValueText) orderValue.getValueByValueTypeName(VT_CLOSEINCIDENTDESCRIPTION);
		if (closeIncidentDescription == null) {
			UcValueTypeText closeIncidentDescriptionValueType = (UcValueTypeText) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_CLOSEINCIDENTDESCRIPTION);
			if (closeIncidentDescriptionValueType == null) {
				closeIncidentDescriptionValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				closeIncidentDescriptionValueType.setMetaType(metaType);
				closeIncidentDescriptionValueType.setId(VT_CLOSEINCIDENTDESCRIPTION);
				closeIncidentDescriptionValueType.setName(VT_CLOSEINCIDENTDESCRIPTION);
				closeIncidentDescriptionValueType.setVirtual(true);
				closeIncidentDescriptionValueType.setIsMultiple(true);
				orderValue.getValueTypeComposition().getValueTypes().add(closeIncidentDescriptionValueType);
			}
			closeIncidentDescription = (UcValueText) BusinessDataHandler
					.createEmptyValue(closeIncidentDescriptionValueType);
			orderValue.getValues().add(closeIncidentDescription);
		}
	}

	public UcValueInteger getTimingLow() {
		if (timingLow == null) {
			initTimingLow();
		}
		return timingLow;
	}

	/**
	 * Integer field for the lowest level. initTimingMedium, initTimingHigh and initTimingCritical
	 * repeat this path and differ only in type name and caption.
	 */
	public void initTimingLow() {
		UcValueComposition orderValue = getValue();
		timingLow = (UcValueInteger) orderValue.getValueByValueTypeName(VT_TIMINGLOW);
		if (timingLow == null) {
			UcValueTypeInteger timingLowValueType = (UcValueTypeInteger) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_TIMINGLOW);
			if (timingLowValueType == null) {
				timingLowValueType = new UcValueTypeInteger();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_INTEGER);
				timingLowValueType.setMetaType(metaType);
				timingLowValueType.setId(VT_TIMINGLOW);
				timingLowValueType.setName(VT_TIMINGLOW);
				timingLowValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_TIMINGLOW);
				timingLowValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(timingLowValueType);
			}
			// The new integer value starts empty; no default number is put into it here.
			timingLow = (UcValueInteger) BusinessDataHandler.createEmptyValue(timingLowValueType);
			orderValue.getValues().add(timingLow);
		}
	}

	public UcValueInteger getTimingMedium() {
		if (timingMedium == null) {
			initTimingMedium();
		}
		return timingMedium;
	}

	/**
	 * Same as initTimingLow, for the medium level.
	 */
	public void initTimingMedium() {
		UcValueComposition orderValue = getValue();
		timingMedium = (UcValueInteger) orderValue.getValueByValueTypeName(VT_TIMINGMEDIUM);
		if (timingMedium == null) {
			UcValueTypeInteger timingMediumValueType = (UcValueTypeInteger) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_TIMINGMEDIUM);
			if (timingMediumValueType == null) {
				timingMediumValueType = new UcValueTypeInteger();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_INTEGER);
				timingMediumValueType.setMetaType(metaType);
				timingMediumValueType.setId(VT_TIMINGMEDIUM);
				timingMediumValueType.setName(VT_TIMINGMEDIUM);
				timingMediumValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_TIMINGMEDIUM);
				timingMediumValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(timingMediumValueType);
			}
			timingMedium = (UcValueInteger) BusinessDataHandler.createEmptyValue(timingMediumValueType);
			orderValue.getValues().add(timingMedium);
		}
	}

	public UcValueInteger getTimingHigh() {
		if (timingHigh == null) {
			initTimingHigh();
		}
		return timingHigh;
	}

	/**
	 * Same as initTimingLow, for the high level.
	 */
	public void initTimingHigh() {
		UcValueComposition orderValue = getValue();
		timingHigh = (UcValueInteger) orderValue.getValueByValueTypeName(VT_TIMINGHIGH);
		if (timingHigh == null) {
			UcValueTypeInteger timingHighValueType = (UcValueTypeInteger) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_TIMINGHIGH);
			if (timingHighValueType == null) {
				timingHighValueType = new UcValueTypeInteger();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_INTEGER);
				timingHighValueType.setMetaType(metaType);
				timingHighValueType.setId(VT_TIMINGHIGH);
				timingHighValueType.setName(VT_TIMINGHIGH);
				timingHighValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_TIMINGHIGH);
				timingHighValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(timingHighValueType);
			}
			timingHigh = (UcValueInteger) BusinessDataHandler.createEmptyValue(timingHighValueType);
			orderValue.getValues().add(timingHigh);
		}
	}

	public UcValueInteger getTimingCritical() {
		if (timingCritical == null) {
			initTimingCritical();
		}
		return timingCritical;
	}

	/**
	 * Same as initTimingLow, for the critical level.
	 */
	public void initTimingCritical() {
		UcValueComposition orderValue = getValue();
		timingCritical = (UcValueInteger) orderValue.getValueByValueTypeName(VT_TIMINGCRITICAL);
		if (timingCritical == null) {
			UcValueTypeInteger timingCriticalValueType = (UcValueTypeInteger) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_TIMINGCRITICAL);
			if (timingCriticalValueType == null) {
				timingCriticalValueType = new UcValueTypeInteger();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_INTEGER);
				timingCriticalValueType.setMetaType(metaType);
				timingCriticalValueType.setId(VT_TIMINGCRITICAL);
				timingCriticalValueType.setName(VT_TIMINGCRITICAL);
				timingCriticalValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_TIMINGCRITICAL);
				timingCriticalValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(timingCriticalValueType);
			}
			timingCritical = (UcValueInteger) BusinessDataHandler
					.createEmptyValue(timingCriticalValueType);
			orderValue.getValues().add(timingCritical);
		}
	}

	/******************************************************************************************************************
	 * Get, init, delete
	 ******************************************************************************************************************/

	public void init() {
	}

	/**
	 * Reports only whether the cached handle is set. It returns false before getFile or initFile
	 * has run, even when the composition already holds a file value, and again after deleteFile.
	 */
	public boolean isFile() {
		return file == null ? false : true;
	}

	/**
	 * Once initFile has stored a non-null value, isFile reports true until deleteFile is called.
	 */
	public UcValueFile getFile() {
		if (file == null) {
			initFile();
		}
		return file;
	}

	/**
	 * Same find-or-create path as the other fields, for the attached file value.
	 */
	public void initFile() {
		UcValueComposition orderValue = getValue();
		file = (UcValueFile) orderValue.getValueByValueTypeName(VT_FILE);
		if (file == null) {
			UcValueTypeFile fileValueType = (UcValueTypeFile) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_FILE);
			if (fileValueType == null) {
				fileValueType = new UcValueTypeFile();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_FILE);
				fileValueType.setMetaType(metaType);
				fileValueType.setId(VT_FILE);
				fileValueType.setName(VT_FILE);
				fileValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_FILE);
				// Only the file type built here asks the form to reload after its value changes.
				fileValueType.getUIExtension().setReloadFormAfterChange(true);
				fileValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(fileValueType);
			}
			file = (UcValueFile) BusinessDataHandler.createEmptyValue(fileValueType);
			orderValue.getValues().add(file);
		}
	}

	/**
	 * Clears only the cached handle. The value stays in the composition, so the next getFile finds
	 * it again through initFile and caches it.
	 */
	public void deleteFile() {
		file = null;
	}

	/**
	 * Returns the cache without resolving it. The result is null until getResponsibleList(users)
	 * or initResponsibleList has run on this helper.
	 */
	public UcValueList getResponsibleList() {
		return responsibleList;
	}

	/**
	 * users is read only when the value type has to be built. If the value or its type already
	 * exists, the passed list is ignored.
	 */
	public UcValueList getResponsibleList(List<UcObject> users) {
		if (responsibleList == null) {
			initResponsibleList(users);
		}
		return responsibleList;
	}

	/**
	 * Builds the responsible-user choice list from the given users when no type of this name
	 * exists yet.
	 */
	public void initResponsibleList(List<UcObject> users) {
		UcValueComposition orderValue = getValue();
		responsibleList = (UcValueList) orderValue.getValueByValueTypeName(VT_RESPONSIBLELIST);
		if (responsibleList == null) {
			UcValueTypeList responsibleListValueType = (UcValueTypeList) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_RESPONSIBLELIST);
			if (responsibleListValueType == null) {
				responsibleListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				responsibleListValueType.setMetaType(metaType);
				responsibleListValueType.setId(VT_RESPONSIBLELIST);
				responsibleListValueType.setName(VT_RESPONSIBLELIST);
				responsibleListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_RESPONSIBLELIST);
				// The built type is marked mandatory and virtual.
				responsibleListValueType.setMandatory(true);
				responsibleListValueType.setVirtual(true);
				// Each user becomes one item holding its id, a running index and its presentation
				// string. For users [a, b] the items are (a.getId(), 0, a's string) and
				// (b.getId(), 1, b's string). An empty list yields a type with no items, and a
				// null list throws in the loop.
				int listItemIndex = 0;
				for (UcObject user : users) {
					responsibleListValueType.addListItem(new UcListItem(user.getId(), listItemIndex++,
							user.getPresentationString()));
				}
				orderValue.getValueTypeComposition().getValueTypes().add(responsibleListValueType);
			}
			// The new value starts with no user selected; this method chooses none.
			responsibleList = (UcValueList) BusinessDataHandler.createEmptyValue(responsibleListValueType);
			orderValue.getValues().add(responsibleList);
		}
	}

	public UcValueText getComment() {
		if (comment == null) {
			initComment();
		}
		return comment;
	}

	public void initComment() {
		UcValueComposition orderValue = getValue();
		comment = (UcValueText) orderValue.getValueByValueTypeName(VT_COMMENT);
		if (comment == null) {
			UcValueTypeText commentValueType = (UcValueTypeText) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_COMMENT);
			if (commentValueType == null) {
				commentValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				commentValueType.setMetaType(metaType);
				commentValueType.setId(VT_COMMENT);
				commentValueType.setName(VT_COMMENT);
				commentValueType.setIsMultiple(true);
				commentValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_COMMENT);
				commentValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(commentValueType);
			}
			comment = (UcValueText) BusinessDataHandler.createEmptyValue(commentValueType);
			orderValue.getValues().add(comment);
		}
	}

	/**
	 * Returns the cache without resolving it, and stays null until the parameterised getter or
	 * initIncidentRulesList has run.
	 */
	public UcValueList getIncidentRulesList() {
		return incidentRulesList;
	}

	/**
	 * incidentRules is read only when the value type must be built; otherwise the argument has no
	 * effect.
	 */
	public UcValueList getIncidentRulesList(List<UibIncidentRule> incidentRules) {
		if (incidentRulesList == null) {
			initIncidentRulesList(incidentRules);
		}
		return incidentRulesList;
	}

	/**
	 * Builds the rule choice list and, for a newly created value only, preselects the rules the
	 * order already stores. A value found in the composition keeps its existing selection
	 * untouched.
	 */
	public void initIncidentRulesList(List<UibIncidentRule> incidentRules) {
		UcValueComposition orderValue = getValue();
		incidentRulesList = (UcValueList) orderValue.getValueByValueTypeName(VT_INCIDENTRULESLIST);
		if (incidentRulesList == null) {
			UcValueTypeList incidentRulesListValueType = (UcValueTypeList) orderValue
					.getValueTypeComposition().getValueTypeByValueTypeName(VT_INCIDENTRULESLIST);
			if (incidentRulesListValueType == null) {
				incidentRulesListValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				incidentRulesListValueType.setMetaType(metaType);
				incidentRulesListValueType.setId(VT_INCIDENTRULESLIST);
				incidentRulesListValueType.setName(VT_INCIDENTRULESLIST);
				// The caption is copied from the order's own incident rules value type. That
				// requires getUcObject() to be a UibOrder whose getIncidentRules() and its value
				// type are not null.
				incidentRulesListValueType.getUIExtension()
						.setCaption(((UibOrder) getUcObject()).getIncidentRules().getValueType()
								.getUIExtension().getCaption());
				// The built type allows at most 100 items to be selected at once.
				incidentRulesListValueType.setMaxSelectedAmount(100);
				incidentRulesListValueType.setVirtual(true);
				int listItemIndex = 0;
				// Each rule becomes one item. Rule number 7 named N at position 0 gives item id
				// "7", index 0 and label "7 - N". The id is the number rendered as a string so it
				// can be compared with the string ids used below.
				for (UibIncidentRule incidentRule : incidentRules) {
					incidentRulesListValueType.addListItem(new UcListItem(String.valueOf(
							incidentRule.getRuleNumber()), listItemIndex++, incidentRule.getRuleNumber()
							+ " - " + incidentRule.getName()));
				}
				orderValue.getValueTypeComposition().getValueTypes().add(incidentRulesListValueType);
			}
			// The value is created and added before the preselection loop, so the selected items
			// are placed on a value that is already in the composition.
			incidentRulesList = (UcValueList) BusinessDataHandler
					.createEmptyValue(incidentRulesListValueType);
			orderValue.getValues().add(incidentRulesList);

			// The ids come from the UibOrder's getIncidentRuleIds. With stored ids {"7"} and items
			// "3" and "7", only item "7" is added to the selected items. Matching uses exact
			// string equality.
			Set<String> incidentRuleIds = ((UibOrder) getUcObject()).getIncidentRuleIds();
			if (!incidentRuleIds.isEmpty()) {
				// The items come from the value type's own list. If the type was found rather than
				// built, its existing items are matched, not ones made from incidentRules.
				for (UcListItem incidentRuleListItem : incidentRulesList.getValueTypeList()
						.getListItems()) {
					if (incidentRuleIds.contains(incidentRuleListItem.getId())) {
						incidentRulesList.getNotNullListItems().add(incidentRuleListItem);
					}
				}
			}
		}
	}

	/**
	 * Converts the order's stored incident rule values to strings. Integer values 3, 5 and 3 give
	 * the set {"3", "5"}: duplicates collapse and order is lost. Each stored value must be a
	 * UcValueInteger, or the cast fails.
	 */
	public Set<String> getIncidentRuleIds() {
		Set<String> incidentRuleNumbers = new HashSet<>();
		for (UcValue incidentRuleValue : ((UibOrder) getUcObject()).getIncidentRules().getValues()) {
			UcValueInteger incidentRuleIntegerValue = (UcValueInteger) incidentRuleValue;
			incidentRuleNumbers.add(String.valueOf(incidentRuleIntegerValue.getValue()));
		}

		return incidentRuleNumbers;
	}
	
	public UcValueBoolean getSeparateAutoRegistration() {
		if (separateAutoRegistration == null) {
			initSeparateAutoRegistration();
		}
		return separateAutoRegistration;
	}

	/**
	 * Same boolean path as initIsNotTemplate, for the separate auto-assignment setting.
	 */
	public void initSeparateAutoRegistration() {
		UcValueComposition orderValue = getValue();
		separateAutoRegistration = (UcValueBoolean) orderValue.getValueByValueTypeName(VT_SEPARATEAUTOREGISTRATION);
		if (separateAutoRegistration == null) {
			UcValueType separateAutoRegistrationValueType = orderValue.getValueTypeComposition().getValueTypeByValueTypeName(VT_SEPARATEAUTOREGISTRATION);
			if (separateAutoRegistrationValueType == null) {
				separateAutoRegistrationValueType = new UcValueType();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_BOOLEAN);
				separateAutoRegistrationValueType.setMetaType(metaType);
				separateAutoRegistrationValueType.setId(VT_SEPARATEAUTOREGISTRATION);
				separateAutoRegistrationValueType.setName(VT_SEPARATEAUTOREGISTRATION);
				separateAutoRegistrationValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_SEPARATEAUTOREGISTRATION);
				separateAutoRegistrationValueType.setVirtual(true);
				orderValue.getValueTypeComposition().getValueTypes().add(separateAutoRegistrationValueType);
			}
			separateAutoRegistration = (UcValueBoolean) BusinessDataHandler.createEmptyValue(separateAutoRegistrationValueType);
			orderValue.getValues().add(separateAutoRegistration);
		}
	}

	public UcValueDate getIncidentDateFrom() {
		if (incidentDateFrom == null) {
			initIncidentDateFrom();
		}
		return incidentDateFrom;
	}

	/**
	 * Date field. The local named incidentValue is the same composition from getValue() that the
	 * other init methods use.
	 */
	public void initIncidentDateFrom() {
		UcValueComposition incidentValue = getValue();
		incidentDateFrom = (UcValueDate) incidentValue.getValueByValueTypeName(VT_INCIDENTDATEFROM);
		if (incidentDateFrom == null) {
			UcValueTypeDate incidentDateFromValueType = (UcValueTypeDate) incidentValue.getValueTypeComposition().getValueTypeByValueTypeName(VT_INCIDENTDATEFROM);
			if (incidentDateFromValueType == null) {
				incidentDateFromValueType = new UcValueTypeDate();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATE);
				incidentDateFromValueType.setMetaType(metaType);
				incidentDateFromValueType.setId(VT_INCIDENTDATEFROM);
				incidentDateFromValueType.setName(VT_INCIDENTDATEFROM);
				incidentDateFromValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_INCIDENTDATEFROM);
				incidentDateFromValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(incidentDateFromValueType);
			}
			// The new date value starts empty; no date is filled in by this method.
			incidentDateFrom = (UcValueDate) BusinessDataHandler.createEmptyValue(incidentDateFromValueType);
			incidentValue.getValues().add(incidentDateFrom);
		}
	}
	
	public UcValueDate getIncidentDateTo() {
		if (incidentDateTo == null) {
			initIncidentDateTo();
		}
		return incidentDateTo;
	}

	/**
	 * Same path as initIncidentDateFrom, for the end of the period. Nothing here relates this date
	 * to the start date.
	 */
	public void initIncidentDateTo() {
		UcValueComposition incidentValue = getValue();
		incidentDateTo = (UcValueDate) incidentValue.getValueByValueTypeName(VT_INCIDENTDATETO);
		if (incidentDateTo == null) {
			UcValueTypeDate incidentDateToValueType = (UcValueTypeDate) incidentValue.getValueTypeComposition().getValueTypeByValueTypeName(VT_INCIDENTDATETO);
			if (incidentDateToValueType == null) {
				incidentDateToValueType = new UcValueTypeDate();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATE);
				incidentDateToValueType.setMetaType(metaType);
				incidentDateToValueType.setId(VT_INCIDENTDATETO);
				incidentDateToValueType.setName(VT_INCIDENTDATETO);
				incidentDateToValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_INCIDENTDATETO);
				incidentDateToValueType.setVirtual(true);
				incidentValue.getValueTypeComposition().getValueTypes().add(incidentDateToValueType);
			}
			incidentDateTo = (UcValueDate) BusinessDataHandler.createEmptyValue(incidentDateToValueType);
			incidentValue.getValues().add(incidentDateTo);
		}
	}
	
	public UcValueList getAutoRegistrationState() {
		if (autoRegistrationState == null) {
			initAutoRegistrationState();
		}
		return autoRegistrationState;
	}

	/**
	 * List field whose three items are fixed in code, so unlike the other two list fields it needs
	 * no argument.
	 */
	public void initAutoRegistrationState() {
		UcValueComposition orderValue = getValue();
		autoRegistrationState = (UcValueList) orderValue.getValueByValueTypeName(VT_AUTOREGISTRATIONSTATE);
		if (autoRegistrationState == null) {
			UcValueTypeList autoRegistrationStateValueType = (UcValueTypeList) orderValue.getValueTypeComposition().getValueTypeByValueTypeName(VT_AUTOREGISTRATIONSTATE);
			if (autoRegistrationStateValueType == null) {
				autoRegistrationStateValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				autoRegistrationStateValueType.setMetaType(metaType);
				autoRegistrationStateValueType.setId(VT_AUTOREGISTRATIONSTATE);
				autoRegistrationStateValueType.setName(VT_AUTOREGISTRATIONSTATE);
				autoRegistrationStateValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_ORDER_AUTOREGISTRATIONSTATE);
				// The built status type is marked mandatory and virtual.
				autoRegistrationStateValueType.setMandatory(true);
				autoRegistrationStateValueType.setVirtual(true);
				// Item ids "0", "1" and "2" equal the indices given by the status constants, so
				// each status has matching id and index.
				autoRegistrationStateValueType.addListItem(new UcListItem("0", FIELD_AutoRegistrationState_Draft, "Подготовка автоматического назначения"));
				autoRegistrationStateValueType.addListItem(new UcListItem("1", FIELD_AutoRegistrationState_Active, "Автоматическое назначение"));
				autoRegistrationStateValueType.addListItem(new UcListItem("2", FIELD_AutoRegistrationState_OutOfDate, "Автоматическое назначение завершено"));
				orderValue.getValueTypeComposition().getValueTypes().add(autoRegistrationStateValueType);
			}
			autoRegistrationState = (UcValueList) BusinessDataHandler.createEmptyValue(autoRegistrationStateValueType);
			// Only a newly created value gets Draft. A status found in the composition keeps its
			// stored value. Draft is set before the add, so the value enters the composition
			// already holding it.
			autoRegistrationState.setValue(FIELD_AutoRegistrationState_Draft);
			orderValue.getValues().add(autoRegistrationState);
		}
	}

	/******************************************************************************************************************
	 * clone
	 ******************************************************************************************************************/

	@Override
	public Object clone(UcObject newUcObject)
			   throws CloneNotSupportedException {
		// super.clone produces the copy. Every cached field of the copy is then reassigned from
		// the new object's composition, so none of them keeps a handle into the source's values.
		UibOrderHelperFields<UibOrder> newOrderHelperFields = (UibOrderHelperFields<UibOrder>) super.clone(newUcObject);

		// The new object's value must be a UcValueComposition. Any name absent there leaves the
		// matching field null; the getters fill it lazily later, but the no-argument list getters
		// keep returning null until their parameterised form runs.
		UcValueComposition valueComposition = (UcValueComposition) newUcObject.getValue();
		newOrderHelperFields.incident = (UcValueObject) valueComposition.getValueByValueTypeName(VT_INCIDENT);
		newOrderHelperFields.isNotTemplate = (UcValueBoolean) valueComposition.getValueByValueTypeName(VT_ISNOTTEMPLATE);
		newOrderHelperFields.isDelayed = (UcValueBoolean) valueComposition.getValueByValueTypeName(VT_ISDELAYED);
		newOrderHelperFields.responsibleList = (UcValueList) valueComposition.getValueByValueTypeName(VT_RESPONSIBLELIST);
		newOrderHelperFields.timingDescription = (UcValueText) valueComposition.getValueByValueTypeName(VT_TIMINGDESCRIPTION);
		newOrderHelperFields.registerIncidentDescription = (UcValueText) valueComposition.getValueByValueTypeName(VT_REGISTERINCIDENTDESCRIPTION);
		newOrderHelperFields.closeIncidentDescription = (UcValueText) valueComposition.getValueByValueTypeName(VT_CLOSEINCIDENTDESCRIPTION);
		newOrderHelperFields.timingLow = (UcValueInteger) valueComposition.getValueByValueTypeName(VT_TIMINGLOW);
		newOrderHelperFields.timingMedium = (UcValueInteger) valueComposition.getValueByValueTypeName(VT_TIMINGMEDIUM);
		newOrderHelperFields.timingHigh = (UcValueInteger) valueComposition.getValueByValueTypeName(VT_TIMINGHIGH);
		newOrderHelperFields.timingCritical = (UcValueInteger) valueComposition.getValueByValueTypeName(VT_TIMINGCRITICAL);
		newOrderHelperFields.comment = (UcValueText) valueComposition.getValueByValueTypeName(VT_COMMENT);
		newOrderHelperFields.incidentRulesList = (UcValueList) valueComposition.getValueByValueTypeName(VT_INCIDENTRULESLIST);
		newOrderHelperFields.separateAutoRegistration = (UcValueBoolean) valueComposition.getValueByValueTypeName(VT_SEPARATEAUTOREGISTRATION);
		newOrderHelperFields.incidentDateFrom = (UcValueDate) valueComposition.getValueByValueTypeName(VT_INCIDENTDATEFROM);
		newOrderHelperFields.incidentDateTo = (UcValueDate) valueComposition.getValueByValueTypeName(VT_INCIDENTDATETO);
		// The file handle is also rebound, so isFile on the copy reflects whether the new
		// composition holds a file value, regardless of the source's cached state.
		newOrderHelperFields.file = (UcValueFile) valueComposition.getValueByValueTypeName(VT_FILE);
		newOrderHelperFields.autoRegistrationState = (UcValueList) valueComposition.getValueByValueTypeName(VT_AUTOREGISTRATIONSTATE);
		
		// The caller receives the copy as Object and casts it back.
		return newOrderHelperFields;
	}
}
