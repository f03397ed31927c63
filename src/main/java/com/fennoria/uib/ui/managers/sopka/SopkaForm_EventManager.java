/*
 * Handles every request of a form that edits one catalogue object, keeping its working state in
 * attributes of the UI object: dataObject, the main valueContainer, the valueContainers map,
 * formIdsByValueContainerKeys, formFields and valueTypeContainers. perform dispatches on the
 * request action. Some actions read or write one container, some create and remove containers for
 * array items and nested compositions under keys of the form parent___name__N, some handle file
 * values, and continue and delete write the object back through the server's sopkaGeneral methods.
 * On continue, map2ObjectValue first rebuilds the object's arrays from the item containers, then
 * validateSopkaObjectForm checks every container and groups errors by generated form id. Protected
 * helpers fill address list fields level by level from FIAS data and copy list selections into
 * plain fields; preSave, calculateFieldValues and adjustForm are empty hooks called from the save,
 * update and geo-refresh paths.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Declares no instance state of its own beyond constants: each action re-reads the maps it needs
 * from the UI object's attributes, so one request sees another's changes only through those shared
 * attributes.
 */
class SopkaForm_EventManager extends ASopkaAnyWrapperEventManager {

	private static Logger logger = Logger.getLogger(SopkaGeneralUIEventManagerBuilder.class);
	private static final long serialVersionUID = 1L;

