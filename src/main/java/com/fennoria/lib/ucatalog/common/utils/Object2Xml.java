/*
 * Turns an arbitrary object graph into SAX events, so that it can serve as the XMLReader behind a
 * SAXSource and be written out as XML text by a Transformer, as main shows. parse wraps the root
 * in an object element and hands it to processObject, which dispatches on the runtime type. Boxed
 * numbers, booleans and strings become text elements, and dates become attribute-only elements.
 * Arrays, collections and maps become indexed item lists, catalogue values and value types get
 * dedicated elements, and any other object is walked through its public getters. A nested plain
 * object re-enters parse with the object field temporarily swapped, and the documentStarted flag
 * keeps every level inside one document. Along the way, file values are collected into the
 * optional filesData map, and value types with a caption sign are recorded in two key sets that
 * callers read after parsing.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlAdditionalParametersAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlNameAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.server.ejb.IValueManager;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueClass;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDouble;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInterval;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueRichText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeCompositionValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDate;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDouble;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeTime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One instance serializes one root object. The caption key sets and the filesData entries it fills
 * remain after parse returns, and nothing here clears them, so a new instance is needed to get
 * empty sets.
 */
public class Object2Xml extends DummyXMLReader
{
	private static Logger logger = Logger.getLogger(Object2Xml.class);
	
	/**
	 * Used as the namespace URI of every element and attribute, so the output carries no
	 * namespace.
	 */
	private String nameSpace = "";
	/**
	 * Empty attribute list handed to the handler for any element started without attributes;
	 * nothing here ever adds to it.
	 */
	private Attributes atts = new AttributesImpl();
	
	/**
	 * The bean whose getters processObjectMembers reads. processObject swaps it for a nested bean
	 * around a recursive parse and restores it afterwards, so the members walked are always those
	 * of the innermost bean.
	 */
	private Object object;
	/**
	 * Optional output map. When set, every file value met is stored here under its value id, and
	 * list items that carry a file id are resolved. The XML holds only a file's length, never its
	 * bytes, so callers read the content from this map.
	 */
	private Map<String, UcValueFile> filesData;
	/**
	 * Used only by processListItem. It must be set whenever filesData is set and a list item
	 * carries a file id; otherwise the lookup has no manager to call.
	 */
	private IValueManager valueManager;
	
	/**
	 * Names of value types with caption sign 2. The set is created lazily, so its getter returns
	 * null until such a type has been written.
	 */
	private Set<String> valueTypeCaptionKeysStr;
	/**
	 * Ids of value types with caption sign 1, held as strings because that is what
	 * addValueTypeCaptionKeyInt receives.
	 */
	private Set<String> valueTypeCaptionKeysInt;

	/**
	 * True from the outermost parse's startDocument until its endDocument.
	 */
	private boolean documentStarted = false;
	
	/**
	 * The object must be non-null before parse runs, because parse starts with object.getClass().
	 */
	public Object2Xml(Object object)
	{
		this.object = object;
	}
	
	public void setFilesData(Map<String, UcValueFile> filesData)
	{
		this.filesData = filesData;
	}
	
	public void setValueManager(IValueManager valueManager)
	{
		this.valueManager = valueManager;
	}
	
	public Set<String> getValueTypeCaptionKeysStr()
	{
		return valueTypeCaptionKeysStr;
	}
	
	public Set<String> getValueTypeCaptionKeysInt()
	{
		return valueTypeCaptionKeysInt;
	}
	
	/**
	 * Both add methods create their set on first use, so a set exists only once a matching caption
	 * sign has been seen.
	 */
	private void addValueTypeCaptionKeyStr(String key)
	{
		if (valueTypeCaptionKeysStr == null)
		{
			valueTypeCaptionKeysStr = new HashSet<String>();
		}
		valueTypeCaptionKeysStr.add(key);
	}
	
	private void addValueTypeCaptionKeyInt(String key)
	{
		if (valueTypeCaptionKeysInt == null)
		{
			valueTypeCaptionKeysInt = new HashSet<String>();
		}
		valueTypeCaptionKeysInt.add(key);
	}
	
	/**
	 * Called only by processObject, around the nested parse of a child bean.
	 */
	private void setObject(Object object)
	{
		this.object = object;
	}
	
