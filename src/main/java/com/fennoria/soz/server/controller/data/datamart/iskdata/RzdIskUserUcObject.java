/*
 * Represents a user catalogue entry whose fields live inside a value composition and are looked up
 * by value type name; it also acts as a hierarchy node placed under its org unit. Each
 * stored-field getter caches the composition value on its first call, and each setter is tied to
 * its value type name through UcValueAnnotation. Road id, role and full name come from a lazily
 * created RzdIskUserHelperFields bound to this object, and the full name feeds both the sort key
 * and the presentation string. clone rebuilds the cached references against the copy's own
 * composition and clones the helper when one exists.
 */
package com.fennoria.soz.server.controller.data.datamart.iskdata;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.server.persistence.HierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.IHierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Each entry maps a container type name to the comma-separated value type names it includes. These
 * names must match the VALUETYPE_NAME constants below; export and report list none.
 */
@UcDataContainerTypeAnnotation(
        dataContainerTypeDefinitions = {
                "all=LastName,FirstName,FatherName,Email,Phone,OrgunitId,Login,Password," +
                        "Password2",
                "detail=OrgunitId,LastName,FirstName,FatherName,UserPosition,Email,Phone,Login,Password," +
                        "Password2",
                "grid=LastName,FirstName,FatherName,Email,Phone",
                "tree=FirstName",
                "export=",
                "criteria=OrgunitId,LastName,FirstName,FatherName",
                "report="
        })
public class RzdIskUserUcObject extends UcObject implements IHierarchyObject {

    // These names serve both for lookup in the composition and in the setter annotations, so they
    // must stay in step with the container type definitions above.
    public static final String VALUETYPE_NAME_USER_FIRSTNAME = "FirstName";
    public static final String VALUETYPE_NAME_USER_LASTNAME = "LastName";
    public static final String VALUETYPE_NAME_USER_FATHERNAME = "FatherName";
    public static final String VALUETYPE_NAME_USER_USERPOSITION = "UserPosition";
    public static final String VALUETYPE_NAME_USER_EMAIL = "Email";
    public static final String VALUETYPE_NAME_USER_PHONE = "Phone";
    public static final String VALUETYPE_NAME_USER_ORGUNITID = "OrgunitId";
    public static final String VALUETYPE_NAME_USER_LOGIN = "Login";
    public static final String VALUETYPE_NAME_USER_PWD = "Password";
    public static final String VALUETYPE_NAME_USER_PWD2 = "Password2";

    private UcValueText firstName;
    private UcValueText lastName;
    private UcValueText fatherName;
    private UcValueText userPosition;
    
    private UcValueText email;
    private UcValueText phone;
    private UcValueObject orgunitId;
    
    private UcValueText login;
    private UcValueText password;
    private UcValueText password2;
    
    // Hierarchy depth and position are held only in these fields and are not read from the
    // composition.
    private int level;
    private int positionIndex;

    // Created on first use by getHelperFields and shared by the road id, role and full name
    // getters.
    private RzdIskUserHelperFields<RzdIskUserUcObject> helperFields;
    
