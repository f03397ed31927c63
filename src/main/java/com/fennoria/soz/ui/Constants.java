/*
 * Holds the UI layer's shared constants as public static final fields. These are string codes for
 * asynchronous server results and their parameter names, element ids, alignment and tab set
 * values, integer type codes, and Russian texts for dialogs, warnings and the pager. The class has
 * no methods and no state beyond these fixed values, so callers read the fields directly. Each
 * field is a compile-time constant, which the Java compiler copies into every class that uses it,
 * so a changed value only reaches those classes once they are recompiled. Integer codes in
 * different groups reuse the same numbers (10, 20 and so on), so a number only has meaning
 * together with the group it came from.
 */
package com.fennoria.soz.ui;

//Общие константы проекта
public class Constants {
    /**
     * Kept as a string, not a number, so any comparison with it is a text comparison: "8.2" and
     * "8.20" would not match.
     */
    public static final String UI_ISOMORPHIC_VERSION = "8.2";
    /**
     * The two parameter names are upper-case text distinct from each other; they name request or
     * response parameters, while the UI_ASYNCH_RESULT_* values below are the codes that can be
     * carried in them.
     */
    public static final String UI_PARAMNAME_ASYNCH_RESULT = "ASYNCHRESULT";
    public static final String UI_PARAMNAME_SIMPLE_ASYNCH_RESULT = "SIMPLEASYNCHRESULT";
    /**
     * Result codes are matched as exact upper-case strings, so each value must stay unique within
     * this group and keep its spelling and case.
     */
    public final static String UI_ASYNCH_RESULT_REFRESH_PAGE = "REFRESHPAGE"; // обновить текущую страницу
    public final static String UI_ASYNCH_RESULT_DIALOG      = "DIALOG"; // диалог после асинхронного запроса с сервера
    public final static String UI_ASYNCH_RESULT_CLOSEDIALOG = "CLOSEDIALOG"; // закрыть последний диалог (модальное окно)
    public final static String UI_ASYNCH_RESULT_REFRESHWRAPPERDATA   = "REFRESHWRAPPERDATA"; // обновить список записей обертки
    public final static String UI_ASYNCH_RESULT_REFRESHWRAPPER       = "REFRESHWRAPPER"; // обновить обертку на странице
    public final static String UI_ASYNCH_RESULT_CHANGECURRENTTASK    = "CHANGECURRENTTASK"; // сменить активную задачу посещения
    public final static String UI_ASYNCH_RESULT_CHANGECURRENTTASKID  = "CHANGECURRENTTASKID"; // сменить активную задачу посещения по TaskId
    public final static String UI_ASYNCH_RESULT_FILE        = "FILE"; // получен файл с сервера
    /**
     * Unlike its neighbours this code has no description; it sits beside CHANGECURRENTTASK and
     * CHANGECURRENTTASKID but is a separate value that must be handled on its own.
     */
    public final static String UI_ASYNCH_RESULT_LOADCURRENTTASK = "LOADCURRENTTASK";
    /**
     * @deprecated Переходить на результат UI_ASYNCH_RESULT_REFRESH_PAGE или еще что-то более точное
     */
    @Deprecated
    public final static String UI_ASYNCH_RESULT_CLOSETASKID = "CLOSETASKID"; // закрыть все доступные страницы связанные с заданным TASKID
    /**
     * DUMMY is a result code with no action, and JSON_DUMMY is a fixed JSON-style body whose only
     * field, status, is 0.
     */
    public final static String UI_ASYNCH_RESULT_DUMMY      = "DUMMY";
    public final static String UI_ASYNCH_RESULT_JSON_DUMMY = "{status: 0}";

    //Справочник идентификаторов элементов ИП
    public static final String UI_MAIN_APPLICATION_WRAPPER = "mainApplicationWrapper";
    public static final String UI_TOP_WRAPPER = "topWrapper";

