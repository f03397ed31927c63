/*
 * Maps a target object held in the SOZ_TARGETOBJECT table, joined to its base row by OBJECTID, and
 * exposes its four business values, name, description, parent and roadId, in two forms: as flat
 * column properties and as typed UcValue fields. Column setters put raw values into the inherited
 * relational column store, and fillRelationalColumnValues later reads the typed values back out of
 * that store by value type name. After a load, postLoad selects the "all" data container type.
 * Hierarchy support comes from the parent id, a level set from outside and a cached sort key built
 * from the name. Computed number and percentage values are kept in a helper object that is created
 * on first use.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.soz;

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
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Each entry has the form container=value type names, with names separated by commas; grid,
 * export, criteria and report list none. The names must match the VALUETYPE_NAME constants below
 * exactly.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions={
		"all="			+ "Type_TargetObject_Name,Type_TargetObject_Description,Type_TargetObject_Parent,Type_TargetObject_RoadId",
		"tree="		+ "Type_TargetObject_Name,Type_TargetObject_RoadId,Type_TargetObject_Description",
		"detail="		+ "Type_TargetObject_Name,Type_TargetObject_Description,Type_TargetObject_Parent,Type_TargetObject_RoadId",
		"presentation="		+ "Type_TargetObject_Name",
		"grid=",
		"export=",
		"criteria=",
		"report="
})
@XmlRootElement(name="TargetObject")
@Entity
@Table(name="SOZ_TARGETOBJECT")
@PrimaryKeyJoinColumn(name="OBJECTID", referencedColumnName="OBJECTID")
public class SozTargetObject extends UcObject implements IHierarchyObject, IUcRelationalObject{
	private static final long serialVersionUID = 1L;


	//
	// Relational classification
	//

	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_TABLE_NAME_TARGETOBJECT ="SOZ_TARGETOBJECT";
	// These SQL column names are used both in the @Column annotations and as the results of
	// getSqlColumnName, so they must match the table schema.
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_NAME ="NAME";
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_DESCRIPTION ="DESCRIPTION";
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_PARENT ="PARENTID";
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_ROADID ="ROADID";
		

	// The EJB property names match the getters below (nameValue for getNameValue, and so on), and
	// getEjbColumnName maps value type names to them.
	private static final String CLASS_RELATIONAL_EJB_NAME_TARGETOBJECT ="SozTargetObject";
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_NAME ="nameValue";
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_DESCRIPTION ="descriptionValue";
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_PARENT ="parentValue";
	@SuppressWarnings("unused")
	private static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_ROADID ="roadIdValue";

	// The value type names are the keys shared by the container definitions, the relational column
	// store and both name-mapping methods.
	public static final String VALUETYPE_NAME_TARGETOBJECT_NAME = "Type_TargetObject_Name";
	public static final String VALUETYPE_NAME_TARGETOBJECT_DESCRIPTION = "Type_TargetObject_Description";
	public static final String VALUETYPE_NAME_TARGETOBJECT_PARENT = "Type_TargetObject_Parent";
	public static final String VALUETYPE_NAME_TARGETOBJECT_ROADID = "Type_TargetObject_RoadId";



	// Only roadId is listed as a relationally referenced value type; the capacity of 1 fits that
	// single entry.
	private static final List<String> relationalReferencedValueTypeNames = new ArrayList<String>(1);

	static {
		relationalReferencedValueTypeNames.add(VALUETYPE_NAME_TARGETOBJECT_ROADID);
	}
	
	
	//
	// JPA Relational fields
	//


	@Transient
	@XmlTransient
	@UcXmlTransientAnnotation
	@Override
	public List<String> getRelationalReferencedValueTypeNames() {
		// Returns the static list itself, so every instance shares the same list object.
		return relationalReferencedValueTypeNames;
	}

	@Transient
	@XmlTransient
	@UcXmlTransientAnnotation
	@Override
	public String getTableName() {
		return CLASS_RELATIONAL_TABLE_NAME_TARGETOBJECT;
	}
	
	@Transient
	@UcXmlTransientAnnotation
	@Override
	public String getSqlColumnName(String valueTypeName) {
			// equals is called on the argument, so a null name throws NullPointerException, and an
			// unknown name gives null. For example, "Type_TargetObject_RoadId" gives "ROADID".
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_NAME))
			return SozTargetObject.CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_NAME;
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_DESCRIPTION))
			return SozTargetObject.CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_DESCRIPTION;
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_PARENT))
			return SozTargetObject.CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_PARENT;
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_ROADID))
			return SozTargetObject.CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_ROADID;
		return null;
	}
	
	@Transient
	@XmlTransient
	@UcXmlTransientAnnotation
	@Override
	public String getEjbName() {
		return CLASS_RELATIONAL_EJB_NAME_TARGETOBJECT;
	}
	
	@Transient
	@UcXmlTransientAnnotation
	@Override
	public String getEjbColumnName(String valueTypeName) {
			// Follows the same rules as getSqlColumnName; for example, "Type_TargetObject_Parent"
			// gives "parentValue".
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_NAME))
			return SozTargetObject.CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_NAME;
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_DESCRIPTION))
			return SozTargetObject.CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_DESCRIPTION;
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_PARENT))
			return SozTargetObject.CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_PARENT;
			if (valueTypeName.equals(VALUETYPE_NAME_TARGETOBJECT_ROADID))
			return SozTargetObject.CLASS_RELATIONAL_EJB_COLUMN_NAME_TARGETOBJECT_ROADID;
		return null;
	}
	
	// These fields are filled from the relational column store by fillRelationalColumnValues and
	// stay null until then.
	private UcValueText name;
	private UcValueText description;
	private UcValueObject parent;
	private UcValueList roadId;
	
	/**
	 * Используется для временного хранения результатов вычислений дополнительных полей
	 */
	SozTargetObjectHelperFields<SozTargetObject> helperFields;

	// JPA and JAXB both need a public no-argument constructor to create instances.
	public SozTargetObject() {
	}
										
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_NAME)			
	public String getNameValue() {
		return name != null ? name.getText() : null;
	}
	protected void setNameValue(String value) {
		// The setter does not assign the name field; the typed field only changes on the next
		// fillRelationalColumnValues.
		addRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_NAME, value);
	}
						
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_DESCRIPTION)			
	public String getDescriptionValue() {
		return description != null ? description.getText() : null;
	}
	protected void setDescriptionValue(String value) {
		addRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_DESCRIPTION, value);
	}
						
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_PARENT)			
	public String getParentValue() {
		// The parent column holds the object id of the referenced object, not the object itself.
		return parent != null ? parent.getObjectId() : null;
	}
	protected void setParentValue(String value) {
		addRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_PARENT, value);
	}
						
	@XmlElement
	@UcXmlTransientAnnotation
	@Column(name=CLASS_RELATIONAL_COLUMN_NAME_TARGETOBJECT_ROADID)			
	public int getRoadIdValue() {
		// The roadId column stores the index of the first list item and falls back to -1 when the
		// list or its items are missing or empty. For example, if the first item has index 3, the
		// column value is 3. "First" follows the iteration order of the item collection.
		if (roadId==null || roadId.getListItems()==null || roadId.getListItems().isEmpty())
			return -1;
		UcListItem uci = (UcListItem)roadId.getListItems().toArray()[0];
		return uci.getIndex();
	}
	protected void setRoadIdValue(int value) {
		addRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_ROADID, value);
	}
												
											


	// Level is neither persisted nor derived here; it only holds what setLevel stored.
	@XmlTransient
	@Transient 
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	@XmlTransient
	@Transient
	@UcXmlTransientAnnotation
	public String getParentId() {
		// Like getParentValue, a missing parent gives null.
		return this.getParent() != null ? this.getParent().getObjectId() : null;
	}
	
	// Position is always 0, so sort keys differ only in their name part.
	@XmlTransient
	@Transient
	public long getPosition() {
		return 0;
	}

	@Transient
	private HierarchyObjectSortKey sortKey = null;
	// This names the active container definition from the class annotation; postLoad sets it to
	// "all".
	private String dataContainerType;
	private int level;
	@XmlTransient
	@Transient
	public IHierarchyObjectSortKey getSortedObject() {
		// The key is built once and cached, so later name changes do not update it. Spaces become
		// '#' and "!!!!!" is appended: "North Gate" gives "North#Gate!!!!!", and an empty name
		// gives "!!!!!".
		if (sortKey == null)
			sortKey = new HierarchyObjectSortKey(getPosition(), 
					(!getName().isEmpty() ? getName().getText().replaceAll(" ", "#") : "")
					+ "!!!!!");
		return sortKey;
	}
	
	@XmlTransient
	@Transient
	public UcValueText getName() {
		return name;
	}
	@XmlTransient
	@Transient
	public UcValueText getDescription() {
		return description;
	}
	@XmlTransient
	@Transient
	public UcValueObject getParent() {
		return parent;
	}
	@XmlTransient
	@Transient
	public UcValueList getRoadId() {
		return roadId;
	}
	
	@XmlTransient
	@Transient
	public UcValueText getNumber() {
	 	// The helper fields are created on first access, and they add the value to this object's
	 	// value composition.
	 	return getHelperFields().getNumber();
	}

	@XmlTransient
	@Transient
	public UcValueInteger getPercentage() {
	 	return getHelperFields().getPercentage();
	}

	@Override
	@PostLoad
	public void postLoad() throws UCatalogException {
		// The base post-load runs first, then the container type is set to "all", which covers all
		// four value types.
		super.postLoad();
		setDataContainerType("all");
	}
	

	
	@Override
	public void fillRelationalColumnValues(){
		// The base fill runs first so that the store holds values before the typed fields read
		// them. If a value has an unexpected type, the business data is reloaded instead. The
		// checked UCatalogException is wrapped because this method declares none. Fields assigned
		// before the failing cast keep their new values.
		try {
			super.fillRelationalColumnValues();
			name = (UcValueText)getRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_NAME);
			description = (UcValueText)getRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_DESCRIPTION);
			parent = (UcValueObject)getRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_PARENT);
			roadId = (UcValueList)getRelationalColumnValue(VALUETYPE_NAME_TARGETOBJECT_ROADID);
		} catch (ClassCastException ccexc) {
			// Values of unexpected types: reload the object's business data
			try {
				BusinessDataHandler.postLoadUcObject(this, null);
			} catch (UCatalogException ucexc) {
				throw new RuntimeException(ucexc);
			}
		}
	}

	@Override
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		// Re-reading the typed fields after the base refresh keeps them in line with the refreshed
		// store.
		super.refreshRelationalColumnValues(entityManager);
		fillRelationalColumnValues();
	}

	@Override
	public boolean equals(Object object) {
		// Equality depends only on the type and super.equals; the four values, level and helper
		// fields are not compared.
		if (object instanceof SozTargetObject) {
			if (!super.equals(object))
				return false;
			return true;
		}
		return false;
	}

	
	@Override
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public String getDataContainerType() {
		return dataContainerType;
	}

	
	@Override
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType=dataContainerType;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Helper fields are cloned only when this object has created them, and they are bound to
		// the copy so that their values resolve against the copy's composition.
		SozTargetObject sozTargetObject = (SozTargetObject) super.clone();

		if (helperFields != null) {
			sozTargetObject.helperFields = (SozTargetObjectHelperFields<SozTargetObject>) helperFields.clone(sozTargetObject);
		}
		return sozTargetObject;
	}
	

	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		// Both original-object accessors always throw ERROR_ILLEGAL_USAGE.
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	public void setOriginalObject(UcObject ucObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}

	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	private SozTargetObjectHelperFields<SozTargetObject> getHelperFields() {
	    // The helper is created lazily and bound to this object.
	    if (helperFields == null) {
			helperFields = new SozTargetObjectHelperFields<SozTargetObject>(this);
		}
		return helperFields;
	}
}
