/*
 * Serves a form that edits the value types of a catalog class. perform dispatches on the request
 * action. Reads are answered from two cached attributes on the UI object: the flat valueContainers
 * list and its id-keyed valueContainersMap. Saves become updated value types that are sent to the
 * server. refreshValueTypes rebuilds both caches by walking the class's value type tree through
 * fillValueContainer, and getListItems turns edited list text back into ordered items. The caches
 * must already be set before a get or save arrives, since both branches read them directly.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.ValueTypeSaveDescriptor;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDouble;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each action reads what it needs from the shared UI object, so handling one request depends on
 * what earlier refreshes stored there.
 */
class SopkaTypeForm_EventManager extends ASopkaTypeAnyWrapperEventManager {
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = Logger.getLogger(SopkaTypeUIEventManagerBuilder.class);

    /**
     * Every branch answers through one SOZResponse. A missing action is handled as get, and an
     * unknown action gets {status: 0}.
     */
    @Override
    public IResponse perform(IRequest request) {
        SOZRequest sozRequest = (SOZRequest) request;
        String action = sozRequest.getAction();
        if (action == null) action = "get";
        
        SOZResponse response = new SOZResponse();
        if ("continue".equals(action)) {
            // continue sends the whole stored dataObject to the server's sopkaType save and then
            // closes the tab named by clientTabId, in that order.
            UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
            getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaType", "save", true,
                    new Object[]{"dataObject", dataObject});
            getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
        }
        else if ("cancel".equals(action)) {
            getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
        }
        else if ("get".equals(action)) {
            // Without a recordId the form receives every cached row; with one, only the row mapped
            // to that id.
            String recordId = request.get("recordId");
            if (recordId == null) {
                List<UcValueContainer> valueContainers = (List<UcValueContainer>) getUIObject().getAttribute("valueContainers", List.class);
                response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.objects2JSON(valueContainers));
            }
            else {
                Map<String, UcValueContainer> valueContainersMap = (Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainersMap", Map.class);
                response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(valueContainersMap.get(recordId)));
            }
        }
        else if ("save".equals(action)) {
            Map<String, String> invalidFieldErrors = new HashMap<>();
            
            String newCaption = sozRequest.get("Type_Caption");
            // A cleared field can arrive as the literal text "null", so it is folded into a real
            // null before the empty check. The dictionary and list texts below use the same
            // folding.
            if (newCaption != null && "null".equals(newCaption)) newCaption = null;
            if (StringUtils.isEmpty(newCaption)) {
                invalidFieldErrors.put("Type_Caption", "Обязательное поле");
            }
            
            String recordId = request.get("recordId");
            Map<String, UcValueContainer> valueContainersMap = (Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainersMap", Map.class);
            // The recordId must be present in the cached map, because the row is used without a
            // check. getValueFromMap is given the row's values and the request, and the Type_*
            // values below are then read from the row rather than from the request.
            UcValueContainer valueContainer = valueContainersMap.get(recordId);
            BusinessDataHandler.getValueFromMap(valueContainer.getValues(), sozRequest, true, true, null);
            
            // The value type is fetched by the same id and edited in place. These setters run even
            // when validation fails later, in which case nothing is sent to the server.
            UcValueType valueType = getDataController().getValueType(recordId);
            valueType.getUIExtension().setCaption(newCaption);
            valueType.setMandatory(valueContainer.getValue("Type_Mandatory", UcValueBoolean.class).getValue());
            valueType.setReadOnly(valueContainer.getValue("Type_ReadOnly", UcValueBoolean.class).getValue());
            valueType.setDefaultValue(valueContainer.getValue("Type_DefaultValue", UcValueText.class).getText());
            int metaTypeId = valueType.getMetaType().getId();
            // The selected list index is used directly as a meta type id, matching the id that
            // fillValueContainer writes into the row.
            int newMetaTypeId = valueContainer.getValue("Type_Type", UcValueList.class).getSingleListItem().getIndex();
            boolean changeMetaType = false;
            // 21 and 61 are UI-only variants of 20 and 60, so they do not change the stored meta type
            if ((newMetaTypeId != metaTypeId) && (newMetaTypeId != metaTypeId+1)) {
                // A real change copies the type into the concrete class for the new id. A plain
                // list and a dictionary list share UcValueTypeList, and the two text variants
                // share UcValueTypeText. For example, choosing the id one above the stored one
                // skips this whole block, and only the flags below change.
                if (newMetaTypeId == Constants.METATYPE_INTEGER) valueType = valueType.copy(UcValueTypeInteger.class);
                else if (newMetaTypeId == Constants.METATYPE_DOUBLE) valueType = valueType.copy(UcValueTypeDouble.class);
                else if ((newMetaTypeId == Constants.METATYPE_TEXT) || (newMetaTypeId == SopkaTypeUIBuilder.SUB_METATYPE_MULTITEXT)) {
                    valueType = valueType.copy(UcValueTypeText.class);
                    if (newMetaTypeId == SopkaTypeUIBuilder.SUB_METATYPE_MULTITEXT) ((UcValueTypeText) valueType).setIsMultiple(true);
                }
                else if ((newMetaTypeId == Constants.METATYPE_LIST) || (newMetaTypeId == SopkaTypeUIBuilder.SUB_METATYPE_DICTIONARYLIST)) {
                    valueType = valueType.copy(UcValueTypeList.class);
                }
                try {
                    // Sub ids are stored as their base id, one lower, so a dictionary list is
                    // stored with the list meta type. Lookup failures are rethrown as
                    // SOZException, and other exceptions are wrapped as a database access error.
                    valueType.setMetaType(getDataController().getValueTypeManager().getMetaType(
                            ((newMetaTypeId == SopkaTypeUIBuilder.SUB_METATYPE_MULTITEXT) || (newMetaTypeId == SopkaTypeUIBuilder.SUB_METATYPE_DICTIONARYLIST)) ? newMetaTypeId - 1 : newMetaTypeId));
                    changeMetaType = true;
                }
                catch (Exception exc) {
                    if (exc instanceof SOZException) throw (SOZException) exc;
                    else throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, exc);
                }
            }
            // Size is read only for plain text and integer, as a maximum character count or a
            // digit count. The multi-line text variant keeps whatever limit the type already had.
            if ((newMetaTypeId == Constants.METATYPE_TEXT) || (newMetaTypeId == Constants.METATYPE_INTEGER)) {
                int size = valueContainer.getValue("Type_Size", UcValueInteger.class).getValue();
                if (newMetaTypeId == Constants.METATYPE_TEXT) {
                    ((UcValueTypeText) valueType).setMaxCharsAmount(size);
                }
                else if (newMetaTypeId == Constants.METATYPE_INTEGER) {
                    ((UcValueTypeInteger) valueType).setDigitAmount(size);
                }
            }
            // The multiple flag is set from the chosen variant on every save, so switching between
            // the two text variants without a copy still toggles it.
            if (newMetaTypeId == SopkaTypeUIBuilder.SUB_METATYPE_MULTITEXT) {
                UcValueTypeText valueTypeText = (UcValueTypeText) valueType;
                valueTypeText.setIsMultiple(true);
            }
            else if (newMetaTypeId == Constants.METATYPE_TEXT) {
                UcValueTypeText valueTypeText = (UcValueTypeText) valueType;
                valueTypeText.setIsMultiple(false);
            }
            else if (newMetaTypeId == SopkaTypeUIBuilder.SUB_METATYPE_DICTIONARYLIST) {
                UcValueTypeList valueTypeList = (UcValueTypeList) valueType;
                // Emptiness is checked on the row's dictionary text, while the stored external
                // list name is taken straight from the request parameter.
                String dictionaryTxt = valueContainer.getValue("Type_Dictionary", UcValueText.class).getText();
                if (dictionaryTxt != null && "null".equals(dictionaryTxt)) dictionaryTxt = null;
                if (!StringUtils.isEmpty(dictionaryTxt) && !StringUtils.isEmpty(dictionaryTxt.trim())) {
                    valueTypeList.setExternalList(sozRequest.get("Type_Dictionary"));
                }
                else invalidFieldErrors.put("Type_Dictionary", "Обязательное поле");
            }
            else if (newMetaTypeId == Constants.METATYPE_LIST) {
                 UcValueTypeList valueTypeList = (UcValueTypeList) valueType;
                 String listItemsStr = valueContainer.getValue("Type_ListItems", UcValueText.class).getText();
                 if (listItemsStr != null && "null".equals(listItemsStr)) listItemsStr = null;
                 if (!StringUtils.isEmpty(listItemsStr) && !StringUtils.isEmpty(listItemsStr.trim())) {
                     // Clearing the external list makes fillValueContainer show the type as a
                     // plain list again. Its items are replaced by the parsed text, and
                     // LinkedHashSet keeps their order.
                     valueTypeList.setExternalList(null);
                     List<UcListItem> listItems = getListItems(valueTypeList, listItemsStr);
                     valueTypeList.setListItems(new LinkedHashSet<>(listItems));
                 }
                 else invalidFieldErrors.put("Type_ListItems", "Обязательное поле");
            }
            // Only a fully valid form is saved, with changeMetaType passed as the last descriptor
            // flag. The caches are rebuilt after a meta type change because the row's shown type
            // changed.
            if (invalidFieldErrors.isEmpty()) {
                getDataControllerProxy().invokeServerMethod(sozRequest, "ValueType", "save", true,
                        new Object[]{"valueType", valueType, "saveDescriptor", new ValueTypeSaveDescriptor(true, false, changeMetaType)});
                if (changeMetaType) refreshValueTypes();
                response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(valueContainer));
            }
            // Errors go back as a map from field name to message under response.errors, instead of
            // the row.
            if (!invalidFieldErrors.isEmpty()) {
                response.addResult("SIMPLEASYNCHRESULT",
                    "{response : {errors: " + com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(invalidFieldErrors) + "}}");
            }
        }
        else {
            response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
        }
        return response;
    }
    
    /**
     * Splits the text on newlines and trims each name, so stray carriage returns are removed.
     * Survivors are assigned to existing items by position, which renames those items rather than
     * replacing them. For "a\nb\n\na\nc", the names shrink to a, b, c with indexes 0 to 2. With
     * five old items, the first three are reused and the other two are dropped.
     */
    private List<UcListItem> getListItems(UcValueTypeList valueTypeList, String listItemsStr) {
        List<String> listItemNames = Stream.of(listItemsStr.split("\n")).map(String::trim).collect(Collectors.toList());
        List<UcListItem> listItems;
        if ((valueTypeList.getListItems() != null) && !valueTypeList.getListItems().isEmpty()) {
            listItems = new ArrayList<UcListItem>(valueTypeList.getListItems());
        }
        else listItems = new ArrayList<UcListItem>();
        int index = 0;
        while (listItemNames.size() > index) {
            String listItemStr = listItemNames.get(index);
            // indexOf finds the first occurrence, so a result below index means the name was
            // accepted earlier and this copy is a duplicate. After a removal, index stays put so
            // the name that shifted into this slot is checked next.
            if (!StringUtils.isEmpty(listItemStr) && (listItemNames.indexOf(listItemStr) >= index)) {
                UcListItem listItem = null;
                if (listItems.size() > index) listItem = listItems.get(index);
                else {
                    listItem = new UcListItem();
                    listItems.add(listItem);
                }
                listItem.setIndex(index);
                listItem.setName(listItemStr);
                index++;
            }
            else listItemNames.remove(index);
        }
        // index now equals the number of accepted names, so this trims old items beyond them.
        // subList is a view of the list, which the caller copies into a new set.
        listItems = listItems.subList(0, index);
        return listItems;
    }
    
    /**
     * Rebuilds the rows from the class named by the CLASS_NAME attribute in the SOPKA domain. Both
     * attributes are replaced together so get and save see the same rows. If two rows share an id,
     * the map keeps the first.
     */
    public void refreshValueTypes() {
        UcClass sopkaClass = getDataController().getUcClass(com.fennoria.soz.common.constants.Constants.SOPKA_DOMAINID, getUIObject().getAttribute("CLASS_NAME", String.class));
        UcValueTypeContainer valueTypeContainer = getUIObject().getAttribute("valueTypeContainer", UcValueTypeContainer.class);
        UcValueType sopkaObjectValueType = sopkaClass.getValueType();
        List<UcValueContainer> valueContainers = new ArrayList<UcValueContainer>();
        fillValueContainer(sopkaObjectValueType, null, valueTypeContainer, valueContainers);
        Map<String, UcValueContainer> valueContainersMap = valueContainers.stream().collect(Collectors.toMap(UcValueContainer::getId,
                Function.identity(), (oldValue, newValue) -> oldValue));
        getUIObject().setAttribute("valueContainers", valueContainers);
        getUIObject().setAttribute("valueContainersMap", valueContainersMap);
    }
    
    /**
     * Appends one row per value type in depth-first order, each parent before its children.
     * parentId links a row to its enclosing composition or array. Null types and types with a
     * non-empty newValueTypeId are skipped together with their whole subtree.
     */
    private void fillValueContainer(UcValueType valueType, String parentId, UcValueTypeContainer valueTypeContainer, List<UcValueContainer> valueContainers) {
        if ((valueType == null) || (!StringUtils.isEmpty(valueType.getNewValueTypeId()))) return;
        int mTypeId = valueType.getMetaType().getId();
        if (mTypeId == Constants.METATYPE_COMPOSITION) {
            // The root composition, having no parent, gets no row, so its id appears only as the
            // parent of top-level rows. Nested compositions get a row with size 0 and both
            // trailing flags "true".
            if (parentId != null) {
                valueContainers.add(new UcValueContainer(
                    valueType.getId(), valueTypeContainer, new Object[] {
                        valueType.getUIExtension().getCaption(), mTypeId,
                        valueType.getMandatory(), valueType.getReadOnly(), valueType.getDefaultValue(), 0, null, null,
                        parentId, "true", "true"
                }));
            }
            for (UcValueType childValueType : ((UcValueTypeComposition) valueType).getValueTypes()) {
                fillValueContainer(childValueType, valueType.getId(), valueTypeContainer, valueContainers);
            }
        }
        else {
            int size = 0;
            String listItems = null, dictionary = null;
            // Ids are mapped to what the form shows, the reverse of save: a multiple text becomes
            // the multi-line sub id, and a list with an external list becomes the dictionary sub
            // id.
            if (mTypeId == Constants.METATYPE_TEXT) {
                UcValueTypeText valueTypeText = (UcValueTypeText) valueType;
                size = valueTypeText.getMaxCharsAmount();
                if (valueTypeText.getIsMultiple()) mTypeId = SopkaTypeUIBuilder.SUB_METATYPE_MULTITEXT;
            }
            else if (mTypeId == Constants.METATYPE_INTEGER) {
                size = ((UcValueTypeInteger) valueType).getDigitAmount();
            }
            else if (mTypeId == Constants.METATYPE_LIST) {
                UcValueTypeList valueTypeList = (UcValueTypeList) valueType;
                if (StringUtils.isEmpty(valueTypeList.getExternalList())) {
                    // Item names are joined with newlines, the same format getListItems splits on
                    // save.
                    listItems = valueTypeList.getListItems().stream().map(UcListItem::getName).collect(Collectors.joining("\n"));
                }
                else {
                    mTypeId = SopkaTypeUIBuilder.SUB_METATYPE_DICTIONARYLIST;
                    dictionary = valueTypeList.getExternalList();
                }
            }
            // Values are passed by position, so their order must not change. Size stays 0, and the
            // list text and dictionary stay null for types not handled above. The two trailing
            // flags are "true" only for arrays.
            valueContainers.add(new UcValueContainer(
                valueType.getId(), valueTypeContainer, new Object[] {
                    valueType.getUIExtension().getCaption(), mTypeId,
                    valueType.getMandatory(), valueType.getReadOnly(), valueType.getDefaultValue(), size, listItems, dictionary,
                    parentId, mTypeId == Constants.METATYPE_ARRAY ? "true" : "false", mTypeId == Constants.METATYPE_ARRAY ? "true" : "false"
            }));
            // An array adds one child row for its item type, parented to the array.
            if (mTypeId == Constants.METATYPE_ARRAY) {
                fillValueContainer(((UcValueTypeArray) valueType).getItemValueType(), valueType.getId(), valueTypeContainer, valueContainers);
            }
        }
    }
}