    /**
     * H_ALIGN_CENTER and V_ALIGN_CENTER both hold "center", so the value alone does not say which
     * axis is meant; the caller's choice of constant carries that.
     */
    public static final String H_ALIGN_LEFT = "left";
    public static final String H_ALIGN_CENTER = "center";
    public static final String H_ALIGN_RIGHT = "right";
    public static final String V_ALIGN_TOP = "top";
    public static final String V_ALIGN_CENTER = "center";
    /**
     * The name says DOWN but the value is "bottom", the same text as TABSET_POSITION_BOTTOM.
     */
    public static final String V_ALIGN_DOWN = "bottom";

    /**
     * Size types are upper-case while the position values below are lower-case, so a comparison
     * that ignores case would still keep the two groups apart only because their words differ.
     */
    public static final String TABSET_SIZE_TYPE_BIG = "BIG";
    public static final String TABSET_SIZE_TYPE_MEDIUM = "MEDIUM";
    public static final String TABSET_SIZE_TYPE_SMALL = "SMALL";
    /**
     * TABSET_POSITION_LEFT, RIGHT, TOP and BOTTOM have the same strings as the alignment constants above.
     * Keep the values as they are, because whatever consumes them matches the text, not the
     * constant name.
     */
    public static final String TABSET_POSITION_LEFT = "left";
    public static final String TABSET_POSITION_RIGHT = "right";
    public static final String TABSET_POSITION_TOP = "top";
    public static final String TABSET_POSITION_BOTTOM = "bottom";
    /**
     * Dialog kinds step by 10, from 10 for info to 60 for container; the same numbers appear in
     * other groups, so a dialog type must not be compared with, say, a form type.
     */
    public static final int DIALOG_TYPE_INFO = 10;
    public static final int DIALOG_TYPE_QUESTION = 20;
    public static final int DIALOG_TYPE_WARNING = 30;
    public static final int DIALOG_TYPE_ERROR = 40;
    public static final int DIALOG_TYPE_CHOOSE = 50;
    public static final int DIALOG_TYPE_CONTAINER = 60;

    /**
     * Same 10/20 pair as the menu condition codes; only the constant used tells which meaning
     * applies.
     */
    public static final int LAYOUT_TYPE_VERTICAL = 10;
    public static final int LAYOUT_TYPE_HORISONTAL = 20;

    /**
     * Node kinds: 10 marks a structural node shown like a folder, 20 a normal node, 30 a
     * separator.
     */
    public static final int TREENODE_TYPE_STRUCTURE = 10; //Пиктограмма узла при отображении как структурный элемент (папка)
    public static final int TREENODE_TYPE_NORMAL = 20; //Пиктограмма узла
    public static final int TREENODE_TYPE_SEPARATOR = 30; //Пиктограмма узла - разделитель

    /**
     * Comparison and aggregation codes both use 10 and 20, so EQUAL and AND hold the same number;
     * a menu condition needs both fields to be read correctly.
     */
    public static final int MENU_CONDITION_COMPAREOPERATION_EQUAL = 10;
    public static final int MENU_CONDITION_COMPAREOPERATION_NOTEQUAL = 20;
    public static final int MENU_CONDITION_AGGREGATION_TYPE_AND = 10;
    public static final int MENU_CONDITION_AGGREGATION_TYPE_OR = 20;
    //Позиция опорных кнопок на форме
    public static final int FORM_BUTTONS_LOCATION_RIGHT_BOTTOM = 10;
    public static final int FORM_BUTTONS_LOCATION_BOTTOM_RIGHT = 20;
    public static final int FORM_BUTTONS_LOCATION_BOTTOM_LEFT = 30;


    /**
     * FORM_TYPE_UNDEFINED takes 10, so a real form kind is never 10; the edit, display and delete
     * kinds are 20, 30 and 40.
     */
    public static final int FORM_TYPE_UNDEFINED = 10;
    public static final int FORM_TYPE_EDIT = 20;
    public static final int FORM_TYPE_DISPLAY = 30;
    public static final int FORM_TYPE_DELETE = 40;