	public void parse() throws SAXException
	{
		// documentStarted is cleared when the outermost call ends, so only the outermost call of
		// each parse emits startDocument and endDocument. Nested calls from processObject add to
		// that same document.
		boolean firstRecursiveInvocation = false;
		if (!documentStarted)
		{
			handler.startDocument();
			documentStarted = true;
			firstRecursiveInvocation = true;
		}

		
		// UcValue and UcValueType roots get no object wrapper, because processObject already gives
		// them their own ucValue or ucValueType element. A composition link that reaches here
		// through processObject's bean branch is likewise written as bare getter elements inside
		// the enclosing ucValueType.
		boolean noObjectTag = UcValue.class.isAssignableFrom(object.getClass()) ||
							  UcValueType.class.isAssignableFrom(object.getClass()) ||
							  UcValueTypeCompositionValueType.class.isAssignableFrom(object.getClass());
		if (!noObjectTag)
		{
			startElement("object");
		}

		processObject(object);

		if (!noObjectTag)
		{
			endElement("object");
		}

		// Only the call that opened the document closes it and resets the flag, so the same
		// instance can parse again afterwards.
		if (firstRecursiveInvocation)
		{
			handler.endDocument();
			documentStarted = false;
		}
	}
	
	
	/**
	 * The order of the checks matters. Number subclasses such as BigDecimal are caught by the
	 * first branch and written as toString text rather than walked through their getters, and
	 * String and Date are handled before the bean fallback. A null returns with no output, leaving
	 * the caller's element empty.
	 */
	private void processObject(Object obj) throws SAXException
	{
		if (obj == null)
		{
			return;
		}
		
		Class clazz = obj.getClass();
		
		if (isPrimitiveObject(clazz))
		{
			processPrimitiveObject(obj);
		}
		else if (String.class.isAssignableFrom(clazz))
		{
			processPrimitiveObject(obj);
		}
		else if (Date.class.isAssignableFrom(clazz))
		{
			processDate(obj);
		}
		else if (clazz.isArray())
		{
			processArray(obj);
		}
		else if (Collection.class.isAssignableFrom(clazz))
		{
			processCollection(obj);
		}
		else if (Map.class.isAssignableFrom(clazz))
		{
			processMap(obj);
		}
		else if (UcValue.class.isAssignableFrom(clazz))
		{
			processUcValue(obj);
		}
		else if (UcValueType.class.isAssignableFrom(clazz))
		{
			processUcValueType(obj);
		}
		else
		{
			Object originalObject = object;
			// A bean other than the current one is made current and parsed again, so it gets its
			// own object element without a second startDocument. The current bean itself reaches
			// this point from parse and is walked member by member.
			if (object != obj)
			{
				setObject(obj);
				parse();
				setObject(originalObject);
			}
			else
			{
				processObjectMembers();
			}
		}		
	}
	
	
	/**
	 * Collects the bean's getters into a name-to-method map, then writes either the data-container
	 * layout or the plain layout, with each getter's result fed back through processObject.
	 */
	private void processObjectMembers() throws SAXException
	{
		try
		{
			Map<String, Method> methodsMap = new LinkedHashMap<String, Method>();
  			// getMethods includes inherited public methods, and Java returns them in no particular
  			// order, so the element order follows the reflection order, not the source.
  			Method[] methods = object.getClass().getMethods();
  			int methodAmount = methods.length;
  			for (int methodIndex = 0; methodIndex < methodAmount; methodIndex++)
  			{
  				// Drops methods declared by Object, which among other things keeps getClass out of
  				// the output.
  				if (!methods[methodIndex].getDeclaringClass().equals(Object.class))
  				{
  					String methodName = methods[methodIndex].getName();
  					// Length of at least 4 rejects a bare "get". Only parameterless getters
  					// qualify.
  					if (methodName.startsWith("get") && methodName.length() >= 4 && methods[methodIndex].getParameterTypes().length == 0)
  					{
   						Class returnClass = methods[methodIndex].getReturnType();
   						// A void method's return class is named "void", so this excludes methods
   						// that only start with "get" but return nothing.
   						if (!"void".equals(returnClass.getName()))
   						{
   							UcXmlTransientAnnotation xmlTransientAnnotation = methods[methodIndex].getAnnotation(UcXmlTransientAnnotation.class);
   							if (xmlTransientAnnotation == null)
   							{
   								String memberName;
   								UcXmlNameAnnotation xmlNameAnnotation = methods[methodIndex].getAnnotation(UcXmlNameAnnotation.class);
   								// A missing or empty annotation name falls back to the derived
   								// name: getUnitPrice becomes unitPrice, and getX becomes x.
   								if (xmlNameAnnotation == null || xmlNameAnnotation.xmlName() == null || xmlNameAnnotation.xmlName().length() <= 0)
   								{
   									memberName = methodName.substring(3);
   									memberName = memberName.substring(0, 1).toLowerCase() + (memberName.length() > 1 ? memberName.substring(1) : "");
   								}
   								else
   								{
   									memberName = xmlNameAnnotation.xmlName();
   								}
   								// If two getters map to the same name, the later method replaces
   								// the earlier one but keeps the first one's position in the map.
   								methodsMap.put(memberName, methods[methodIndex]);
   							}
   						}
  					}
  				}
  			}
			
  			// The data-container layout applies only when the class carries the annotation and the
  			// instance reports a non-null container type; otherwise control falls through to the
  			// plain loop below.
  			if (object instanceof IObject)
			{
				UcDataContainerTypeAnnotation dataContainerTypeAnnotation = object.getClass().getAnnotation(UcDataContainerTypeAnnotation.class);
				if (dataContainerTypeAnnotation != null && ((IObject)object).getDataContainerType() != null)
				{
					String memberNames = null;
					String allFieldNames = null;
					String[] dataContainerTypeDefinitions = dataContainerTypeAnnotation.dataContainerTypeDefinitions();
					int dataContainerTypeDefinitionsLength = dataContainerTypeDefinitions.length;
					// Example: with definitions {"all=id,name", "short=id"} and container type
					// "short", pass 0 sets allFieldNames to "id,name", and pass 1 sets memberNames
					// to "id" and breaks because both are now known. For both lists, the text
					// after the first '=' is taken.
					for (int i = 0; i < dataContainerTypeDefinitionsLength; i++)
					{
						String dataContainerType = ((IObject)object).getDataContainerType();
						if (dataContainerTypeDefinitions[i].startsWith("all"))
						{
							allFieldNames = dataContainerTypeDefinitions[i].substring(dataContainerTypeDefinitions[i].indexOf('=') + 1);
							if (memberNames != null)
							{
								break;
							}
						}
						// The char concatenation builds a prefix such as "short=", so a type named
						// "s" does not match a definition for "short".
						if (dataContainerTypeDefinitions[i].startsWith(dataContainerType + '='))
						{
							memberNames = dataContainerTypeDefinitions[i].substring(dataContainerTypeDefinitions[i].indexOf('=') + 1);
							if (allFieldNames != null)
							{
								break;
							}
						}
					}				
					
					// Continuing the example, with getters id, name and price: price becomes a
					// plain price element, id becomes field visible="true" name="id", and name,
					// listed only under all, is not written at all.
					Set<String> memberNamesSet = new LinkedHashSet<String>();
					memberNamesSet.addAll(TextUtils.string2StringCollection(memberNames, ","));
					Set<String> allFieldNamesSet = new LinkedHashSet<String>();
					allFieldNamesSet.addAll(TextUtils.string2StringCollection(allFieldNames, ","));

					// Getters named in neither list are written as elements named after the
					// member, with their parameter elements ahead of the value.
					for (String memberName : methodsMap.keySet())
					{
						if (!memberNamesSet.contains(memberName) && !allFieldNamesSet.contains(memberName))
						{
							Method method = methodsMap.get(memberName);
							startElement(memberName);
							processAdditionalParameters(method);
							Object returnObject = method.invoke(object);
							if (returnObject != null)
							{
								processObject(returnObject);
							}
							endElement(memberName);
						}					
					}

					// One attribute object is reused: visible stays at index 0, and name is added
					// on the first pass and overwritten at index 1 afterwards. This works because
					// SAX attributes are only valid during the startElement call.
					AttributesImpl attributes = new AttributesImpl();
					attributes.addAttribute(nameSpace, "visible", "visible", null, "true");
					for (String memberName : memberNamesSet)
					{
						if (attributes.getLength() == 1)
						{
							attributes.addAttribute(nameSpace, "name", "name", null, memberName);
						}
						else
						{
							attributes.setAttribute(1, nameSpace, "name", "name", null, memberName);
						}
						// A listed name with no matching getter gives a null method here. The
						// invoke then fails, and the catch below rethrows the failure as a
						// SAXException.
						Method method = methodsMap.get(memberName);
						startElement("field", attributes);
						processAdditionalParameters(method);
						Object returnObject = method.invoke(object);
						if (returnObject != null)
						{
							processObject(returnObject);
						}
						endElement("field");
					}
					// Returning here keeps the plain layout from writing the members a second
					// time.
					return;
				}
			}
			{
				// The plain layout writes every collected getter as an element named after the
				// member, without parameter elements.
				for (String memberName : methodsMap.keySet())
				{
					Method method = methodsMap.get(memberName);
					startElement(memberName);
					Object returnObject = method.invoke(object);
					if (returnObject != null)
					{
						processObject(returnObject);
					}
					endElement(memberName);
				}
			}
		}
		catch (Exception exc)
		{
			// Each enclosing bean level catches and wraps again, so a deep failure is logged once
			// per level and arrives as nested SAXExceptions. The cause is logged separately
			// because invoke wraps a getter's own exception.
			logger.error("error", exc);
			if (exc.getCause() != null)
			{
				logger.error("error", exc.getCause());
			}
			throw new SAXException(exc);	
		}
	}
	
	
	/**
	 * Each annotation string is split at its first '=': "unit=kg" gives name unit and value kg,
	 * and "a=b=c" gives name a and value b=c. A string without '=' makes substring throw, and
	 * processObjectMembers turns that into a SAXException.
	 */
	private void processAdditionalParameters(Method method) throws SAXException
	{
		UcXmlAdditionalParametersAnnotation additionalParametersAnnotation = method.getAnnotation(UcXmlAdditionalParametersAnnotation.class);
		if (additionalParametersAnnotation != null)
		{			
			String[] additionalParameters = additionalParametersAnnotation.additionalParameters();
			for (int i = 0; i < additionalParameters.length; i++)
			{
				AttributesImpl parameterAttributes = new AttributesImpl();
				String parameterName = additionalParameters[i].substring(0, additionalParameters[i].indexOf('='));
				String parameterValue = additionalParameters[i].substring(additionalParameters[i].indexOf('=') + 1);
				parameterAttributes.addAttribute(nameSpace, "name", "name", null, parameterName);
				parameterAttributes.addAttribute(nameSpace, "value", "value", null, parameterValue);
				
				startElement("parameter", parameterAttributes);
				endElement("parameter");
			}
		}
	}
	
	
	
