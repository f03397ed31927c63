/*
 * Builds the server-side UI for password level records: a sortable list grid with an add button,
 * and an edit form whose fields, help note and buttons depend on whether the record exists, what
 * it is named and the user's role. The grid reads field metadata from the composition named
 * Type_PasswordLevel, while the form reads it from the record's own value type. Both loaders turn
 * that metadata into field metas and create widgets from templates through the session's object
 * factory. Each attaches an event manager from the lazily created event manager builder and
 * returns the wrapper inside a new response. The form loader expects the caller to have put the
 * record into the request's dataObject attribute.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.PasswordLevelController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PasswordLevelUIBuilder extends UIBuilder<PasswordLevelUIController>
{
	/**
	 * Same controller that is passed to the superclass, kept here so getDataController can reach
	 * the typed PasswordLevelController.
	 */
	private PasswordLevelUIController				uiController;
	/**
	 * Created on the first call to getUIEventManagerBuilder and reused for every later form built
	 * by this instance.
	 */
	private PasswordLevelUIEventManagerBuilder	uiEventManagerBuilder;

	public PasswordLevelUIBuilder(PasswordLevelUIController uiController)
	{
		super(uiController);
		this.uiController = uiController;
	}

	public PasswordLevelUIController getUiController()
	{
		return uiController;
	}

	public PasswordLevelController getDataController() throws SOZException
	{
		return getUiController().getDataController();
	}

	public PasswordLevelUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException
	{
		if(uiEventManagerBuilder == null)
		{
			uiEventManagerBuilder = new PasswordLevelUIEventManagerBuilder();
		}

		return uiEventManagerBuilder;
	}

	/**
	 * Builds the password level list; a UCatalogException raised anywhere in the block is rethrown
	 * as a SOZException with the database access error code.
	 */
	public SOZResponse loadPasswordLevelSearchForm(SOZRequest request) throws SOZException
	{
		
		try
		{
			// The cast requires Type_PasswordLevel to be a composition; the same composition also
			// supplies the grid columns below.
			UcValueTypeComposition criteriaValueType = (UcValueTypeComposition) getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_PasswordLevel");
			UibPasswordLevel criteriaObject = new UibPasswordLevel();
			criteriaObject.setValueType(criteriaValueType);

			// The five fields shown as grid columns, split on commas.
			Collection<String> gridValueTypeNames = TextUtils.string2StringCollection("Type_PasswordLevel_Name,Type_PasswordLevel_CreatedBy,Type_PasswordLevel_Created,"
					+ "Type_PasswordLevel_ChangedBy,Type_PasswordLevel_Changed", ",");

			UcValueTypeComposition gridValueType = criteriaValueType;
			// These value types are stored on the grid as the gridValueTypes attribute further
			// down.
			Collection<UcValueType> gridValueTypes = BusinessDataHandler.getValueTypesByFieldNames(gridValueType, gridValueTypeNames);

			List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueType, gridValueTypeNames, IscUIHelper.TARGET_UI_GRID, "uib");

			// Every column gets height 35 first, then the lines below set width and alignment per
			// field by matching fieldName.
			com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, new Object[] {"height", 35});
			// Widths 30% + 25% + 10% + 25% + 10% add up to 100%, so the five columns fill the
			// grid; the two date columns are also centred.
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_PasswordLevel_Name", new Object[] {"width", "30%"});
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_PasswordLevel_CreatedBy", new Object[] {"width", "25%" });
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_PasswordLevel_Created", new Object[] {"width", "10%", "align" , "center" });
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_PasswordLevel_ChangedBy", new Object[] { "width", "25%" });
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_PasswordLevel_Changed", new Object[] {"width", "10%", "align" , "center" });

			// Widgets come from the factory tied to the request's session id, using
			// uibListGrid.template as the base.
			IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibListGrid.template");
			// The wrapper is what goes back in the response and what the event manager is bound
			// to.
			UIAnyWrapper listWrapper = new UIAnyWrapper(searchFormListUIObject);

			searchFormListUIObject.setAttribute("gridValueTypes", gridValueTypes);
			searchFormListUIObject.setProperty("dataSourceFields", gridFields);
			// The grid fetches its own data and shows the newest records first, ordered by
			// creation time.
			searchFormListUIObject.setProperty("autoFetchData", true);
			searchFormListUIObject.setProperty("sortField", "Type_PasswordLevel_Created");
			searchFormListUIObject.setProperty("sortDirection", "descending");

			IscUIObject addButtonObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template");
			addButtonObject.setProperty("title", "Добавить набор требований");
			addButtonObject.setProperty("action", "add");
			addButtonObject.setProperty("width", 300);
			// Links the button to the grid through the grid's ID.
			addButtonObject.setProperty("parentComponentID", searchFormListUIObject.getID());
			addButtonObject.setMethod("click", "IscHelper.passwordLevelAdd");

			IscUIObject[] listGridButtons = new IscUIObject[] {addButtonObject};
			searchFormListUIObject.setProperty("toolbarVisibility", "inherit");
			// A width of 310 leaves room for the single 300-wide add button.
			searchFormListUIObject.setProperty("toolbarWidth", 310);
			searchFormListUIObject.setProperty("toolbarButtons", Arrays.asList(listGridButtons));
			searchFormListUIObject.setMethod("recordClick", "IscHelper.passwordLevelRecordClick");
			searchFormListUIObject.setEventManager(getUIEventManagerBuilder().getPasswordLevelSearchFormEventManager(listWrapper));

			SOZResponse response = new SOZResponse();
			response.setWrapper(listWrapper);

			return response;
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	/**
	 * Builds the form for the record in the request's dataObject attribute. A non-null id in the
	 * request marks an existing record, which adds four audit fields shown read-only. Unlike the
	 * list loader, this method does not catch UCatalogException.
	 */
	public SOZResponse loadPasswordLevelForm(SOZRequest request) throws SOZException
	{
		String objectId = request.get("id");

		UibPasswordLevel dataObject = request.getAttribute("dataObject", UibPasswordLevel.class);

		// Thirteen fields are always present; the audit fields are appended below only for an
		// existing record.
		Collection<String> formValueTypeNames = TextUtils.string2StringCollection("Type_PasswordLevel_Name,Type_PasswordLevel_PasswordLength"
				+ ",Type_PasswordLevel_SmallLettersRequired,Type_PasswordLevel_BigLettersRequired"
				+ ",Type_PasswordLevel_DigitsRequired,Type_PasswordLevel_SpecialSymbolsRequired"
				+ ",Type_PasswordLevel_CheckPasswordHistory,Type_PasswordLevel_AuthenticationAttemptsAmount"
				+ ",Type_PasswordLevel_LockUserTimeMin,Type_PasswordLevel_PasswordValidDays"
				+ ",Type_PasswordLevel_PasswordWarningDays,Type_PasswordLevel_PasswordRecoveryAttemptsAmount"
				+ ",Type_PasswordLevel_SessionValidMinutes", ",");
		
		// For an existing record, the created and changed fields join the form and their value
		// types' UI extensions are flagged read-only, so they are shown but cannot be edited.
		if(objectId != null)
		{
			formValueTypeNames.add("Type_PasswordLevel_Created");
			formValueTypeNames.add("Type_PasswordLevel_CreatedBy");
			formValueTypeNames.add("Type_PasswordLevel_Changed");
			formValueTypeNames.add("Type_PasswordLevel_ChangedBy");
			
			// Each lookup expects the value to exist with the given class; the read-only flag is
			// set on the value type, not on the individual value.
			dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_Created", UcValueDateTime.class).getValueType().getUIExtension().setReadOnly(true);
			dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_CreatedBy", UcValueText.class).getValueType().getUIExtension().setReadOnly(true);
			dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_Changed", UcValueDateTime.class).getValueType().getUIExtension().setReadOnly(true);
			dataObject.getValue().getValueByValueTypeName("Type_PasswordLevel_ChangedBy", UcValueText.class).getValueType().getUIExtension().setReadOnly(true);
		}
		else
		{
			dataObject.getPasswordLengthList();
			dataObject.getCheckPasswordHistoryList();
			dataObject.getAuthenticationAttemptsAmountList();
			dataObject.getLockUserTimeMinList();
			dataObject.getPasswordValidDaysList();
			dataObject.getPasswordWarningDaysList();
			dataObject.getPasswordRecoveryAttemptsAmountList();
			dataObject.getSessionValidMinutesList();
		}
		
		// Both lists use the same names, including the audit fields when added: formValueTypes
		// feeds the valueTypeContainer attribute, and formFields becomes the form's data source
		// fields.
		Collection<UcValueType> formValueTypes = BusinessDataHandler.getValueTypesByFieldNames(dataObject.getValueType(), formValueTypeNames);
		List<IscUIFieldMeta> formFields = IscUIHelper.convertUcValueTypes(dataObject.getValueType(), formValueTypeNames, IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");

		// Every form field is 500 wide and 30 high, matching the two 500 column widths set below.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(formFields, new Object[] {"width", 500, "height", 30});
		
		// Stays null for any name other than the three predefined levels, and then no help icon is
		// added.
		String note = null;
		
		String name = dataObject.getName();
		// Names are compared lower-cased, so "Средний" becomes "средний" and selects the class 2
		// note; the lowered name is reused by the canEdit check.
		if(name != null)
		{
			name = name.toLowerCase();
			if(name.equals("низкий"))
			{
				note = "Представленный набор требований к паролю соответствует 3 классу защищенности информационной системы.";
			}
			else if(name.equals("средний"))
			{
				note = "Представленный набор требований к паролю соответствует 2 классу защищенности информационной системы.";
			}
			else if(name.equals("высокий"))
			{
				note = "Представленный набор требований к паролю соответствует 1 классу защищенности информационной системы.";
			}
			
			// Only the three predefined names get a help icon on the Name field, which opens a
			// dialog 150 high showing the note.
			if(note != null)
			{
				com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(formFields, "fieldName", "Type_PasswordLevel_Name",
						new Object[] { "showIcons", true,
									   "helpDialogHeight", 150,
									   "helpDialogTitle", "Примечание",
									   "helpText",  note });
			}
		}

		IscUIObject formUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Form.template");
		UIAnyWrapper formWrapper = new UIAnyWrapper(formUIObject);

		formWrapper.setMethod("saveState", "IscHelper.formSaveState");
		formWrapper.setProperty("autoFetchData", true);
		// Passes the form's own object ID with the data request as ID=<id>.
		formWrapper.setProperty("dataURLParams", "ID=" + formWrapper.getData().getAnyUIObject().getID());
		formWrapper.setProperty("dataSourceFields", formFields);
		formWrapper.setProperty("toolbarVisibility", "inherit");
		String[] colWidths = new String[]{"500","500"};
		formWrapper.setProperty("colWidths", colWidths);

		List<IscUIObject> formButtons = new ArrayList<IscUIObject>(2);

		// Records named after one of the three predefined levels are read-only for everyone; any
		// other name, or no name yet, falls through to the role check.
		boolean canEdit = (name == null) || 
				!(name.equals("низкий") || name.equals("средний") || name.equals("высокий"));
		
		if (canEdit)
		{
			// The role must be a SozUserRole, and only a global or org-unit administrator keeps
			// edit rights. For example, an org-unit admin opening "Custom" gets the save button,
			// but the same admin opening "Средний" does not.
			SozUserRole role = (SozUserRole) request.getSession().getUcSession().getRole();
			canEdit = role.isAdminGlobal() || role.isAdminOrgunit();
		}

		// A toolbar width of 310 fits save and cancel at 120 each; 160 fits cancel alone.
		if(canEdit)
		{
			IscUIObject saveButtonObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template");
			saveButtonObject.setProperty("title", "Сохранить");
			saveButtonObject.setProperty("action", "save");
			saveButtonObject.setProperty("width", 120);
			saveButtonObject.setProperty("parentComponentID", formWrapper.getData().getAnyUIObject().getID());
			saveButtonObject.setMethod("click", "IscHelper.passwordLevelSave");
			formButtons.add(saveButtonObject);

			formWrapper.setProperty("toolbarWidth", 310);
		}
		else
		{
			// Without a save button, the whole form is switched to non-editable.
			formWrapper.setProperty("canEdit", false);
			formWrapper.setProperty("toolbarWidth", 160);
		}

		// Cancel is added in both cases, after save when present, so the toolbar holds one or two
		// buttons.
		IscUIObject cancelButtonObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template");
		cancelButtonObject.setProperty("title", "Отмена");
		cancelButtonObject.setProperty("action", "cancel");
		cancelButtonObject.setProperty("width", 120);
		cancelButtonObject.setProperty("parentComponentID", formWrapper.getData().getAnyUIObject().getID());
		cancelButtonObject.setMethod("click", "IscHelper.passwordLevelEditCancel");
		formButtons.add(cancelButtonObject);

		formWrapper.setProperty("toolbarButtons", formButtons);

		// The record and a container of this form's value types are stored on the wrapper.
		formWrapper.setAttribute("dataObject", dataObject);
		formWrapper.setAttribute("valueTypeContainer", new UcValueTypeContainer(formValueTypes));
		
		formWrapper.getData().getAnyUIObject().setEventManager(getUIEventManagerBuilder().getPasswordLevelFormEventManager(formWrapper));
		formWrapper.setTitle("Требования к паролю");

		SOZResponse response = new SOZResponse();
		response.setWrapper(formWrapper);

		return response;
	}
}