    //Общие константы проекта
    public static final String DESIGNATION_CLOSE = "Закрыть"; //Наименование кнопки закрытия формы

    public static final String DIALOG_TITLE_INFORMATION = "Информация";
    public static final String DIALOG_TITLE_WARNING = "Предупреждение";
    public static final String DIALOG_TITLE_QUESTION = "Вопрос";

    /**
     * The record name goes where the token ":1" stands, unlike the ":param1" token used further
     * down, so code filling it in must look for ":1".
     */
    public static final String DIALOG_MESSAGE_DELETE_RECORD = "Удалить запись ':1'?";

    //Тексты сообщений на форме
    public static final String DIALOG_MESSAGE_DELETE_ALL_SHOWINGTEMPLATEVALUES = "Удалить все шаблонные значения?";
    public static final String DIALOG_MESSAGE_DELETE_REQUIREMENTRECOMMENDATIONS = "Удалить рекомендации по оценке?";

    public static final String DIALOG_MESSAGE_DELETE_INQUIRERFORMTYPE_REQUIREMENT = "Удалить требование из опросного листа?";
    public static final String DIALOG_MESSAGE_DELETE_INQUIRERFORMTYPE_SHOWING = "Удалить дополнительный вопрос из опросного листа?";
    public static final String DIALOG_MESSAGE_INQUIRERFORMUNIT_NOT_READY = "Опросный лист не готов к отправке, т.к. не завершены оценки всех требований";
    public static final String DIALOG_MESSAGE_INQUIRERFORMUNIT_READY = "Опросный лист готов к публикации, опубликовать?";
    public static final String DIALOG_MESSAGE_INQUIRERFORMUNIT_SENT = "Опросный лист будет отправлен в течение ближайшего времени";

    /**
     * Confirmation texts with no placeholder; they are shown as they are.
     */
    public static final String DIALOG_INFORMATION_MESSAGE_DATA_SAVED = "Данные успешно сохранены";
    public static final String DIALOG_INFORMATION_MESSAGE_DATA_DELETED = "Данные успешно удалены";
    public static final String DIALOG_INFORMATION_MESSAGE_DOCUMENT_SAVED = "Документ успешно сохранен";
    public static final String DIALOG_MESSAGE_DELETE_PARAMETER = "Удалить параметр?";
    public static final String DIALOG_MESSAGE_DELETE_RECOMMENDEDPARAMETER = "Удалить рекомендацию?";
    public static final String DIALOG_MESSAGE_DELETE_INQUIRERFORMTYPE_SOZASSIGNMENT_TARGETOBJECT = "Удалить назначение опросного листа на АИТС?";
    public static final String DIALOG_MESSAGE_DELETE_INQUIRERFORMTYPE_SOZASSIGNMENT_ORGUNIT = "Удалить назначение опросного листа на подразделение?";

    /**
     * Reorder modes: 10 allows no reordering, 20 reorders only among siblings, 30 also lets a
     * record move under another parent; the WITHOUT_REPARENT warning below goes with mode 20.
     */
    public static final int LIST_RECORDS_REORDER_MODE_NO = 10;
    public static final int LIST_RECORDS_REORDER_MODE_WITHOUT_REPARENT = 20;
    public static final int LIST_RECORDS_REORDER_MODE_WITH_REPARENT = 30;

    public static final String LIST_RECORDS_REORDER_MODE_WITHOUT_REPARENT_WARNING = "ВНИМАНИЕ: Допускается упорядочивать элементы только в пределах текущего родительского элемента";
    /**
     * Both warnings speak of "highlighted" items, so they only make sense next to a list where the
     * affected records are marked.
     */
    public static final String INCOMPLETE_REQUIREMENTSOURCERUBRIC_WARNING = "ВНИМАНИЕ: для подсвеченных источников требований не заполнены рекомендации по оценке и / или не указаны требуемые значения для заданного требования";
    public static final String SOZASSIGNMENT_INTERVAL_WARNING = "ВНИМАНИЕ: для подсвеченных назначений регламент заполнения устарел";