    @UcXmlTransientAnnotation
    public UcValueText getFirstName() {
        // Once cached, the field is returned without another lookup; only the setter or clone
        // replaces it.
        if (firstName == null) {
            firstName = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_FIRSTNAME);
        }
        return firstName;
    }

    // The annotation links this setter to the FirstName value type. The setter only replaces the
    // cached reference and does not itself change the composition.
    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_FIRSTNAME)
    public void setFirstName(UcValueText firstName) {
        this.firstName = firstName;
    }

    @UcXmlTransientAnnotation
    public UcValueText getLastName() {
        if (lastName == null) {
            lastName = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_LASTNAME);
        }
        return lastName;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_LASTNAME)
    public void setLastName(UcValueText lastName) {
        this.lastName = lastName;
    }

    @UcXmlTransientAnnotation
    public UcValueText getFatherName() {
        if (fatherName == null) {
            fatherName = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_FATHERNAME);
        }
        return fatherName;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_FATHERNAME)
    public void setFatherName(UcValueText fatherName) {
        this.fatherName = fatherName;
    }

    @UcXmlTransientAnnotation
    public UcValueText getUserPosition() {
        if (userPosition == null) {
            userPosition = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_USERPOSITION);
        }
        return userPosition;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_USERPOSITION)
    public void setUserPosition(UcValueText userPosition) {
        this.userPosition = userPosition;
    }
    
    @UcXmlTransientAnnotation
    public UcValueText getEmail() {
        if (email == null) {
            email = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_EMAIL);
        }
        return email;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_EMAIL)
    public void setEmail(UcValueText email) {
        this.email = email;
    }

    @UcXmlTransientAnnotation
    public UcValueText getPhone() {
        if (phone == null) {
            phone = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_PHONE);
        }
        return phone;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_PHONE)
    public void setPhone(UcValueText phone) {
        this.phone = phone;
    }

    // The org unit is held as an object reference value, and its object id serves as this user's
    // parent in the hierarchy.
    @UcXmlTransientAnnotation
    public UcValueObject getOrgunitId() {
        if (orgunitId == null) {
            orgunitId = (UcValueObject) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_ORGUNITID);
        }
        return orgunitId;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_ORGUNITID)
    public void setOrgunitId(UcValueObject orgunitId) {
        this.orgunitId = orgunitId;
    }
    
    @UcXmlTransientAnnotation
    public UcValueText getLogin() {
        if (login == null) {
            login = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_LOGIN);
        }
        return login;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_LOGIN)
    public void setLogin(UcValueText login) {
        this.login = login;
    }

    @UcXmlTransientAnnotation
    public UcValueText getPassword() {
        if (password == null) {
            password = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_PWD);
        }
        return password;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_PWD)
    public void setPassword(UcValueText password) {
        this.password = password;
    }

    @UcXmlTransientAnnotation
    public UcValueText getPassword2() {
        if (password2 == null) {
            password2 = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(VALUETYPE_NAME_USER_PWD2);
        }
        return password2;
    }

    @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_USER_PWD2)
    public void setPassword2(UcValueText password2) {
        this.password2 = password2;
    }

    // Marked transient for both XML binding and JPA, so the derived helper values are neither
    // serialised nor persisted with the entity.
    @XmlTransient
    @Transient
    public UcValueInteger getRoadId() {
        return getHelperFields().getRoadId();
    }
    
    @XmlTransient
    @Transient
    public UcValueText getRole() {
        return getHelperFields().getRole();
    }
    
    // The first call creates the helper and builds the full-name value from the name parts as they
    // are at that moment.
    @XmlTransient
    @Transient
    public UcValueText getFio() {
        return getHelperFields().getFio();
    }

    // Copies the id from a source that implements IObject before fields are loaded; any other
    // source leaves the id unchanged.
    @Override
    protected void preLoadFromObject(Object object) {
        if (object instanceof IObject) {
            setId(((IObject) object).getId());
        }
    }

    // Returns false for every field name, and the post-load hook below does nothing, so field
    // loading gets no extra handling in this class.
    @Override
    protected boolean preLoadFieldFromObject(String fieldName, Object object) {
        return false;
    }

    @Override
    protected void postLoadFieldFromObject(String fieldName, Class returnTypeClass, Object returnValue) {
    }
    
    @Override
    @XmlTransient
    @Transient
    @UcXmlTransientAnnotation
    public String getParentId() {
        // The parent is the org unit's object id, which places users under org units in the tree.
        return getOrgunitId().getObjectId();
    }
    
    @XmlTransient
    @Transient
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
    
    // Widens the int index to the long that this getter returns.
    @XmlTransient
    @Transient
    public long getPosition() {
        return positionIndex;
    }

    public void setPosition(int positionIndex) {
        this.positionIndex = positionIndex;
    }
   
    // Built once and then kept, so later calls to setPosition or changes to the name parts leave
    // the cached key unchanged.
    @Transient
    private HierarchyObjectSortKey sortKey = null;

    @XmlTransient
    @Transient
    public IHierarchyObjectSortKey getSortedObject() {
        // The key combines position and full-name text, using "" when the full name is empty. For
        // example, position 3 with full name "A C" gives the pair (3, "A C"), and the same
        // position with no name parts gives (3, "").
        if (sortKey == null) {
            sortKey = new HierarchyObjectSortKey(getPosition(),
                    !getFio().isEmpty() ? getFio().getText() : "");
        }
         return sortKey;
    }

    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Each cached field of the copy is reset to the value found in the copy's own composition,
        // so it does not keep pointing at whatever the original had cached.
        RzdIskUserUcObject newUserUcObject = (RzdIskUserUcObject) super.clone();
        UcValueComposition valueComposition = (UcValueComposition) newUserUcObject.getValue();
        newUserUcObject.firstName = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_FIRSTNAME);
        newUserUcObject.lastName = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_LASTNAME);
        newUserUcObject.fatherName = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_FATHERNAME);
        newUserUcObject.userPosition = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_USERPOSITION);
        newUserUcObject.email = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_EMAIL);
        newUserUcObject.phone = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_PHONE);
        newUserUcObject.orgunitId = (UcValueObject) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_ORGUNITID);
        newUserUcObject.login = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_LOGIN);
        newUserUcObject.password = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_PWD);
        newUserUcObject.password2 = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_USER_PWD2);
        // If the original has no helper, the copy's helper stays null and is created on first use,
        // rebuilding the full name from the copy's name parts.
        if (helperFields != null) {
            newUserUcObject.helperFields = (RzdIskUserHelperFields<RzdIskUserUcObject>) helperFields.clone(newUserUcObject);
        }
        return newUserUcObject;
    }
    
    @Override
    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    public String getPresentationString() {
        // The first call creates the helper, so the presentation string is the last, first and
        // father names joined by single spaces.
        return getFio().getText();
    }
    
    @XmlTransient
    @UcXmlTransientAnnotation
    @Transient
    private RzdIskUserHelperFields<RzdIskUserUcObject> getHelperFields() {
        // Passes this object so that the helper's initFio reads the name parts from it.
        if (helperFields == null) {
            helperFields = new RzdIskUserHelperFields<RzdIskUserUcObject>(this);
        }
        return helperFields;
    }
    
}
