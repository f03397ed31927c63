/*
 * Drives the incident form as an event manager: it decides which toolbar buttons and fields are
 * shown or editable, keeps the attachment slots in step with the incident's file values, and
 * answers every client request routed to the form. `perform` branches first on which dialog the
 * request belongs to (through the `dialog` or `recordId` parameter) and then on the action.
 * Form-level actions read and write the incident held in the UI object's `incident` attribute, and
 * many of them call the server through the data controller proxy. Confirmation dialogs keep their
 * input in a `UcValueContainer` stored under the dialog's own name. Their `continue` step hands
 * that container to `incidentConfirmOrReject` or `resourceConnectOrDisconnect`. After any change
 * that replaces the incident, the code stores the new copy and then re-runs `updateFormState` and
 * `customizeAttachmentFields`, so buttons and fields match the saved data.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.common.utils.document.ContentHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.FileDescriptor;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentHelperFields;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentPhase;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibNodeObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.server.controller.GriibController;
import com.fennoria.uib.server.controller.IncidentController;
import com.fennoria.uib.server.controller.NodeController;
import com.fennoria.uib.server.controller.OrderController;
import com.ui.proxy.smartclient.data.ObjectResultSet;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * UI state is shared through the UI object's attributes and properties rather than fields:
 * `incident`, `griib`, `uibConfirm`, `totalAmount`, the dialog containers and the previous/next
 * ids all live there between requests.
 */
class IncidentForm_EventManager extends AIncidentAnyWrapperEventManager implements IIncidentFormEventManager
{
	private static final long serialVersionUID = 1L;