    //Настройки для виджета MyBaseList
    //Режим выделения
    public final static int LIST_SELECTION_MODE_NO = 0;
    public final static int LIST_SELECTION_MODE_SINGLE = 1;
    public final static int LIST_SELECTION_MODE_MULTIPLE = 2;


    /**
     * With the dependant strategy, selecting a tree node also selects all of its child nodes; NONE
     * selects nothing.
     */
    public final static int TREE_SELECTION_STRATEGY_NONE = 10; //Не выделять ничего на дереве
    public final static int TREE_SELECTION_STRATEGY_DEPENDANT = 20; //Древовидное выделение - вместе со всеми дочерними узлами

    //Параметры отображения виджета пэйждера
    public final static int MULTI_LIST_PAGE_SIZE = 50; //Число записей в сегменте (то есть 50 записей грузится на одной странице)
    //Подсказки для кнопки переключения страниц
    public final static String MULTI_LIST_FIRST_BUTTON_PROMPT = "Перейти на первую страницу";
    public final static String MULTI_LIST_PREVIOUS_BUTTON_PROMPT = "Перейти на предыдущую страницу";
    public final static String MULTI_LIST_NEXT_BUTTON_PROMPT = "Перейти на следующую страницу";
    public final static String MULTI_LIST_LAST_BUTTON_PROMPT = "Перейти на последнюю страницу";
    public final static String MULTI_LIST_CHANGE_PAGE_PROMPT = "Выбрать страницу";

    /**
     * Relative icon paths with no leading slash, so where they resolve depends on the base the
     * page loads resources from.
     */
    public final static String MULTI_LIST_FIRST_BUTTON_ICON = "images/resultset_first.png";
    public final static String MULTI_LIST_PREVIOUS_BUTTON_ICON = "images/resultset_previous.png";
    public final static String MULTI_LIST_NEXT_BUTTON_ICON = "images/resultset_next.png";
    public final static String MULTI_LIST_LAST_BUTTON_ICON = "images/resultset_last.png";

    public static final String DESCRIPTION = "Описание";
    /**
     * A prefix for an attached file's label; the file name or number that follows is not added
     * here.
     */
    public static final String ATTACHED_FILE_PREFIX = "Прикрепленный файл";
    public static final String VIEW_FILE_TITLE = "Просмотр файла";
    public static final String DOWNLOAD_FILE_TITLE = "Выгрузить файл";

    /**
     * Validation text for the case where no requirement source is chosen, that is, when zero
     * sources are selected.
     */
    public static final String ERROR_MESSAGE_INQUIRERFORMTYPE_ASSIGN_REQUIREMENTSOURCERUBRIC_TO_REQUIREMENT = "Должен быть выбран хотя бы один источник требований";

    //Проект НИР 2010
    //Требования
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_REQUIREMENTCLASS = "Удалить класс :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_REQUIREMENTSUBCLASS = "Удалить семейство :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_REQUIREMENT = "Удалить требование :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_REQUIREMENT_ITEM = "Удалить элемент требования :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_REQUIREMENT_ITEM_CHECKPACKAGEITEM = "Удалить шаг оценивания?";
    //Шаблоны документов
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_DOCTEMPLATE = "Удалить шаблон документа :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_DOCTEMPLATE_REQUIREMENT = "Удалить требование :param1 из шаблона документа?";
    //Документы
    public static final String DIALOG_MESSAGE_DELETE_NIR2010_DOCUMENT = "Удалить документ :param1?";


