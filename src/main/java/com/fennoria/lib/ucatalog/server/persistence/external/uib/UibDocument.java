/*
 * Maps a UIB_DOCUMENT row onto a UcObject with four typed values: name, designation, a file-exists
 * flag and a reference held as an object id. JPA moves raw column content through the plain column
 * getters and setters. The setters record each value under its value type name, and
 * fillRelationalColumnValues later copies those values into the typed fields that the rest of the
 * class reads. After each load, postLoad selects the "all" data container type. A lazily created
 * helper object supplies the file value, and the hierarchy methods give the referenced object's id
 * as parent and a cached sort key built from the name.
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
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Each entry names a data container type and, after the equals sign, the comma-separated value
 * type names it carries. "all" has the four document values, "grid" leaves out the file-exists
 * flag, "presentation" keeps only the name, and the others carry none.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions= {
		"all="+ 
		UibDocument.VALUETYPE_NAME_DOCUMENT_NAME + "," +
		UibDocument.VALUETYPE_NAME_DOCUMENT_DESIGNATION + "," +
		UibDocument.VALUETYPE_NAME_DOCUMENT_FILEEXISTS + "," +
		UibDocument.VALUETYPE_NAME_DOCUMENT_DOCUMENTCATALOGUE,
		"presentation=" +
		UibDocument.VALUETYPE_NAME_DOCUMENT_NAME,
		"tree=",
		"detail=",
		"grid=" + 
		UibDocument.VALUETYPE_NAME_DOCUMENT_NAME + "," +
		UibDocument.VALUETYPE_NAME_DOCUMENT_DESIGNATION + "," +
		UibDocument.VALUETYPE_NAME_DOCUMENT_DOCUMENTCATALOGUE, 
		"export=",
		"criteria=",
		"report="
	}
)
@Entity
@Table(name="UIB_DOCUMENT")
@PrimaryKeyJoinColumn(name="OBJECTID", referencedColumnName="OBJECTID")
public class UibDocument extends UcObject implements IHierarchyObject, IUcRelationalObject {
	
	public static final String CLASS_NAME = "Class_Document";

	private static final String CLASS_RELATIONAL_TABLE_NAME_DOCUMENT						= "UIB_DOCUMENT";
	
	// SQL column names, shared by the @Column getters and returned by getSqlColumnName for the
	// matching value type name.
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_NAME					= "NAME";	
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_DESIGNATION			= "DESIGNATION";
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_FILEEXISTS			= "FILEEXISTS";
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_DOCUMENTCATALOGUE	= "DOCUMENTCATALOGUE";
	
	private static final String CLASS_RELATIONAL_EJB_NAME_DOCUMENT							= "UibDocument";
	
	// Bean property names of the column getters below (getNameValue gives nameValue and so on),
	// returned by getEjbColumnName.
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_NAME				= "nameValue";	
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_DESIGNATION		= "designationValue";
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_FILEEXISTS		= "fileExistsValue";
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_DOCUMENTCATALOGUE	= "documentCatalogueValue";
	
	// Value type names key the relational column values and appear in the data container
	// definitions above; they are the only inputs the two column-name lookups recognise.
	public static final String VALUETYPE_NAME_DOCUMENT_NAME 					= "Type_Document_Name";
	public static final String VALUETYPE_NAME_DOCUMENT_DESIGNATION  			= "Type_Document_Designation";
	public static final String VALUETYPE_NAME_DOCUMENT_FILEEXISTS  				= "Type_Document_FileExists";
	public static final String VALUETYPE_NAME_DOCUMENT_DOCUMENTCATALOGUE  		= "Type_Document_DocumentCatalogue";
	
	// Typed values, assigned only in fillRelationalColumnValues; each stays null until then, which
	// the column getters treat as no value.
	private UcValueText	  							name;
	private UcValueText	  							designation;
	private UcValueBoolean							fileExists;
	private UcValueObject							documentCatalogue;

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_NAME)
	public String getNameValue() {
		// Returns null, not an empty string, while the name value has not been filled.
		return ((name!=null) ? name.getText() : null);
	}
	// JPA passes the raw column content here on load; it is only recorded under its value type
	// name, and the name field keeps its old content until fillRelationalColumnValues runs.
	protected void setNameValue(String name) {
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_NAME, name);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_DESIGNATION)
	public String getDesignationValue() {
		return ((designation!=null) ? designation.getText() : null);
	}
	protected void setDesignationValue(String designation) {
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_DESIGNATION, designation);
	}
	
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_FILEEXISTS)
	public boolean getFileExistsValue() {
		// A missing flag reads as false because the column is a primitive boolean.
		return ((fileExists!=null) ? fileExists.getValue() : false);
	}
	protected void setFileExistsValue(boolean fileExists) {
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_FILEEXISTS, fileExists);
	}
	
	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_DOCUMENTCATALOGUE)
	public String getDocumentCatalogueValue() {
		// Only the referenced object's id goes into the column, or null when no reference is set.
		return ((documentCatalogue!=null) ? documentCatalogue.getObjectId() : null);
	}
	protected void setDocumentCatalogueValue(String documentCatalogueId) { 
		this.addRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_DOCUMENTCATALOGUE, documentCatalogueId); 
	}
	
	@Transient
	public UcValueText getName() {
		return name;
	}
	
	@Transient
	public UcValueText getDesignation() {
		return designation;
	}
	
	@Transient
	public UcValueBoolean getFileExists() {
		return fileExists;
	}
	
	@Transient
	public UcValueObject getDocumentCatalogue() {
		return documentCatalogue;
	}
	
	@Transient
	public UcValueFile getFile() {
		// Delegates to the helper fields, so the first call creates them bound to this document.
		return getHelperFields().getFile();
	}

	@Override
    @PrePersist
    public void prePersist() {
        super.prePersist();
    }
	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		super.postLoad();

		// Runs after super.postLoad and selects the "all" definition, so a loaded document carries
		// all four values.
		this.setDataContainerType("all");
	}

	@Override
	public void fillRelationalColumnValues() {
		try {
			// Runs the superclass step first, then copies each value by its value type name into
			// the typed field.
			super.fillRelationalColumnValues();
	
			this.name = (UcValueText) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_NAME);
			this.designation = (UcValueText) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_DESIGNATION);
			this.fileExists = (UcValueBoolean) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_FILEEXISTS);
			this.documentCatalogue = (UcValueObject) this.getRelationalColumnValue(VALUETYPE_NAME_DOCUMENT_DOCUMENTCATALOGUE);
		} catch(ClassCastException ccexc) {
			try {
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				// This method declares no checked exception, so a failure of that fallback is
				// rethrown unchecked.
				throw new RuntimeException(ucexc);
			}
		}
	}
	
	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {}

	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		// The typed fields are read again after the superclass refresh, so they match the
		// refreshed values.
		super.refreshRelationalColumnValues(entityManager);

		this.fillRelationalColumnValues();
	}
	
	@Override
	public boolean equals(Object object) {
		// Equal only when the other object is also a UibDocument and UcObject's equality holds; no
		// document field is compared here.
		if (object instanceof UibDocument) {
			if (!super.equals(object))
				return false;
			return true;
		} else
			return false;
	}

	// Name of the active data container definition; postLoad sets it to "all", and it is null on a
	// new instance until set.
	private String dataContainerType;
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getDataContainerType() {
		return this.dataContainerType;
	}
	
	@Override
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}

	@UcXmlTransientAnnotation
	@Transient
	public String getTableName() {
		return CLASS_RELATIONAL_TABLE_NAME_DOCUMENT;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName(String valueTypeName) {
		// valueTypeName must not be null, since equals is called on it; any unlisted name yields
		// null. Example: Type_Document_FileExists returns FILEEXISTS.
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_NAME))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_NAME;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_DESIGNATION))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_DESIGNATION;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_FILEEXISTS))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_FILEEXISTS;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_DOCUMENTCATALOGUE))
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENT_DOCUMENTCATALOGUE;
		return null;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_DOCUMENT;
	}

	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName(String valueTypeName) {
		// Same lookup as getSqlColumnName but yields bean property names, e.g.
		// Type_Document_DocumentCatalogue returns documentCatalogueValue.
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_NAME))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_NAME;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_DESIGNATION))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_DESIGNATION;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_FILEEXISTS))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_FILEEXISTS;
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENT_DOCUMENTCATALOGUE))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENT_DOCUMENTCATALOGUE;
		return null;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the helperFields reference as well, so it is replaced with a helper
		// clone bound to newDocument. A document without a helper leaves the copy to create its
		// own on first use.
		UibDocument newDocument = (UibDocument)super.clone();
		
		if (this.helperFields != null)
			newDocument.helperFields = (UibDocumentHelperFields<UibDocument>) this.helperFields.clone(newDocument);
		
		return newDocument;
	}
	
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		// Every call throws UCatalogException with ERROR_ILLEGAL_USAGE, and the setter below does
		// the same.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}
	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}
	
	private static final long serialVersionUID = 1L;
	
	// Package-private so clone can reassign it on the copy; null until getHelperFields or clone
	// creates it.
	UibDocumentHelperFields<UibDocument> helperFields;
	@UcXmlTransientAnnotation
	@Transient
	private UibDocumentHelperFields<UibDocument> getHelperFields() {
		if (this.helperFields == null)
			this.helperFields = new UibDocumentHelperFields<UibDocument>(this);
		
		return this.helperFields;
	}
	
	
	// Depth in the hierarchy, kept only in memory and set from outside through setLevel.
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
		// The parent in the hierarchy is the object referenced by documentCatalogue, so
		// documentCatalogue must be filled before this is called.
		return this.getDocumentCatalogue().getObjectId();
	}
	@Transient
	public long getPosition() {
		// Documents have no position index, so every document reports 0 and the sort key differs
		// only by name among them.
		return 0;
	}
	
	@Transient
	private HierarchyObjectSortKey sortKey = null;
	@Transient
	public IHierarchyObjectSortKey getSortedObject() {
		if (this.sortKey == null) {
			// Position 0 plus the name text, or an empty string without a name; a rename after the
			// first call is not reflected because the key is kept.
			this.sortKey = new HierarchyObjectSortKey(getPosition(), getName() != null ? getName().getText() : "");
		}
		
		return this.sortKey;
	}
}
