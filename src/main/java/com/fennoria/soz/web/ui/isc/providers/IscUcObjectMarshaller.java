package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.crypto.StringUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapper;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDouble;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInterval;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Обеспечивает выгрузку UcObject в форме REST-ответа и вывод мета-информации по его полям
 * <br/><br/><b>ВНИМАНИЕ!</b> методы marshallFieldsMeta и marshallObjects2REST должны использовать одинаковые настройки для полей, иначе данные будут выводиться некорректно
 */
public class IscUcObjectMarshaller {
    //------------------------------------------------------------------------------------------------------------------
    //Константы
    //------------------------------------------------------------------------------------------------------------------
    private static Logger generalLogger = Logger.getLogger(IscUcObjectMarshaller.class);

    //------------------------------------------------------------------------------------------------------------------
    //Переменные объекта
    //------------------------------------------------------------------------------------------------------------------
    /**
     * UcObject, данные по которому нужно выгружать
     */
    private UcObject object;

    /**
     * Список объектов, данные по которому нужно выгружать
     */
    private List<Object> objects;

    /**
     * Уникальные идентификаторы объектов, данные по которым были выведены
     */
    private Set<String> objectIds;

    /**
     * Параметры, определяющие работу класса
     */
    private IscUcObjectMarshallerProperties properties;

    /**
     * Соответствие между фактическими названиями полей и теми, которые используются в GUI
     */
    private Map<String, String> fieldNameMappings = new HashMap<String, String>();

    //------------------------------------------------------------------------------------------------------------------
    //Конструкторы объекта
    //------------------------------------------------------------------------------------------------------------------
    //Конструктор класса
    public IscUcObjectMarshaller(UcObject object) {
        this.object = object;

        getProperties().setMetaObject(object);
    }

    public IscUcObjectMarshaller(List objects) {
        this.objects = objects;
    }

    //------------------------------------------------------------------------------------------------------------------
    //Геттеры объекта
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Параметры, определяющие работу класса
     */
    public IscUcObjectMarshallerProperties getProperties() {
        if (properties == null) {
            properties = new IscUcObjectMarshallerProperties();
        }

        return properties;
    }

    /**
     * Соответствие между фактическими названиями полей и теми, которые используются в GUI
     */
    public Map<String, String> getFieldNameMappings() {
        return fieldNameMappings;
    }

    //------------------------------------------------------------------------------------------------------------------
    //Бизнес-методы объекта и его класса
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Формирование REST-ответа с данными объектов
     * @param dataSetFieldNames Коллекция полей, которые необходимо включить в ответ
     * @param dataContainerType Тип контейнера, поля которого необходиом включить в ответ
     * @param wrapperFullName Полное имя wrapper-а, нужно для нескольких wrapper-ов на одной странице
     * @param dynamicFormUIObjectID ID DynamicForm (клиент)
     * @param guiObject Компонент, для которого выводится форма
     * @return REST-ответ
     */
    public String marshallObjects2REST(Collection<String> dataSetFieldNames, String dataContainerType, String wrapperFullName, String dynamicFormUIObjectID, String guiObject) {
        //Определяем имя wrapper-а
        String wrapperName = wrapperFullName.indexOf("___") != -1 ? wrapperFullName.substring(wrapperFullName.lastIndexOf("___") + 3) : wrapperFullName;

        //------------------------------------------------------------------------------------------------------------------
        //Инициализация переменных
        //------------------------------------------------------------------------------------------------------------------
        //Буфер для сохранения REST-ответа
        StringBuilder restResponse = new StringBuilder();

        //Если не задан ни тип контейнера, ни поля, то выводим все поля
        if (dataContainerType == null && (dataSetFieldNames == null || dataSetFieldNames.isEmpty())) {
            dataContainerType = "all";
        }

        //Набор полей, по которым нужно выгружать данные
        Collection<String> fieldNames = (dataSetFieldNames != null) ? new ArrayList<String>(dataSetFieldNames) : null;

        //Если задан тип контейнера
        if (dataContainerType != null) {
            //Список полей по типу контейнера
            Collection<String> dataContainerFieldNames = getFieldNamesFromDataContainerType(dataContainerType);

            //Если получилось определить список полей по типу контейнера и список этих полей не пустой
            if (dataContainerFieldNames != null && !dataContainerFieldNames.isEmpty()) {
                //Если список полей не задан заранее
                if (fieldNames == null) {
                    //То список полей по типу контейнера и есть весь список полей, которые нужны для формирования REST-ответа
                    fieldNames = dataContainerFieldNames;
                } else {
                    //Добавляем поля из списка
                    fieldNames.addAll(dataContainerFieldNames);
                }
            }
        }

        //------------------------------------------------------------------------------------------------------------------
        //Конвертируем данные в REST-формат
        //------------------------------------------------------------------------------------------------------------------
        //Добавляем весь контейнер ответа
        restResponse.append("<data>");
        //Если конвертируем данные для одиночного объекта
        if (object != null) {
            //Добавляем данные по объекту в REST-ответ
            object2REST(object, fieldNames, restResponse, wrapperName, wrapperFullName, dynamicFormUIObjectID, guiObject);
        } else {
            //Если конвертируем данные для коллекции объектов
            //То создаём набор идентификаторов для проверки на повторы
            objectIds = new HashSet<String>();

            //Проходим по все объектам и добавляем данные по каждому из них в ответ
            for (Object object : objects) {
                object2REST(object, fieldNames, restResponse, wrapperName, wrapperFullName, dynamicFormUIObjectID, guiObject);
            }
        }
        //Формируем закрывающий тэг и контейнер REST-ответа
        restResponse.append((((getProperties().isTreeGrid() || getProperties().isListGrid()) && getProperties().isCanSort()) ? "<useClientSorting>false</useClientSorting>" : "") + "</data>");

        //Возвращаем полученный REST-ответ
        return restResponse.toString();
    }

    /**
     * <br/><br/>Вывод метаинформации по полям, основанной на типах полей, которые используются в GUI
     * @param fieldNames Коллекция полей, которые необходимо включить в ответ
     * @param dataContainerType Тип контейнера, поля которого необходиом включить в ответ
     * @param fieldsArrayName Имя массива в JS, используемое для формирования на стороне клиента поля
     * @param guiObject Компонент, для которого выводится форма
     * @param wrapperFullName Полное имя wrapper-а, нужно для нескольких wrapper-ов на одной странице
     * @param dynamicFormUIObjectID ID DynamicForm (клиент)
     * @throws SOZException Ошибка формирования мета-информации
     */
    public void marshallFieldsMeta(Collection<String> fieldNames, String dataContainerType, String fieldsArrayName, IscUIObject guiObject, String wrapperFullName, String dynamicFormUIObjectID) throws SOZException {
        marshallFieldsMeta(fieldNames, dataContainerType, fieldsArrayName, guiObject, wrapperFullName, dynamicFormUIObjectID, false, 0);
    }