	/**
	 * Error and warning output goes to the logger category of IncidentUIEventManagerBuilder, not
	 * to a category named after this class.
	 */
	private static Logger logger = Logger.getLogger(IncidentUIEventManagerBuilder.class);
	/**
	 * Audit records go to the `useroperations` category as semicolon-separated fields: object
	 * code, class, operation code, OK/NOK state, user designation, orgunit id, and finally the
	 * incident number text.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");

	/**
	 * Recomputes visibility and editability from the current incident, the request action and the
	 * user's role, writing `inherit` to show and `hidden` to hide. It must run again whenever the
	 * `incident` attribute is replaced, which is why the dialog handlers call it after saving.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void updateFormState(final SOZRequest request)
	{
		// The incident must already be stored under the `incident` attribute; every branch below
		// dereferences it without a null check.
		final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
		final String action = request.getAction();
		// The state is read as the index of the single selected list item. Index 0 is the only
		// state that allows editing and registration, 6 is the state that enables confirm/reject,
		// and 7 governs the print button, the closure code field and the fake-incident limit.
		final int incidentState = incident.getState().getSingleListItem().getIndex();
		// Read-only when any one condition holds: external incident, a viewing or deleting action,
		// already sent to ESPP, or a state other than 0. For example, an internal incident in
		// state 0 opened with action `edit` and not yet sent gets readOnly false, so the save
		// button shows.
		final boolean readOnly = incident.getExternal().getValue() || action.equals("display") || action.equals("delete") || action.equals("view") || incident.getSendToESPP().getValue() || incident.getExternal().getValue() || incidentState != 0;
		final String userId = this.getUIObject().getAttribute("userId", String.class);
		final SozUserRole role = this.getUIObject().getAttribute("role", SozUserRole.class);
		final GriibController griibController = this.getDataController().getController("uibGriib", GriibController.class);
		// Starts as true only when the save button is visible. Each later branch that reveals a
		// button sets it to true, and the final value chooses between showing the toolbar and
		// showing the open-window bar.
		boolean atLeastOneButton = !readOnly;
		// Each button is first hidden here and only switched on by a matching rule below, so a
		// button shown on an earlier call never lingers after the incident changes.
		this.getUIObject().setProperty("save_visibility", (!readOnly ? "inherit" : "hidden"));
		this.getUIObject().setProperty("processInUib_visibility", "hidden");
		this.getUIObject().setProperty("fakeIncident_visibility", "hidden");
		// The fake-incident button needs all of these: state below 7, not sent to ESPP, no ESPP
		// number, and an orgunit or global operator role.
		if(incidentState < 7 && !incident.getSendToESPP().getValue() && incident.getEsppNumber().isEmpty() && (role.isOperatorOrgunit() || role.isOperatorGlobal()))
			this.getUIObject().setProperty("fakeIncident_visibility", "inherit");

		// Registration needs state 0, no ESPP link, an operator role and a linked order. It also
		// needs the user to belong to a work group for the incident's orgunit, whose list index is
		// passed as a string.
		if(incidentState == 0 && !incident.getSendToESPP().getValue() && incident.getEsppNumber().isEmpty() && (role.isOperatorOrgunit() || role.isOperatorGlobal()) && !incident.getIorder().isEmpty())
		{
			// A null id means the user has no work group for this orgunit, so the register button
			// stays hidden.
			final String userGriibId = griibController.getUserGriibId(userId, String.valueOf(incident.getOrgunit().getSingleListItem().getIndex()));
			if(userGriibId != null)
			{
				final UibGriib griib = (UibGriib) griibController.getUcObject(userGriibId);
				// The group is cached as the `griib` attribute. The `processInUib` action reads it
				// for the confirmation text, and the `processInUibConfirm` reply passes its id to
				// the server, so both depend on this call having run first.
				this.getUIObject().setAttribute("griib", griib);
				this.getUIObject().setProperty("processInUib_visibility", "inherit");
				this.getUIObject().setProperty("processInUib_caption", "Зарегистрировать");
				atLeastOneButton = true;
			}
		}
		// Second use of the same button, this time as incident processing: it applies once the
		// state is above 0 and a processing order exists. It cannot clash with the registration
		// rule above, because that rule needs state 0.
		if(incident.getEsppNumber().isEmpty() && !incident.getIorder().isEmpty() && incidentState > 0 && !incident.getProcessingOrder().isEmpty())
		{
			this.getUIObject().setProperty("processInUib_visibility", "inherit");
			this.getUIObject().setProperty("processInUib_caption", "Отработка инцидента");
			atLeastOneButton = true;
		}
		//resource connection confirmation
		this.getUIObject().setProperty("rqConnect_visibility", "hidden");
		// The five confirmation buttons below all start hidden. Only an ESPP-linked incident
		// viewed by an operator can reveal any of them.
		this.getUIObject().setProperty("rqDisconnect_visibility", "hidden");
		this.getUIObject().setProperty("rqUnapprovedDisconnect_visibility", "hidden");
		this.getUIObject().setProperty("uibConfirm_visibility", "hidden");
		this.getUIObject().setProperty("uibReject_visibility", "hidden");
		if(!incident.getEsppNumber().isEmpty() && (role.isOperatorOrgunit() || role.isOperatorGlobal()))
		{
			// Confirm and reject appear together, and only in state 6 with influence index 2 or
			// more before any operator action. Because of the else-if, the resource approval
			// buttons can never show at the same time.
			if(!incident.getOperatorActionPerformed().getValue() && incidentState == 6 && incident.getInfluence().getSingleListItem().getIndex() >= 2)
			{
				this.getUIObject().setProperty("uibConfirm_visibility", "inherit");
				this.getUIObject().setProperty("uibReject_visibility", "inherit");
				atLeastOneButton = true;
			}
			else if(incidentState < 6 && incident.getRqConfirmRequired().getValue() > 0)
			{
				// RqConfirmRequired selects the approval kind: 1 is connect, 2 is disconnect, 3 is
				// unapproved disconnect. Each button shows only while its status text is still
				// empty; kinds 2 and 3 both check the disconnect status. For example, value 3 with
				// an empty disconnect status reveals only rqUnapprovedDisconnect.
				if(incident.getRqConfirmRequired().equals(1) && incident.getStatusRqConnect().isEmpty())
				{
					this.getUIObject().setProperty("rqConnect_visibility", "inherit");
					atLeastOneButton = true;
				}
				else if(incident.getRqConfirmRequired().equals(2) && incident.getStatusRqDisconnect().isEmpty())
				{
					this.getUIObject().setProperty("rqDisconnect_visibility", "inherit");
					atLeastOneButton = true;
				}
				else if(incident.getRqConfirmRequired().equals(3) && incident.getStatusRqDisconnect().isEmpty())
				{
					this.getUIObject().setProperty("rqUnapprovedDisconnect_visibility", "inherit");
					atLeastOneButton = true;
				}
			}
		}

		// The take-responsibility button is always hidden by this method, even though `perform`
		// still handles its action and dialog.
		this.getUIObject().setProperty("takeResponsibility_visibility", "hidden");
		// Print becomes available once an operator action has been recorded or the incident is in
		// state 7.
		if(!incident.getOperatorActionPerformed().getValue() && incidentState != 7)
			this.getUIObject().setProperty("print_visibility", "hidden");
		else
		{
			this.getUIObject().setProperty("print_visibility", "inherit");
			atLeastOneButton = true;
		}
		// The toolbar and the open-window bar are complementary: exactly one of them is visible.
		this.getUIObject().setProperty("toolbar_visibility", (atLeastOneButton ? "inherit" : "hidden"));
		this.getUIObject().setProperty("openWindowBar_visibility", (atLeastOneButton ? "hidden" : "inherit"));

		// Every field is locked first, and fields marked `readOnlyDisplay=readOnly` get the
		// read-only text style. The editable block further down then only has to unlock specific
		// fields.
		List<IscUIFieldMeta> allFormFields = this.getUIObject().getAttribute("allFormFields", List.class);
		IscUIHelper.setProperties(allFormFields, "canEdit", false);
		IscUIHelper.setPropertiesConditionBased(allFormFields, "readOnlyDisplay", "readOnly", "textBoxStyle", "uibTextItemReadOnly");

		List<IscUIFieldMeta> detailFormFields = this.getUIObject().getProperty("detailFormDataSourceFields", List.class);
		// The closure code field in the detail form is shown only when the incident state equals
		// 7.
		IscUIHelper.setPropertiesConditionBased(detailFormFields, "fieldName", incident.getClosureCode().getValueType().getName(), "visible", incident.getState().equals(7));

		//if allowed to edit:
		if(incidentState == 0 && incident.getEsppNumber().isEmpty() && !incident.getSendToESPP().getValue() && !incident.getExternal().getValue())
		{
			// Each call unlocks one named field and gives it the editable style matching its
			// widget. The agent-installed flag keeps its existing style.
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_ShortDescription", "canEdit", true, "textBoxStyle", "uibTextItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_Type", "canEdit", true, "textBoxStyle", "uibSelectItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_Category", "canEdit", true, "textBoxStyle", "uibTextItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_Influence", "canEdit", true, "textBoxStyle", "uibTextItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_Description", "canEdit", true, "textBoxStyle", "uibTextAreaItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_IpAddress", "canEdit", true, "textBoxStyle", "uibTextItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_PcName", "canEdit", true, "textBoxStyle", "uibTextItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_OsVersion", "canEdit", true, "textBoxStyle", "uibTextItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_SozAgentInstalled", "canEdit", true);
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_PoKAVInstalled", "canEdit", true, "textBoxStyle", "uibTextItem");
			IscUIHelper.setPropertiesConditionBased(allFormFields, "fieldName", "Type_Incident_AntivirusUpdateDate", "canEdit", true, "textBoxStyle", "uibTextItem");
		}

		// Clears the cached serialized form so the next render sends the changed properties.
		this.getUIObject().resetSerializeCache();
	}

	/**
	 * Rebuilds the attachments form from the incident's file values. In the editable state it
	 * keeps exactly one trailing empty slot, so the user can always upload one more file. The
	 * rebuilt value types are published under the `attachmentsForm` key for later `get` requests.
	 */
	@Override
	public void customizeAttachmentFields()
	{
		try
		{
			final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
			final int incidentState = incident.getState().getSingleListItem().getIndex();
			final List<String> attachmentsFormValueTypeNames = new ArrayList<>();
			// A slot is added only when the list is empty or its last entry holds a file. Two
			// filled slots gain a third, empty one, while a list that already ends in an empty
			// slot is left alone, so repeated calls do not grow it.
			if(incidentState == 0 && incident.getEsppNumber().isEmpty() && !incident.getSendToESPP().getValue() && (incident.getFileValues().isEmpty() || !incident.getFileValues().get(incident.getFileValues().size() - 1).isEmpty()))
			{
				try
				{
					incident.addFileValue();
				}
				catch(final UCatalogException ucexc)
				{
					// Failing to add a slot is reported as a fatal system error, unlike the other
					// catalog errors in this method.
					throw new SOZException(Constants.ERROR_FATAL_SYSTEM, ucexc);
				}
			}
			// The file value types' names, in list order, drive both the value type lookup and the
			// field metadata, so fields appear in slot order.
			for(final UcValueFile valueFile : incident.getFileValues())
				attachmentsFormValueTypeNames.add(valueFile.getValueType().getName());
			final UcValueTypeComposition incidentValueType = (UcValueTypeComposition) incident.getValue().getValueType();
			final Collection<UcValueType> attachmentsFormValueTypes = BusinessDataHandler.getValueTypesByFieldNames(incidentValueType, attachmentsFormValueTypeNames);
			final List<IscUIFieldMeta> attachmentsFormFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(incidentValueType, attachmentsFormValueTypeNames, com.fennoria.soz.ui.helpers.IscUIHelper.TARGET_UI_FORM, "uib");

			// The shared map from form name to value types is what the `get` action with a `form`
			// parameter serializes against. The map must already exist as an attribute; this call
			// only replaces its `attachmentsForm` entry.
			final Map<String, Collection<UcValueType>> valueTypes = this.getUIObject().getAttribute("valueTypes", Map.class);
			valueTypes.put("attachmentsForm", attachmentsFormValueTypes);
			this.getUIObject().setProperty("attachmentsFormDataSourceFields", attachmentsFormFields);

			// All attachment fields get height 30 and no title; fields of type `canvas` are then
			// raised to height 300.
			IscUIHelper.setProperties(attachmentsFormFields, "height", 30);
			IscUIHelper.setProperties(attachmentsFormFields, "showTitle", false);
			IscUIHelper.setPropertiesConditionBased(attachmentsFormFields, "type", "canvas", "height", 300);
			// Uses the same editability rule as the editable block in `updateFormState`, so
			// attachments and main fields unlock and lock together.
			if(incidentState == 0 && incident.getEsppNumber().isEmpty() && !incident.getSendToESPP().getValue() && !incident.getExternal().getValue())
				IscUIHelper.setProperties(attachmentsFormFields, "canEdit", true);
			else IscUIHelper.setProperties(attachmentsFormFields, "canEdit", false);

			this.getUIObject().resetSerializeCache();
		}
		catch(final UCatalogException ucexc)
		{
			// Catalog errors while building the form surface as a generic system error.
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	/**
	 * Entry point for every client request to this form; it returns one response and in some
	 * branches swaps it for the server's. Requests without a dialog context come first, followed
	 * by the two value-container dialogs (resource/confirm and fake incident) and then the yes/no
	 * dialogs. A request matching no branch gets an empty response.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public IResponse perform(final IRequest request)
	{
		final SOZRequest sozRequest = (SOZRequest) request;
		String action = sozRequest.getAction();
		// A missing action is treated as `get`, so plain data fetches need no action parameter.
		if(action == null)
			action = "get";
		SOZResponse response = new SOZResponse();
		// Form-level requests carry no `dialog` parameter and no `recordId` naming either
		// container dialog. File actions inside those dialogs arrive with `recordId` instead of
		// `dialog`, so both parameters have to be checked.
		if((request.get("dialog") == null) && (request.get("recordId") == null || !request.get("recordId").equals("uibIncidentConfirm") && !request.get("recordId").equals("fakeIncidentConfirm")))
		{
			// Saves the incident: validate first, then rebuild the file descriptors, persist, and
			// finally offer auto-registration or close the tab.
			if("continue".equals(action))
			{
				UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				boolean saveSuccess = false;
				try
				{
					// The validator returns field names mapped to error codes. Any entry stops the
					// save and sends the field-to-message map back as JSON, so the form can mark
					// the fields.
					final Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(incident.getValue(), false);
					if(invalidFields.size() > 0)
					{
						final Map<String, String> invalidFieldErrors = new HashMap<>();
						for(final String fieldName : invalidFields.keySet())
						{
							final int error = invalidFields.get(fieldName);
							invalidFieldErrors.put(fieldName, com.fennoria.lib.ucatalog.common.Constants.getValidationMessage(error));
						}
						response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.serializeMap2JSON(invalidFieldErrors));
					}
					else
					{
						try
						{
							// Descriptors are rebuilt from scratch on every save and skip empty
							// slots, so the trailing empty slot kept by
							// `customizeAttachmentFields` is never stored.
							incident.getFilesDescriptor().clear();
							for(final UcValueFile valueFile : incident.getFileValues())
							{
								if(valueFile.isEmpty())
									continue;
								incident.getFilesDescriptor().add(new FileDescriptor(valueFile.getFileName(), valueFile.getFileExtension(), valueFile.getFileDescription(), valueFile.getDataLength(), valueFile.getUrl(), valueFile.getCheckSum()));
							}
							// FilesProcessed is reset to false only when at least one file is
							// attached; otherwise the flag is left as it was.
							if(!incident.getFilesDescriptor().isEmpty())
								incident.getFilesProcessed().setValue(false);
						}
						catch(final UCatalogException ucexc)
						{
							throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
						}
						// The server returns the stored copy, and later steps use it for the
						// auto-register check and the audit line.
						incident = (UibIncident)this.getDataControllerProxy().invokeServerMethod((SOZRequest)request, "uibIncident", "save", true, "dataObject", incident).get("dataObject");
						// The flag flips only after the save returns, so a thrown save is audited
						// as NOK by the finally block.
						saveSuccess = true;
						UibGriib autoRegisterGriib = null;
						// Auto-registration is looked up only for a saved incident still in state
						// 0; otherwise the value stays null and the tab is closed.
						if(incident.getState().equals(0))
							autoRegisterGriib = this.getDataController().getController("uibOrder", OrderController.class).getAutoRegisterGriib(incident);
						if(autoRegisterGriib != null)
						{
							// The dialog is named `autoRegisterConfirm`, so its yes/no answer
							// comes back to the `autoRegisterConfirm` branch, which starts the
							// incident and closes the tab.
							final UIAnyWrapper autoRegisterConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("YesNoDialog.template", "autoRegisterConfirm"));
							autoRegisterConfirmDialog.getData().getAnyUIObject().setProperty("contents", "Выполнить автоматическую регистрацию инцидента в рабочей группе " + autoRegisterGriib.getName().getText() + "?");
							autoRegisterConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
							autoRegisterConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", false);
							this.addDialog(response, autoRegisterConfirmDialog);
						}
						else this.getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
					}
				}
				finally
				{
					// Runs on every outcome, validation failures included. For example, a form
					// with one invalid field never reaches the save, leaves saveSuccess false, and
					// is logged under operation 228 as NOK.
					userOperationsLogger.info("70;Class_Incident;228;" + (saveSuccess ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";" + sozRequest.getUserDesignation() + ";" + sozRequest.getUserOrgunitId() + ";номер инцидента: " + incident.getInumber().getText());
				}
			}
			else if("get".equals(action))
			{
				//get selectList content
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// A `form` parameter returns the incident as JSON, limited to the value types
				// registered for that form name in the `valueTypes` map.
				if(request.get("form") != null)
				{
					final String form = request.get("form");
					response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(incident, (Collection) this.getUIObject().getAttribute("valueTypes", Map.class).get(form)));
				}
				else if(request.get("list") != null)
				{
					if("incidentPhaseList".equals(request.get("list")))
					{
						//get processing order steps (none while the incident has no processing order)
						ObjectResultSet<UibStep> steps = null;
						final boolean refresh = steps == null || (request.get("refresh") != null && Boolean.parseBoolean(request.get("refresh")));
						if(refresh)
						{
							try
							{
								// Without a processing order an empty result set is returned.
								// Otherwise the order's steps are loaded with the value types
								// registered under the list name `incidentPhaseList`.
								steps = incident.getProcessingOrder().isEmpty() ? new ObjectResultSet<UibStep>() : this.getDataController().getController("uibOrder", OrderController.class).getJSONOrderSteps(incident.getProcessingOrder().getObjectId(), (Collection) this.getUIObject().getAttribute("valueTypes", Map.class).get(request.get("list")));
							}
							catch(final UCatalogException ucexc)
							{
								throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
							}
						}
						// Line breaks inside step texts become HTML breaks for display in the
						// grid.
						response.addResult("SIMPLEASYNCHRESULT", steps.getJson().replaceAll("\n", "<br />"));
					}
					else if("incidentNodeList".equals(request.get("list")))
					{
						// The cached total row count lives in the `totalAmount` attribute; -1
						// marks that nothing has been cached yet and forces a refresh.
						int totalAmount = this.getUIObject().getAttribute("totalAmount") == null ? -1 : this.getUIObject().getAttribute("totalAmount", Integer.class);
						final String sortField = sozRequest.getNonEmpty("sortField");
						final String sortDirection = sozRequest.getNonEmpty("sortDirection");
						// The previous sort is read before it is overwritten just below; an empty
						// or missing direction counts as `ascending`.
						String originalSortField = this.getUIObject().getProperty("incidentNodeList_sortField", String.class);
						String originalSortDirection = this.getUIObject().getProperty("incidentNodeList_sortDirection", String.class);

						if(originalSortDirection == null || originalSortDirection.equals(""))
							originalSortDirection = "ascending";

						// The new sort is stored now, while the comparison that follows still uses
						// the old copies read above.
						this.getUIObject().setProperty("incidentNodeList_sortField", sortField);
						this.getUIObject().setProperty("incidentNodeList_sortDirection", sortDirection);
						// A reload is needed when no count is cached yet or when the sort field or
						// direction changed since the last request.
						final boolean refresh = totalAmount == -1 || !originalSortField.equals(sortField) || !originalSortDirection.equals(sortDirection);
						int startRow = Integer.parseInt(request.get("startRow"));
						int endRow = Integer.parseInt(request.get("endRow"));
						if(refresh)
						{
							// On a reload the requested window is ignored and rows 0 to 75 are
							// returned. For example, a user at rows 150–225 who changes the sort
							// receives rows 0–75 with the new total.
							startRow = 0;
							endRow = 75;
						}

						final ObjectResultSet<UibNodeObject> nodeObjects = this.getDataController().getController("uibNode", NodeController.class).getJSONIncidentNodes(incident.getId(), startRow, endRow, sortField, sortDirection);
						if(refresh)
						{
							// The total is recounted only on a reload; other requests reuse the
							// cached count.
							totalAmount = this.getDataController().getController("uibNode", NodeController.class).getIncidentNodesAmount(incident.getId());
							this.getUIObject().setAttribute("totalAmount", totalAmount);
							this.getUIObject().setProperty("sortField", sortField);
							this.getUIObject().setProperty("sortDirection", sortDirection);
						}
						// The grid expects a JavaScript object literal holding `totalRows` and the
						// `data` array.
						response.addResult("SIMPLEASYNCHRESULT", "{totalRows: " + totalAmount + ", data: " + nodeObjects.getJson() + "}");
					}
					else if("incidentProtocolsList".equals(request.get("list")))
					{
						// Builds the protocols list as title/text pairs for five incident fields,
						// using each field's UI caption as the title and `-` when the field is
						// empty. Semicolons in the protocol become HTML breaks. When the closure
						// code equals the text written by the fake-incident flow, a further entry
						// repeats the closure comment under a fixed caption.
						response.addResult("SIMPLEASYNCHRESULT",
								"[{title: \"" + incident.getProtocol().getValueType().getUIExtension().getCaption() + "\", text: \"" + (!incident.getProtocol().isEmpty() ? com.fennoria.soz.ui.helpers.IscUIHelper.stringValue2JSON(incident.getProtocol().getText().replaceAll(";", "<br />")) : "-") + "\"},"
										+ "{title: \"" + incident.getClosureComment().getValueType().getUIExtension().getCaption() + "\", text: \"" + (!incident.getClosureComment().isEmpty() ? com.fennoria.soz.ui.helpers.IscUIHelper.stringValue2JSON(incident.getClosureComment().getText()) : "-") + "\"},"
										+ "{title: \"" + incident.getSolution().getValueType().getUIExtension().getCaption() + "\", text: \"" + (!incident.getSolution().isEmpty() ? com.fennoria.soz.ui.helpers.IscUIHelper.stringValue2JSON(incident.getSolution().getText()) : "-") + "\"},"
										+ "{title: \"" + incident.getAvoidRepeatedHint().getValueType().getUIExtension().getCaption() + "\", text: \"" + (!incident.getAvoidRepeatedHint().isEmpty() ? com.fennoria.soz.ui.helpers.IscUIHelper.stringValue2JSON(incident.getAvoidRepeatedHint().getText()) : "-") + "\"},"
										+ "{title: \"" + incident.getNotificationJournal().getValueType().getUIExtension().getCaption() + "\", text: \"" + (!incident.getNotificationJournal().isEmpty() ? com.fennoria.soz.ui.helpers.IscUIHelper.stringValue2JSON(incident.getNotificationJournal().getText()) : "-") + "\"}"
										+ (incident.getClosureCode().equals("ложное срабатывание") ? ",{title: \"Причина определения ложного срабатывания\", text: \"" + com.fennoria.soz.ui.helpers.IscUIHelper.stringValue2JSON(incident.getClosureComment().getText()) + "\"}," : "") + "]");
					}
					else response.addResult("SIMPLEASYNCHRESULT", "[]");
				}
			}
			else if("save".equals(action))
			{
				//get parameters and save selectList content
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// Copies the posted parameters into the in-memory incident, but only for value
				// types the dynamic form marks as editable. Nothing is persisted here; the save to
				// the server happens on `continue`.
				BusinessDataHandler.getValueFromMap(incident.getValue(), sozRequest, true, true, com.fennoria.soz.ui.helpers.IscUIHelper.getDynamicFormEditableValueTypeNames((UcValueTypeComposition) incident.getValue().getValueType()));
				response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(incident, (Collection) this.getUIObject().getAttribute("valueTypes", Map.class).get(request.get("form"))));
			}
			else if("print".equals(action))
			{
				// The report HTML comes from the server, and its body tag is rewritten to print
				// itself on load in the browser.
				boolean operationOk = false;
				String reportResult;
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				try
				{
					reportResult = (String) this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "report", true, "incidentId", incident.getId()).get("reportResult");
					response.put("print", reportResult.replaceAll("<body>", "<body onLoad=\"window.print();\">"));
					operationOk = true;
				}
				finally
				{
					// Operation 4 is audited with the orgunit taken from the wrapper's description
					// items rather than from the request.
					userOperationsLogger.info("70;Class_Incident;4;" + (operationOk ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";" + sozRequest.getUserDesignation() + ";" + this.getWrapper().getProperties().getAdditionalDescriptionItem("orgunitId") + ";номер инцидента: " + incident.getInumber().getText());
				}
			}
			else if("refreshPrevNextRefs".equals(action))
			{
				// The parent of the current tab is the incident list. Its grid keeps the ids of
				// the listed incidents as a comma-separated string in the `objectIds` attribute.
				final UIWrapper incidentListWrapper = this.getTaskExplorerWrapper().getData().getTaskWrapper(this.getTaskExplorerWrapper().getData().getCurrentParentTaskId(sozRequest.get("clientTabId")));
				if(incidentListWrapper instanceof UIAnyWrapper)
				{
					final String objectIds = (((UIAnyWrapper) incidentListWrapper).getData().getAnyUIObject().getRootComponent().getProperty("searchFormListGrid", IscUIObject.class)).getAttribute("objectIds", String.class);
					final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
					String previousTaskRef = null;
					String nextTaskRef = null;
					int commaAmount;
					// With no comma there is only one id, so both neighbours stay null; an id that
					// is not found also leaves both null. The three branches handle the incident
					// at the start of the string, at the end, or in the middle.
					if((commaAmount = TextUtils.countMatches(objectIds, ",")) > 0)
					{
						if(objectIds.startsWith(incident.getId() + ","))
						{
							// First position: the next id runs from after the first comma to the
							// second comma, or to the end when only two ids exist. For `a,b,c` and
							// id `a`, this yields `b`.
							final int firstCommaIndex = objectIds.indexOf(",");
							if(commaAmount > 1)
								nextTaskRef = objectIds.substring(firstCommaIndex + 1, objectIds.indexOf(",", firstCommaIndex + 1));
							else nextTaskRef = objectIds.substring(firstCommaIndex + 1);
						}
						else if(objectIds.endsWith("," + incident.getId()))
						{
							// Last position: the previous id lies between the second-to-last comma
							// and the last one, or is the whole prefix when only two ids exist.
							// For `a,b,c` and id `c`, this yields `b`.
							final int lastCommaIndex = objectIds.lastIndexOf(",");
							if(commaAmount > 1)
								previousTaskRef = objectIds.substring(objectIds.lastIndexOf(",", lastCommaIndex - 1) + 1, lastCommaIndex);
							else previousTaskRef = objectIds.substring(0, lastCommaIndex);
						}
						else
						{
							final int incidentIdIndex;
							// Middle position, found by searching `,id,`. For `a,b,c,d` and id
							// `c`, the match index is 3; the previous comma at 1 gives `b`, and
							// the next id starts at 3+1+2=6 and, with no later comma, runs to the
							// end, giving `d`.
							if((incidentIdIndex = objectIds.indexOf("," + incident.getId() + ",")) != -1)
							{
								final int previousCommaIndex = objectIds.lastIndexOf(",", incidentIdIndex - 1);
								if(previousCommaIndex != -1)
									previousTaskRef = objectIds.substring(previousCommaIndex + 1, incidentIdIndex);
								else previousTaskRef = objectIds.substring(0, incidentIdIndex);
								final int incidentIdLength = incident.getId().length();
								// The offset of 2 skips the comma before and after the id, so the
								// search starts at the first character of the next id.
								final int nextCommaIndex = objectIds.indexOf(",", incidentIdIndex + incidentIdLength + 2);
								if(nextCommaIndex != -1)
									nextTaskRef = objectIds.substring(incidentIdIndex + incidentIdLength + 2, nextCommaIndex);
								else nextTaskRef = objectIds.substring(incidentIdIndex + incidentIdLength + 2);
							}
						}
					}
					// The raw ids go to attributes for the `next` and `previous` actions; the
					// visible properties hold the matching incident numbers looked up through the
					// data controller.
					this.getUIObject().setAttribute("previousTaskRefId", previousTaskRef);
					this.getUIObject().setAttribute("nextTaskRefId", nextTaskRef);
					this.getUIObject().setProperty("previousTaskRef", previousTaskRef != null ? this.getDataController().getIncidentNumber(previousTaskRef) : null);
					this.getUIObject().setProperty("nextTaskRef", nextTaskRef != null ? this.getDataController().getIncidentNumber(nextTaskRef) : null);
				}
			}
			else if("sendToEspp".equals(action))
			{
				// Only asks for confirmation; the actual send happens when the `sendToEsppConfirm`
				// dialog answers yes.
				confirmSendingToEspp(sozRequest, response);
			}
			else if("uploadFile".equals(action))
			{
				// Fills the slot named by `fileValueTypeName`, then appends a new empty slot. The
				// later `customizeAttachmentFields` call therefore sees an empty last slot and
				// adds no second one.
				if(sozRequest.getFileParameters() != null)
				{
					final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
					final UcValueFile valueFile =  (UcValueFile) ((UcValueComposition) incident.getValue()).getValueByValueTypeName(sozRequest.get("fileValueTypeName"));
					this.transferUpload2FileValue(sozRequest, incident, valueFile);
					try
					{
						incident.addFileValue();
						this.customizeAttachmentFields();
						this.getUIObject().resetSerializeCache();
					}
					catch(final UCatalogException ucexc)
					{
						throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
					}
				}
			}
			else if("downloadFile".equals(action))
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// The pseudo name `report` means the generated Word report rather than a stored
				// attachment.
				if(sozRequest.get("fileValueTypeName").equals("report"))
					this.downloadIncidentReport(sozRequest, response, incident);
				else
				{
					final UcValueComposition incidentValue = (UcValueComposition) incident.getValue();
					this.downloadFile(sozRequest, response, incidentValue);
				}
			}
			else if("removeFile".equals(action))
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				final UcValueComposition incidentValue = (UcValueComposition) incident.getValue();
				// Drops the slot from the incident's file list. Rebuilding the attachment fields
				// afterwards restores a trailing empty slot if the incident is still editable.
				final UcValueFile valueFile =  (UcValueFile) incidentValue.getValueByValueTypeName(sozRequest.get("fileValueTypeName"));
				try
				{
					incident.getFileValues().remove(valueFile);
				}
				catch(final UCatalogException ucexc)
				{
					throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
				}
				this.customizeAttachmentFields();
				response.addResult("REFRESHWRAPPER", this.getWrapper());
			}
			else if("takeResponsibility".equals(action))
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// Asks a one-time yes/no question showing the incident number, with the ESPP
				// number in parentheses when it exists; the answer arrives in the
				// `takeResponsibility` dialog branch.
				final UIAnyWrapper takeResponsibilityConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("YesNoDialog.template", "takeResponsibility"));
				takeResponsibilityConfirmDialog.getData().getAnyUIObject().setProperty("contents", "<i>Взять под контроль соблюдение сроков и порядка обработки инцидента ИБ " + incident.getInumber().getText() + (!incident.getEsppNumber().isEmpty() ? " (" + incident.getEsppNumber().getText() + ")" : "") + "?</i>");
				takeResponsibilityConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
				takeResponsibilityConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", true);
				this.addOneTimeDialog(response, takeResponsibilityConfirmDialog);
			}
			else if("openOrder".equals(action))
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// Opens the linked order's view as a separate tab named after the order id, using
				// the wrapper and title returned by the server.
				final String orderId = incident.getIorder().getObjectId();
				final SOZResponse getOrderResponse = this.getDataControllerProxy().invokeServerMethod((SOZRequest) request, "uibOrder", "view", false, "id", orderId);
				this.addTask("viewOrder_" + orderId, false, getOrderResponse.getWrapper(), getOrderResponse.getWrapper().getTitle(), getOrderResponse.getWrapper().getTitle(), sozRequest.get("clientTabId"));
			}
			else if("check".equals(action)) //check for incident changes
			{
				// Client polling for concurrent changes. An incident without an id has not been
				// stored yet and is skipped.
				UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				if(incident.getId() != null && !"".equals(incident.getId()))
				{
					final long incidentVersion = this.getDataController().getIncidentVersion(incident.getId(), 2);
					// The stored version is compared with the one held in memory. On a mismatch
					// the incident is reloaded, stored back into the attribute, the wrapper is
					// refreshed and the buttons are recomputed.
					if(incident.getVersion() != incidentVersion) //incident changed, redraw wrapper
					{
						incident = this.getDataControllerProxy().invokeServerMethod((SOZRequest) request, "uibIncident", "get", true, "id", incident.getId()).get("dataObject", UibIncident.class);
						this.getUIObject().setAttribute("incident", incident);
						response.addResult("REFRESHWRAPPER", this.getWrapper());
						this.updateFormState((SOZRequest) request);
					}
				}
				// Some result is always returned, so a poll with no changes still gets the `DUMMY`
				// answer.
				if(!response.isResult())
					response.addResult("ASYNCHRESULT", "DUMMY"); //no changes to wrapper
			}
			else if("uibConfirm".equals(action) || "uibReject".equals(action)) //incident confirmation / rejection
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// Confirm and reject both require a responsible operator; without one, only an
				// explanation dialog is shown.
				if(incident.getOperatorId().isEmpty())
				{
					final UIAnyWrapper noResponsibleOperatorDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
					noResponsibleOperatorDialog.getData().getAnyUIObject().setProperty("contents", "Невозможно выполнить действие т.к. инцидент не взят на контроль сотрудником РЦБ<br /><i>(для взятия инцидента на контроль на сотрудника должна быть назначена роль Аудитор ИБ)</i>");
					this.addOneTimeDialog(response, noResponsibleOperatorDialog);
				}
				else
				{
					boolean incidentProcessingViolation = false;
					// The phase check runs only for confirmation of incidents with influence index
					// 2 or more and a linked order; rejection goes straight to the dialog.
					if("uibConfirm".equals(action) && incident.getInfluence().getSingleListItem().getIndex() >= 2 && !incident.getIorder().isEmpty()) //check processing violation
					{
						final OrderController orderController = this.getDataController().getController("uibOrder", OrderController.class);
						final List<UibStep> steps = BusinessDataHandler.convert2ObjectList(orderController.getOrderStepsList(incident.getIorder().getObjectId()), UibStep.class);
						final List<UibIncidentPhase> incidentPhases = BusinessDataHandler.convert2ObjectList(this.getDataController().getIncidentPhases(incident), UibIncidentPhase.class);
						// An incident with no recorded phases counts as a violation outright.
						if(incidentPhases.isEmpty())
							incidentProcessingViolation = true;
						else
						{
							// Each phase type name is lowercased and given the fixed suffix so it
							// can match the wording of step descriptions.
							final Set<String> incidentPhaseTypes = new TreeSet<>();
							for(final UibIncidentPhase incidentPhase : incidentPhases)
								incidentPhaseTypes.add(incidentPhase.getType().getSingleListItem().getName().toLowerCase() + " инцидента иб");
							final Set<String> stepNames = new TreeSet<>();
							for(final UibStep step : steps)
							{
								final String stepName = step.getDescription().getText();
								// Steps whose lowercased description starts with the registration
								// or closure prefix are left out, since phases are not recorded
								// for them.
								if(!stepName.toLowerCase().startsWith("регистрация") && !stepName.toLowerCase().startsWith("закрытие"))
									stepNames.add(stepName.toLowerCase());
							}
							// The check is a set comparison, so order and duplicates are ignored.
							// For example, phases {X} give `x инцидента иб`; steps for
							// registration, `X инцидента ИБ` and closure reduce to the same
							// one-element set, so no violation is raised.
							incidentProcessingViolation = !incidentPhaseTypes.equals(stepNames);
						}
					}
					// On a violation the user must first confirm in
					// `incidentProcessingViolationConfirm`, whose yes answer opens the confirm
					// dialog with action `uibConfirm`.
					if(incidentProcessingViolation)
					{
						final UIAnyWrapper incidentProcessingViolationConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("YesNoDialog.template", "incidentProcessingViolationConfirm"));
						incidentProcessingViolationConfirmDialog.getData().getAnyUIObject().setProperty("contents", "<b>ВНИМАНИЕ</b>: не выполнены все фазы отработки инцидента ИБ в соответствии с утвержденным регламентом реагирования (нарушение порядка реагирования)!<br /><br />Продолжить?");
						incidentProcessingViolationConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
						incidentProcessingViolationConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", true);
						this.addOneTimeDialog(response, incidentProcessingViolationConfirmDialog);
					}
					else this.createIncidentConfirmRejectDialog(sozRequest, response, sozRequest.getAction(), incident);
				}
			}
			else if("rqDisconnect".equals(action) || "rqConnect".equals(action) || "rqUnapprovedDisconnect".equals(action)) //resource disconnect/connect
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				if(incident.getOperatorId().isEmpty())
				{
					final UIAnyWrapper noResponsibleOperatorDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
					noResponsibleOperatorDialog.getData().getAnyUIObject().setProperty("contents", "Невозможно выполнить действие т.к. инцидент не взят на контроль сотрудником РЦБ<br /><i>(для взятия инцидента на контроль на сотрудника должна быть назначена роль Аудитор ИБ)</i>");
					this.addOneTimeDialog(response, noResponsibleOperatorDialog);
				}
				else
				{
					final String dialog = "uibIncidentConfirm";
					final UcValueTypeContainer valueTypeContainer;
					try
					{
						// The dialog holds three values: the resource-agreed list, the status
						// field matching the approval kind (connect for kind 1, disconnect
						// otherwise), and a clone of the first file type. Three values is how the
						// dialog's `continue` step tells it apart from the two-value
						// confirm/reject dialog.
						valueTypeContainer = new UcValueTypeContainer(incident.getResourceAgreed().getValueType(), incident.getRqConfirmRequired().equals(1) ? incident.getStatusRqConnect().getValueType() : incident.getStatusRqDisconnect().getValueType(), (UcValueType) incident.getFirstFile().getValueType().clone());
					}
					catch(final CloneNotSupportedException cnsexc)
					{
						// A failed clone is treated as a fatal system error.
						throw new SOZException(Constants.ERROR_FATAL_SYSTEM, cnsexc);
					}
					final UcValueContainer valueContainer = new UcValueContainer(valueTypeContainer);
					// The agreement list is preset to the yes item, so the dialog opens with that
					// choice selected.
					valueContainer.getValue(incident.getResourceAgreed().getValueType().getName(), UcValueList.class).setValue(UibIncidentHelperFields.FIELD_Type_Incident_ResourceAgreed_Yes);
					// Stored under the dialog name `uibIncidentConfirm`; the dialog's `save`,
					// `get`, `continue` and file actions all fetch the container by that key.
					this.getUIObject().setAttribute(dialog, valueContainer);
					final List<IscUIFieldMeta> incidentConfirmFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(valueTypeContainer, "uib");
					IscUIHelper.setProperties(incidentConfirmFields, "height", 30, "required", false);
					// Text areas are raised to height 150, and the agreement list may not be left
					// empty.
					IscUIHelper.setPropertiesConditionBased(incidentConfirmFields, "type", "textArea", "height", 150);
					IscUIHelper.setPropertiesConditionBased(incidentConfirmFields, "fieldName", "Type_Incident_ResourceAgreed", "allowEmptyValue", false);
					//resource disconnect/connect confirmation dialog
					final UIAnyWrapper uibIncidentConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("uibIncidentConfirmDialog.template", dialog));
					// The title follows the approval kind: 1 is connect, 2 is disconnect, and any
					// other value is the unapproved disconnect.
					uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("title", incident.getRqConfirmRequired().equals(1) ? "Согласование подключения ресурса к СПД" : (incident.getRqConfirmRequired().equals(2) ? "Согласование отключения ресурса от СПД" : "Согласование оперативного отключения ресурса от СПД"));
					uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
					uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", false);
					uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("incidentConfirmFormDataSourceFields", incidentConfirmFields);
					this.addDialog(response, uibIncidentConfirmDialog);
				}
			}
			else if("fakeIncident".equals(action)) //fake incident
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				final String dialog = "fakeIncidentConfirm";
				// The dialog holds only the incident's closure comment type, which the
				// fake-incident `continue` step reads back by its field name.
				final UcValueTypeContainer valueTypeContainer = new UcValueTypeContainer(incident.getClosureComment().getValueType());
				final String closureCommentCaption = incident.getClosureComment().getValueType().getUIExtension().getCaption();
				// The caption is swapped only while field metadata is generated and restored right
				// after. The dialog shows the false-alarm caption, while the incident's own
				// caption used elsewhere, such as in the protocols list, stays unchanged.
				incident.getClosureComment().getValueType().getUIExtension().setCaption("Причина определения ложного срабатывания");
				final UcValueContainer valueContainer = new UcValueContainer(valueTypeContainer);
				this.getUIObject().setAttribute(dialog, valueContainer);
				final List<IscUIFieldMeta> fakeIncidentConfirmFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(valueTypeContainer, "uib");
				incident.getClosureComment().getValueType().getUIExtension().setCaption(closureCommentCaption);
				// Only the text area is restyled: wide, two columns, title on top, and not
				// required at form level, since `continue` checks for emptiness itself.
				IscUIHelper.setPropertiesConditionBased(fakeIncidentConfirmFields, "type", "textArea", "height", 200, "width", 650, "colSpan", 2, "titleOrientation", "top", "required", false);
				//fake incident confirmation dialog
				final UIAnyWrapper fakeIncidentConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("uibIncidentConfirmDialog.template", dialog));
				fakeIncidentConfirmDialog.getData().getAnyUIObject().setProperty("title", "Инцидент будет закрыт, т.к. является результатом ложного срабатывания. Необходимо указать причину.");
				fakeIncidentConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
				fakeIncidentConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", false);
				fakeIncidentConfirmDialog.getData().getAnyUIObject().setProperty("incidentConfirmFormDataSourceFields", fakeIncidentConfirmFields);
				this.addDialog(response, fakeIncidentConfirmDialog);
			}
			else if("processInUib".equals(action)) //incident registration/processing
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// At most one processing tab is kept per incident id; if it is already open, it is
				// brought to the front instead.
				final String taskId = "processIncidentInUib_" + incident.getId();
				if(!this.isTask(taskId))
				{
					// In state 0 the user confirms registration in the work group cached by
					// `updateFormState`. In later states processing starts on the server at once
					// and its wrapper opens as a new tab.
					if(incident.getState().equals(0))
					{
						final UibGriib griib = (UibGriib) this.getUIObject().getAttribute("griib");
						final UIAnyWrapper processInUibConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("YesNoDialog.template", "processInUibConfirm"));
						processInUibConfirmDialog.getData().getAnyUIObject().setProperty("contents", "Отработать инцидент в рабочей группе " + griib.getName().getText() + "?");
						processInUibConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
						processInUibConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", true);
						this.addOneTimeDialog(response, processInUibConfirmDialog);
					}
					else
					{
						response = this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "start", false, "incidentId", incident.getId());
						this.addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
					}
				}
				else this.setCurrentTask(taskId, sozRequest.get("clientTabId"));
			}
			else if("selectTab".equals(action)) //select tab #
			{
				// Remembers the selected tab on the UI object, so a redraw reopens the same tab.
				this.getUIObject().setProperty("selectedTab", Integer.parseInt(request.get("tabNum")));
				response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
			}
			else if("next".equals(action) || "previous".equals(action)) //next/previous incident
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// The attribute name is built from the action, giving `nextTaskRefId` or
				// `previousTaskRefId` as stored by `refreshPrevNextRefs`.
				final String anotherIncidentId = this.getUIObject().getAttribute(action + "TaskRefId", String.class);

				//open another window
				final String currentTaskId = this.getTaskExplorerWrapper().getData().getCurrentTaskId(sozRequest.get("clientTabId"));
				// The neighbour's tab id is the current tab id with the incident id replaced. For
				// example, a tab id ending `_42` with neighbour 43 becomes one ending `_43`.
				final String anotherTaskId = currentTaskId.replaceAll(incident.getId(), anotherIncidentId);
				// The current tab is closed before the neighbour opens, so browsing does not pile
				// up tabs.
				this.getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
				if(!this.isTask(anotherTaskId))
				{
					// The same request is reused: first as an `edit` for the neighbour id, then
					// renamed to `refreshPrevNextRefs` and passed to the new wrapper's own event
					// manager, so the new form computes its own neighbours.
					sozRequest.put("id", anotherIncidentId);
					response = this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "edit", false);
					this.addTask(anotherTaskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
					sozRequest.put("action", "refreshPrevNextRefs");
					((UIAnyWrapper)response.getWrapper()).getData().getAnyUIObject().getEventManager().perform(sozRequest);
				}
				else this.setCurrentTask(anotherTaskId, sozRequest.get("clientTabId"));
			}
			else if("filePreview".equals(action)) //preview file
			{
				try
				{
					final String fileValueTypeName = request.get("fileValueTypeName");
					final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
					final UcValueFile valueFile = (UcValueFile) ((UcValueComposition) incident.getValue()).getValueByValueTypeName(fileValueTypeName);
					// The file's bytes are decoded as UTF-8 text for inline preview.
					response.addResult("SIMPLEASYNCHRESULT", new String(valueFile.getData(), "UTF-8"));
				}
				catch(final UnsupportedEncodingException ueexc)
				{
					throw new SOZException(Constants.ERROR_SYSTEM, ueexc);
				}
			}
			else response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
		else if((request.get("dialog") != null && "uibIncidentConfirm".equals(request.get("dialog"))) || ((request.get("recordId") != null) && "uibIncidentConfirm".equals(request.get("recordId"))))
		{
			// Copies posted values into every value of the dialog container. A missing container
			// is only logged and answered with status 0.
			if("save".equals(action))
			{
				//get parameters and save selectList content
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("dialog"), UcValueContainer.class);
				if(valueContainer == null)
				{
					logger.warn("Suspicious behaviour - value container is null, sozRequest: " + sozRequest);
					response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
				}
				else
				{
					for(final UcValue value : valueContainer.getValues())
						BusinessDataHandler.getValueFromMap(value, sozRequest, false, true, null);
					response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(request.get("dialog"), valueContainer.getValues()));
				}
			}
			else if("continue".equals(action)) //saving incident confirm/reject
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("dialog"), UcValueContainer.class);
				// Three values mark the resource approval dialog; otherwise it is confirm/reject,
				// with the direction taken from the `uibConfirm` attribute set when the dialog was
				// created.
				if(valueContainer.getValues().size() == 3) //resource connect / disconnect
					this.resourceConnectOrDisconnect(sozRequest, response, incident, valueContainer);
				else this.incidentConfirmOrReject(sozRequest, response, incident, valueContainer, this.getUIObject().getAttribute("uibConfirm", Boolean.class));
				// The handlers add results both on success and on a validation error; a validation
				// error leaves the dialog open showing the field messages.
				if(!response.isResult())
					this.closeDialog(response, request.get("dialog"));
			}
			else if("get".equals(action))
			{
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("dialog"), UcValueContainer.class);
				if(valueContainer != null)
					response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(request.get("dialog"), valueContainer.getValues()));
				else response.addResult("SIMPLEASYNCHRESULT", "[]");
			}
			else if("cancel".equals(action))
			{
				this.closeDialog(response, request.get("dialog"));
			}
			else if("uploadFile".equals(action))
			{
				if(sozRequest.getFileParameters() != null)
				{
					final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
					// Inside the dialog, files are addressed by `recordId`, which names the
					// dialog's container, and by the file type name.
					final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("recordId"), UcValueContainer.class);
					final UcValueFile valueFile = valueContainer.getValue(request.get("fileValueTypeName"), UcValueFile.class);
					this.transferUpload2FileValue(sozRequest, incident, valueFile);
				}
			}
			else if("downloadFile".equals(action))
			{
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("recordId"), UcValueContainer.class);
				final UcValueFile valueFile = valueContainer.getValue(request.get("fileValueTypeName"), UcValueFile.class);
				this.downloadFile(sozRequest, response, valueFile);
			}
			else if("removeFile".equals(action))
			{
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("recordId"), UcValueContainer.class);
				final UcValueFile valueFile = valueContainer.getValue(request.get("fileValueTypeName"), UcValueFile.class);
				// Clears the file name and deletes the stored copy, found under the static files
				// folder plus the file's URL. If the delete fails, the file is scheduled for
				// deletion when the JVM exits.
				valueFile.setFileName(null);
				final File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
				final File targetFile = new File(staticFilesDir.getAbsolutePath() + valueFile.getUrl());
				if(targetFile.exists() && !targetFile.delete())
					targetFile.deleteOnExit();
				// Only the dialog's data is refreshed, identified by its record id, not the whole
				// form.
				response.addResult("REFRESHWRAPPERDATA", request.get("recordId"));
			}
		}
		else if((request.get("dialog") != null && "fakeIncidentConfirm".equals(request.get("dialog"))) || ((request.get("recordId") != null) && "fakeIncidentConfirm".equals(request.get("recordId"))))
		{
			// Same container editing as in the resource/confirm dialog, but for the fake-incident
			// container.
			if("save".equals(action))
			{
				//get parameters and save selectList content
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("dialog"), UcValueContainer.class);
				if(valueContainer == null)
				{
					logger.warn("Suspicious behaviour - value container is null, sozRequest: " + sozRequest);
					response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
				}
				else
				{
					for(final UcValue value : valueContainer.getValues())
						BusinessDataHandler.getValueFromMap(value, sozRequest, false, true, null);
					response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(request.get("dialog"), valueContainer.getValues()));
				}
			}
			else if("continue".equals(action)) //saving fake incident
			{
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(sozRequest.get("dialog"), UcValueContainer.class);
				final UcValueText closureCommentValue = valueContainer.getValue("Type_Incident_ClosureComment", UcValueText.class);
				// The reason is mandatory, and a text that is blank after trimming counts as
				// empty; the error reuses the standard mandatory-field message.
				if(closureCommentValue.isEmpty() || (closureCommentValue.getText() != null && "".equals(closureCommentValue.getText().trim())))
				{
					final Map<String, String> invalidFieldErrors = new HashMap<>();
					invalidFieldErrors.put("Type_Incident_ClosureComment", com.fennoria.lib.ucatalog.common.Constants.getValidationMessage(com.fennoria.lib.ucatalog.common.Constants.ERROR_VALIDATION_MANDATORY));
					response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.serializeMap2JSON(invalidFieldErrors));
				}
				else
				{
					UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
					// Marks the incident as a false alarm and closes it: this closure code text is
					// the one the protocols list checks, and state 7 is the closed state. It is
					// then saved and the returned copy is stored.
					incident.getClosureCode().setText("ложное срабатывание");
					incident.getClosureComment().setText(closureCommentValue.getText());
					incident.getState().setValue(7);
					incident = this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "save", true, "dataObject", incident).get("dataObject", UibIncident.class);
					this.getUIObject().setAttribute("incident", incident);
					response.addResult("REFRESHWRAPPER", this.getWrapper());
					// Buttons and attachments are recomputed for the closed incident before the
					// dialog is closed.
					updateFormState(sozRequest);
					customizeAttachmentFields();
					this.closeDialog(response, sozRequest.get("dialog"));
				}
			}
			else if("get".equals(action))
			{
				final UcValueContainer valueContainer = this.getUIObject().getAttribute(request.get("dialog"), UcValueContainer.class);
				if(valueContainer != null)
					response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(request.get("dialog"), valueContainer.getValues()));
				else response.addResult("SIMPLEASYNCHRESULT", "[]");
			}
			else if("cancel".equals(action))
			{
				this.closeDialog(response, request.get("dialog"));
			}
		}
		else if(request.get("dialog") != null && "sendToEsppConfirm".equals(request.get("dialog")))
		{
			if("yes".equals(action) || "no".equals(action))
			{
				// The dialog closes on either answer; only yes tries the send.
				this.closeDialog(response, request.get("dialog"));
				if("yes".equals(action))
				{
					try
					{
						// A SOZException from the send is turned into an info dialog saying the
						// incident will be sent soon. Whatever happens, the finally block
						// refreshes the form so the sent flag and buttons show the new state.
						this.sendToEspp((SOZRequest) request, response);
					}
					catch(final SOZException sozexc)
					{
						final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
						final UIAnyWrapper sendToEsppFailureDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
						sendToEsppFailureDialog.getData().getAnyUIObject().setProperty("contents", "Инцидент с номером <b>" + incident.getInumber().getText() + "</b> будет отправлен в ЕСПП в ближайшее время");
						this.addOneTimeDialog(response, sendToEsppFailureDialog);
					}
					finally
					{
						response.addResult("REFRESHWRAPPER", this.getWrapper());
						updateFormState((SOZRequest) request);
						customizeAttachmentFields();
					}
				}
			}
		}
		else if(request.get("dialog") != null && "takeResponsibility".equals(request.get("dialog")))
		{
			if("yes".equals(action))
			{
				// Runs the server call and then refreshes. A failure that `takeResponsibility`
				// rethrows skips the refresh and propagates.
				takeResponsibility((SOZRequest) request, response);
				response.addResult("REFRESHWRAPPER", this.getWrapper());
				updateFormState((SOZRequest) request);
				customizeAttachmentFields();
			}
		}
		else if(request.get("dialog") != null && "incidentProcessingViolationConfirm".equals(request.get("dialog")))
		{
			if("yes".equals(action))
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// After the user accepts the phase violation, the normal confirm dialog opens with
				// the confirm direction.
				createIncidentConfirmRejectDialog(sozRequest, response, "uibConfirm", incident);
			}
		}
		else if(request.get("dialog") != null && "processInUibConfirm".equals(request.get("dialog")))
		{
			if("yes".equals(action))
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// Depends on `updateFormState` having cached the work group under `griib`; the
				// server starts processing in that group and the result opens as a tab.
				final String griibId = this.getUIObject().getAttribute("griib", UibGriib.class).getId();
				final String taskId = "processIncidentInUib_" + incident.getId();
				response = this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "start", false, "incidentId", incident.getId(), "griibId", griibId);
				this.addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
			}
		}
		else if(request.get("dialog") != null && "autoRegisterConfirm".equals(request.get("dialog")))
		{
			if("yes".equals(action))
			{
				final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
				// A yes starts the incident on the server. On either answer the dialog and the
				// current tab are closed, the same end as a save without auto-registration.
				this.getDataControllerProxy().invokeServerMethod((SOZRequest) request, "uibIncident", "start", true, "id", incident.getId()).get("dataObject");
			}
			closeDialog(response, request.get("dialog"));
			this.getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
		}
		return response;
	}

	/**
	 * Builds the yes/no question for sending to ESPP; the dialog is not one-time, and its answer
	 * is routed by the name `sendToEsppConfirm`.
	 */
	private void confirmSendingToEspp(final SOZRequest sozRequest, final SOZResponse response)
	{
		final UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
		final UIAnyWrapper sendToEsppConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("YesNoDialog.template", "sendToEsppConfirm"));
		sendToEsppConfirmDialog.getData().getAnyUIObject().setProperty("contents", "<i>Отправить инцидент с номером <b>" + incident.getInumber().getText() + "</b> в ЕСПП?</i>");
		sendToEsppConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
		sendToEsppConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", false);
		this.addDialog(response, sendToEsppConfirmDialog);
	}

	/**
	 * Prepares the confirm/reject dialog with two values, closure comment first and a cloned
	 * first-file type second. The confirm/reject handler relies on that order, and on the count
	 * being two so the dialog's `continue` step routes to it.
	 */
	private void createIncidentConfirmRejectDialog(final SOZRequest request, final SOZResponse response, final String action, final UibIncident incident)
	{
		final String dialog = "uibIncidentConfirm";
		final UcValueTypeContainer valueTypeContainer;
		try
		{
			valueTypeContainer = new UcValueTypeContainer(incident.getClosureComment().getValueType(), (UcValueType) incident.getFirstFile().getValueType().clone());
		}
		catch(final CloneNotSupportedException cnsexc)
		{
			throw new SOZException(Constants.ERROR_FATAL_SYSTEM, cnsexc);
		}
		final UcValueContainer valueContainer = new UcValueContainer(valueTypeContainer);
		// The container replaces whatever the resource approval dialog stored under the same name,
		// so only one of the two dialogs can be pending at a time.
		this.getUIObject().setAttribute(dialog, valueContainer);
		final List<IscUIFieldMeta> incidentConfirmFields = com.fennoria.soz.ui.helpers.IscUIHelper.convertUcValueTypes(valueTypeContainer, "uib");
		IscUIHelper.setProperties(incidentConfirmFields, "height", 30, "required", false);
		// Text areas are raised to height 190 here, taller than in the resource approval dialog.
		IscUIHelper.setPropertiesConditionBased(incidentConfirmFields, "type", "textArea", "height", 190);
		//incident confirmation / rejection dialog
		final UIAnyWrapper uibIncidentConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibIncidentConfirmDialog.template", dialog));
		uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("title", "uibConfirm".equals(action) ? "Подтверждение закрытия инцидента" : "Возврат инцидента в работу");
		uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("componentID", this.getUIObject().getID());
		uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", false);
		uibIncidentConfirmDialog.getData().getAnyUIObject().setProperty("incidentConfirmFormDataSourceFields", incidentConfirmFields);
		this.addDialog(response, uibIncidentConfirmDialog);
		// Records the direction after the dialog is built; the dialog's `continue` step reads it
		// back as a Boolean.
		this.getUIObject().setAttribute("uibConfirm", "uibConfirm".equals(action));
	}

	/**
	 * Asks the server to make the user responsible for the incident. A business error that carries
	 * an incident is shown to the user and counts as success. Any other error is appended to the
	 * incident's log, the incident is saved, and the error is rethrown with support contacts.
	 */
	private void takeResponsibility(final SOZRequest sozRequest, final SOZResponse response)
	{
		boolean operationOk = false;
		UibIncident incident = this.getUIObject().getAttribute("incident", UibIncident.class);
		try
		{
			incident = (UibIncident)this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "takeResponsibility", true, "id", incident.getId()).get("dataObject");
			operationOk = true;
		}
		catch(final Exception exc)
		{
			// Accepts a business SOZException carrying an attachment either as the exception
			// itself or as its direct cause.
			if(exc instanceof SOZException && ((SOZException) exc).isBusinessException() && ((SOZException) exc).getAttachment() != null || exc.getCause() != null && exc.getCause() instanceof SOZException && ((SOZException)exc.getCause()).isBusinessException() && ((SOZException)exc.getCause()).getAttachment() != null)
			{
				final SOZException sozexc = (exc instanceof SOZException) ? (SOZException) exc : (SOZException) exc.getCause();
				// The attached incident replaces the local one, so the finally block stores the
				// server's version.
				incident = (UibIncident) sozexc.getAttachment();
				final UIAnyWrapper errorMessageDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
				errorMessageDialog.getData().getAnyUIObject().setProperty("contents", sozexc.getMessage());
				this.addOneTimeDialog(response, errorMessageDialog);
				operationOk = true;
			}
			else
			{
				logger.error("IncidentAnyWrapperCommonEventManager --> takeResponsibility", exc);
				final StringBuilder logStr = new StringBuilder();
				// The log is extended, not replaced: existing text is kept and separated from the
				// new entry by a blank line.
				if(!incident.getUibLog().isEmpty())
				{
					logStr.append(incident.getUibLog().getText());
					logStr.append("\n\n");
				}
				// The timestamp is shifted through `IncidentController` for the incident's orgunit
				// before it is formatted into the log entry.
				final Date currentDate = IncidentController.shiftDateByRoad(incident.getOrgunit(), new Date(), false);
				logStr.append("[").append(DateTimeUtils.dateTimeInputFormat().format(currentDate)).append("] Ошибка ").append(" взятия инцидента на контроль ").append(incident.getInumber().getText()).append("\nПричина: ").append(exc.getMessage());
				incident.getUibLog().setText(logStr.toString());
				incident = (UibIncident)this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "save", true, "dataObject", incident).get("dataObject");
				final Exception sozexc = (exc.getCause() != null && exc.getCause() instanceof SOZException) ? (Exception)exc.getCause() : exc;
				// The support contacts depend on the message. If it mentions ЕСПП, the
				// `soz_settings.espp_support_email` property and the espp phone are used;
				// otherwise the uib ones.
				final String problemSystem = sozexc.getMessage() != null && sozexc.getMessage().indexOf("ЕСПП") != -1 ? "espp" : "uib";
				final String errorMessage = "Ошибка взятия инцидента на контроль " + incident.getInumber().getText() + "\nПричина: " + sozexc.getMessage() + "\nСлужба поддержки: email: " + ApplicationProperties.getSystemProperty("soz_settings." + problemSystem + "_support_email") + "\nтелефон: " + IncidentController.getSupportPhoneByRoad(problemSystem, incident.getOrgunit());
				// The original SOZException code is kept when there is one; otherwise the error is
				// reported as a database access error.
				throw new SOZException(sozexc instanceof SOZException ? ((SOZException)sozexc).getCode() : Constants.ERROR_DATABASE_ACCESS, errorMessage, sozexc, true);
			}
		}
		finally
		{
			// Runs on every path, so the attribute always holds the latest known incident and
			// operation 11 is audited with its number.
			this.getUIObject().setAttribute("incident", incident);
			userOperationsLogger.info("70;Class_Incident;11;" + (operationOk ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";" + sozRequest.getUserDesignation() + ";" + this.getWrapper().getProperties().getAdditionalDescriptionItem("orgunitId") + ";номер инцидента: " + incident.getInumber().getText());
		}
	}

