/*
 * Holds the shared codes, labels, patterns and lookup tables of the catalog: numeric codes for
 * databases, intervals, aggregation, errors, meta types and file usage, plus their display texts.
 * Two private static maps are filled once at class load, one mapping validation codes to messages
 * and one mapping meta types that have a presentation entry, kept in a fixed order. Three date
 * formatters are single shared objects whose parsing and formatting are serialized per instance.
 * The lookup helpers at the end read the maps without handing them out for change.
 */
package com.fennoria.lib.ucatalog.common;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Общие константы приложения.
 */
public class Constants {
  /**
   * ApplicationProperties uses this as the system property key prefix, giving keys of the form
   * "sopka_<key>"; making it blank turns prefixing off.
   */
  public static final String WEBAPP_NAME = "sopka";
  public static final String DATASOURCE_NAME = "java:/comp/env/jdbc/PostgresSopkaDS";

  public static final int DATABASE_ORACLE = 1;
  public static final int DATABASE_MYSQL = 2;
  public static final int DATABASE_POSTGRES = 3;
  /**
   * DATABASE_USED and DATABASE_ISK_USED both equal DATABASE_POSTGRES, which matches the Postgres
   * JNDI data source named above.
   */
  public static final int DATABASE_USED = 3;
  public static final int DATABASE_ISK_USED = 3;
  public static final String USAGE_COLUMN_NAME = "USAGE";

  public static final int DOMAIN_TEST_ID = 10;

  public static final int INTERVAL_REPEAT_UNIT_DAY = 1;
  public static final int INTERVAL_REPEAT_UNIT_WEEK = 2;
  public static final int INTERVAL_REPEAT_UNIT_MONTH = 3;
  public static final int INTERVAL_REPEAT_UNIT_YEAR = 4;
  public static final int INTERVAL_WEEKDAY_TYPE_USER_SELECTED = 1;
  public static final int INTERVAL_WEEKDAY_TYPE_ALL_WORKING_DAYS = 2;
  public static final int INTERVAL_WEEKDAY_TYPE_FIRST_WORKING_DAY = 3;
  public static final int INTERVAL_WEEKDAY_TYPE_LAST_WORKING_DAY = 4;

  public static final int VALUETYPE_CAPTION_SIGN_NAME_AS_CAPTION = 0;
  public static final int VALUETYPE_CAPTION_SIGN_BY_ID = 1;
  public static final int VALUETYPE_CAPTION_SIGN_BY_NAME = 2;

  public static final int VALUE_AGGREGATIONTYPE_MAX = 10;
  public static final int VALUE_AGGREGATIONTYPE_MIN = 20;
  public static final int VALUE_AGGREGATIONTYPE_AVERAGE = 30;
  public static final int VALUE_AGGREGATIONTYPE_SUM = 40;

//error codes
  public static final int ERROR_DATABASE_ACCESS = 10010;
  public static final int ERROR_SYSTEM_ERROR = 10020;
  public static final int ERROR_REFERENCES_FOUND = 10030;
  public static final int ERROR_ILLEGAL_USAGE = 10040;
  /**
   * Validation codes sit in the 11000 range, apart from the 10000-range general errors; only
   * MANDATORY and NON_UNIQUE have their own text in validationMessages.
   */
  public static final int ERROR_VALIDATION_MANDATORY = 11000;
  public static final int ERROR_VALIDATION_FIELD_PAIR = 11010;
  public static final int ERROR_VALIDATION_INVALID_VALUE = 11020;
  public static final int ERROR_VALIDATION_NON_UNIQUE = 11030;

  public static final String ERROR_VALIDATION_MESSAGE = "Ошибка ввода";
  public static final String ERROR_VALIDATION_MANDATORY_TEXT = "Обязательное поле";
  public static final String ERROR_VALIDATION_NON_UNIQUE_TEXT = "Объект с указанным значением уже существует";
  public static final String ERROR_REFERENCES_FOUND_MESSAGE = "Найдены ссылки на объект";

  /**
   * Maps a validation error code to its user text. It is filled by the static block below and read
   * only through getValidationMessage, so any code missing here falls back to
   * ERROR_VALIDATION_MESSAGE.
   */
  private static final Map<Integer, String> validationMessages = new HashMap<Integer, String>();

