/*
 * Merges a JSON document into an existing tree of UcValue objects rather than building new values.
 * Gson parses the text into plain maps and lists, and json2Value can first descend into a nested
 * object. map2Value then walks the existing child values of a composition, finds each one's JSON
 * entry by its value type name, and hands it to mapItem2Value. mapItem2Value recurses into
 * compositions, grows and trims arrays by position, and writes string leaves. The cleanValues flag
 * decides whether absent or empty JSON data clears existing values or leaves them untouched.
 */
package com.fennoria.lib.ucatalog.common.data;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.ejb.ObjectManager;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Json2Value
{
	private static Logger logger = Logger.getLogger(Json2Value.class);

	/**
	 * The value must be a UcValueComposition, because both branches cast it. With startKey
	 * "incident;impacts" the code descends to obj["incident"]["impacts"] and passes
	 * "incident_impacts" as the parent key, the prefix that the child value type names are
	 * expected to carry. Each start key must exist and map to a JSON object, otherwise the next
	 * lookup or the cast fails.
	 */
	public static void json2Value(String json, UcValue value, String startKey,boolean cleanValues)
	{
		Gson gson = new Gson();
		// Parsed into raw maps: Gson turns nested objects into maps, arrays into lists and numbers
		// into Double, so only string leaves are later copied into values.
		Map<String, Object> obj = gson.fromJson(json, Map.class);
		if(StringUtils.isNotBlank(startKey)){
			List<String> startKeys = Stream.of(startKey.split(";")).collect(Collectors.toList());
			for(String startKeyItem : startKeys){
				obj = (Map<String, Object>)obj.get(startKeyItem);
			}
			map2Value(obj, (UcValueComposition) value,startKeys.stream().collect(Collectors.joining("_")) , cleanValues);
		}else{
			map2Value(obj, (UcValueComposition) value,null , cleanValues);
		}
	}
	
	/**
	 * Driven by the existing children, not by the JSON: entries with no matching child are
	 * ignored, and children with no entry get a null item. The JSON key is the child's value type
	 * name with the parent key and one separator removed, e.g. parent "incident_impacts" and child
	 * "incident_impacts_spams" give key "spams".
	 */
	private static void map2Value(Map<String, Object> map, UcValueComposition parentValue, String parentKey,boolean cleanValues)
	{
		for (UcValue value : parentValue.getValues())
		{
			String vtName = value.getValueType().getName();
			String key = vtName;
			if(StringUtils.isNotBlank(parentKey)){
				key = key.substring(parentKey.length()+1);
			}
			Object mapItem = map.get(key);
			mapItem2Value(mapItem, value, vtName, cleanValues);
		}
	}
	
	/**
	 * The key argument is the full value type name, and nested compositions use it as their own
	 * parent key when stripping their children's names.
	 */
	private static void mapItem2Value(Object mapItem, UcValue value, String key,boolean cleanValues){
		if(value instanceof UcValueComposition){
			// A missing entry or a JSON array where an object is expected clears the subtree only
			// when cleanValues is set, by recursing with an empty map so that every leaf below
			// receives null. Strings or numbers given for a composition are ignored.
			if ((mapItem == null || mapItem instanceof List))
			{
				if(cleanValues){
					map2Value(Collections.emptyMap(), (UcValueComposition) value, key, cleanValues);
				}
			}
			else if(mapItem instanceof Map){
				map2Value((Map<String, Object>)mapItem, (UcValueComposition) value, key, cleanValues);
			}
		}else if(value instanceof UcValueArray){
			UcValueArray valueArray = (UcValueArray) value;
			// The entry must be a list or null here; any other JSON type causes a
			// ClassCastException.
			List<Object> mapValueList = (List<Object>) mapItem;
			// Copied into a mutable list so that items can be appended and trimmed before being
			// written back; position follows the iteration order of getValues().
			List<UcValue> arrayValuesList = valueArray.getValues()!=null ? new ArrayList<UcValue>(valueArray.getValues()) : new ArrayList<UcValue>();
			if(mapValueList!=null && !mapValueList.isEmpty()){
				int index  = 0;
				// JSON items are paired with existing items by index. With 3 existing items and a
				// JSON list of 2, items 0 and 1 are updated and item 2 is dropped when cleanValues
				// is set, otherwise kept.
				for(Object mapValueListItem : mapValueList){
					UcValue arrayValue = index<arrayValuesList.size() ? arrayValuesList.get(index) : null;
					if(arrayValue == null){
						// The JSON list is longer than the array, so a fresh item of the array's
						// item value type is created and appended before being filled.
						arrayValue = BusinessDataHandler.createEmptyValue(valueArray.getValueTypeArray().getItemValueType());
						arrayValuesList.add(arrayValue);
					}
					mapItem2Value(mapValueListItem, arrayValue, arrayValue.getValueType().getName(), cleanValues);
					index++;
				}
				// drop existing array items that have no counterpart in the json list
				if(cleanValues &&  arrayValuesList.size() >= index){
					arrayValuesList = arrayValuesList.subList(0, index);
				}
			}else if(cleanValues){
				arrayValuesList.clear();
			}
			// A LinkedHashSet keeps the list order when the items are stored back into the array.
			valueArray.setValues(new LinkedHashSet<UcValue>(arrayValuesList));
		}else if(mapItem instanceof String || (mapItem == null && cleanValues)){
			String mapItemStr = (String)mapItem;
			// An empty string overwrites only with cleanValues; otherwise the existing value is
			// kept. A missing leaf is cleared only with cleanValues. Other non-string leaves are
			// ignored.
			if(StringUtils.isNotEmpty(mapItemStr) || cleanValues){
				value.setValue(mapItemStr);
			}
		}
	}
	
	
	/**
	 * Manual run: opens the "sopka" persistence unit, loads one object, merges the sample JSON
	 * into its incident_impacts composition with cleanValues off, and commits. Exit code 0 is
	 * returned from inside the try, so the exit with code 1 is reached only after a logged
	 * exception.
	 */
	public static void main(String[] args)
	{
		try
		{
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("sopka");
			
			EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
            ObjectManager objectManager = new ObjectManager(em);
            UcObject incident = objectManager.getObject("275965");
            String json = "{\n" + 
            		"  \"incident\": {\n" + 
            		"    \"identifier\": [],\n" + 
            		"    \"inc\": {\n" + 
            		"      \"subject\": \"\",\n" + 
            		"      \"object\": \"\",\n" + 
            		"      \"system\": \"\",\n" + 
            		"      \"update_info\": {\n" + 
            		"        \"who\": \"\",\n" + 
            		"        \"datetime\": \"\"\n" + 
            		"      },\n" + 
            		"      \"tlp\": \"\",\n" + 
            		"      \"status\": \"\",\n" + 
            		"      \"assistance\": \"False\",\n" + 
            		"      \"fixation_date\": \"\",\n" + 
            		"      \"creation_date\": \"\",\n" + 
            		"      \"change_date\": \"\",\n" + 
            		"      \"description\": \"\",\n" + 
            		"      \"links\": [],\n" + 
            		"      \"contacts\": [],\n" + 
            		"      \"operator\": \"\",\n" + 
            		"      \"recommendation\": {\n" + 
            		"        \"who\": \"\",\n" + 
            		"        \"datetime\": \"\",\n" + 
            		"        \"text\": \"\"\n" + 
            		"      },\n" + 
            		"      \"actions\": \"\",\n" + 
            		"      \"signatures\": [],\n" + 
            		"      \"attachments\": []\n" + 
            		"    },\n" + 
            		"    \"impacts\": {\n" + 
            		"      \"traffic_hijack_attacks\": [\n" + 
            		"        {\n" + 
            		"          \"legal_as_path\": \"test\",\n" + 
            		"          \"wrong_as_path\": \"test\",\n" + 
            		"          \"looking_glass\": \"test\",\n" + 
            		"          \"legal_prefix\": \"\",\n" + 
            		"          \"wrong_prefix\": \"\"\n" + 
            		"        }\n" + 
            		"      ],\n" + 
            		"      \"malwares\": [],\n" + 
            		"      \"vulnerabilities\": [],\n" + 
            		"      \"ddos_attacks\": [],\n" + 
            		"      \"brute_forces\": [],\n" + 
            		"      \"control_centers\": [],\n" + 
            		"      \"phishing_attacks\": [],\n" + 
            		"      \"malicious_resources\": [],\n" + 
            		"      \"prohibited_contents\": [],\n" + 
            		"      \"content_changes\": [],\n" + 
            		"      \"spams\": []\n" + 
            		"    }\n" + 
            		"  }\n" + 
            		"}";
            
            UcValueComposition incidentImpacts = ((UcValueComposition)incident.getValue()).getValueByValueTypeName("incident_impacts", UcValueComposition.class);
            json2Value(json, incidentImpacts, "incident;impacts", false);
            
            em.getTransaction().commit();
            em.close();
            System.exit(0);
			
		}catch(Exception exc){
			logger.error("error", exc);
		}
        System.exit(1);
		
	}
}