    //Проект НИР 2011
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_REQUIREMENTCLASS = "Удалить класс :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_REQUIREMENTSUBCLASS = "Удалить семейство :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_REQUIREMENT = "Удалить требование :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_REQUIREMENT_ITEM = "Удалить элемент требования :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_REQUIREMENT_ITEM_CHECKPACKAGEITEM = "Удалить шаг оценивания?";
    //Шаблоны документов
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCTEMPLATE = "Удалить шаблон документа :param1?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCTEMPLATE_REQUIREMENT = "Удалить требование :param1 из шаблона документа?";
    //Документы
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCUMENT = "Удалить документ :param1?";
    /**
     * Deleting a file asks without a name, while the document-level deletions below name the item
     * through ":param1".
     */
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCUMENTFILE = "Удалить файл?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCUMENT_REQUIREMENT = "Удалить требование безопасности :param1 из документа?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCUMENT_ASSUMPTION = "Удалить предположение безопасности :param1 из документа?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCUMENT_THREAT = "Удалить угрозу безопасности :param1 из документа?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCUMENT_TARGET = "Удалить цель безопасности :param1 из документа?";
    public static final String DIALOG_MESSAGE_DELETE_NIR2011_DOCUMENT_POLICY = "Удалить политику безопасности организации :param1 из документа?";

    //Система оценки защищенности ИР
    public static final String DIALOG_MESSAGE_DELETE_SOC_TARGETIB = "Удалить цель ИБ :param1?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_SUBTARGETIB = "Удалить подцель ИБ :param1?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_QUESTIONIB = "Удалить вопрос ИБ?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_SUBQUESTIONIB = "Удалить подвопрос ИБ";
    public static final String DIALOG_MESSAGE_DELETE_SOC_SUBQUESTIONITEMIB = "Удалить пункт подвопроса ИБ?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_PROCEDUIREIB = "Удалить процедуру оценки ИБ :param1?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_PROCEDUIRERISK = "Удалить процедуру оценки рисков :param1?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_PROCEDUIREROSI = "Удалить процедуру оценки возврата инвестиций ROSI :param1?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_TARGETOBJECT = "Удалить ИС :param1?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_TARGETOBJECTASSET = "Удалить актив :param1?";
    //Сообщения из процедур оценки
    public static final String DIALOG_MESSAGE_SOC_PROCEDUIREIB_STARTESTIMATION = "Процедура оценки ИБ :param1 сформирована, процедура готова к оценке";
    public static final String DIALOG_MESSAGE_SOC_PROCEDUIREIB_ESTIMATIONFINISHED = "Процедура оценки ИБ :param1 завершена, процедура готова к свертке";
    public static final String DIALOG_MESSAGE_SOC_PROCEDUIREIB_FINISHED = "Процедура оценки ИБ :param1 опубликована";
    public static final String DIALOG_MESSAGE_SOC_PROCEDUIRERISK_STARTESTIMATION = "Процедура оценки рисков :param1 сформирована, процедура готова к оценке";
    public static final String DIALOG_MESSAGE_SOC_PROCEDUIRERISK_FINISHED = "Процедура оценки рисков :param1 опубликована";
    public static final String DIALOG_MESSAGE_SOC_PROCEDUIREROSI_STARTESTIMATION = "Процедура оценки возврата инвестиций ROSI :param1 сформирована, процедура готова к оценке";
    public static final String DIALOG_MESSAGE_SOC_PROCEDUIREROSI_FINISHED = "Процедура оценки возврата инвестиций ROSI :param1 опубликована";
    /**
     * User and task deletion prompts follow the same ":param1" pattern as the other named
     * deletions.
     */
    public static final String DIALOG_MESSAGE_DELETE_SOC_USER = "Удалить пользователя :param1?";
    public static final String DIALOG_MESSAGE_DELETE_SOC_TASK = "Удалить задачу :param1?";
    //Проект Реестр типовых информационных услуг
    public static final String DIALOG_MESSAGE_DELETE_UIB_DOCUMENT = "Удалить документ :param1?";
    public static final String DIALOG_MESSAGE_DELETE_UIB_DOCUMENTFILE = "Удалить файл?";
}
