package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class TextUtils {
	
	/**
	 * DecimalFormat keeps state and is not synchronized. These shared instances must not be used
	 * from several threads at once without locking.
	 */
	private static final DecimalFormat twoDigitsDecimalFormat = new DecimalFormat("00");
	
	public static final DecimalFormat threeDigitsDecimalFormat = new DecimalFormat("000");
	
	public static final DecimalFormat fiveDigitsDecimalFormat = new DecimalFormat("00000");

	public static final DecimalFormat sortDecimalFormat = new DecimalFormat("00000000");

	public static final DecimalFormat sortLongDecimalFormat = new DecimalFormat("000000000000000000");

	public static final DecimalFormat doubleDecimalFormat = new DecimalFormat("");

	static {
		// The decimal separator is forced to '.' whatever the default locale. A group size of 0
		// keeps group separators out of the output.
		DecimalFormatSymbols decimalFormatSymbols = doubleDecimalFormat.getDecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		doubleDecimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
		doubleDecimalFormat.setGroupingSize(0);
	}

	static Map<String, String> xmlEntities;

	static {
		// Replacements used by extractTextFromHtml; each is one or two ASCII characters.
		xmlEntities = new HashMap<String, String>();

		xmlEntities.put ("&nbsp;"   , " "  );
		xmlEntities.put ("&quot;"   , "\"" );
		xmlEntities.put ("&amp;"    , "&"  );
		xmlEntities.put ("&apos;"   , "'"  );
		xmlEntities.put ("&lt;"     , "<"  );
		xmlEntities.put ("&gt;"     , ">"  );
		xmlEntities.put ("&copy;"   , "@"  );

		xmlEntities.put ("&laquo;"  , "\"" );
		xmlEntities.put ("&acute;"  , "'"  );
		xmlEntities.put ("&raquo;"  , "\"" );
		xmlEntities.put ("&tilde;"  , "\"" );
		xmlEntities.put ("&ndash;"  , "-"  );
		xmlEntities.put ("&mdash;"  , "-"  );
		xmlEntities.put ("&lsquo;"  , "'"  );
		xmlEntities.put ("&rsquo;"  , "'"  );
		xmlEntities.put ("&sbquo;"  , ","  );
		xmlEntities.put ("&ldquo;"  , "\"" );
		xmlEntities.put ("&rdquo;"  , "\"" );
		xmlEntities.put ("&bdquo;"  , ",," );
		xmlEntities.put ("&prime;"  , "'"  );
		xmlEntities.put ("&Prime;"  , "\"" );
		xmlEntities.put ("&lsaquo;" , "<"  );
		xmlEntities.put ("&rsaquo;" , ">"  );
		xmlEntities.put ("&frasl;"  , "/"  );
		xmlEntities.put ("&minus;"  , "-"  );
	}

	public static final String FORMAT_BOLD = "bold";
	public static final String FORMAT_ITALIC = "italic";
	public static final String FORMAT_UNDERLINE = "underline";

	private static Map<String, String> formatExpressionMapping;

	static {
		// Keys take the two shapes processHtml accepts: a whole opening tag or a fragment found
		// inside a tag.
		formatExpressionMapping = new HashMap<String, String>();
		formatExpressionMapping.put("<strong>", FORMAT_BOLD);
		formatExpressionMapping.put("<em>", FORMAT_ITALIC);
		formatExpressionMapping.put("text-decoration: underline", FORMAT_UNDERLINE);
	}

	/**
	 * Получить строку переданной длины и, при необходимости, добавить заданное в качестве окончания
	 * @param source - исходная строка
	 * @param length - длина результрующей строки
	 * @param suffix - добавочная строка либо null - для обрезки до заданной длины
	 * @return Строка нужной длины согласно заданным параметрам
	 */
	public static String cutString(String source, int length, String suffix) {
		// The suffix is added after cutting, so the result can be longer than length: ("abcdef",
		// 3, "...") gives "abc...". Shorter input is returned unchanged and without the suffix.
		StringBuilder cutStr = new StringBuilder(source);
		if (cutStr.length() > length) {
			cutStr.delete(length, source.length());
			if (suffix != null) {
				cutStr.append(suffix);
			}
		}
		return cutStr.toString();
	}

	/**
	 * Перевод коллекции произвольных объектов в строку, при помощи разделителя
	 * @param objectCollection - исходная коллекция объектов
	 * @param delimeter - разделитель
	 * @return Исходная коллекция объектов, преобразованная в строку, при помощи разделителя
	 */
	public static String objectCollection2String(Collection objectCollection, String delimeter) {
		StringBuilder resultString = new StringBuilder();
		if (objectCollection != null && !objectCollection.isEmpty()) {
			for (Object object : objectCollection) {
				resultString.append(object.toString());
				resultString.append(delimeter);
			}
			// Removes the delimiter written after the last item. A null or empty collection gives
			// "", and a null element makes toString throw.
			resultString.delete(resultString.length() - delimeter.length(), resultString.length());
		}
		return resultString.toString();
	}	
	
	/**
	 * Перевод коллекции строк в строку, при помощи разделителя
	 * @param stringCollection - исходная коллекция строк
	 * @param delimeter - разделитель
	 * @return Исходная коллекция строк, преобразованная в строку, при помощи разделителя
	 */
	public static String stringCollection2String(Collection<String> stringCollection, String delimeter) {
		StringBuilder resultString = new StringBuilder();
		if (stringCollection != null && !stringCollection.isEmpty()) {
			for (String string : stringCollection) {
				// Null elements come out as the text "null".
				resultString.append(string);
				resultString.append(delimeter);
			}
			resultString.delete(resultString.length() - delimeter.length(), resultString.length());
		}
		return resultString.toString();
	}

	/**
	 * Перевод строки в коллекцию строк, при помощи разделителя
	 * @param sourceString - исходная строка, которую нужно преобразовать в коллекцию
	 * @param delimeter - разделитель
	 * @return Строка, преобразованная в коллекцию строк, при помощи разделителя
	 */
	public static List<String> string2StringCollection(String sourceString, String delimeter) {
		List<String> stringCollection = new ArrayList<String>();
		if (sourceString != null && sourceString.length() > 0) {
			// The whole delimiter string is the separator, not its separate characters. Empty
			// pieces from adjacent delimiters are not returned.
			String[] splitStrings = StringUtils.splitByWholeSeparator(sourceString, delimeter);
			for (int index = 0, length = splitStrings.length; index < length; index++) {
				stringCollection.add(splitStrings[index]);
			}
		}
		return stringCollection;
	}
	
	/**
	 * Перевод строки в набор уникальных строк, при помощи разделителя
	 * @param sourceString - исходная строка, которую нужно преобразовать в набор
	 * @param delimeter - разделитель
	 * @return Строка, преобразованная в набор уникальных строк, при помощи разделителя
	 */
	public static Set<String> string2StringSet(String sourceString, String delimeter) {
		return new HashSet<String>(string2StringCollection(sourceString, delimeter));
	}

	/**
	 * 
	 * @param sourceString - исходная строка вида Ключ1:Значение1,Ключ2:Значение2,...
	 * @return Строка, преобразованная в Map<"Ключ1", "Значение1">
	 */
	public static Map<String, String> string2StringMap(String sourceString) {
		Map<String, String> stringMap = new HashMap<String, String>();
		if (sourceString != null && sourceString.length() > 0) {
			// Items are split on commas and then at the first colon, so a value may hold colons
			// but not commas. Items without a colon are skipped and later keys overwrite earlier
			// ones. "a:1,b:" gives {a=1, b=""}.
			StringTokenizer sourceStringTokenizer = new StringTokenizer(sourceString, ",");
			while (sourceStringTokenizer.hasMoreTokens()) {
				String sourceStringItem = sourceStringTokenizer.nextToken();
				if (sourceStringItem.indexOf(":") != -1) {
					stringMap.put(sourceStringItem.substring(0, sourceStringItem.indexOf(":")),
							sourceStringItem.indexOf(":") < sourceStringItem.length() - 1 ? sourceStringItem.substring(sourceStringItem.indexOf(":") + 1) : "");
				}
			}
		}
		return stringMap;
	}
	
	public static Map<String, Boolean> string2BooleanMap(String sourceString) {
		Map<String, Boolean> booleanMap = new HashMap<String, Boolean>();
		if (sourceString != null && sourceString.length() > 0) {
			StringTokenizer sourceStringTokenizer = new StringTokenizer(sourceString, ",");
			while (sourceStringTokenizer.hasMoreTokens()) {
				String sourceStringItem = sourceStringTokenizer.nextToken();
				if (sourceStringItem.indexOf(":") != -1) {
					booleanMap.put(sourceStringItem.substring(0, sourceStringItem.indexOf(":")), 
						Boolean.valueOf(sourceStringItem.indexOf(":") < sourceStringItem.length() - 1 ? sourceStringItem.substring(sourceStringItem.indexOf(":") + 1) : "false"));
				}
			}
		}
		return booleanMap;
	}

	public static String stringMap2String(Map<String, String> sourceMap) {
		StringBuilder result = new StringBuilder();
		if (sourceMap != null && !sourceMap.isEmpty()) {
			for (String key : sourceMap.keySet()) {
				// Output follows the map's iteration order. Keys with ':' or values with ',' do
				// not read back the same through string2StringMap.
				result.append(key + ":" + sourceMap.get(key) + ",");
			}
			result.deleteCharAt(result.length() - 1);
		}
		return result.toString();
	}

	public static Map<String, String> objectMap2StringMap(Map sourceMap) {
		Map<String, String> stringMap = new HashMap<String, String>();
		if (sourceMap != null && !sourceMap.isEmpty()) {
			for (Object key : sourceMap.keySet()) {
				// A null key or value makes toString throw.
				stringMap.put(key.toString(), sourceMap.get(key).toString());
			}
		}
		return stringMap;
	}

	/**
	 * Перевод строки в набор уникальных целочисленных, при помощи разделителя
	 * @param sourceString - исходная строка, которую нужно преобразовать в набор
	 * @param delimeter - разделитель
	 * @return Строка, преобразованная в набор уникальных целочисленных, при помощи разделителя
	 */
	public static Set<Integer> string2IntegerSet(String sourceString, String delimeter) {
		Set<Integer> integerSet = new HashSet<Integer>();
		if (sourceString != null && sourceString.length() > 0) {
			String[] splitStrings = StringUtils.splitByWholeSeparator(sourceString, delimeter);
			for (int index = 0, length = splitStrings.length; index < length; index++) {
				// Items are not trimmed here, unlike in string2IntegerCollection, so " 2" throws
				// NumberFormatException.
				integerSet.add(Integer.parseInt(splitStrings[index]));
			}
		}
		return integerSet;		
	}
	
	/**
	 * Перевод строки в список целочисленных, при помощи разделителя
	 * @param sourceString - исходная строка, которую нужно преобразовать в список
	 * @param delimeter - разделитель
	 * @return Строка, преобразованная в список целочисленных, при помощи разделителя
	 */
	public static List<Integer> string2IntegerList(String sourceString, String delimeter) {
		List<Integer> integerList = new ArrayList<Integer>();
		if (sourceString != null && sourceString.length() > 0) {
			String[] splitStrings = StringUtils.splitByWholeSeparator(sourceString, delimeter);
			for (int index = 0, length = splitStrings.length; index < length; index++) {
				integerList.add(Integer.parseInt(splitStrings[index]));
			}
		}
		return integerList;			
	}

	/**
	 * Перевод строки в коллекцию целочисленных, при помощи разделителя
	 * @param sourceString - исходная строка, которую нужно преобразовать в коллекцию
	 * @param delimeter - разделитель
	 * @return Строка, преобразованная в список целочисленных, при помощи разделителя
	 */	
	public static Collection<Integer> string2IntegerCollection(String sourceString, String delimeter) {
		List<Integer> integerCollection = new ArrayList<Integer>();
		if (sourceString != null && sourceString.length() > 0) {
			String[] splitStrings = StringUtils.splitByWholeSeparator(sourceString, delimeter);
			for (int index = 0, length = splitStrings.length; index < length; index++) {
				integerCollection.add(Integer.parseInt(splitStrings[index].trim()));
			}
		}
		return integerCollection;
	}

	/**
	 * Cuts the string into pieces of at most maxSize characters, breaking at the given delimiters
	 * where possible. The first piece has only maxSize - startStringSize characters of room, and
	 * maxSize must exceed startStringSize or substring throws. Example: ("aaa bbb ccc", 5, 0, " ")
	 * gives ["aaa", "bbb", "ccc"].
	 */
	public static List<String> splitString2LimitedStringCollection(String sourceString, int maxSize, int startStringSize, String... delimeter) {
		List<String> stringCollection = new ArrayList<String>();
		Collection<String> delimeters = new ArrayList<String>(delimeter.length);
		for (int index = 0; index < delimeter.length; index++) {
			delimeters.add(delimeter[index]);
		}
		int newStringStartIndex = 0, delimeterSize  = 0;
		while ((sourceString.length() + startStringSize) > maxSize) {
			int lastIndex = maxSize - startStringSize;
			String stringItem = sourceString.substring(0, lastIndex);
			int maxLastDelimeterIndex = -1;
			delimeterSize = 0;
			if (delimeters != null && !delimeters.isEmpty()) {
				for (String delimeterItem : delimeters) {
					// A delimiter sitting exactly at the cut point wins, since the piece before it
					// fills the whole room.
					if (sourceString.indexOf(delimeterItem, lastIndex) == lastIndex) {
						maxLastDelimeterIndex = lastIndex;
						delimeterSize = delimeterItem.length();
						break;
					}
					int lastDelimeterIndex = stringItem.lastIndexOf(delimeterItem);
					if (lastDelimeterIndex > 0 && lastDelimeterIndex > maxLastDelimeterIndex) {
						maxLastDelimeterIndex = lastDelimeterIndex;
						delimeterSize = delimeterItem.length();
					}
				}
			}
			// A delimiter at position 0 is ignored, so every piece is non-empty and the loop
			// always advances. Without a usable delimiter the string is cut hard at the limit.
			newStringStartIndex = maxLastDelimeterIndex > 0 ? maxLastDelimeterIndex : lastIndex;
			stringCollection.add(sourceString.substring(0, newStringStartIndex));
			// The delimiter at the break is dropped from both pieces.
			sourceString = sourceString.substring(newStringStartIndex + delimeterSize);
			startStringSize = 0;
		}
		stringCollection.add(sourceString);
		return stringCollection;
	}

	/**
	 * Получить подстроку исходной строки в промежутках между, например, двумя запятыми. (Например, 3-я и 4-я запятая являются границами подстроки)
	 * @param src - исходная строка
	 * @param delimeter - разделитель подстрок
	 * @param firstIndex - номер разделителя, после которого начинается подстрока (0 - с начала строки)
	 * @param amount - номер разделителя (считая от начала подстроки), перед которым заканчивается подстрока
	 * @return Новая подстрока
	 */
	public static String substring(String src, String delimeter, int firstIndex, int amount) {
		// firstIndex counts delimiters from 1, and the +1 skips a single-character delimiter.
		// Example: ("a,b,c,d", ",", 1, 2) gives "b,c". With fewer than firstIndex delimiters,
		// ordinalIndexOf gives -1 and the whole string is kept. With fewer than amount delimiters
		// after that, the rest of the string is returned.
		String result = firstIndex == 0 ? src :
			src.substring(StringUtils.ordinalIndexOf(src, delimeter, firstIndex) + 1);
		int lastDelimeterIndex = StringUtils.ordinalIndexOf(result, delimeter, amount);
		if (lastDelimeterIndex != -1) {
			result = result.substring(0, lastDelimeterIndex);
		}
		return result;
	}

	public static int countMatches(String src, String searchString) {
		return StringUtils.countMatches(src, searchString);
	}

	/**
	 * Получение текстового названия по известному коду ошибки
	 * @param errorCode - код ошибки
	 * @return Текстовое название ошибки
	 */
	public static String getErrorMessage(int errorCode) {
		// Unknown codes give null.
		String errorMessage = null;
		switch (errorCode) {
			case Constants.ERROR_VALIDATION_MANDATORY: errorMessage = "Ошибка ввода";
			break;
		}
		return errorMessage;
	}
	
	public static String convertToBase64(byte[] src) {
		// Base64 output is ASCII, so building the String with the default charset keeps it intact.
		return new String(new Base64().encode(src));
	}

	public static byte[] convertFromBase64(String src) {
		return new Base64().decode(src);
	}
	
	public static String getStackTrace(Throwable exc, boolean forHtml) {
		StringBuilder stackTrace = new StringBuilder();
		getStackTrace(exc, stackTrace, forHtml);
		return stackTrace.toString();
	}
	
	private static void getStackTrace(Throwable exc, StringBuilder stackTrace, boolean forHtml) {
		stackTrace.append(exc.getClass().getName() + ": ");
		if (exc.getMessage() != null) {
			// Newlines become spaces and each single quote gets a backslash before it, so the
			// message stays on one line inside a quoted string.
			stackTrace.append(exc.getMessage().replaceAll("\n", " ").replaceAll("\'", "\\\\'"));
		}
		StackTraceElement[] stackTraceElements = exc.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++) {
			if (forHtml) {
				stackTrace.append("<br />&nbsp;&nbsp;&nbsp;&nbsp;");
			} else {
				stackTrace.append("\n    ");
			}
			String className = stackTraceElements[i].getClassName();
			String methodName = stackTraceElements[i].getMethodName(); 
			// "<init>" would read as a tag in HTML output.
			if ("<init>".equals(methodName)) {
				methodName = "[init]";
			}
			stackTrace.append("at " + className + "." + methodName + " (line: " + stackTraceElements[i].getLineNumber() + ")");
		}
		if (exc.getCause() != null) {
			if (forHtml) {
				stackTrace.append("<br />");
			} else {
				stackTrace.append("\n");
			}
			stackTrace.append("Caused by: ");
			// Causes are appended recursively, each after a "Caused by: " line.
			getStackTrace(exc.getCause(), stackTrace, forHtml);
		}
	}	

	/**
	 * Reads alternating keys and values separated by one delimiter, keeping their order: "a;1;b;2"
	 * with ";" gives {a=1, b=2}. One leading and one trailing delimiter are stripped first. If no
	 * delimiter is left, the map is empty. Items must come in pairs, because a final key with no
	 * delimiter after it makes substring throw. A later duplicate key overwrites the earlier
	 * value.
	 */
	public static Map<String, String> convertStr2Map(String source, String delimeter) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (source == null)
			return result;
		if (source.startsWith(delimeter))
			source = source.substring(delimeter.length());
		if (source.endsWith(delimeter))
			source = source.substring(0, source.length() - delimeter.length());

		int delimeterIndex  = source.indexOf(delimeter);
		if (delimeterIndex == -1)
			return result;

		String key, value;
		int beginIndex = 0;
		int index, lastIndex = delimeter.length();
		do {
			index = source.indexOf(delimeter, beginIndex);
			key = source.substring(beginIndex, index);

			beginIndex = index + lastIndex;
			if (beginIndex < source.length())
				index = source.indexOf(delimeter, beginIndex);
			else
				index = -1;
			value = (beginIndex>=source.length() ? null : (index != -1 ? source.substring(beginIndex, index) : source.substring(beginIndex)));  
			result.put(key, value);

			if (index == -1)
				break;
			
			beginIndex = index + lastIndex;
		} while (beginIndex < source.length());

		return result;
	} 
	
	// Получение диапазонов верхних тегов xml
	// Засечки ставятся для символов "<", после них смотрится идентификатор тега
	// Возвращаемые интервалы (включительно) - куски строки вне заданных верхних тегов
	public static Map<Integer, Integer> getXmlTopIntervals(String str, Collection<String> tags) {
		// Позиции начала (true) и конца (false) заданных тегов
		Map<Integer, Boolean> startEnds = new TreeMap<Integer, Boolean>(); 
		
		for (String tag: tags) {
			int j = 0;
			while (true) {
				int i = str.indexOf(tag, j);
				if (i == -1)
					break;
				j = i+tag.length();
				// A match counts only when it comes right after "<" (an opening tag, recorded at
				// the '<') or after "</" (a closing tag). A closing tag is recorded just past the
				// name, which is the '>' when the name is followed directly by it. Every other
				// occurrence of the text is skipped.
				if (i == 0 || str.charAt(i - 1) != '<' && (i <= 1 || str.charAt(i - 2) != '<' || str.charAt(i - 1) != '/')) {
					continue;
				}
				char c = str.charAt(i - 1);
				if (c == '<') {
					startEnds.put(i-1, true); // <
				} else if (c == '/') {
					startEnds.put(i + tag.length(), false); // тэг и символ >
				}
			}
		}
		// Теперь по уровню вложенности тегов определяем промежутки между верхними тегами
		Map<Integer, Integer> result = new TreeMap<Integer, Integer>();
		if (startEnds.isEmpty()) {
			// No given tag appears, so the whole string, 0 to length-1, is one interval. For an
			// empty string that is 0 to -1.
			result.put(0, str.length() - 1);
		} else {
			// Далее собираем интервалы - если за началом есть хоть символ, записываем 
			int nestedTags = 0;
			// TreeMap keys come out ascending, so the nesting counter sees the markers in document
			// order. Intervals are recorded only where the counter returns to zero, so inner tags
			// of the given names never split the result.
			List<Integer> indexes = new ArrayList<Integer>(startEnds.keySet());
			
            if (indexes.get(0) > 0) {
                result.put(0, indexes.get(0) - 1);
            }		
			
			for (int i = 0, length = indexes.size(); i < length; i++) {
				int index = indexes.get(i);
				boolean start = startEnds.get(index);
				if (start) {
					nestedTags++;
				} else {
					nestedTags--;
					if (nestedTags == 0) {
						// Нужно: 1. Последний тег -- пишем от index+1 до конца, если за ним что-то есть
						// 2. Интервал между тегами
						if (i == length-1) {
							if (index < str.length() - 1) {
								result.put(index+1, str.length() - 1);
							}
						} else {
							// Example with tags ["ol"] and "ab<ol>x</ol>cd": markers at 2 (open)
							// and 11 (close) give {0=1, 12=13}. When one top tag directly follows
							// another, the stored interval has its end one below its start.
							result.put(index+1, indexes.get(i + 1) - 1);
						}
					}
				}
			}
		}    	
		return result;
	}
	
	// Возвращает 0, если индекс входит в один из интервалов, начало следующего интервала, если индекс
	// находится между интервалами, иначе -1
	public static int checkIndexInXmlTopInterval(Map<Integer, Integer> intervals, int index) {
		// Relies on the map keys being ascending, as the TreeMap from getXmlTopIntervals gives. -1
		// is also returned for an index before the first interval or after the last one.
		int result = -1;
		List<Integer> startIndexes = new ArrayList<Integer>(intervals.keySet());
		for (int i = 0, length = startIndexes.size(); i < length; i++) {
			int start = startIndexes.get(i);
			int end = intervals.get(start);
			if (index >= start && index <= end) {
				result = 0;
				break;
			} else if (index > end) {
				int nextStart = i < length - 1 ? startIndexes.get(i+1) : -1;
				if (nextStart == -1) {
					break;
				} else if (nextStart > index) {
					result = nextStart;
					break;
				}
			}
		}
		return result;
	}


	public static List<String> splitHtml (byte[] htmlResultByte) {
		List<String> result = new ArrayList<String>();

		char ch = ' ';
		boolean readFlag = true;
		StringBuffer htmlResult = new StringBuffer();
		StringBuffer textResult = new StringBuffer();
		char[] htmlResultCharacters = new String(htmlResultByte).toCharArray();
		// The result alternates text runs and whole tags with their angle brackets, in source
		// order. Bytes are decoded with the platform default charset.
		for (int i = 0, htmlResultCharactersLength = htmlResultCharacters.length; i < htmlResultCharactersLength; i++) {
			ch = htmlResultCharacters[i];
			if (ch == '<') {
				readFlag = false;
				if (textResult.length() > 0) {
					result.add(textResult.toString());	
					textResult.delete(0, textResult.length());
				}
			}

			if (readFlag) {
				if (ch == '\t') {
					ch = ' ';
				}
				textResult.append (ch);
			} else {
				htmlResult.append(ch);
			}

			if (ch == '>') {
				readFlag = true;
				if (htmlResult.length() > 0) {
					result.add(htmlResult.toString());
					htmlResult.delete(0, htmlResult.length());
				}
			}
		}
		// Only one buffer can hold data here, since a '<' always flushes pending text.
		if (htmlResult.length() > 0) {
			result.add(htmlResult.toString());
		} else if (textResult.length() > 0) {
			result.add(textResult.toString());
		}
		return result;
	}

	/**
	 * Drops everything from '<' to '>', turns tabs into spaces and collapses runs of spaces, then
	 * replaces the entities in xmlEntities. Entities are replaced after the collapse, so
	 * "&nbsp;&nbsp;" still yields two spaces. HashMap order decides which entity is replaced
	 * first.
	 */
	public static String extractTextFromHtml (byte[] htmlResultByte) {
		char ch = ' ';
		boolean readFlag = true;
		StringBuffer textResult = new StringBuffer();
		char[] htmlResultCharacters = new String(htmlResultByte).toCharArray();
		for (int i = 0, htmlResultCharactersLength = htmlResultCharacters.length; i < htmlResultCharactersLength; i++) {
			ch = htmlResultCharacters[i];
			if (ch == '<')
				readFlag = false;

			if (readFlag) {
				if (ch == '\t') {
					ch = ' ';
				}
				// Если есть два пробела подряд или нужно подряд поставить два пробела - ставим только один
				if (!(textResult.length() > 0 && textResult.charAt(textResult.length() - 1) == ' ' && ch == ' '))
					textResult.append (ch);
			}

			if (ch == '>')
				readFlag = true;
		}
		String result = textResult.toString();
		for (String entity : xmlEntities.keySet()) {
			if (result.indexOf(entity) != -1) {
				// replaceAll reads the entity as a regex; none of the keys or replacements holds
				// characters special to it.
				result = result.replaceAll(entity, xmlEntities.get(entity));
			}
		}
		return result;
	}

	/**
	 * Splits HTML into plain-text pieces. Each list holds the text first, then the names of the
	 * formats that apply to it. A key of formatExpressions is either a whole opening tag such as
	 * "<strong>" or a fragment found inside a tag, such as an inline style. Example with
	 * {"<strong>"="bold"} and "a<strong>b</strong>c": the result is [["a"], ["b","bold"], ["c"]].
	 */
	public static Collection<Collection<String>> processHtml(String source, Map<String, String> formatExpressions)
			throws UCatalogException {
		/*
			Разбивает html на куски текста с их форматами.
			formatExpressions перекодирует теги в формат (например, жирный, курсив, подчеркнутый),
			textFormatPeriods содержит интервалы текста, размеченные этими форматами
		*/
		List<Collection<String>> result = new ArrayList<Collection<String>>();

		int currentIndex = 0;
		Set<String> searchStrings = new HashSet<String>(formatExpressions.keySet());
		Map<Integer,TextFormatPeriod> textFormatPeriods = new TreeMap<Integer,TextFormatPeriod>();
		Map<String,List<Integer>> openTags = new HashMap<String,List<Integer>>();
		while (true) {
			// Keyed by position, so the earliest match is handled first. If two search strings
			// start at the same position, only one of them is kept.
			Map<Integer,String> sortedSearches = new TreeMap<Integer,String>();
			for (String searchString : searchStrings) {
				int searchStringIndex = source.indexOf(searchString, currentIndex);
				if (searchStringIndex != -1) {
					sortedSearches.put(searchStringIndex, searchString);
				}
			}
			if (sortedSearches.isEmpty()) {
				// Нечего больше искать, собираем результат по найденным форматированиям
				if (!textFormatPeriods.isEmpty()) {
					// Проверяем, что все теги закрыты
					List<Integer> nonClosedTags = new ArrayList<Integer>();
					for (TextFormatPeriod textFormatPeriod : textFormatPeriods.values()) {
						// positionEnd keeps its initial 0 until the matching closing tag is seen.
						// A closed period always ends after its start, so 0 marks an unclosed tag.
						if (textFormatPeriod.positionEnd == 0)
							nonClosedTags.add(textFormatPeriod.positionStart);
					}
					if (!nonClosedTags.isEmpty()) {
						throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR,
								"processHtml >> Non closed tags are found: " + nonClosedTags);
					}
					TextFormatPeriod openedTextFormatPeriod = null;
					Set<Integer> textFormatPeriodPositionStarts = new TreeSet<Integer>(textFormatPeriods.keySet());
					// Нужно проверить, что интервалы не вложенные
					for (int positionStartIndex = 0; positionStartIndex < textFormatPeriodPositionStarts.size(); positionStartIndex++) {
						// The array is rebuilt on each pass because split halves are added to the
						// set during the loop, and they must be visited too.
						int positionStart = (Integer) textFormatPeriodPositionStarts.toArray()[positionStartIndex];
						TextFormatPeriod currentTextFormatPeriod = textFormatPeriods.get(positionStart);
						// Periods are walked by start, so an overlap with the previous one means
						// nesting. The outer period is cut before the inner start and the inner
						// one inherits the outer formats. A copy of the outer period resumes right
						// after the inner end.
						if (openedTextFormatPeriod != null && openedTextFormatPeriod.positionEnd > currentTextFormatPeriod.positionStart) {
							// Если интервалы вложены, внешний интервал разбивается на части до и после вложенного,
							// а вложенный получает и форматы внешнего

							// Создаем вторую половину тега
							TextFormatPeriod nextTextFormatPeriod = openedTextFormatPeriod.copy();
							currentTextFormatPeriod.formats.addAll(openedTextFormatPeriod.formats);
							nextTextFormatPeriod.positionStart = currentTextFormatPeriod.positionEnd + 1;
							openedTextFormatPeriod.positionEnd = positionStart - 1;
							textFormatPeriods.put(nextTextFormatPeriod.positionStart, nextTextFormatPeriod);
							textFormatPeriodPositionStarts.add(nextTextFormatPeriod.positionStart);
						}
						openedTextFormatPeriod = currentTextFormatPeriod;
					}
					int firstPositionStart = (Integer) textFormatPeriodPositionStarts.toArray()[0];
					// The period with the greatest start gives the end used for trailing plain
					// text.
					int lastPositionEnd = textFormatPeriods.values().toArray(new TextFormatPeriod[0])[textFormatPeriodPositionStarts.size() - 1].positionEnd;
					// Если перед тегом есть нетегированный текст, добавляем его
					if (firstPositionStart > 0) {
						TextFormatPeriod firstTextFormatPeriod = new TextFormatPeriod();
						firstTextFormatPeriod.positionStart = 0;
						firstTextFormatPeriod.positionEnd = firstPositionStart - 1;
						textFormatPeriods.put(0, firstTextFormatPeriod);
					}
					// Если после тега есть нетегированный текст, добавляем его
					if (lastPositionEnd < source.length() - 1) {
						TextFormatPeriod lastTextFormatPeriod = new TextFormatPeriod();
						lastTextFormatPeriod.positionStart = lastPositionEnd + 1;
						lastTextFormatPeriod.positionEnd = source.length() - 1;
						textFormatPeriods.put(lastPositionEnd + 1, lastTextFormatPeriod);
					}
					
					TextFormatPeriod previousTextFormatPeriod = null;
					for (TextFormatPeriod textFormatPeriod : textFormatPeriods.values()) {
						// Text between two periods carries no format and gets its own single-item
						// entry. Entries whose text reduces to "" are skipped.
						if (previousTextFormatPeriod != null && previousTextFormatPeriod.positionEnd + 1 < textFormatPeriod.positionStart) {
							String sourceSubstring = extractTextFromHtml(source.substring(previousTextFormatPeriod.positionEnd + 1, textFormatPeriod.positionStart).getBytes());
							if (!"".equals(sourceSubstring)) {
								List<String> resultItem = new ArrayList<String>(1);
								resultItem.add(sourceSubstring);
								result.add(resultItem);
							}
						}

						String sourceSubstring = extractTextFromHtml(source.substring(textFormatPeriod.positionStart, textFormatPeriod.positionEnd + 1).getBytes());
						if (!"".equals(sourceSubstring)) {
							List<String> resultItem = new ArrayList<String>();
							resultItem.add(sourceSubstring);
							if (textFormatPeriod.isFormats()) {
								resultItem.addAll(textFormatPeriod.formats);
							}
							result.add(resultItem);
						}
						previousTextFormatPeriod = textFormatPeriod;
					}
				} else {
					// No format key matched anywhere, so the whole source becomes one unformatted
					// entry.
					List<String> resultItem = new ArrayList<String>(1);
					resultItem.add(extractTextFromHtml(source.getBytes()));
					result.add(resultItem);
				}
				break;
			}

			int searchStringIndex = (Integer) sortedSearches.keySet().toArray()[0];
			String searchString = sortedSearches.get(searchStringIndex);
			// Advance by one character only, so a fragment key lying inside the tag just found can
			// still match on a later pass.
			currentIndex = searchStringIndex + 1;

			if (searchString.startsWith("</")) {
				// Обработка закрывающего тега
				String tagName = searchString.substring(2, searchString.length() - 1);
				List<Integer> openTagIndexes = openTags.get(tagName);
				// Open tags of one name form a stack, so a closing tag pairs with the most recent
				// opening of that name.
				int lastTagIndex = openTagIndexes.get(openTagIndexes.size() - 1);
				if (textFormatPeriods.containsKey(lastTagIndex)) {
					// У тега есть форматирование, поэтому его нужно закрыть
					textFormatPeriods.get(lastTagIndex).positionEnd = searchStringIndex + searchString.length() - 1;
				}

				openTagIndexes.remove(openTagIndexes.size() - 1);
				if (openTagIndexes.isEmpty()) {
					// Последний открытый тег с таким именем был закрыт, удаляем его из searchStrings
					if (!formatExpressions.containsKey("<" + tagName + ">")) {
						searchStrings.remove("<" + tagName + ">");
						searchStrings.remove("<" + tagName + " ");
					}
					searchStrings.remove("</" + tagName + ">");
				}
			} else {
				// Обработка открывающего тега
				int tagIndex = searchStringIndex;
				String tagName;
				if (searchString.startsWith("<") && (searchString.endsWith(">") || searchString.endsWith(" "))) {
					tagName = searchString.substring(1, searchString.length() - 1);
				} else {
					// Only a fragment match reaches here. The tag name runs from the nearest '<'
					// before it up to the first space, so the tag must have a space after its
					// name.
					while (--tagIndex >= 0) {
						if (source.charAt(tagIndex) == '<')
							break;
					}
					tagName = source.substring(tagIndex + 1, source.indexOf(" ", tagIndex));
					// Plain openings of the same tag name are tracked too, so nested tags of that
					// name keep the open/close pairing right.
					searchStrings.add("<" + tagName + ">");
					searchStrings.add("<" + tagName + " ");
				}
				if (formatExpressions.containsKey(searchString)) {
					// У тега есть форматирование
					if (textFormatPeriods.containsKey(tagIndex)) {
						// Тег с таким же началом уже зарегистрирован
						textFormatPeriods.get(tagIndex).addFormat(formatExpressions.get(searchString));
					} else {
						TextFormatPeriod textFormatPeriod = new TextFormatPeriod();
						textFormatPeriod.tagName = tagName;
						textFormatPeriod.searchString = searchString;
						textFormatPeriod.positionStart = tagIndex;
						textFormatPeriod.addFormat(formatExpressions.get(searchString));
						textFormatPeriods.put(tagIndex, textFormatPeriod);
					}
				}

				List<Integer> openTagIndexes;
				if (openTags.containsKey(tagName)) {
					openTagIndexes = openTags.get(tagName);
				} else {
					openTagIndexes = new ArrayList<Integer>();
					openTags.put(tagName, openTagIndexes);
				}
				openTagIndexes.add(tagIndex);
				searchStrings.add("</" + tagName + ">");
			}
		}

		return result;
	}

	private static final String STRIPPED_CHARS = " \t\u00A0\u1680\u180E\u2000\u200A\u202F\u205F\u3000";
	public static String trim(String src) {
		// Besides what String.trim removes, this also strips the no-break and other Unicode space
		// characters listed above, which trim keeps. Null passes through.
		if (src == null)
			return src;
		else
			return StringUtils.strip(src.trim(), STRIPPED_CHARS);
	}

	private static final int MIN_STRING_LENGTH = 10;

	/**
	 *  Разбивка строки по словам при помощи тега <br />, если строка длиннее заданной длины
	 * 
	 * @param caption - исходная строка
	 * @param stringLength - максимальная длина строки
	 * @return - разбитая исходная строка
	 */
	public static String splitWithHtmlBr(String caption, int stringLength) {
		// Strings no longer than stringLength are returned as they are, and runs of spaces
		// collapse to one. A line is never broken while it holds at most MIN_STRING_LENGTH counted
		// characters, so it may exceed stringLength when it starts with long words.
		if (caption.length() > stringLength) {
			String[] captionItems = StringUtils.split(caption, " ");
			StringBuilder newCaption = new StringBuilder();
			int stringSize = 0;
			for (String captionItem : captionItems) {
				if (!StringUtils.isBlank(captionItem)) {
					int nextCaptionItemLength = captionItem.length();
					// This counter leaves out the spaces between the first words of a line.
					if (stringSize <= MIN_STRING_LENGTH) {
						//Пока на строке не больше MIN_STRING_LENGTH символов, строка не разбивается
						newCaption.append((stringSize != 0 ? " " : "") + captionItem);
						stringSize += nextCaptionItemLength;
					} else if (stringSize + nextCaptionItemLength > stringLength) {
						//Если слово не влезает в остаток строки, переносим его на новую строку
						newCaption.append("<br />" + captionItem);
						stringSize = nextCaptionItemLength;
					} else {
						//иначе просто добавляем слово, не нарушая разбивку
						newCaption.append(" " + captionItem);
						stringSize += nextCaptionItemLength + 1;
					}
				}
			}

			caption = newCaption.toString();
		}

		return caption;
	}

	public static String validateStringCode(String regexp, String value, String errorMessage) {
		if (StringUtils.isBlank(value))
			return errorMessage;

		value = value.trim();

		// The pattern must match the whole trimmed value, and a blank value always fails. Returns
		// null on success and errorMessage otherwise.
		Pattern pattern = Pattern.compile(regexp);
		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {
			return null;
		}

		return errorMessage;
	}

	private static final Pattern innPattern = Pattern.compile("\\d{10}|\\d{12}");
	private static final int checkInnArr[] = {3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8};

	public static String validateInn(String inn) {
		// validateStringCode trims, so surrounding spaces pass here; isValidInn trims again before
		// checking.
		String error = validateStringCode("[0-9]{10}|[0-9]{12}", inn, "Некорректное значение ИНН (должно быть 10 или 12 цифр)");
		if (StringUtils.isNotBlank(error))
			return error;
		if (!isValidInn(inn))
			return "Некорректное значение ИНН";
		else
			return null;
	}

	/**
	 * Each check digit is the sum of digit times weight, mod 11, mod 10. A 10-digit value uses
	 * weights from index 2 on its first nine digits and checks the tenth. For "1234567894" the sum
	 * is 279 and 279 % 11 = 4, so the last digit must be 4. A 12-digit value checks digit 11 with
	 * weights from index 1, then digit 12 with all eleven weights.
	 */
	private static boolean isValidInn(String inn) {
		inn = inn.trim();
		if (!innPattern.matcher(inn).matches()) {
			return false;
		}
		int length = inn.length();
		if (length == 12) {
			return innStep(inn, 2, 1) && innStep(inn, 1, 0);
		} else {
			return innStep(inn, 1, 2);
		}
	}

	/**
	 * offset is how far from the end the checked digit sits. arrOffset shifts the weight table so
	 * its last weight lines up with the digit just before it.
	 */
	private static boolean innStep(String inn, int offset, int arrOffset) {
		int sum = 0;
		int length = inn.length();
		for (int i = 0; i < length - offset; i++) {
			sum += (inn.charAt(i) - '0') * checkInnArr[i + arrOffset];
		}
		return sum % 11 % 10 == inn.charAt(length - offset) - '0';
	}

	public static String validateOgrn(String ogrn) {
		String error = validateStringCode("[0-9]{13}", ogrn, "Некорректное значение ОГРН (должно быть 13 цифр)");
		if (error != null && error.trim().length() > 0) {
			return error;
		} else {
			ogrn = ogrn.trim();
			try {
				int len = ogrn.length();
				// если ОГРН не 13 или 15 символов - это ошибка при вводе ОГРН
				if (len == 13 || len == 15) {
					// выбираем крайнее правое число ОГРН для сравнения
					// с рассчитанной контрольной цифрой
					String part1 = ogrn.substring(len-1, len);
					// Перевод строки в число long для проведения арифметических операций
					// Проводим арифметические операции в соответствии со стандартом по алгоритму
					// 1. Сначала из ОГРН отсекается крайнее справа число, этот последний символ является контрольной цифрой (КЦ).
					// 2. Оставшаяся часть ОГРН делится на 11 (для 15 символов - на 13), последняя цифра остатка от деления должна совпасть с КЦ.
					String part2 = String.valueOf(Long.parseLong(ogrn.substring(0, ogrn.length() - 1)) % (len - 2)); // -2 - это 11 и 13
					part2 = part2.substring(part2.length()-1);
					// Проверка на ошибку в реквизитах при вводе ОГРН
					if (!StringUtils.equals(part1, part2)) {
						return "Некорректное значение ОГРН";
					}
				} else {
					return "Некорректное значение ОГРН";
				}
			} catch (Exception e) {
				return "Некорректное значение ОГРН";
			}
		}

		return null;
	}

	public static void main(String args[]) {
	}
		
	public static Gson getGson() {
		// A new instance is built on each call. Dates are written to the minute, so seconds are
		// lost on a round trip.
		GsonBuilder builder = new GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm");
		return builder.create();
	}

	/**
	 * Manual check that prints the intervals of the sample lying outside table, ol and tbody, and
	 * the text of each.
	 */
	private static void testXmlIntervals() {
		String str = "<p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\">&nbsp;</span></span></p>"
		+"<table class=\"MsoTableGrid\" style=\"border-collapse: collapse; mso-border-alt: solid windowtext .5pt; mso-yfti-tbllook: 480; mso-padding-alt: 0cm 5.4pt 0cm 5.4pt; mso-border-insideh: .5pt solid windowtext; mso-border-insidev: .5pt solid windowtext;\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\"><tbody><tr style=\"mso-yfti-irow: 0; mso-yfti-firstrow: yes; mso-yfti-lastrow: yes;\"><td style=\"padding-bottom: 0cm; background-color: transparent; padding-left: 5.4pt; width: 478.5pt; padding-right: 5.4pt; padding-top: 0cm; mso-border-alt: solid windowtext .5pt; border: windowtext 1pt solid;\" width=\"638\" valign=\"top\"><p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-size: x-small;\">&nbsp;</span></span></p>"
		+"<p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-size: x-small;\">&nbsp;</span></span></p>"
		+"<p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-size: x-small;\">111</span></span></p>"
		+"<p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-size: x-small;\">&nbsp;</span></span></p>"
		+"<p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-size: x-small;\">&nbsp;</span></span></p></td></tr></tbody></table>"
		+"<p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\">&nbsp;</span></span></p>"
		+"<ol><li><div class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\">"
		+"<span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\">222</span></span></div></li>"
		+"<li><div class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\">"
		+"<span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\">333</span></span></div></li>"
		+"<li><div class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"></span>"
		+"<span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\">444</span></span></div></li></ol>";
		str += "<p class=\"MsoNormal\" style=\"margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\">555</span></span></p>"
		+"<p class=\"MsoNormal\" style=\"text-align: center; margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\"><em>777</em></span></span></p>"
		+"<p class=\"MsoNormal\" style=\"text-align: center; margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\"><em>&nbsp;</em></span></span></p>"
		+"<p class=\"MsoNormal\" style=\"text-align: center; margin: 0cm 0cm 0pt;\"><span lang=\"DE-CH\"><span style=\"font-family: Verdana; font-size: x-small;\"><em>888</em></span></span></p>";
		Map<Integer, Integer> result = TextUtils.getXmlTopIntervals(str, TextUtils.string2StringCollection("table,ol,tbody", ","));
		System.out.println(result);
		for (int start : result.keySet()) {
			System.out.println(str.substring(start, result.get(start) + 1));
		}
	}
}
