/*
 * Maps a rule stored in the UIB_RULE table, joined to its parent row through OBJECTID, onto typed
 * catalog values. JPA reads and writes plain column values through the getXxxValue/setXxxValue
 * pairs. The getters unwrap the typed fields, and the setters hand raw values to
 * addRelationalColumnValue, keyed by value-type name. After a load or refresh,
 * fillRelationalColumnValues copies the typed values back from the base class into the fields.
 * getSqlColumnName and getEjbColumnName translate value-type names into database column names and
 * entity property names. A lazily created UibRuleHelperFields object supplies a virtual
 * out-of-date flag.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Each string pairs a data container type with a comma-separated list of value-type names for that
 * view; tree, export and report list none. postLoad selects the "all" entry.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions =
                              { "all=Type_Rule_Name,Type_Rule_Description",
                                "presentation=Type_Rule_Name,Type_Rule_Description",
                                "tree=",
        		                "detail=Type_Rule_Name,Type_Rule_Description," +
                		               "Type_Rule_Sequence,Type_Rule_State," +
                		               "Type_Rule_Datefrom,Type_Rule_Dateto," +       		               
                		               "Type_Rule_Eventdatelength,Type_Rule_Eventcount,Type_Rule_Eventpriority,Type_Rule_Eventtype",
        		                "grid=Type_Rule_Name,Type_Rule_Description,Type_Rule_State,Type_Rule_Datefrom,Type_Rule_Dateto," +
        				                 "Type_Rule_Eventdatelength,Type_Rule_Eventcount,Type_Rule_Eventpriority",
        		                "export=",
									"criteria=Type_Rule_Name,Type_Rule_Description,Type_Rule_State",
									"report="})
@Entity
@Table(name = "UIB_RULE")
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
public class UibRule extends UcObject
	                     implements IObject, IUcRelationalObject {
	
	private static final long serialVersionUID = 1L;

	public static final String CLASS_NAME = "Class_Rule";
	// The same name appears in @Table and is returned by getTableName, so both must change
	// together.
	public static final String CLASS_RELATIONAL_TABLE_NAME = "UIB_RULE";	
	// Database column names, used both by the @Column annotations on the getters and by
	// getSqlColumnName.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_NAME = "NAME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_DESCRIPTION = "DESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_SEQUENCE = "SEQUENCE";	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_STATE = "STATE";	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_DATEFROM = "DATEFROM";	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_DATETO = "DATETO";	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTDATELENGTH = "EVENTDATELENGTH";		
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTCOUNT = "EVENTCOUNT";		
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTPRIORITY = "EVENTPRIORITY";		
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTTYPE = "EVENTTYPE";		
	// Property names follow JPA's getter naming: getNameValue becomes nameValue. They must stay in
	// step with the getter names below.
	protected static final String CLASS_RELATIONAL_EJB_NAME_RULE = "UibRule";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_NAME = "nameValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_DESCRIPTION = "descriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_SEQUENCE = "sequenceValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_STATE = "stateValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_DATEFROM = "datefromValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_DATETO = "datetoValue";	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTDATELENGTH = "eventdatelengthValue";		
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTCOUNT = "eventcountValue";		
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTPRIORITY = "eventpriorityValue";
	
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTTYPE = "eventtypeValue";
	
	// Value-type names are the keys for addRelationalColumnValue and getRelationalColumnValue, the
	// inputs to both name-mapping methods, and the entries in the container-type annotation.
	public static final String VALUETYPE_NAME_RULE_NAME = "Type_Rule_Name";
	public static final String VALUETYPE_NAME_RULE_DESCRIPTION = "Type_Rule_Description";
	public static final String VALUETYPE_NAME_RULE_SEQUENCE = "Type_Rule_Sequence";
	public static final String VALUETYPE_NAME_RULE_STATE = "Type_Rule_State";
	public static final String VALUETYPE_NAME_RULE_DATEFROM = "Type_Rule_Datefrom";
	public static final String VALUETYPE_NAME_RULE_DATETO = "Type_Rule_Dateto";
	public static final String VALUETYPE_NAME_RULE_EVENTDATELENGTH = "Type_Rule_Eventdatelength";
	public static final String VALUETYPE_NAME_RULE_EVENTCOUNT = "Type_Rule_Eventcount";
	public static final String VALUETYPE_NAME_RULE_EVENTPRIORITY = "Type_Rule_Eventpriority";
	public static final String VALUETYPE_NAME_RULE_EVENTTYPE = "Type_Rule_Eventtype";
	
	
	// Names the three list-valued attributes. The same static list instance is handed to every
	// caller of getRelationalReferencedValueTypeNames.
	protected  static final List<String> relationalReferencedValueTypeNames;
	static {
		relationalReferencedValueTypeNames = new ArrayList<String>(3);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_RULE_STATE);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_RULE_EVENTTYPE);
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_RULE_EVENTPRIORITY);				
	}	
	
	// List-item indexes to compare against the ints returned by getStateValue, getEventtypeValue
	// and getEventpriorityValue.
	public static final int FIELD_Type_Rule_State_Active_Index = 0;
	public static final int FIELD_Type_Rule_State_NonActive_Index = 1;
	
	public static final int FIELD_Type_Rule_EventType_Virus_Index = 0;
	
	public static final int FIELD_Type_Rule_Priority_Low_Index = 0;
	public static final int FIELD_Type_Rule_Priority_Medium_Index = 1;
	public static final int FIELD_Type_Rule_Priority_High_Index = 2;
	public static final int FIELD_Type_Rule_Priority_Critical_Index = 3;	

	// The typed fields are assigned only in fillRelationalColumnValues and stay null until it
	// runs. The getters then return their defaults.
	private UcValueText name;
	private UcValueText description;
	private UcValueInteger sequence;	
	private UcValueList state;
	private UcValueDateTime datefrom;
	private UcValueDateTime dateto;	
	private UcValueInteger eventdatelength;
	private UcValueInteger eventcount;
	private UcValueList eventpriority;	
	private UcValueList eventtype;	
	// Set to "all" on every load. Otherwise it holds whatever setDataContainerType last received.
	private String dataContainerType;
	
	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_NAME)
	public String getNameValue() {
		// Yields null both when the field is unfilled and when the text itself is null.
		return name != null ? name.getText() : null;
	}

	protected void setNameValue(String name) {
		// Does not touch the name field. The value is recorded in the base class and reaches the
		// field only on the next fillRelationalColumnValues.
		addRelationalColumnValue(VALUETYPE_NAME_RULE_NAME, name);
	}
	
	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_DESCRIPTION)
	public String getDescriptionValue() {
		return description != null ? description.getText() : null;
	}

	protected void setDescriptionValue(String description) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_DESCRIPTION, description);
	}

	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_SEQUENCE)
	public int getSequenceValue() {
		// A missing value reads as 0, so it cannot be told apart from a stored sequence of 0.
		return sequence != null ? sequence.getValue() : 0;
	}

	protected void setSequenceValue(int sequence) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_SEQUENCE, sequence);
	}

	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_STATE)
	public int getStateValue() {
		// Returns the index of the first item in the list's iteration order, or -1 when the value,
		// its item collection, or the collection's contents are missing. Any further items are
		// ignored. For example, a state holding the item with index 1 returns 1, which equals
		// FIELD_Type_Rule_State_NonActive_Index.
		return (state != null && state.getListItems() != null && 
				!state.getListItems().isEmpty()) ? 
				 ((UcListItem) state.getListItems().toArray()[0]).getIndex() 
				 : -1;
	}

	protected void setStateValue(int state) {
		// Receives the int index written by JPA. It is stored under the value-type name, not as a
		// list object.
		addRelationalColumnValue(VALUETYPE_NAME_RULE_STATE, state);
	}

	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_DATEFROM)
	public Date getDatefromValue() {
		return datefrom != null ? datefrom.getValue() : null;
	}

	protected void setDatefromValue(Date datefrom) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_DATEFROM, datefrom);
	}

	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_DATETO)
	public Date getDatetoValue() {
		return dateto != null ? dateto.getValue() : null;
	}

	protected void setDatetoValue(Date dateto) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_DATETO, dateto);
	}

	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTDATELENGTH)
	public int getEventdatelengthValue() {
		// Like getSequenceValue, an unset value reads as 0.
		return eventdatelength != null ? eventdatelength.getValue() : 0;
	}

	protected void setEventdatelengthValue(int eventdatelength) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTDATELENGTH, eventdatelength);
	}
	
	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTCOUNT)
	public int getEventcountValue() {
		return eventcount != null ? eventcount.getValue() : 0;
	}

	protected void setEventcountValue(int eventcount) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTCOUNT, eventcount);
	}	

	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTPRIORITY)
	public int getEventpriorityValue() {
		// Same first-item rule as getStateValue: -1 when empty, otherwise the first item's index.
		// A low priority yields 0, matching FIELD_Type_Rule_Priority_Low_Index.
		return (eventpriority != null && eventpriority.getListItems() != null && 
				!eventpriority.getListItems().isEmpty()) ? 
				 ((UcListItem) eventpriority.getListItems().toArray()[0]).getIndex() 
				 : -1;
	}

	protected void setEventpriorityValue(int eventpriority) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTPRIORITY, eventpriority);
	}

	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTTYPE)
	public int getEventtypeValue() {
		// Same first-item rule. A virus item yields 0, which is
		// FIELD_Type_Rule_EventType_Virus_Index.
		return (eventtype != null && eventtype.getListItems() != null && 
				!eventtype.getListItems().isEmpty()) ? 
				 ((UcListItem) eventtype.getListItems().toArray()[0]).getIndex() 
				 : -1;
	}

	protected void setEventtypeValue(int eventtype) {
		addRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTTYPE, eventtype);
	}
		
	@Transient
	public UcValueText getName() {
		return name;
	}	

	@Transient
	public UcValueText getDescription() {
		return description;
	}	

	@Transient
	public UcValueInteger getSequence() {
		return sequence;
	}
	
	@Transient
	public UcValueList getState() {
		return state;
	}	
	
	@Transient
	public UcValueDateTime getDatefrom() {
		return datefrom;
	}	

	@Transient
	public UcValueDateTime getDateto() {
		return dateto;
	}	

	@Transient
	public UcValueInteger getEventdatelength() {
		return eventdatelength;
	}	

	@Transient
	public UcValueInteger getEventcount() {
		return eventcount;
	}
	
	@Transient
	public UcValueList getEventpriority() {
		return eventpriority;
	}	

	@Transient
	public UcValueList getEventtype() {
		return eventtype;
	}	
	
	@Transient
	public UcValueBoolean getIsOutOfDate() {
		// The first call creates the helper object, and its first getIsOutOfDate call appends the
		// flag to this object's value composition.
		return getHelperFields().getIsOutOfDate();
	}
	
	@PrePersist
	@Override
	public void prePersist() {
		super.prePersist();
	}
	
	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		// The base load must finish before the container type is set.
		super.postLoad();
		setDataContainerType("all");
	}	

	@Override
	public void fillRelationalColumnValues() {
		try {
			// The base class must populate its column values first, because every following line
			// reads them back. A null result casts without error and leaves the field null.
			super.fillRelationalColumnValues();
			name = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_RULE_NAME);
			description = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_RULE_DESCRIPTION);		
			sequence = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_RULE_SEQUENCE);
			state = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_RULE_STATE);		
			datefrom = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_RULE_DATEFROM);
			dateto = (UcValueDateTime) getRelationalColumnValue(VALUETYPE_NAME_RULE_DATETO);						
			eventdatelength = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTDATELENGTH);
			eventcount = (UcValueInteger) getRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTCOUNT);						
			eventpriority = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTPRIORITY);	
			eventtype = (UcValueList) getRelationalColumnValue(VALUETYPE_NAME_RULE_EVENTTYPE);				
		} catch (ClassCastException ccexc) {
			// A ClassCastException from any cast skips the remaining assignments. Fields assigned
			// before it keep their new values, and the whole object is reloaded instead.
			try {
				// when a value does not exist and it has to be filled refresh the object
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				// Wrapped so the method can keep a signature without a checked exception.
				throw new RuntimeException(ucexc);
			}
		}
	}	
	
	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager)
			throws UCatalogException {
		super.refreshRelationalColumnValues(entityManager);
		// Re-fills the fields after the base refresh; without this they would keep values from
		// before the refresh.
		fillRelationalColumnValues();
	}	
	
	@Override
	public boolean equals(Object object) {
		// Compares no rule attributes: any UibRule that the superclass considers equal counts as
		// equal.
		if (object instanceof UibRule) {
			if (!super.equals(object)) {
				return false;
			}						
			return true;
		} else {
			return false;
		}
	}	
	
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getDataContainerType() {
		return dataContainerType;
	}
	
	@Override
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}
	
	/*
	 * IUcRelationalObject
	 */
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public List<UcValue> getRelationalReferencedValues() {
		// Returns a new empty list on every call. The referenced attributes are named only by
		// getRelationalReferencedValueTypeNames.
		return new ArrayList<UcValue>();
	}	
	
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public List<String> getRelationalReferencedValueTypeNames() {
		return relationalReferencedValueTypeNames;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getTableName() {
		return CLASS_RELATIONAL_TABLE_NAME;
	}	
	
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getSqlColumnName(String valueTypeName) {
	    // Returns null for an unknown name and throws NullPointerException for a null argument,
	    // because equals is called on it. For example, "Type_Rule_State" maps to "STATE".
	    if (valueTypeName.equals(VALUETYPE_NAME_RULE_NAME)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_NAME;
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_DESCRIPTION)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_DESCRIPTION;
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_SEQUENCE)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_SEQUENCE;	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_STATE)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_STATE;	   
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_DATEFROM)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_DATEFROM;	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_DATETO)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_DATETO;		   	    	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTDATELENGTH)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTDATELENGTH;	   	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTPRIORITY)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTPRIORITY;	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTCOUNT)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTCOUNT;	    	  	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTTYPE)) {
	    	return CLASS_RELATIONAL_COLUMN_NAME_RULE_EVENTTYPE;	    	  	
	    } 
		return null;
	}

	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_RULE;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	@Override
	public String getEjbColumnName(String valueTypeName) {
	    // Same matching rules as getSqlColumnName. For example, "Type_Rule_Eventcount" maps to
	    // "eventcountValue", the property behind getEventcountValue.
	    if (valueTypeName.equals(VALUETYPE_NAME_RULE_NAME)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_NAME;		    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_DESCRIPTION)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_DESCRIPTION;		    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_SEQUENCE)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_SEQUENCE;		  	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_STATE)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_STATE;	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_DATEFROM)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_DATEFROM;	 	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_DATETO)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_DATETO;	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTDATELENGTH)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTDATELENGTH;		  	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTCOUNT)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTCOUNT;		  	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTPRIORITY)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTPRIORITY;	  	    	
	    } else if (valueTypeName.equals(VALUETYPE_NAME_RULE_EVENTTYPE)) {
	    	return CLASS_RELATIONAL_EJB_COLUMN_NAME_RULE_EVENTTYPE;	  	    	
	    } 
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the helperFields reference. It is replaced below so the copy's helper
		// is bound to the copy rather than shared with this object.
		UibRule rule = (UibRule) super.clone();
		// helper fields
		if (helperFields != null) {
			rule.helperFields = (UibRuleHelperFields<UibRule>) helperFields.clone(rule);
		}
		return rule;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		// Both accessors of the original object always throw, so callers cannot use them on a
		// rule.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}			
	
	@Override
	public void initHelperFields() {
		// UibRuleHelperFields.init has an empty body, so this only makes sure the helper object
		// exists.
		getHelperFields().init();
	}
	/*
	 * helper fields
	 */
	UibRuleHelperFields<UibRule> helperFields;	
	
	@UcXmlTransientAnnotation
	@Transient
	private UibRuleHelperFields<UibRule> getHelperFields() {
		// Created on first use with this rule as its owner. No synchronization guards the check.
		if (helperFields == null) {
			helperFields = new UibRuleHelperFields<UibRule>(this);
		}
		return helperFields;
	}	
}