    /**
     * <br/><br/>Вывод метаинформации по полям, основанной на типах полей, которые используются в GUI
     * @param fieldNames Коллекция полей, которые необходимо включить в ответ
     * @param dataContainerType Тип контейнера, поля которого необходиом включить в ответ
     * @param fieldsArrayName Имя массива в JS, используемое для формирования на стороне клиента поля
     * @param guiObject Компонент, для которого выводится форма
     * @param wrapperFullName Полное имя wrapper-а, нужно для нескольких wrapper-ов на одной странице
     * @param dynamicFormUIObjectID ID DynamicForm (клиент)
     * @param rowActions Следует ли отображать колонку с кнопками активных действий над строкой в виде иконок
     * @param rowActionsColWidth Ширина колонки с кнопками активных действий над строкой в виде иконок
     * @throws SOZException Ошибка формирования мета-информации
     */
    public void marshallFieldsMeta(Collection<String> fieldNames, String dataContainerType, String fieldsArrayName, IscUIObject guiObject, String wrapperFullName, String dynamicFormUIObjectID, boolean rowActions, int rowActionsColWidth) throws SOZException {
        //Определяем имя wrapper-а
        String wrapperName = wrapperFullName.indexOf("___") != -1 ? wrapperFullName.substring(wrapperFullName.lastIndexOf("___") + 3) : wrapperFullName;

        //------------------------------------------------------------------------------------------------------------------
        //Устанавливаем основной объект
        //------------------------------------------------------------------------------------------------------------------
        UcObject object =
                this.object != null ? this.object :
                        (UcObject.class.isAssignableFrom(objects.get(0).getClass()) ? (UcObject) objects.get(0) : (UcObject) ((TreeNode) objects.get(0)).getAttachment());

        //------------------------------------------------------------------------------------------------------------------
        //Список полей, по которым нужно выгружать данные
        //------------------------------------------------------------------------------------------------------------------
        //Если список полей заранее не задан
        if (fieldNames == null || fieldNames.isEmpty()) {
            //Формируем на основе DataContainerType
            fieldNames = getFieldNamesFromDataContainerType(dataContainerType);
        }

        //Если список полей не пустой
        if (fieldNames != null && !fieldNames.isEmpty()) {
            //Получаем значение объекта
            UcValueComposition objectValue = (UcValueComposition) object.getValue();

            //Индекс поля
            int index = 0;

            //Проходим по всем полям
            for (String fieldName : fieldNames) {
                if (fieldName.equals("id")) {
                    //Формат мета-информации
                    StringBuilder fieldMetaStr = new StringBuilder("{");

                    //Задаём имя поля
                    fieldMetaStr.append("name: " + wrapPropertyValue("id") + ',');

                    //Добавляем заголовок
                    fieldMetaStr.append("title: " + wrapPropertyValue("id") + ',');

                    //Задаём тип поля
                    fieldMetaStr.append("type: \"text\"");

                    //Если выводится дерево
                    if ((getProperties().isTreeGrid() && getProperties().getTreeFieldName() == null && index == 0) ||
                            (getProperties().getTreeFieldName() != null && getProperties().getTreeFieldName().equals("id"))) {
                        //То помечаем поле как поле дерева
                        fieldMetaStr.append(", treeField: true");
                    }

                    //Завершаем описание поля
                    fieldMetaStr.append("}");

                    //Выводим сгенерированные мета-информацию
                    guiObject.addObject2Array(fieldsArrayName, fieldMetaStr.toString());
                } else {
                    if (objectValue.getValueByValueTypeName(fieldName) == null) {
                        generalLogger.error(objectValue + " objectValue.getValueByValueTypeName(" + fieldName + ") is null");
                    }

                    //Проверяем, есть ли такое поле в мета-информации
                    if ((getProperties().skipMissingFieldNames && objectValue.getValueByValueTypeName(fieldName) != null) ||
                            !getProperties().skipMissingFieldNames) {
                        UcValueType valueType = objectValue.getValueByValueTypeName(fieldName).getValueType();

                        //Если это поле не относится к разделителям
                        if (!fieldName.startsWith("sectionTitleField_")) {
                            //Выводим сгенерированные мета-информацию
                            guiObject.addObject2Array(fieldsArrayName, fieldMeta2Str(valueType, index, wrapperName, wrapperFullName, dynamicFormUIObjectID, (this.object != null) ? this.object.getValue() : null));

                            //Если это текстовое поле
                            if (valueType.getMetaType().getId() == Constants.METATYPE_TEXT) {
                                //Получаем тип значения
                                UcValueTypeText valueTypeText = (UcValueTypeText) valueType;
                                
                                //Если у этого типа значения задан переключатель полей выводим мета-информацию
                                if (valueTypeText.getUIExtension().isFieldSwitcher()) {
                                    for (UcValueType switchFieldValueType : valueTypeText.getUIExtension().getSwitchFields().values()) {
                                        switchFieldValueType.getUIExtension().setHidden(true);
                                        guiObject.addObject2Array(fieldsArrayName, fieldMeta2Str(switchFieldValueType, index, wrapperName, wrapperFullName, dynamicFormUIObjectID, (this.object != null) ? this.object.getValue() : null));
                                    }

                                    //Сохраняем информацию о добавлении полей переключателя
                                    getProperties().setSwitchFieldsExist(true);
                                }
                            }
                        }
                    }
                }

                //Увеличиваем значение индекса
                index++;
            }

            //Если нужно отображать колонку с кнопками активных действий над строкой в виде иконок
            if (rowActions && rowActionsColWidth > 0) {
                //Формат мета-информации
                StringBuilder fieldMetaStr = new StringBuilder("{name: \"buttonField\", type: \"staticText\", title: \" \", align: \"center\", width: " + rowActionsColWidth + ", xdisabled: true}");

                //Выводим буфер ответа
                guiObject.addObject2Array(fieldsArrayName, fieldMetaStr);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //Вспомогательные методы объекта
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Вывод данных по объекту и дочерним объектам (если они будут)
     * @param obj Объект для вывода данных: UcObject или TreeNode
     * @param fieldNames Перечень полей, которые заданы в мета-информации
     * @param result Буфер для сохранения REST-ответа
     * @param wrapperName Имя wrapper-а
     * @param wrapperFullName Полное имя wrapper-а, нужно для нескольких wrapper-ов на одной странице
     * @param dynamicFormUIObjectID ID DynamicForm (клиент)
     * @param guiObject Компонент, для которого выводится форма
     */
    private void object2REST(Object obj, Collection<String> fieldNames, StringBuilder result, String wrapperName, String wrapperFullName, String dynamicFormUIObjectID, String guiObject) {        
        //Является ли разбираемый объект TreeNode
        boolean isTreeNode = !(UcObject.class.isAssignableFrom(obj.getClass()));

        //Устанавливаем главный объект
        UcObject object = !isTreeNode ? (UcObject) obj : (UcObject) ((TreeNode) obj).getAttachment();

        //Добавляем заголовок описания объекта
        result.append("<record>");

        //------------------------------------------------------------------------------------------------------------------
        //Получаем id
        //------------------------------------------------------------------------------------------------------------------
        String idStr = String.valueOf(object.getId());

        //------------------------------------------------------------------------------------------------------------------
        //Обрабатываем случай повторения одного ID для UcObject в генерируемом ответе
        //------------------------------------------------------------------------------------------------------------------
        //Если идентификаторы заданы
        if (objectIds != null) {
            //Индекс для него
            int idIndex = 0;

            //Проверяем на то, что такой идентификатор уже используется
            while (objectIds.contains(idStr)) {
                idStr = String.valueOf(object.getId()) + '_' + (idIndex++);
            }

            //Сохраняем выведенный идентификатор в коллекцию для последующего использования
            objectIds.add(idStr);
        }

        //------------------------------------------------------------------------------------------------------------------
        //Продолжаем формирование REST-ответа
        //------------------------------------------------------------------------------------------------------------------
        //Выводим уникальный идентификатор
        result.append("<id>" + idStr + "</id>");

        //Если он всё-таки отличается
        if (!String.valueOf(object.getId()).equals(idStr)) {
            //Отправляем реальный ID для его хранения на клиенте
            result.append("<realId>" + object.getId() + "</realId>");
        }

        //------------------------------------------------------------------------------------------------------------------
        //Добавляем вспомогательную информацию для дерева
        //------------------------------------------------------------------------------------------------------------------
        //Если же это TreeNode
        if (isTreeNode) {
            //Получаем node-объект
            TreeNode treeNode = (TreeNode) obj;

            //Если этот элемент дерева имеет родительский элемент
            if (treeNode.getParentId() != null) {
                //Выводим информацию о родительском элементе
                result.append("<parentId>" + treeNode.getParentId() + "</parentId>");
            }

            //Выводим информацию о том, есть ли дочерние элементы
            result.append("<isFolder>" + treeNode.isChildNodes() + "</isFolder>");

            //Если определено, что все элементы должны быть открыты
            if (getProperties().isOpenNodes() && !getProperties().isClosedNodeId(object.getId())) {
                //Выведем информацию об этом
                result.append("<isOpen>true</isOpen>");
            }

            //Добавляем дополнительную информацию, необходимую для перетаскивания
            result.append("<canAcceptDrop>true</canAcceptDrop>");
            result.append("<canDrag>true</canDrag>");
        }

        //Если для дерева/списка заданы ID, которые определяют записи, которые должны быть выделены
        if (getProperties().selectedRecordIds != null && getProperties().selectedRecordIds.contains(object.getId())) {
            result.append("<selected>true</selected>");
        }

        //------------------------------------------------------------------------------------------------------------------
        //Обрабатываем фильтр
        //------------------------------------------------------------------------------------------------------------------
        //Если найден элемент, который нужно выключить
        if (BusinessDataHandler.checkUcObjectInFilter(object, getProperties().disabledFilter)) {
            //Делаем вывод для dataSource
            result.append("<enabled>false</enabled>");
        } else {
            //Иначе включаем его
            result.append("<enabled>true</enabled>");
        }

        //Если также задан фильтр по включению и он не пустой
        if (getProperties().enabledFilter != null && !getProperties().enabledFilter.isEmpty()) {
            //Проверяем
            if (BusinessDataHandler.checkUcObjectInFilter(object, getProperties().enabledFilter)) {
                //Если нашли по нему - явно включаем
                result.append("<enabled>true</enabled>");
            } else {
                //Иначе выключаем
                result.append("<enabled>false</enabled>");
            }
        }

        //------------------------------------------------------------------------------------------------------------------
        //Проходим по всем полям, которые указаны в мета-информации, для сбора данных
        //------------------------------------------------------------------------------------------------------------------
        //Получаем значение
        UcValueComposition objectValue = (UcValueComposition) object.getValue();

        //Проходим по всем значениям в дата-контейнере
        for (UcValue childValue : objectValue.getValues()) {
            //Если это поле заранее отфильтровали, то пропускаем его
            if (!fieldNames.contains(childValue.getValueType().getName())) {
                continue;
            }

            //Конвертируем значение поля в REST-формат и добавляем это в REST-ответ
            fieldValue2REST(result, childValue, wrapperName, wrapperFullName, dynamicFormUIObjectID, guiObject, object);
        }

        //Добавляем закрывающий тэг
        result.append("</record>");

        //------------------------------------------------------------------------------------------------------------------
        //Если нужно вывести элементы дерева
        //------------------------------------------------------------------------------------------------------------------
        //Если это node-объект
        if (isTreeNode) {
            //Получаем node-объект
            TreeNode treeNode = (TreeNode) obj;

            //Если у него есть дочерние элементы
            if (treeNode.isChildNodes()) {
                //Выведем рекурсивно и дочерние элементы, проходя по их множеству
                for (TreeNode childTreeNode : treeNode.getChildNodes()) {
                    //Выведем текущий дочерний объект и его потомков
                    object2REST(childTreeNode, fieldNames, result, wrapperName, wrapperFullName, dynamicFormUIObjectID, guiObject);
                }
            }
        }
    }

    /**
     * Конвертирует значение поля в REST-формат и добавляет это в REST-ответ
     * @param result Буфер для сохранения REST-ответа
     * @param childValue Значение поля для конвертации в REST-формат
     * @param wrapperName Имя wrapper-а
     * @param wrapperFullName Полное имя wrapper-а, нужно для нескольких wrapper-ов на одной странице
     * @param dynamicFormUIObjectID ID DynamicForm (клиент)
     * @param guiObject Компонент, для которого выводится форма
     * @param object Основной объект, в атрибуты которого входит поле, соответствующее выводимому значению
     */
    private void fieldValue2REST(StringBuilder result, UcValue childValue, String wrapperName, String wrapperFullName, String dynamicFormUIObjectID, String guiObject, UcObject object) {
        //Формируем имя тэга
        String valueTypeName = childValue.getValueType().getName();
        String encodedValueTypeName = getProperties().isEncodeFieldNames() ? ("encodedTagName_" + StringUtils.getHexString(valueTypeName.getBytes())) : valueTypeName;
        if (childValue.getValueType().getMetaType().getId() == Constants.METATYPE_OBJECT || childValue.getValueType().getMetaType().getId() == Constants.METATYPE_INTERVAL) {
            encodedValueTypeName = '_' + encodedValueTypeName;
        }

        //Проверка на возможность редактирования поля
        boolean readOnly = getProperties().isReadOnly() || childValue.getValueType().getUIExtension().isReadOnly() ||
                (getProperties().readOnlyFieldNames != null && getProperties().readOnlyFieldNames.contains(valueTypeName));
        if (!readOnly && (getProperties().isListGrid() || getProperties().isTreeGrid()) && getProperties().getMetaObject() != null) {
            //Получаем значение мета-информацию по объектному представлению
            UcValue metaChildValue = ((UcValueComposition) getProperties().getMetaObject().getValue()).getValueByValueTypeName(valueTypeName);

            //Если значение обнаружено
            if (metaChildValue != null) {
                //Получаем тип значения
                UcValueType metaObjectValueType = metaChildValue.getValueType();

                //Определяем возможность редактирования данных по этому полю
                readOnly = metaObjectValueType.getUIExtension().isReadOnly();
            }
        }

        //Определяем, является ли поле переключателем, и значение, которое нужно выводить
        int metaTypeId = childValue.getValueType().getMetaType().getId();
        boolean fieldSwitcher = (metaTypeId == Constants.METATYPE_TEXT)
                && ((UcValueText) childValue).getValueTypeText().getUIExtension().isFieldSwitcher();
        UcValue processedValue = !fieldSwitcher ? childValue : (
                    (((UcValueText) childValue).getValueTypeText().getUIExtension().getSwitchFields().get(((UcValueText) childValue).getValueTypeText().getUIExtension().getSwitchedFieldValueTypeName()) != null) ? (
                            (((UcValueComposition) object.getValue()).getValueByValueTypeId(((UcValueText) childValue).getValueTypeText().getUIExtension().getSwitchFields().get(((UcValueText) childValue).getValueTypeText().getUIExtension().getSwitchedFieldValueTypeName()).getId()) != null) ? ((UcValueComposition) object.getValue()).getValueByValueTypeId(((UcValueText) childValue).getValueTypeText().getUIExtension().getSwitchFields().get(((UcValueText) childValue).getValueTypeText().getUIExtension().getSwitchedFieldValueTypeName()).getId())
                            : childValue
                    ) : childValue
            );

        //Если выводится значение переключаемого поля, используем его мета-тип
        if (processedValue != childValue) {
            metaTypeId = processedValue.getValueType().getMetaType().getId();
        }

        if (metaTypeId == Constants.METATYPE_BOOLEAN && readOnly && getProperties().isHandleReadonlyBoolean()) {
            //Добавляем тэг, содержащий данные по полю
            result.append("<_" + encodedValueTypeName + '>');

            if (((UcValueBoolean) processedValue).getValue()) {
                result.append("Да");
            } else {
                if (processedValue.getValueType().getUIExtension().getEmptyDesignation() != null) {
                    result.append(processedValue.getValueType().getUIExtension().getEmptyDesignation());
                } else {
                    if (getProperties().showFalseBoolean) {
                        result.append("Нет");
                    }
                }
            }

            //Закрываем тэг после добавления данных
            result.append("</_" + encodedValueTypeName + '>');
        }

        //Добавляем тэг, содержащий данные по полю
        result.append('<' + encodedValueTypeName + '>');

        switch (metaTypeId) {
            case Constants.METATYPE_DATETIME:
                {
                    //Получаем значение с обработкой типа
                    UcValueDateTime childValueDateTime = (UcValueDateTime) processedValue;

                    //Если значение поля задано
                    if (!childValueDateTime.isEmpty()) {
                        //Выводим само значение
                        result.append(childValueDateTime.getValueTypeDateTime().getUIExtension().isShowWithoutTime() ? DateTimeUtils.dateInputFormat().format(childValueDateTime.getValue()) : DateTimeUtils.dateTimeInputFormatWoSec().format(childValueDateTime.getValue()));
                    }
                }
                break;
            case Constants.METATYPE_LIST:
                {
                    UcValueList valueList = (UcValueList) processedValue;
                    
                    StringBuilder stringValue = new StringBuilder();
                    
                    if (valueList.getListItems() != null && !valueList.getListItems().isEmpty()) {
                        for (UcListItem listItem : valueList.getListItems()) {
                            if (stringValue.length() > 0) {
                                stringValue.append("</" + encodedValueTypeName + ">");
                                stringValue.append("<" + encodedValueTypeName + ">");
                            }

                            stringValue.append(fieldSwitcher ? listItem.getName() : listItem.getIndex());
                        }
                    }
                    
                    if (valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty()) {
                        if (valueList.getSelectedOwnListItemIds() != null) {
                            if (!valueList.getSelectedOwnListItemIds().isEmpty()) {
                                Map<String, UcListItem> ownListItemsMap = new HashMap<String, UcListItem>(valueList.getOwnListItems().size());
                                for (UcListItem ownListItem : valueList.getOwnListItems()) {
                                    ownListItemsMap.put(ownListItem.getId(), ownListItem);
                                }
                                
                                for (String selectedOwnListItemId : valueList.getSelectedOwnListItemIds()) {
                                    if (ownListItemsMap.containsKey(selectedOwnListItemId)) {
                                        if (stringValue.length() > 0) {
                                            stringValue.append("</" + encodedValueTypeName + ">");
                                            stringValue.append("<" + encodedValueTypeName + ">");
                                        }
                                        
                                        stringValue.append(ownListItemsMap.get(selectedOwnListItemId).getIndex());
                                    }
                                }
                            }
                        } else {
                            for (UcListItem ownListItem : valueList.getOwnListItems()) {
                                if (stringValue.length() > 0) {
                                    stringValue.append("</" + encodedValueTypeName + ">");
                                    stringValue.append("<" + encodedValueTypeName + ">");
                                }
                                
                                stringValue.append(ownListItem.getIndex());
                            }
                        }
                    }
                    
                    //Добавляем само значение
                    result.append(stringValue.toString());
                }
                break;
            case Constants.METATYPE_FILE:
                {
                    //Получаем значение с обработкой типа
                    UcValueFile valueFile = (UcValueFile) processedValue;
                    
                    //Текст значения
                    StringBuilder stringValue = new StringBuilder();
                    
                    //Если у значение есть имя файла
                    if (valueFile.getFileName() != null && !"".equals(valueFile.getFileName())) {
                        //Генерация url для скачивания
                        String fileUrl = null;
                        if (valueFile.getData() == null) {
                            //Если данные файла не загружены в значение, скачиваем по ID значения
                            fileUrl = "file?action=downloadFile&amp;ucValueId=" + valueFile.getId() + "&amp;recordId=" + object.getId();
                        } else {
                            //Если данные файла загружены в значение, скачиваем через wrapper
                            fileUrl = "file?action=downloadFile&amp;_ui_wrapper_=" + wrapperFullName + "&amp;ui=true&amp;valueTypeId=" + valueFile.getValueTypeId() + "&amp;recordId=" + object.getId();
                        }

                        //Текст HTML-ссылки, по которой происходит скачивание файла (имя файла выводится как текст HTML внутри XML)
                        stringValue.append(
                            "&lt;a href=\"" + fileUrl + "\" alt=\"" + "Выгрузить файл" + "\" title=\"" + "Выгрузить файл" + "\"&gt;" + escapeHtml(escapeHtml(valueFile.getFileName())) + "&lt;/a&gt;    "
                        );

                        //Если поле готово для редактирования
                        if (!readOnly) {
                            //Добавляем ссылку для удаления файла
                            stringValue.append(
                                "&lt;a href=\"javascript: IscHelper.deleteFile('" + wrapperFullName + "', '" + dynamicFormUIObjectID + "', '" + guiObject + "', '" + valueFile.getValueTypeId() + "', '" + object.getId() + "');\" title=\"Удалить\" alt=\"Удалить\"&gt;&lt;img border=\"0\" src=\"images/icon_delete_item.gif\" /&gt;&lt;/a&gt;"
                            );
                        }
                    } else {
                        //Если поле готово для редактирования
                        if (!readOnly) {
                            stringValue.append(
                                //Добавляем ссылку для загрузки файла
                                "&lt;a href=\"javascript: IscHelper.showAddFileDialog('" + wrapperFullName + "', '" + dynamicFormUIObjectID + "', '" + guiObject + "', '" + valueFile.getValueTypeId() + "', '" + object.getId() + "');\" title=\"Добавить\" alt=\"Добавить\"&gt;&lt;img border=\"0\" src=\"images/icon_new_item.gif\" /&gt;&lt;/a&gt;"
                            );
                        }
                    }

                    //Добавляем само значение
                    result.append(stringValue.toString());
                }
                break;
            case Constants.METATYPE_BOOLEAN:
                //Получаем значение с обработкой типа
                if (((UcValueBoolean) processedValue).getValue()) {
                    result.append(true);
                } else {
                    //Если поле только для чтения и нужно показывать false - то выводим false
                    if (readOnly && getProperties().showFalseBoolean) {
                        result.append(false);
                    }
                }
                break;
            case Constants.METATYPE_INTEGER:
                {
                    //Получаем значение с обработкой типа
                    UcValueInteger childValueInteger = (UcValueInteger) processedValue;

                    //Если стоит параметр, указывающий на то, что пустое значение нужно скрыть
                    if (!(childValueInteger.getValueTypeInteger().getUIExtension().isHideEmptyValue() && childValueInteger.getValue() == childValueInteger.getValueTypeInteger().getUIExtension().getEmptyValue())) {
                        result.append(childValueInteger.getValue());
                    }
                }
                break;
            case Constants.METATYPE_DOUBLE:
                {
                    //Получаем значение с обработкой типа
                    UcValueDouble childValueDouble = (UcValueDouble) processedValue;

                    //Если стоит параметр, указывающий на то, что пустое значение нужно скрыть
                    if (!(childValueDouble.getValueTypeDouble().getUIExtension().isHideEmptyValue() && childValueDouble.getValue() == childValueDouble.getValueTypeDouble().getUIExtension().getEmptyValue())) {
                        //Получаем double значение, которое преобразуем по precision, если нужно
                        double value = childValueDouble.getValue();
                        if ((int) value != value) {
                            String valueStr = TextUtils.doubleDecimalFormat.format(value);

                            //Добавляем само значение, но если его нужно преобразовать в зависимости от precision для поля
                            if (childValueDouble.getValueTypeDouble().getUIExtension().getDisplayPrecision() == -1) {
                                result.append(valueStr);
                            } else {
                                //Позиция разделителя дробной части
                                int displayPrecision = childValueDouble.getValueTypeDouble().getUIExtension().getDisplayPrecision();
                                int dotIndex = valueStr.indexOf(".");
                                if (dotIndex != -1 && displayPrecision < (valueStr.length() - dotIndex - 1)) {
                                    result.append(valueStr.substring(0, displayPrecision + dotIndex + 1));
                                } else {
                                    result.append(valueStr);
                                }
                            }
                        } else {
                            //Добавляем целое значение
                            result.append((int) value);
                        }
                    }
                }
                break;
            case Constants.METATYPE_OBJECT:
                {
                    //Формат выходного значения
                    StringBuilder objectResult = new StringBuilder();
                    
                    //Получаем значение с обработкой типа
                    UcValueObject valueObject = (UcValueObject) processedValue;
                    
                    if (valueObject.getValueTypeObject().getUIExtension().isCustomObjectPresentation()) {
                        objectResult.append(valueObject.getValueTypeObject().getUIExtension().getPresentationString(valueObject));
                        result.append(objectResult);
                    } else {
                        //Получаем сам объект
                        UcObject refObject = valueObject.getObject();
    
                        //Формулируем значение-объект
                        StringBuilder objectStr = new StringBuilder();
    
                        //Если на него происходит прямая подгрузка
                        if (refObject != null) {
                            objectStr.append(refObject.getPresentationString());
                        } else {
    
                            //Выгружаемые значения
                            List<UcObject> refObjects = ((UcValueObject) processedValue).getObjects();
    
                            //Если объекты заданы - выводим их, иначе пробуем вывести ID
                            if (refObjects != null && !refObjects.isEmpty()) {
                                //Проходим по списку объектов
                                for (UcObject refObject2 : refObjects) {
                                    if (objectStr.length() > 0) {
                                        objectStr.append("; ");
                                    }
    
                                    //Если происходит рендеринг таблицы и объектов больше одного
                                    if ((getProperties().isTreeGrid() || getProperties().isListGrid()) && refObjects.size() > 1) {
                                        objectStr.append("- ");
                                    }
                                    objectStr.append(refObject2.getPresentationString());
                                }
                            } else {
                                if (((UcValueObject) processedValue).getObjectId() != null) {
                                    objectStr.append(((UcValueObject) processedValue).getObjectId());
                                }
                            }
                        }
    
                        //Добавляем само значение
                        if (objectStr.length() > 0) {
                            objectResult.append(objectStr);
                        } else {
                            if (processedValue.getValueType().getUIExtension().getEmptyDesignation() != null) {
                                objectResult.append(processedValue.getValueType().getUIExtension().getEmptyDesignation());
                            }
                        }
                        
                        //Если поле редактируется в списке или дереве, добавляем кнопку выбора объекта
                        if (!readOnly && (getProperties().isTreeGrid() || getProperties().isListGrid())) {
                            result.append(("<table width=\"100%\"><tr><td>"
                                    //Выводим значение
                                    + ((objectResult.length() > 0) ? objectResult.toString() : " ")
                                    + "</td><td style=\"width: 30px; text-align: right\"> <!-- start --><a href=\"javascript: IscHelper.formSubmit("
                                    + ((getProperties().getHtmlFormId() != null) ? ("'" + getProperties().getHtmlFormId() + "', '" + getProperties().getHtmlFormId() + "_action', '" + "searchObject" + "', '" + getProperties().getHtmlFormId() + "_field', '" + encodedValueTypeName + "', '" + getProperties().getHtmlFormId() + "_" + "id" + "', '" + object.getId() + "'") : ("'" + wrapperName + "', 'action', '" + "searchObject" + "', 'field', '" + encodedValueTypeName + "', 'id', '" + object.getId() + "'"))
                                    + ");\"><img border=\"0\" src=\"images/icon_selectobject.gif\" /></a><!-- end --></td></tr></table>"
                                    //Экранируем тэги
                            ).replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
                        } else {
                            //Иначе просто выводим объект
                            result.append(objectResult);
                        }
                    }

                }
                break;
            case Constants.METATYPE_INTERVAL:
                //Получаем интервальную обёртку для значения
                UcExtIntervalWrapper interval = ((UcValueInterval) processedValue).getIntervalWrapper();

                //Строковое представление интервала
                StringBuilder intervalStr = new StringBuilder();

                //Если интервал задан
                if (interval != null) {
                    intervalStr.append(interval.getPresentationString());
                }

                //Добавляем само значение
                if (intervalStr.length() > 0) {
                    result.append(intervalStr);
                } else {
                    if (processedValue.getValueType().getUIExtension().getEmptyDesignation() != null) {
                        result.append(processedValue.getValueType().getUIExtension().getEmptyDesignation());
                    }
                }
                break;
            default: 
                {
                    //Выгружаемое значение
                    String stringValue = processedValue.getStringValue();

                    //Если возвращается какое-нибудь значение
                    if (stringValue != null) {
                        //Заменяем амперсанды на их HTML-эквиваленты
                        if (stringValue.indexOf('&') != -1) {
                            stringValue = stringValue.replaceAll("&", "&amp;");
                        }

                        //Заменяем тэг на HTML-написание для корректнего отображения на клиентской части
                        if (stringValue.indexOf('<') != -1) {
                            stringValue = stringValue.replaceAll("<", "&lt;");
                        }
                        if (stringValue.indexOf('>') != -1) {
                            stringValue = stringValue.replaceAll(">", "&gt;");
                        }
                    }

                    //Проверяем, является ли и нужно ли форматировать поле
                    if (stringValue != null && readOnly && !getProperties().isListGrid() && !getProperties().isTreeGrid()) {
                        if (processedValue instanceof UcValueText) {
                            UcValueText processedValueText = (UcValueText) processedValue;
                            
                            if (processedValueText.getValueTypeText().getUIExtension().getDetailFormValueConverter() != null) {
                                stringValue = processedValueText.getValueTypeText().getUIExtension().getDetailFormValueConverter().convertValue(stringValue);
                            }
                        }
                    }

                    //Добавляем само значение
                    result.append((stringValue != null) ? stringValue : "");
                }
        }

        //Закрываем тэг, в котором хранится значение поля
        result.append("</" + encodedValueTypeName + ">");

        //Если значение является ссылочным
        if (metaTypeId == Constants.METATYPE_OBJECT) {
            //Добавляем тэг, содержащий данные по полю с постфиксом Id
            result.append("<" + encodedValueTypeName + "_Id>");

            //Получаем значение с обработкой типа
            UcValueObject valueObject = (UcValueObject) processedValue;

            //Если в основном значении задано значение
            result.append((valueObject.isEmpty()) ? "" : valueObject.getObjectId());

            //Закрываем тэг
            result.append("</" + encodedValueTypeName + "_Id>");
        }

        //Если это поле-переключатель
        if (fieldSwitcher) {
            //Префикс для тэга
            String prefix;
            
            if (readOnly && metaTypeId == Constants.METATYPE_BOOLEAN) {
                prefix = "_";
            } else {
                prefix = "";
            }
            
            result.append("<" + encodedValueTypeName + "_switchedField>");
            result.append(prefix + ((getProperties().isEncodeFieldNames()) ? ("encodedTagName_" + StringUtils.getHexString(processedValue.getValueType().getName().getBytes())) : processedValue.getValueType().getName()));
            result.append("</" + encodedValueTypeName + "_switchedField>");
            
            if (processedValue.getValueType().getUIExtension().isReadOnly()) {
                result.append("<" + encodedValueTypeName + "_switchedFieldReadOnly>");
                result.append(processedValue.getValueType().getUIExtension().isReadOnly());
                result.append("</" + encodedValueTypeName + "_switchedFieldReadOnly>");
            }
            
            //Добавляем значение переключаемого поля, если выводимое значение отличается от значения переключателя
            if (!childValue.getValueType().getId().equals(processedValue.getValueType().getId())) {
                //Получаем значения объекта
                UcValueComposition objectValue = (UcValueComposition) object.getValue();
                
                //Выводим значение этого поля
                fieldValue2REST(result, objectValue.getValueByValueTypeName(processedValue.getValueType().getName()), wrapperName, wrapperFullName, dynamicFormUIObjectID, guiObject, object);
                
                //Для списков и булевых полей выводим возможные значения через ;;;
                if (processedValue.getValueType().getMetaType().getId() == Constants.METATYPE_LIST) {
                    //Получаем значение списка
                    UcValueList processedValueList = (UcValueList) processedValue;

                    //Если список недоступен для пользовательских значений и нет возможности установить больше одного значения
                    if (!processedValueList.getValueTypeList().getUserValueAllowed() && processedValueList.getValueTypeList().getMaxSelectedAmount() < 2) {
                        //Формируем список значений, возможных для списка (values map)
                        result.append("<" + encodedValueTypeName + "_switchedFieldValueMap>");
                        StringBuilder valueMapStr = new StringBuilder();
                        for (UcListItem listItem : processedValueList.getValueTypeList().getActiveListItems()) {
                            valueMapStr.append(
                                //Добавляем ключ
                                (processedValueList.getValueTypeList().getUIExtension().isUseListItemIdInValueMap() ? listItem.getId() : String.valueOf(listItem.getIndex()))
                                    + "=" +
                                    //Добавляем заголовок значения, заранее экранировав двойные кавычки
                                    (processedValueList.getValueTypeList().getUIExtension().isShowNotes() && (listItem.getNote() != null && !"".equals(listItem.getNote())) ? listItem.getNote().replaceAll("\"", "\\\\\"") : listItem.getName().replaceAll("\"", "\\\\\""))
                                    + ";;;"
                            );
                        }

                        //Удаляем последнюю разделяющую конструкцию
                        if (valueMapStr.length() > 0) {
                            valueMapStr.delete(valueMapStr.length() - 3, valueMapStr.length());
                        }
                        result.append(valueMapStr.toString());
                        result.append("</" + encodedValueTypeName + "_switchedFieldValueMap>");
                    }
                } else {
                    if (processedValue.getValueType().getMetaType().getId() == Constants.METATYPE_BOOLEAN) {
                        //Переключатель
                        result.append("<" + encodedValueTypeName + "_switchedFieldValueMap>");
                        result.append("true=Да;;;false=Нет");
                        result.append("</" + encodedValueTypeName + "_switchedFieldValueMap>");
                    }
                }
            }
        }
    }

    /**
     * Получение списка полей, указанных в переданном контейнере
     * @param dataContainerType Тип-контейнер, поля которого нужно обработать
     * @return Список полей, указанных в переданном контейнере
     */
    private Collection<String> getFieldNamesFromDataContainerType(String dataContainerType) {
        //Устанавливаем основной объект
        UcObject object =
                this.object != null ? this.object :
                        (UcObject.class.isAssignableFrom(objects.get(0).getClass()) ? (UcObject) objects.get(0) : (UcObject) ((TreeNode) objects.get(0)).getAttachment());

        return BusinessDataHandler.getFieldNamesFromDataContainerType(object, dataContainerType);
    }

    /**
     * <br/><br/>Вывод метаинформации по полю, основанной на типах поле, которые используются в GUI
     * @param valueType Тип поля, для которого нужно составить мета-информацию
     * @param index Индекс поля в списке
     * @param wrapperName Имя wrapper-а
     * @param wrapperFullName Полное имя wrapper-а, нужно для нескольких wrapper-ов на одной странице
     * @param dynamicFormUIObjectID ID DynamicForm (клиент)
     * @param value Значение в инициализированном объекте, которые следует использовать для инициализации части мета-информации
     * @return Данные, полученные на основе сгенерированной мета-информации и свойств полей
     * @throws SOZException Ошибка формирования мета-информации
     */
    private String fieldMeta2Str(UcValueType valueType, int index, String wrapperName, String wrapperFullName, String dynamicFormUIObjectID, UcValue value) throws SOZException {
        //Имя поля
        String encodedValueTypeName = getProperties().isEncodeFieldNames() ? ("encodedTagName_" + StringUtils.getHexString(valueType.getName().getBytes())) : valueType.getName();
        if (valueType.getMetaType().getId() == Constants.METATYPE_OBJECT || valueType.getMetaType().getId() == Constants.METATYPE_INTERVAL) {
            encodedValueTypeName = '_' + encodedValueTypeName;
        }

        //Проверка на возможность редактирования поля
        boolean readOnly = getProperties().isReadOnly() || valueType.getUIExtension().isReadOnly() ||
                (getProperties().readOnlyFieldNames != null && getProperties().readOnlyFieldNames.contains(valueType.getName()));

        //Итоговый вариант
        StringBuilder fieldMetaStr = new StringBuilder();

        //Если указан комментарий для поля
        if (valueType.getUIExtension().getFieldExplanation() != null && !getProperties().isListGrid() && !getProperties().isTreeGrid()) {
            //Добавляем в мета-информацию
            fieldMetaStr.append(
                "{" +
                    "type: \"staticText\", " +
                    "showTitle: false, " +
                    "value: \"" + valueType.getUIExtension().getFieldExplanation() + "\"" +
                    ", colSpan: \"2\"," +
                "},"
            );
        }

        //Формируем мета-параметры для поля
        fieldMetaStr.append('{');

        //Если его ширина уже заранее определена
        boolean widthUserDefined = getProperties().getFieldWidths() != null && getProperties().getFieldWidths().containsKey(valueType.getName());

        //Общая мета-информация
        fieldMetaGeneral2Str(fieldMetaStr, valueType, index, widthUserDefined);

        //Дополнительная информация по полю
        StringBuilder fieldAdditionalInfo = new StringBuilder();

        //Если указано описание поля
        if (getProperties().showFieldsAdditionalInfo && valueType.getDescription() != null && !"".equals(valueType.getDescription())) {
            //Добавляем его в дополнительную информацию
            fieldAdditionalInfo.append("<b>Описание поля</b>\n" + valueType.getDescription());
        }

        if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTitleStyle() != null) {
            fieldMetaStr.append("titleStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTitleStyle() + "\",");
        }

        if (UIAdditions.getCurrentUIAdditions().getFormSettings().getFieldHeight() != -1) {
            if (!(valueType.getMetaType().getId() == Constants.METATYPE_TEXT && ((UcValueTypeText) valueType).getIsMultiple())) {
                if (!getProperties().isTreeGrid() && !getProperties().isListGrid()) {
                    if (!(valueType.getMetaType().getId() == Constants.METATYPE_LIST && ((UcValueTypeList) valueType).getMaxSelectedAmount() > 1)) {
                        fieldMetaStr.append("height: " + UIAdditions.getCurrentUIAdditions().getFormSettings().getFieldHeight() + ",");
                    }
                } else {
                    fieldMetaStr.append("editorProperties: {height: " + UIAdditions.getCurrentUIAdditions().getFormSettings().getFieldHeight() + "},");
                }
            }
        }

        //Формируем настройки в зависимости от типа
        switch (valueType.getMetaType().getId()) {
            case Constants.METATYPE_TEXT:
                {
                    //Задаём параметры поля
                    UcValueTypeText valueTypeText = (UcValueTypeText) valueType;

                    //Значение изменяется не при каждом нажатии клавиши, а только после изменения поля
                    fieldMetaStr.append("changeOnKeypress: false,");

                    //Если формат поля - многострочный
                    if (valueTypeText.getIsMultiple()) {
                        if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextAreaBoxStyle() != null) {
                            fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextAreaBoxStyle() + "\",");
                        } else {
                            if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                                fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                            }
                        }

                        fieldMetaStr.append("type: \"textArea\",");

                        fieldMetaStr.append("editorProperties: {height: " + ((valueTypeText.getUIExtension().getHeight() != 0) ? valueTypeText.getUIExtension().getHeight() : ((getProperties().getTextAreaHeight() != 0) ? wrapPropertyValue(getProperties().getTextAreaHeight()) : 60)) + "},");
                    } else {
                        if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                            fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                        }

                        //Если поле должно хранить пароль - скрываем значение
                        if (valueType.getUIExtension().isSecured()) {
                            fieldMetaStr.append("type: \"password\",");
                        } else {
                            fieldMetaStr.append("type: \"text\",");
                        }
                    }

                    //Настройка размера поля для ввода строки
                    if (!widthUserDefined) {
                        fieldMetaStr.append("width: 400,");
                    }

                    //Если данные по строке редактируются встроенным инструментом ListGrid для многострочных полей
                    if (getProperties().listRowEditable && !readOnly && valueTypeText.getIsMultiple()) {
                        fieldMetaStr.append("editorType : \"textArea\",");
                    }

                    //Если поле идентифицируется как предназначенное только для чтения, то мы запрещаем любые клавиши, способные поменять значение
                    if (readOnly) {
                        //Добавляем обработчик нажатий клавиш
                        fieldMetaStr.append("keyPress: function(item, form, keyName) {return keyName.indexOf('Arrow_') != -1 || keyName.indexOf('Page_') != -1 || keyName == 'Home' || keyName == 'End' || keyName == 'Tab';},");
                    }

                    //Если этот тип поля является переключателем
                    if (valueTypeText.getUIExtension().isFieldSwitcher()) {
                        //Добавляем обработчики для переключателя полей
                        fieldMetaStr.append("getEditorValueMap : IscHelper.switchedFieldGetCustomEditorValueMap,");
                        fieldMetaStr.append("keyPress : IscHelper.switchedFieldKeyPress,");
                        fieldMetaStr.append("fieldSwitcher : true,");
                    }
                }
                break;
            case Constants.METATYPE_DATETIME:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                }
                