  static {
    validationMessages.put(ERROR_VALIDATION_MANDATORY, ERROR_VALIDATION_MANDATORY_TEXT);
    validationMessages.put(ERROR_VALIDATION_NON_UNIQUE, ERROR_VALIDATION_NON_UNIQUE_TEXT);
  }


  public static final int INITIAL_CONTEXT_LOOKUP_ATTEMPTS = 3;

//File
  public static final int DEFAULT_FILETYPE_ID = 1;
  public static final String ERROR_MESSAGE_MORE_THAN_ONE_FILETYPE_PER_EXTENSION
              = "Найдено несколько типов файлов для одного и того же расширения";


  //metatypes
  public static final int METATYPE_COMPOSITION = 10;
  /**
   * Meta type codes step by 10, from 10 (composition) to 160 (uuid); the METATYPE_NAME_* strings
   * are their internal names and the METATYPE_NAME_PRESENTATION_* strings are their display
   * labels.
   */
  public static final int METATYPE_TEXT = 20;
  public static final int METATYPE_DATE = 30;
  public static final int METATYPE_DATETIME = 40;
  public static final int METATYPE_TIME = 50;
  public static final int METATYPE_LIST = 60;
  public static final int METATYPE_FILE = 70;
  public static final int METATYPE_BOOLEAN = 80;
  public static final int METATYPE_INTEGER = 90;
  public static final int METATYPE_DOUBLE = 100;
  public static final int METATYPE_OBJECT = 110;
  public static final int METATYPE_CLASS = 120;
  public static final int METATYPE_ARRAY = 130;
  public static final int METATYPE_INTERVAL = 140;
  public static final int METATYPE_RICHTEXT = 150;
  public static final int METATYPE_UUID = 160;

  public static final String METATYPE_NAME_COMPOSITION = "composition";
  public static final String METATYPE_NAME_ARRAY = "array";
  public static final String METATYPE_NAME_TEXT = "text";
  public static final String METATYPE_NAME_RICHTEXT = "richText";
  public static final String METATYPE_NAME_DATE = "date";
  public static final String METATYPE_NAME_DATETIME = "datetime";
  public static final String METATYPE_NAME_TIME = "time";
  public static final String METATYPE_NAME_LIST = "list";
  public static final String METATYPE_NAME_FILE = "file";
  public static final String METATYPE_NAME_BOOLEAN = "boolean";
  public static final String METATYPE_NAME_INTEGER = "integer";
  public static final String METATYPE_NAME_DOUBLE = "double";
  public static final String METATYPE_NAME_OBJECT = "object";
  public static final String METATYPE_NAME_CLASS = "class";
  public static final String METATYPE_NAME_UUID = "uuid";

  /**
   * For composition, array, time, object and class, the display label is the same as the internal
   * name; the other types carry a Russian label.
   */
  public static final String METATYPE_NAME_PRESENTATION_COMPOSITION = "composition";
  public static final String METATYPE_NAME_PRESENTATION_ARRAY = "array";
  public static final String METATYPE_NAME_PRESENTATION_TEXT = "Текстовое поле";
  public static final String METATYPE_NAME_PRESENTATION_DATE = "Дата";
  public static final String METATYPE_NAME_PRESENTATION_DATETIME = "Дата/время";
  public static final String METATYPE_NAME_PRESENTATION_TIME = "time";
  public static final String METATYPE_NAME_PRESENTATION_LIST = "Список";
  public static final String METATYPE_NAME_PRESENTATION_FILE = "Файл";
  public static final String METATYPE_NAME_PRESENTATION_BOOLEAN = "Да/Нет";
  public static final String METATYPE_NAME_PRESENTATION_INTEGER = "Целочисленное значение";
  public static final String METATYPE_NAME_PRESENTATION_DOUBLE = "Дробное число";
  public static final String METATYPE_NAME_PRESENTATION_OBJECT = "object";
  public static final String METATYPE_NAME_PRESENTATION_CLASS = "class";
  public static final String METATYPE_NAME_PRESENTATION_RICHTEXT = "Расширенное текстовое поле";

  //file value usage
  public static final int FILEVALUE_USAGE_LISTITEM = 10;
  public static final int FILEVALUE_USAGE_REQUIREMENT = 20;
  public static final int FILEVALUE_USAGE_REQUIREMENT_RUBRIC = 30;
  public static final int FILEVALUE_USAGE_REQUIREMENT_SOURCE_RUBRIC = 40;
  public static final int FILEVALUE_USAGE_RICHTEXT = 50;
  public static final int FILEVALUE_USAGE_VALUEFILE = 60;

