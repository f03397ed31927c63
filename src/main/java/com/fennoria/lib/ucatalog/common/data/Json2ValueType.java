/*
 * Builds a tree of UcValueType definitions from a JSON file that describes a structure by example.
 * convert2ValueType parses the file into maps and lists and starts map2ComplexType at the class
 * key. Objects become compositions and lists become arrays typed by their first element, while
 * string leaves go through string2SimpleType, which reads "caption (type)" or enum notation. Every
 * type passes through setValueTypeGeneral, which gives it a name made of the parent name and key
 * joined by "_". main and createSopkaClass use this to create classes in domain 100 when they are
 * missing.
 */
package com.fennoria.lib.ucatalog.common.data;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.ejb.ClassManager;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeUuid;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Json2ValueType
{
	private static Logger logger = Logger.getLogger(Json2ValueType.class);

	/**
	 * The root type is named classKey. A top-level JSON object that is empty yields null. Any
	 * failure while reading or converting is rethrown wrapped in a RuntimeException.
	 */
	public UcValueType convert2ValueType(String classKey, String fileName)
	{
		Reader reader = null;
		try
		{
			Gson gson = new GsonBuilder().create();

			// The file is decoded explicitly as UTF-8 rather than with the platform default
			// charset.
			reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(fileName)), Charset.forName("UTF8")); 

			Map<String,Object> map = gson.fromJson(reader, Map.class);
			return map2ComplexType(null, classKey, map, false);

		}
		catch (Exception exc)
		{
			throw new RuntimeException(exc);
		}
		finally
		{
			// Close errors are swallowed so that they cannot replace a result or an earlier
			// exception.
			if (reader != null)
			{
				try
				{
					reader.close();

				}
				catch (Exception e)
				{
					// ignore it
				}
			}
		}

	}
	
	/**
	 * Returns null for a null container, an empty list or an empty object; such a child is still
	 * added by the caller. A container that is neither a list nor a map fails the cast to Map.
	 */
	private UcValueType map2ComplexType(String parentVtName, String key, Object vtContainer, boolean parentArray)
	{
		if (vtContainer == null)
		{
			return null;
		}

		boolean isArray = vtContainer instanceof Collection;

		if (isArray && ((Collection<Object>)vtContainer).isEmpty() || !isArray && ((Map<String,Object>)vtContainer).isEmpty())
		{
			return null;
		}

		UcValueType vt = null;
		String caption = null;

		// Process case like type (caption)
		if (key.indexOf("(") != -1 && key.endsWith(")"))
		{
			caption = key.substring(key.lastIndexOf("(") + 1, key.length() - 1).trim();
			key = key.substring(0, key.lastIndexOf("(")).trim();
		}
		else
		{
			caption = key;
		}

		// Names accumulate down the tree, e.g. parent "incident_inc" and key "links" give
		// "incident_inc_links".
		String vtName = parentVtName != null ? parentVtName + "_" + key : key;

		Object result;

		// An array's item type takes the name key + "Item", e.g. "incident_inc_links_linksItem". A
		// list directly inside a list arrives with parentArray set and goes to the composition
		// branch instead.
		if (isArray && !parentArray)
		{
			UcValueTypeArray vtArray = new UcValueTypeArray();
			vtArray.setMetaType(new UcMetaType(Constants.METATYPE_ARRAY, "array"));

			String itemKey = key + "Item";
			
			// Only the first element describes the item type; any later elements are never read.
			// The emptiness check above guarantees that this element exists.
			Object itemType = ((Collection<Object>)vtContainer).toArray()[0];

			UcValueType itemValueType;

			if (itemType instanceof String)
			{
				itemValueType = string2SimpleType(vtName, itemKey, (String)itemType);
			}
			else
			{
				itemValueType = map2ComplexType(vtName, itemKey, itemType, true);
			}

			vtArray.setItemValueType(itemValueType);
			
			result = vtArray;
		}
		else
		{
			UcValueTypeComposition vtComposition = new UcValueTypeComposition();
			vtComposition.setMetaType(new UcMetaType(Constants.METATYPE_COMPOSITION, "composition"));

			// A list nested in a list is wrapped as a composition with one child keyed key +
			// "Item", so nested arrays alternate with single-child compositions.
			if (isArray)
			{
				vtContainer = Collections.singletonMap(key + "Item", vtContainer);
			}
			
			for (Map.Entry<String,Object> entry : ((Map<String,Object>)vtContainer).entrySet())
			{
				UcValueType childValueType;

				// Leaves must be strings. Numbers or booleans in the description file would reach
				// map2ComplexType and fail the cast to Map.
				if (entry.getValue() instanceof String)
				{
					childValueType = string2SimpleType(vtName, entry.getKey(), (String)entry.getValue());
				}
				else
				{
					childValueType = map2ComplexType(vtName, entry.getKey(), entry.getValue(), false);
				}

				vtComposition.getValueTypes().add(childValueType);
			}
			
			result = vtComposition;
		}
		
		setValueTypeGeneral((UcValueType)result, vtName, key, caption);
		
		return (UcValueType)result;
	}

	/**
	 * Parses a leaf description string into a simple type, with the key as the fallback caption.
	 */
	private UcValueType string2SimpleType(String parentVtName, String key, String value)
	{
		// Surrounding square brackets are removed first, so "[enum: a, b]" is handled like "enum:
		// a, b".
		if (value.startsWith("[") && value.endsWith("]"))
		{
			value = value.substring(1, value.length() - 1);
		}
		
		UcValueType vt = null;		
		
		String caption = null;
		
		// Enum notation becomes a list type whose items are numbered from 0 in the order written.
		if (value.indexOf("enum :") != -1 || value.indexOf("enum:") != -1)
		{
			UcValueTypeList vtList = new UcValueTypeList();
			vtList.setMetaType(new UcMetaType(Constants.METATYPE_LIST, "list"));

			// init vtList values
			if (value.startsWith("(") && value.endsWith(")"))
			{
				value = value.substring(1, value.length() - 1);
			}
			else if (value.indexOf("(") != -1 && value.endsWith(")"))
			{
				caption = value.substring(0, value.lastIndexOf("(")).trim();
				value = value.substring(value.lastIndexOf("(") + 1, value.length() - 1).trim();
			}
			
			// Items are taken after the first colon and split on commas, so "enum: new, closed"
			// gives item 0 "new" and item 1 "closed".
			String[] itemsStr = value.substring(value.indexOf(':') + 1).split(",");
			
			for (int index = 0; index < itemsStr.length; index ++)
			{
				vtList.addListItem(new UcListItem(null, index, itemsStr[index].trim()));
			}
			
			if (StringUtils.isEmpty(caption))
			{
				caption = key;
			}

			vt = vtList;
		}
		else
		{
			String extType;
			
			int extTypeToIndex = value.lastIndexOf(")"); 
			
			// A value ending in ")" names its type in the last parentheses, e.g. "Subject name
			// (string)" gives caption "Subject name" and type "string". Any other value is a text
			// type captioned by the whole string.
			if (extTypeToIndex != -1 && extTypeToIndex == value.length() - 1)
			{
				// Such a value must also contain "(", otherwise the caption substring gets an end
				// index of -1 and throws.
				int extTypeFromIndex = value.substring(0, extTypeToIndex).lastIndexOf("(") + 1;
				extType = value.substring(extTypeFromIndex, extTypeToIndex).trim();
				// Only exactly "GUID" keeps its case and selects an external uuid type, while
				// other casings are lowercased, so "Guid" becomes "guid".
				if (!StringUtils.equalsIgnoreCase(extType, "guid"))
				{
					extType = extType.toLowerCase();
				}	
				caption = value.substring(0, extTypeFromIndex - 1).trim();
			}
			else
			{
				extType = "string";
				caption = value;
			}

			switch(extType)
			{
				case "GUID":
					UcValueTypeUuid vtUuid = new UcValueTypeUuid();
					vtUuid.setMetaType(new UcMetaType(Constants.METATYPE_UUID, "uuid"));
					vtUuid.setExternal(true);
					vt = vtUuid;
					break;
					
				case "guid":
					vt = new UcValueTypeUuid();
					vt.setMetaType(new UcMetaType(Constants.METATYPE_UUID, "uuid"));
					break;
					
				case "int":
					vt = new UcValueTypeInteger();
					vt.setMetaType(new UcMetaType(Constants.METATYPE_INTEGER, "integer"));
					break;
					
				case "string":
					vt = new UcValueTypeText();
					vt.setMetaType(new UcMetaType(Constants.METATYPE_TEXT, "text"));
					break;
					
				// A placeholder caption "true/false" is replaced by the key, so "true/false
				// (boolean)" is captioned with the field key.
				case "boolean":
					vt = new UcValueType();
					vt.setMetaType(new UcMetaType(Constants.METATYPE_BOOLEAN, "boolean"));
					if ("true/false".equals(caption))
					{
						caption = key;
					}
					break;
					
				case "timestamp":
					vt = new UcValueTypeDateTime();
					vt.setMetaType(new UcMetaType(Constants.METATYPE_DATETIME, "datetime"));
					break;

				// An unknown type still yields a text type; the unrecognised type name is kept in
				// its description.
				default:
					logger.warn("Cannot recognize external type " + extType + ", added as string");
					vt = new UcValueTypeText(); 
					vt.setDescription(extType);
					vt.setMetaType(new UcMetaType(Constants.METATYPE_TEXT, "text"));
			}
		}
		
		if (StringUtils.isNotBlank(caption))
		{
			// Line breaks inside the caption are turned into spaces so the caption stays on one
			// line.
			caption = caption.trim().replaceAll("\n", " ").replaceAll("\r", " ");	
		}
		
		setValueTypeGeneral(vt, parentVtName != null ? parentVtName + "_" + key : key, key, caption);
		
		return vt;
	}


	/**
	 * Applied to every generated type, compositions and arrays included. The externalRef receives
	 * the key after any caption part has been removed, and simpleValue is always set to true.
	 */
	public void setValueTypeGeneral(UcValueType vt, String vtName, String externalRef, String caption)
	{
		vt.setDomainId(100);
		vt.setName(vtName);
		vt.setExternalRef(externalRef);
		vt.setCaptionSign(1);
		vt.setSimpleValue(true);
		
		vt.getUIExtension().setCaption(caption);
	}
	
	/**
	 * Creates five classes from description files inside a single transaction. The exit with code
	 * 0 happens inside the try, so exit code 1 signals a logged failure.
	 */
	public static void main(String[] args)
	{
		try
		{
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("sopka");
			
			EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
			
            createSopkaClass(em, "SOPKA_SUBJECT", "subject", "D:/Projects/ClientA/2018/СОВ КС/import_jsons/subject.json");
            createSopkaClass(em, "SOPKA_OBJECT", "object", "D:/Projects/ClientA/2018/СОВ КС/import_jsons/object.json");
            createSopkaClass(em, "SOPKA_SYSTEM", "system", "D:/Projects/ClientA/2018/СОВ КС/import_jsons/system.json");
            createSopkaClass(em, "SOPKA_INCIDENTREQUEST", "incidentrequest", "D:/Projects/ClientA/2018/СОВ КС/import_jsons/request.json");
            createSopkaClass(em, "SOPKA_INCIDENT", "incident", "D:/Projects/ClientA/2018/СОВ КС/import_jsons/incident.json");
			
            em.getTransaction().commit();
            em.close();
            System.exit(0);

		}catch(Exception exc){
			logger.error("error", exc);
		}
        System.exit(1);

	}
	
    /**
     * Does nothing if a class with this name already exists in domain 100. Otherwise it converts
     * the file, attaches the resulting type to a new class and saves it under a fixed session.
     */
    private static void createSopkaClass(EntityManager em, String className, String classKey, String fileName) throws UCatalogException
    {
        ClassManager classManager = new ClassManager(em);
        UcClass sopkaObjClass = classManager.getClass(100, className);
        
        if (sopkaObjClass == null)
        {
        	UcValueType valueType = new Json2ValueType().convert2ValueType(classKey, fileName);
        	
	        sopkaObjClass = new UcClass();
	        sopkaObjClass.setDomainId(100);
	        sopkaObjClass.setName(className);
	        sopkaObjClass.setValueType(valueType);
	        
	        UcSession session = new UcSession("1510", "admin", "admin");
	        classManager.saveClass(session, sopkaObjClass);
        }
    }

}