	/**
	 * Produces a Word 97 file from the server's HTML report. The file name includes the incident
	 * number and, when present, the ESPP number in parentheses.
	 */
	private void downloadIncidentReport(final SOZRequest sozRequest, final SOZResponse response, final UibIncident incident)
	{
		boolean operationOk = false;
		try
		{
			response.getFileDetails().setFileName("Отчет по инциденту " + incident.getInumber().getText() + (!incident.getEsppNumber().isEmpty() ? " (" + incident.getEsppNumber().getText() + ")" : "") + ".doc");
			response.getFileDetails().setFileMimeType("application/msword");
			response.getFileDetails().setFileExtension("doc");
			final ContentHandler contentHandler = new ContentHandler();
			final Map<String, String> settings = new HashMap<>(2);
			// The converter's scratch file name gets a millisecond timestamp, so concurrent
			// downloads use different names in the `temp` folder.
			settings.put("fileName", "test_" + System.currentTimeMillis());
			settings.put("tmpPath", "temp");
			contentHandler.initialize(settings);
			String reportResult = (String) this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "report", true, "incidentId", incident.getId()).get("reportResult");
			// CSS border rules are renamed so the converter ignores them, and table `border="0"`
			// becomes `border="1"`. For example, `border: none` turns into `xborder: none`; the
			// second replacement cannot match the result of the first, because `xborder:` contains
			// no `border-`.
			reportResult = reportResult.replaceAll("border:", "xborder:").replaceAll("border-", "xborder-").replaceAll(" border=\"0\"", " border=\"1\"");
			// The HTML is encoded as UTF-8 bytes before conversion.
			final byte[] docFileContent = contentHandler.convert2Other(reportResult.getBytes("UTF8"), "htm", "MS Word 97");
			response.getFileDetails().setFileContent(docFileContent);
			operationOk = true;
			response.addResult("SIMPLEASYNCHRESULT", "true");
		}
		catch(final UnsupportedEncodingException useexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, useexc);
		}
		catch(final UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void incidentConfirmOrReject(final SOZRequest sozRequest, final SOZResponse response, UibIncident incident, final UcValueContainer valueContainer, final boolean confirm)
	{
		// The closure comment is read by position 0, matching the order set in
		// `createIncidentConfirmRejectDialog`.
		final UcValueText closureComment = valueContainer.getValue(0, UcValueText.class);
		if(closureComment.isEmpty())
		{
			// An empty comment returns a field error and leaves the dialog open; nothing is sent.
			final String error = "Необходимо указать результаты расследования по инциденту";
			final Map<String,String> invalidFieldErrors = new HashMap<>();
			invalidFieldErrors.put(closureComment.getValueType().getName(), error);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.serializeMap2JSON(invalidFieldErrors));
		}
		else
		{
			final FileDescriptor fileDescriptor;
			// The dialog's file is looked up by the name of the incident's first file type, the
			// type its cloned field was built from.
			final UcValueFile file = valueContainer.getValue(incident.getFirstFile().getValueType().getName(), UcValueFile.class);
			if(!file.isEmpty())
			{
				// An attached file becomes a descriptor for the server and is also named at the
				// end of the comment.
				fileDescriptor = new FileDescriptor(file.getFileName(), file.getFileExtension(), file.getFileDescription(), file.getDataLength(), file.getUrl(), file.getCheckSum());
				if(closureComment.isEmpty())
					closureComment.setText("вложение: " + file.getFileName());
				else closureComment.setText(closureComment.getText() + "\nвложение: " + file.getFileName());
			}
			else fileDescriptor = null;
			// The user is prefixed to the comment. For example, comment `done`, file `a.pdf` and
			// user `U1` give `(пользователь: U1)`, then `done`, then `вложение: a.pdf` on separate
			// lines.
			closureComment.setText("(пользователь: " + sozRequest.getUserDesignation() + ")\n" + closureComment.getText());
			boolean showInfoDialog = true;
			try
			{
				// `helper3` is called for confirmation and `helper4` for rejection, each with the
				// incident id, the final comment and the optional file descriptor.
				this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", confirm ? "helper3" : "helper4", true, "id", incident.getId(), "closureComment", closureComment.getText(), "closureFile", fileDescriptor);
			}
			catch(final Exception exc)
			{
				if(exc instanceof SOZException && ((SOZException) exc).isBusinessException() && ((SOZException) exc).getAttachment() != null || exc.getCause() != null && exc.getCause() instanceof SOZException && ((SOZException)exc.getCause()).isBusinessException() && ((SOZException)exc.getCause()).getAttachment() != null)
				{
					final SOZException sozexc = (exc instanceof SOZException) ? (SOZException) exc : (SOZException) exc.getCause();
					incident = (UibIncident) sozexc.getAttachment();
					final UIAnyWrapper errorMessageDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
					errorMessageDialog.getData().getAnyUIObject().setProperty("contents", sozexc.getMessage());
					this.addOneTimeDialog(response, errorMessageDialog);
					// A business error with an attached incident is shown as is, and the generic
					// info dialog is suppressed.
					showInfoDialog = false;
				}
				else
				{
					// The message comes from the exception itself if it is a SOZException,
					// otherwise from a SOZException cause, otherwise from the plain exception.
					final String exceptionMessage = (exc instanceof SOZException) ? ((SOZException)exc).getMessage() : (exc.getCause() != null && exc.getCause() instanceof SOZException) ? ((SOZException)exc.getCause()).getMessage() : exc.getMessage();
					logger.error("confirmIncident --> incidentId: " + incident.getId(), exc);
					final StringBuilder logStr = new StringBuilder();
					if(!incident.getUibLog().isEmpty())
					{
						logStr.append(incident.getUibLog().getText());
						logStr.append("\n\n");
					}
					final Date currentDate = IncidentController.shiftDateByRoad(incident.getOrgunit(), new Date(), false);
					// The failed attempt is appended to the UIB log with the shifted timestamp,
					// the incident number and the ESPP number.
					logStr.append("[" + DateTimeUtils.dateTimeInputFormat().format(currentDate) + "] Ошибка" + (!confirm ? " возобновления работы над инцидентом " : " подтверждения закрытия инцидента ") + incident.getInumber().getText() + " (" + incident.getEsppNumber().getText() + ")" + "\nПричина: " + exceptionMessage);
					incident.getUibLog().setText(logStr.toString());
					// The builder is emptied and reused to extend the closure protocol with the
					// attempt and the comment under its field caption.
					logStr.delete(0, logStr.length());
					if(!incident.getClosureProtocol().isEmpty())
					{
						logStr.append(incident.getClosureProtocol().getText());
						logStr.append("\n\n");
					}
					logStr.append(DateTimeUtils.dateTimeInputFormat().format(currentDate) + "\nОшибка" + (!confirm ? " возобновления работы над инцидентом " : " подтверждения закрытия инцидента "));
					logStr.append("\n" + closureComment.getValueType().getUIExtension().getCaption() + ": " + closureComment.getText());
					incident.getClosureProtocol().setText(logStr.toString());
					// For external incidents whose number does not start with the `Е` prefix, a
					// change flag is also set.
					if(incident.getExternal().getValue() && !incident.getInumber().getText().startsWith("Е"))
						incident.getChanged4UIBm().setValue(true);
					incident.getClosureComment().setText(closureComment.getText());
					if(fileDescriptor != null)
					{
						try
						{
							incident.getFilesDescriptor().add(fileDescriptor);
						}
						catch(final UCatalogException ucexc)
						{
							throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
						}
					}
					// The outcome is recorded locally: comment, file, confirmation time, operator
					// action done, and work resumed only for a rejection. The incident is then
					// saved, so the decision is kept even though the call failed.
					incident.getUibConfirmedTime().setValue(currentDate);
					incident.getOperatorActionPerformed().setValue(true);
					incident.getWorkResumed().setValue(!confirm);
					incident = (UibIncident)this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "save", true, "dataObject", incident).get("dataObject");
					final String problemSystem = exceptionMessage != null && exceptionMessage.indexOf("ЕСПП") != -1 ? "espp" : "uib";
					if(!showInfoDialog)
					{
						final String errorMessage = "Ошибка" + (!confirm ? " возобновления работы над инцидентом " : " подтверждения закрытия инцидента ") + incident.getInumber().getText() + " (" + incident.getEsppNumber().getText() + ")" + "\nПричина: " + exceptionMessage + "\nСлужба поддержки: email: " + ApplicationProperties.getSystemProperty("soz_settings." + problemSystem + "_support_email") + "\nтелефон: " + IncidentController.getSupportPhoneByRoad(problemSystem, incident.getOrgunit());
						throw new SOZException(Constants.ERROR_SYSTEM, errorMessage, exc, true);
					}
				}
			}
			finally
			{
				// Runs on every path past validation: it stores the incident, audits with OK
				// state, shows the pending-transfer notice unless a business message was shown,
				// refreshes the form and closes the dialog.
				this.getUIObject().setAttribute("incident", incident);
				userOperationsLogger.info("70;Class_Incident;" + (confirm ? Constants.OPERATION_UIB_CONFIRM_INCIDENT : Constants.OPERATION_UIB_REJECT_INCIDENT) + ";" + Constants.OPERATION_STATE_OK + ";" + sozRequest.getUserDesignation() + ";" + this.getWrapper().getProperties().getAdditionalDescriptionItem("orgunitId") + ";номер инцидента: " + incident.getInumber().getText());
				if(showInfoDialog)
				{
					final UIAnyWrapper sendToEsppFailureDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
					sendToEsppFailureDialog.getData().getAnyUIObject().setProperty("contents", "Информация по инциденту будет передана в ЕСПП в течение ближайшего времени");
					this.addOneTimeDialog(response, sendToEsppFailureDialog);
				}
				response.addResult("REFRESHWRAPPER", this.getWrapper());
				updateFormState(sozRequest);
				customizeAttachmentFields();
				this.closeDialog(response, sozRequest.get("dialog"));
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void resourceConnectOrDisconnect(final SOZRequest sozRequest, final SOZResponse response, UibIncident incident, final UcValueContainer valueContainer)
	{
		// The status comment is read by position 1, after the agreement list at position 0, as
		// ordered when the resource approval dialog was built.
		final UcValueText statusRqComment = valueContainer.getValue(1, UcValueText.class);
		final UcValueFile file = valueContainer.getValue(incident.getFirstFile().getValueType().getName(), UcValueFile.class);
		// At least a text or a file is required; when both are missing, both fields get the same
		// error message.
		if(statusRqComment.isEmpty() && file.isEmpty())
		{
			final String error = "Необходимо указать результат согласования (текст и/или файл)";
			final Map<String,String> invalidFieldErrors = new HashMap<>();
			invalidFieldErrors.put(statusRqComment.getValueType().getName(), error);
			invalidFieldErrors.put(file.getValueType().getName(), error);
			response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.serializeMap2JSON(invalidFieldErrors));
		}
		else
		{
			final FileDescriptor fileDescriptor;
			final UcValueList resourceAgreed = valueContainer.getValue("Type_Incident_ResourceAgreed", UcValueList.class);
			// An attached file becomes a descriptor and is named at the end of the status comment,
			// exactly as in confirm/reject.
			if(!file.isEmpty())
			{
				fileDescriptor = new FileDescriptor(file.getFileName(), file.getFileExtension(), file.getFileDescription(), file.getDataLength(), file.getUrl(), file.getCheckSum());
				if(statusRqComment.isEmpty())
					statusRqComment.setText("вложение: " + file.getFileName());
				else statusRqComment.setText(statusRqComment.getText() + "\nвложение: " + file.getFileName());
			}
			else fileDescriptor = null;
			statusRqComment.setText("(пользователь: " + sozRequest.getUserDesignation() + ")\n" + statusRqComment.getText());
			// The status text is the chosen agreement item's name, a line break, then the
			// user-prefixed comment. For example, item N with comment `ok` gives `N`, then
			// `(пользователь: U1)`, then `ok`.
			String statusRq = resourceAgreed.getSingleListItem().getName();
			statusRq += "\n" + statusRqComment.getText();
			boolean showInfoDialog = true;
			try
			{
				// `helper5` receives the incident id, the status text and the optional attachment
				// descriptor.
				this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "helper5", true, "id", incident.getId(), "statusRq", statusRq, "attachment", fileDescriptor);
			}
			catch(final Exception exc)
			{
				if(exc instanceof SOZException && ((SOZException) exc).isBusinessException() && ((SOZException) exc).getAttachment() != null || exc.getCause() != null && exc.getCause() instanceof SOZException && ((SOZException)exc.getCause()).isBusinessException() && ((SOZException)exc.getCause()).getAttachment() != null)
				{
					final SOZException sozexc = (exc instanceof SOZException) ? (SOZException) exc : (SOZException) exc.getCause();
					incident = (UibIncident) sozexc.getAttachment();
					final UIAnyWrapper errorMessageDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
					errorMessageDialog.getData().getAnyUIObject().setProperty("contents", sozexc.getMessage());
					this.addOneTimeDialog(response, errorMessageDialog);
					// A business error with an attached incident replaces the local incident and
					// suppresses the generic notice.
					showInfoDialog = false;
				}
				else
				{
					final String exceptionMessage = (exc instanceof SOZException) ? ((SOZException)exc).getMessage() : (exc.getCause() != null && exc.getCause() instanceof SOZException) ? ((SOZException)exc.getCause()).getMessage() : exc.getMessage();
					logger.error("confirmResourceConnectOrDisconnectToESPP --> incidentId: " + incident.getId(), exc);
					final Date currentDate = IncidentController.shiftDateByRoad(incident.getOrgunit(), new Date(), false);
					final StringBuilder logStr = new StringBuilder();
					if(!incident.getUibLog().isEmpty())
					{
						logStr.append(incident.getUibLog().getText());
						logStr.append("\n\n");
					}
					// For unapproved disconnects, the approval itself is logged first, with
					// timestamp, user and status, before the error entry.
					if(incident.getRqConfirmRequired().equals(3))
					{
						logStr.append("[").append(DateTimeUtils.dateTimeInputFormat().format(currentDate)).append("] ").append("Согласование оперативного отключения ресурса от СПД").append("; ").append(sozRequest.getUserDesignation());
						logStr.append("\n" + statusRq);
						logStr.append("\n\n");
					}
					logStr.append("[" + DateTimeUtils.dateTimeInputFormat().format(currentDate) + "] Ошибка" + (incident.getRqConfirmRequired().equals(1) ? " cогласования подключения ресурса к СПД " : incident.getRqConfirmRequired().equals(2) ? " cогласования отключения ресурса от СПД " : " cогласования оперативного отключения ресурса от СПД ") + incident.getInumber().getText() + " (" + incident.getEsppNumber().getText() + ")" + "\nПричина: " + exceptionMessage);
					incident.getUibLog().setText(logStr.toString());
					// Kind 1 stores the status in the connect field; kinds 2 and 3 store it in the
					// disconnect field, matching the field the dialog was built with.
					if(incident.getRqConfirmRequired().equals(1))
						incident.getStatusRqConnect().setText(statusRq);
					else incident.getStatusRqDisconnect().setText(statusRq);
					if(fileDescriptor != null)
					{
						try
						{
							incident.getFilesDescriptor().add(fileDescriptor);
						}
						catch(final UCatalogException ucexc)
						{
							throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
						}
					}
					// The saved copy replaces the local incident, so the finally block stores and
					// audits the persisted version.
					incident = (UibIncident)this.getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "save", true, "dataObject", incident).get("dataObject");
					final String problemSystem = exceptionMessage != null && exceptionMessage.indexOf("ЕСПП") != -1 ? "espp" : "uib";
					if(!showInfoDialog)
					{
						final String errorMessage = "Ошибка" + (incident.getRqConfirmRequired().equals(1) ? " cогласования подключения ресурса к СПД " : incident.getRqConfirmRequired().equals(2) ? " cогласования отключения ресурса от СПД " : " cогласования оперативного отключения ресурса от СПД ") + incident.getInumber().getText() + " (" + incident.getEsppNumber().getText() + ")" + "\nПричина: " + exceptionMessage + "\nСлужба поддержки: email: " + ApplicationProperties.getSystemProperty("soz_settings." + problemSystem + "_support_email") + "\nтелефон: " + IncidentController.getSupportPhoneByRoad(problemSystem, incident.getOrgunit());
						throw new SOZException(Constants.ERROR_SYSTEM, errorMessage, exc, true);
					}
				}
			}
			finally
			{
				this.getUIObject().setAttribute("incident", incident);
				// The audit operation code follows the approval kind: connect for 1, disconnect
				// for 2, unapproved disconnect otherwise.
				userOperationsLogger.info("70;Class_Incident;" + (incident.getRqConfirmRequired().equals(1) ? Constants.OPERATION_UIB_RQCONNECT_INCIDENT : incident.getRqConfirmRequired().equals(2) ? Constants.OPERATION_UIB_RQDISCONNECT_INCIDENT : Constants.OPERATION_UIB_UNAPPROVEDDISCONNECT_INCIDENT) + ";" + Constants.OPERATION_STATE_OK + ";" + sozRequest.getUserDesignation() + ";" + this.getWrapper().getProperties().getAdditionalDescriptionItem("orgunitId") + ";номер инцидента: " + incident.getInumber().getText());
				if(showInfoDialog)
				{
					final UIAnyWrapper resourceConnectOrDisconnectFailureDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
					resourceConnectOrDisconnectFailureDialog.getData().getAnyUIObject().setProperty("contents", "Результат согласования будет передан в ЕСПП в течение ближайшего времени");
					this.addOneTimeDialog(response, resourceConnectOrDisconnectFailureDialog);
				}
				// The form is refreshed and recomputed before the dialog closes, so the approval
				// button hides once its status is filled.
				response.addResult("REFRESHWRAPPER", this.getWrapper());
				updateFormState(sozRequest);
				customizeAttachmentFields();
				this.closeDialog(response, sozRequest.get("dialog"));
			}
		}
	}
}
