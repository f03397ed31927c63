/*
 * Builds the incident rule search screen: a wrapper holding a criteria form and a list grid, each
 * with its own event manager. loadIncidentRuleSearchForm fetches the Type_IncidentRule value type
 * and prepares a criteria object whose category list is filled from the incident category list. It
 * derives field metadata for the form (one category field) and the grid (seven columns) and
 * adjusts the database selects of two grid columns. Everything is then attached to template-based
 * UI objects created for the request's session. The data controller comes from the UI controller;
 * the event manager builder is created on first use.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentRule;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.IncidentRuleController;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.Collection;
import java.util.List;

/**
 * UIBuilder for IscUIObject and IscAnyUIObject
 */
public class IncidentRuleUIBuilder extends UIBuilder<IncidentRuleUIController>
{
    /**
     * Kept with its concrete type so that getDataController can reach IncidentRuleController
     * directly.
     */
    private IncidentRuleUIController            uiController;
    private IncidentRuleUIEventManagerBuilder   uiEventManagerBuilder;

    public IncidentRuleUIBuilder(IncidentRuleUIController uiController)
    {
        super(uiController);
        this.uiController = uiController;
    }

    public IncidentRuleUIController getUiController()
    {
        return uiController;
    }

    public IncidentRuleController getDataController() throws SOZException
    {
        return getUiController().getDataController();
    }

    public IncidentRuleUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException
    {
        // Created on first use and then reused, so both event managers of one screen come from the
        // same builder instance.
        if (uiEventManagerBuilder == null) {
            uiEventManagerBuilder = new IncidentRuleUIEventManagerBuilder();
        }
        return uiEventManagerBuilder;
    }