	/**
	 * The tag is the lowercased simple class name: java.lang.Integer gives integer, and
	 * java.math.BigDecimal gives bigdecimal. The text is the value's toString.
	 */
	private void processPrimitiveObject(Object obj) throws SAXException
	{
		String valueTagName = obj.getClass().getName();
		if (valueTagName.indexOf('.') != -1)
		{
			valueTagName = valueTagName.substring(valueTagName.lastIndexOf('.') + 1);
		}
		valueTagName = valueTagName.toLowerCase();

		startElement(valueTagName);
		characters(obj.toString());
		endElement(valueTagName);
	}

	
	
	private void processDate(Object obj) throws SAXException
	{
		Date date = (Date)obj;
		
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		
		// Only times after the epoch are decomposed. The epoch itself and anything earlier come
		// out with every field 0. The calendar uses the default time zone.
		if (date != null && date.getTime() > 0)
		{
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
		
			year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so January, 0, is written as 1.
			month = calendar.get(Calendar.MONTH) + 1;				
			day = calendar.get(Calendar.DATE);
		
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
		}
		
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(nameSpace, "year", "year", "", String.valueOf(year));
		attributes.addAttribute(nameSpace, "month", "month", "", String.valueOf(month));
		attributes.addAttribute(nameSpace, "day", "day", "", String.valueOf(day));
		
		attributes.addAttribute(nameSpace, "hour", "hour", "", String.valueOf(hour));
		attributes.addAttribute(nameSpace, "minute", "minute", "", String.valueOf(minute));
		attributes.addAttribute(nameSpace, "second", "second", "", String.valueOf(second));

		// An empty element: the whole value lives in its six attributes.
		startElement("date", attributes);
		endElement("date");
	}
	
	
	
