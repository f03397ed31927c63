/*
 * Holds one organisational unit as a hierarchy object: id, names, parent id, road id, flags, user
 * count and level, plus a lazily built sort key. getPosition always returns 0, so the sort key's
 * constructor turns that into 99999999 for every unit. Units therefore order by name unless a
 * prefix or suffix is set on the key. The parent orgunit id serves as the hierarchy parent id.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.soz;

import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.server.persistence.HierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IHierarchyObjectSortKey;

public class SozOrgunit implements IHierarchyObject {

    private static final long serialVersionUID = 1L;

    /**
     * Public type-name constants; nothing in this class reads them.
     */
    public static final String VT_ORGUNIT = "Type_Orgunit";
    public static final String VT_NAME = "Type_Orgunit_Name";
    public static final String VT_EXTENDEDNAME = "Type_Orgunit_ExtendedName";
    public static final String VT_PARENTORGUNITID = "Type_Orgunit_ParentOrgunitId";
    public static final String VT_ISROAD = "Type_Orgunit_IsRoad";
    public static final String VT_ISACCESSDENIED = "Type_Orgunit_IsAccessDenied";
    public static final String VT_USERAMOUNT = "Type_Orgunit_UserAmount";

    private String id;
	private String name;
	private String extendedName;
	private String parentOrgunitId;
	private int roadId;
	private boolean isRoad;
	private boolean accessDenied;
	private int userAmount;
	private int level;
	private HierarchyObjectSortKey sortKey = null;

	public SozOrgunit( ) {
	}
	
	public SozOrgunit( String id, String name, int parentOrgunitId, int roadId, int userAmount ) {
	    this.id = id;
	    this.name = name;
	    // A parent id of 0 means no parent and is stored as null; otherwise it becomes its decimal
	    // text, e.g. 42 gives "42".
	    this.parentOrgunitId = parentOrgunitId != 0 ? String.valueOf(parentOrgunitId) : null;
	    this.roadId = roadId;
	    // isRoad, accessDenied, extendedName and level are not set here and keep false, null and
	    // 0.
	    this.userAmount = userAmount;
	}

	public String getId() {
		return this.id;
	}
	public void setId( String id ) {
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}
	public void setName( String name ) {
		this.name = name;
	}
	
	public String getExtendedName() {
		return this.extendedName;
	}
	public void setExtendedName( String extendedName ) {
		this.extendedName = extendedName;
	}
	
	public String getParentOrgunitId() {
		return this.parentOrgunitId;
	}
	public void setParentOrgunitId( String parentOrgunitId ) {
		this.parentOrgunitId = parentOrgunitId;
	}
	
	public int getRoadId() {
		return this.roadId;
	}
	public void setRoadId( int roadId ) {
		this.roadId = roadId;
	}
	
	public boolean isRoad() {
		return this.isRoad;
	}
	public void setRoad( boolean isRoad ) {
		this.isRoad = isRoad;
	}
	
	public boolean isAccessDenied() {
		return this.accessDenied;
	}
	public void setAccessDenied( boolean accessDenied ) {
		this.accessDenied = accessDenied;
	}
	
	public int getUserAmount() {
		return this.userAmount;
	}
	public void setUserAmount( int userAmount ) {
		this.userAmount = userAmount;
	}
	
	public boolean equals( Object object ) {
		if( object instanceof SozOrgunit) {
			// super is Object's equals, so two units are equal only when they are the same
			// instance.
			if ( !super.equals(object) ) {
				return false;
			}
			return true;
		}
		
		return false;
	}
	
   /**
    * Data container type and class id are not kept: the getters return null and the setters
    * discard their argument.
    */
   public String getDataContainerType() {
      return null;
   }

   public void setDataContainerType(String dataContainerType) {
   }

   public String getClassId() {
      return null;
   }

   public void setClassId(String classId) {
   }

   public String getParentId() {
		return this.getParentOrgunitId();
	}
	
   public long getPosition() {
      return 0;
   }

   public int getLevel() {
      return this.level;
   }
   public void setLevel( int level ) {
      this.level = level;
   }
   
   public IHierarchyObjectSortKey getSortedObject() {
      // Built once and cached, so later changes to the name do not reach the key. A null name
      // becomes "", which the key's toString leaves out.
      if ( sortKey == null) {
         sortKey = new HierarchyObjectSortKey( getPosition(), getName()!=null?getName():"" );
      }              
      return sortKey;
   }

}