                //Если поле отображает дату
                UcValueTypeDateTime valueTypeDateTime = (UcValueTypeDateTime) valueType;

                //Если поле нужно выводить без времени
                if (valueTypeDateTime.getUIExtension().isShowWithoutTime()) {
                    //Выводим только дату
                    fieldMetaStr.append("displayFormat: \"toEuropeanShortDate\",");
                    fieldMetaStr.append("type: \"" + ((readOnly) ? "text" : "date") + "\",");
                } else {
                    //Иначе отображаем дату со временем
                    fieldMetaStr.append("displayFormat: \"toEuropeanShortDateTime\",");
                    fieldMetaStr.append("type: \"" + (readOnly ? "text" : "dateTime") + "\",");
                }

                //Если включение в список или дерево - то при любых условиях центруем
                if (getProperties().isListGrid() || getProperties().isTreeGrid()) {
                    fieldMetaStr.append("align: \"center\",");
                } else {
                    fieldMetaStr.append("textAlign: \"right\",");
                }
                fieldMetaStr.append("useTextField: true,");

                //Если поле выводится в форме и ширина не задана - задаём ширину
                if (!getProperties().isListGrid() && !getProperties().isTreeGrid() && !widthUserDefined) {
                    fieldMetaStr.append("width: 200,");
                }

