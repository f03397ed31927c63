/*
 * Lets JAXB write a Map whose values are themselves Maps as a
 * Map_Primitive_MapPrimitivePrimitive_Wrapper and read it back. marshal saves the outer map's
 * class and each key/inner-map pair in keySet order. The wrapper's own field adapter then converts
 * each inner map. unmarshal rebuilds the outer map reflectively from the pairs by index.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JaxbMap_Primitive_MapPrimitivePrimitive_Adapter extends XmlAdapter<Map_Primitive_MapPrimitivePrimitive_Wrapper, Map<Object,Map>> {

	@Override
	public Map_Primitive_MapPrimitivePrimitive_Wrapper marshal(Map<Object, Map> v) throws Exception {
		if (v == null) {
			return null;
		}
		Map_Primitive_MapPrimitivePrimitive_Wrapper wrapper = new Map_Primitive_MapPrimitivePrimitive_Wrapper();
		wrapper.setMapClass(v.getClass());

		// Inner maps are stored as they are here; they are converted to
		// Map_Primitive_Primitive_Wrapper when JAXB writes the wrapper's values field.
		for (Object key : v.keySet()) {
			wrapper.addMapEntry(key, v.get(key));
		}
		return wrapper;
	}

	@Override
	public Map<Object, Map> unmarshal(Map_Primitive_MapPrimitivePrimitive_Wrapper v) throws Exception {
		if (v == null) {
			return null;
		}
		// Puts follow the stored index order, so an insertion-ordered map class such as
		// LinkedHashMap gets the original key order back.
		Map<Object,Map> map = (Map<Object,Map>) v.getMapClass().newInstance();
		int sz = v.getSize();
		for(int i=0;i<sz;i++){
			map.put(v.getKey(i), v.getValue(i));
		}
		return map;
	}

}