	/**
	 * Writes a size attribute, then one item per element with a running index. A null element
	 * still takes an index and yields an empty item.
	 */
	private void processCollection(Object obj) throws SAXException
	{
		Collection objectCollection = (Collection)obj;
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(nameSpace, "size", "size", "", String.valueOf(objectCollection.size()));
		startElement("collection", attributes);

		int index = 0;
		for (Object itemObject : objectCollection)
		{
			AttributesImpl itemAttributes = new AttributesImpl();
			itemAttributes.addAttribute(nameSpace, "index", "index", "", String.valueOf(index++));
			startElement("item", itemAttributes);
			if (itemObject != null)
			{
				processObject(itemObject);
			}
			endElement("item");
		}
		
		endElement("collection");
	}

	
	private void processMap(Object obj) throws SAXException
	{
		Map objectMap = (Map)obj;
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(nameSpace, "size", "size", "", String.valueOf(objectMap.size()));
		startElement("map", attributes);

		int index = 0;
		// Items follow the map's own iteration order. Each key is written through toString,
		// alongside a running index.
		for (Object key : objectMap.keySet())
		{
			AttributesImpl itemAttributes = new AttributesImpl();
			itemAttributes.addAttribute(nameSpace, "key", "key", "", key.toString());
			itemAttributes.addAttribute(nameSpace, "index", "index", "", String.valueOf(index++));
			startElement("item", itemAttributes);
			Object itemObject = objectMap.get(key);
			if (itemObject != null)
			{
				processObject(itemObject);
			}
			endElement("item");
		}
		
		endElement("map");
	}