	@Override
	public IResponse perform(IRequest request) {
		// The cast requires the framework to pass an SOZRequest; the session id, file parameters
		// and request attributes used below come from it.
		SOZRequest sozRequest = (SOZRequest) request;
		String action = sozRequest.getAction();
		// A request without an action is served as "get", returning the container values.
		if (action == null) {
			action = "get";
		}

		SOZResponse response = new SOZResponse();

		// обработка действий
		if (request.get("dialog") != null && "deleteConfirm".equals(request.get("dialog"))) {
			// удаление
			UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
			// Reached when the YesNoDialog built by the "delete" branch sends its answer. The
			// dialog parameter is tested before the action, so it takes precedence over any action
			// value. The object is removed through sopkaGeneral.delete before the tab is closed.
			getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "delete",
					true, new Object[] { "dataObject", dataObject });
			// сообщаем TaskExplorer для закрытии вкладки
			getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));

		} else if ("continue".equals(action)) {
			// сохранение с перезаписью формы

			UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
			// The three attributes must already be set. Order matters here: containers are folded
			// into dataObject first, then every container is validated, and only an error-free
			// object reaches preSave and sopkaGeneral.save.
			Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject()
					.getAttribute("valueContainers", Map.class);
			Map<String, String> formIdsByValueContainerKeys = (Map<String, String>) getUIObject()
					.getAttribute("formIdsByValueContainerKeys", Map.class);
			
			// обновляем значение на основе данных из страницы
			map2ObjectValue((UcValueComposition) dataObject.getValue(), valueContainers);

			// валидируем
			Map<String, Map<String, String>> formErrors = validateSopkaObjectForm(dataObject.getUcClass().getName(),
					valueContainers, formIdsByValueContainerKeys);
			// formErrors maps a client form id to its field-to-message map, so the client can mark
			// errors on each generated sub-form; nothing is saved in this case.
			if (!formErrors.isEmpty()) {
				// вернем список ошибок - пусть пользователь исправит
				response.addResult("SIMPLEASYNCHRESULT", "{errors: " + IscUIHelper.serializeMap2JSON(formErrors) + "}");
			} else {
				// заполняем данные в объекте для хранения
				preSave(dataObject);
				// обновляем объект в базе
				dataObject = getDataControllerProxy()
						.invokeServerMethod(sozRequest, "sopkaGeneral", "save", true,
								new Object[] { "dataObject", dataObject })
						.get("dataObject", UcObject.class);

				// сообщаем TaskExplorer, что можно закрыть вкладку
				if (sozRequest.getAttribute("keepOpen") == null) {
					// Without a keepOpen request attribute the tab is closed. With it,
					// replaceValueContainer is called with the saved object's value and the
					// containers, and the saved object replaces the stored dataObject, so later
					// edits in the still-open form work on the object returned by save.
					getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
				} else {
					// заменяем значения
					BusinessDataHandler.replaceValueContainer(dataObject.getValue(), valueContainers, null, false);
					// возвращаем скорректированное значение
					getUIObject().setAttribute("dataObject", dataObject);
				}
			}
		} else if ("delete".equals(action)) {
			// удаление

			// создаем диалоговое окно, где нужно подтвердить удаление
			UIAnyWrapper deleteConfirmDialog = new UIAnyWrapper(
					IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId())
							.newIscUIObject("YesNoDialog.template", "deleteConfirm"));
			// componentID ties the dialog to this form's UI object, and oneTime marks the dialog
			// for single use.
			deleteConfirmDialog.getData().getAnyUIObject().setProperty("contents", "Удалить?");
			deleteConfirmDialog.getData().getAnyUIObject().setProperty("componentID", getUIObject().getID());
			deleteConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", true);

			// показываем диалоговое окно подтверждения удаления
			addOneTimeDialog(response, deleteConfirmDialog);

		} else if ("cancel".equals(action)) {
			// сообщаем TaskExplorer что нужно закрыть вкладку
			getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
		} else if ("save".equals(action) || "update".equals(action)) {
			// проверяем и (если нужно) сохраняем данные в valueContainer'е
			String form = sozRequest.get("form");
			UcValueContainer valueContainer;
			// An empty form parameter selects the main container; otherwise form is a
			// valueContainers key, which is the form=vcKey value that prepareFormWrapper puts into
			// each sub-form's dataURLParams.
			if (StringUtils.isEmpty(form)) {
				valueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
			} else {
				valueContainer = ((Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainers", Map.class))
						.get(form);
			}
			
			// получаем значение из запроса
			BusinessDataHandler.getValueFromMap(valueContainer.getValues(), sozRequest, true, true,
					null);
			
			// по умолчанию возвращаем значения контейнера
			boolean returnObject = true;

			// пересчитываем зависимые значения
			calculateFieldValues();
			// "update" only copies request values in and recalculates; "save" also validates
			// before the container is echoed back.
			if ("save".equals(action)) {
				// проверяем данные

				// the validators check a container by its key: the main form's container is keyed by the main value type name
				Map<String, String> invalidFieldErrors = validate(valueContainer, StringUtils.isEmpty(form)
						? getUIObject().getAttribute("dataObject", UcObject.class).getValue().getValueType().getName() : form);

				// validate returns null when nothing is wrong, hence the null check. The error
				// payload is wrapped as {response: {errors: ...}}, unlike the {errors: ...} shape
				// of the continue branch, and the container JSON is then withheld.
				if (invalidFieldErrors != null && !invalidFieldErrors.isEmpty()) {
					// вернем ошибки, пусть пользователь исправит
					response.addResult("SIMPLEASYNCHRESULT",
							"{response : {errors: " + IscUIHelper.serializeMap2JSON(invalidFieldErrors) + "}}");
					returnObject = false;
				}
			}
			
			// возвращаем значения, если нет ошибок
			if (returnObject) {
				// On success the whole container, including values changed by
				// calculateFieldValues, goes back to the client.
				response.addResult("SIMPLEASYNCHRESULT",
						com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(valueContainer));
			}
		} else if ("selectTab".equals(action)) {
			// запоминаем выбранную вкладку
			getUIObject().setProperty("selectedTab", Integer.parseInt(request.get("tabNum")));

			// возвращаем статус
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		} else if ("loadForm".equals(action)) {
			// возвращает формы, построенные по переданным данным
			String valueTypeName = request.get("key");
			// key starts as the bare value type name and gains a parentArray___ prefix below;
			// valueTypeName itself stays unprefixed because formFields and valueTypeContainers are
			// keyed by it.
			String key = valueTypeName;
			Map<String, List<IscUIFieldMeta>> allFormFields = (Map<String, List<IscUIFieldMeta>>) getUIObject()
					.getAttribute("formFields", Map.class);
			List<IscUIFieldMeta> formFields = allFormFields.get(valueTypeName);

			String formID = getUIObject().getID();
			List<UIAnyWrapper> formWrappers = new ArrayList<>();
			Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject()
					.getAttribute("valueContainers", Map.class);

			// ключи контейнеров элементов массивов имеют суффикс индекса __N
			// Существующие контейнеры могут содержать еще не сохраненные данные,
			// поэтому они не перезаписываются
			List<String> keys = new ArrayList<>();

			// сначала ищем контейнер с тем же именем
			// Если нет - ищем контейнеры вида valueTypeName__0, valueTypeName__1 и т.д.
			String parentArray = request.get("parentArray");
			// The client may send the literal text "null" for a top-level array; it is treated as
			// no parent.
			if (StringUtils.isNotEmpty(parentArray) && "null".equals(parentArray)) {
				parentArray = null;
			}
			if (StringUtils.isNotEmpty(parentArray)) {
				key = parentArray + "___" + key;
			}
			// isComposition chooses between reusing one exact container and collecting indexed
			// array item containers.
			boolean isComposition = Boolean.parseBoolean(request.get("isComposition"));

			// пытаемся найти контейнер с тем же именем
			if (valueContainers.containsKey(key)) {
				// An existing container is reused as it is, so unsaved values already typed into
				// it survive reloading the form.
				keys.add(key);
			} else if (!isComposition) {
				// TreeMap orders items by numeric index, so for keys x__0, x__2 and x__10 the
				// forms come back as 0, 2, 10 rather than in string order 0, 10, 2. Suffixes that
				// do not pass NumberUtils.isNumber, such as nested x__0___y keys, are not
				// collected.
				Map<Integer, String> sortedKeys = new TreeMap<>();
				for (String vcKey : valueContainers.keySet()) {
					if (vcKey.startsWith(key + "__")
							&& NumberUtils.isNumber(vcKey.substring(key.length() + "__".length()))) {
						sortedKeys.put(Integer.valueOf(
								vcKey.substring(key.length() + "__".length())),
								vcKey);
					}
				}
				keys.addAll(sortedKeys.values());
			}

			// For a composition with no container yet, a new one is built around the composition
			// value taken from the parent container. This requires parentArray to name a container
			// in valueContainers; otherwise parentArrayValueContainer is null and the next line
			// throws.
			if (keys.isEmpty() && isComposition) {
				// нет ни одного подходящего контейнера - создадим его самостоятельно
				Map<String, UcValueTypeContainer> valueTypeContainers = (Map<String, UcValueTypeContainer>) getUIObject().getAttribute("valueTypeContainers", Map.class);
				UcValueTypeContainer valueTypeContainer = valueTypeContainers.get(valueTypeName);
				UcValueContainer parentArrayValueContainer = valueContainers.get(parentArray);
				UcValueComposition parentArrayValue = parentArrayValueContainer.getValue(valueTypeName, UcValueComposition.class);
				UcValueContainer valueContainer = new UcValueContainer(valueTypeContainer, parentArrayValue);
				valueContainers.put(key, valueContainer);
				
				keys.add(key);
			}

			// генерируем форму для каждого из найденных контейнеров
			Map<String, String> formIdsByValueContainerKeys = (Map<String, String>) getUIObject()
					.getAttribute("formIdsByValueContainerKeys", Map.class);
			// Each form id is recorded against its container key; validateSopkaObjectForm later
			// uses this map to report errors per form.
			for (String vcKey : keys) {
				UIAnyWrapper formWrapper = prepareFormWrapper(sozRequest.getSessionId(), formID, vcKey, formFields);
				formIdsByValueContainerKeys.put(vcKey, formWrapper.getData().getAnyUIObject().getID());
				formWrappers.add(formWrapper);
			}

			response.addResult("SIMPLEASYNCHRESULT", formWrappers);
		} else if ("addArrayItem".equals(action)) {
			// создает новый ValueContainer и возвращает форму для него

			String valueTypeName = request.get("key");
			// находим общий набор полей
			Map<String, List<IscUIFieldMeta>> allFormFields = (Map<String, List<IscUIFieldMeta>>) getUIObject()
					.getAttribute("formFields", Map.class);
			// The new item reuses the field list of its value type, so all items of one array get
			// identical forms.
			List<IscUIFieldMeta> formFields = allFormFields.get(valueTypeName);

			String formID = getUIObject().getID();

			// создаем новый ValueContainer
			Map<String, UcValueTypeContainer> valueTypeContainers = (Map<String, UcValueTypeContainer>) getUIObject().getAttribute("valueTypeContainers", Map.class);
			UcValueTypeContainer valueTypeContainer = valueTypeContainers.get(valueTypeName);
			UcValueContainer valueContainer = new UcValueContainer(valueTypeContainer);

			// добавляем ValueContainer под ключом [parentArray___]valueTypeName__N,
			// где N - первый свободный индекс
			String parentArray = request.get("parentArray");
			Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject()
					.getAttribute("valueContainers", Map.class);
			String key = valueTypeName;
			if (StringUtils.isNotEmpty(parentArray) && "null".equals(parentArray)) {
				parentArray = null;
			}
			if (StringUtils.isNotEmpty(parentArray)) {
				key = parentArray + "___" + key;
			}
			// The search takes the first unused index, not the highest plus one: with items__0 and
			// items__2 present, the new key is items__1. Gaps left by deleted items are closed
			// again in map2ObjectValue, which renumbers by order.
			int index = 0;
			while (valueContainers.containsKey(key + "__" + index)) {
				index++;
			}
			key = key + "__" + index;
			valueContainers.put(key, valueContainer);

			// создаем форму
			UIAnyWrapper formWrapper = prepareFormWrapper(sozRequest.getSessionId(), formID, key, formFields);
			Map<String, String> formIdsByValueContainerKeys = (Map<String, String>) getUIObject()
					.getAttribute("formIdsByValueContainerKeys", Map.class);
			formIdsByValueContainerKeys.put(key, formWrapper.getData().getAnyUIObject().getID());

			// возвращаем форму
			response.addResult("SIMPLEASYNCHRESULT", formWrapper);
		} else if ("deleteArrayItem".equals(action)) {
			// удаляет значение из массива
			String key = request.get("key");

			// а так же удаляем все вложенное
			Map<String, String> formIdsByValueContainerKeys = (Map<String, String>) getUIObject()
					.getAttribute("formIdsByValueContainerKeys", Map.class);
			Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject()
					.getAttribute("valueContainers", Map.class);

			// The iterator's own remove is used because removing through the map while iterating
			// its key set would throw ConcurrentModificationException. Only keys starting with
			// key___ are nested under the deleted item; sibling items such as key-with-other-index
			// are untouched.
			Iterator<String> valueContainersIterator = valueContainers.keySet().iterator();
			while (valueContainersIterator.hasNext()) {
				String valueContainerKey = valueContainersIterator.next();
				if (valueContainerKey.startsWith(key + "___")) {
					valueContainersIterator.remove();
					formIdsByValueContainerKeys.remove(valueContainerKey);
				}
			}
			// The item's own container is removed after its nested ones. Its array value is not
			// touched here; the array is rebuilt from the remaining containers on continue.
			valueContainers.remove(key);

			// возвращаем статус
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		} else if ("get".equals(action)) {
			// возвращает значение ValueContainer'а формы
			String form = sozRequest.get("form");
			UcValueContainer valueContainer;
			// Same container selection as the save/update branch; a form key that is not in
			// valueContainers yields a null container to object2JSON.
			if (StringUtils.isEmpty(form)) {
				valueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
			} else {
				valueContainer = ((Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainers", Map.class))
						.get(form);
			}

			response.addResult("SIMPLEASYNCHRESULT",
					com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(valueContainer));
		} else if ("uploadFile".equals(action)) {
			// Without uploaded file parameters the branch does nothing and the response stays
			// empty.
			if (sozRequest.getFileParameters() != null) {
				UcValueContainer valueContainer = null;
				String containerId = sozRequest.get("containerID");
				if (StringUtils.isNotBlank(containerId)) {
					valueContainer = ((Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainers", Map.class))
							.get(containerId);
				} else {
					valueContainer = getUIObject().getAttribute("valueContainer",
							UcValueContainer.class);
				}
				String fileVtName = sozRequest.get("fileValueTypeName");
				UcValueFile valueFile = valueContainer.getValue(fileVtName, UcValueFile.class);
				transferUpload2FileValue(sozRequest, valueFile);
				// A name ending in _file has sibling fields derived by replacing the last
				// underscore segment: passport_file leads to passport_name and passport_size. They
				// are filled only when both exist in the same container.
				if (fileVtName.endsWith("_file")) {
					// дополнительно установим имя и размер файла
					String fileNameVtName = fileVtName.substring(0, fileVtName.lastIndexOf('_')) + "_name";
					String fileSizeVtName = fileVtName.substring(0, fileVtName.lastIndexOf('_')) + "_size";
					UcValueText valueFileName = valueContainer.getValue(fileNameVtName, UcValueText.class);
					UcValueInteger valueFileSize = valueContainer.getValue(fileSizeVtName, UcValueInteger.class);

					if (valueFileName != null && valueFileSize != null) {
						valueFileName.setText(valueFile.getFileName());
						valueFileSize.setValue(valueFile.getDataLength());
					}
				}
			}
		} else if ("downloadFile".equals(action)) {
			UcValueContainer valueContainer = null;
			String containerId = sozRequest.get("containerID");
			if (StringUtils.isNotBlank(containerId)) {
				valueContainer = ((Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainers", Map.class))
						.get(containerId);
			} else {
				valueContainer = getUIObject().getAttribute("valueContainer", UcValueContainer.class);
			}
			UcValueFile valueFile = valueContainer.getValue(sozRequest.get("fileValueTypeName"),
					UcValueFile.class);
			downloadFile(sozRequest, response, valueFile);
		} else if ("removeFile".equals(action)) {
			UcValueContainer valueContainer = null;
			String containerId = sozRequest.get("containerID");
			if (StringUtils.isNotBlank(containerId)) {
				valueContainer = ((Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainers", Map.class))
						.get(containerId);
			} else {
				valueContainer = getUIObject().getAttribute("valueContainer",
						UcValueContainer.class);
			}
			String fileVtName = sozRequest.get("fileValueTypeName");
			UcValueFile valueFile = valueContainer.getValue(fileVtName, UcValueFile.class);
			// Only the file name is cleared on the value; the sibling name and size fields are
			// reset by the same suffix rule as on upload, with size set to 0.
			valueFile.setFileName(null);
			if (fileVtName.endsWith("_file")) {
				// дополнительно очистим имя и размер файла
				String fileNameVtName = fileVtName.substring(0, fileVtName.lastIndexOf('_')) + "_name";
				String fileSizeVtName = fileVtName.substring(0, fileVtName.lastIndexOf('_')) + "_size";
				UcValueText valueFileName = valueContainer.getValue(fileNameVtName, UcValueText.class);
				UcValueInteger valueFileSize = valueContainer.getValue(fileSizeVtName, UcValueInteger.class);

				if (valueFileName != null && valueFileSize != null) {
					valueFileName.setText(null);
					valueFileSize.setValue(0);
				}
			}
			// обновляем весь wrapper
			response.addResult("REFRESHWRAPPER", getWrapper());
			// если объект не сохранен и в него загружался файл,
			// то удаляем загруженный файл
			UcObject dataObject = getUIObject().getAttribute("dataObject", UcObject.class);
			// A stored file is deleted only while the object has no id, that is, before its first
			// save.
			if (StringUtils.isEmpty(dataObject.getId())) {
				File staticFilesDir = new File(
						ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
				// The value's URL is appended as-is to the absolute static-files path, so it has
				// to carry its own leading separator to form a valid path.
				File targetFile = new File(staticFilesDir.getAbsolutePath() + valueFile.getUrl());
				if (targetFile.exists()) {
					// If immediate deletion fails, the JVM is asked to delete the file on shutdown
					// instead.
					if (!targetFile.delete()) {
						targetFile.deleteOnExit();
					}
				}
			}			
		} else if (action.startsWith("refreshParentGeo_")) {
			// задаем значения для списочных геополей формы на основании выбранных ранее значений
			// имя списочного поля после префикса действия
			String listFieldName = action.substring(action.indexOf('_') + 1);

			// имя поля без списка
			String fieldName = listFieldName.substring(0, listFieldName.lastIndexOf('_'));

			// For action refreshParentGeo_addr_city_list, listFieldName is addr_city_list (text
			// after the first underscore) and fieldName is addr_city (cut at the last underscore),
			// which also drives the container lookup.
			Map.Entry<String, UcValueContainer> valueContainerEntry = obtainValueContainer(fieldName);

			UcValueList listValue = valueContainerEntry.getValue().getValue(listFieldName, UcValueList.class);
			// isChanged compares against the last fixed reset point, so the form is re-adjusted
			// only when the user actually picked a different list item.
			if (listValue.isChanged()) {
				adjustForm();
				// фиксируем текущее состояние списка
				listValue.fixResetValuePoint();
				// обновляем
				response = new SOZResponse();
				// A fresh response carries only the REFRESHWRAPPER result, so the client redraws
				// the whole wrapper with the adjusted lists.
				response.addResult("REFRESHWRAPPER", getWrapper());
			} else {
				response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
			}
		} else {
			// Unknown actions are answered with a neutral status instead of an error.
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
		return response;
	}

	/**
	 * Validates every container under its own key and files the non-empty results under the form
	 * id recorded for that key. Containers without a recorded form id end up under a null key. The
	 * className argument is not read.
	 */
	private Map<String, Map<String, String>> validateSopkaObjectForm(String className, Map<String, UcValueContainer> valueContainers, Map<String, String> formIdsByValueContainerKeys) {

		Map<String, Map<String, String>> formErrors = new HashMap<>();
		
		for (Map.Entry<String, UcValueContainer> valueContainerEntry : valueContainers.entrySet()) {
			String valueContainerName = valueContainerEntry.getKey();
			UcValueContainer valueContainer = valueContainerEntry.getValue();
			// валидируем
			Map<String, String> invalidFields = validate(valueContainer, valueContainerName);
			if (invalidFields != null && !invalidFields.isEmpty()) {
				formErrors.put(formIdsByValueContainerKeys.get(valueContainerName), invalidFields);
			}			
		}

		// ошибки полей вложенных составных значений и массивов дополнительно
		// отмечаем на соответствующих вкладках корневой формы
		if (!formErrors.isEmpty()) {
			// Only field names with at least two underscores are taken as belonging to a nested
			// tab, for example obj_address_city; a name like obj_title is skipped.
			Set<String> errorFields = formErrors.values().stream()
					.map(Map::keySet)
					.flatMap(Set::stream)
					.filter(fieldName -> StringUtils.countMatches(fieldName, "_") > 1)
					.collect(Collectors.toSet());
			
			// кэшируем
			String rootName = null;
			Map<String, String> rootErrors = null;
			for (String errorField : errorFields) {
				int rootNameEndIndex = errorField.indexOf('_');
				// The root name is taken once, from the first error field iterated, and reused for
				// all of them, which assumes every nested field shares the same root prefix.
				if (rootName == null) {
					rootName = errorField.substring(0, rootNameEndIndex);
				}
				// The tab name is the text up to the second underscore: for obj_address_city,
				// rootName is obj and tabName is obj_address.
				String tabName = errorField.substring(0, errorField.indexOf('_', rootNameEndIndex + 1));
				UcValueContainer rootContainer = valueContainers.get(rootName);
				if (rootContainer == null) {
					continue;
				}
				UcValue tabValue = rootContainer.getValue(tabName, UcValue.class);
				// Only composition and array values are tabs; an error field whose two-segment
				// prefix names a plain value adds no tab marker.
				if (tabValue != null && (tabValue.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION
						|| tabValue.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY)) {
					if (rootErrors == null) {
						// rootErrors is looked up once and created on first need, so every tab
						// marker lands in the same map as the root form's own errors.
						rootErrors = formErrors.get(formIdsByValueContainerKeys.get(rootName));
					}
					if (rootErrors == null) {
						formErrors.put(formIdsByValueContainerKeys.get(rootName), rootErrors = new HashMap<>());
					}
					// An existing message for the tab name is kept rather than overwritten by the
					// generic tab marker.
					if (!rootErrors.containsKey(tabName)) {
						rootErrors.put(tabName, "Ошибки во вкладке");
					}
				}
			}
		}
		
		return formErrors;
	}

	protected Map<String, String> validate(UcValueContainer valueContainer, String valueContainerName) {
		// BusinessDataHandler reports each invalid field with a numeric code, which
		// Constants.getValidationMessage turns into display text. The valueContainerName argument
		// is not used here but is available to overriding subclasses.
		Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(valueContainer.getValues(), false);

		Map<String, String> invalidFieldErrors = null;
		// Returns null, not an empty map, when every field is valid; callers must check for null.
		if (!invalidFields.isEmpty()) {
			invalidFieldErrors = new HashMap<>();
			for (String fieldName : invalidFields.keySet()) {
				int error = invalidFields.get(fieldName);
				invalidFieldErrors.put(fieldName, Constants.getValidationMessage(error));
			}
		}
		return invalidFieldErrors;
	}
	
	/**
	 * Creates the error map only when the array is missing values or empty and returns it, so
	 * several checks can be chained on the result of validate, which may be null.
	 */
	protected Map<String, String> validateArrayIsNotEmpty(UcValueContainer valueContainer, String fieldName, String error, Map<String, String> invalidFieldErrors) {
		UcValueArray arrayValue = valueContainer.getValue(fieldName, UcValueArray.class);
		if (arrayValue.getValues() == null || arrayValue.getValues().isEmpty()) {
			if (invalidFieldErrors == null) {
				invalidFieldErrors = new HashMap<>();
			}
			invalidFieldErrors.put(fieldName, error);
		}
		return invalidFieldErrors;
	}

	/**
	 * Called only after validation passes and just before sopkaGeneral.save; it does nothing here
	 * and is meant to be overridden.
	 */
	protected void preSave(UcObject dataObject) {

	}

	/**
	 * Copies the single selected item of the refValueTypeName_list field into the UUID value of
	 * the same name. The item id is split on |: for 42|abc the object id becomes 42 and the uuid
	 * abc; without a | only the object id is set. The item name becomes the object info.
	 */
	protected void setRefValue(UcObject dataObject, String refValueTypeName) {
		// обновляем объект на основе заполненных полей
		UcValueComposition mainValue = (UcValueComposition) dataObject.getValue();
		UcValueList refObjectsListValue = mainValue.getValueByValueTypeName(refValueTypeName + "_list", UcValueList.class);
		if (refObjectsListValue != null && !refObjectsListValue.isEmpty()) {

			UcValueUuid refUuid = mainValue.getValueByValueTypeName(refValueTypeName, UcValueUuid.class);
			UcListItem refObjectListItem = refObjectsListValue.getSingleListItem();
			String[] listItemId = StringUtils.split(refObjectListItem.getId(), "|");
			refUuid.setObjectId(listItemId[0]);
			if (listItemId.length > 1) {
				refUuid.setUuid(listItemId[1]);
			}
			refUuid.setObjectInfo(refObjectListItem.getName());
		}
	}

	/**
	 * Расчитывает значения для полей формы, зависимые от значений на самой форме.
	 */
	public void calculateFieldValues() {

	}

	/**
	 * Изменяет доступность или обязательность полей формы.
	 */
	public void adjustForm() {

	}

	/**
	 * Создает Wrapper формы
	 * 
	 * @param sessionId
	 * @param formID
	 * @param vcKey
	 * @param formFields
	 * @return wrapper формы
	 */
	private UIAnyWrapper prepareFormWrapper(String sessionId, String formID, String vcKey,
			List<IscUIFieldMeta> formFields) {
		// создаем wrapper для Form
		UIAnyWrapper formWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(sessionId).newIscUIObject("Form.template"));

		// The first column, holding the field titles, is fixed at 220 pixels and the value column
		// takes the remaining width.
		String[] tabColWidths = new String[] { "220", "100%" };
		formWrapper.setProperty("colWidths", tabColWidths);
		formWrapper.setProperty("titleAlign", "left");
		// Height is derived from 30 pixels per field: 10 fields give a form 300 pixels high.
		formWrapper.setProperty("height", formFields.size() * 30);
		// The first canEdit follows only the readOnly attribute; when the form is not read-only it
		// is replaced below by the UI object's own canEdit property.
		formWrapper.setProperty("canEdit", getUIObject().getAttribute("readOnly") == null
				|| !getUIObject().getAttribute("readOnly", Boolean.class));
		formWrapper.setProperty("_ui_wrapper_", formID);
		formWrapper.setProperty("_ui_container_", vcKey);
		// These parameters route the form's data requests back to this manager with the container
		// key in form, which the get and save/update branches use to select the container.
		formWrapper.setProperty("dataURLParams", "ID=" + formID + "&form=" + vcKey);

		formWrapper.setProperty("autoFetchData", true);
		if (getUIObject().getAttribute("readOnly") == null
				|| !getUIObject().getAttribute("readOnly", Boolean.class)) {
			formWrapper.setProperty("canEdit", getUIObject().getProperty("canEdit"));
		}

		formWrapper.setProperty("dataSourceFields", formFields);

		formWrapper.setProperty("toolbarVisibility", "hidden");
		// saveState is bound to a client-side helper function named by its text.
		formWrapper.setMethod("saveState", "IscHelper.formSaveState");
		return formWrapper;
	}

	/**
	 * Обновляет значение объекта, на основе данных формы
	 * 
	 * @param objectValue
	 * @param valueContainers
	 */
	private void map2ObjectValue(UcValueComposition objectValue, Map<String, UcValueContainer> valueContainers) {
		// Keys are processed in sorted order, so a key such as items__0 comes before
		// items__0___sub, and the remapping of an item is recorded before keys nested under it are
		// resolved.
		TreeSet<String> valueKeys = new TreeSet<>(valueContainers.keySet());
		logger.debug("map2ObjectValue: \n" + valueKeys.stream().map(item -> item + ": " + valueContainers.get(item)).collect(Collectors.joining("\n")));

		// skipArrayItemValueKeys holds sibling items already merged together with the first item
		// of their array; processedArrayVtNames collects arrays that still have at least one form;
		// arrayItemIndexMapping records shifted item positions.
		Set<String> skipArrayItemValueKeys = new HashSet<>();
		Set<String> processedArrayVtNames = new HashSet<>();
		Map<String, String> arrayItemIndexMapping = new HashMap<>();
		for (String valueKey : valueKeys) {
			if (skipArrayItemValueKeys.contains(valueKey)) {
				// пропускаем, так как уже обработали
				continue;
			}
			// Keys split on ___ into a parent path and a last segment: docs__1___files__0 gives
			// the path [docs__1] and the name files__0. Keys with no index in their last segment
			// are only walked here; the object is written only for array items.
			List<String> valueKeyPath = Arrays.asList(StringUtils.splitByWholeSeparator(valueKey, "___"));
			int vtNameIndex = valueKeyPath.size() - 1;
			String vtName = valueKeyPath.get(vtNameIndex);

			// отсекаем имя, так как нам надо последовательно опуститься до родительского
			// значения
			valueKeyPath = valueKeyPath.subList(0, vtNameIndex);

			// входит ли значение в массив или нет
			int arrayIndex = getArrayIndex(vtName);

			// поиск родителя
			UcValueComposition parentValue = objectValue;
			// The descent starts from the object's root composition and goes one segment at a
			// time, using the array item at the given index whenever a segment has a numeric __N
			// suffix.
			if (!valueKeyPath.isEmpty()) {
				// у значения есть путь - спускаемся к родителю
				boolean skipNext = false;
				for (String parentVtName : valueKeyPath) {
					// After an indexed segment has been resolved, the segment that follows it in
					// the path is skipped without being descended into.
					if (skipNext) {
						skipNext = false;
						continue;
					}

					// элементы массива могли сместиться после удаления части форм
					if (arrayItemIndexMapping.containsKey(parentVtName)) {
						// If an earlier array rebuild moved this item, its new position is used:
						// after items__2 has become the second item, items__2 resolves to
						// items__1.
						parentVtName = arrayItemIndexMapping.get(parentVtName);
					}

					// возможно, что вложенное значение входит в массив - это видно по суффиксу
					// если его нет, то поиск вложенных значений идет через базовое имя
					int parentArrayIndex = getArrayIndex(parentVtName);

					if (parentArrayIndex == -1) {
						parentValue = parentValue.getValueByValueTypeName(parentVtName, UcValueComposition.class);
					} else {
						// отрезаем от массива индекс
						parentVtName = parentVtName.substring(0, parentVtName.lastIndexOf("__"));
						UcValueArray parentValueArray = parentValue.getValueByValueTypeName(parentVtName, UcValueArray.class);
						// The array item at that index must be a composition, since the descent
						// continues through composition values only.
						parentValue = (UcValueComposition) parentValueArray.getValue(parentArrayIndex);

						skipNext = true;
					}
				}
			}

			// значение - элемент массива
			if (arrayIndex != -1) {
				// в массиве мы находим все ключи, соответствующие разрезу: ключ без индекса

				vtName = vtName.substring(0, vtName.lastIndexOf("__"));
				
				// кешируем, чтобы потом очистить те valuetype, для которых нет ни одного значения
				processedArrayVtNames.add(vtName);
				
				// Each item container's first value stands for the array item. The two lists stay
				// parallel until they are sorted.
				List<Integer> arrayItemIndexes = new ArrayList<>();
				List<UcValue> arrayItemValues = new ArrayList<>();
				arrayItemIndexes.add(arrayIndex);
				arrayItemValues.add(valueContainers.get(valueKey).getValue(0, UcValue.class));
				// Strips the digits of the index to get the sibling prefix: for
				// docs__1___files__12 it is docs__1___files__.
				String valueKeyWoIndex = valueKey.substring(0, valueKey.length() - String.valueOf(arrayIndex).length());
				for (String arrayItemValueKey : valueKeys) {
					if (arrayItemValueKey.equals(valueKey)) {
						continue;
					}
					// Keys whose rest after the prefix is not an integer, such as
					// docs__1___files__0___x, fail the parse and are ignored by the catch, so only
					// direct siblings are merged.
					if (arrayItemValueKey.startsWith(valueKeyWoIndex)) {
						try {
							int nextArrayItemIndex = Integer.parseInt(arrayItemValueKey.substring(valueKeyWoIndex.length()));
							String arrayKeyItem = valueKeyWoIndex + nextArrayItemIndex;
							arrayItemIndexes.add(nextArrayItemIndex);
							arrayItemValues.add(valueContainers.get(arrayKeyItem).getValue(0, UcValue.class));
							// Siblings are merged now and skipped when the outer loop reaches
							// them, so each array is rebuilt only once.
							skipArrayItemValueKeys.add(arrayKeyItem);
						} catch (Exception exc) {
							// не интересует
						}
					}
				}

				// упорядочиваем элементы по числовому индексу
				Map<Integer, UcValue> sortedArrayItems = new TreeMap<>();
				// Sorting by form index keeps the order the user built even if indexes have gaps:
				// forms 0 and 2 become array positions 0 and 1.
				for (int i = 0; i < arrayItemIndexes.size(); i++) {
					sortedArrayItems.put(arrayItemIndexes.get(i), arrayItemValues.get(i));
				}
				arrayItemIndexes = new ArrayList<>(sortedArrayItems.keySet());
				arrayItemValues = new ArrayList<>(sortedArrayItems.values());

				// есть родитель, берем у него значения
				UcValueArray valueArray = null;
				if (parentValue != null) {
					valueArray = parentValue.getValueByValueTypeName(vtName, UcValueArray.class);
				} else {
					valueArray = objectValue.getValueByValueTypeName(vtName, UcValueArray.class);
				}

				List<UcValue> currentArrayItemValues = new ArrayList<>(valueArray.getValues());
				// Existing items are indexed by id; items without an id, not yet saved, are left
				// out of this lookup.
				Map<String, UcValue> currentArrayItemValuesMap = currentArrayItemValues.stream()
						.filter(itemValue -> !StringUtils.isEmpty(itemValue.getId()))
						.collect(Collectors.toMap(UcValue::getId, Function.identity()));
				List<UcValue> arrayValues = new ArrayList<>();
				arrayIndex = 0;
				for (UcValue arrayItemValue : arrayItemValues) {
					int assignedArrayIndex = arrayItemIndexes.get(arrayIndex);
					
					// An item whose id matches an existing array item is replaced by that existing
					// instance; items without an id are added as they come from the form.
					if (!StringUtils.isEmpty(arrayItemValue.getId())) {
						if (currentArrayItemValuesMap.containsKey(arrayItemValue.getId())) {
							// нашли значение по идентификатору - берем его
							arrayItemValue = currentArrayItemValuesMap.get(arrayItemValue.getId());
						}
					}

					arrayValues.add(arrayItemValue);
					
					// Only composition items can hold nested containers, so only their shifts are
					// recorded. The mapping is keyed by the bare array name plus index, not by the
					// full parent path.
					if (assignedArrayIndex != arrayIndex	&& arrayItemValue.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
						// запомним, что произошло смещение
						// мы не можем просто так взять и поменять местами значение в массиве, пока ищем вложенные значения по полному пути
						// запоминаем "куда пришло" и используем при дальнейшем поиске вложенных значений
						arrayItemIndexMapping.put(vtName + "__" + assignedArrayIndex,
								vtName + "__" + arrayIndex);
					}
					
					arrayIndex++;
				}

				// The rebuilt list replaces the array's values in order; as a LinkedHashSet it
				// drops entries equal to one already added.
				valueArray.setValues(new LinkedHashSet<UcValue>(arrayValues));
			}
		}

		// Arrays that received no item in this pass are emptied afterwards, so an array whose
		// forms were all deleted ends up empty in the saved object.
		clearUnprocessedArrays(objectValue, processedArrayVtNames);
	}

	/**
	 * Walks the value tree recursively. An array whose value type name is not in the processed set
	 * is cleared; a processed array of compositions is descended into item by item so that arrays
	 * nested in its items are checked too.
	 */
	private void clearUnprocessedArrays(UcValueComposition value, Set<String> processedArrayVtNames) {
		
		for (UcValue childValue : value.getValues()) {
			int mTypeID = childValue.getValueType().getMetaType().getId();
			if (mTypeID == Constants.METATYPE_COMPOSITION) {
				clearUnprocessedArrays((UcValueComposition)childValue, processedArrayVtNames);
			} else if (mTypeID == Constants.METATYPE_ARRAY) {
				
				UcValueArray childValueArray = (UcValueArray) childValue;
				if (!processedArrayVtNames.contains(childValue.getValueType().getName())) {
					if (childValueArray.getValues() != null && !childValueArray.getValues().isEmpty()) {
						childValueArray.getValues().clear();
					}
				} else {
					if (childValueArray.getValues() != null && !childValueArray.getValues().isEmpty()
							&& childValueArray.getValueTypeArray().getItemValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
						
						for (UcValue childValueArrayItem : childValueArray.getValues()) {
							clearUnprocessedArrays((UcValueComposition)childValueArrayItem, processedArrayVtNames);
						}
					
					}
				}
			}
		}
	
	}

	/**
	 * Reads the number after the last double underscore: items__3 gives 3. Returns -1 when that
	 * text is not an integer.
	 */
	private int getArrayIndex(String vtName) {
		int arrayIndex;
		try {
			int arrayIndexIndex = vtName.lastIndexOf("__");
			arrayIndex = Integer.parseInt(vtName.substring(arrayIndexIndex + "__".length()));
		} catch (Exception exc) {
			arrayIndex = -1;
		}
		return arrayIndex;
	}

	/**
	 * Fills six address list fields from the top level down; each call names the field's parent
	 * fields and the FIAS levels to try in order, so a level is reloaded after the levels above
	 * it.
	 */
	protected void adjustAddressFields(String prefix, String addressTabName) {
		// заполняем списки адресных полей по иерархии ФИАС
		adjustGeoListField(prefix + "_" + addressTabName + "_federalDistrict", "federaldistrict", null, null, 0);
		adjustGeoListField(prefix + "_" + addressTabName + "_subjectOfFederation", "addressobject", prefix + "_" + addressTabName + "_federalDistrict",
				"federaldistrict", 1);
		adjustGeoListField(prefix + "_" + addressTabName + "_district", "addressobject", prefix + "_" + addressTabName + "_subjectOfFederation", "addressobject",
				3);
		adjustGeoListField(prefix + "_" + addressTabName + "_city", "addressobject",
				prefix + "_" + addressTabName + "_subjectOfFederation," + prefix + "_" + addressTabName + "_district", "addressobject",
				4);
		adjustGeoListField(prefix + "_" + addressTabName + "_locality", "addressobject",
				prefix + "_" + addressTabName + "_subjectOfFederation," + prefix + "_" + addressTabName + "_district," + prefix + "_" + addressTabName + "_city",
				"addressobject", 6);
		adjustGeoListField(prefix + "_" + addressTabName + "_street", "addressobject",
				prefix + "_" + addressTabName + "_subjectOfFederation," + prefix + "_" + addressTabName + "_district," + prefix + "_" + addressTabName + "_city," + prefix + "_" + addressTabName + "_locality",
				"addressobject", 7);

		// устанавливаем почтовый индекс и ОКТМО
		// ищем, начиная с нижнего уровня, выбранное поле, в примечании которого указаны индекс и ОКТМО
		
		String[] addressFieldNames = new String[] { prefix + "_" + addressTabName + "_federalDistrict", prefix + "_" + addressTabName + "_subjectOfFederation", prefix + "_" + addressTabName + "_district",
				prefix + "_" + addressTabName + "_city", prefix + "_" + addressTabName + "_locality", prefix + "_" + addressTabName + "_street" };

		// берем в обратной последовательности
		List<String> addressFieldNamesList = Stream.of(addressFieldNames).collect(Collectors.toList());
		// Reversing the field list puts the street first, so postal code and OKTMO come from the
		// most specific level that has a selection.
		Collections.reverse(addressFieldNamesList);

		// The container is found from the street field's name, and all address fields, the postal
		// code and OKTMO are then read from that same container.
		Map.Entry<String, UcValueContainer> valueContainerEntry = obtainValueContainer(addressFieldNamesList.get(0));

		UcValueText postalCodeValue = valueContainerEntry.getValue().getValue(prefix + "_" + addressTabName + "_postalCode", UcValueText.class);
		UcValueText oktmoValue = valueContainerEntry.getValue().getValue(prefix + "_" + addressTabName + "_oktmo", UcValueText.class);

		boolean found = false;
		for (String addressFieldName : addressFieldNamesList) {
			UcValueList addressValueList = valueContainerEntry.getValue().getValue(addressFieldName + "_list", UcValueList.class);
			if (addressValueList.isEmpty()) {
				continue;
			}
			UcListItem addressValue = addressValueList.getSingleListItem();
			// A level is used only if its selected item has a note containing a hyphen; anything
			// else moves the search one level up.
			if (!StringUtils.isNotBlank(addressValue.getNote()) || addressValue.getNote().indexOf('-') == -1) {
				continue;
			}
			// splitPreserveAllTokens keeps empty parts, so a note containing a hyphen always has
			// at least two elements. With note 111-222 the postal code becomes 111 and OKTMO 222,
			// and a part not starting with a digit is not written.
			String[] postalCodeAndOktmo = StringUtils.splitPreserveAllTokens(addressValue.getNote(), "-");
			if (StringUtils.isNotEmpty(postalCodeAndOktmo[0]) && Character.isDigit(postalCodeAndOktmo[0].charAt(0))) {
				postalCodeValue.setText(postalCodeAndOktmo[0]);
			}
			if (StringUtils.isNotEmpty(postalCodeAndOktmo[1]) && Character.isDigit(postalCodeAndOktmo[1].charAt(0))) {
				oktmoValue.setText(postalCodeAndOktmo[1]);
			}
			found = true;
			break;
		}
		// When no level has such a note, both fields are cleared instead of keeping values from an
		// earlier selection.
		if (!found) {
			postalCodeValue.setText(null);
			oktmoValue.setText(null);
		}

		fixResetAddressListValuePoints(prefix, addressTabName);
	}

	// ищем списки в определенной зоне, которым нужно правильно отреагировать в случае обновления основных адресных полей
	protected void fixResetAddressListValuePoints(String prefix, String addressTabName) {
		// Fixes the current state of every unsaved list field ending in _list in the address tab's
		// container, so isChanged is false until the user changes one again; this is what the
		// refreshParentGeo_ branch and adjustGeoListField test.
		Map.Entry<String, UcValueContainer> valueContainerEntry = obtainValueContainer(prefix + "_" + addressTabName);
		for (UcValue value : valueContainerEntry.getValue().getValues()) {
			if (StringUtils.isEmpty(value.getId())
					&& value.getValueType().getMetaType().getId() == Constants.METATYPE_LIST
					&& value.getValueType().getName().endsWith("_list")) {
				value.fixResetValuePoint();
			}
		}
	}

	/**
	 * Rebuilds the list for fieldName from FIAS data under its nearest non-empty parent and
	 * returns whether that parent has children at any of the given levels. With no parent fields
	 * the loop runs once for a null parent.
	 */
	protected boolean adjustGeoListField(String fieldName, String table, String parentFieldNames, String parentTable, int... levels) {
		UIAnyWrapper sopkaObjectWrapper = (UIAnyWrapper) getWrapper();
		Map<String, List<IscUIFieldMeta>> allFormFields = (Map<String, List<IscUIFieldMeta>>) sopkaObjectWrapper.getAttribute("formFields", Map.class);

		Map.Entry<String, UcValueContainer> valueContainerEntry = obtainValueContainer(fieldName);

		// получаем список полей на форме
		List<IscUIFieldMeta> containerFormFields = allFormFields.get(valueContainerEntry.getKey());

		// Parents are listed top-down and reversed, so the nearest parent is tried first: for a
		// city, the district comes before the subject of federation.
		List<String> parentFieldNameList = StringUtils.isNotBlank(parentFieldNames)
				? Stream.of(StringUtils.split(parentFieldNames, ",")).collect(Collectors.toList())
				: Collections.singletonList(null);
		Collections.reverse(parentFieldNameList);

		// firstLoad is true while the list type has no items yet. The preset value then comes from
		// the text field; later it comes from the current list selection or, when none is
		// selected, the original text.
		UcValueText textValue = valueContainerEntry.getValue().getValue(fieldName, UcValueText.class);
		UcValueList listValue = valueContainerEntry.getValue().getValue(fieldName + "_list", UcValueList.class);
		// если список еще не заполнен, то значение ФИАС берем из текстового поля, в противном случае из списка
		// (на случай перегенерации списка из-за зависимых полей)
		boolean firstLoad = CollectionUtils.isEmpty(listValue.getValueTypeList().getListItems());
		boolean levelChildrenFound = true;
		boolean emptyParents = true;
		boolean parentHierarchyIsChanged = false;
		for (String parentFieldName : parentFieldNameList) {
			UcValueList parentListValue = parentFieldName != null
					? valueContainerEntry.getValue().getValue(parentFieldName + "_list", UcValueList.class)
					: null;

			// если изменилось хотя бы одно из значений вышестоящих полей, то создаем новый список
			parentHierarchyIsChanged = parentHierarchyIsChanged || (parentListValue != null && parentListValue.isChanged());

			// пустые родители пропускаем
			if (parentListValue == null || !parentListValue.isEmpty()) {
				// An empty parent list is skipped so that the next parent up is tried. A parent
				// change stays noted across later iterations.
				emptyParents = false;
			} else {
				continue;
			}
			// After the first load, the list is reloaded only if some parent list changed since
			// its last reset point.
			if (!firstLoad && !parentHierarchyIsChanged) {
				continue;
			}
			String value = firstLoad ? textValue.getText()
					: !listValue.isEmpty() ? listValue.getSingleListItem().getId() : textValue.getOriginalText();

			// The current selection is cleared before the reload; the value computed above is
			// passed on to fillRefListValues with the new items.
			listValue.setValue(null);

			// запрашиваем данные ФИАС по уровням до первого непустого результата
			Map<String, String> geoData = null;
			// Levels are queried in the given order and the first non-empty result is kept: for a
			// locality, level 6 is the only one tried.
			for (int level : levels) {
				geoData = getDataController().getFiasData(table, level, parentTable,
						parentListValue != null ? parentListValue.getSingleListItem().getId() : null);
				if (!geoData.isEmpty()) {
					break;
				}
			}
			levelChildrenFound = (geoData != null && !geoData.isEmpty());
			String[] geoDataArray;
			if (levelChildrenFound) {
				// The result map is flattened into alternating key and value entries, the form
				// fillRefListValues takes after the value.
				geoDataArray = geoData.entrySet().stream().map(item -> item.getKey() + "," + item.getValue()).collect(Collectors.joining(",")).split(",");
			} else {
				geoDataArray = new String[0];
			}
			// The refilled list is pushed into the form field metadata, and the list field is
			// editable only if children were found.
			BusinessDataHandler.fillRefListValues(value, listValue, true, geoDataArray);

			// обновляем UI объект
			com.fennoria.soz.ui.helpers.IscUIHelper.fillListFieldValueMap(containerFormFields, listValue.getValueTypeList());
			// обновляем доступность на UI объекте
			IscUIHelper.setPropertiesConditionBased(containerFormFields, "fieldName", fieldName + "_list",
					"canEdit", levelChildrenFound);

			// Processing stops after the nearest non-empty parent; a null parent, used when there
			// are no parents, simply ends the single-pass loop.
			if (parentListValue == null || parentListValue.isEmpty()) {
				continue;
			}
			break;
		}
		// если все родители пустые - очищаем список и запрещаем редактирование
		if (emptyParents) {
			// Reached only if every named parent list was empty: the list is cleared and locked.
			listValue.setValue(null);
			IscUIHelper.setPropertiesConditionBased(containerFormFields, "fieldName", fieldName + "_list",
					"canEdit", false);
		}

		return levelChildrenFound;
	}

	/**
	 * Заполняет значение поля fieldName во всех контейнерах выбранным элементом связанного списка.
	 * 
	 * @param fieldName
	 *            - Имя поля
	 * @param useDesignation
	 *            - брать наименование элемента списка вместо идентификатора
	 */
	protected void fillRefValue(String fieldName, boolean useDesignation) {
		// Writes to every container that holds fieldName, not only the first match. The list comes
		// from the value's reference, or from the fieldName_list sibling when there is no
		// reference; an empty list clears the value.
		Map<String, UcValueContainer> valueContainers = obtainValueContainers(fieldName);
		for (Map.Entry<String, UcValueContainer> valueContainerEntry : valueContainers.entrySet()) {
			UcValue value = valueContainerEntry.getValue().getValue(fieldName, UcValue.class);
			if (value != null) {

				UcValueList listValue = (UcValueList) value.getRefValue();
				if (listValue == null) {
					listValue = valueContainerEntry.getValue().getValue(fieldName + "_list", UcValueList.class);
				}
				if (listValue != null) {
					if (!listValue.isEmpty()) {
						value.setValue(useDesignation ? listValue.getSingleListItem().getName() : listValue.getSingleListItem().getId());
					} else {
						value.setValue(null);
					}
				}
			}
		}
	}

	/**
	 * Like fillRefValue, but it scans all containers and uses only the value's own reference list,
	 * with no fallback to a _list sibling.
	 */
	protected void fillArrayRefValue(String fieldName, boolean useDesignation) {
		Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject().getAttribute("valueContainers",
				Map.class);
		for (UcValueContainer valueContainer : valueContainers.values()) {
			UcValue value = valueContainer.getValue(fieldName, UcValue.class);
			if (value != null && value.getRefValue() != null) {
				if (!value.getRefValue().isEmpty()) {
					UcValueList listValue = (UcValueList) value.getRefValue();
					value.setValue(useDesignation ? listValue.getSingleListItem().getName() : listValue.getSingleListItem().getId());
				} else {
					value.setValue(null);
				}
			}
		}
	}

	/**
	 * Cuts trailing _segments off the field name until a container key matches: obj_address_city
	 * tries obj_address_city, then obj_address. The field name must start with some container key;
	 * once no underscore remains, substring throws.
	 */
	protected Map.Entry<String, UcValueContainer> obtainValueContainer(String fieldName) {
		Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject()
				.getAttribute("valueContainers", Map.class);

		// отсекаем от имени поля суффиксы через '_', пока не найдем контейнер
		String containerName = fieldName;
		UcValueContainer valueContainer;
		while (true) {
			// ищем элемент в иерархии контейнеров
			valueContainer = valueContainers.get(containerName);
			if (valueContainer != null) {
				break;
			}
			containerName = containerName.substring(0, containerName.lastIndexOf('_'));
		}
		return new AbstractMap.SimpleEntry<>(containerName, valueContainer);
	}

	/**
	 * Collects into a new map every container that holds a value named fieldName; an empty map
	 * means no container has it.
	 */
	protected Map<String, UcValueContainer> obtainValueContainers(String fieldName) {
		Map<String, UcValueContainer> valueContainers = (Map<String, UcValueContainer>) getUIObject()
				.getAttribute("valueContainers", Map.class);
		return valueContainers.entrySet().stream()
				.filter(entry -> entry.getValue().getValue(fieldName, UcValue.class) != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Copies the selected list item id into each of the six address text fields; the designation
	 * is never used here.
	 */
	protected void calculateAddressFieldValues(String prefix, String addressTabName) {
		String[] addressFieldNames = new String[] { prefix + "_" + addressTabName + "_federalDistrict", prefix + "_" + addressTabName + "_subjectOfFederation",
				prefix + "_" + addressTabName + "_district",
				prefix + "_" + addressTabName + "_city", prefix + "_" + addressTabName + "_locality", prefix + "_" + addressTabName + "_street" };
		for (String addressFieldName : addressFieldNames) {
			fillRefValue(addressFieldName, false);
		}
	}
}
