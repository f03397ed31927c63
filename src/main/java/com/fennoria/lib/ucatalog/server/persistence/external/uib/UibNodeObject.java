/*
 * Describes one network node as eleven lazily built attribute slots, each pairing a value object
 * with a value-type descriptor. Each value getter first calls its matching type getter, so the
 * descriptor exists before BusinessDataHandler.createEmptyValue builds an empty value from it.
 * Both halves are cached in instance fields on first use, and later calls return the same objects.
 * Text slots use METATYPE_TEXT; the agent flag uses METATYPE_BOOLEAN, the antivirus date
 * METATYPE_DATETIME and the incident count METATYPE_INTEGER.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.io.Serializable;

/**
 * There are no setters and no constructor logic, so a getter's returned object is the only handle
 * for reading or changing that slot. A null field always means "not yet built" and is filled on
 * the next getter call. The same holds after deserialization.
 */
public class UibNodeObject implements Serializable {

	/**
	 * Public so other code can find a slot by name; each constant is used as both the id and the
	 * name of its descriptor, so changing one changes both.
	 */
	public static final String VALUETYPE_NAME_NODEOBJECT_ORGUNIT = "Type_NodeObject_Orgunit";
	public static final String VALUETYPE_NAME_NODEOBJECT_IPADDRESS = "Type_NodeObject_IpAddress";
	public static final String VALUETYPE_NAME_NODEOBJECT_PCNAME = "Type_NodeObject_PcName";
	public static final String VALUETYPE_NAME_NODEOBJECT_OSVERSION = "Type_NodeObject_OsVersion";
	public static final String VALUETYPE_NAME_NODEOBJECT_SOZAGENTINSTALLED = "Type_NodeObject_SozAgentInstalled";
	public static final String VALUETYPE_NAME_NODEOBJECT_POKAVINSTALLED = "Type_NodeObject_PoKAVInstalled";
	public static final String VALUETYPE_NAME_NODEOBJECT_ANTIVIRUSUPDATEDATE = "Type_NodeObject_AntivirusUpdateDate";
	public static final String VALUETYPE_NAME_NODEOBJECT_ZONE = "Type_NodeObject_Zone";
	public static final String VALUETYPE_NAME_NODEOBJECT_TYPE = "Type_NodeObject_Type";
	public static final String VALUETYPE_NAME_NODEOBJECT_STATUS = "Type_NodeObject_Status";
	public static final String VALUETYPE_NAME_NODEOBJECT_INCIDENTSAMOUNT = "Type_NodeObject_IncidentsAmount";
	
	/**
	 * Display captions handed to the descriptor's UI extension; they affect only the label shown
	 * and not how a slot is identified.
	 */
	private static final String VALUETYPE_CAPTION_INCIDENT_ORGUNIT = "Зона ответственности";
	private static final String VALUETYPE_CAPTION_INCIDENT_IPADDRESS = "IP-адрес";
	private static final String VALUETYPE_CAPTION_INCIDENT_PCNAME = "Имя хоста";
	private static final String VALUETYPE_CAPTION_INCIDENT_OSVERSION = "Версия ОС";
	private static final String VALUETYPE_CAPTION_INCIDENT_SOZAGENTINSTALLED = "Агент КЦ СОПКА";
	private static final String VALUETYPE_CAPTION_INCIDENT_POKAVINSTALLED = "ПО KAV";
	private static final String VALUETYPE_CAPTION_INCIDENT_ANTIVIRUSUPDATEDATE = "Дата вирусных баз";
	private static final String VALUETYPE_CAPTION_INCIDENT_ZONE = "Зона";
	private static final String VALUETYPE_CAPTION_INCIDENT_TYPE = "Тип";
	private static final String VALUETYPE_CAPTION_INCIDENT_STATUS = "Статус";
	private static final String VALUETYPE_CAPTION_INCIDENT_INCIDENTSAMOUNT = "Кол-во инцид.";

