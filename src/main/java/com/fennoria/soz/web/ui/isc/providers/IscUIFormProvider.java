/*
 * Builds the client-side widget description for a form wrapper and answers that form's ajax
 * requests. display() nests a layout container, a DynamicForm, a RestDataSource and a button
 * toolbar. IscUcObjectMarshaller fills the data source's field list: ungrouped fields come first,
 * then each section header followed by its fields. Each button's click code comes from
 * getActionHandler, and super.display() is called once the tree is complete. performAction
 * dispatches on _operationType (fetch, upload, deleteFile, update, section toggling, own list
 * items), else on the action (file download), else passes to the parent; sectionExpandCollapse
 * changes the open state that the next display() reads.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.crypto.StringUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.FileParameter;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.properties.UIFormWrapperProperties;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IscUIFormProvider extends IscUIProvider {

	public IscUIFormProvider (UIWrapper wrapper) {
		super(wrapper);
	}

	@Override
	protected void display() throws SOZException {

		// The cast assumes this provider is only built around a UIFormWrapper or a subclass; the
		// exact-class test below separates the two.
		UIFormWrapper formWrapper = (UIFormWrapper)wrapper;

		String formVar = formWrapper.getName();

		IscUIObject container = null;
		String containerType = null;
		// buttons locations 30 and 20 stack the toolbar under the form
		if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT || formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT) {
			containerType = "VLayout";
		} else {
			containerType = "HLayout";
		}
		
		// Scrolling applies only when the wrapper's class is exactly UIFormWrapper, not a
		// subclass; the outer VLayout with overflow auto then holds the real container, named
		// formVar + "_Container".
		if (formWrapper.getClass().equals(UIFormWrapper.class) && formWrapper.getProperties().isScrollForm()) {
			guiObject = new IscUIObject("VLayout", getUIObjectID());
			getUIObject().addProperty("overflow", "auto");
			container = new IscUIObject(containerType, formVar + "_Container");
			getUIObject().addObject2Array("members", container);
		} else if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT || formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT) {
			// For stacked buttons the container sits in an outer HLayout, and the trailing Canvas
			// with width "*" takes up the remaining horizontal space.
			guiObject = new IscUIObject("HLayout", getUIObjectID());
			container = new IscUIObject(containerType, formVar + "_Container");
			getUIObject().addObject2Array("members", container);
			getUIObject().addObject2Array("members", "isc.Canvas.create({width: \"*\"})");
		} else {
			// Otherwise one HLayout is both the outer object and the container, so the alignment,
			// margin and members set later all land on it.
			guiObject = container = new IscUIObject(containerType, getUIObjectID());
		}

		// This height is set after the branch above, so it goes on the outer object that the
		// branch created.
		if (formWrapper.getProperties().getHeight() != null) {
			getUIObject().addProperty("height", formWrapper.getProperties().getHeight());
		}
		
		IscUIObject formUIObject = new IscUIObject("DynamicForm", formVar);

		if (wrapper.isAsynchronous()) {
			getUIObject().addProperty("asynchronous", true);
		}
		// The data source ID is derived from the wrapper name, for example "orders" gives
		// "orders_dataSource".
		IscUIObject dataSourceUIObject = new IscUIObject("RestDataSource", formWrapper.getName() + "_dataSource");

		formUIObject.setHidden(wrapper.getProperties().isHidden());
		formUIObject.addProperty("_ui_wrapper_", wrapper.getFullName());
		formUIObject.addProperty("numCols", formWrapper.getProperties().getColumnAmount());
		formUIObject.addProperty("width", formWrapper.getProperties().getFormWidth());
		formUIObject.addProperty("disableValidation", true);

		String[] colWidths = formWrapper.getProperties().getColWidths();
		if (colWidths != null && colWidths.length > 0) {
			formUIObject.addProperty("colWidths", colWidths);
		}
		formUIObject.addProperty("titleAlign", formWrapper.getProperties().getLabelAlign());
		formUIObject.addProperty("wrapItemTitles", formWrapper.getProperties().isWrapItemTitles());
		formUIObject.addProperty("autoFetchData", formWrapper.getProperties().isAutoFetchData());
		formUIObject.addProperty("titleOrientation", formWrapper.getProperties().getTitleOrientation());
		formUIObject.addMethod("saveState", "IscHelper.detailFormSaveState");
		formUIObject.addMethod("refreshData", "IscHelper.dynamicFormRefreshData");
		displayDependantWrappers(formUIObject);

		// The criteria are a literal object string carrying the wrapper's full name, so the form's
		// initial fetch tells the server which wrapper to use.
		formUIObject.addObject("initialCriteria", "{_ui_wrapper_: '" + wrapper.getFullName() + "'}");
		formUIObject.addObject("dataSource", dataSourceUIObject);
		// The data source keeps the form's ID as a back-reference, and both send the same
		// _ui_wrapper_ value to the same "ajax" URL for fetch and update.
		dataSourceUIObject.addProperty("form", formUIObject.getID());
		dataSourceUIObject.addProperty("showPrompt", false);
		dataSourceUIObject.addProperty("sendMetaData", true);
		dataSourceUIObject.addProperty("_ui_wrapper_", wrapper.getFullName());
		dataSourceUIObject.addProperty("preventHTTPCaching", true);
		dataSourceUIObject.addProperty("fetchDataURL", "ajax");
		dataSourceUIObject.addProperty("updateDataURL", "ajax");
		dataSourceUIObject.addMethod("fetchData", "IscHelper.dynamicFormDataSourceFetchData");


		IscUcObjectMarshaller objectMarshaller = new IscUcObjectMarshaller(formWrapper.getData().getDataObject());
		objectMarshaller.getProperties().setFieldWidths(formWrapper.getProperties().getFieldWidths());
		objectMarshaller.getProperties().setReadOnly(formWrapper.getProperties().isReadOnly());
		objectMarshaller.getProperties().setEnableOwnListItems(formWrapper.getProperties().isEnableOwnListItems());
		objectMarshaller.getProperties().setShowFieldsAdditionalInfo(formWrapper.getProperties().isShowFieldsAdditionalInfo());
		objectMarshaller.getProperties().setEncodeFieldNames(formWrapper.getProperties().isEncodeFieldNames());

		// fields belonging to sections are marshalled separately below
		Collection<String> fieldNames = formWrapper.getProperties().getFieldNames() != null ? new ArrayList<String>(formWrapper.getProperties().getFieldNames()) : null;
		if (fieldNames != null && formWrapper.getProperties().isSections()) {
			Iterator<UIFormWrapperProperties.Section> sectionIt = formWrapper.getProperties().getSections().iterator();
			while (sectionIt.hasNext()) {
				UIFormWrapperProperties.Section section = sectionIt.next();
				Iterator<String> sectionFieldNameIt = section.getFieldNames().iterator();
				while (sectionFieldNameIt.hasNext()) {
					fieldNames.remove(sectionFieldNameIt.next());
				}
			}
		}
		// Ungrouped fields are written into the data source's "fields" array first, so they always
		// appear above every section.
		objectMarshaller.marshallFieldsMeta(fieldNames, formWrapper.getProperties().getDataContainerType(), "fields", dataSourceUIObject, wrapper.getFullName(), formVar);

		if (formWrapper.getProperties().isSections()) {
			// Starts at 1 and grows only when a title field is emitted, giving the names
			// sectionTitleField_1, sectionTitleField_2 and so on.
			int sectionIndex = 1;
			Iterator<UIFormWrapperProperties.Section> sectionIt = formWrapper.getProperties().getSections().iterator();
			while (sectionIt.hasNext()) {
				UIFormWrapperProperties.Section section = sectionIt.next();
				String sectionTitle = section.getTitle();
				IscUIObject sectionUIObject = new IscUIObject();
				sectionUIObject.addProperty("name", section.getName());
				// Long titles are cut so that the result, including "...", fits the limit: with a
				// limit of 20 and a 25-character title, substring(0, 17) plus "..." gives 20
				// characters.
				if (formWrapper.getProperties().getSectionTitleLength() < sectionTitle.length()) {
					sectionTitle = sectionTitle.substring(0, formWrapper.getProperties().getSectionTitleLength() - 3) + "...";
				}
				// The regex replacement escapes each double quote with a backslash, so a"b becomes
				// a\"b inside the generated string literal.
				sectionUIObject.addProperty("defaultValue", sectionTitle.replaceAll("\"", "\\\\\""));
				sectionUIObject.addProperty("type", "section");
				// Frozen sections cannot collapse and get no header-click handler; the expanded
				// flag comes from the state that the sectionExpandCollapse operation toggles.
				sectionUIObject.addProperty("canCollapse", !section.isFrozen());
				sectionUIObject.addProperty("sectionExpanded", formWrapper.getProperties().isSectionOpen(section.getName()));
				if (!section.isFrozen()) {
					if ("8.2".equals("7.0")) {
						sectionUIObject.addMethod("sectionHeaderClick", "IscHelper.formSectionExpandCollapse");
					} else {
						sectionUIObject.addMethod("onSectionHeaderClick", "IscHelper.formSectionExpandCollapse");
					}
				}
				
				addSectionCondition(sectionUIObject, section.getVisibleConditions(), "visibleCondition");
				addSectionCondition(sectionUIObject, section.getNotVisibleConditions(), "notVisibleCondition");
				addSectionCondition(sectionUIObject, section.getEnabledConditions(), "enabledCondition");
				sectionUIObject.addProperty("conditionVisible", true);
				
				// itemIds lists the section's field names so the header can show and hide exactly
				// those items.
				String[] fieldNamesArray = section.getFieldNames().toArray(new String[section.getFieldNames().size()]);
				sectionUIObject.addProperty("itemIds", fieldNamesArray);
				// A spacer entry precedes each section header in the same "fields" array that the
				// marshaller fills.
				dataSourceUIObject.addObject2Array("fields", "{type: \"spacer\"}");
				dataSourceUIObject.addObject2Array("fields", sectionUIObject);
				Collection<String> sectionFieldNames = section.getFieldNames();

				if (formWrapper.getProperties().isShowSectionTitleAsField()) {
					String sectionTitleFieldName = "sectionTitleField_" + sectionIndex++;
					IscUIObject sectionTitleFieldObject = new IscUIObject();
					sectionTitleFieldObject.addProperty("name", sectionTitleFieldName);
					sectionTitleFieldObject.addProperty("colSpan", 2);
					sectionTitleFieldObject.addProperty("type", "staticText");
					sectionTitleFieldObject.addProperty("showTitle", false);
					// Unlike the header title, this copy is never truncated; only the quotes are
					// escaped.
					sectionTitleFieldObject.addProperty("defaultValue", section.getTitle().replaceAll("\"", "\\\\\""));
					sectionTitleFieldObject.addProperty("conditionVisible", true);
					
					addSectionCondition(sectionTitleFieldObject, section.getVisibleConditions(), "visibleCondition");
					addSectionCondition(sectionTitleFieldObject, section.getNotVisibleConditions(), "notVisibleCondition");
					addSectionCondition(sectionTitleFieldObject, section.getEnabledConditions(), "enabledCondition");
					dataSourceUIObject.addObject2Array("fields", sectionTitleFieldObject);
					// The title field's name is added to the names marshalled next, so it is
					// emitted together with the section's own fields.
					sectionFieldNames.add(sectionTitleFieldName);
				}
				
				objectMarshaller.marshallFieldsMeta(sectionFieldNames, formWrapper.getProperties().getDataContainerType(), "fields", dataSourceUIObject, wrapper.getFullName(), formVar);
			}
		}
		
		// toolbar
		IscUIObject formToolbar = new IscUIObject("Toolbar");
		// Button height comes from the global UIAdditions button settings, the same value that
		// addFormButton applies to each button.
		formToolbar.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
		if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT || formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT) {
			// When stacked under the form, the toolbar matches the form width so that spacers
			// within it resize relative to the form.
			formToolbar.addProperty("width", formWrapper.getProperties().getFormWidth());
		}
		formToolbar.addProperty("membersMargin", 5);

		// An undefined form type takes its buttons from the wrapper's action list; any other type
		// gets a fixed button set below.
		if (formWrapper.getProperties().getFormType() == Constants.FORM_TYPE_UNDEFINED) {
			
			if (formWrapper.getData().getActions() != null) {
				
				// a null action stands for a flexible spacer between buttons
				boolean leftActionExists = false;
				
				for (Action action : formWrapper.getData().getActions()) {
					if (action == null) {
						leftActionExists = true;
						break;
					}
				}
	
				// When nothing in the list places a spacer, bottom-right placement adds a leading
				// one, so every button is pushed to the right edge.
				if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT && !leftActionExists) {
					formToolbar.addObject2Array("buttons", "isc.Canvas.create({width: \"*\"})");
				}
				
				for (Action action : formWrapper.getData().getActions()) {
					if (action != null) {
						// Disabled actions get no button at all, rather than a disabled one.
						if (!action.isDisabled()) {
							addFormButton(action.getCode(), action.getTitle(), formToolbar, formWrapper, formVar);
						}
					} else {
						formToolbar.addObject2Array("buttons", "isc.Canvas.create({width: \"*\"})");																	
					}
				}
			}
		} else {
			// Fixed button sets have no spacers of their own, so bottom-right placement always
			// adds the leading one.
			if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT) {
				formToolbar.addObject2Array("buttons", "isc.Canvas.create({width: \"*\"})");
			}
			if (formWrapper.getProperties().getFormType() == Constants.FORM_TYPE_EDIT) {
				addFormButton("save", "Сохранить", formToolbar, formWrapper, formVar);
				addFormButton("cancel", "Отмена", formToolbar, formWrapper, formVar);
			} else if (formWrapper.getProperties().getFormType() == Constants.FORM_TYPE_DISPLAY) {
				addFormButton("cancel", "Отмена", formToolbar, formWrapper, formVar);
			} else if (formWrapper.getProperties().getFormType() == Constants.FORM_TYPE_DELETE) {
				addFormButton("delete", "Удалить", formToolbar, formWrapper, formVar);
				addFormButton("cancel", "Отмена", formToolbar, formWrapper, formVar);
			}
		}
		
		// With buttons beside the form, members align to the bottom so the toolbar sits level with
		// the form's last row; stacked layouts align members to the left.
		if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_RIGHT_BOTTOM) {
			container.addProperty("defaultLayoutAlign", "bottom");
		} else if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT) {
			container.addProperty("defaultLayoutAlign", "left");
		} else if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT) {
			container.addProperty("defaultLayoutAlign", "left");
		}
		container.addProperty("layoutMargin", 10);
		
		// assembling
		container.addObject2Array("members", formUIObject);
		if (formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT || formWrapper.getProperties().getButtonsLocation() == Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT) {
			// A fixed 20-pixel gap separates the form from a toolbar stacked beneath it.
			container.addObject2Array("members", "isc.Canvas.create({height: 20})");
		}
		container.addObject2Array("members", formToolbar);
		formUIObject.addMethod("_initWidget", "IscHelper.formInitWidget");

		// Called last, after the form, data source and toolbar are all attached to the container.
		super.display();
	}

	/**
	 * Adds one button to the toolbar, with ID wrapperName_codeButton (for example
	 * orders_saveButton) and a click handler from getActionHandler.
	 */
	private void addFormButton(String code, String title, IscUIObject formToolbar, UIFormWrapper formWrapper, String formVar) throws SOZException {

		IscUIObject formButtonUIObject = new IscUIObject("IButton", formWrapper.getName() + '_' + code + "Button");
		formButtonUIObject.addProperty("title", title);
		formButtonUIObject.addProperty("code", code);
		formButtonUIObject.addProperty("autoDraw", false);
		
		// Width is the title length times the per-symbol width, plus 20, plus 20 more with an
		// icon: 9 characters at 7 each gives 63 + 20 = 83, or 103 with an icon.
		formButtonUIObject.addProperty("width", (title.length() * UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonWidthPerSymbol()) + 20 + ((wrapper.getProperties().getButtonIcons() != null) && wrapper.getProperties().getButtonIcons().containsKey(code) ? 20 : 0));
		formButtonUIObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
		formButtonUIObject.addProperty("showDown", true);
		formButtonUIObject.addProperty("showRollOver", true);
		formButtonUIObject.addProperty("wrapperName", formWrapper.getName());
		formButtonUIObject.addProperty("wrapperFullName", formWrapper.getFullName());
		String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonStyle();
		// A configured style is applied to the base, item and title styles together; without one,
		// these properties are not set.
		if (buttonStyle != null) {
			formButtonUIObject.addProperty("baseStyle", buttonStyle);
			formButtonUIObject.addProperty("itemBaseStyle", buttonStyle);
			formButtonUIObject.addProperty("titleStyle", buttonStyle);
		}
		formButtonUIObject.addObject("form", formVar);
		formButtonUIObject.addMethod("click", getActionHandler(code, formVar, wrapper.getFullName()));
		if (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey(code)) {
			formButtonUIObject.addProperty("icon", wrapper.getProperties().getButtonIcons().get(code));
		}
		formToolbar.addObject2Array("buttons", formButtonUIObject);
	}

	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {

		// _operationType is checked before the request action, so a request carrying both is
		// handled only by the operation branches.
		String operationType = request.get("_operationType");

		if (operationType != null) {

			if (operationType.equals("fetch")) {

				// dynamic form
				UIFormWrapper formWrapper = (UIFormWrapper)wrapper;
				UcObject dataObject = formWrapper.getData().getDataObject();
				IscUcObjectMarshaller objectMarshaller = new IscUcObjectMarshaller(dataObject);
				objectMarshaller.getProperties().setReadOnly(formWrapper.getProperties().isReadOnly());
				objectMarshaller.getProperties().setEncodeFieldNames(formWrapper.getProperties().isEncodeFieldNames());

				// Only the read-only and name-encoding settings are used for fetching; field
				// widths and other display options matter only when the metadata is built.
				String objectREST = objectMarshaller.marshallObjects2REST(formWrapper.getProperties().getFieldNames(), formWrapper.getProperties().getDataContainerType(), wrapper.getFullName(), wrapper.getName(), null);
				SOZResponse response = new SOZResponse();
				response.put("ajaxResponse", objectREST);
				return response;

			} else if (operationType.equals("upload")) {

				// A request without files still receives an empty response and changes nothing.
				if (!request.getFileParameters().isEmpty()) {
					UIFormWrapper formWrapper = (UIFormWrapper)wrapper;
					String valueTypeId = request.get("valueTypeId");
					UcObject dataObject = formWrapper.getData().getDataObject();
					// The valueTypeId must name a file value in the data object's composition, or
					// the cast fails.
					UcValueFile valueFile = (UcValueFile)((UcValueComposition)dataObject.getValue()).getValueByValueTypeId(valueTypeId);
					FileParameter fileParameter = request.getFileParameters().get("itemFile");
					// File is used only to strip any client directory from the uploaded name;
					// getName returns the last path component.
					File file = new File(fileParameter.getFileName());
					valueFile.setData(fileParameter.getFileContent());
					valueFile.setFileName(file.getName());
					valueFile.setFileType(null);
					valueFile.setUsage(com.fennoria.lib.ucatalog.common.Constants.FILEVALUE_USAGE_VALUEFILE);
					// The extension is the text after the last dot, so report.v2.pdf gives pdf; a
					// name without a dot leaves the previous extension in place.
					if (file.getName().indexOf('.') != -1) {
						valueFile.setFileExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1));
					}
					// For values flagged to reload the form, the request is turned into a refresh
					// action and run through the wrapper's event manager.
					if (valueFile.getValueType().getUIExtension().isReloadFormAfterChange()) {
						request.put("action", "refresh");
						formWrapper.getEventManager().executeAction(request);
					}
				}

				return new SOZResponse();

			} else if (operationType.equals("deleteFile")) {

				UIFormWrapper formWrapper = (UIFormWrapper)wrapper;
				String valueTypeId = request.get("valueTypeId");
				UcObject dataObject = formWrapper.getData().getDataObject();
				UcValueFile valueFile = (UcValueFile)((UcValueComposition)dataObject.getValue()).getValueByValueTypeId(valueTypeId);
				// Clears the content, name, extension and type, but leaves the usage set by an
				// upload unchanged.
				valueFile.setData(null);
				valueFile.setFileName(null);
				valueFile.setFileExtension(null);
				valueFile.setFileType(null);
				if (valueFile.getValueType().getUIExtension().isReloadFormAfterChange()) {
					request.put("action", "refresh");
					formWrapper.getEventManager().executeAction(request);
				}

				return new SOZResponse();

			} else if (operationType.equals("update")) {

				// dynamic form
				UIFormWrapper formWrapper = (UIFormWrapper)wrapper;
				Map<String, String> spaceParams = new HashMap<String, String>();
				UcValueComposition objectValue = (UcValueComposition)formWrapper.getData().getDataObject().getValue();
				// decode hex-encoded field names and drop values of read-only fields
				for (Iterator<String> requestParamsIterator = request.keySet().iterator(); requestParamsIterator.hasNext();) {
					String requestParam = requestParamsIterator.next();
					String valueTypeName = requestParam; 
					// Encoded keys are always dropped; their decoded value is kept only if the
					// field is editable or read-only with change possibility.
					if (requestParam.indexOf("encodedTagName_") != -1) {
						valueTypeName = StringUtils.hexToString(requestParam.substring("encodedTagName_".length()), 2);
						if (!objectValue.getValueByValueTypeName(valueTypeName).getValueType().getUIExtension().isReadOnly()
								|| objectValue.getValueByValueTypeName(valueTypeName).getValueType().getUIExtension().isReadOnlyWithChangePossibility()) {
							// Decoded entries are collected and added after the loop, because
							// putting them into the request while iterating its key set would
							// break the iterator.
							spaceParams.put(valueTypeName, request.get(requestParam));
						}
						requestParamsIterator.remove();
						continue;
					}
					// Plain keys that match no value in the composition are kept; only read-only
					// fields without change possibility are removed.
					UcValue childValue = objectValue.getValueByValueTypeName(valueTypeName);
					if (childValue != null && childValue.getValueType().getUIExtension().isReadOnly()
							&& !childValue.getValueType().getUIExtension().isReadOnlyWithChangePossibility()) {
						requestParamsIterator.remove();
						continue;
					}
				}
				request.putAll(spaceParams);
				
				// When filtering is enabled, only the configured field names are copied into the
				// object; otherwise null is passed and no name list applies.
				BusinessDataHandler.getValueFromMap(objectValue, request, true, true, formWrapper.getProperties().isFilterValueTypesInHttpSave() ? formWrapper.getProperties().getFieldNames() : null);

				SOZResponse response = new SOZResponse();
				response.put("ajaxResponse", "");
				return response;

			} else if (operationType.equals("sectionExpandCollapse")) {

				UIFormWrapper formWrapper = (UIFormWrapper)wrapper;
				// Toggles the open state for the named section, which display() reads into
				// sectionExpanded when the form is next built.
				formWrapper.getProperties().sectionOpenClose(request.get("name"));

				SOZResponse response = new SOZResponse();
				response.put("ajaxResponse", "");
				return response;

			} else if (operationType.equals("userValueListProcessing")) {

				SOZResponse response = null;
				String action = request.getAction();
				String valueTypeId = request.get("valueTypeId");
				UIFormWrapper formWrapper = (UIFormWrapper)wrapper;
				UcObject dataObject = formWrapper.getData().getDataObject();
				// Every branch below works on the list value chosen by valueTypeId and on its own
				// (user-entered) items; an unknown action returns null.
				UcValueList valueList = (UcValueList)((UcValueComposition)dataObject.getValue()).getValueByValueTypeId(valueTypeId);
				Set<UcListItem> ownListItems = valueList.getOwnListItems();
				if ("add".equals(action)) {

					String name = request.get("name");
					UcListItem listItem = new UcListItem();
					listItem.setName(name);
					// For a single-choice list, existing selections are cleared so that the new
					// item becomes the only selected entry.
					if (valueList.getValueTypeList().getMaxSelectedAmount() <= 1) {
						if (!valueList.isEmpty()) {
							valueList.getNotNullListItems().clear();
						}
						valueList.cleanSelectedOwnListItemIds();
					}
					if (ownListItems != null) {
						if (!ownListItems.isEmpty()) {
							// The new index is one above the last item in iteration order, for
							// example 1000003 after 1000002; the first item gets 1000000.
							listItem.setIndex(((UcListItem) ownListItems.toArray()[ownListItems.size() - 1]).getIndex() + 1);
						} else {
							listItem.setIndex(1000000);
						}
						ownListItems.add(listItem);
					} else {
						listItem.setIndex(1000000);
						ownListItems = new LinkedHashSet<>();
						ownListItems.add(listItem);
						valueList.setOwnListItems(ownListItems);
					}
					// Own items get a negative-looking ID built from the index, such as
					// "-1000000", and are selected immediately.
					listItem.setId("-" + listItem.getIndex());
					valueList.getSelectedOwnListItemIds().add(listItem.getId());
					response = new SOZResponse();
					// The index is returned so the client can address the item in later edit and
					// delete calls.
					response.put("ajaxResponse", "<index>" + listItem.getIndex() + "</index>");

				} else if ("edit".equals(action)) {

					String id = request.get("id");
					String name = request.get("name");
					String description = request.get("description");
					String valueFileId = request.get("valueFileId");
					// With no own items, the response stays null and null is returned; when a
					// match is found, only the first non-null field of name, description and
					// valueFileId is applied, in that order.
					if (ownListItems != null && !ownListItems.isEmpty()) {
						response = new SOZResponse();
						itemLoop: for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
							UcListItem listItem = listItemsIterator.next();
							// Items are matched by index, not ID; a non-numeric id makes parseInt
							// throw a NumberFormatException.
							if (listItem.getIndex() == Integer.parseInt(id)) {
								if (name != null) {
									listItem.setName(name);
								} else if (description != null) {
									listItem.setNote(description);
								} else if (valueFileId != null) {
									listItem.setValueFile(wrapper.getDataController().getTempUcValueFile(request, valueFileId, wrapper.getDataController().getListItemFileValueType(request)));
								}
								break itemLoop;
							}
						}
					}

				} else if ("delete".equals(action)) {

					String id = request.get("id");
					if (ownListItems != null && !ownListItems.isEmpty()) {
						for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
							UcListItem listItem = listItemsIterator.next();
							if (listItem.getIndex() == Integer.parseInt(id)) {
								// A temporary file attached to the item is deleted through the
								// data controller before the item is removed.
								if (listItem.getValueFile() != null && listItem.getValueFile().isTemp()) {
									wrapper.getDataController().deleteTempFileValue(request, listItem.getValueFile().getId());
								}
								listItemsIterator.remove();
								if (valueList.getSelectedOwnListItemIds() != null) {
									// The item's ID is also removed from the selected IDs, so no
									// selection points at a deleted item.
									valueList.getSelectedOwnListItemIds().remove(listItem.getId());
								}
								break;
							}
						}
					}
					response = new SOZResponse();

				} else if ("getchild1".equals(action)) {

					String id = request.get("id");
					response = new SOZResponse();
					if (ownListItems != null && !ownListItems.isEmpty()) {
						for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
							UcListItem listItem = listItemsIterator.next();
							if (listItem.getIndex() == Integer.parseInt(id)) {
								// A null note is sent as an empty <note></note>; when no item
								// matches, the response has no ajaxResponse entry.
								response.put("ajaxResponse", "<note>" + (listItem.getNote() != null ? listItem.getNote() : "") + "</note>");
								break;
							}
						}
					}

				} else if ("deletechild1".equals(action)) {

					String id = request.get("id");
					if (ownListItems != null && !ownListItems.isEmpty()) {
						for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
							UcListItem listItem = listItemsIterator.next();
							if (listItem.getIndex() == Integer.parseInt(id)) {
								listItem.setNote(null);
								break;
							}
						}
					}
					response = new SOZResponse();

				} else if ("deletechild2".equals(action)) {

					String id = request.get("id");
					if (ownListItems != null && !ownListItems.isEmpty()) {
						for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
							UcListItem listItem = listItemsIterator.next();
							if (listItem.getIndex() == Integer.parseInt(id)) {
								// Both the file object and its ID are cleared, so neither
								// reference remains on the item.
								listItem.setValueFile(null);
								listItem.setValueFileId(null);
								break;
							}
						}
					}
					response = new SOZResponse();

				}
				return response;
			} else {

				return null;
			}

		} else if (request.getAction() != null) {

			if ("downloadFile".equals(request.getAction())) {

				SOZResponse response = new SOZResponse();
				UIFormWrapper formWrapper = (UIFormWrapper)wrapper;
				String valueTypeId = request.get("valueTypeId");
				UcObject dataObject = formWrapper.getData().getDataObject();
				UcValueFile valueFile = (UcValueFile)((UcValueComposition)dataObject.getValue()).getValueByValueTypeId(valueTypeId);
				response.getFileDetails().setFileId(valueFile.getId());
				response.getFileDetails().setFileName(valueFile.getFileName());
				response.getFileDetails().setFileLocation("uc_valuefile");
				// Type and extension come from the stored file type when it is set, and otherwise
				// from the extension saved at upload.
				response.getFileDetails().setFileMimeType(valueFile.getFileType() != null ? valueFile.getFileType().getMimeType() : null);
				response.getFileDetails().setFileExtension(valueFile.getFileType() != null ? valueFile.getFileType().getExtension() : valueFile.getFileExtension());
				response.getFileDetails().setFileContent(valueFile.getData());
				return response;

			} else {

				return null;
			}

		} else {
			return super.performAction(request);
		}
	}

	/**
	 * Returns JavaScript function source for a button click; reset and print are checked before
	 * any configured override, so those two cannot be overridden.
	 */
	protected String getActionHandler(String actionCode, String formVar, String wrapperFullName) {

		if (actionCode.equals("reset")) {

			// Reset refetches the form with reset: true and the wrapper's full name as parameters.
			return "function() {" + formVar + ".fetchData(null, null, {params: {reset: true, _ui_wrapper_: '" + wrapperFullName + "'}});}";

		} else if ("print".equals(actionCode)) {

			// The current time is added as the random parameter so each print opens a fresh URL;
			// it is appended with '&', joining a query string already present in printUrl.
			return "function() { javascript: window.open('" + wrapper.getProperties().getAdditionalDescriptionItem("printUrl")+ "&random=" + System.currentTimeMillis() + "', '', 'location=0,menubar=0,resizable=0,status=0,titlebar=0,toolbar=0,scrollbars=1'); return; }";

		} else {

			if (wrapper.getProperties().isActionOverride(actionCode)) {
				return wrapper.getProperties().getActionOverride(actionCode);
			}
			// Example: wrapper orders, action save and full name main.orders give function()
			// {IscHelper.formSubmit('orders', '_ui_wrapper_', 'main.orders', 'action', 'save');},
			// with 'asynchronous' after the name for asynchronous actions.
			return "function() {IscHelper.formSubmit('" + wrapper.getName() + "'" + (((UIFormWrapper)wrapper).getProperties().isAsynchronousAction(actionCode) ? ", 'asynchronous'" : "") + ", '_ui_wrapper_', '" + wrapperFullName + "', 'action', '" + actionCode + "');}";
		}
	}

	/**
	 * Writes a condition map as a literal array of name/value pairs; a null or empty map adds
	 * nothing.
	 */
	private void addSectionCondition(IscUIObject section, Map<String, String> condition, String conditionName) {
		if (condition == null || condition.isEmpty()) {
			return;
		}
		StringBuilder conditionBody = new StringBuilder("[");
		for (String conditionFieldName : condition.keySet()) {
			// Values are appended without quotes, so {a=1, b=true} becomes [['a', 1],['b', true]],
			// in the map's key order.
			conditionBody.append("['" + conditionFieldName + "', " + condition.get(conditionFieldName) + "],");
		}
		// Removes the trailing comma left by the last pair; the empty check above makes sure at
		// least one pair exists.
		conditionBody.deleteCharAt(conditionBody.length() - 1);
		conditionBody.append("]");
		section.addObject(conditionName, conditionBody);
	}
}
