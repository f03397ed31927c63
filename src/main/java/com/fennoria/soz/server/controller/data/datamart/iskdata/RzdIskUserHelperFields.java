/*
 * Supplies three derived user values that are not among the user object's stored fields: a road id
 * integer, a multi-valued role text and a full-name text. Each getter checks its cached field and
 * calls the matching init method only while that field is null, so each value is created lazily
 * and appended to the composition returned by getValue(). The full-name value is filled in at
 * creation from the owning RzdIskUserUcObject's last, first and father names. clone rebinds the
 * three fields, by value type name, to the values held in another object's composition.
 */
package com.fennoria.soz.server.controller.data.datamart.iskdata;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

public class RzdIskUserHelperFields<E extends RzdIskUserUcObject> extends UcObjectHelperFields<E> {
    
    /**
     * These public names are what clone uses to find the derived values again in a composition, so
     * renaming one breaks those lookups.
     */
    public static final String VALUETYPE_NAME_USER_ROADID = "Type_User_RoadId";
    public static final String VALUETYPE_NAME_USER_ROLE = "Type_User_Role";
    public static final String VALUETYPE_NAME_USER_FIO = "Type_User_Fio";
    
    private static final String VALUETYPE_CAPTION_USER_ROLE = "Роль";
    private static final String VALUETYPE_CAPTION_USER_FIO = "ФИО";
      
    private UcValueInteger roadId;
    private UcValueText role;
    private UcValueText fio;
   
    public RzdIskUserHelperFields() {
        super();
    }
    
    public RzdIskUserHelperFields(UcObject object) {
        super(object);
    }

    public UcValueInteger getRoadId() {
        if (roadId == null) {
            initRoadId();
        }
        return roadId;
    }
    
    /**
     * Builds an integer value type by hand, with the integer meta type, the id "user_10001" and
     * the road id name, then creates an empty value from it. Every call appends a new value to the
     * composition, so getRoadId, which calls this only while the field is null, is how the value
     * gets added exactly once.
     */
    public void initRoadId() {
        UcValueTypeInteger roadIdValueType = new UcValueTypeInteger();
        UcMetaType metaType = new UcMetaType();
        metaType.setId(Constants.METATYPE_INTEGER);
        roadIdValueType.setMetaType(metaType);
        roadIdValueType.setId("user_" + (10000 + 1));
        roadIdValueType.setName(VALUETYPE_NAME_USER_ROADID);
        roadId = (UcValueInteger)BusinessDataHandler.createEmptyValue(roadIdValueType);
        
        UcValueComposition userValue = getValue();
        userValue.getValues().add(roadId);
    }

    public UcValueText getRole() {
        if (role == null) {
            initRole();
        }
        return role;
    }
    
    public void initRole() {
        UcValueTypeText roleValueType = new UcValueTypeText();
        UcMetaType metaType = new UcMetaType();
        metaType.setId(Constants.METATYPE_TEXT);
        roleValueType.setMetaType(metaType);
        // The id evaluates to "-10002"; each of the three derived types gets a distinct id.
        roleValueType.setId("-" + (10000 + 2));
        roleValueType.setName(VALUETYPE_NAME_USER_ROLE);
        roleValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USER_ROLE);
        // Marked as multiple, so the role value may hold several entries.
        roleValueType.setIsMultiple(true);
        role = (UcValueText) BusinessDataHandler.createEmptyValue(roleValueType);
        
        UcValueComposition userValue = getValue();
        userValue.getValues().add(role);
    }
    
    public UcValueText getFio() {
        if (fio == null) {
            initFio();
        }
        return fio;
    }
    
    public void initFio() {
        UcValueTypeText fioValueType = new UcValueTypeText();
        UcMetaType metaType = new UcMetaType();
        metaType.setId(Constants.METATYPE_TEXT);
        fioValueType.setMetaType(metaType);
        fioValueType.setId("-" + (10000 + 3));
        fioValueType.setName(VALUETYPE_NAME_USER_FIO);
        fioValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_USER_FIO);
        fioValueType.setIsMultiple(true);
        fio = (UcValueText) BusinessDataHandler.createEmptyValue(fioValueType);
        
        // Joins the last, first and father names in that order, skipping empty parts and adding a
        // single space only between parts that are present. For last "A", an empty first and
        // father "C", the text is "A C"; if all three are empty, the text is "".
        StringBuilder fioValue = new StringBuilder();
        // The owner is cast to RzdIskUserUcObject whatever E is, so the helper must be bound to an
        // object of that class.
        if (!((RzdIskUserUcObject) getUcObject()).getLastName().isEmpty()) {
            fioValue.append(((RzdIskUserUcObject) getUcObject()).getLastName().getText());
        }
        if (!((RzdIskUserUcObject) getUcObject()).getFirstName().isEmpty()) {
            if (fioValue.length() > 0) {
                fioValue.append(" ");
            }
            fioValue.append(((RzdIskUserUcObject) getUcObject()).getFirstName().getText());
        }
        if (!((RzdIskUserUcObject) getUcObject()).getFatherName().isEmpty()) {
            if (fioValue.length() > 0) {
                fioValue.append(" ");
            }
            fioValue.append(((RzdIskUserUcObject) getUcObject()).getFatherName().getText());
        }
        // The text is computed once, here. Later changes to the name parts do not update it, and
        // running initFio again appends a second full-name value.
        fio.setText(fioValue.toString());
        
        UcValueComposition userValue = getValue();
        userValue.getValues().add(fio);
    }
    
    /**
     * Only the full name is built eagerly; the road id and role stay lazy until their getters are
     * called.
     */
    public void init() throws UCatalogException
    {
        initFio();
    }
    
    @Override
    public Object clone(UcObject ucObject) throws CloneNotSupportedException {
        // After the base clone, the three fields are pointed at values found by type name in the
        // given object's composition, rather than at the values this instance cached.
        RzdIskUserHelperFields<RzdIskUserUcObject> newUserHelperFields = (RzdIskUserHelperFields<RzdIskUserUcObject>) super.clone(ucObject);
        UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();
        newUserHelperFields.roadId = (UcValueInteger) valueComposition.getValueByValueTypeName(RzdIskUserHelperFields.VALUETYPE_NAME_USER_ROADID);
        newUserHelperFields.role = (UcValueText) valueComposition.getValueByValueTypeName(RzdIskUserHelperFields.VALUETYPE_NAME_USER_ROLE);
        newUserHelperFields.fio = (UcValueText) valueComposition.getValueByValueTypeName(RzdIskUserHelperFields.VALUETYPE_NAME_USER_FIO);
        return newUserHelperFields;
    }

}