  public static final int FILEVALUE_USAGE_DOMAIN_1 = 1010;
  public static final int FILEVALUE_USAGE_DOMAIN_2 = 1020;
  public static final int FILEVALUE_USAGE_DOMAIN_3 = 1030;
  public static final int FILEVALUE_USAGE_DOMAIN_4 = 1040;
  public static final int FILEVALUE_USAGE_DOMAIN_5 = 1050;


  /**
   * VALUE_SPLITTER contains ARRAY_INDEX_SPLITTER, so any text holding "___" also matches "__", and
   * the order in which the two are searched changes the split.
   */
  public static final String ARRAY_INDEX_SPLITTER = "__";
  public static final String VALUE_SPLITTER = "___";

  /**
   * LinkedHashMap keeps insertion order, so the values come back as text, list, integer, double,
   * boolean, date, datetime, file. Only these eight of the sixteen meta types are present.
   */
  private static final Map<Integer, UcMetaType> presentationMetaTypeList
        = new LinkedHashMap<Integer, UcMetaType>();

  static {
    presentationMetaTypeList.put(METATYPE_TEXT, new UcMetaType(METATYPE_TEXT, METATYPE_NAME_PRESENTATION_TEXT));
    presentationMetaTypeList.put(METATYPE_LIST, new UcMetaType(METATYPE_LIST, METATYPE_NAME_PRESENTATION_LIST));
    presentationMetaTypeList.put(METATYPE_INTEGER, new UcMetaType(METATYPE_INTEGER, METATYPE_NAME_PRESENTATION_INTEGER));
    presentationMetaTypeList.put(METATYPE_DOUBLE, new UcMetaType(METATYPE_DOUBLE, METATYPE_NAME_PRESENTATION_DOUBLE));
    presentationMetaTypeList.put(METATYPE_BOOLEAN, new UcMetaType(METATYPE_BOOLEAN, METATYPE_NAME_PRESENTATION_BOOLEAN));
    presentationMetaTypeList.put(METATYPE_DATE, new UcMetaType(METATYPE_DATE, METATYPE_NAME_PRESENTATION_DATE));
    presentationMetaTypeList.put(METATYPE_DATETIME, new UcMetaType(METATYPE_DATETIME, METATYPE_NAME_PRESENTATION_DATETIME));
    presentationMetaTypeList.put(METATYPE_FILE, new UcMetaType(METATYPE_FILE, METATYPE_NAME_PRESENTATION_FILE));
  }


  public static final String METATYPE_BOOLEAN_TRUE_STRING_VALUE = "Да";
  public static final String METATYPE_BOOLEAN_FALSE_STRING_VALUE = "Нет";

  public static final String PARAMETER_NAME_SAVE_FILE_CONTENT = "SaveFileContent";
  public static final String PARAMETER_NAME_SAVE_FILE_DIRECTORY = "SaveFileDirectory";

  /**
   * The patterns have fixed width and no separators, so formatted values of one pattern sort as
   * text in time order; DATETIME_FORMAT is DATE_FORMAT followed by TIME_FORMAT.
   */
  public static final String DATE_FORMAT = "yyyyMMdd";
  public static final String DATETIME_FORMAT = "yyyyMMddHHmmss";
  public static final String TIME_FORMAT = "HHmmss";
  /**
   * Each formatter is one instance for the whole application, so any setting changed on it, such
   * as time zone or leniency, affects every caller.
   */
  public static final DateFormat dateFormatter = new SharedDateFormat(Constants.DATE_FORMAT);
  public static final DateFormat dateTimeFormatter = new SharedDateFormat(Constants.DATETIME_FORMAT);
  public static final DateFormat timeFormatter = new SharedDateFormat(Constants.TIME_FORMAT);

  /**
   * The formatters above are shared by all threads. SimpleDateFormat keeps its calendar as working
   * state, so each format and parse here runs alone on its instance.
   */
  private static class SharedDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;

    SharedDateFormat(String pattern) {
      super(pattern);
    }

