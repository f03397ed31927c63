/*
 * Builds the server-side description of the Sopka object-type editing form and returns it in an
 * SOZResponse. It resolves the configured dictionaries into a caption-to-name map and defines the
 * value types of the type records, of which only the caption and type columns become form fields.
 * It then creates the form from a template, sets its properties and attributes, and adds toolbar
 * buttons that depend on the user's role. Finally it binds a SopkaTypeForm_EventManager from the
 * lazily created SopkaTypeUIEventManagerBuilder and has it refresh the value types before the
 * response is returned.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.sopka.SopkaTypeController;
import com.fennoria.uib.ui.managers.UIBuilder;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SopkaTypeUIBuilder extends UIBuilder<SopkaTypeUIController> {

	/**
	 * Typed copy of the controller passed to the superclass, so getDataController can return
	 * SopkaTypeController without a cast.
	 */
	private SopkaTypeUIController uiController;

	/**
	 * Created on the first call to getUIEventManagerBuilder and reused by later calls on this
	 * builder.
	 */
	private SopkaTypeUIEventManagerBuilder uiEventManagerBuilder;

	/**
	 * Extra type codes offered in the type list beside the Constants metatypes: 21 for multiline
	 * text, and 61 below for a value taken from a dictionary.
	 */
	public static final int SUB_METATYPE_MULTITEXT = 21;

	public static final int SUB_METATYPE_DICTIONARYLIST = 61;

	public SopkaTypeUIBuilder(SopkaTypeUIController uiController) {
		super(uiController);
		this.uiController = uiController;
	}

	public SopkaTypeUIController getUiController() {
		return uiController;
	}

	public SopkaTypeController getDataController() throws SOZException {
		return getUiController().getDataController();
	}

	public SopkaTypeUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		if (uiEventManagerBuilder == null) {
			uiEventManagerBuilder = new SopkaTypeUIEventManagerBuilder();
		}

		return uiEventManagerBuilder;
	}

	/**
	 * The caller must supply CLASS_NAME and taskTitle in the request, and the session must carry a
	 * SozUserRole, because role is dereferenced without a null check.
	 */
	public SOZResponse loadSopkaObjectTypeForm(SOZRequest request) throws SOZException {
		// The property is a comma-separated list of dictionary names, and no trimming is done, so
		// spaces around commas stay in the names. If the property is unset, the split yields one
		// empty name.
		List<String> dictionaryNames = Arrays.asList(
				ApplicationProperties.getSystemProperty("sopka.dictionaries", "").split(","));
		// Each name is looked up in the Sopka domain, and the resulting map goes from a
		// dictionary's caption to its value-type name.
		Map<String, String> dictionariesMap = dictionaryNames.stream().map(dictionaryName -> {
			try {
				return getDataController().getValueTypeManager()
						.getValueType(com.fennoria.soz.common.constants.Constants.SOPKA_DOMAINID, dictionaryName);
			} catch (Exception exc) {
				// unknown dictionary: keep its name as caption
				UcValueType dummyValueType = new UcValueType();
				// The placeholder has only its caption set, so an unknown dictionary still gets a
				// map key equal to its configured name.
				dummyValueType.getUIExtension().setCaption(dictionaryName);
				return dummyValueType;
			}
		}).collect(Collectors.toMap(valueType -> valueType.getUIExtension().getCaption(), valueType -> {
			return valueType.getName();
		}));

		UcValueType nameVt = BusinessDataHandler.createTextValueType("Type_Caption",
				"Наименование поля", false, false);

		// The array alternates a code and its label, so "Текст" is offered under
		// String.valueOf(Constants.METATYPE_TEXT).
		UcValueType typeVt = BusinessDataHandler.createListValueType("Type_Type",
				"Тип поля", false,
				new String[] { String.valueOf(Constants.METATYPE_COMPOSITION), "Составное значение",
						String.valueOf(Constants.METATYPE_ARRAY), "Массив однотипных значений",
						String.valueOf(Constants.METATYPE_TEXT), "Текст",
						String.valueOf(SUB_METATYPE_MULTITEXT), "Многострочный текст",
						String.valueOf(Constants.METATYPE_INTEGER), "Целое число",
						String.valueOf(Constants.METATYPE_DOUBLE), "Дробное число",
						String.valueOf(Constants.METATYPE_BOOLEAN), "Да/Нет",
						String.valueOf(Constants.METATYPE_DATETIME), "Дата/Время",
						String.valueOf(Constants.METATYPE_LIST), "Список",
						String.valueOf(SUB_METATYPE_DICTIONARYLIST),
						"Значение из справочника" });

		// These value types have no caption because only nameVt and typeVt are turned into form
		// fields. The rest exist only inside the container stored on the wrapper.
		UcValueType mandatoryVt = BusinessDataHandler.createBooleanValueType(
				"Type_Mandatory", "", false);

		UcValueType readOnlyVt = BusinessDataHandler.createBooleanValueType(
				"Type_ReadOnly", "", false);

		UcValueType defaultValueVt = BusinessDataHandler.createTextValueType(
				"Type_DefaultValue", "", false, false);

		UcValueType sizeVt = BusinessDataHandler.createIntegerValueType(
				"Type_Size", "", false);

		UcValueType listItemsValueVt = BusinessDataHandler.createTextValueType(
				"Type_ListItems", "", true, false);

		UcValueType dictionaryValueVt = BusinessDataHandler.createTextValueType(
				"Type_Dictionary", "", false, false);

		UcValueType parentVt = BusinessDataHandler.createTextValueType(
				"parentId", "", false, false);

		UcValueType isFolderVt = BusinessDataHandler.createTextValueType(
				"isFolder", "", false, false);

		UcValueType isOpenVt = BusinessDataHandler.createTextValueType(
				"isOpen", "", false, false);

		// All eleven value types are kept together and stored on the wrapper as the
		// "valueTypeContainer" attribute.
		UcValueTypeContainer valueTypeContainer = new UcValueTypeContainer(new UcValueType[] { nameVt, typeVt,
				mandatoryVt, readOnlyVt, defaultValueVt, sizeVt, listItemsValueVt, dictionaryValueVt,
				parentVt, isFolderVt, isOpenVt });
		// Only the caption and type columns are converted to form field metadata, using the "uib"
		// prefix.
		List<IscUIFieldMeta> formFields = IscUIHelper.convertUcValueTypes(
				new UcValueTypeContainer(new UcValueType[] { nameVt, typeVt }), IscUIHelper.TARGET_UI_FORM, "uib");
		// The array holds name-value pairs, giving each field a width of "50%" and a height of 30.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(formFields,
				new Object[] { "width", "50%", "height", 30 });

		UIAnyWrapper formWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("sopkaObjectType.template"));

		formWrapper.setProperty("autoFetchData", true);
		// The ID exists only once the template object has been created. It is sent back as
		// "ID=<formID>" with every auto-fetch, so the data request can find this form.
		String formID = formWrapper.getData().getAnyUIObject().getID();
		formWrapper.setProperty("dataURLParams", "ID=" + formID);
		formWrapper.setProperty("dataSourceFields", formFields);
		formWrapper.setProperty("toolbarVisibility", "inherit");

		formWrapper.setMethod("recordClick", "IscHelper.sopkaObjectTypeRecordClick");
		// The client-side record-click handler receives the dictionary captions, which are the map
		// keys, as param1.
		formWrapper.setProperty("param1", dictionariesMap.keySet());

		List<IscUIObject> formButtons = new ArrayList<>(2);
		SozUserRole role = request.
				getSession().
				getUcSession().
				<SozUserRole>getRole();
		// Global and org-unit admins get a Save button and a 310-wide toolbar holding Save and
		// Cancel. Other users get a non-editable form whose 160-wide toolbar holds only Cancel.
		if (role.isAdminGlobal() || role.isAdminOrgunit()) {
			IscUIObject saveButtonObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("Button.template");
			saveButtonObject.setProperty("title", "Сохранить");
			saveButtonObject.setProperty("action", "save");
			saveButtonObject.setProperty("width", 120);
			// parentComponentID ties the button to this form, so its click handler acts on the
			// right component.
			saveButtonObject.setProperty("parentComponentID", formID);
			saveButtonObject.setMethod("click", "IscHelper.objectTypeSave");
			formButtons.add(saveButtonObject);
			formWrapper.setProperty("toolbarWidth", 310);
		} else {
			formWrapper.setProperty("canEdit", false);
			formWrapper.setProperty("toolbarWidth", 160);
		}

		IscUIObject cancelButtonObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("Button.template");
		cancelButtonObject.setProperty("title", "Отмена");
		cancelButtonObject.setProperty("action", "cancel");
		cancelButtonObject.setProperty("width", 120);
		cancelButtonObject.setProperty("parentComponentID", formID);
		cancelButtonObject.setMethod("click", "IscHelper.objectTypeCancel");
		formButtons.add(cancelButtonObject);

		// The list is set only after Cancel is added, so for admins the order is Save, then
		// Cancel.
		formWrapper.setProperty("toolbarButtons", formButtons);

		// These attributes are set before the event manager is built, so they are already on the
		// wrapper when refreshValueTypes runs.
		formWrapper.setAttribute("dictionariesMap", dictionariesMap);
		formWrapper.setAttribute("valueTypeContainer", valueTypeContainer);
		formWrapper.setAttribute("CLASS_NAME", request.get("CLASS_NAME"));

		SopkaTypeForm_EventManager sopkaTypeFormEventManager = getUIEventManagerBuilder().
				getSopkaTypeFormEventManager(formWrapper);

		// The event manager is attached to the underlying UI object before refreshValueTypes is
		// called on it.
		formWrapper.
				<IscUIObject>getData().
				getAnyUIObject().setEventManager(sopkaTypeFormEventManager);
		sopkaTypeFormEventManager.refreshValueTypes();

		formWrapper.setTitle(request.<String>get("taskTitle"));

		SOZResponse response = new SOZResponse();
		response.setWrapper(formWrapper);

		return response;
	}
}
