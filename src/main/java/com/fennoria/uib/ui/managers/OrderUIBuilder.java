/*
 * Builds the auto-registration settings screen for an order from request attributes: the order,
 * its steps, the order's own responsibility durations per influence level, and the active
 * durations that other griibs hold. It adds one cloned responsible-list value type per step and
 * level to the order's value-type composition. It then builds a main form and five tabs, one per
 * level in the order -1 (all levels), 3, 2, 1, 0. prepareInfluenceSettingsForm builds each tab,
 * fills a UcValueContainer from the matching durations and stores it in the shared
 * formValueContainers map under the tab's form name. The event manager is attached and asked to
 * update the form state only after all tabs exist.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.OrderController;
import com.fennoria.uib.server.controller.ResponsibilityDuration;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Order-specific UI builder; it keeps its own typed reference to the controller that it also hands
 * to the superclass.
 */
public class OrderUIBuilder
extends UIBuilder<OrderUIController>
{

    private OrderUIController uiController;

    /**
     * Null until the first getUIEventManagerBuilder call creates it.
     */
    private OrderUIEventManagerBuilder uiEventManagerBuilder;

    public OrderUIBuilder(OrderUIController uiController) {
        super(uiController);
        this.uiController = uiController;
    }

    public OrderUIController getUiController() {
        return uiController;
    }

    /**
     * Delegates to the UI controller, so it returns whatever data controller that controller
     * currently holds.
     */
    public OrderController getDataController()
    throws SOZException
    {
        return getUiController().getDataController();
    }

    /**
     * Creates the event manager builder on the first call and returns that same instance on every
     * later call.
     */
    public OrderUIEventManagerBuilder getUIEventManagerBuilder()
    throws SOZException
    {
        if (uiEventManagerBuilder == null) {
            uiEventManagerBuilder = new OrderUIEventManagerBuilder();
        }
        return uiEventManagerBuilder;
    }

    /**
     * Reads "order", "steps", "responsibilityDurations" and "otherActiveResponsibilityDurations"
     * from the request, and for each other griib id also "otherGriib_<id>" and
     * "otherGriibResponsibleListType_<id>". It changes the order's value-type composition by
     * adding the per-step list types, so later lookups by field name can find them. Returns a
     * response that wraps the finished form.
     */
    public SOZResponse loadAutoRegistrationForm(SOZRequest request)
    throws SOZException
    {
        UibOrder order = request.getAttribute("order", UibOrder.class);
        order.getSeparateAutoRegistration();
        order.getIncidentDateFrom();
        order.getIncidentDateTo();
        order.getIncidentRulesText().getValueTypeText().setIsMultiple(true);
        order.getResponsibleList().getValueType().getUIExtension().setCaption("ФИО ответственного исполнителя инцидента");
        order.getResponsibleDesignation().getValueType().getUIExtension().setCaption("ФИО ответственного за настройку");
        order.getAutoRegistrationState();
        // influence levels in tab order; -1 stands for all levels
        int[] influenceArray = new int[] { -1, 3, 2, 1, 0 };
        // Keyed by influence level (-1 for all levels); each inner map is keyed by the order id or
        // a step id, as prepareInfluenceSettingsForm reads it.
        Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations = request.getAttribute("responsibilityDurations", Map.class);
        // Keyed by other griib id, then by influence level, then by order or step id; an empty map
        // means no other griib holds an active duration.
        Map<String, Map<Integer, Map<String, ResponsibilityDuration>>> otherActiveResponsibilityDurations = request.getAttribute("otherActiveResponsibilityDurations", Map.class);
        boolean otherGriibsFound = !otherActiveResponsibilityDurations.isEmpty();
        Map<Integer, UibGriib> otherGriibsPerInfluence = null;
        if (otherGriibsFound) {
            otherGriibsPerInfluence = (new HashMap<Integer, UibGriib>());
            // Each level on which another griib has durations is mapped to that griib; if two
            // griibs share a level, the one iterated later overwrites the earlier one.
            for (Map.Entry<String, Map<Integer, Map<String, ResponsibilityDuration>>> otherActiveResponsibilityDurationsEntry: otherActiveResponsibilityDurations.entrySet()) {
                String otherGriibId = otherActiveResponsibilityDurationsEntry.getKey();
                UibGriib otherGriib = request.getAttribute((("otherGriib_")
                        + otherGriibId), UibGriib.class);
                for (Integer influence: otherActiveResponsibilityDurationsEntry.getValue().keySet()) {
                    otherGriibsPerInfluence.put(influence, otherGriib);
                }
            }
        } else {
            // An empty map instead of null, so the containsKey and get calls below need no null
            // checks.
            otherGriibsPerInfluence = (Collections.emptyMap());
        }
        // True when another griib holds some levels but not -1, or when no griib holds any level,
        // durations exist, and the order has no active all-levels duration. Examples: another
        // griib holds only level 3 gives true; no other griib and durations only under level 2
        // gives get(-1) == null, so true; empty durations with no other griib gives false.
        boolean separateAutoRegistration = ((!otherGriibsPerInfluence.isEmpty()&& !otherGriibsPerInfluence.containsKey(-1))
                || (otherGriibsPerInfluence.isEmpty()&&(!responsibilityDurations.isEmpty()&&((responsibilityDurations.get(-1) == null)|| (responsibilityDurations.get(-1).get(order.getId()) == null)|| !responsibilityDurations.get(-1).get(order.getId()).isActive()))));
        order.getSeparateAutoRegistration().setValue(separateAutoRegistration);
        // With another griib present, the user cannot switch between all-levels and per-level
        // settings.
        if (otherGriibsFound) {
            order.getSeparateAutoRegistration().getValueType().getUIExtension().setReadOnly(true);
        }
        List<UibStep> steps = BusinessDataHandler.convert2ObjectList(request.getAttribute("steps", List.class), UibStep.class);
        // Maps each influence level to the cloned responsible-list types made for it, one per
        // qualifying step.
        Map<Integer, List<UcValueTypeList>> phasesResponsibleListValueTypes = new HashMap<Integer, List<UcValueTypeList>>(5);
        if (steps != null&& !steps.isEmpty()) {
            for (UibStep step: steps) {
                // Steps of type 0 or 5 get no per-step responsible list at any level.
                if (step.getType().equals(0)||step.getType().equals(5)) {
                    continue;
                }
                try {
                    // Walks the levels in influenceArray order and creates each level's list on
                    // first use, so every level visited here has an entry, possibly empty.
                    for (int influenceIndex = 0; influenceIndex<5; ++influenceIndex) {
                        Integer influenceKey = ((Integer) influenceArray[influenceIndex]);
                        List<UcValueTypeList> influencePhasesResponsibleListValueTypes = phasesResponsibleListValueTypes.get(influenceKey);
                        if (influencePhasesResponsibleListValueTypes == null) {
                            influencePhasesResponsibleListValueTypes = (new ArrayList<UcValueTypeList>());
                            phasesResponsibleListValueTypes.put(influenceKey, influencePhasesResponsibleListValueTypes);
                        }
                        int influence = influenceKey;
                        // Steps of type 2 get a list on all five levels; other steps only on -1, 3
                        // and 2. For example, a type-3 step at level 1 is skipped.
                        if ((step.getType().equals(2)||((influence != 1)&&(influence != 0)))) {
                            UcValueTypeList stepResponsibleListValueType;
                            // A level held by another griib takes its choices from that griib's
                            // responsible-list type, so the step lists offer that griib's users.
                            if (otherGriibsPerInfluence.containsKey(influenceKey)) {
                                stepResponsibleListValueType = request.getAttribute(("otherGriibResponsibleListType_"
                                        + otherGriibsPerInfluence.get(influenceKey).getId()), UcValueTypeList.class);
                            } else {
                                stepResponsibleListValueType = order.getResponsibleList().getValueTypeList();
                            }
                            Set<UcListItem> userListItems = stepResponsibleListValueType.getListItems();
                            // Cloning gives each step and level its own id, name and caption
                            // without renaming the shared source type; the item set saved before
                            // cloning is then put back into the clone's cleared set.
                            stepResponsibleListValueType = ((UcValueTypeList)stepResponsibleListValueType.clone());
                            stepResponsibleListValueType.getListItems().clear();
                            stepResponsibleListValueType.getListItems().addAll(userListItems);
                            // The id and name take the form "<responsible list id or name>_<level
                            // or all>_<step id>". For example, level -1 and step 42 give
                            // "..._all_42". prepareInfluenceSettingsForm looks these up as
                            // "Type_Order_ResponsibleList_" plus the same suffix, so both places
                            // must build the suffix the same way.
                            stepResponsibleListValueType
                                    .setId((((((order.getResponsibleList().getValueType().getId()+ "_")+((influence != -1) ? influence: "all"))+ "_")+ step.getId())));
                            stepResponsibleListValueType
                                    .setName((((((order.getResponsibleList().getValueType().getName()+ "_")+((influence != -1) ? influence: "all"))+ "_")+ step.getId())));
                            // The caption ends with the lower-cased name of the step type's single
                            // list item.
                            stepResponsibleListValueType
                                    .getUIExtension().setCaption(("ФИО ответственного исполнителя задания на "+ step.getType().getSingleListItem().getName().toLowerCase()));
                            influencePhasesResponsibleListValueTypes.add(stepResponsibleListValueType);
                        }
                    }
                } catch (CloneNotSupportedException cnsexc) {
                    // A failed clone is reported as a fatal system error, which aborts building
                    // the whole form.
                    throw new SOZException(Constants.ERROR_FATAL_SYSTEM, cnsexc);
                }
            }
            // Every cloned type joins the order's composition so getValueTypesByFieldNames and
            // UcValueContainer can resolve it by name below; their order across levels follows
            // HashMap iteration.
            for (List<UcValueTypeList> influencePhasesResponsibleListValueTypes: phasesResponsibleListValueTypes.values()) {
                ((UcValueTypeComposition) order.getValue().getValueType()).getValueTypes().addAll(influencePhasesResponsibleListValueTypes);
            }
        }
        // Still empty here; each prepareInfluenceSettingsForm call below adds one container under
        // its form name.
        Map<String, UcValueContainer> formValueContainers = new HashMap<String, UcValueContainer>();
        // The incident-rules field is listed only when its text is non-empty; the
        // separate-registration field always comes last.
        List<String> mainFormValueTypeNames = TextUtils
                .string2StringCollection((((("Type_Order_Name,Type_Order_Category,"+((!order.getIncidentRulesText().isEmpty()) ? "Type_Order_IncidentRulesText,": ""))+ "Type_Order_SeparateAutoRegistration"))), ",");
        Collection<UcValueType> mainFormValueTypes = BusinessDataHandler.getValueTypesByFieldNames(order.getValue().getValueType(), mainFormValueTypeNames);
        List<IscUIFieldMeta> mainFormFields = IscUIHelper
                .convertUcValueTypes(((UcValueTypeComposition) order.getValue().getValueType()), mainFormValueTypeNames, IscUIHelper.TARGET_UI_FORM, "uib");
        UIAnyWrapper autoRegistrationFormWrapper = new UIAnyWrapper(IscUIObjectFactory
                        .getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibOrderAutoRegisterSettingsForm.template"));
        IscUIObject autoRegistrationFormUIObject = autoRegistrationFormWrapper.getData().getAnyUIObject();
        autoRegistrationFormUIObject.setAttribute("order", order);
        autoRegistrationFormUIObject.setAttribute("steps", steps);
        autoRegistrationFormUIObject.setAttribute("mainFormValueTypes", mainFormValueTypes);
        // At this point the map holds no containers yet; the five tab-building calls below fill
        // it.
        autoRegistrationFormUIObject.setAttribute("formValueContainers", formValueContainers);
        autoRegistrationFormUIObject.setAttribute("responsibilityDurations", responsibilityDurations);
        autoRegistrationFormUIObject.setAttribute("otherGriibsPerInfluence", otherGriibsPerInfluence);
        autoRegistrationFormUIObject.setProperty("mainFormFields", mainFormFields);
        autoRegistrationFormUIObject.setProperty("autoFetchData", true);
        // Derived from the form's own ID; the separate-registration change handler and every tab's
        // form receive it as param1.
        autoRegistrationFormUIObject.setProperty("tabSetID", ("tabSet_"+ autoRegistrationFormUIObject.getID()));
        // Sets defaults for all main fields first; the field-specific calls that follow override
        // these defaults, so they must run after this one.
        com.ui.proxy.smartclient.utils.IscUIHelper
                .setProperties(mainFormFields, new Object[] {
                    "height", 30,
                    "required", false,
                    "canEdit", false });
        // The rules text gets a taller, read-only display in place of the 30-pixel, non-editable
        // default.
        com.ui.proxy.smartclient.utils.IscUIHelper
                .setPropertiesConditionBased(mainFormFields, "fieldName", order.getIncidentRulesText().getValueType().getName(), new Object[] {
                    "height", 90,
                    "readOnlyDisplay", "readOnly" });
        // Only without another griib does the separate-registration field become editable and get
        // a change handler with the tab set and form IDs. Otherwise it keeps canEdit false and its
        // read-only value type.
        if (!otherGriibsFound) {
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setPropertiesConditionBased(mainFormFields, "fieldName", order.getSeparateAutoRegistration().getValueType().getName(), new Object[] {
                        "method:changed", "IscHelper.orderAutoRegistrationSeparateInfluenceSettingsChanged",
                        "canEdit", true,
                        "param1", autoRegistrationFormUIObject.getProperty("tabSetID"),
                        "param2", autoRegistrationFormUIObject.getID()});
        }
        // Per-level field lists and value-type containers that feed the five tab-building calls.
        Map<Integer, List<IscUIFieldMeta>> settingsFormFields = new HashMap<Integer, List<IscUIFieldMeta>>(5);
        Map<Integer, UcValueTypeContainer> settingsValueTypeContainers = new HashMap<Integer, UcValueTypeContainer>(5);
        for (int influenceIndex = 0; influenceIndex<5; ++influenceIndex) {
            int influence = influenceArray[influenceIndex];
            Integer influenceKey = influence;
            // Per-step list names go between ResponsibleList and AutoRegistrationState. For
            // example, level -1 with step 42 appends the list type's name followed by "_all_42".
            StringBuilder influenceSettingsValueTypeNamesStr = new StringBuilder(("Type_Order_GriibId,Type_Order_ResponsibleDesignation,Type_Order_IncidentDateFrom,Type_Order_IncidentDateTo,Type_Order_ResponsibleList,"));
            List<UcValueTypeList> influenceResponsibleListValueTypes = phasesResponsibleListValueTypes.get(influenceKey);
            if (influenceResponsibleListValueTypes != null) {
                for (UcValueTypeList responsibleListValueType: influenceResponsibleListValueTypes) {
                    influenceSettingsValueTypeNamesStr.append((responsibleListValueType.getName()+ ","));
                }
            }
            influenceSettingsValueTypeNamesStr.append("Type_Order_AutoRegistrationState");
            List<String> influenceSettingsValueTypeNames = TextUtils.string2StringCollection(influenceSettingsValueTypeNamesStr.toString(), ",");
            Collection<UcValueType> influenceSettingsValueTypes = BusinessDataHandler
                    .getValueTypesByFieldNames(order.getValue().getValueType(), influenceSettingsValueTypeNames);
            // On a level held by another griib, the order's ResponsibleList type is replaced at
            // the same position with that griib's type. The position comes from the name list, so
            // this swaps the right entry only when the returned types follow the order of the
            // names.
            if (otherGriibsPerInfluence.containsKey(influenceKey)) {
                UcValueTypeList responsibleListValueType = request.getAttribute(("otherGriibResponsibleListType_"
                        + otherGriibsPerInfluence.get(influenceKey).getId()), UcValueTypeList.class);
                List<UcValueType> influenceSettingsValueTypesList = (new ArrayList<UcValueType>(influenceSettingsValueTypes));
                int responsibleListIndex = influenceSettingsValueTypeNames.indexOf("Type_Order_ResponsibleList");
                influenceSettingsValueTypesList.remove(responsibleListIndex);
                influenceSettingsValueTypesList.add(responsibleListIndex, responsibleListValueType);
                influenceSettingsValueTypes = influenceSettingsValueTypesList;
            }
            UcValueTypeContainer influenceSettingsValueTypeContainer = new UcValueTypeContainer(influenceSettingsValueTypes);
            settingsValueTypeContainers.put(influenceKey, influenceSettingsValueTypeContainer);
            List<IscUIFieldMeta> influenceSettingsFormFields = IscUIHelper.convertUcValueTypes(influenceSettingsValueTypeContainer, IscUIHelper.TARGET_UI_FORM, "uib");
            // Shared size defaults first, then per-field overrides. The griib and designation
            // fields stay read-only; the dates, responsible list and state are required.
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setProperties(influenceSettingsFormFields, new Object[] {
                        "width", 500,
                        "height", 30,
                        "required", false });
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setPropertiesConditionBased(influenceSettingsFormFields, "fieldName", "Type_Order_GriibId", new Object[] {
                        "canEdit", false});
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setPropertiesConditionBased(influenceSettingsFormFields, "fieldName", "Type_Order_ResponsibleDesignation", new Object[] {
                        "canEdit", false});
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setPropertiesConditionBased(influenceSettingsFormFields, "fieldName", "Type_Order_IncidentDateFrom", new Object[] {
                        "required", true});
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setPropertiesConditionBased(influenceSettingsFormFields, "fieldName", "Type_Order_IncidentDateTo", new Object[] {
                        "required", true});
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setPropertiesConditionBased(influenceSettingsFormFields, "fieldName", "Type_Order_ResponsibleList", new Object[] {
                        "required", true});
            com.ui.proxy.smartclient.utils.IscUIHelper
                    .setPropertiesConditionBased(influenceSettingsFormFields, "fieldName", "Type_Order_AutoRegistrationState", new Object[] {
                        "required", true });
            settingsFormFields.put(influenceKey, influenceSettingsFormFields);
            settingsValueTypeContainers.put(influenceKey, influenceSettingsValueTypeContainer);
        }
        // Builds five tabs in influenceArray order. The form names "allInfluences" and
        // "influence_<n>" become keys in formValueContainers and appear in each tab form's data
        // URL.
        UIAnyWrapper allInfluencesTabSetPaneWrapper = prepareInfluenceSettingsForm(request, -1,
                "allInfluences", "Все уровни влияния", autoRegistrationFormUIObject,
                formValueContainers,
                settingsValueTypeContainers.get(-1), settingsFormFields.get(-1), responsibilityDurations,
                otherGriibsPerInfluence.get(-1), otherActiveResponsibilityDurations);
        UIAnyWrapper criticalTabSetPaneWrapper = prepareInfluenceSettingsForm(request, 3,
                "influence_3", "Критический", autoRegistrationFormUIObject,
                formValueContainers,
                settingsValueTypeContainers.get(3), settingsFormFields.get(3), responsibilityDurations,
                otherGriibsPerInfluence.get(3), otherActiveResponsibilityDurations);
        UIAnyWrapper highTabSetPaneWrapper = prepareInfluenceSettingsForm(request, 2,
                "influence_2", "Высокий", autoRegistrationFormUIObject,
                formValueContainers,
                settingsValueTypeContainers.get(2), settingsFormFields.get(2), responsibilityDurations,
                otherGriibsPerInfluence.get(2), otherActiveResponsibilityDurations);
        UIAnyWrapper mediumTabSetPaneWrapper = prepareInfluenceSettingsForm(request, 1,
                "influence_1", "Средний", autoRegistrationFormUIObject,
                formValueContainers,
                settingsValueTypeContainers.get(1), settingsFormFields.get(1), responsibilityDurations,
                otherGriibsPerInfluence.get(1), otherActiveResponsibilityDurations);
        UIAnyWrapper lowTabSetPaneWrapper = prepareInfluenceSettingsForm(request, 0,
                "influence_0", "Низкий", autoRegistrationFormUIObject,
                formValueContainers,
                settingsValueTypeContainers.get(0), settingsFormFields.get(0), responsibilityDurations,
                otherGriibsPerInfluence.get(0), otherActiveResponsibilityDurations);
        // Tab order matches influenceArray, so the all-levels tab comes first and the low level
        // last.
        IscUIObject[] tabs = new IscUIObject[] {
                allInfluencesTabSetPaneWrapper.getData().getAnyUIObject(),
                criticalTabSetPaneWrapper.getData().getAnyUIObject(),
                highTabSetPaneWrapper.getData().getAnyUIObject(),
                mediumTabSetPaneWrapper.getData().getAnyUIObject(),
                lowTabSetPaneWrapper.getData().getAnyUIObject() };
        autoRegistrationFormUIObject.setProperty("tabs", Arrays.asList(tabs));
        // The event manager is attached and updateFormState runs only after the tabs and their
        // containers are in place.
        OrderAutoRegistrationForm_EventManager formEventManager = getUIEventManagerBuilder().getOrderAutoRegistrationFormEventManager(autoRegistrationFormWrapper);
        autoRegistrationFormWrapper.getData().getAnyUIObject().setEventManager(formEventManager);
        formEventManager.updateFormState(request);
        SOZResponse response = new SOZResponse();
        response.setWrapper(autoRegistrationFormWrapper);
        return response;
    }

    /**
     * Builds one tab for the given level. It fills a value container from that level's order and
     * step durations, taken from another griib's durations when otherGriib is set. It registers
     * the container in formValueContainers under formName and returns a tab pane that wraps the
     * settings form.
     */
    private UIAnyWrapper prepareInfluenceSettingsForm(SOZRequest request, int influence,
            String formName, String formTitle,
            IscUIObject autoRegistrationFormUIObject, Map<String, UcValueContainer> formValueContainers,
        UcValueTypeContainer phasesSettingsValueTypeContainer, List<IscUIFieldMeta> phasesSettingsFormFields,
        Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations, UibGriib otherGriib,
        Map<String, Map<Integer, Map<String, ResponsibilityDuration>>> otherActiveResponsibilityDurations)
    {
        UibOrder order = request.getAttribute("order", UibOrder.class);
        Map<String, ResponsibilityDuration> influenceResponsibilityDurations;
        // The lookups cannot miss here: otherGriib came from otherGriibsPerInfluence, which was
        // built from this map's griib ids and their level keys.
        if (otherGriib != null) {
            influenceResponsibilityDurations = otherActiveResponsibilityDurations.get(otherGriib.getId()).get(influence);
        } else {
            influenceResponsibilityDurations = responsibilityDurations.get(influence);
        }
        // Read raw and not converted; only the step ids are used, as keys into the duration map
        // and in field names.
        List<UcObject> steps = request.getAttribute("steps", List.class);
        UcValueContainer influenceSettingsValueContainer = new
                UcValueContainer(formName, phasesSettingsValueTypeContainer);
        // The griib field shows the other griib when it holds this level, else the order's own
        // griib.
        influenceSettingsValueContainer.getValue("Type_Order_GriibId", UcValueObject.class).setValue((otherGriib != null) ? otherGriib: order.getGriibId().getObject());
        if (influenceResponsibilityDurations != null) {
            // The order-level duration, keyed by order id, fills the designation (the user who
            // changed it), the date range, the responsible user and the state.
            ResponsibilityDuration orderResponsibilityDuration = influenceResponsibilityDurations.get(order.getId());
            if (orderResponsibilityDuration != null) {
                influenceSettingsValueContainer.getValue("Type_Order_ResponsibleDesignation", UcValueText.class)
                        .setValue(orderResponsibilityDuration.getUserChanged());
                influenceSettingsValueContainer.getValue("Type_Order_IncidentDateFrom", UcValueDate.class)
                        .setValue(orderResponsibilityDuration.getStartDate());
                influenceSettingsValueContainer.getValue("Type_Order_IncidentDateTo", UcValueDate.class)
                        .setValue(orderResponsibilityDuration.getEndDate());
                UcValueList responsibleList = influenceSettingsValueContainer.getValue("Type_Order_ResponsibleList", UcValueList.class);
                // The responsible user is selected by list index, and only when the duration names
                // a user id that exists in the list; otherwise the list keeps its default.
                if (!org.apache.commons.lang.StringUtils.isEmpty(orderResponsibilityDuration.getUserId())) {
                    UcListItem responsibleListItem = responsibleList.getValueTypeList().getListItemById(orderResponsibilityDuration.getUserId());
                    if (responsibleListItem != null) {
                        responsibleList.setValue(responsibleListItem.getIndex());
                    }
                }
                influenceSettingsValueContainer.getValue("Type_Order_AutoRegistrationState", UcValueList.class)
                        .setValue(orderResponsibilityDuration.getState());
            }
            // Step durations are keyed by step id. The field name is built exactly as the step
            // list ids were built in loadAutoRegistrationForm, for example
            // "Type_Order_ResponsibleList_3_42" for level 3 and step 42.
            for (UcObject step: steps) {
                ResponsibilityDuration stepResponsibilityDuration = influenceResponsibilityDurations.get(step.getId());
                if (stepResponsibilityDuration == null) {
                    continue;
                }
                UcValueList responsibleList = influenceSettingsValueContainer.getValue(("Type_Order_ResponsibleList_"
                        + ((influence != -1) ? influence: "all"))+ "_"+ step.getId(), UcValueList.class);
                // Steps of type 0 or 5, and steps not of type 2 on levels 1 and 0, got no list
                // field under this name when the types were built.
                if ((responsibleList != null)&& !StringUtils.isEmpty(stepResponsibilityDuration.getUserId())) {
                    UcListItem responsibleListItem = responsibleList.getValueTypeList().getListItemById(stepResponsibilityDuration.getUserId());
                    if (responsibleListItem != null) {
                        responsibleList.setValue(responsibleListItem.getIndex());
                    }
                }
            }
        }
        // Called after every loaded value is set and before the container is stored and shown.
        influenceSettingsValueContainer.fixResetValuePoint();
        // Each call uses a distinct form name, so no tab overwrites another's container.
        formValueContainers.put(formName, influenceSettingsValueContainer);
        UIAnyWrapper tabSetPaneWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId())
                .newIscUIObject("TabSetPane.template"));
        tabSetPaneWrapper.setAttribute("influence", influence);
        tabSetPaneWrapper.setProperty("title", formTitle);
        UIAnyWrapper settingsFormWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId())
                .newIscUIObject("Form.template"));
        settingsFormWrapper.setMethod("saveState", "IscHelper.formSaveState");
        String[] colWidths = new String[] { "400", "500" };
        settingsFormWrapper.setProperty("colWidths", colWidths);
        settingsFormWrapper.setProperty("titleAlign", "left");
        // Ties the form to its container on the server, for example "ID=<form
        // id>&form=influence_3".
        settingsFormWrapper.setProperty("dataURLParams",
                "ID="+ autoRegistrationFormUIObject.getID()+ "&form="+ formName);
        settingsFormWrapper.setProperty("autoFetchData", true);
        settingsFormWrapper.setProperty("dataSourceFields", phasesSettingsFormFields);
        // Gives the client the tab set ID and this tab's level.
        settingsFormWrapper.setProperty("param1", autoRegistrationFormUIObject.getProperty("tabSetID"));
        settingsFormWrapper.setProperty("param2", influence);
        // Only tabs for the order's own levels get a save button; a level held by another griib is
        // shown read-only with its toolbar hidden.
        if (otherGriib == null) {
            UIAnyWrapper saveButtonWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template"));
            saveButtonWrapper.setProperty("title", "Сохранить");
            saveButtonWrapper.setProperty("action", "save");
            // Links the button to this tab's form so the click handler saves that form.
            saveButtonWrapper.setProperty("parentComponentID", settingsFormWrapper.getData().getAnyUIObject().getID());
            saveButtonWrapper.getData().getAnyUIObject().setMethod("click", "IscHelper.orderAutoRegistrationSave");
            IscUIObject[] formButtons = new IscUIObject[] { saveButtonWrapper.getData().getAnyUIObject() };
            settingsFormWrapper.setProperty("toolbarButtons", Arrays.asList(formButtons));
        } else {
            settingsFormWrapper.setProperty("canEdit", false);
            settingsFormWrapper.setProperty("toolbarVisibility", "hidden");
        }
        tabSetPaneWrapper.setProperty("pane", settingsFormWrapper.getData().getAnyUIObject());
        return tabSetPaneWrapper;
    }

}