	/**
	 * Value holders, each null until its getter runs; no other code in this class assigns them.
	 */
	private UcValueText orgunit;
	private UcValueText ipAddress;
	private UcValueText pcName;
	private UcValueText osVersion;
	private UcValueBoolean sozAgentInstalled;
	private UcValueText poKAVInstalled;
	private UcValueText zone;
	private UcValueText type;
	private UcValueText status;
	private UcValueDateTime antivirusUpdateDate;
	private UcValueInteger incidentsAmount;

	/**
	 * Descriptors, each built once per instance. sozAgentInstalledType is declared as the base
	 * UcValueType because the boolean slot has no dedicated descriptor subclass here.
	 */
	private UcValueTypeText orgunitType;
	private UcValueTypeText ipAddressType;
	private UcValueTypeText pcNameType;
	private UcValueTypeText osVersionType;
	private UcValueType sozAgentInstalledType;
	private UcValueTypeText poKAVInstalledType;
	private UcValueTypeDateTime antivirusUpdateDateType;
	private UcValueTypeText zoneType;
	private UcValueTypeText typeType;
	private UcValueTypeText statusType;
	private UcValueTypeInteger incidentsAmountType;
	
	/**
	 * The descriptor passed in comes from getIpAddressType, so a first call to this getter also
	 * builds that descriptor as a side effect.
	 */
	public UcValueText getIpAddress() {
		if (ipAddress == null) {
			// The cast assumes createEmptyValue returns a UcValueText for a METATYPE_TEXT
			// descriptor; any other runtime class would throw ClassCastException here.
			ipAddress = (UcValueText) BusinessDataHandler.createEmptyValue(getIpAddressType());
		}
		return ipAddress;
	}

