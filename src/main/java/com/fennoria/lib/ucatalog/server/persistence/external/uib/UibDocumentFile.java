/*
 * Maps a document-file record onto the UIB_DOCUMENTFILE table as a JPA entity joined to its
 * UcObject row by OBJECTID, and exposes the same data as typed catalog values: a document
 * reference, a file, a name and a description. On load, the protected setters pass raw column
 * strings to addRelationalColumnValue, and fillRelationalColumnValues later casts the stored
 * values into the typed fields. On save, the column getters read those fields back as strings. The
 * file is the one value kept by id in its own field and counted as grid-irrelevant, so
 * replaceRelationalColumnValue and refreshGridIrrelevantIds keep fileValueId in step with it.
 * getSqlColumnName and getEjbColumnName translate value-type names into table column names and
 * entity property names.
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
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Each data container definition lists the value types that container type carries: "all" has all
 * four, "presentation" only the name, "detail" and "grid" the name and description, and "tree",
 * "export", "criteria" and "report" none.
 */
@Entity
@Table(name = "UIB_DOCUMENTFILE")
@PrimaryKeyJoinColumn(name = "OBJECTID", referencedColumnName = "OBJECTID")
@UcDataContainerTypeAnnotation(
		dataContainerTypeDefinitions = {
				"all=" +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_DOCUMENT + "," +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_FILE + "," +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_NAME + "," +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION,
				"presentation=" +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_NAME,
				"tree=",
				"detail=" +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_NAME + "," +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION,
				"grid=" +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_NAME + "," +
				UibDocumentFile.VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION,
				"export=",
				"criteria=",
				"report=" }
		)
public class UibDocumentFile extends UcObject implements IObject, IUcRelationalObject {
	private static final long serialVersionUID = 1L;

	public static final String CLASS_NAME = "Class_DocumentFile";

	private static final String CLASS_RELATIONAL_TABLE_NAME_DOCUMENTFILE = "UIB_DOCUMENTFILE";
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_DOCUMENT = "DOCUMENTID";
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_FILE = "FILEVALUEFILEID";
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_NAME = "NAME";
	private static final String CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_DESCRIPTION = "DESCRIPTION";
	private static final String CLASS_RELATIONAL_EJB_NAME_DOCUMENTFILE = "UibDocumentFile";
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_DOCUMENT = "documentValue";
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_FILE = "fileValueId";
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_NAME = "nameValue";
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_DESCRIPTION = "descriptionValue";

	public static final String VALUETYPE_NAME_DOCUMENTFILE_DOCUMENT = "Type_DocumentFile_Document";
	public static final String VALUETYPE_NAME_DOCUMENTFILE_FILE = "Type_DocumentFile_File";
	public static final String VALUETYPE_NAME_DOCUMENTFILE_NAME = "Type_DocumentFile_Name";
	public static final String VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION = "Type_DocumentFile_Description";

	// A single shared static set holding only the file type name; getGridIrrelevantValueTypeNames
	// returns this same instance to every caller.
	private static Set<String> gridIrrelevantValueTypeNames = new HashSet<String>(1);

	static {
		gridIrrelevantValueTypeNames.add(VALUETYPE_NAME_DOCUMENTFILE_FILE);
	}

	// Backs the FILEVALUEFILEID column directly, unlike the other columns, which are derived from
	// their typed values, so it must be updated whenever file changes.
	private String fileValueId;

	private UcValueObject document;
	private UcValueFile file;
	private UcValueText name;
	private UcValueText description;

