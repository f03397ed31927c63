/*
 * Lets JAXB write a Map<Object,Object> as a Map_Primitive_Primitive_Wrapper and read it back.
 * marshal records the map's concrete class and copies each key and value into parallel lists in
 * keySet order. unmarshal creates the recorded class and puts back the key and value found at each
 * index.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JaxbMap_Primitive_Primitive_Adapter extends XmlAdapter<Map_Primitive_Primitive_Wrapper, Map<Object,Object>> {

	@Override
	public Map_Primitive_Primitive_Wrapper marshal(Map<Object, Object> v) throws Exception {
		if (v == null) {
			return null;
		}
		Map_Primitive_Primitive_Wrapper wrapper = new Map_Primitive_Primitive_Wrapper();
		wrapper.setMapClass(v.getClass());

		// Example: a HashMap {x=1, y=2} gives mapClass HashMap, keys [x, y] and values [1, 2], in
		// that iteration order.
		for (Object key : v.keySet()) {
			wrapper.addMapEntry(key, v.get(key));
		}
		return wrapper;
	}

	@Override
	public Map<Object, Object> unmarshal(Map_Primitive_Primitive_Wrapper v) throws Exception {
		if (v == null) {
			return null;
		}
		// Key i pairs with value i because addMapEntry appends to both lists together.
		Map<Object,Object> map = (Map<Object,Object>) v.getMapClass().newInstance();
		int sz = v.getSize();
		for(int i=0;i<sz;i++){
			map.put(v.getKey(i), v.getValue(i));
		}
		return map;
	}

}
