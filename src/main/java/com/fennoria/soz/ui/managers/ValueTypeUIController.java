/*
 * Builds and drives the dialogs for choosing, creating, editing and viewing value types, and
 * serves the delete and save calls those dialogs make back through the data-controller proxy.
 * perform sends requests that carry a dataController attribute to the server-side branch; all
 * others go to either a meta-type choose dialog or a detail container dialog. An "add" without
 * metaTypeId shows the choose dialog as an intermediate step, and its continue handler replays the
 * stored request with the chosen record as metaTypeId. The detail path converts the value type to
 * a typedef object, which loadDetailForm places in a section stack with a general form and, for
 * list types, a list-item composer. The handlers reach the lazily created ValueTypeController
 * through ValueTypeUIController.this.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.ValueTypeSaveDescriptor;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueType;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeList;
import com.fennoria.soz.server.controller.upperlevel.ValueTypeController;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIComplexListFieldWrapper;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.soz.ui.wrappers.data.UIChooseDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;

import org.apache.log4j.Logger;

public class ValueTypeUIController extends UIController {
	private static Logger generalLogger = Logger.getLogger(ValueTypeUIController.class);
	/**
	 * Filled only by getDataController on first use; nothing else in this class assigns it.
	 */
	private ValueTypeController dataController;

	public ValueTypeUIController() {
	}

	public SOZResponse perform(SOZRequest request) throws SOZException {
		SOZResponse response = null;

		String action = request.getAction();
		// Checked before the action name, so a proxied "delete" or "save" never reaches the dialog
		// branches.
		if (request.hasAttribute("dataController")) {
			return processDataControllerProxy(request);
		}

		if (action.equals("select")) {
			response = processSelectMetaType(request);
		} else if (action.equals("add")) {
			if (request.get("metaTypeId") == null) {
				// Asks for the meta type first: the menu keeps this request on the intermediate
				// dialog, and its continue replays it with metaTypeId.
				response = processSelectMetaType(request);
				((UIDialogWrapper)response.getWrapper()).getProperties().setIntermediate(true);
				return response;
			}
			return processEditValueType(request);
		} else if (action.equals("edit") || action.equals("display")) {
			return processEditValueType(request);
		}

		// Only "select" gets here with a value; any unrecognised action returns null.
		return response;
	}

	/**
	 * Serves the proxy calls made by the container dialog's save handler; any action other than
	 * delete or save returns an empty response.
	 */
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
		String action = request.getAction();

		SOZResponse response = new SOZResponse();

		if (action.equals("delete")) {
			String valueId = (String) request.getAttribute("valueId");
			getDataController().deleteValue(request.getSession(), valueId);
		} else if (action.equals("save")) {
			UcValueType valueType = (UcValueType)request.getAttribute("valueType");
			ValueTypeSaveDescriptor saveDescriptor = request.getAttribute("saveDescriptor", ValueTypeSaveDescriptor.class);
			// A missing descriptor becomes a default instance, so saveValueType always receives a
			// non-null one.
			if (saveDescriptor == null) {
				saveDescriptor = new ValueTypeSaveDescriptor();
			}

			valueType = getDataController().saveValueType(request.getSession(), valueType, saveDescriptor);
			// The save handler reads this back under the same key to learn the saved type's id.
			response.put("valueType", valueType);
		}

		return response;
	}

	/**
	 * Fetches the "ValueType" controller from ControllerFactory on the first call and reuses the
	 * cached instance afterwards.
	 */
	public ValueTypeController getDataController() throws SOZException {
		if (dataController == null) {
			dataController = (ValueTypeController)ControllerFactory.getController("ValueType");
		}
		return dataController;
	}

	private SOZResponse processSelectMetaType(SOZRequest request) throws SOZException {
		return loadValueTypeSelectDialog(request);
	}

	private SOZResponse processEditValueType(SOZRequest request) throws SOZException {
		UcValueType valueType = null;

		// perform calls this only for edit, display, or add with a metaTypeId, so one of these
		// branches always assigns valueType.
		if (request.getAction().equals("edit") || request.getAction().equals("display")) {
			String valueTypeId = request.get("id");
			valueType = getDataController().getValueType(valueTypeId);
		} else if (request.getAction().equals("add")) {
			// metaTypeId arrives as a string, so a non-numeric value makes parseInt throw before
			// anything is created.
			int metaTypeId = Integer.parseInt(request.get("metaTypeId"));
			valueType = getDataController().createValueType(metaTypeId);
		}

		TypedefValueType typedefValueType =	getDataController().convertValueType2Typedef(valueType);
		typedefValueType.setDataContainerType("detail");
		// Copies the current hierarchy level into the hierarchy level list so both hold the same
		// value before the form is built.
		typedefValueType.getHierarchyLevelList().setValue(typedefValueType.getHierarchyLevel().getValue());

		// loadDetailForm reads the typedef back from this attribute rather than taking it as a
		// parameter.
		request.setAttribute("typedefValueType", typedefValueType);

		return loadDetailForm(request);
	}

	private SOZResponse loadValueTypeSelectDialog(SOZRequest request) throws SOZException {
		UIDialogWrapper dialogWrapper = new UIDialogWrapper("ValueType_select", com.fennoria.soz.ui.Constants.DIALOG_TYPE_CHOOSE);
		UIChooseDialogWrapperData dialogWrapperData = (UIChooseDialogWrapperData)dialogWrapper.getData();

		dialogWrapperData.addAction(new Action("continue", "Продолжить"));
		dialogWrapperData.addAction(new Action("cancel", "Отмена"));

		// Each record key is the meta type id as a string; continue passes that key on as
		// metaTypeId, so an id of 5 becomes "5" and is parsed back to 5.
		for (UcMetaType metaType : Constants.getPresentationMetaTypeValues()) {
			dialogWrapperData.addRecord(String.valueOf(metaType.getId()), metaType.getName());
		}

		dialogWrapper.getProperties().setTitle("Выбрать тип поля");
		dialogWrapper.getProperties().setAutoShow(true);
		dialogWrapper.getProperties().setOneTime(true);

		dialogWrapper.setEventManager(new CommonEventManager() {
			public SOZResponse executeAction(SOZRequest request) throws SOZException {
				UIDialogWrapper dialogWrapper = (UIDialogWrapper)this.getWrapper();
				SOZResponse response = new SOZResponse();

				// Only a dialog marked intermediate by perform's add branch replays a request; a
				// plain "select" dialog, or cancel, yields an empty response.
				if (request.getAction().equals("continue") && dialogWrapper.getProperties().isIntermediate()) {
					SOZRequest intermediateRequest = dialogWrapper.getProperties().getIntermediateRequest();
					intermediateRequest.put("metaTypeId", request.get("record"));
					dialogWrapper.getProperties().getIntermediateEventManager().executeAction(intermediateRequest);
					// Set after the replay so the caller does not run the intermediate step again.
					response.put("skipIntermediate", true);
				}

				return response;
			}
		});

		SOZResponse response = new SOZResponse();
		response.setWrapper(dialogWrapper);

		return response;
	}

	private SOZResponse loadDetailForm(SOZRequest request) throws SOZException {
		String action = request.getAction();
		String arm = request.get("arm");
		TypedefValueType typedefValueType = (TypedefValueType)request.getAttribute("typedefValueType");

		// Names join arm, a prefix and the typedef id, e.g. arm "x" and id 12 give
		// "xValueTypeEditSectionStack_12"; a new type with a null id gives a name ending in
		// "null".
		UISectionStackWrapper showingEditSections = new UISectionStackWrapper(arm + "ValueTypeEditSectionStack_" + typedefValueType.getId());

		UIFormWrapper showingDetailForm = new UIFormWrapper(arm + "ValueTypeEditFormSection_" + typedefValueType.getId());
		showingDetailForm.getData().setDataObject(typedefValueType);
		// Only "display" yields a display, read-only form; "add" and "edit" both get an editable
		// one.
		showingDetailForm.getProperties().setFormType(action.equals("display") ? com.fennoria.soz.ui.Constants.FORM_TYPE_DISPLAY : com.fennoria.soz.ui.Constants.FORM_TYPE_EDIT);
		showingDetailForm.getProperties().setReadOnly(action.equals("display"));
		// Added first, so the list section below is at index 1, which the save handler relies on.
		showingEditSections.getData().addSection("Общая информация", showingDetailForm, true, true);

		// meta type 60 is a list type
		if (typedefValueType.getSourceValueType().getMetaType().getId() == Constants.METATYPE_LIST) {
			UIComplexListFieldWrapper listFieldComposerWrapper = new UIComplexListFieldWrapper("listFieldComposer_" + typedefValueType.getId());
			listFieldComposerWrapper.getProperties().setReadOnly(action.equals("display"));
			// This cast requires the converter to return a TypedefValueTypeList whenever the meta
			// type is the list type.
			TypedefValueTypeList typedefValueTypeList = (TypedefValueTypeList)typedefValueType;
			// List item files are reloaded through the data controller before the composer gets
			// the list.
			typedefValueTypeList.setListItems(getDataController().loadListItemFiles(typedefValueTypeList.getListItems()));
			listFieldComposerWrapper.getData().setValueTypeList(typedefValueTypeList);
			listFieldComposerWrapper.setEventManager(new CommonEventManager() {
				public SOZResponse executeAction(SOZRequest request) throws SOZException {
					// Reacts only to edit requests that carry valueFileId; anything else returns
					// null, not an empty response.
					if (request.getAction().equals("edit") && request.containsKey("valueFileId")) {
						TypedefValueTypeList typedefValueTypeList = ((UIComplexListFieldWrapper)this.getWrapper()).getData().getValueTypeList();
						UcListItem listItem = (UcListItem)request.getAttribute("listItem");

						String valueFileId = request.get("valueFileId");
						listItem.setValueFileId(valueFileId);

						// The temporary value file is built from the new id plus the list's
						// item-file value type file.
						listItem.setValueFile(
							ValueTypeUIController.this.getDataController().getTempUcValueFile(
								valueFileId, typedefValueTypeList.getListItemFile().getValueTypeFile()
							)
						);

						return new SOZResponse();
					}

					return null;
				}
			});

			// Second section added, hence index 1 in the save handler.
			showingEditSections.getData().addSection("Элементы списка", listFieldComposerWrapper, true, false);
		}

		// The typedef is stored on the section stack so the dialog handler can fetch it from the
		// wrapper tree later.
		showingEditSections.getProperties().addAdditionalDescriptionItem("typedefValueType", typedefValueType);

		UIDialogWrapper dialogWrapper = new UIDialogWrapper(arm + "ValueTypeEditSectionStackDialog_" + typedefValueType.getId(), com.fennoria.soz.ui.Constants.DIALOG_TYPE_CONTAINER);
		UIContainerDialogWrapperData dialogWrapperData = (UIContainerDialogWrapperData)dialogWrapper.getData();
		dialogWrapperData.setContent(showingEditSections);

		// "display" gives the view title; otherwise a null id gives the creation title and an
		// existing id the change title.
		StringBuilder dialogTitle = new StringBuilder(
			action.equals("display") ? "Просмотр типа"
			: (typedefValueType.getId() == null ? "Создание нового типа" : "Изменение значения типа"));

		// The meta type's name is appended in brackets only when a presentation list entry exists
		// for its id.
		if (Constants.hasPresentationMetaTypeList(typedefValueType.getSourceValueType().getMetaType().getId())) {
			dialogTitle.append(" [" + Constants.getPresentationMetaTypeList(typedefValueType.getSourceValueType().getMetaType().getId()).getName() + ']');
		}

		dialogWrapper.getProperties().setTitle(dialogTitle.toString());
		dialogWrapper.getProperties().setAutoShow(true);
		dialogWrapper.getProperties().setWidth("1000");
		dialogWrapper.getProperties().setHeight("600");

		dialogWrapper.setEventManager(new CommonEventManager() {
			public SOZResponse executeAction(SOZRequest request) throws SOZException {
				UIDialogWrapper dialogWrapper = (UIDialogWrapper)this.getWrapper();
				UIContainerDialogWrapperData dialogWrapperData = (UIContainerDialogWrapperData)dialogWrapper.getData();
				UISectionStackWrapper showingEditSections = (UISectionStackWrapper)dialogWrapperData.getContent();
				// All state is recovered from the wrapper this handler is attached to: dialog,
				// then content section stack, then the stored typedef.
				TypedefValueType typedefValueType = (TypedefValueType)showingEditSections.getProperties().getAdditionalDescriptionItem("typedefValueType");

				SOZResponse response = new SOZResponse();

				if (request.getAction().equals("save")) {
					// Writes the form's edits into the source value type before it is read and
					// saved.
					typedefValueType.updateValueType();
					UcValueType valueType = typedefValueType.getSourceValueType();

					//delete removed list item files
					if (valueType.getMetaType().getId() == Constants.METATYPE_LIST) {
						// Index 1 is the list composer added second in loadDetailForm; the general
						// form is at index 0.
						UIComplexListFieldWrapper listFieldComposerWrapper =	(UIComplexListFieldWrapper)(showingEditSections.getData().getSections().get(1)).getWrapper();
						if (listFieldComposerWrapper.getData().isDeletedTempFileIds()) {
							// Temporary files are deleted directly through the data controller,
							// while stored value files go through the proxy delete below.
							for (String deletedTempFileId : listFieldComposerWrapper.getData().getDeletedTempFileIds()){
								ValueTypeUIController.this.getDataController().deleteTempFileValue(deletedTempFileId);
							}
						}

						if (listFieldComposerWrapper.getData().isDeletedUcValueFileIds()) {
							for (String valueFileId : listFieldComposerWrapper.getData().getDeletedUcValueFileIds()){
								// Uses the "delete" action and "valueId" key that
								// processDataControllerProxy's delete branch reads.
								getDataControllerProxy().invokeServerMethod(request, "ValueType", "delete", true, "valueId", valueFileId);
							}
						}
					}

					SOZResponse saveResponse =
						getDataControllerProxy().invokeServerMethod(request, "ValueType", "save", true, "valueType", valueType);
					// The returned value type replaces the local one, so its id is available for
					// the intermediate request.
					valueType = (UcValueType)saveResponse.get("valueType");
					if (dialogWrapper.getProperties().isIntermediate()) {
						dialogWrapper.getProperties().getIntermediateRequest().put("valueTypeId", String.valueOf(valueType.getId()));
					}
					// After saving, the dialog removes itself from its parent and returns a fresh
					// empty response.
					dialogWrapper.getParentWrapper().removeChildWrapper(getWrapper().getName());
					response = new SOZResponse();
				} else if (request.getAction().equals("cancel")) {
					dialogWrapper.getParentWrapper().removeChildWrapper(getWrapper().getName());
					// When this dialog is the intermediate step, cancel also sets skipIntermediate
					// so the pending request is not replayed.
					if (dialogWrapper.getProperties().isIntermediate()) {
						response.put("skipIntermediate", true);
					}
				}

				// Actions other than save and cancel return an empty response.
				return response;
			}
		});

		SOZResponse response = new SOZResponse();
		response.setWrapper(dialogWrapper);

		return response;
	}
}
