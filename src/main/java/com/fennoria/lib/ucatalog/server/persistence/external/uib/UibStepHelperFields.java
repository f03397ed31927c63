/*
 * Keeps typed shortcuts to a step's extra attributes, each of which lives as a value inside the
 * composition returned by getValue(). Most getters cache their value in a field. On first use, the
 * matching init method reuses a stored value found by its value type name; failing that, it reuses
 * or creates a virtual value type in the composition, then appends an empty value built from it.
 * The static calculateDelayed walks a list of steps and sets the delayed flag on late steps and
 * their parents. clone rebinds every cached field to the values of the object being cloned into.
 * getResponsibleList() without arguments never initializes anything, so it stays null until
 * getResponsibleList(list), initResponsibleList(list) or clone has set the field.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * E is bound to UibStep, so these helpers always belong to a step object; calculateDelayed depends
 * on this when it casts list elements to UibStep.
 */
public class UibStepHelperFields<E extends UibStep> extends UcObjectHelperFields<E> {

    private static final long serialVersionUID = 1L;

    /*
     * Value types
     */
    // Внутренний тип, определяющий "просрочен шаг или нет"
    public static final String VALUETYPE_NAME_STEP_DELAYED = "Type_Step_Delayed";
    // Внутренний тип, определяющий наименование шага
    public static final String VALUETYPE_NAME_STEP_PREDEFINEDNAME = "Type_Step_PredefinedName";
    // Внутренний тип, определяющий ответственную роль шага
    public static final String VALUETYPE_NAME_STEP_RESPONSIBLEROLELIST = "Type_Step_ResponsibleRoleList";
    // Внутренний тип, определяющий проверку
    public static final String VALUETYPE_NAME_STEP_CONDITIONCHECKLIST = "Type_Step_ConditionCheckList";
    // Внутренний тип, определяющий ответственного за отработку
    public static final String VALUETYPE_NAME_STEP_RESPONSIBLELIST = "Type_Step_ResponsibleList";
    // Внутренний тип, определяющий дополнительное описание
    public static final String VALUETYPE_NAME_STEP_COMMENT = "Type_Step_Comment";
    // Внутренний тип, определяющий привилегированный доступ к шагу
    public static final String VALUETYPE_NAME_STEP_PRIVILEGEDACCESS = "Type_Step_PrivilegedAccess";
    // Внутренний тип, определяющий, может ли ответственный добавлять другой шаг
    public static final String VALUETYPE_NAME_STEP_CANADDANOTHERSTEP = "Type_Step_CanAddAnotherStep";
    
    /**
     * These captions are set on a UI extension only when an init method creates the value type
     * itself; a value type already in the composition keeps its own caption.
     */
    private static final String VALUETYPE_CAPTION_STEP_PREDEFINEDNAME = "Наименование";
    private static final String VALUETYPE_CAPTION_STEP_RESPONSIBLEROLELIST = "Отв. роль";
    private static final String VALUETYPE_CAPTION_STEP_CONDITIONCHECKLIST = "Проверка";
    private static final String VALUETYPE_CAPTION_STEP_RESPONSIBLELIST = "Ответственный за отработку";
    private static final String VALUETYPE_CAPTION_STEP_COMMENT = "Комментарий";
    private static final String VALUETYPE_CAPTION_STEP_RESPONSIBILITYDURATION = "Срок";
    
    // Элементы списка "Текущий день" FIELD_Type_Step_ResponsibilityDuration
    public static final int FIELD_Type_Step_ResponsibilityDuration_CurrentDay_Index = 0;
    // Элементы списка "В течение 2 дней" FIELD_Type_Step_ResponsibilityDuration
    public static final int FIELD_Type_Step_ResponsibilityDuration_CurrentTwoDays_Index = 1;
    // Элементы списка "В течение недели" FIELD_Type_Step_ResponsibilityDuration
    public static final int FIELD_Type_Step_ResponsibilityDuration_CurrentWeek_Index = 2;
    
    /*
     * Own helper fields
     */
    private UcValueBoolean delayed;
    /**
     * These fields, together with delayed above, cache the value objects held in the owning
     * composition; null means not yet resolved. Each one is filled either by its init method or by
     * clone.
     */
    private UcValueBoolean privilegedAccess;
    private UcValueBoolean canAddAnotherStep;
    private UcValueList predefinedName;
    private UcValueList responsibleRoleList;
    private UcValueList conditionCheckList;
    private UcValueList responsibleList;
    private UcValueText comment;
    