	/**
	 * Reflection also reads primitive arrays, and Array.get boxes each element: int[]{7} becomes
	 * array size="1" holding item index="0" with integer 7 inside.
	 */
	private void processArray(Object obj) throws SAXException
	{
		int arrayLength = Array.getLength(obj);
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(nameSpace, "size", "size", "", String.valueOf(arrayLength));
		startElement("array", attributes);

		for (int index = 0; index < arrayLength; index++)
		{
			AttributesImpl itemAttributes = new AttributesImpl();
			itemAttributes.addAttribute(nameSpace, "index", "index", "", String.valueOf(index));
			startElement("item", itemAttributes);
			Object itemObject = Array.get(obj, index);
			if (itemObject != null)
			{
				processObject(itemObject);
			}
			endElement("item");
		}

		endElement("array");
	}
	
	
	/**
	 * The payload is chosen by meta type before the element starts. An id that matches no case
	 * leaves the payload null, so only the attributes, the value type and any own list items are
	 * written.
	 */
	private void processUcValue(Object obj) throws SAXException
	{
		UcValue value = (UcValue)obj;
		
		AttributesImpl valueAttributes = new AttributesImpl();
		valueAttributes.addAttribute(nameSpace, "id", "id", "", String.valueOf(value.getId()));
		valueAttributes.addAttribute(nameSpace, "ownerObjectId", "ownerObjectId", "", String.valueOf(value.getOwnerObjectId()));
		
		Object valueValue = null;
		// meta type ids: 10 composition, 20 text, 30 date, 40 date-time, 50 time, 60 list, 70 file,
		// 80 boolean, 90 integer, 100 double, 110 object, 120 class, 130 array, 140 interval, 150 rich text
		switch (value.getValueType().getMetaType().getId())
		{
			case Constants.METATYPE_COMPOSITION:
				UcValueComposition valueComposition = (UcValueComposition)value;
				// The sorted values go back through processObject, so each part is written by the
				// same dispatch as any other object.
				valueValue = valueComposition.getSortedValues();
				break;
			case Constants.METATYPE_TEXT:
				UcValueText valueText = (UcValueText)value;
				valueValue = valueText.getText();
				break;
			case Constants.METATYPE_DATE:
				UcValueDate valueDate = (UcValueDate)value;
				valueValue = valueDate.getValue();
				break;
			case Constants.METATYPE_DATETIME:
				UcValueDateTime valueDateTime = (UcValueDateTime)value;
				valueValue = valueDateTime.getValue();
				break;
			case Constants.METATYPE_TIME:
				UcValueTime valueTime = (UcValueTime)value;
				valueValue = valueTime.getValue();
				break;
			case Constants.METATYPE_LIST:
				
				UcValueList valueList = (UcValueList)value;
				
				Map<String, Object> listAttributes = new HashMap<String, Object>();
				
				// A non-empty user value wins over selected items. When both are empty, the map
				// stays empty and is written as map size="0".
				if (valueList.getUserValue() != null && valueList.getUserValue().length() > 0)
				{
					listAttributes.put("userValue", valueList.getUserValue());
				}
				else if (valueList.getListItems() != null && valueList.getListItems().size() > 0)
				{
					List<String> selectedListItemIds = new ArrayList<String>();
					for (UcListItem listItem : valueList.getListItems())
					{
						selectedListItemIds.add(listItem.getId());
					}
					listAttributes.put("selectedListItemIds", selectedListItemIds);
				}	
				valueValue = listAttributes;
				break;
			case Constants.METATYPE_FILE:
				UcValueFile valueFile = (UcValueFile)value;
				
				// Only non-empty fields are added, and the data appears only as its length. Being
				// a HashMap, the order of its items is not fixed.
				Map<String, Object> fileAttributes = new HashMap<String, Object>();
				if (valueFile.getFileDescription() != null && valueFile.getFileDescription().length() > 0)
				{
					fileAttributes.put("fileDescription", valueFile.getFileDescription());
				}
				if (valueFile.getFileExtension() != null && valueFile.getFileExtension().length() > 0)
				{
					fileAttributes.put("fileExtension", valueFile.getFileExtension());
				}
				if (valueFile.getFileName() != null && valueFile.getFileName().length() > 0)
				{
					fileAttributes.put("fileName", valueFile.getFileName());
				}
				if (valueFile.getData() != null && valueFile.getData().length > 0)
				{
					fileAttributes.put("fileLength", valueFile.getData().length);
				}
				
				// A file value is registered even when its data is empty, and a later value with
				// the same id replaces the earlier one.
				if (filesData != null)
				{
					filesData.put(value.getId(), valueFile);
				}
				valueValue = fileAttributes;
				break;
			case Constants.METATYPE_BOOLEAN:
				UcValueBoolean valueBoolean = (UcValueBoolean)value;
				valueValue = valueBoolean.getValue();
				break;
			case Constants.METATYPE_INTEGER:
				UcValueInteger valueInteger = (UcValueInteger)value;
				valueValue = valueInteger.getValue();
				break;
			case Constants.METATYPE_DOUBLE:
				UcValueDouble valueDouble = (UcValueDouble)value;
				valueValue = valueDouble.getValue();
				break;
			case Constants.METATYPE_OBJECT:
				UcValueObject valueObject = (UcValueObject)value;
				valueValue = valueObject.getObjectId();
				break;
			case Constants.METATYPE_CLASS:
				UcValueClass valueClass = (UcValueClass)value;
				valueValue = valueClass.getClassId();
				break;
			case Constants.METATYPE_ARRAY:
				UcValueArray valueArray = (UcValueArray)value;
				valueValue = valueArray.getValues();
				break;
			case Constants.METATYPE_INTERVAL:
				UcValueInterval valueInterval = (UcValueInterval)value;
				valueValue = valueInterval.getIntervalId();
				break;
			case Constants.METATYPE_RICHTEXT:
				UcValueRichText valueRichText = (UcValueRichText)value;
				valueValue = valueRichText.getText();
				break;
		}
		
		// Order inside ucValue: first the value type, then a list's own items, then the payload.
		startElement("ucValue", valueAttributes);
		processUcValueType(value.getValueType());
		
		if (value.getValueType().getMetaType().getId() == Constants.METATYPE_LIST)
		{
			UcValueList valueList = (UcValueList)value;
			if (valueList.getOwnListItems() != null && valueList.getOwnListItems().size() > 0)
			{
				for (UcListItem listItem : valueList.getOwnListItems())
				{
					processListItem(listItem);
				}
			}
		} 
		
		processObject(valueValue);

		endElement("ucValue");
	}
	
	
	/**
	 * Every attribute has to be gathered before startElement, because SAX fixes an element's
	 * attributes when it starts. List items and composition children are written afterwards as
	 * child elements.
	 */
	private void processUcValueType(Object obj) throws SAXException
	{
		UcValueType valueType = (UcValueType)obj;
		AttributesImpl valueTypeAttributes = new AttributesImpl();
		valueTypeAttributes.addAttribute(nameSpace, "id", "id", "", String.valueOf(valueType.getId()));
		valueTypeAttributes.addAttribute(nameSpace, "metaTypeId", "metaTypeId", "", String.valueOf(valueType.getMetaType().getId()));
		valueTypeAttributes.addAttribute(nameSpace, "index", "index", "", String.valueOf(valueType.getIndex()));
		valueTypeAttributes.addAttribute(nameSpace, "name", "name", "", valueType.getName());
		// A null description is written as an empty string, so the attribute is always present.
		valueTypeAttributes.addAttribute(nameSpace, "description", "description", "", (valueType.getDescription() != null ? valueType.getDescription() : ""));
		valueTypeAttributes.addAttribute(nameSpace, "mandatory", "mandatory", "", String.valueOf(valueType.getMandatory()));
		valueTypeAttributes.addAttribute(nameSpace, "captionsign", "captionsign", "", String.valueOf(valueType.getCaptionSign()));
		// caption sign 1 collects the value type id, 2 collects its name
		switch (valueType.getCaptionSign())
		{

		case 1:
			addValueTypeCaptionKeyInt(valueType.getId());
			break;
		case 2:
			addValueTypeCaptionKeyStr(valueType.getName());
			break;
		}
		
		switch (valueType.getMetaType().getId())
		{
			case Constants.METATYPE_TEXT:
				UcValueTypeText valueTypeText = (UcValueTypeText)valueType;
				valueTypeAttributes.addAttribute(nameSpace, "isMultiple", "isMultiple", "", String.valueOf(valueTypeText.getIsMultiple()));
				valueTypeAttributes.addAttribute(nameSpace, "minCharsAmount", "minCharsAmount", "", String.valueOf(valueTypeText.getMinCharsAmount()));
				valueTypeAttributes.addAttribute(nameSpace, "maxCharsAmount", "maxCharsAmount", "", String.valueOf(valueTypeText.getMaxCharsAmount()));
				if (valueTypeText.getValidationRegExp() != null && valueTypeText.getValidationRegExp().length() > 0)
				{
					valueTypeAttributes.addAttribute(nameSpace, "validationRegExp", "validationRegExp", "", String.valueOf(valueTypeText.getValidationRegExp()));
				}
				break;
			case Constants.METATYPE_DATE:
				UcValueTypeDate valueTypeDate = (UcValueTypeDate)valueType;
				if (valueTypeDate.getDateFrom() != null)
				{
					// Bounds are formatted with the shared formatters from Constants, and a bound
					// that is not set is left out as an attribute.
					valueTypeAttributes.addAttribute(nameSpace, "dateFrom", "dateFrom", "", Constants.dateFormatter.format(valueTypeDate.getDateFrom()));
				}
				if (valueTypeDate.getDateTo() != null)
				{
					valueTypeAttributes.addAttribute(nameSpace, "dateTo", "dateTo", "", Constants.dateFormatter.format(valueTypeDate.getDateTo()));
				}
				break;
			case Constants.METATYPE_DATETIME:
				UcValueTypeDateTime valueTypeDateTime = (UcValueTypeDateTime)valueType;
				if (valueTypeDateTime.getDateTimeFrom() != null)
				{
					valueTypeAttributes.addAttribute(nameSpace, "dateTimeFrom", "dateTimeFrom", "", Constants.dateTimeFormatter.format(valueTypeDateTime.getDateTimeFrom()));
				}
				if (valueTypeDateTime.getDateTimeTo() != null)
				{
					valueTypeAttributes.addAttribute(nameSpace, "dateTimeTo", "dateTimeTo", "", Constants.dateTimeFormatter.format(valueTypeDateTime.getDateTimeTo()));
				}
				break;
			case Constants.METATYPE_TIME:
				UcValueTypeTime valueTypeTime = (UcValueTypeTime)valueType;
				if (valueTypeTime.getTimeFrom() != null)
				{
					// These two attribute names start with a capital T, unlike the date and
					// date-time bounds, so renaming them changes the output.
					valueTypeAttributes.addAttribute(nameSpace, "TimeFrom", "TimeFrom", "", Constants.timeFormatter.format(valueTypeTime.getTimeFrom()));
				}
				if (valueTypeTime.getTimeTo() != null)
				{
					valueTypeAttributes.addAttribute(nameSpace, "TimeTo", "TimeTo", "", Constants.timeFormatter.format(valueTypeTime.getTimeTo()));
				}
				break;
			case Constants.METATYPE_LIST:
				UcValueTypeList valueTypeList = (UcValueTypeList)valueType;
				valueTypeAttributes.addAttribute(nameSpace, "minSelectedAmount", "minSelectedAmount", "", String.valueOf(valueTypeList.getMinSelectedAmount()));
				valueTypeAttributes.addAttribute(nameSpace, "maxSelectedAmount", "maxSelectedAmount", "", String.valueOf(valueTypeList.getMaxSelectedAmount()));
				valueTypeAttributes.addAttribute(nameSpace, "userValueAllowed", "userValueAllowed", "", String.valueOf(valueTypeList.getUserValueAllowed()));
				break;
			// Boolean types add no attributes beyond the common ones.
			case Constants.METATYPE_BOOLEAN:
				break;
			case Constants.METATYPE_INTEGER:
				UcValueTypeInteger valueTypeInteger = (UcValueTypeInteger)valueType;
				valueTypeAttributes.addAttribute(nameSpace, "digitAmount", "digitAmount", "", String.valueOf(valueTypeInteger.getDigitAmount()));
				valueTypeAttributes.addAttribute(nameSpace, "minValue", "minValue", "", String.valueOf(valueTypeInteger.getMinValue()));
				valueTypeAttributes.addAttribute(nameSpace, "maxValue", "maxValue", "", String.valueOf(valueTypeInteger.getMaxValue()));
				break;
			case Constants.METATYPE_DOUBLE:
				UcValueTypeDouble valueTypeDouble = (UcValueTypeDouble)valueType;
				valueTypeAttributes.addAttribute(nameSpace, "integerDigitAmount", "integerDigitAmount", "", String.valueOf(valueTypeDouble.getIntegerDigitAmount()));
				valueTypeAttributes.addAttribute(nameSpace, "fractionDigitAmount", "fractionDigitAmount", "", String.valueOf(valueTypeDouble.getFractionDigitAmount()));
				valueTypeAttributes.addAttribute(nameSpace, "minValue", "minValue", "", String.valueOf(valueTypeDouble.getMinValue()));
				valueTypeAttributes.addAttribute(nameSpace, "maxValue", "maxValue", "", String.valueOf(valueTypeDouble.getMaxValue()));
				break;
			case Constants.METATYPE_OBJECT:
				UcValueTypeObject valueTypeObject = (UcValueTypeObject)valueType;
				valueTypeAttributes.addAttribute(nameSpace, "classId", "classId", "", String.valueOf(valueTypeObject.getClassId()));
				break;
			case Constants.METATYPE_FILE:
				UcValueTypeFile valueTypeFile = (UcValueTypeFile)valueType;
				// A single file type takes precedence over a file type group. A group that is null
				// or empty adds no file attributes.
				if (valueTypeFile.getFileType() != null)
				{
					valueTypeAttributes.addAttribute(nameSpace, "fileType", "fileType", "", valueTypeFile.getFileType().getExtension());
					valueTypeAttributes.addAttribute(nameSpace, "mimeType", "mimeType", "", valueTypeFile.getFileType().getMimeType());
				}
				else if (valueTypeFile.getFileTypeGroup() != null && valueTypeFile.getFileTypeGroup().getFileTypes() != null && valueTypeFile.getFileTypeGroup().getFileTypes().size() > 0)
				{
					// An attribute may appear only once on an element, so the group's extensions
					// and MIME types are each written as one comma-separated list, in the same order;
					// a missing extension is an empty entry.
					List<String> fileTypes = new ArrayList<String>();
					List<String> mimeTypes = new ArrayList<String>();
					for (UcFileType fileType : valueTypeFile.getFileTypeGroup().getFileTypes())
					{
						fileTypes.add(fileType.getExtension());
						mimeTypes.add(fileType.getMimeType());
					}					
					valueTypeAttributes.addAttribute(nameSpace, "fileType", "fileType", "", StringUtils.join(fileTypes, ","));
					valueTypeAttributes.addAttribute(nameSpace, "mimeType", "mimeType", "", StringUtils.join(mimeTypes, ","));
				}
				break;
			case Constants.METATYPE_ARRAY:
				UcValueTypeArray ucValueTypeArray = (UcValueTypeArray)valueType;
				valueTypeAttributes.addAttribute(nameSpace, "maxCapacity", "maxCapacity", "", String.valueOf(ucValueTypeArray.getMaxCapacity()));
				break;
		}
		
		startElement("ucValueType", valueTypeAttributes);

		if (valueType.getMetaType().getId() == Constants.METATYPE_LIST)
		{
			UcValueTypeList valueTypeList = (UcValueTypeList)valueType;
			if (valueTypeList.getListItems() != null && valueTypeList.getListItems().size() > 0)
			{
				for (UcListItem listItem : valueTypeList.getListItems())
				{
					processListItem(listItem);
				}
			}
		}
		else if (valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION)
		{
			UcValueTypeComposition valueTypeComposition = (UcValueTypeComposition)valueType;
			// Child value types take precedence. Links are written only when the value type list
			// is null, so an empty but non-null list writes no children and ignores any links.
			if (valueTypeComposition.getValueTypes() != null)
			{
				for (UcValueType childValueType : valueTypeComposition.getValueTypes())
				{
					processObject(childValueType);
				}
			}
			else if (valueTypeComposition.getValueTypeLinks() != null)
			{
				for (UcValueTypeCompositionValueType childValueTypeLinks : valueTypeComposition.getValueTypeLinks())
				{
					processObject(childValueTypeLinks);
				}
			}
		}

		endElement("ucValueType");
	}
	
	
	/**
	 * Writes one list item as a ucListItem element, with an optional nested file value.
	 */
	private void processListItem(UcListItem listItem) throws SAXException
	{
		AttributesImpl listAttributes = new AttributesImpl();
		listAttributes.addAttribute(nameSpace, "name", "name", "", listItem.getName());
		listAttributes.addAttribute(nameSpace, "id", "id", "", String.valueOf(listItem.getId()));
		listAttributes.addAttribute(nameSpace, "note", "note", "", (listItem.getNote() != null ? listItem.getNote() : ""));
		listAttributes.addAttribute(nameSpace, "index", "index", "", String.valueOf(listItem.getIndex()));
		// A missing file id is written as the text "null".
		listAttributes.addAttribute(nameSpace, "valueFileId", "valueFileId", "", String.valueOf(listItem.getValueFileId()));
			
		startElement("ucListItem", listAttributes);
		
		// The file value is loaded only when file collection is on. It passes through
		// processUcValue, which puts a file value into filesData as well as writing it.
		if (listItem.getValueFileId() != null && filesData != null)
		{
			try
			{
				processObject(valueManager.getValue(listItem.getValueFileId()));
			}
			catch (UCatalogException ucexc)
			{
				throw new SAXException(ucexc);
			}
		}
		
		endElement("ucListItem");
	}