                //Если поле только для чтения
                if (readOnly && !getProperties().isListGrid() && !getProperties().isTreeGrid()) {
                    fieldMetaStr.append("disabled: true, showDisabled: false,");
                }

                //Поднимаем окно выбора даты над главным меню на время его показа
                fieldMetaStr.append(
                    "pickerProperties: { \n" +
                    "\tshow: function() { \n" +
                    "\t\tthis.Super(\"show\", arguments); \n" +
                    "\t\tvar mainMenu = document.getElementById(\"mainMenu\"); \n" +
                    "\t\tif (mainMenu) { \n" +
                    "\t\t\tmainMenu.style.originalZIndex = mainMenu.style.zIndex; \n" +
                    "\t\t\tmainMenu.style.zIndex = this.zIndex - 1; \n" +
                    "\t\t} \n" +
                    "\t}, \n" +
                    "\thide: function(dialog) { \n" +
                    "\t\tthis.Super(\"hide\", arguments); \n" +
                    "\t\tvar mainMenu = document.getElementById(\"mainMenu\"); \n" +
                    "\t\tif (mainMenu) { \n" +
                    "\t\t\tmainMenu.style.zIndex = mainMenu.style.originalZIndex; \n" +
                    "\t\t} \n" +
                    "\t} \n" +
                    "},"
                );
                break;
            case Constants.METATYPE_DATE:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                }
                fieldMetaStr.append("displayFormat: \"toEuropeanShortDate\",");
                fieldMetaStr.append("useTextField: true,");

                //Если поле выводится в форме и ширина не задана - задаём ширину
                if (!getProperties().isListGrid() && !getProperties().isTreeGrid() && !widthUserDefined) {
                    fieldMetaStr.append("width: 120,");
                }

                //Если поле готово только для чтения
                if (readOnly) {
                    fieldMetaStr.append("type: \"text\",");
                } else {
                    fieldMetaStr.append("type: \"" + ((readOnly) ? "text" : "date") + "\",");
                }

                //Если включение в список или дерево - то при любых условиях центруем
                if (getProperties().isListGrid() || getProperties().isTreeGrid()) {
                    fieldMetaStr.append("align: \"center\",");
                }

                //Если поле только для чтения
                if (readOnly && !getProperties().isListGrid() && !getProperties().isTreeGrid()) {
                    fieldMetaStr.append("disabled: true, showDisabled: false,");
                }

                //Поднимаем окно выбора даты над главным меню на время его показа
                fieldMetaStr.append(
                    "pickerProperties: { \n" +
                    "\tshow: function() { \n" +
                    "\t\tthis.Super(\"show\", arguments); \n" +
                    "\t\tvar mainMenu = document.getElementById(\"mainMenu\"); \n" +
                    "\t\tif (mainMenu) { \n" +
                    "\t\t\tmainMenu.style.originalZIndex = mainMenu.style.zIndex; \n" +
                    "\t\t\tmainMenu.style.zIndex = this.zIndex - 1; \n" +
                    "\t\t} \n" +
                    "\t}, \n" +
                    "\thide: function(dialog) { \n" +
                    "\t\tthis.Super(\"hide\", arguments); \n" +
                    "\t\tvar mainMenu = document.getElementById(\"mainMenu\"); \n" +
                    "\t\tif (mainMenu) { \n" +
                    "\t\t\tmainMenu.style.zIndex = mainMenu.style.originalZIndex; \n" +
                    "\t\t} \n" +
                    "\t} \n" +
                    "},"
                );
                break;
            case Constants.METATYPE_TIME:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                }

                //Настройка размера поля для ввода времени
                if (!widthUserDefined) {
                    fieldMetaStr.append("width: 100,");
                }

                //В форме выравниваем по левому краю, в списке или дереве - по центру
                if (!getProperties().isListGrid() && !getProperties().isTreeGrid()) {
                    fieldMetaStr.append("align: \"left\",");
                } else {
                    fieldMetaStr.append("align: \"center\",");
                }

                //Если поле только для чтения, то запрещаем любые клавиши, способные поменять значение
                if (readOnly) {
                    fieldMetaStr.append("type: \"text\",");
                    fieldMetaStr.append("keyPress: function(item, form, keyName) {return keyName.indexOf('Arrow_') != -1 || keyName.indexOf('Page_') != -1 || keyName == 'Home' || keyName == 'End' || keyName == 'Tab';},");
                } else {
                    fieldMetaStr.append("type: \"time\",");
                    fieldMetaStr.append("useMask: true,");
                }
                break;
            case Constants.METATYPE_LIST:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getSelectBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getSelectBoxStyle() + "\",");
                }

                //Настройка размера поля для ввода строки
                if (!widthUserDefined) {
                    fieldMetaStr.append("width: 400,");
                }

                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconStyle() != null) {
                    fieldMetaStr.append("pickerIconStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconStyle() + "\",");
                }
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconSrc() != null) {
                    fieldMetaStr.append("pickerIconSrc: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconSrc() + "\",");
                }
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconHeight() != -1) {
                    fieldMetaStr.append("pickerIconHeight: " + UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconHeight() + ",");
                }
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconWidth() != -1) {
                    fieldMetaStr.append("pickerIconWidth: " + UIAdditions.getCurrentUIAdditions().getFormSettings().getPickerIconWidth() + ",");
                }

                //Задаём параметры поля
                UcValueTypeList valueTypeList = (UcValueTypeList) valueType;

                //Получаем значение с обработкой типа
                UcValueList valueList = null;
                if (value != null) {
                    valueList = (UcValueList) ((UcValueComposition) value).getValueByValueTypeName(valueType.getName());
                }

                //Если разрешены пользовательские значения
                if (valueTypeList.getUserValueAllowed()) {
                    //Добавляем имя wrapper-а
                    fieldMetaStr.append("_ui_wrapper_: \"" + wrapperFullName + "\",");
                }

                //Если возможен выбор нескольких значений
                if (valueTypeList.getMaxSelectedAmount() > 1) {
                    fieldMetaStr.append("type: \"canvas\", setValue : IscHelper.dynamicFormMultipleListSetValue, height: 150, ");
                    fieldMetaStr.append("canvas: isc.ListGrid.create({");
                
                    if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                        fieldMetaStr.append("styleName: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                    }
                    if (UIAdditions.getCurrentUIAdditions().getListSettings().getBaseStyle() != null) {
                        fieldMetaStr.append("baseStyle: \"" + UIAdditions.getCurrentUIAdditions().getListSettings().getBaseStyle() + "\",");
                    }

                    fieldMetaStr.append("fieldName: " + wrapPropertyValue(encodedValueTypeName) + ", wrapCells: true, fixedRecordHeights: false, alternateRecordStyles:true, showHeader: false, selectionType: \"simple\", selectionChanged: IscHelper.dynamicFormMultipleListSelectionChanged, xstyleName: \"bracketBorders\", data: [");

                    if (!valueTypeList.getActiveListItems().isEmpty() || (valueList != null && (valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty()))) {
                        //Добавляем значения
                        if (!valueTypeList.getActiveListItems().isEmpty()) {
                            for (UcListItem listItem : valueTypeList.getActiveListItems()) {
                                if (listItem.getVisible()) {
                                    fieldMetaStr.append("{id: " + wrapPropertyValue((valueTypeList.getUIExtension().isUseListItemIdInValueMap()) ? listItem.getId() : String.valueOf(listItem.getIndex())) + ", name: " + wrapPropertyValue((valueTypeList.getUIExtension().isShowNotes() && (listItem.getNote() != null && !"".equals(listItem.getNote()))) ? listItem.getNote().replaceAll("\"", "\\\\\"") : listItem.getName().replaceAll("\"", "\\\\\"")) + "},");
                                }
                            }
                        }

                        if (valueList != null && (valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty())) {
                            for (UcListItem ownListItem : valueList.getOwnListItems()) {
                                if (ownListItem.getVisible()) {
                                    fieldMetaStr.append("{id: " + wrapPropertyValue((valueTypeList.getUIExtension().isUseListItemIdInValueMap()) ? ownListItem.getId() : String.valueOf(ownListItem.getIndex())) + ", name: " + wrapPropertyValue((valueTypeList.getUIExtension().isShowNotes() && (ownListItem.getNote() != null && !"".equals(ownListItem.getNote()))) ? ownListItem.getNote().replaceAll("\"", "\\\\\"") : ownListItem.getName().replaceAll("\"", "\\\\\"")) + ", userValue: true},");
                                }
                            }
                        } else {
                            if (valueTypeList.getUserValueAllowed()) {
                                //Добавляем отметку о том, что возможно добавление нового вручную введённого значения
                                fieldMetaStr.append("{id: " + wrapPropertyValue(wrapPropertyValue(-99999999)) + ", name: " + wrapPropertyValue("Пользовательское значение") + "},");
                            }
                        }

                        //Удаляем последнюю запятую
                        fieldMetaStr.deleteCharAt(fieldMetaStr.length() - 1);
                    }

                    fieldMetaStr.append("], fields:[{name: \"name\"}]}),");
                } else {
                    //Устанавливаем тип поля
                    fieldMetaStr.append("type: \"select\",");

                    //Если в списке по умолчанию выбирается первое значение
                    if (valueTypeList.getUIExtension().isDefaultToFirstOption()) {
                        fieldMetaStr.append("defaultToFirstOption: true,");
                    }

                    //Получаем все возможные значения
                    if (!valueTypeList.getActiveListItems().isEmpty() || (valueList != null && (valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty()))) {
                        fieldMetaStr.append("valueMap: {");

                        //Если поле не обязательное или выводится в списке/дереве, то добавляем пустое значение
                        if ((!valueTypeList.getMandatory() || getProperties().isListGrid() || getProperties().isTreeGrid()) && valueTypeList.getMaxSelectedAmount() <= 1) {
                            String emptyDesignation = null;

                            //Берём текстовое обозначение пустого значения, если оно определено
                            if (valueTypeList.getUIExtension().getEmptyDesignation() != null) {
                                emptyDesignation = valueTypeList.getUIExtension().getEmptyDesignation();
                            } else {
                                //Получаем значение EmptyDesignation из meta-объекта
                                if (getProperties().getMetaObject() != null) {
                                    emptyDesignation = ((UcValueComposition) getProperties().getMetaObject().getValue()).getValueByValueTypeId(valueTypeList.getId()).getValueType().getUIExtension().getEmptyDesignation();
                                }
                            }

                            //Если пустое значение заранее не определено, то назначаем его по умолчанию
                            if (emptyDesignation == null) {
                                emptyDesignation = "";
                            }

                            //Заключаем обозначение в кавычки
                            emptyDesignation = wrapPropertyValue(emptyDesignation);

                            //Добавляем значение в мета-информацию
                            fieldMetaStr.append(wrapPropertyValue("") + ":" + emptyDesignation + ',');
                        }

                        //Добавляем значения
                        if (!valueTypeList.getActiveListItems().isEmpty()) {
                            for (UcListItem listItem : valueTypeList.getActiveListItems()) {
                                if (listItem.getVisible()) {
                                    fieldMetaStr.append(wrapPropertyValue((valueTypeList.getUIExtension().isUseListItemIdInValueMap()) ? listItem.getId() : String.valueOf(listItem.getIndex())) + ":" + wrapPropertyValue((valueTypeList.getUIExtension().isShowNotes() && (listItem.getNote() != null && !"".equals(listItem.getNote()))) ? listItem.getNote().replaceAll("\"", "\\\\\"") : listItem.getName().replaceAll("\"", "\\\\\"")) + ',');
                                }
                            }
                        }

                        //Добавляем собственные значения объекта
                        if (valueList != null && (valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty())) {
                            for (UcListItem ownListItem : valueList.getOwnListItems()) {
                                if (ownListItem.getVisible()) {
                                    fieldMetaStr.append(wrapPropertyValue((valueTypeList.getUIExtension().isUseListItemIdInValueMap()) ? ownListItem.getId() : String.valueOf(ownListItem.getIndex())) + ":" + wrapPropertyValue((valueTypeList.getUIExtension().isShowNotes() && (ownListItem.getNote() != null && !"".equals(ownListItem.getNote()))) ? ownListItem.getNote().replaceAll("\"", "\\\\\"") : ownListItem.getName().replaceAll("\"", "\\\\\"")) + ',');
                                }
                            }
                        } else {
                            if (valueTypeList.getUserValueAllowed()) {
                                //Добавляем отметку о возможности ввода пользовательского значения
                                fieldMetaStr.append(wrapPropertyValue("-99999999") + ":" + wrapPropertyValue("Пользовательское значение") + ',');
                            }
                        }

                        //Удаляем последнюю запятую
                        fieldMetaStr.deleteCharAt(fieldMetaStr.length() - 1);
                        fieldMetaStr.append("},");
                    }

                    //Если поле только для чтения
                    if (readOnly) {
                        if (valueList.getValueTypeList().getUIExtension().isReadOnlyAsDisabled()) {
                            //Отключаем поле
                            fieldMetaStr.append("disabled: true,");
                        } else {
                            //Запрещаем изменение значения
                            fieldMetaStr.append("change : function (form, item, value, oldValue) { return false;},");
                        }
                    }
                }

                //Если нужно выводить дополнительную информацию по полям
                if (getProperties().showFieldsAdditionalInfo) {
                    //Дополнительная информация по элементам списка
                    StringBuilder listItemsAdditionalInfo = new StringBuilder();

                    //Формируем дополнительную информацию по элементам списка
                    if (!valueTypeList.getActiveListItems().isEmpty()) {
                        //Если есть описание или файлы
                        for (UcListItem listItem : valueTypeList.getActiveListItems()) {
                            if ((listItem.getNote() != null && listItem.getNote().length() > 0) || listItem.getValueFile() != null) {
                                listItemsAdditionalInfo.append("\n\n");

                                //Выводим название элемента списка
                                listItemsAdditionalInfo.append("<u>" + listItem.getName() + "</u>");

                                //Если указано описание элемента
                                if (listItem.getNote() != null && listItem.getNote().length() > 0) {
                                    listItemsAdditionalInfo.append("" + "\n" + "<i>" + "Описание" + "</i>:" + "\n" + listItem.getNote());
                                }

                                //Если у этого значения есть файл
                                if (listItem.getValueFile() != null) {
                                    //Ссылка на файл
                                    String fileUrl = "file?ucValueId=" + listItem.getValueFile().getId();

                                    String fileString;
                                    if (listItem.getValueFile().getFileType() != null && (listItem.getValueFile().getFileType().getMimeType().equals("image/bmp") || listItem.getValueFile().getFileType().getMimeType().equals("image/gif") || listItem.getValueFile().getFileType().getMimeType().equals("image/jpeg") || listItem.getValueFile().getFileType().getMimeType().equals("image/tiff"))) {
                                        //Для изображений добавляем ссылку на просмотр
                                        fileString = "\n<i>" + "Прикрепленный файл" + "</i>:  <a href=\"javascript: IscHelper.showImagePreviewDialog(\\'" + fileUrl + "\\', \\'filePreview\\');\" alt=\"" + "Просмотр файла" + "\" title=\"" + "Просмотр файла" + "\">" + escapeHtml(listItem.getValueFile().getFileName()) + "</a>";
                                    } else {
                                        //Для остальных файлов добавляем ссылку на скачивание
                                        fileString = "\n<i>" + "Прикрепленный файл" + "</i>:  <a href=\"" + fileUrl + "\" alt=\"" + "Выгрузить файл" + "\" title=\"" + "Выгрузить файл" + "\">" + escapeHtml(listItem.getValueFile().getFileName()) + "</a>";
                                    }
                                    listItemsAdditionalInfo.append(fileString);
                                }
                            }
                        }

                        if (listItemsAdditionalInfo.length() > 0) {
                            //Добавляем заголовок к дополнительной информации по элементам списка
                            listItemsAdditionalInfo.insert(0, "<b>" + "Элементы списка" + "</b>");
                        }
                    }

                    //Если у нас можно вводить значения вручную, то есть дополнительная работа с полем
                    if (value != null && valueTypeList.getUserValueAllowed()) {
                        //Добавляем информацию о том, поддерживаются ли файлы и описания у пользовательских значений
                        fieldMetaStr.append("ownListItemFile : " + valueTypeList.getUIExtension().isOwnListItemFile() + ",");
                        fieldMetaStr.append("ownListItemDescription : " + valueTypeList.getUIExtension().isOwnListItemDescription() + ",");

                        //Пользовательские значения недоступны для редактирования, если это не разрешено или поле только для чтения
                        boolean ownListItemReadOnly = (!getProperties().enableOwnListItems || readOnly);

                        //Если есть возможность редактирования данных или уже есть пользовательские элементы для списка, то мы выводим информацию
                        if (!ownListItemReadOnly || (valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty())) {
                            if (listItemsAdditionalInfo.length() > 0) {
                                listItemsAdditionalInfo.append("\n\n");
                            }

                            listItemsAdditionalInfo.append("<b>" + valueType.getUIExtension().getAdditionalFieldInfoTitle() + "</b><br />");

                            //Если позволительно редактировать данные
                            if (!ownListItemReadOnly) {
                                //Выводим ссылку на добавление своего значения
                                listItemsAdditionalInfo.append("<div id=\"" + wrapperFullName + "_" + valueType.getId() + "\" style=\"display: " + ((valueTypeList.getMaxSelectedAmount() <= 1 && valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty()) ? "none" : "inline") + "\"><br /><a href=\"javascript: IscHelper.complexListField_EventManager(\\'add_item\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'));\" alt=\"" + "Добавить пользовательское значение" + "\" title=\"" + "Добавить пользовательское значение" + "\">" + "Добавить пользовательское значение" + "</a></div>");
                            }

                            //Если есть добавленные вручную значения для этого поля у объекта
                            if (valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty()) {
                                //Проходим по каждому значению
                                for (UcListItem ownListItem : valueList.getOwnListItems()) {
                                    listItemsAdditionalInfo.append("<!--userListItemStart_" + ownListItem.getIndex() + "--><br /><br /><u><!--nameStart-->" + escapeHtml(ownListItem.getName()) + "<!--nameEnd--></u>");

                                    //Если позволительно редактировать данные
                                    if (!ownListItemReadOnly) {
                                        //Ссылка для изменения или удаления
                                        listItemsAdditionalInfo.append(
                                            " <a href=\"javascript: IscHelper.complexListField_EventManager(\\'edit_item\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'), {id: \\'" + ownListItem.getIndex() + "\\'});\" alt=\"" + "Изменение пункта" + "\" title=\"" + "Изменение значения" + "\">" + "Изменить значение" + "</a>" +
                                            " <a href=\"javascript: IscHelper.complexListField_EventManager(\\'delete_item\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'), {id: \\'" + ownListItem.getIndex() + "\\'});\" alt=\"" + "Удаление пункта" + "\" title=\"" + "Удаление значения" + "\">" + "Удалить значение" + "</a>"
                                        );
                                    }

                                    //Если имеются описания элементов списка
                                    if (valueTypeList.getUIExtension().isOwnListItemDescription()) {
                                        listItemsAdditionalInfo.append("\n<i>" + "Описание" + ":<i>");

                                        //Если позволительно редактировать данные
                                        if (!ownListItemReadOnly) {
                                            //Ссылки на добавление, изменение и удаление описания
                                            listItemsAdditionalInfo.append(
                                                " <a id=\"" + wrapperFullName + "_" + valueType.getId() + "_" + ownListItem.getIndex() + "_addDesc\" style=\"display: " + ((ownListItem.getNote() != null && ownListItem.getNote().length() > 0) ? "none" : "inline") + "\" href=\"javascript: IscHelper.complexListField_EventManager(\\'add_description\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'), {id: \\'" + ownListItem.getIndex() + "\\'});\" alt=\"" + "Добавление описания" + "\" title=\"" + "Добавление описания" + "\">" + "Добавить" + "</a>" +
                                                " <a id=\"" + wrapperFullName + "_" + valueType.getId() + "_" + ownListItem.getIndex() + "_editDesc\" style=\"display: " + ((ownListItem.getNote() != null && ownListItem.getNote().length() > 0) ? "inline" : "none") + "\" href=\"javascript: IscHelper.complexListField_EventManager(\\'edit_description\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'), {id: \\'" + ownListItem.getIndex() + "\\'});\" alt=\"" + "Изменение описания" + "\" title=\"" + "Изменение описания" + "\">" + "Изменить" + "</a>" +
                                                " <a id=\"" + wrapperFullName + "_" + valueType.getId() + "_" + ownListItem.getIndex() + "_deleteDesc\" style=\"display: " + ((ownListItem.getNote() != null && ownListItem.getNote().length() > 0) ? "inline" : "none") + "\" href=\"javascript: IscHelper.complexListField_EventManager(\\'delete_description\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'), {id: \\'" + ownListItem.getIndex() + "\\'});\" alt=\"" + "Удаление описания" + "\" title=\"" + "Удаление описания" + "\">" + "Удалить" + "</a>"
                                            );
                                        }

                                        listItemsAdditionalInfo.append("<!--descStart_" + ownListItem.getIndex() + "-->" + ((ownListItem.getNote() != null && ownListItem.getNote().length() > 0) ? ("\n" + escapeHtml(ownListItem.getNote())) : "") + "<!--descEnd_" + ownListItem.getIndex() + "-->");
                                    }

                                    //Если имеются прикрепленные файлы для дополнения списка
                                    if (valueTypeList.getUIExtension().isOwnListItemFile()) {
                                        listItemsAdditionalInfo.append("\n<i>" + "Прикрепленный файл" + ":<i>");

                                        //Если позволительно редактировать данные
                                        if (!ownListItemReadOnly) {
                                            listItemsAdditionalInfo.append(
                                                //Гиперссылка для добавления файла
                                                " <a id=\"" + wrapperFullName + "_" + valueType.getId() + "_" + ownListItem.getIndex() + "_addFile\" style=\"display: " + ((ownListItem.getValueFile() != null) ? "none" : "inline") + "\" href=\"javascript: IscHelper.complexListField_EventManager(\\'add_file\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'), {id: \\'" + ownListItem.getIndex() + "\\'});\" alt=\"" + "Добавление файла" + "\" title=\"" + "Добавление файла" + "\">" + "Добавить" + "</a>" +
                                                //Гиперссылка для удаления файла
                                                " <a id=\"" + wrapperFullName + "_" + valueType.getId() + "_" + ownListItem.getIndex() + "_deleteFile\" style=\"display: " + ((ownListItem.getValueFile() != null) ? "inline" : "none") + "\" href=\"javascript: IscHelper.complexListField_EventManager(\\'delete_file\\', " + dynamicFormUIObjectID + ".getField(\\'" + encodedValueTypeName + "\\'), {id: \\'" + ownListItem.getIndex() + "\\'});\" alt=\"" + "Удаление файла" + "\" title=\"" + "Удаление файла" + "\">" + "Удалить" + "</a>"
                                            );
                                        }

                                        //Файл
                                        listItemsAdditionalInfo.append("<!--fileStart_" + ownListItem.getIndex() + "-->");
                                        if (ownListItem.getValueFile() != null) {
                                            //Тип файла и ссылка на него
                                            String mimeType = ownListItem.getValueFile().getFileType().getMimeType();
                                            String fileUrl;
                                            if (!ownListItem.getValueFile().isTemp()) {
                                                fileUrl = "file?ucValueId=" + ownListItem.getValueFile().getId();
                                            } else {
                                                fileUrl = "file?valueId=" + ownListItem.getValueFile().getId() + "&tempFile=true";
                                            }

                                            //Если тип файла, который можно предварительно просматривать
                                            if (mimeType.equals("image/bmp") || mimeType.equals("image/gif") || mimeType.equals("image/jpeg") || mimeType.equals("image/tiff")) {
                                                //Ссылка на просмотр изображения
                                                listItemsAdditionalInfo.append("\n<a href=\"javascript: IscHelper.showImagePreviewDialog(\\'" + fileUrl + "\\');\" alt=\"" + "Просмотр файла" + "\" title=\"" + "Просмотр файла" + "\">" + escapeHtml(ownListItem.getValueFile().getFileName()) + "</a>");
                                            } else {
                                                //Добавляем ссылку для скачивания файла
                                                listItemsAdditionalInfo.append("\n<a href=\"" + fileUrl + "\" alt=\"" + "Выгрузить файл" + "\" title=\"" + "Выгрузить файл" + "\">" + escapeHtml(ownListItem.getValueFile().getFileName()) + "</a>");
                                            }
                                        }

                                        listItemsAdditionalInfo.append("<!--fileEnd_" + ownListItem.getIndex() + "-->");
                                    }

                                    listItemsAdditionalInfo.append("<!--userListItemEnd_" + ownListItem.getIndex() + "-->");
                                }
                            }
                        }
                    }

                    //Если дополнительная информация по элементам списка собрана
                    if (listItemsAdditionalInfo.length() > 0) {
                        if (fieldAdditionalInfo.length() > 0) {
                            fieldAdditionalInfo.append("\n\n");
                        }

                        //Добавляем её к дополнительной информации по полю
                        fieldAdditionalInfo.append(listItemsAdditionalInfo.toString());
                    }
                }
                break;
            case Constants.METATYPE_FILE:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getFileBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getFileBoxStyle() + "\",");
                }

                //Настройка размера поля для ввода строки
                if (!widthUserDefined) {
                    fieldMetaStr.append("width: 500,");
                }

                //Ссылки на загрузку и удаление файла выводятся как статический текст
                fieldMetaStr.append("type: \"staticText\",");
                break;
            case Constants.METATYPE_OBJECT:
            case Constants.METATYPE_INTERVAL:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                }

                //Настройка размера поля для ввода строки
                if (!widthUserDefined) {
                    fieldMetaStr.append("width: 400,");
                }

                //Получаем признак, показываем ли мы кнопку перехода по ссылке
                boolean showReference = (valueType.getMetaType().getId() == Constants.METATYPE_OBJECT && ((UcValueTypeObject) valueType).getUIExtension().isShowReference());

                //Если поле готово для редактирования, тогда с иконкой, иначе -- просто текст
                if (readOnly && !showReference) {
                    if (valueType.getUIExtension().isReadOnlyAsDisabled()) {
                        fieldMetaStr.append("disabled: true, type: \"text\",");
                    } else {
                        fieldMetaStr.append("type: \"text\",");
                    }
                } else {
                    //В списке или дереве выводим статический текст
                    if (getProperties().isTreeGrid() || getProperties().isListGrid()) {
                        fieldMetaStr.append("type: \"staticText\", ");
                    } else {
                        fieldMetaStr.append("type: \"text\",");

                        //Добавляем иконку для поиска
                        fieldMetaStr.append("showPickerIcon: true,");
                        fieldMetaStr.append("pickerIconSrc: \"images/icon_selectobject.gif\",");
                        fieldMetaStr.append("showPicker : function () {return true;},");
                        fieldMetaStr.append("pickerIconWidth : 16,");
                        fieldMetaStr.append("pickerIconHeight : 16,");

                        //При клике на иконку
                        if (getProperties().getHtmlFormId() != null) {
                            //Открываем окно поиска, передавая информацию о форме, в которой происходят события
                            fieldMetaStr.append("iconClick : function (form, item, icon) {IscHelper.formSubmit('" + getProperties().getHtmlFormId() + "', '" + getProperties().getHtmlFormId() + "_action', '" + "searchObject" + "', '" + getProperties().getHtmlFormId() + "_field', item.name);},");
                        } else {
                            //Открываем окно поиска, передавая информацию о дефолтной форме, в которой происходят события
                            fieldMetaStr.append("iconClick : function (form, item, icon) {IscHelper.formSubmit('" + wrapperName + "', 'action', '" + "searchObject" + "', 'field', item.name);},");
                        }
                    }
                }

                fieldMetaStr.append("keyPress: function(item, form, keyName) {return keyName.indexOf('Arrow_') != -1 || keyName.indexOf('Page_') != -1 || keyName == 'Home' || keyName == 'End' || keyName == 'Tab';},");
                break;
            case Constants.METATYPE_INTEGER:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                }

                //Настройка размера поля для ввода строки
                if (!widthUserDefined) {
                    fieldMetaStr.append("width: 100,");
                }

                fieldMetaStr.append("type: \"text\",");

                fieldMetaStr.append("changeOnKeypress: false,");

                if (!getProperties().isListGrid() && !getProperties().isTreeGrid()) {
                    fieldMetaStr.append("align: \"left\",");
                } else {
                    //Если включение в список/дерево - то центруем и сортируем как числа
                    fieldMetaStr.append("align: \"center\",");
                    fieldMetaStr.append("sortNormalizer: IscHelper.listIntegerSortNormalizer,");
                }

                //Ограничиваем клавиши, которые можно нажимать в поле
                if (readOnly) {
                    //Только клавиши навигации
                    fieldMetaStr.append("keyPress: function(item, form, keyName) {return keyName.indexOf('Arrow_') != -1 || keyName.indexOf('Page_') != -1 || keyName == 'Home' || keyName == 'End' || keyName == 'Tab';},");
                } else {
                    //Клавиши навигации, удаления и цифры
                    fieldMetaStr.append("keyPress: function(item, form, keyName) {return keyName.indexOf('Arrow_') != -1 || keyName.indexOf('Page_') != -1 || keyName == 'Home' || keyName == 'End' || keyName == 'Tab' || keyName == 'Delete' || keyName == 'Backspace' || keyName >= '0' && keyName <= '9';},");
                }
                break;
            case Constants.METATYPE_DOUBLE:
                if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                    fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                }

                //Настройка размера поля для ввода строки
                if (!widthUserDefined) {
                    fieldMetaStr.append("width: 100,");
                }

                fieldMetaStr.append("type: \"text\",");

                fieldMetaStr.append("changeOnKeypress: false,");

                if (!getProperties().isListGrid() && !getProperties().isTreeGrid()) {
                    fieldMetaStr.append("align: \"left\",");
                } else {
                    //Если включение в список/дерево - то при любых условиях центруем
                    fieldMetaStr.append("align: \"center\",");
                }

                //Ограничиваем клавиши, которые можно нажимать в поле
                if (readOnly) {
                    //Только клавиши навигации
                    fieldMetaStr.append("keyPress: function(item, form, keyName) {return keyName.indexOf('Arrow_') != -1 || keyName.indexOf('Page_') != -1 || keyName == 'Home' || keyName == 'End' || keyName == 'Tab';},");
                } else {
                    //Клавиши навигации, удаления, цифры и точка
                    fieldMetaStr.append("keyPress: function(item, form, keyName) {return keyName.indexOf('Arrow_') != -1 || keyName.indexOf('Page_') != -1 || keyName == 'Home' || keyName == 'End' || keyName == 'Tab' || keyName == 'Delete' || keyName == 'Backspace' || keyName == '.' || keyName >= '0' && keyName <= '9';},");
                }
                break;
            case Constants.METATYPE_BOOLEAN:
                //Если поле только для чтения и булевы поля выводятся как текст
                if (readOnly && getProperties().isHandleReadonlyBoolean()) {
                    //Указываем текстовый тип и исходный тип поля
                    fieldMetaStr.append("type: \"text\", originalType: \"boolean\", " +
                            "align: \"center\",");

                    if (UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() != null) {
                        fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getTextBoxStyle() + "\",");
                    }
                } else {
                    if (UIAdditions.getCurrentUIAdditions().getFormSettings().getBooleanBoxStyle() != null) {
                        fieldMetaStr.append("textBoxStyle: \"" + UIAdditions.getCurrentUIAdditions().getFormSettings().getBooleanBoxStyle() + "\",");
                    }

                    fieldMetaStr.append("type: \"boolean\",");

                    //Если поле только для чтения
                    if (readOnly) {
                        fieldMetaStr.append("disabled: \"true\",");
                    }
                }
                break;
            default:
                break;
        }

        //Выводим дополнительную информацию по полю в виде иконки, открывающей диалог
        if (getProperties().showFieldsAdditionalInfo && fieldAdditionalInfo.length() > 0) {
            //Разбиваем информацию на строки
            Collection<String> stringRows = TextUtils.string2StringCollection(fieldAdditionalInfo.toString(), "\n");
            Collection<String> resultStringRows = new ArrayList<String>();
            for (String stringRow : stringRows) {
                //Проверяем строки на появление html-тэгов и не режем их
                if (stringRow.indexOf('<') != -1) {
                    List<String> htmlSplit = TextUtils.splitHtml(stringRow.getBytes());
                    int startStringSize = 0;
                    for (int strIndex = 0, htmlSplitSize = htmlSplit.size(); strIndex < htmlSplitSize; strIndex++) {
                        String htmlSplitRow = htmlSplit.get(strIndex);
                        if (stringRow.indexOf('<') == -1) {
                            List<String> limitedHtmlSplitRowItems = TextUtils.splitString2LimitedStringCollection(htmlSplitRow, 48, startStringSize, new String[]{" "});
                            startStringSize = limitedHtmlSplitRowItems.get(limitedHtmlSplitRowItems.size() - 1).length();
                            if (limitedHtmlSplitRowItems.size() > 1) {
                                htmlSplit.remove(strIndex);
                                if (strIndex == htmlSplit.size() - 1) {
                                    htmlSplit.addAll(limitedHtmlSplitRowItems);
                                } else {
                                    htmlSplit.addAll(strIndex, limitedHtmlSplitRowItems);
                                }
                                for (int htmlSplitItemIndex = strIndex; htmlSplitItemIndex < (strIndex + limitedHtmlSplitRowItems.size()); htmlSplitItemIndex++) {
                                    htmlSplit.set(htmlSplitItemIndex, htmlSplit.get(htmlSplitItemIndex).replaceAll(" ", "&nbsp;"));
                                }
                                strIndex += limitedHtmlSplitRowItems.size();
                            }
                        }
                    }
                    //Не используем разделитель, так как пробелы уже заменены, чтобы ширина не сжималась
                    resultStringRows.add(TextUtils.stringCollection2String(htmlSplit, ""));
                } else {
                    resultStringRows.add(TextUtils.stringCollection2String(TextUtils.splitString2LimitedStringCollection(stringRow, 48, 0, new String[]{" "}), "<br>").replaceAll(" ", "&nbsp;"));
                }
            }
            String htmlFieldAdditionalInfo = TextUtils.stringCollection2String(resultStringRows, "<br>")
                    .replaceAll("\n", "<br>");

            fieldMetaStr.append(
                "\nicons: [{\t" +
                    "src: \"images/" + valueType.getUIExtension().getAdditionalFieldInfoIcon() + "\",\n" +
                    //Обработчик клика по иконке
                    "\tclick: function() {" +
                    "\t\tvar helperDialog = IscHelper.getHelperDialog('fieldAdditionalInfo_" + dynamicFormUIObjectID + "_" + valueType.getId() + "');\n" +
                    "\t\tif (!helperDialog.secondUse) { " +
                    "\t\t\thelperDialog.setTitle('" + valueType.getUIExtension().getAdditionalFieldInfoTitle() + "');\n" +
                    "\t\t\tvar helperPane = IscHelper.getHelperPane('fieldAdditionalInfo_" + dynamicFormUIObjectID + "_" + valueType.getId() + "', 400, 400);\n" +
                    "\t\t\thelperPane.contents = '" + htmlFieldAdditionalInfo + "';\n" +
                    "\t\t\thelperDialog.setContent(helperPane, true);\n" +
                    "\t\t}\n" +
                    "\t\thelperDialog.show();\n" +
                    "\t},\n" +
                    "\tprompt: \"" + valueType.getUIExtension().getAdditionalFieldInfoTitle() + "...\",\n" +
                    "\theight: 16,\n" +
                    "\twidth: 16\n" +
                "}]" + ","
            );
        }

        //Удаляем запятую в конце
        fieldMetaStr.deleteCharAt(fieldMetaStr.length() - 1);

        //Завершаем описание
        fieldMetaStr.append('}');

        return fieldMetaStr.toString();
    }

    /**
     * <br/><br/>Вывод общей метаинформации по полю, основанной на типах поле, которые используются в GUI
     * @param fieldMetaStr Буфер, в который добавляются данные по мета-информации по полю
     * @param valueType Тип поля, для которого нужно составить мета-информацию
     * @param index Индекс поля в списке
     * @param widthUserDefined Задана ли вручную ширина поля
     */
    private void fieldMetaGeneral2Str(StringBuilder fieldMetaStr, UcValueType valueType, int index, boolean widthUserDefined) {
        //Проверка на возможность редактирования поля
        boolean readOnly = getProperties().isReadOnly() || valueType.getUIExtension().isReadOnly() || (getProperties().readOnlyFieldNames != null && getProperties().readOnlyFieldNames.contains(valueType.getName()));

        //Имя поля
        String encodedValueTypeName = getProperties().isEncodeFieldNames() ? ("encodedTagName_" + StringUtils.getHexString(valueType.getName().getBytes())) : valueType.getName();

        //Добавляем id типа значения
        fieldMetaStr.append("valueTypeId: " + wrapPropertyValue(valueType.getId()) + ',');

        //Для ссылочных, интервальных и выводимых как текст булевых полей имя поля начинается с '_'
        if (valueType.getMetaType().getId() == Constants.METATYPE_OBJECT || valueType.getMetaType().getId() == Constants.METATYPE_INTERVAL) {
            fieldMetaStr.append("name: " + wrapPropertyValue('_' + encodedValueTypeName) + ',');

            fieldNameMappings.put(valueType.getName(), '_' + encodedValueTypeName);
        } else if (valueType.getMetaType().getId() == Constants.METATYPE_BOOLEAN && readOnly && getProperties().isHandleReadonlyBoolean()) {
            fieldMetaStr.append("name: " + wrapPropertyValue('_' + encodedValueTypeName) + ',');

            fieldNameMappings.put(valueType.getName(), '_' + encodedValueTypeName);
        } else {
            fieldMetaStr.append("name: " + wrapPropertyValue(encodedValueTypeName) + ',');

            fieldNameMappings.put(valueType.getName(), encodedValueTypeName);
        }

        //Если у поля задана подсказка
        if (valueType.getUIExtension().getCaptionHint() != null) {
            //То выводим эту подсказку
            fieldMetaStr.append("prompt: " + wrapPropertyValue(valueType.getUIExtension().getCaptionHint()) + ',');
        }

        //Если заголовки полей не отображаются или заголовок этого поля скрыт
        if (!getProperties().showFieldTitles || valueType.getUIExtension().isHideTitle()) {
            fieldMetaStr.append("showTitle: false,");
        }
        if (valueType.getUIExtension().isHidden()) {
            if (!getProperties().isTreeGrid() && !getProperties().isListGrid()) {
                //Добавляем запрет на отображение для поля
                fieldMetaStr.append("hidden: true,");
            } else {
                fieldMetaStr.append("showIf: function() {return false;},");
            }
        }

        //Размер ячеек
        if (valueType.getUIExtension().getRowSpan() > 1) {
            fieldMetaStr.append("rowSpan: " + valueType.getUIExtension().getRowSpan() + ", ");
        }
        fieldMetaStr.append("vAlign: \"top\", ");
        fieldMetaStr.append("titleVAlign: \"" + valueType.getUIExtension().getTitleVAlign() + "\", ");
        if (valueType.getUIExtension().getColSpan() > 1) {
            fieldMetaStr.append("colSpan: " + valueType.getUIExtension().getColSpan() + ", ");
        }

        //Готовим заголовок
        String title = valueType.getUIExtension().getCaption() != null ? valueType.getUIExtension().getCaption() : valueType.getName();

        //Если это поле нужно обрабатывать как вертикальный заголовок
        if (getProperties().getVerticalFieldNames() != null && getProperties().getVerticalFieldNames().contains(valueType.getName())) {
            title = "<div style=\"-webkit-transform: rotate(-90deg); -moz-transform: rotate(-90deg); filter: progid:DXImageTransform.Microsoft.BasicImage(rotation=3); vertical-align: top; text-align: center;\">"
                    + cutVerticalTableTitle(title, 15) + "</div>";
        }

        //Экранируем двойные кавычки в заголовке
        title = wrapPropertyValue(title.replaceAll("\"", "\\\\\""));

        //Добавляем сам заголовок
        fieldMetaStr.append("title: " + title + ',');

        //Если поле обязательное, отмечаем его
        if (valueType.getMandatory() && !getProperties().isListGrid() && !getProperties().isTreeGrid() && valueType.getUIExtension().isDisplayAsRequired()) {
            fieldMetaStr.append("required: true,");
        }

        //Добавляем выравнивание иконок только там, где нужно
        if (!(valueType.getMetaType().getId() == Constants.METATYPE_BOOLEAN) && !readOnly) {
            fieldMetaStr.append("iconVAlign: " + wrapPropertyValue("top") + ',');
        }

        //Установлена ли ширина поля, если да, то следует сообщить об этом
        if (widthUserDefined) {
            fieldMetaStr.append("width: " + wrapPropertyValue(getProperties().getFieldWidths().get(valueType.getName())) + ',');
        }

        //Если указано поле с указанием функции, формирующей значение поля при помощи FormatCellValue(value, record, rowNum, colNum, grid)
        if (getProperties().getFormatCellValueFunctions() != null && getProperties().getFormatCellValueFunctions().containsKey(valueType.getName())) {
            fieldMetaStr.append("formatCellValue: " + getProperties().getFormatCellValueFunctions().get(valueType.getName()) + ',');
        }

        //Если это поле дерева, отмечаем его
        if ((getProperties().isTreeGrid() && getProperties().getTreeFieldName() == null && index == 0)
                || (getProperties().getTreeFieldName() != null && getProperties().getTreeFieldName().equals(valueType.getName()))) {
            fieldMetaStr.append("treeField: true,");
        }

        //Условия для выведения поля
        addCondition(fieldMetaStr, valueType.getUIExtension().getVisibleConditions(), "visibleCondition");
        addCondition(fieldMetaStr, valueType.getUIExtension().getNotVisibleConditions(), "notVisibleCondition");

        //Делаем все поля изначально видимыми
        fieldMetaStr.append("conditionVisible : true,");

        //Условия для активации доступности поля для редактирования
        addCondition(fieldMetaStr, valueType.getUIExtension().getEnabledConditions(), "enabledCondition");

        //Если после изменения поля нужно обновить или перезагрузить форму
        if (valueType.getUIExtension().isRefreshFormAfterChange() && !valueType.getUIExtension().isReloadFormAfterChange()) {
            //Добавляем обработчик проверки условий
            fieldMetaStr.append("changed : IscHelper.checkFieldConditions,");
        } else if (valueType.getUIExtension().isReloadFormAfterChange()) {
            //Добавляем обработчик перезагрузки формы
            fieldMetaStr.append("changed : IscHelper.reloadForm,");
            fieldMetaStr.append("reloadFormAfterChange : true,");
        }

        //Если строки списка редактируются
        if (getProperties().listRowEditable) {
            //Если это поле не редактируется
            if (readOnly) {
                //Запрещаем редактирование
                fieldMetaStr.append("canEdit : false,");
            } else {
                //Иначе добавляем событие для редактируемого поля
                fieldMetaStr.append("change : " + (getProperties().getEditableListFieldChangedJSMethod() != null ? getProperties().getEditableListFieldChangedJSMethod() : "IscHelper.editableListFieldChanged") + ",");

                //Если от этого поля зависят другие поля списка
                if (valueType.getUIExtension().isDependantListFieldNames()) {
                    //Добавляем обработчик событий
                    fieldMetaStr.append("changed: function (form, item, value) {item.grid.checkDependantListFieldValues(item);},");

                    //Собираем строку, в которой указаны зависимые поля списка
                    StringBuilder dependantListFieldNamesStr = new StringBuilder();

                    //Проходимся по полям, собирая строку
                    for (String dependantListFieldName : valueType.getUIExtension().getDependantListFieldNames()) {
                        if (dependantListFieldNamesStr.length() > 0) {
                            dependantListFieldNamesStr.append(",");
                        }

                        dependantListFieldNamesStr.append("\"" + dependantListFieldName + "\"");
                    }

                    //Добавляем настройки
                    fieldMetaStr.append("dependantListFieldNames: [" + dependantListFieldNamesStr.toString() + "],");
                }
            }

            //Если значения этого поля зависят от других полей
            if (getProperties().isDependantListFieldNames() && getProperties().getDependantListFieldNames().contains(valueType.getName())) {
                //Добавляем метод формирования возможных значений поля
                fieldMetaStr.append("getEditorValueMap : function (values, field, grid) {return grid.getCustomEditorValueMap(values, field, grid);},");
                fieldMetaStr.append("editorProperties: {addUnknownValues:false},");
            }
        }

        //Если задано поле, для которого должна происходить трансформация по записи
        if (getProperties().isCustomFormatCellValueFieldNames() && getProperties().getCustomFormatCellValueFieldNames().contains(valueType.getName())) {
            //Добавляем вызов функции форматирования
            fieldMetaStr.append("formatCellValue : function (value, record, rowNum, colNum, grid) {return grid.customFormatCellValue(value, record, rowNum, colNum, grid);},");
        }
    }

    /**
     * Добавление условий (видимости, доступности и т.д.)
     * @param fieldMetaStr Буфер для формирования данных об условиях
     * @param condition Набор условий
     * @param conditionName Название условия
     */
    private void addCondition(StringBuilder fieldMetaStr, Map<String, String> condition, String conditionName) {
        //Если условие задано
        if (condition != null && !condition.isEmpty()) {
            //Добавляем информацию о поле
            fieldMetaStr.append(conditionName + ": [");

            //Готовим тело для условия
            StringBuilder conditionBody = new StringBuilder();
            for (String conditionFieldName : condition.keySet()) {
                conditionBody.append("['" + conditionFieldName + "', " + condition.get(conditionFieldName) + "],");
            }
            conditionBody.deleteCharAt(conditionBody.length() - 1);

            //Добавляем тело условия
            fieldMetaStr.append(conditionBody.toString());

            //Добавляем концовку для условия
            fieldMetaStr.append("],");
        }
    }

    /**
     * Заключение значения свойства в кавычки, если это необходимо
     * @param propertyValue Редактируемое значение
     * @return Отредактированное значение
     */
    private String wrapPropertyValue(Object propertyValue) {
        if (!(propertyValue instanceof Integer) && !(propertyValue instanceof Boolean)) {
            return "\"" + propertyValue + "\"";
        } else {
            return String.valueOf(propertyValue);
        }
    }

    /**
     * Преобразование текста в HTML-представление (в том числе для вставки в JS-строку)
     * @param text Исходный текст
     * @return Текст с заменёнными специальными символами
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }

        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                case '\\': escaped.append("&#92;"); break;
                default: escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Разбиение заголовка вертикальной колонки таблицы на строки
     * @param title Исходная строка, которая формирует значение заголовка таблицы
     * @param maxStrLength Максимальная длина строки
     * @return Заголовок, разбитый на строки
     */
    private String cutVerticalTableTitle(String title, int maxStrLength) {
        //Результат генерации
        StringBuilder result = new StringBuilder();

        //Разбиваем строку на части по пробелу
        StringTokenizer titleTokenizer = new StringTokenizer(title, " ");

        //Текущая строка заголовка и очередное слово
        String titlePart = null, token;

        //Производим разбивку от начала к концу
        while (titleTokenizer.hasMoreTokens()) {
            token = titleTokenizer.nextToken();

            if (titlePart != null) {
                //Если с новым словом строка станет длиннее допустимой - переносим
                if ((titlePart.length() + token.length() + 1) > maxStrLength) {
                    if (result.length() != 0) {
                        result.append("<br />");
                    }

                    result.append(titlePart);
                    titlePart = token;
                } else {
                    titlePart += (" " + token);
                }
            } else {
                //Если же это первое слово -- начинаем с него строку
                titlePart = token;
            }
        }

        if (result.length() != 0) {
            result.append("<br />");
        }
        result.append(titlePart);

        return result.toString();
    }

    //------------------------------------------------------------------------------------------------------------------
    //Внутренние классы объекта
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Параметры, определяющие работу класса IscUcObjectMarshaller
     */
    public class IscUcObjectMarshallerProperties {
        //------------------------------------------------------------------------------------------------------------------
        //Общие свойства
        //------------------------------------------------------------------------------------------------------------------
        /**
         * Параметры, определяющие ширину полей
         */
        private Map<String, Object> fieldWidths;

        /**
         * Высота для textArea по умолчанию
         */
        private int textAreaHeight;
        /**
         * Находится ли форма в состоянии чтения
         */
        private boolean readOnly = true;

        /**
         * Информация о функциях, формирующие значение поля при помощи FormatCellValue(value, record, rowNum, colNum, grid).
         * Ключом является имя поля
         */
        private Map<String, String> formatCellValueFunctions;

        //------------------------------------------------------------------------------------------------------------------
        //Вспомогательные переменные для возможности формировать дерево
        //------------------------------------------------------------------------------------------------------------------
        /**
         * Открывать ли узлы дерева (кроме закрытых)
         */
        private boolean openNodes = true;

        /**
         * Идентификаторы узлов, которые вместо раскрытия нужно закрыть
         */
        private Set<String> closedNodeIds;

        //------------------------------------------------------------------------------------------------------------------
        //Дополнительные переменные
        //------------------------------------------------------------------------------------------------------------------
        /**
         * Вывод данных в виде дерева
         */
        private boolean treeGrid;

        /**
         * Вывод данных в виде списка
         */
        private boolean listGrid;

        /**
         * ID поля, содержащего данные для treeGrid
         */
        private String treeFieldName;

        /**
         * ID формы, которая находится на странице
         */
        private String htmlFormId;

        /**
         * Набор ID элементов, которые выбраны в настоящий момент
         */
        private Set<String> selectedRecordIds;

        /**
         * Включить ли возможность редактирования строк списка
         */
        private boolean listRowEditable;

        /**
         * Набор текстовых идентификаторов полей, которые должны быть обязательно только для чтения
         */
        private Collection<String> readOnlyFieldNames;

        /**
         * Фильтр, определяющий объекты, которые нужно выключить
         */
        private Map<String, Collection<String>> disabledFilter;

        /**
         * Фильтр, определяющий объекты, которые нужно включить
         */
        private Map<String, Collection<String>> enabledFilter;

        /**
         * Показывать ли false для BooleanItem-ов, когда они только для чтения
         */
        private boolean showFalseBoolean;

        /**
         * Следует ли отображать дополнительную информацию по полям
         */
        private boolean showFieldsAdditionalInfo;

        /**
         * Разрешено ли редактирование собственных значений списков
         */
        private boolean enableOwnListItems;

        /**
         * Просто пропускать отсутствующие поля
         */
        private boolean skipMissingFieldNames;

        /**
         * Отображать заголовки полей
         */
        private boolean showFieldTitles = true;

        /**
         * Следует ли использовать кодирование наименований полей
         */
        private boolean encodeFieldNames;

        /**
         * Список полей, заголовки которых выводятся вертикально
         */
        private Collection<String> verticalFieldNames;

        /**
         * Список полей, значения которых зависят от других полей списка
         */
        private Collection<String> dependantListFieldNames;

        /**
         * Список полей, для которых должна происходить трансформация данных специальной функцией
         * Сам клиент называет это, как customFormatCellValue
         */
        private Collection<String> customFormatCellValueFieldNames;

        /**
         * Нужно ли выводить булевые поля только для чтения, как текст
         */
        private boolean handleReadonlyBoolean;

        /**
         * Пользовательский JS-метод, вызываемый при изменении поля в редактируемом ListGrid-е
         */
        private String editableListFieldChangedJSMethod;

        /**
         * Разрешена ли сортировка
         */
        private boolean canSort;

        /**
         * Были ли выведены поля переключателя полей
         */
        private boolean switchFieldsExist;

        /**
         * Прокрутить к определённому элементу списка/дерева
         */
        private String scrollToRecordId;

        //------------------------------------------------------------------------------------------------------------------
        //Вспомогательные свойства
        //------------------------------------------------------------------------------------------------------------------
        /**
         * Объект, содержащий мета-информацию по полям
         */
        private UcObject metaObject;

        //------------------------------------------------------------------------------------------------------------------
        //Геттеры и сеттеры свойства
        //------------------------------------------------------------------------------------------------------------------
        Map<String, Object> getFieldWidths() {
            return fieldWidths;
        }

        public void setFieldWidths(Map<String, Object> fieldWidths) {
            this.fieldWidths = fieldWidths;
        }

        public int getTextAreaHeight() {
            return textAreaHeight;
        }

        public void setTextAreaHeight(int textAreaHeight) {
            this.textAreaHeight = textAreaHeight;
        }

        boolean isReadOnly() {
            return readOnly;
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        Map<String, String> getFormatCellValueFunctions() {
            return formatCellValueFunctions;
        }

        public void setFormatCellValueFunctions(Map<String, String> formatCellValueFunctions) {
            this.formatCellValueFunctions = formatCellValueFunctions;
        }

        public boolean isOpenNodes() {
            return openNodes;
        }

        public void setOpenNodes(boolean openNodes) {
            this.openNodes = openNodes;
        }

        public Set<String> getClosedNodeIds() {
            return closedNodeIds;
        }

        public boolean isClosedNodeIds() {
            return closedNodeIds != null && !closedNodeIds.isEmpty();
        }

        public boolean isClosedNodeId(String nodeId) {
            return isClosedNodeIds() && closedNodeIds.contains(nodeId);
        }

        public void setClosedNodeIds(Set<String> closedNodeIds) {
            this.closedNodeIds = closedNodeIds;
        }

        public boolean isTreeGrid() {
            return treeGrid;
        }

        public void setTreeGrid(boolean treeGrid) {
            this.treeGrid = treeGrid;
        }

        public boolean isListGrid() {
            return listGrid;
        }

        public void setListGrid(boolean listGrid) {
            this.listGrid = listGrid;
        }

        public String getTreeFieldName() {
            return treeFieldName;
        }

        public void setTreeFieldName(String treeFieldName) {
            this.treeFieldName = treeFieldName;
        }

        public String getHtmlFormId() {
            return htmlFormId;
        }

        public void setHtmlFormId(String htmlFormId) {
            this.htmlFormId = htmlFormId;
        }

        public void setSelectedRecordIds(Set<String> selectedRecordIds) {
            this.selectedRecordIds = selectedRecordIds;
        }

        public void setListRowEditable(boolean editable) {
            this.listRowEditable = editable;
        }

        public void setReadOnlyFieldNames(Collection<String> readOnlyFieldNames) {
            this.readOnlyFieldNames = readOnlyFieldNames;
        }

        public void setDisabledFilter(Map<String, Collection<String>> disabledFilter) {
            this.disabledFilter = disabledFilter;
        }

        public void setEnabledFilter(Map<String, Collection<String>> enabledFilter) {
            this.enabledFilter = enabledFilter;
        }

        public void setShowFalseBoolean(boolean showFalseBoolean) {
            this.showFalseBoolean = showFalseBoolean;
        }

        public void setShowFieldsAdditionalInfo(boolean showFieldsAdditionalInfo) {
            this.showFieldsAdditionalInfo = showFieldsAdditionalInfo;
        }

        public void setEnableOwnListItems(boolean enableOwnListItems) {
            this.enableOwnListItems = enableOwnListItems;
        }

        public void setSkipMissingFieldNames(boolean skipMissingFieldNames) {
            this.skipMissingFieldNames = skipMissingFieldNames;
        }

        public void setShowFieldTitles(boolean showFieldTitles) {
            this.showFieldTitles = showFieldTitles;
        }

        public boolean isEncodeFieldNames() {
            return encodeFieldNames;
        }

        public void setEncodeFieldNames(boolean encodeFieldNames) {
            this.encodeFieldNames = encodeFieldNames;
        }

        public boolean isVerticalFieldNames() {
            return verticalFieldNames != null && !verticalFieldNames.isEmpty();
        }

        public Collection<String> getVerticalFieldNames() {
            return verticalFieldNames;
        }

        public void setVerticalFieldNames(Collection<String> verticalFieldNames) {
            this.verticalFieldNames = verticalFieldNames;
        }

        public boolean isDependantListFieldNames() {
            return dependantListFieldNames != null && !dependantListFieldNames.isEmpty();
        }

        public Collection<String> getDependantListFieldNames() {
            return dependantListFieldNames;
        }

        public void setDependantListFieldNames(Collection<String> dependantListFieldNames) {
            this.dependantListFieldNames = dependantListFieldNames;
        }

        public boolean isCustomFormatCellValueFieldNames() {
            return customFormatCellValueFieldNames != null && !customFormatCellValueFieldNames.isEmpty();
        }

        public Collection<String> getCustomFormatCellValueFieldNames() {
            return customFormatCellValueFieldNames;
        }

        public void setCustomFormatCellValueFieldNames(Collection<String> customFormatCellValueFieldNames) {
            this.customFormatCellValueFieldNames = customFormatCellValueFieldNames;
        }

        public boolean isHandleReadonlyBoolean() {
            return handleReadonlyBoolean;
        }

        public void setHandleReadonlyBoolean(boolean handleReadonlyBoolean) {
            this.handleReadonlyBoolean = handleReadonlyBoolean;
        }

        public String getEditableListFieldChangedJSMethod() {
            return editableListFieldChangedJSMethod;
        }

        public void setEditableListFieldChangedJSMethod(String editableListFieldChangedJSMethod) {
            this.editableListFieldChangedJSMethod = editableListFieldChangedJSMethod;
        }

        public boolean isCanSort() {
            return canSort;
        }

        public void setCanSort(boolean canSort) {
            this.canSort = canSort;
        }

        public boolean isSwitchFieldsExist() {
            return switchFieldsExist;
        }

        public void setSwitchFieldsExist(boolean switchFieldsExist) {
            this.switchFieldsExist = switchFieldsExist;
        }

        public String getScrollToRecordId() {
            return scrollToRecordId;
        }

        public void setScrollToRecordId(String scrollToRecordId) {
            this.scrollToRecordId = scrollToRecordId;
        }

        public UcObject getMetaObject() {
            return metaObject;
        }

        public void setMetaObject(UcObject metaObject) {
            this.metaObject = metaObject;
        }
    }
}