    public UibStepHelperFields() {
        super();
    }
    
    public UibStepHelperFields(UcObject ucObject) {
        super(ucObject);
    }

    /**
     * On the first call this may change the composition, adding a value type and a value; later
     * calls return the cached object without a lookup.
     */
    public UcValueBoolean getDelayed() {
        if (delayed == null) initDelayed();
        return delayed;
    }

    /**
     * The value is looked up first, so a stored flag is reused and calling this again never adds a
     * second value. The value type is looked up on its own because the composition may hold the
     * type without a value. A missing type is created as a virtual boolean type whose id and name
     * are both the type name. The new empty value is appended to the composition's values, so
     * later name lookups and this field refer to the same object.
     */
    public void initDelayed() {
        UcValueComposition stepValue = getValue();
        delayed = (UcValueBoolean) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_DELAYED);
        if (delayed == null) {
            UcValueType delayedValueType = stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_DELAYED);
            if (delayedValueType == null) {
                delayedValueType = new UcValueType();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_BOOLEAN);
                delayedValueType.setMetaType(metaType);
                delayedValueType.setId(VALUETYPE_NAME_STEP_DELAYED);
                delayedValueType.setName(VALUETYPE_NAME_STEP_DELAYED);
                delayedValueType.setVirtual(true);
                stepValue.getValueTypeComposition().getValueTypes().add(delayedValueType);
            }
            // The cast assumes createEmptyValue builds a UcValueBoolean for a boolean meta type;
            // any other result throws ClassCastException here.
            delayed = (UcValueBoolean) BusinessDataHandler.createEmptyValue(delayedValueType);
            stepValue.getValues().add(delayed);
        }
    }
    
    /**
     * Lazy accessor for the privileged-access flag; the first call may add a value type and value
     * to the composition.
     */
    public UcValueBoolean getPrivilegedAccess() {
        if (privilegedAccess == null) initPrivilegedAccess();
        return privilegedAccess;
    }

    /**
     * Same resolve-or-create sequence as initDelayed, using the privileged-access type name: reuse
     * the stored value, else reuse or create a virtual boolean type, then append an empty value.
     */
    public void initPrivilegedAccess() {
        UcValueComposition stepValue = getValue();
        privilegedAccess = (UcValueBoolean) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_PRIVILEGEDACCESS);
        if (privilegedAccess == null) {
            UcValueType privilegedAccessValueType = stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_PRIVILEGEDACCESS);
            if (privilegedAccessValueType == null) {
                privilegedAccessValueType = new UcValueType();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_BOOLEAN);
                privilegedAccessValueType.setMetaType(metaType);
                privilegedAccessValueType.setId(VALUETYPE_NAME_STEP_PRIVILEGEDACCESS);
                privilegedAccessValueType.setName(VALUETYPE_NAME_STEP_PRIVILEGEDACCESS);
                privilegedAccessValueType.setVirtual(true);
                stepValue.getValueTypeComposition().getValueTypes().add(privilegedAccessValueType);
            }
            privilegedAccess = (UcValueBoolean) BusinessDataHandler.createEmptyValue(privilegedAccessValueType);
            stepValue.getValues().add(privilegedAccess);
        }
    }
    
    /**
     * Lazy accessor for the can-add-another-step flag; the first call may change the composition.
     */
    public UcValueBoolean getCanAddAnotherStep() {
        if (canAddAnotherStep == null) initCanAddAnotherStep();
        return canAddAnotherStep;
    }

    /**
     * Same resolve-or-create sequence as initDelayed, keyed by the can-add-another-step type name.
     */
    public void initCanAddAnotherStep() {
        UcValueComposition stepValue = getValue();
        canAddAnotherStep = (UcValueBoolean) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_CANADDANOTHERSTEP);
        if (canAddAnotherStep == null) {
            UcValueType canAddAnotherStepValueType = stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_CANADDANOTHERSTEP);
            if (canAddAnotherStepValueType == null) {
                canAddAnotherStepValueType = new UcValueType();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_BOOLEAN);
                canAddAnotherStepValueType.setMetaType(metaType);
                canAddAnotherStepValueType.setId(VALUETYPE_NAME_STEP_CANADDANOTHERSTEP);
                canAddAnotherStepValueType.setName(VALUETYPE_NAME_STEP_CANADDANOTHERSTEP);
                canAddAnotherStepValueType.setVirtual(true);
                stepValue.getValueTypeComposition().getValueTypes().add(canAddAnotherStepValueType);
            }
            canAddAnotherStep = (UcValueBoolean) BusinessDataHandler.createEmptyValue(canAddAnotherStepValueType);
            stepValue.getValues().add(canAddAnotherStep);
        }
    }

    /**
     * Lazy accessor for the predefined step name list; the first call may add the list type and an
     * empty selection.
     */
    public UcValueList getPredefinedName() {
        if (predefinedName == null) initPredefinedName();
        return predefinedName;
    }

    /**
     * Resolves the predefined name list value, creating a virtual list type with four fixed items
     * only when the composition has none under this name.
     */
    public void initPredefinedName() {
        UcValueComposition stepValue = getValue();
        predefinedName = (UcValueList) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_PREDEFINEDNAME);
        if (predefinedName == null) {
            // A type stored under this name that is not a UcValueTypeList makes this cast throw
            // ClassCastException.
            UcValueTypeList predefinedNameValueType = (UcValueTypeList) stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_PREDEFINEDNAME);
            if (predefinedNameValueType == null) {
                predefinedNameValueType = new UcValueTypeList();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_LIST);
                predefinedNameValueType.setMetaType(metaType);
                predefinedNameValueType.setId(VALUETYPE_NAME_STEP_PREDEFINEDNAME);
                predefinedNameValueType.setName(VALUETYPE_NAME_STEP_PREDEFINEDNAME);
                predefinedNameValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_STEP_PREDEFINEDNAME);
                // Each item's key is the string form of its index, so the four items get keys "0"
                // to "3" and indices 0 to 3. An existing type keeps whatever items it already has,
                // because these lines run only for a newly created type.
                predefinedNameValueType.addListItem(new UcListItem(Integer.valueOf(0).toString(), Integer.valueOf(0), "выявление"));
                predefinedNameValueType.addListItem(new UcListItem(Integer.valueOf(1).toString(), Integer.valueOf(1), "сдерживание"));
                predefinedNameValueType.addListItem(new UcListItem(Integer.valueOf(2).toString(), Integer.valueOf(2), "исправление"));
                predefinedNameValueType.addListItem(new UcListItem(Integer.valueOf(3).toString(), Integer.valueOf(3), "восстановление"));
                predefinedNameValueType.setVirtual(true);
                stepValue.getValueTypeComposition().getValueTypes().add(predefinedNameValueType);
            }
            predefinedName = (UcValueList) BusinessDataHandler.createEmptyValue(predefinedNameValueType);
            stepValue.getValues().add(predefinedName);
        }
    }
    
    /**
     * Lazy accessor for the responsible role list; the first call may change the composition.
     */
    public UcValueList getResponsibleRoleList() {
        if (responsibleRoleList == null) initResponsibleRoleList();
        return responsibleRoleList;
    }

    /**
     * Builds a virtual list type with no predefined items. Because setUserValueAllowed(true) is
     * set, entries can be entered as user values. Item descriptions and files are switched off in
     * the UI extension.
     */
    public void initResponsibleRoleList() {
        UcValueComposition stepValue = getValue();
        responsibleRoleList = (UcValueList) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_RESPONSIBLEROLELIST);
        if (responsibleRoleList == null) {
            UcValueTypeList responsibleRoleListValueType = (UcValueTypeList) stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_RESPONSIBLEROLELIST);
            if (responsibleRoleListValueType == null) {
                responsibleRoleListValueType = new UcValueTypeList();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_LIST);
                responsibleRoleListValueType.setMetaType(metaType);
                responsibleRoleListValueType.setId(VALUETYPE_NAME_STEP_RESPONSIBLEROLELIST);
                responsibleRoleListValueType.setName(VALUETYPE_NAME_STEP_RESPONSIBLEROLELIST);
                responsibleRoleListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_STEP_RESPONSIBLEROLELIST);
                responsibleRoleListValueType.getUIExtension().setOwnListItemDescription(false);
                responsibleRoleListValueType.getUIExtension().setOwnListItemFile(false);
                responsibleRoleListValueType.setUserValueAllowed(true);
                responsibleRoleListValueType.setVirtual(true);
                stepValue.getValueTypeComposition().getValueTypes().add(responsibleRoleListValueType);
            }
            responsibleRoleList = (UcValueList) BusinessDataHandler.createEmptyValue(responsibleRoleListValueType);
            stepValue.getValues().add(responsibleRoleList);
        }
    }

    public UcValueList getConditionCheckList() {
        if (conditionCheckList == null) initConditionCheckList();
        return conditionCheckList;
    }

    /**
     * Same resolve-or-create sequence for the condition check list: the created virtual list type
     * gets only a caption, with no items and no user-value setting.
     */
    public void initConditionCheckList() {
        UcValueComposition stepValue = getValue();
        conditionCheckList = (UcValueList) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_CONDITIONCHECKLIST);
        if (conditionCheckList == null) {
            UcValueTypeList conditionCheckListValueType = (UcValueTypeList) stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_CONDITIONCHECKLIST);
            if (conditionCheckListValueType == null) {
                conditionCheckListValueType = new UcValueTypeList();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_LIST);
                conditionCheckListValueType.setMetaType(metaType);
                conditionCheckListValueType.setId(VALUETYPE_NAME_STEP_CONDITIONCHECKLIST);
                conditionCheckListValueType.setName(VALUETYPE_NAME_STEP_CONDITIONCHECKLIST);
                conditionCheckListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_STEP_CONDITIONCHECKLIST);
                conditionCheckListValueType.setVirtual(true);
                stepValue.getValueTypeComposition().getValueTypes().add(conditionCheckListValueType);
            }
            conditionCheckList = (UcValueList) BusinessDataHandler.createEmptyValue(conditionCheckListValueType);
            stepValue.getValues().add(conditionCheckList);
        }
    }
    
    public void init() {
    }

    /**
     * Map of the given objects, used to find each step's parent within the same list. Only steps
     * present in the list can be marked as parents.
     */
    public static void calculateDelayed(List<UcObject> list) {
        Map<String, UcObject> map = BusinessDataHandler.convertUcObjectCollection2Map(list);
        boolean stepDelayed;
        // Taken once, so every unfinished step is compared against the same instant.
        Date d = new Date();
        for (UcObject element : list) {
            UibStep stepObject = (UibStep) element;
            // Если шаг не является фазой и задан крайний срок, признак просрочки
            // выставляется самому шагу и его родителю
            stepObject.getDelayed();
            // Phases and steps without a deadline are skipped. A finished step compares its finish
            // time with the deadline: finishing at 11:00 against a 10:00 deadline gives true. An
            // unfinished step compares the current time instead: at 09:00 against a 10:00 deadline
            // it gives false.
            if (!stepObject.getIsphase().getValue() && !stepObject.getDatetimeDeadline().isEmpty()) {
                if (!stepObject.getDatetimeto().isEmpty())
                    stepDelayed = stepObject.getDatetimeto().getValue().after(stepObject.getDatetimeDeadline().getValue());
                else
                    stepDelayed = d.after(stepObject.getDatetimeDeadline().getValue());
                // Only true is ever written, so a flag set to true earlier is never cleared by
                // this method.
                if (stepDelayed) {
                    stepObject.getDelayed().setValue(stepDelayed);
                    // Only the direct parent is marked; a grandparent is marked only if the
                    // parent's own deadline check makes it delayed. A parent absent from the list
                    // gives null and is skipped.
                    UibStep parentStep = stepObject.getParent() == null ? null : (UibStep) map.get(stepObject.getParent().getObjectId());
                    if (parentStep != null)
                        parentStep.getDelayed().setValue(stepDelayed);
                }
            }
        }
    }

    /**
     * Returns only the cached field, with no lookup; building this value type needs the user list,
     * so call getResponsibleList(list) first or expect null.
     */
    public UcValueList getResponsibleList() {
        return responsibleList;
    }
    
    /**
     * Lazy accessor that needs the candidate users for the first call only; later calls ignore
     * list.
     */
    public UcValueList getResponsibleList(List<UcObject> list) {
        if (responsibleList == null) initResponsibleList(list);
        return responsibleList;
    }

    /**
     * Builds a mandatory virtual list type whose items come from the given objects: key is the
     * object's id, index is a running counter from 0, and label is its presentation string. For
     * two users the indices are 0 and 1; an empty list gives a type with no items. Items are
     * filled only when the type is created, so an existing type is not refreshed from a different
     * list.
     */
    public void initResponsibleList(List<UcObject> list) {
        UcValueComposition stepValue = getValue();
        responsibleList = (UcValueList) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_RESPONSIBLELIST);
        if (responsibleList == null) {
            UcValueTypeList responsibleListValueType = (UcValueTypeList) stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_RESPONSIBLELIST);
            if (responsibleListValueType == null) {
                responsibleListValueType = new UcValueTypeList();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_LIST);
                responsibleListValueType.setMetaType(metaType);
                responsibleListValueType.setId(VALUETYPE_NAME_STEP_RESPONSIBLELIST);
                responsibleListValueType.setName(VALUETYPE_NAME_STEP_RESPONSIBLELIST);
                responsibleListValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_STEP_RESPONSIBLELIST);
                responsibleListValueType.setMandatory(true);
                responsibleListValueType.setVirtual(true);
                int listItemIndex = 0;
                for (UcObject user : list) {
                    responsibleListValueType.addListItem(new UcListItem(user.getId(), listItemIndex++, user.getPresentationString()));
                }
                stepValue.getValueTypeComposition().getValueTypes().add(responsibleListValueType);
            }
            responsibleList = (UcValueList) BusinessDataHandler.createEmptyValue(responsibleListValueType);
            stepValue.getValues().add(responsibleList);
        }
    }
    
    /**
     * Lazy accessor for the comment text; the first call may add a text type and an empty value.
     */
    public UcValueText getComment() {
        if (comment == null) initComment();
        return comment;
    }

    /**
     * Same resolve-or-create sequence for the comment, with a virtual text type marked multiple
     * and given a caption.
     */
    public void initComment() {
        UcValueComposition stepValue = getValue();
        comment = (UcValueText) stepValue.getValueByValueTypeName(VALUETYPE_NAME_STEP_COMMENT);
        if (comment == null) {
            UcValueTypeText commentValueType = (UcValueTypeText) stepValue.getValueTypeComposition().getValueTypeByValueTypeName(VALUETYPE_NAME_STEP_COMMENT);
            if (commentValueType == null) {
                commentValueType = new UcValueTypeText();
                UcMetaType metaType = new UcMetaType();
                metaType.setId(Constants.METATYPE_TEXT);
                commentValueType.setMetaType(metaType);
                commentValueType.setId(VALUETYPE_NAME_STEP_COMMENT);
                commentValueType.setName(VALUETYPE_NAME_STEP_COMMENT);
                commentValueType.setIsMultiple(true);
                commentValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_STEP_COMMENT);
                commentValueType.setVirtual(true);
                stepValue.getValueTypeComposition().getValueTypes().add(commentValueType);
            }
            comment = (UcValueText) BusinessDataHandler.createEmptyValue(commentValueType);
            stepValue.getValues().add(comment);
        }
    }
    
    /**
     * After the base clone, each cached field is re-read by type name from ucObject's composition,
     * so the copy refers to the values held by ucObject rather than to whatever the base clone
     * carried over.
     */
    @Override
    public Object clone(UcObject ucObject) throws CloneNotSupportedException {
        UibStepHelperFields<UibStep> newStepHelperFields = (UibStepHelperFields<UibStep>) super.clone(ucObject);
        // Assumes ucObject's value is a composition; a name missing from it leaves the
        // corresponding field null, so the lazy getters create it later, except
        // getResponsibleList() without arguments.
        UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();
        newStepHelperFields.delayed = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_DELAYED);
        newStepHelperFields.privilegedAccess = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_PRIVILEGEDACCESS);
        newStepHelperFields.canAddAnotherStep = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_CANADDANOTHERSTEP);
        newStepHelperFields.predefinedName = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_PREDEFINEDNAME);
        newStepHelperFields.responsibleRoleList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_RESPONSIBLEROLELIST);
        newStepHelperFields.conditionCheckList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_CONDITIONCHECKLIST);
        newStepHelperFields.responsibleList = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_RESPONSIBLELIST);
        newStepHelperFields.comment = (UcValueText) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_STEP_COMMENT);
        return newStepHelperFields;
    }

}