	/**
	 * True for Boolean and every Number subclass. Objects as returned by getClass are never
	 * primitive classes.
	 */
	private boolean isPrimitiveObject(Class clazz)
	{
		return clazz.isPrimitive() || Boolean.class.isAssignableFrom(clazz) || Number.class.isAssignableFrom(clazz);
	}
	
	
	private void startElement(String tagName) throws SAXException
	{
		startElement(tagName, null);
	}
	
	
	/**
	 * A null attribute list is replaced by the shared empty one.
	 */
	private void startElement(String tagName, Attributes attributes) throws SAXException
	{
		handler.startElement(nameSpace, tagName, tagName, (attributes != null ? attributes : this.atts));
		if (logger.isDebugEnabled())
		{
			logger.debug("start element: " + tagName + ", attributes: " + attributes2String(attributes));
		}		
	}
	
	
	private void endElement(String tagName) throws SAXException
	{
		handler.endElement(nameSpace, tagName, tagName);
		if (logger.isDebugEnabled())
		{
			logger.debug("end element: " + tagName);
		}		
	}
	
	
	private void characters(String characters) throws SAXException
	{
		// The whole text goes to the handler in a single characters call.
		char[] objChars = characters.toCharArray();
		handler.characters(objChars, 0, objChars.length);	
		if (logger.isDebugEnabled())
		{
			logger.debug("characters: " + characters);
		}
	}
	
	
	/**
	 * Builds the debug form of an attribute list: name unit and value kg give "name=unit
	 * value=kg", and a null or empty list gives "<empty>". The trailing space is removed at the
	 * end.
	 */
	private String attributes2String(Attributes attributes)
	{
		StringBuilder stringBuilder = new StringBuilder();
		int attributesLength = (attributes == null ? 0 : attributes.getLength());
		
		if (attributesLength == 0)
		{
			stringBuilder.append("<empty>");
		}
		else
		{
			for (int index = 0; index < attributesLength; index++)
			{
				stringBuilder.append(attributes.getQName(index));
				stringBuilder.append('=');
				stringBuilder.append(attributes.getValue(index));
				stringBuilder.append(' ');
			}
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}

		return stringBuilder.toString();
	}	
	
	
	/**
	 * Demo: feeds a one-string list through an identity Transformer. parse turns it into object,
	 * then collection size="1", then item index="0", with string 5 inside.
	 */
	public static void main(String[] args)
	{
		try
		{
			List list = new ArrayList();
			list.add("5");

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			XMLReader saxReader = new Object2Xml(list);
			SAXSource source = new SAXSource(saxReader, new InputSource());

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintStream objectXmlStream = new PrintStream(bos);

			StreamResult result = new StreamResult(objectXmlStream);

			transformer.transform(source, result);
			objectXmlStream.close();
			
			// The bytes are decoded with the platform default charset.
			System.out.println("result: " + new String(bos.toByteArray()));
		}
		catch (Exception exc)
		{
			logger.error("error", exc);
		}
		
	}
}