    public SOZResponse loadIncidentRuleSearchForm(SOZRequest sozRequest) throws SOZException
    {
        try {
            // These are the grid columns in display order; the widths set below for these seven
            // fields add up to 100%.
            final String LIST_FIELDS = "Type_IncidentRule_RuleNumber,Type_IncidentRule_Name,Type_IncidentRule_Description,Type_IncidentRule_Category,Type_IncidentRule_Type,Type_IncidentRule_IncidentState,Type_IncidentRule_ResponsibilityAreas";
            /*
            * get value-type
            */
            UcValueTypeComposition criteriaValueType = (UcValueTypeComposition)getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_IncidentRule");
            /*
            * Create object for the search form 
            */
            UibIncidentRule criteriaObject = new UibIncidentRule();
            criteriaObject.setValueType(criteriaValueType);
            // The category list field shows the caption of the rule's Type_IncidentRule_Category
            // field.
            criteriaObject.getCategoryList().getValueType().getUIExtension().setCaption(
                criteriaValueType.getValueTypeByValueTypeName("Type_IncidentRule_Category").getUIExtension().getCaption());
            // The selectable categories are the list items of the incident category list type.
            UcValueTypeList incidentCategory = (UcValueTypeList)getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Category", true);
            criteriaObject.getCategoryList().getValueTypeList().setListItems(incidentCategory.getListItems());
            /*
            * Value-types for the criteria object
            */
            Collection<String> criteriaValueTypeNames = TextUtils.string2StringCollection("Type_IncidentRule_CategoryList", ",");
            // Only the category list is offered as a search criterion; these value types and field
            // metas describe the criteria form.
            Collection<UcValueType> criteriaValueTypes = BusinessDataHandler.getValueTypesByFieldNames(criteriaValueType, criteriaValueTypeNames);
            List<IscUIFieldMeta> criteriaFields = IscUIHelper.convertUcValueTypes(criteriaValueType, criteriaValueTypeNames, IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");
            // Every criteria field gets width 500 and height 30.
            com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaFields, new Object[] {"width", 500, "height", 30});
            /*
            *  Collect Values for the search form grid.
            */
            Collection<String> gridValueTypeNames = TextUtils.string2StringCollection(LIST_FIELDS, ",");
            /*
            * Value-types for the list of incident rules.
            */
            UcValueTypeComposition gridValueType = criteriaValueType;
            // gridValueType is the same object as criteriaValueType, not a copy, so this select
            // change and the next also apply to it. The description select turns NULL into an
            // empty string, puts a backslash before backslashes and single and double quotes, and
            // replaces line breaks with <br />.
            gridValueType.getValueTypeByValueTypeName("Type_IncidentRule_Description").getDBExtension().setDbSelect(
                "case when a.___RELATIONALCOLUMN___ is null then '' else replace(replace(replace(replace(a.___RELATIONALCOLUMN___, '\\', '\\\\'), '\n', '<br />'), '''', '\\'''), '\"', '\\\"') end");
            // Responsibility areas are always selected as an empty string, so that grid column
            // stays blank.
            gridValueType.getValueTypeByValueTypeName("Type_IncidentRule_ResponsibilityAreas").getDBExtension().setDbSelect("''");
            // These value types are stored on the grid and passed to getJSONIncidentRuleByIds by
            // the grid's event manager.
            Collection<UcValueType> gridValueTypes = BusinessDataHandler.getValueTypesByFieldNames(gridValueType, gridValueTypeNames);
            List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueType, gridValueTypeNames, IscUIHelper.TARGET_UI_GRID, "uib");
            // All grid fields get height 35; the widths that follow are matched by field name.
            com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, new Object[] {"height", 35});
            com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_IncidentRule_RuleNumber",  new Object [] {"width", "10%"});
            com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_IncidentRule_Name",  new Object [] {"width", "10%"});
            com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_IncidentRule_Description",  new Object [] {"width", "30%"});
            com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_IncidentRule_Category",  new Object [] {"width", "10%"});
            com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_IncidentRule_Type",  new Object [] {"width", "10%"});
            com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_IncidentRule_IncidentState",  new Object [] {"width", "10%"});
            com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_IncidentRule_ResponsibilityAreas",  new Object [] {"width", "20%"});
            /*
            * 1.Create the wrapper, which contains whole form.
            */
            UIAnyWrapper searchFormWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject(
                "uibIncidentRuleSearchForm.template"));
            /*
            * 2.Initialize the search form criteria
            */
            IscUIObject searchFormFormUIObject = IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject(
                "uibIncidentRuleCriteriaForm.template");
            // Registered as searchFormForm, the name under which the grid's event manager looks up
            // the criteria object.
            searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormForm", searchFormFormUIObject);
            /*
            * 2.1.Setup the properties for the search criteria.
            */
            searchFormFormUIObject.setAttribute("criteria", criteriaObject);
            searchFormFormUIObject.setAttribute("criteriaValueTypes", criteriaValueTypes);
            searchFormFormUIObject.setProperty("dataSourceFields", criteriaFields);
            // The criteria form manager is created without a wrapper.
            searchFormFormUIObject.setEventManager(getUIEventManagerBuilder().getIncidentRuleSearchFormCriteriaEventManager());
            /*
            * 3.Initialize the search form grid
            */
            IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject(
                "uibIncidentRuleListGrid.template");
            searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormListGrid", searchFormListUIObject);
            /*
            * 3.1.Setup the properties for the search grid.
            */
            searchFormListUIObject.setAttribute("gridValueTypes", gridValueTypes);
            searchFormListUIObject.setProperty("dataSourceFields", gridFields);
            searchFormListUIObject.setProperty("autoFetchData", true);
            // The initial sort is rule number, descending. The grid manager compares later
            // requests against these properties to decide whether to reload the ids.
            searchFormListUIObject.setProperty("sortField", "Type_IncidentRule_RuleNumber");
            searchFormListUIObject.setProperty("sortDirection", "descending");
            // The grid manager is bound to the whole wrapper. The wrapper then reuses this same
            // manager instance, so actions sent to the wrapper are handled like grid data
            // requests.
            searchFormListUIObject.setEventManager(getUIEventManagerBuilder().getIncidentRuleSearchFormEventManager(searchFormWrapper));
            /*
            * 4.Wrapper's 'parent' event manager setup.
            */
            searchFormWrapper.getData().getAnyUIObject().setEventManager(searchFormListUIObject.getEventManager());

            SOZResponse sozResponse = new SOZResponse();
            // The caller receives the built screen as the response's wrapper.
            sozResponse.setWrapper(searchFormWrapper);
            return sozResponse;
        }
        catch (UCatalogException ucexc) {
            // Value-type lookups that fail with UCatalogException are reported as a database
            // access SOZException, with the cause attached.
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
        }
    }
}
