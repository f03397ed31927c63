/*
 * Describes the columns of a statistics table as virtual value types and carries the query
 * parameters for that table. Each fixed-column getter builds its value type on the first call: it
 * attaches a text, integer or boolean meta type, uses the column constant as both id and name, and
 * marks the type virtual. Later calls return that same cached instance. A variable number of stat
 * value columns is appended through addStatValueType, whose numbering depends on how many columns
 * were added before. The time range, org unit and grouping fields are plain properties that
 * callers set and read.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UibStatisticsObject implements Serializable {
	
	/**
	 * Column keys; each one serves as both the id and the name of the matching value type built
	 * below.
	 */
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_ID = "id";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_PARENTID = "parentId";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_ITEMNUMBER = "itemNumber";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_DESIGNATION = "designation";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_FULLDESIGNATION = "fullDesignation";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_DATAKEY = "dataKey";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_POSITIVETREND = "positiveTrendType";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_ISOPEN = "isOpen";
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_ISFOLDER = "isFolder";
	/**
	 * Stat value columns are keyed by this prefix, an underscore and a 1-based running number, so
	 * they never collide with the fixed keys above.
	 */
	public static final String VALUETYPE_NAME_STATISTICSOBJECT_STATVALUE_PREFIX = "statValue";
	
	public static final String INCIDENT_STATS_ALLCOLUMNS_CAPTION = "Общ.";
	
	/**
	 * Integer codes for the two trend directions; the integer column built by getPositiveTrendType
	 * is of a kind that can carry such values.
	 */
	public static final int FIELD_Type_StatisticsObject_Type_NegativeTrend_Index= 0; //negative
	public static final int FIELD_Type_StatisticsObject_Type_PositiveTrend_Index = 1; //positive
	
	
	
	
	/**
	 * Each of these stays null until its getter first runs, so read them only through the getters.
	 */
	private UcValueTypeText idType;
	private UcValueTypeText parentIdType;
	private UcValueTypeText itemNumberType;
	private UcValueTypeText designationType;
	private UcValueTypeText fullDesignationType;
	private UcValueTypeText dataKeyType;
	private UcValueTypeInteger positiveTrendType;
	private UcValueType isOpenType;
	private UcValueType isFolderType;
	/**
	 * Stays null until the first addStatValueType call; the list's size drives the numbering of
	 * the next column.
	 */
	private List<UcValueTypeText> statValues;
	
	private Date eventTimeFrom;
	private Date eventTimeFromPrev;
	private Date eventTimeTo;
	
	private boolean orgunitBased;
	/**
	 * Starts at -1 rather than 0, so an object whose org unit was never set can be told apart from
	 * one that was.
	 */
	private int orgunitId = -1;
	private boolean isTimeBasedSearch;
	private int periodGrouping;
	
	
	
	/**
	 * Builds nothing up front; every value type is created lazily by its getter.
	 */
	public UibStatisticsObject(){
	}

	/**
	 * The first call creates and caches the text type, and later calls return the same object, so
	 * changes a caller makes to it are seen by every later caller.
	 */
	public UcValueTypeText getIdType() {
		if (idType == null){
			 idType = new UcValueTypeText();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_TEXT);
			 
			 idType.setMetaType(metaType);
			 idType.setId(VALUETYPE_NAME_STATISTICSOBJECT_ID);
			 idType.setName(VALUETYPE_NAME_STATISTICSOBJECT_ID);
			 idType.setVirtual(true);
		}
		return idType;
	}

	/**
	 * Built the same way as getIdType, keyed by parentId.
	 */
	public UcValueTypeText getParentIdType() {
		if (parentIdType == null){
			 parentIdType = new UcValueTypeText();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_TEXT);
			 
			 parentIdType.setMetaType(metaType);
			 parentIdType.setId(VALUETYPE_NAME_STATISTICSOBJECT_PARENTID);
			 parentIdType.setName(VALUETYPE_NAME_STATISTICSOBJECT_PARENTID);
			 parentIdType.setVirtual(true);
		}
		return parentIdType;
	}

	public UcValueTypeText getItemNumberType() {
		if (itemNumberType == null){
			itemNumberType = new UcValueTypeText();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_TEXT);
			 
			 itemNumberType.setMetaType(metaType);
			 itemNumberType.setId(VALUETYPE_NAME_STATISTICSOBJECT_ITEMNUMBER);
			 itemNumberType.setName(VALUETYPE_NAME_STATISTICSOBJECT_ITEMNUMBER);
			 // Unlike the id columns, this one also receives a display caption through its UI
			 // extension.
			 itemNumberType.getUIExtension().setCaption("№ п/п");
			 itemNumberType.setVirtual(true);
		}
		return itemNumberType;
	}

	public UcValueTypeText getDesignationType() {
		if (designationType == null){
			designationType = new UcValueTypeText();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_TEXT);
			 
			 designationType.setMetaType(metaType);
			 designationType.setId(VALUETYPE_NAME_STATISTICSOBJECT_DESIGNATION);
			 designationType.setName(VALUETYPE_NAME_STATISTICSOBJECT_DESIGNATION);
			 designationType.setVirtual(true);
		}
		return designationType;
	}

	public UcValueTypeText getFullDesignationType() {
		if (fullDesignationType == null){
			fullDesignationType = new UcValueTypeText();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_TEXT);
			 
			 fullDesignationType.setMetaType(metaType);
			 fullDesignationType.setId(VALUETYPE_NAME_STATISTICSOBJECT_FULLDESIGNATION);
			 fullDesignationType.setName(VALUETYPE_NAME_STATISTICSOBJECT_FULLDESIGNATION);
			 // A caption is set here as well; designation, by contrast, gets none.
			 fullDesignationType.getUIExtension().setCaption("Показатель ИБ");
			 fullDesignationType.setVirtual(true);
		}
		return fullDesignationType;
	}

	public UcValueTypeText getDataKeyType() {
		if (dataKeyType == null){
			dataKeyType = new UcValueTypeText();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_TEXT);
			 
			 dataKeyType.setMetaType(metaType);
			 dataKeyType.setId(VALUETYPE_NAME_STATISTICSOBJECT_DATAKEY);
			 dataKeyType.setName(VALUETYPE_NAME_STATISTICSOBJECT_DATAKEY);
			 dataKeyType.setVirtual(true);
		}
		return dataKeyType;
	}

	/**
	 * The only column built on the integer value type, with an integer meta type to match.
	 */
	public UcValueTypeInteger getPositiveTrendType() {
		if (positiveTrendType == null){
			positiveTrendType = new UcValueTypeInteger();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_INTEGER);
			 
			 positiveTrendType.setMetaType(metaType);
			 positiveTrendType.setId(VALUETYPE_NAME_STATISTICSOBJECT_POSITIVETREND);
			 positiveTrendType.setName(VALUETYPE_NAME_STATISTICSOBJECT_POSITIVETREND);
			 positiveTrendType.setVirtual(true);
		}
		return positiveTrendType;
	}

	/**
	 * Uses the plain base value type paired with a boolean meta type, since no boolean subclass is
	 * used here.
	 */
	public UcValueType getIsOpenType() {
		if (isOpenType == null){
			isOpenType = new UcValueType();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_BOOLEAN);
			 
			 isOpenType.setMetaType(metaType);
			 isOpenType.setId(VALUETYPE_NAME_STATISTICSOBJECT_ISOPEN);
			 isOpenType.setName(VALUETYPE_NAME_STATISTICSOBJECT_ISOPEN);
			 isOpenType.setVirtual(true);
		}
		return isOpenType;
	}

	public UcValueType getIsFolderType() {
		if (isFolderType == null){
			isFolderType = new UcValueType();
			 UcMetaType metaType = new UcMetaType();
			 metaType.setId(Constants.METATYPE_BOOLEAN);
			 
			 isFolderType.setMetaType(metaType);
			 isFolderType.setId(VALUETYPE_NAME_STATISTICSOBJECT_ISFOLDER);
			 isFolderType.setName(VALUETYPE_NAME_STATISTICSOBJECT_ISFOLDER);
			 isFolderType.setVirtual(true);
		}
		return isFolderType;
	}
	
	// Adds a new stat value column, numbered from 1 in the order of addition
	public UcValueTypeText addStatValueType(){
		
		// Created on the first add, which is why getStatValues returns null before any column has
		// been added.
		if (statValues == null){
			statValues = new ArrayList<UcValueTypeText>();
		}
		
		UcValueTypeText statValueType = new UcValueTypeText();
		 UcMetaType metaType = new UcMetaType();
		 metaType.setId(Constants.METATYPE_TEXT);
		 
		 statValueType.setMetaType(metaType);
		 // The size is read before the new entry is appended, so numbering starts at one: on an
		 // empty list this gives statValue_1, and a list that already holds two gives statValue_3.
		 statValueType.setId(VALUETYPE_NAME_STATISTICSOBJECT_STATVALUE_PREFIX + "_" + (statValues.size() + 1));
		 // The name is computed from the same size as the id, so the two always match for a given
		 // column.
		 statValueType.setName(VALUETYPE_NAME_STATISTICSOBJECT_STATVALUE_PREFIX + "_" + (statValues.size() + 1));
		 statValueType.setVirtual(true);		
		
		// Appending must happen after the id and name are computed; appending first would shift
		// every number up by one.
		statValues.add(statValueType);
		return statValueType;
	}

	/**
	 * Returns the field itself rather than a copy, so adding to or removing from it changes the
	 * numbering of later addStatValueType calls.
	 */
	public List<UcValueTypeText> getStatValues() {
		return statValues;
	}

	public Date getEventTimeFrom() {
		return eventTimeFrom;
	}

	public void setEventTimeFrom(Date eventTimeFrom) {
		this.eventTimeFrom = eventTimeFrom;
	}

	/**
	 * A second start date alongside eventTimeFrom; it is only stored here and is not checked
	 * against the other dates.
	 */
	public Date getEventTimeFromPrev() {
		return eventTimeFromPrev;
	}

	public void setEventTimeFromPrev(Date eventTimeFromPrev) {
		this.eventTimeFromPrev = eventTimeFromPrev;
	}

	public Date getEventTimeTo() {
		return eventTimeTo;
	}

	public void setEventTimeTo(Date eventTimeTo) {
		this.eventTimeTo = eventTimeTo;
	}
	public boolean isOrgunitBased() {
		return orgunitBased;
	}

	public void setOrgunitBased(boolean orgunitBased) {
		this.orgunitBased = orgunitBased;
	}


	public int getOrgunitId() {
		return orgunitId;
	}

	/**
	 * Stored as given; nothing here ties it to the orgunitBased flag.
	 */
	public void setOrgunitId(int orgunitId) {
		this.orgunitId = orgunitId;
	}

	public boolean isTimeBasedSearch() {
		return isTimeBasedSearch;
	}

	public void setTimeBasedSearch(boolean isTimeBasedSearch) {
		this.isTimeBasedSearch = isTimeBasedSearch;
	}

	public int getPeriodGrouping() {
		return periodGrouping;
	}

	/**
	 * Stored as a plain int with no range check.
	 */
	public void setPeriodGrouping(int periodGrouping) {
		this.periodGrouping = periodGrouping;
	}

}