	/**
	 * Builds the descriptor in a fixed order: meta type, id and name, caption, then the virtual
	 * flag. The same steps repeat in every other type getter.
	 */
	public UcValueTypeText getIpAddressType() {
		if (ipAddressType == null) {
			ipAddressType = new UcValueTypeText();
			// A fresh UcMetaType per descriptor carries only the id, so descriptors share no
			// meta-type object.
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			ipAddressType.setMetaType(metaType);
			ipAddressType.setId(VALUETYPE_NAME_NODEOBJECT_IPADDRESS);
			ipAddressType.setName(VALUETYPE_NAME_NODEOBJECT_IPADDRESS);
			// getUIExtension is called on the new descriptor without a null check, so this line
			// relies on UcValueTypeText supplying a UI extension by default.
			ipAddressType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_IPADDRESS);
			// Every descriptor in this class is marked virtual.
			ipAddressType.setVirtual(true);
		}
		return ipAddressType;
	}
	
	public UcValueText getOrgunit() {
		if (orgunit == null) {
			orgunit = (UcValueText) BusinessDataHandler.createEmptyValue(getOrgunitType());
		}
		return orgunit;
	}

	/**
	 * Same construction as the IP address descriptor, differing only in the id/name constant and
	 * caption; one of several text slots that differ only in their constants.
	 */
	public UcValueTypeText getOrgunitType() {
		if (orgunitType == null) {
			orgunitType = new UcValueTypeText();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			orgunitType.setMetaType(metaType);
			orgunitType.setId(VALUETYPE_NAME_NODEOBJECT_ORGUNIT);
			orgunitType.setName(VALUETYPE_NAME_NODEOBJECT_ORGUNIT);
			orgunitType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_ORGUNIT);
			orgunitType.setVirtual(true);
		}
		return orgunitType;
	}
	
	/**
	 * Returns the same UcValueText on each call, so edits made through one caller are seen by
	 * every later caller on this instance.
	 */
	public UcValueText getPcName() {
		if (pcName == null) {
			pcName = (UcValueText) BusinessDataHandler.createEmptyValue(getPcNameType());
		}
		return pcName;
	}

	public UcValueTypeText getPcNameType() {
		if (pcNameType == null) {
			pcNameType = new UcValueTypeText();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			pcNameType.setMetaType(metaType);
			pcNameType.setId(VALUETYPE_NAME_NODEOBJECT_PCNAME);
			pcNameType.setName(VALUETYPE_NAME_NODEOBJECT_PCNAME);
			pcNameType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_PCNAME);
			pcNameType.setVirtual(true);
		}
		return pcNameType;
	}
	
	public UcValueText getOsVersion() {
		if (osVersion == null) {
			osVersion = (UcValueText) BusinessDataHandler.createEmptyValue(getOsVersionType());
		}
		return osVersion;
	}

	public UcValueTypeText getOsVersionType() {
		if (osVersionType == null) {
			osVersionType = new UcValueTypeText();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			osVersionType.setMetaType(metaType);
			osVersionType.setId(VALUETYPE_NAME_NODEOBJECT_OSVERSION);
			osVersionType.setName(VALUETYPE_NAME_NODEOBJECT_OSVERSION);
			osVersionType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_OSVERSION);
			osVersionType.setVirtual(true);
		}
		return osVersionType;
	}
	
	/**
	 * The cast to UcValueBoolean depends on createEmptyValue choosing the value class from the
	 * METATYPE_BOOLEAN meta type, because the descriptor itself is only a plain UcValueType.
	 */
	public UcValueBoolean getSozAgentInstalled() {
		if (sozAgentInstalled == null) {
			sozAgentInstalled = (UcValueBoolean) BusinessDataHandler.createEmptyValue(getSozAgentInstalledType());
		}
		return sozAgentInstalled;
	}

	/**
	 * Unlike the other slots, this descriptor is a plain UcValueType whose boolean nature comes
	 * only from the meta-type id. Code that needs a typed descriptor cannot downcast it the way it
	 * can the text, date and integer ones.
	 */
	public UcValueType getSozAgentInstalledType() {
		if (sozAgentInstalledType == null) {
			sozAgentInstalledType = new UcValueType();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_BOOLEAN);
			sozAgentInstalledType.setMetaType(metaType);
			sozAgentInstalledType.setId(VALUETYPE_NAME_NODEOBJECT_SOZAGENTINSTALLED);
			sozAgentInstalledType.setName(VALUETYPE_NAME_NODEOBJECT_SOZAGENTINSTALLED);
			sozAgentInstalledType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_SOZAGENTINSTALLED);
			sozAgentInstalledType.setVirtual(true);
		}
		return sozAgentInstalledType;
	}
	
	/**
	 * Stored as text rather than boolean even though the name reads like a flag, so callers put a
	 * string into the returned value.
	 */
	public UcValueText getPoKAVInstalled() {
		if (poKAVInstalled == null) {
			poKAVInstalled = (UcValueText) BusinessDataHandler.createEmptyValue(getPoKAVInstalledType());
		}
		return poKAVInstalled;
	}

	public UcValueTypeText getPoKAVInstalledType() {
		if (poKAVInstalledType == null) {
			poKAVInstalledType = new UcValueTypeText();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			poKAVInstalledType.setMetaType(metaType);
			poKAVInstalledType.setId(VALUETYPE_NAME_NODEOBJECT_POKAVINSTALLED);
			poKAVInstalledType.setName(VALUETYPE_NAME_NODEOBJECT_POKAVINSTALLED);
			poKAVInstalledType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_POKAVINSTALLED);
			poKAVInstalledType.setVirtual(true);
		}
		return poKAVInstalledType;
	}
	
	/**
	 * Follows the same lazy pattern; getZoneType runs first on the initial call.
	 */
	public UcValueText getZone() {
		if (zone == null) {
			zone = (UcValueText) BusinessDataHandler.createEmptyValue(getZoneType());
		}
		return zone;
	}

	public UcValueTypeText getZoneType() {
		if (zoneType == null) {
			zoneType = new UcValueTypeText();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			zoneType.setMetaType(metaType);
			zoneType.setId(VALUETYPE_NAME_NODEOBJECT_ZONE);
			zoneType.setName(VALUETYPE_NAME_NODEOBJECT_ZONE);
			zoneType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_ZONE);
			zoneType.setVirtual(true);
		}
		return zoneType;
	}
	
	/**
	 * The status slot is text, so any set of allowed statuses is not enforced by this class.
	 */
	public UcValueText getStatus() {
		if (status == null) {
			status = (UcValueText) BusinessDataHandler.createEmptyValue(getStatusType());
		}
		return status;
	}

	public UcValueTypeText getStatusType() {
		if (statusType == null) {
			statusType = new UcValueTypeText();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			statusType.setMetaType(metaType);
			statusType.setId(VALUETYPE_NAME_NODEOBJECT_STATUS);
			statusType.setName(VALUETYPE_NAME_NODEOBJECT_STATUS);
			statusType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_STATUS);
			statusType.setVirtual(true);
		}
		return statusType;
	}

	/**
	 * getType and getTypeType refer to the node's own type attribute and not to a Java type; the
	 * descriptor's id is VALUETYPE_NAME_NODEOBJECT_TYPE.
	 */
	public UcValueText getType() {
		if (type == null) {
			type = (UcValueText) BusinessDataHandler.createEmptyValue(getTypeType());
		}
		return type;
	}

	public UcValueTypeText getTypeType() {
		if (typeType == null) {
			typeType = new UcValueTypeText();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_TEXT);
			typeType.setMetaType(metaType);
			typeType.setId(VALUETYPE_NAME_NODEOBJECT_TYPE);
			typeType.setName(VALUETYPE_NAME_NODEOBJECT_TYPE);
			typeType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_TYPE);
			typeType.setVirtual(true);
		}
		return typeType;
	}

	/**
	 * The cast to UcValueDateTime pairs with the UcValueTypeDateTime descriptor built below; an
	 * empty value means no date has been set yet.
	 */
	public UcValueDateTime getAntivirusUpdateDate() {
		if (antivirusUpdateDate == null) {
			antivirusUpdateDate = (UcValueDateTime) BusinessDataHandler.createEmptyValue(getAntivirusUpdateDateType());
		}
		return antivirusUpdateDate;
	}

	/**
	 * Uses METATYPE_DATETIME, which must match the UcValueTypeDateTime class so that
	 * createEmptyValue yields the date-time value class.
	 */
	public UcValueTypeDateTime getAntivirusUpdateDateType() {
		if (antivirusUpdateDateType == null) {
			antivirusUpdateDateType = new UcValueTypeDateTime();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_DATETIME);
			antivirusUpdateDateType.setMetaType(metaType);
			antivirusUpdateDateType.setId(VALUETYPE_NAME_NODEOBJECT_ANTIVIRUSUPDATEDATE);
			antivirusUpdateDateType.setName(VALUETYPE_NAME_NODEOBJECT_ANTIVIRUSUPDATEDATE);
			antivirusUpdateDateType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_ANTIVIRUSUPDATEDATE);
			antivirusUpdateDateType.setVirtual(true);
		}
		return antivirusUpdateDateType;
	}
	
	/**
	 * The value starts empty rather than at zero, so callers that count must handle an unset value
	 * before doing arithmetic.
	 */
	public UcValueInteger getIncidentsAmount() {
		if (incidentsAmount == null) {
			incidentsAmount = (UcValueInteger) BusinessDataHandler.createEmptyValue(getIncidentsAmountType());
		}
		return incidentsAmount;
	}
	
	/**
	 * Last of the eleven descriptors. It uses METATYPE_INTEGER with UcValueTypeInteger, and its
	 * caption is the short label stored in VALUETYPE_CAPTION_INCIDENT_INCIDENTSAMOUNT.
	 */
	public UcValueTypeInteger getIncidentsAmountType() {
		if (incidentsAmountType == null) {
			incidentsAmountType = new UcValueTypeInteger();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_INTEGER);
			incidentsAmountType.setMetaType(metaType);
			incidentsAmountType.setId(VALUETYPE_NAME_NODEOBJECT_INCIDENTSAMOUNT);
			incidentsAmountType.setName(VALUETYPE_NAME_NODEOBJECT_INCIDENTSAMOUNT);
			incidentsAmountType.getUIExtension().setCaption(VALUETYPE_CAPTION_INCIDENT_INCIDENTSAMOUNT);
			incidentsAmountType.setVirtual(true);
		}
		return incidentsAmountType;
	}
	
}
