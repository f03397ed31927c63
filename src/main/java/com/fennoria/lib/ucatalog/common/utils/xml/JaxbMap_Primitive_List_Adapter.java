/*
 * Lets JAXB write a Map whose values are Lists as a Map_Primitive_List_Wrapper and read it back.
 * marshal stores the map's concrete class and each key with its value list, in keySet order.
 * unmarshal creates that class reflectively and puts the pairs back by index.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JaxbMap_Primitive_List_Adapter extends XmlAdapter<Map_Primitive_List_Wrapper, Map<Object,List>> {

	@Override
	public Map_Primitive_List_Wrapper marshal(Map<Object, List> v) throws Exception {
		if (v == null) {
			return null;
		}
		Map_Primitive_List_Wrapper wrapper = new Map_Primitive_List_Wrapper();
		wrapper.setMapClass(v.getClass());

		// Keys and values go into two parallel lists at the same index. For example, {a=[1],
		// b=[2]} iterated as a, b gives keys [a, b] and values [[1], [2]].
		for (Object key : v.keySet()) {
			wrapper.addMapEntry(key, v.get(key));
		}
		return wrapper;
	}

	@Override
	public Map<Object, List> unmarshal(Map_Primitive_List_Wrapper v) throws Exception {
		if (v == null) {
			return null;
		}
		// The recorded map class must have an accessible no-argument constructor for newInstance.
		Map<Object,List> map = (Map<Object,List>) v.getMapClass().newInstance();
		int sz = v.getSize();
		for(int i=0;i<sz;i++){
			map.put(v.getKey(i), v.getValue(i));
		}
		return map;
	}

}
