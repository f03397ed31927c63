/*
 * Maps a UIB_DOCUMENTCATALOGUE row onto a UcObject with a name, a description, a parent reference
 * stored as an object id, and an integer position index. JPA moves raw column content through the
 * plain getters and setters, and the setters file each value under its value type name.
 * fillRelationalColumnValues copies those values into the typed fields that the rest of the class
 * reads. postLoad selects the "all" data container type after each load. Catalogues form a tree
 * through getParentId, ordered by a cached key from position index and name, and a lazily created
 * helper adds a virtual with-documents flag.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.HierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IHierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostLoad;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * "all" holds the four catalogue values, "detail" leaves out the position index, "tree" keeps name
 * and description, "presentation" keeps the name only, and export, criteria and report carry none.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions= {
		"all="+
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME + "," +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION + "," +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_PARENT + "," +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_POSITIONINDEX,
		"presentation=" +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME,
		"detail=" +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME + "," +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION + "," +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_PARENT,
		"tree=" +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME + "," +
		UibDocumentCatalogue.VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION, 
		"export=", 
		"criteria=", 
		"report="
	}
)
@Entity
@Table(name="UIB_DOCUMENTCATALOGUE")
@PrimaryKeyJoinColumn(name="OBJECTID", referencedColumnName="OBJECTID")
public class UibDocumentCatalogue extends UcObject implements IHierarchyObject, IUcRelationalObject{
	
	public static final String CLASS_NAME 																			= "Class_DocumentCatalogue";
	// Table and column names returned by getTableName and getSqlColumnName; being protected, they
	// are readable from subclasses and the package.
	protected static final String CLASS_RELATIONAL_TABLE_NAME_DOCUMENTCATALOGUE 									= "UIB_DOCUMENTCATALOGUE";
	
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_NAME 								= "NAME";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_DESCRIPTION 						= "DESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_PARENT 							= "PARENT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_POSITIONINDEX 						= "POSITIONINDEX";
	
	// Entity name and the bean property names of the column getters, returned by getEjbName and
	// getEjbColumnName.
	protected static final String CLASS_RELATIONAL_EJB_NAME_DOCUMENTCATALOGUE														= "UibDocumentCatalogue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_NAME 								= "nameValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_DESCRIPTION 						= "descriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_PARENT 							= "parentValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_POSITIONINDEX 						= "positionIndexValue";
	
	// Name and description value types are public, while parent and position index are protected,
	// so code outside the package and subclasses can name only the first two through these
	// constants.
	public static final String VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME  											= "Type_DocumentCatalogue_Name";
	public static final String VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION  									= "Type_DocumentCatalogue_Description";
	protected static final String VALUETYPE_NAME_DOCUMENTCATALOGUE_PARENT 											= "Type_DocumentCatalogue_Parent";
	protected static final String VALUETYPE_NAME_DOCUMENTCATALOGUE_POSITIONINDEX 						= "Type_DocumentCatalogue_PositionIndex";
	
	// Typed values, filled only by fillRelationalColumnValues; null before that, which the column
	// getters turn into null or 0.
	private UcValueText 							name;
	private UcValueText	  							description;
	private UcValueObject							parent;
	private UcValueInteger							positionIndex;

	
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_NAME)
	public String getNameValue() {
		return ((name != null) ? name.getText() : null);
	}
	// JPA passes the raw column content here on load; it is only recorded under its value type
	// name until fillRelationalColumnValues assigns the name field.
	protected void setNameValue(String name) {
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME, name);
	}
	
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_DESCRIPTION)
	public String getDescriptionValue() {
		return ((description != null) ? description.getText() : null);
	}
	protected void setDescriptionValue(String description) {
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION, description);
	}
	
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_PARENT)
	public String getParentValue() {
		// The PARENT column holds the referenced parent's object id, or null when there is no
		// parent value.
		return ((parent != null) ? parent.getObjectId() : null);
	}
	protected void setParentValue(String parent) {
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_PARENT, parent);
	}
	
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_POSITIONINDEX)
	public int getPositionIndexValue() {
		// A missing position index is stored and read as 0, the same default that getPosition
		// uses.
		return ((positionIndex != null) ? positionIndex.getValue() : 0);
	}
	protected void setPositionIndexValue(int positionIndex) {
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_POSITIONINDEX, positionIndex);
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
	public UcValueObject getParent() {
		return parent;
	}
	
	@Transient
	public UcValueInteger getPositionIndex() {
		return positionIndex;
	}
	
	@Transient
	public UcValueBoolean getWithDocuments() {
		// Virtual flag taken from the helper fields; it has no column, and the first call creates
		// the helper and the flag.
		return this.getHelperFields().getWithDocuments();
	}
	
	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		super.postLoad();

		// Runs after super.postLoad so the loaded catalogue is marked with the "all" definition.
		this.setDataContainerType("all");
	}

	@Override
	public void fillRelationalColumnValues() {
		try {
			// Copies each relational column value into its typed field by value type name after
			// the superclass step.
			super.fillRelationalColumnValues();
			
			this.name = (UcValueText) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME);
			this.description = (UcValueText) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION);
			this.parent = (UcValueObject) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_PARENT);
			this.positionIndex = (UcValueInteger) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTCATALOGUE_POSITIONINDEX);
		} catch(ClassCastException ccexc) {
			try {
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				throw new RuntimeException(ucexc);
			}
		}
	}

	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {}
	
	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		// The typed fields are refilled after the superclass refresh so they match the refreshed
		// values.
		super.refreshRelationalColumnValues(entityManager);
		
		this.fillRelationalColumnValues();
	}
	
	@Override
	public boolean equals(Object object) {
		// Equality is UcObject's, limited to other UibDocumentCatalogue instances; the catalogue
		// fields are not compared.
		if (object instanceof UibDocumentCatalogue) {
			if (!super.equals(object))
				return false;
			return true;
		} else
			return false;
	}
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues() {
		// Returns a new empty list on each call, so a caller that changes it affects nothing else.
		return new ArrayList<UcValue>();
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName() {
		return CLASS_RELATIONAL_TABLE_NAME_DOCUMENTCATALOGUE;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName(String valueTypeName) {
		// valueTypeName must not be null. For example, Type_DocumentCatalogue_PositionIndex maps
		// to POSITIONINDEX, and any unlisted name maps to null.
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_NAME;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_DESCRIPTION;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_PARENT))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_PARENT;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_POSITIONINDEX))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTCATALOGUE_POSITIONINDEX;
		return null;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_DOCUMENTCATALOGUE;
	}

	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName(String valueTypeName) {
		// Returns the bean property for a value type, e.g. Type_DocumentCatalogue_Parent gives
		// parentValue; unlisted names give null.
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_NAME))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_NAME;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_DESCRIPTION))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_DESCRIPTION;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_PARENT))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_PARENT;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTCATALOGUE_POSITIONINDEX))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTCATALOGUE_POSITIONINDEX;
		return null;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy from super.clone would share the helper, so it gets a helper clone bound to it
		// instead, with its own with-documents value. Without a helper, the copy creates one
		// lazily.
		UibDocumentCatalogue newDocumentCatalogue = (UibDocumentCatalogue)super.clone();
		
		if (this.helperFields != null)
			newDocumentCatalogue.helperFields = (UibDocumentCatalogueHelperFields<UibDocumentCatalogue>) 
					this.helperFields.clone(newDocumentCatalogue);
		
		return newDocumentCatalogue;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		// Always throws ERROR_ILLEGAL_USAGE; the setter below does the same.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}
	
	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}
	
	private static final long serialVersionUID = 1L;
	
	// Package-private so clone can reassign it; null until getHelperFields or clone creates it.
	UibDocumentCatalogueHelperFields<UibDocumentCatalogue> helperFields;
	@UcXmlTransientAnnotation
	@Transient
	private UibDocumentCatalogueHelperFields<UibDocumentCatalogue> getHelperFields() {
		if (this.helperFields == null)
			this.helperFields = new UibDocumentCatalogueHelperFields<UibDocumentCatalogue>(this);
		
		return this.helperFields;
	}
	
	// Tree depth, kept only in memory and set through setLevel.
	private int level;
	@Transient
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	@Override
	@Transient
	@UcXmlTransientAnnotation
	public String getParentId() {
		// Null for a catalogue without a parent value, which places it at the top of the tree.
		return ((this.getParent() != null) ? this.getParent().getObjectId() : null);
	}
	@Transient
	public long getPosition() {
		// Ordering position among siblings; it is 0 when no index is set, so unindexed catalogues
		// share position 0 and their keys differ only by name.
		return ((this.positionIndex != null) ? this.positionIndex.getValue() : 0);
	}
	
	@Transient
	private HierarchyObjectSortKey sortKey = null;
	@Transient
	public IHierarchyObjectSortKey getSortedObject() {
		if (this.sortKey == null) {
			// Built from getPosition and the name text, or an empty string without a name; e.g.
			// index 3 named "Plans" gives (3, "Plans"). Later changes to the index or the name do
			// not update the cached key.
			this.sortKey = new HierarchyObjectSortKey(getPosition(), getName() != null ? getName().getText() : "");
		}
		
		return this.sortKey;
	}
}
