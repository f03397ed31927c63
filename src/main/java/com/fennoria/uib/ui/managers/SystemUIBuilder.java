/*
 * Builds the server-side UI responses for two system screens: an indicators form loaded from a
 * template and an application settings form assembled in code. The settings form path clones the
 * domain's integer value type into one mandatory setting, fills its value from a JVM system
 * property, converts it to form field metadata and then builds a form with save and cancel
 * buttons. Both forms get event managers from one event manager builder that is created on first
 * use and kept for later calls. Any exception on the settings path reaches the caller as a
 * SOZException with the system error code.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.SystemController;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SystemUIBuilder
extends UIBuilder<SystemUIController> {

	/**
	 * Same reference the base class stores, kept here with the narrower SystemUIController type so
	 * the data controller can be reached without a cast.
	 */
	private SystemUIController uiController;
	/**
	 * Stays null until the first getUIEventManagerBuilder call, and that instance is then reused.
	 */
	private SystemUIEventManagerBuilder uiEventManagerBuilder;

	public SystemUIBuilder(SystemUIController uiController) {
		super(uiController);
		this.uiController = uiController;
	}

	public SystemUIController getUiController() {
		return this.uiController;
	}

	/**
	 * Delegates to the UI controller, which looks up and caches the data controller on its first
	 * call.
	 */
	public SystemController getDataController() throws SOZException {
		return this.getUiController().getDataController();
	}

	public SystemUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		if (this.uiEventManagerBuilder == null) {
			this.uiEventManagerBuilder = new SystemUIEventManagerBuilder();
		}

		return this.uiEventManagerBuilder;
	}

	/**
	 * The template object comes from the factory for the request's session, and the event manager
	 * is bound to this same wrapper so its handlers act on this form.
	 */
	public SOZResponse loadSystemIndicatorsForm(SOZRequest request) throws SOZException {
		UIAnyWrapper systemIndicatorsWrapper = new UIAnyWrapper(
			IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibSystemIndicators.template")
		);
		systemIndicatorsWrapper.getData().getAnyUIObject().setEventManager(
			this.getUIEventManagerBuilder().getSystemIndicatorsFormEventManager(systemIndicatorsWrapper)
		);

		SOZResponse response = new SOZResponse();
		response.setWrapper(systemIndicatorsWrapper);

		return response;
	}

	public SOZResponse loadSystemSettingsForm(SOZRequest request) throws SOZException {
		try {
			UcValueTypeContainer systemSettingsTypes = null;

			UcValueTypeInteger valueTypeInteger = (UcValueTypeInteger) this.getDataController()
				.getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Integer");

			// Starts from a clone of the domain's integer type and renames it; the name serves as
			// the system property key below and as the field name that gets the digit filter.
			UcValueTypeInteger valueTypeRequestDeadlineWarningDays = (UcValueTypeInteger) valueTypeInteger.clone();
			valueTypeRequestDeadlineWarningDays.setId("requestdeadline_warningdays");
			valueTypeRequestDeadlineWarningDays.setName("requestdeadline_warningdays");
			valueTypeRequestDeadlineWarningDays.getUIExtension().setCaption(
				"Оповещать о приближении сроков обработки запроса от НКЦ КИ за кол-во дней"
			);
			valueTypeRequestDeadlineWarningDays.setMandatory(true);

			systemSettingsTypes = new UcValueTypeContainer(
				new UcValueType[] { valueTypeRequestDeadlineWarningDays }
			);
			UcValueContainer systemSettingsValues = new UcValueContainer(systemSettingsTypes);

			// Setting values come from system properties named after the value type ('$' stands for '.')
			{
				String key = null;
				for (UcValue systemSettingsValue : systemSettingsValues.getValues()) {
					// The name "requestdeadline_warningdays" has no '$', so the key is the name
					// unchanged; a name like "a$b" would read property "a.b", and a missing
					// property yields "0".
					key = StringUtils.replace(systemSettingsValue.getValueType().getName(), "$", ".");
					systemSettingsValue
						.setValue(System.getProperty(key, "0"));
				}
			}

			// Turns the single value type into form field metadata for the form target, with "uib"
			// passed as the third argument.
			List<IscUIFieldMeta> systemSettingsFields =
				IscUIHelper.convertUcValueTypes(systemSettingsTypes, IscUIHelper.TARGET_UI_FORM, "uib");

			{
				// Every field gets height 50 and width 500, and the width matches the second form
				// column set later.
				com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(
					systemSettingsFields,
					new Object[] { "height", 50, "width", 500 }
				);
				// Only the field whose fieldName equals the setting's name gets the "[0-9]" key
				// press filter, so its input accepts digit keys only.
				com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(
					systemSettingsFields, "fieldName", valueTypeRequestDeadlineWarningDays.getName(),
					new Object[]{ "keyPressFilter", "[0-9]" }
				);
			}

			UIAnyWrapper formWrapper = this.prepareSystemSettingsForm(
				request, systemSettingsValues, systemSettingsFields
			);
			SOZResponse response = new SOZResponse();
			response.setWrapper(formWrapper);
			// The title is set after the wrapper is placed in the response, which still works
			// because the response holds this same wrapper object.
			formWrapper.setTitle("Настройки приложения");

			return response;
		} catch (Exception exc) {
			throw new SOZException(
				Constants.ERROR_SYSTEM, exc
			);
		}
	}

	/**
	 * Assembles the generic form template with layout, data binding, a save and cancel toolbar and
	 * the event manager, and carries the filled values and user name as wrapper attributes.
	 */
	private UIAnyWrapper prepareSystemSettingsForm(
		SOZRequest request, UcValueContainer systemSettingsValues,
		List<IscUIFieldMeta> systemSettingsFields
	) {
		UIAnyWrapper formWrapper = new UIAnyWrapper(
			IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Form.template")
		);
		IscUIObject formUIObject = formWrapper.getData().getAnyUIObject();

		{
			String saveStateCommand = "IscHelper.formSaveState";
			formWrapper.setMethod(
				"saveState", saveStateCommand
			);
			// The first column is 400 wide for titles and the second is 500 wide for inputs.
			String[] colWidths = new String[] {
				"400",
				"500"
			};
			formWrapper.setProperty("colWidths", colWidths);
			formWrapper.setProperty("titleAlign", "left");
			// The form's own object ID goes into the data request parameters, so fetches made by
			// the client name this form.
			formWrapper.setProperty("dataURLParams", "ID=" + formUIObject.getID());
			formWrapper.setProperty(
				"autoFetchData", true
			);
			formWrapper.setProperty(
				"dataSourceFields", systemSettingsFields
			);
		}

		{
			// Index 0 holds save and index 1 holds cancel, and that order is kept in the list
			// passed as toolbarButtons.
			IscUIObject[] formButtons = new IscUIObject[2];
			{
				UIAnyWrapper saveButtonWrapper = new UIAnyWrapper(
					IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template")
				);
				saveButtonWrapper.setProperty("title", "Сохранить");
				saveButtonWrapper.setProperty("action", "save");
				// Points the button at the form by its object ID, and the cancel button does the
				// same.
				saveButtonWrapper.setProperty("parentComponentID", formUIObject.getID());

				saveButtonWrapper.getData().getAnyUIObject().setMethod(
					"click", "IscHelper.objectSave"
				);

				formButtons[0] = saveButtonWrapper.getData().getAnyUIObject();
			}
			{
				UIAnyWrapper cancelButtonWrapper = new UIAnyWrapper(
					IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("Button.template")
				);
				cancelButtonWrapper.setProperty("title", "Отмена");
				cancelButtonWrapper.setProperty("action", "cancel");
				cancelButtonWrapper.setProperty("parentComponentID", formUIObject.getID());

				cancelButtonWrapper.getData().getAnyUIObject().setMethod(
					"click", "IscHelper.objectEditCancel"
				);

				formButtons[1] = cancelButtonWrapper.getData().getAnyUIObject();
			}
			formWrapper.setProperty("toolbarButtons", Arrays.asList(formButtons));
		}

		formWrapper.setProperty("dataSourceFields", systemSettingsFields);
		// The values filled from system properties and the requesting user's name go to the
		// wrapper as attributes, set before the event manager is bound.
		formWrapper.setAttribute("systemSettingsValues", systemSettingsValues);
		formWrapper.setAttribute("userName", request.getSession().getUcSession().getUserName());
		// Bound last, after every property and attribute of the wrapper is set.
		formUIObject.setEventManager(this.getUIEventManagerBuilder().getSystemSettingsFormEventManager(formWrapper));

		return formWrapper;
	}

}