	// Not persisted, because its getter is transient; postLoad sets it to "all".
	private String dataContainerType;

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_DOCUMENT)
	public String getDocumentValue() {
		// Yields null when no document value has been filled, so the column is written as null.
		return document != null ? document.getObjectId() : null;
	}

	@SuppressWarnings("unused")
	protected void setDocumentValue(String document) {
		// The column string is not kept in a field; it is handed to addRelationalColumnValue under
		// the document value type, and document stays unchanged until fillRelationalColumnValues
		// casts it back.
		addRelationalColumnValue(VALUETYPE_NAME_DOCUMENTFILE_DOCUMENT, document);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_NAME)
	public String getNameValue() {
		return name != null ? name.getText() : null;
	}

	@SuppressWarnings("unused")
	protected void setNameValue(String name) {
		addRelationalColumnValue(VALUETYPE_NAME_DOCUMENTFILE_NAME, name);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_DESCRIPTION)
	public String getDescriptionValue() {
		return description != null ? description.getText() : null;
	}

	@SuppressWarnings("unused")
	protected void setDescriptionValue(String description) {
		addRelationalColumnValue(VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION, description);
	}

	@UcXmlTransientAnnotation
	@Column(name = CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_FILE)
	public String getFileValueId() {
		return fileValueId;
	}

	@SuppressWarnings("unused")
	protected void setFileValueId(String fileValueId) {
		// Stores the id directly instead of passing it to addRelationalColumnValue, so loading
		// this column does not rebuild the file field.
		this.fileValueId = fileValueId;
	}

	@Transient
	public UcValueObject getDocument() {
		return document;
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
	public UcValueFile getFile() {
		return file;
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

		// loaded objects carry all value types
		setDataContainerType("all");
	}

	@Override
	public void fillRelationalColumnValues() {
		try {
			super.fillRelationalColumnValues();
			// The casts assume each value type name maps to a value of the matching class; if a
			// cast fails, the fields after it keep their old values and the catch falls back to
			// BusinessDataHandler.postLoadUcObject.
			document = (UcValueObject) getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTFILE_DOCUMENT);
			file = (UcValueFile) getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTFILE_FILE);
			name = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTFILE_NAME);
			description = (UcValueText) getRelationalColumnValue(VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION);
		} catch (ClassCastException ccexc) {
			try {
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				// Wrapped as unchecked because this override declares no checked exceptions.
				throw new RuntimeException(ucexc);
			}
		}
	}

	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {
		// Only the file type is handled; replacing any other value type name has no effect here.
		if (relationalColumnValueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_FILE)) {
			file = (UcValueFile) newValue;
			// Keeps the FILEVALUEFILEID column and getGridIrrelevantIds in step with the new file;
			// a null value clears the id.
			setFileValueId(file != null ? file.getId() : null);
		}
	}

	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		super.refreshRelationalColumnValues(entityManager);
		// Runs after the superclass refresh so the typed fields pick up the refreshed relational
		// values.
		fillRelationalColumnValues();

	}

	@Override
	public void refreshGridIrrelevantIds() {
		// Requires file to be non-null, because getId is called on it without a check.
		setFileValueId(file.getId());
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantIds() {
		// A new set is built on each call; it is empty when no file id is set, and callers can
		// change it without touching the entity.
		Set<String> gridIrrelevantIds = new HashSet<String>();
		if (fileValueId != null) {
			gridIrrelevantIds.add(fileValueId);
		}
		return gridIrrelevantIds;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantValueTypeNames() {
		return gridIrrelevantValueTypeNames;
	}

	@Override
	public boolean equals(Object object) {
		// Once the type matches, equality rests entirely on UcObject.equals; no field of this
		// class is compared.
		if (object instanceof UibDocumentFile) {
			if (!super.equals(object)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getDataContainerType() {
		return dataContainerType;
	}

	@Override
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues() {
		// Only the file is reported as a referenced value; with no file, the list is empty.
		List<UcValue> relationalReferencedValues = new ArrayList<UcValue>();

		if (file != null) {
			relationalReferencedValues.add(file);
		}

		return relationalReferencedValues;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName() {
		return UibDocumentFile.CLASS_RELATIONAL_TABLE_NAME_DOCUMENTFILE;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName(String valueTypeName) {
		// For example, "Type_DocumentFile_File" maps to FILEVALUEFILEID; any unknown name returns
		// null.
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_DOCUMENT)) {
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_DOCUMENT;
		}
		else if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_FILE)) {
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_FILE;
		}
		else if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_NAME)) {
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_NAME;
		}
		else if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION)) {
			return CLASS_RELATIONAL_COLUMN_NAME_DOCUMENTFILE_DESCRIPTION;
		}
		else {
			return null;
		}
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_DOCUMENTFILE;
	}

	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName(String valueTypeName) {
		// Returns entity property names rather than column names, e.g. the file type maps to
		// "fileValueId", the property whose getter backs FILEVALUEFILEID.
		if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_DOCUMENT)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_DOCUMENT;
		}
		else if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_FILE)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_FILE;
		}
		else if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_NAME)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_NAME;
		}
		else if (valueTypeName.equals(VALUETYPE_NAME_DOCUMENTFILE_DESCRIPTION)) {
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_DOCUMENTFILE_DESCRIPTION;
		}
		else {
			return null;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Nothing beyond what super.clone does is handled for the fields of this class.
		UibDocumentFile documentFile = (UibDocumentFile) super.clone();
		return documentFile;
	}

	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		// Both original-object accessors always throw ERROR_ILLEGAL_USAGE for this entity type.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

}
