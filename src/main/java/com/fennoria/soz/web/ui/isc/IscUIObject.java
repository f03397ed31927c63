/*
 * Builds a tree describing a client-side widget and turns it into JavaScript source text: either
 * an `isc.<class>.create({...})` call or, for anonymous objects, a bare object literal. Callers
 * fill in ordered properties, raw method bodies, nested child objects and arrays, and optionally a
 * hidden HTML form, then call `serialize()`. Serialization recurses into nested `IscUIObject`
 * children. Before each child is serialized, its form action, extra form params and level (`level
 * + 1`) are overwritten, so children keep whatever the last parent pushed into them. `clear()`
 * empties the content but keeps the ID.
 */
package com.fennoria.soz.web.ui.isc;

import com.ui.proxy.smartclient.widget.IIscSerializableUIComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IscUIObject implements IIscSerializableUIComponent {

	/**
	 * Nesting depth used only for indentation: each level adds eight spaces, and parents set it on
	 * children during serialization.
	 */
	private int level;
	private boolean hidden;
	/**
	 * Only the no-arg constructor sets this. Anonymous objects are emitted as `{...}` without the
	 * `isc.<class>.create(` prefix and the closing parenthesis.
	 */
	private boolean anonymous;
	private String iscClass;
	/**
	 * The four content maps are created lazily as `LinkedHashMap`, so members are written in the
	 * order they were first added.
	 */
	private Map<String,Object> properties;
	private Map<String,String> methods;
	private Map<String,Object> objects;
	private Map<String,List<Object>> arrays;
	private String formId;
	private String formAction;
	/**
	 * A non-null map here makes `serialize` generate the hidden-form code inside `initWidget`,
	 * even when the map is empty; null means no form.
	 */
	private Map<String,String> formParams;
	private Map<String,String> additionalFormParams;
	
	public IscUIObject(){
		anonymous = true;
	}
	
	public IscUIObject(String iscClass){
		this.iscClass = iscClass;
	}
	
	/**
	 * The ID is stored as the ordinary property "ID". `getID` reads it and `clear` keeps it.
	 */
	public IscUIObject(String iscClass, String id){
		this(iscClass);
		if (id != null){
			addProperty("ID", id);
		}
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public String getIscClass() {
		return iscClass;
	}
	
	@Override
	public String getID() {
		// Anything other than a String stored under "ID" makes this cast throw
		// `ClassCastException`.
		return properties != null ? (String)properties.get("ID") : null;
	}
	
	/**
	 * Varargs are read as name/value pairs, e.g. `("f1", "a", "1", "b", "2")` gives {a=1, b=2}. An
	 * odd count throws `ArrayIndexOutOfBoundsException` on the last name, and calling with no
	 * pairs still leaves an empty, non-null map.
	 */
	public void setForm(String formId, String... params){
		this.formId = formId;
		if (formParams == null) formParams = new HashMap<String,String>();
		else formParams.clear();
		if (params != null){
			for (int i = 0; i < params.length; i+=2){
				formParams.put(params[i], params[i+1]);
			}
		}
	}

	public void setForm(String formId, Map<String,String> formParams){
		this.formId = formId;
		// The caller's map is kept by reference, not copied, so later changes to it appear in the
		// output, and `clear()` empties it.
		if (formParams != null) this.formParams = formParams;
		else if (this.formParams == null) this.formParams = new HashMap<String,String>();
		else this.formParams.clear();
	}
	
	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormId() {
		return formId;
	}
	
	public void addProperty(String key, Object value){
		if (properties == null) properties = new LinkedHashMap<String,Object>();
		properties.put(key, value);
	}
	
	public Object getObject(String key){
		return objects != null ? objects.get(key) : null;
	}

	public List<Object> getObjectArray(String key){
		return arrays != null ? arrays.get(key) : null;
	}
	
	public void addObject(String key, Object value){
		if (objects == null) objects = new LinkedHashMap<String,Object>();
		objects.put(key, value);
	}
	
	public boolean hasMethod(String name){
		return methods != null && methods.containsKey(name);
	}
	
	public String getMethod(String name){
		return methods != null ? methods.get(name) : null;
	}
	
	public void addMethod(String key, String value){
		if (methods == null) methods = new LinkedHashMap<String,String>();
		methods.put(key, value);
	}
	
	/**
	 * Appends to the list stored under key, creating the list on first use; duplicate values are
	 * kept.
	 */
	public void addObject2Array(String key, Object value){
		if (arrays == null) arrays = new LinkedHashMap<String,List<Object>>();
		List<Object> array = arrays.get(key);
		if (array == null) {
			array = new ArrayList<Object>();
			arrays.put(key, array);
		}
		array.add(value);
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public boolean isAnonymous() {
		return anonymous;
	}

	public void setFormAction(String formAction){
		this.formAction = formAction;
	}
	
	public void setAdditionalFormParams(Map<String,String> additionalFormParams) {
		this.additionalFormParams = additionalFormParams;
	}
	
	@Override
	public String serialize() {
		return serialize(this.formAction, additionalFormParams);
	}
	
	/**
	 * Writes properties, then methods, then objects, then arrays, then the generated
	 * `initWidget`/`destroy`, each followed by a comma. The trailing-separator cleanup further
	 * down depends on that layout.
	 */
	public String serialize(String formAction, Map<String,String> additionalFormParams) {
		
		final String levelPrefixPart = "    ";
		final String levelPrefixDoublePart = levelPrefixPart + levelPrefixPart;
		StringBuilder levelPrefixStr = new StringBuilder();
		// Level 2 gives a 16-space prefix for the object's own lines.
		for (int levelIndex = 0; levelIndex < level; levelIndex++) {
			levelPrefixStr.append(levelPrefixDoublePart);
		}
		String levelPrefix = levelPrefixStr.toString();
		
		// Hidden objects produce an empty string, so a parent still writes the key and comma
		// around it.
		if (hidden) return "";
		StringBuffer iscUIObjectStringBuffer = new StringBuffer();
		if (!anonymous) iscUIObjectStringBuffer.append("isc." + iscClass + ".create(");
		iscUIObjectStringBuffer.append('{');
		// Members sit four spaces deeper than the object itself, e.g. 12 spaces at level 1.
		levelPrefix += levelPrefixPart;
		if (properties != null && !properties.isEmpty()){
			Object value;
			for (String key : properties.keySet()) {
				value = properties.get(key);
				if (value == null){
					iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ": null,");
					continue;
				}
				
				// Only Integer and Boolean are written unquoted; Long, Double and other numbers
				// fall through to the quoted-string branch below.
				if (value instanceof Integer || value instanceof Boolean){
					iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ":" + value + ",");
				}else // is string array
					if (value instanceof String[]){
					iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ": [");
					String [] values = (String [])value;
					for (String valueItem:values) {
						iscUIObjectStringBuffer.append("\"" + escapeJs(valueItem) + "\",");
					}
					// Removes the comma after the last item. For an empty array the last character
					// is '[', so nothing is removed and the output is `key: []`.
					if (iscUIObjectStringBuffer.charAt(iscUIObjectStringBuffer.length()-1) == ',') iscUIObjectStringBuffer.deleteCharAt(iscUIObjectStringBuffer.length()-1);
					iscUIObjectStringBuffer.append("],");
					continue;
				} else {
					if (Collection.class.isAssignableFrom(value.getClass())) {
						iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ": [");
						Collection  values = (Collection)value;
						for (Object item:values) {
							// Collection items are quoted and escaped unless they are Integer or
							// Boolean.
							if (!(item instanceof Integer) && !(item instanceof Boolean)){
								item = "\"" + escapeJs(item) + "\"";
							}
							iscUIObjectStringBuffer.append(item + ",");
						}
						if (iscUIObjectStringBuffer.charAt(iscUIObjectStringBuffer.length()-1) == ',') iscUIObjectStringBuffer.deleteCharAt(iscUIObjectStringBuffer.length()-1);
						iscUIObjectStringBuffer.append("],");
						continue;
					} else {
						if (Map.class.isAssignableFrom(value.getClass())) {
							iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ": {");
							Map  values = (Map)value;
							for (Object item:values.keySet()) {
								// Map keys and values are all written as quoted, escaped strings,
								// whatever their type.
								iscUIObjectStringBuffer.append("\"" + escapeJs(item) + "\" : \"" + escapeJs(values.get(item)) + "\",");
							}
							if (iscUIObjectStringBuffer.charAt(iscUIObjectStringBuffer.length()-1) == ',') iscUIObjectStringBuffer.deleteCharAt(iscUIObjectStringBuffer.length()-1);
							iscUIObjectStringBuffer.append("},");
							continue;
						}
					}
					// Any other value is written as a quoted string built from `String.valueOf`.
					iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ":\"" + escapeJs(value) + "\",");
				}
			}
		}
		if (methods != null && !methods.isEmpty()){
			for (String key : methods.keySet()) {
				// Method bodies are inserted raw, not escaped; each newline is followed by the
				// member indent, so multi-line bodies line up.
				iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ":" + methods.get(key).replaceAll("\\n", "\n" + levelPrefix) + ",");
			}
		}
		if (objects != null && !objects.isEmpty()){
			IIscSerializableUIComponent iscUIObject;
			Object object;
			for (String key : objects.keySet()) {
				object = objects.get(key);
				iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ":");
				// Other `IIscSerializableUIComponent` types are serialized as they are. Plain
				// objects are appended via their `toString`, so they must already be valid
				// JavaScript.
				if (IIscSerializableUIComponent.class.isAssignableFrom(object.getClass())) {
					iscUIObject = (IIscSerializableUIComponent)object;
					if (iscUIObject instanceof IscUIObject){
						((IscUIObject)iscUIObject).setFormAction(formAction);
						((IscUIObject)iscUIObject).setAdditionalFormParams(additionalFormParams);
						((IscUIObject)iscUIObject).setLevel(level+1);
					}
					iscUIObjectStringBuffer.append(iscUIObject.serialize());
				} else {
					iscUIObjectStringBuffer.append(object);
				}
				iscUIObjectStringBuffer.append(',');
			}
		}
		if (arrays != null && !arrays.isEmpty()){
			IIscSerializableUIComponent iscUIObject;
			for (String key : arrays.keySet()) {
				iscUIObjectStringBuffer.append("\n" + levelPrefix + key + ": [");
				// Holds the kind of the last element only; it decides whether the closing bracket
				// goes on its own indented line.
				boolean stringObject = true;
				for (Object obj : arrays.get(key)){
					iscUIObjectStringBuffer.append('\n' + levelPrefix);
					if (IIscSerializableUIComponent.class.isAssignableFrom(obj.getClass())) {
						iscUIObject = (IIscSerializableUIComponent)obj;
						if (iscUIObject instanceof IscUIObject){
							((IscUIObject)iscUIObject).setFormAction(formAction);
							((IscUIObject)iscUIObject).setAdditionalFormParams(additionalFormParams);
							((IscUIObject)iscUIObject).setLevel(level+1);
						}
						iscUIObjectStringBuffer.append(iscUIObject.serialize());
						stringObject = false;
					} else {
						// Non-component array elements get eight extra spaces of indentation and
						// are written raw via `toString`.
						iscUIObjectStringBuffer.append(levelPrefixDoublePart);
						iscUIObjectStringBuffer.append(obj);
						stringObject = true;
					}
					iscUIObjectStringBuffer.append(',');
				}
				if (iscUIObjectStringBuffer.charAt(iscUIObjectStringBuffer.length() - 1) == ',') iscUIObjectStringBuffer.deleteCharAt(iscUIObjectStringBuffer.length() - 1);
				// Unlike other members, arrays end with "] ," plus a newline and indent; the final
				// cleanup strips that separator when it is last.
				iscUIObjectStringBuffer.append((stringObject ? "\n" + levelPrefix : "") + "] ,\n" + levelPrefix);
			}
		}

		// An `initWidget` override is generated when a form is configured, or when methods named
		// `_initWidget` or `saveState` exist. Those methods are emitted above under their own keys
		// and called from here.
		if (formParams != null  || (methods != null && (methods.containsKey("_initWidget") || methods.containsKey("saveState")))){
			iscUIObjectStringBuffer.append("initWidget : function(arguments) {\n" + levelPrefix + 
					"this.Super(\"initWidget\", arguments);\n" + levelPrefix);
			if (formParams != null){
				// `formId` and the input names are pasted into JavaScript variable names without
				// escaping, so they must consist of identifier characters. Only the action and the
				// values are escaped.
				iscUIObjectStringBuffer.append("var form_" + formId + " = document.createElement('form');\n" + levelPrefix + 
						"form_" + formId + ".id = '" + formId + "';\n" + levelPrefix + 
						"form_" + formId + ".method = 'POST';\n" + levelPrefix + 
						"form_" + formId + ".action = '" + escapeJs(formAction) + "';\n" + levelPrefix +  
						"form_" + formId + ".name = '" + formId + "';\n" + levelPrefix + 
						"form_" + formId + ".owner = this;\n" + levelPrefix);
				// Every generated form starts with a hidden `subSessionId` input whose value is
				// left empty.
				iscUIObjectStringBuffer.append("var input_" + formId + "_subSessionId = document.createElement('input');\n" + levelPrefix +
						  "input_" + formId + "_subSessionId.id = '" + formId + "_subSessionId';\n" + levelPrefix +
						  "input_" + formId + "_subSessionId.type = 'hidden';\n" + levelPrefix +
						  "input_" + formId + "_subSessionId.name = 'subSessionId';\n" + levelPrefix +
						  "input_" + formId + "_subSessionId.value = '';\n" + levelPrefix +
						  "form_" + formId + ".appendChild(input_" + formId + "_subSessionId);\n" + levelPrefix);
				for (String inputName:formParams.keySet()) {
					iscUIObjectStringBuffer.append("var input_" + formId + "_" + inputName + " = document.createElement('input');\n" + levelPrefix + 
							  "input_" + formId + "_" + inputName + ".id = '" + formId + "_" + inputName + "';\n" + levelPrefix + 
							  "input_" + formId + "_" + inputName + ".type = 'hidden';\n" + levelPrefix + 
							  "input_" + formId + "_" + inputName + ".name = '" + inputName + "';\n" + levelPrefix + 
							  "input_" + formId + "_" + inputName + ".value = '" + escapeJs(formParams.get(inputName)) + "';\n" + levelPrefix + 
							  "form_" + formId + ".appendChild(input_" + formId + "_" + inputName + ");\n" + levelPrefix);
				}
				if (additionalFormParams != null && !additionalFormParams.isEmpty()){
					for (String inputName:additionalFormParams.keySet()) {
						// Names already present in `formParams` are skipped, so the object's own
						// params win over additional ones.
						if (formParams.containsKey(inputName)) continue;
						iscUIObjectStringBuffer.append("var input_" + formId + "_" + inputName + " = document.createElement('input');\n" + levelPrefix + 
								  "input_" + formId + "_" + inputName + ".id = '" + formId + "_" + inputName + "';\n" + levelPrefix + 
								  "input_" + formId + "_" + inputName + ".type = 'hidden';\n" + levelPrefix + 
								  "input_" + formId + "_" + inputName + ".name = '" + inputName + "';\n" + levelPrefix + 
								  "input_" + formId + "_" + inputName + ".value = '" + escapeJs(additionalFormParams.get(inputName)) + "';\n" + levelPrefix + 
								  "form_" + formId + ".appendChild(input_" + formId + "_" + inputName + ");\n" + levelPrefix);
					}
				}
				// The form is attached to the element with id `_isc_body_`, which must exist when
				// `initWidget` runs.
				iscUIObjectStringBuffer.append("document.getElementById('_isc_body_').appendChild(form_" + formId + ");\n" + levelPrefix);
			}
			if (methods != null && methods.containsKey("_initWidget")){
				iscUIObjectStringBuffer.append("if (this._initWidget) {this._initWidget();}\n" + levelPrefix);
			}
			if (methods != null && methods.containsKey("saveState")){
				iscUIObjectStringBuffer.append("if (this.saveState) {IscHelper.registerSaveState.call(this);}\n" + levelPrefix);
			}
			iscUIObjectStringBuffer.append("} ,\n" + levelPrefix);
			// A `destroy` override is generated together with `saveState`, so registration done in
			// `initWidget` is undone here.
			if (methods != null && methods.containsKey("saveState")){
				iscUIObjectStringBuffer.append("destroy : function(arguments) {\n" + levelPrefix + 
						"if (this.saveState) {IscHelper.unregisterSaveState.call(this);}\n" + levelPrefix +
						"this.Super(\"destroy\", arguments);\n" + levelPrefix);
				iscUIObjectStringBuffer.append("} ,\n" + levelPrefix);
			}
		}
		// Cleanup runs in order: first a final comma, then a comma followed by the
		// newline-and-indent that arrays and generated functions leave, then a dangling four-space
		// indent.
		if (iscUIObjectStringBuffer.lastIndexOf(",") == iscUIObjectStringBuffer.length()-1){
			iscUIObjectStringBuffer.deleteCharAt(iscUIObjectStringBuffer.length()-1);
		}
		if (iscUIObjectStringBuffer.lastIndexOf(",") == iscUIObjectStringBuffer.length() - (",\n" + levelPrefix).length()){
			iscUIObjectStringBuffer.deleteCharAt(iscUIObjectStringBuffer.lastIndexOf(","));
		}
		if (iscUIObjectStringBuffer.lastIndexOf(levelPrefixPart) == iscUIObjectStringBuffer.length() - levelPrefixPart.length()){
			iscUIObjectStringBuffer.delete(iscUIObjectStringBuffer.length() - levelPrefixPart.length(), iscUIObjectStringBuffer.length());
		}
		// After the closing brace, the indent for the parent's next line is the member prefix
		// minus eight spaces. Level 1 (12 spaces) leaves 4; level 0 (4 spaces) leaves nothing.
		iscUIObjectStringBuffer.append("}" + (anonymous ? "" : ")") + "\n" + (levelPrefix.length() > levelPrefixPart.length() ? levelPrefix.substring(0, levelPrefix.length()-levelPrefixDoublePart.length()) : ""));
		// Only the first `#_ui_wrapper_` occurrence in the whole output, including text from
		// children, is replaced with the `_ui_wrapper_` property's `toString`. That property is
		// also written above as an ordinary quoted member.
		if (iscUIObjectStringBuffer.indexOf("#_ui_wrapper_") > -1 && properties != null && properties.get("_ui_wrapper_") != null){
			int start = iscUIObjectStringBuffer.indexOf("#_ui_wrapper_");
			iscUIObjectStringBuffer.replace(start, start+"#_ui_wrapper_".length(), properties.get("_ui_wrapper_").toString());
		}
		return iscUIObjectStringBuffer.toString();
	}

	private static String escapeJs(Object value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\\\"); break;
				case '"': escaped.append("\\\""); break;
				case '\'': escaped.append("\\'"); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '<': escaped.append("\\u003C"); break;
				case '>': escaped.append("\\u003E"); break;
				case '\u2028': escaped.append("\\u2028"); break;
				case '\u2029': escaped.append("\\u2029"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Keeps the ID, empties properties, methods, objects and arrays, and sets `formParams` to null
	 * so no form code is generated. The level, class, hidden, anonymous, form action and
	 * additional params are left unchanged.
	 */
	public void clear(){
		if (properties != null){
			String id = (String)properties.get("ID");
			properties.clear();
			if (id != null){
				addProperty("ID", id);
			}
		}
		if (methods != null){
			methods.clear();
		}
		if (objects != null){
			objects.clear();
		}
		if (arrays != null){
			arrays.clear();
		}
		if (formParams != null){
			// A map passed to `setForm(String, Map)` belongs to the caller, and this clears the
			// caller's map too.
			formParams.clear();
			formParams = null;
		}
		formId = null;
	}
}