    /**
     * DateFormat.format(Date) and format(Object, StringBuffer, FieldPosition) route through this
     * overload, so locking here covers them too.
     */
    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
      return super.format(date, toAppendTo, pos);
    }

    /**
     * This also builds its result from the shared calendar, so it takes the same lock.
     */
    @Override
    public synchronized AttributedCharacterIterator formatToCharacterIterator(Object obj) {
      return super.formatToCharacterIterator(obj);
    }

    /**
     * DateFormat.parse(String) and parseObject delegate to this overload, so they are locked as
     * well. A failed parse returns null here and sets the error index in pos, and parse(String)
     * turns that into a ParseException.
     */
    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
      return super.parse(text, pos);
    }
  }

  public static final String DATA_CONTAINER_TYPE_ALL = "all";
  public static final String DATA_CONTAINER_TYPE_PRESENTATION = "presentation";
  public static final String DATA_CONTAINER_TYPE_TREE = "tree";
  public static final String DATA_CONTAINER_TYPE_CRITERIA = "criteria";
  public static final String DATA_CONTAINER_TYPE_GRID = "grid";
  public static final String DATA_CONTAINER_TYPE_DETAIL = "detail";
  public static final String DATA_CONTAINER_TYPE_REPORT = "report";
  public static final String DATA_CONTAINER_TYPE_EXPORT = "export";


  //общие реализации схемы поиска
  public static final int SEARCH_GRID_TYPE_GRID_ONLY = 1;
  public static final int SEARCH_GRID_TYPE_GRID_SINGLE_SELECTION = 2;
  public static final int SEARCH_GRID_TYPE_GRID_MULTI_SELECTION = 3;

  //document content
  public static final String DOCUMENT_CONTENT_FILE_PART_HTML = "_file_part_html_";
  public static final String DOCUMENT_CONTENT_MAIN_HTML_FILE_NAME = "main.html";

  //филтры на вводимые символы
  public static final String TEXT_FIELD_KEY_FILTER_GENERAL = "[ 0-9A-Za-zА-Яа-я,:;_!@$%^&?*(){}\\\\[\\\\]<>|+=.-]";
  /**
   * Each filter is a regular expression for a single character class, so it tests one typed
   * character and not a whole value; where a hyphen is allowed, it sits last in the brackets so
   * that it is literal.
   */
  public static final String TEXT_FIELD_KEY_FILTER_USERNAME = "[ A-Za-zА-Яа-я-]";
  public static final String TEXT_FIELD_KEY_FILTER_USERLOGIN = "[0-9A-Za-zА-Яа-я-]";
  public static final String TEXT_FIELD_KEY_FILTER_USERPOSITION = "[ 0-9A-Za-zА-Яа-я-]";
  public static final String TEXT_FIELD_KEY_FILTER_NAMEGENERAL = "[ 0-9A-Za-zА-Яа-я_().-]";
  public static final String TEXT_FIELD_KEY_FILTER_EMAIL = "[0-9A-Za-zА-Яа-я_@.-]";
  public static final String TEXT_FIELD_KEY_FILTER_PHONE = "[ 0-9+()-]";
  public static final String TEXT_FIELD_KEY_FILTER_INTEGER = "[0-9]";
  public static final String TEXT_FIELD_KEY_FILTER_DOUBLE = "[0-9.]";
  public static final String TEXT_FIELD_KEY_FILTER_PC = "[0-9A-Za-z_.-]";


  /**
   * Looks the code up in validationMessages: 11000 gives "Обязательное поле", while an unmapped
   * code such as 11010 gives the generic ERROR_VALIDATION_MESSAGE. The map is read twice, but it
   * never changes after class load.
   */
  public static String getValidationMessage(int validation) {
    if (validationMessages.get(validation) != null)
      return validationMessages.get(validation);
    return ERROR_VALIDATION_MESSAGE;
  }

  /**
   * Returns a new list on each call, so callers may add or remove entries without touching the
   * map; the UcMetaType objects in the list are the shared ones.
   */
  public static Collection<UcMetaType> getPresentationMetaTypeValues() {
    return new ArrayList<UcMetaType>(presentationMetaTypeList.values());
  }

  /**
   * Returns null for a meta type with no presentation entry, for example METATYPE_TIME (50), or
   * for a null key.
   */
  public static UcMetaType getPresentationMetaTypeList(Integer key) {
    return presentationMetaTypeList.get(key);
  }

  public static boolean hasPresentationMetaTypeList(Integer key) {
    return presentationMetaTypeList.containsKey(key);
  }

}
