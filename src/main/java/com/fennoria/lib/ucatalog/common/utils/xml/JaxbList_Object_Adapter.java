/*
 * Lets JAXB write a List<Object> as a List_Object_Wrapper and read it back. marshal records the
 * list's concrete class and copies the elements in iteration order. unmarshal creates that class
 * reflectively and re-adds the elements by index, so both the order and the list type survive.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JaxbList_Object_Adapter extends XmlAdapter<List_Object_Wrapper, List<Object>> {

	@Override
	public List_Object_Wrapper marshal(List<Object> v) throws Exception {
		if (v == null) {
			return null;
		}
		List_Object_Wrapper wrapper = new List_Object_Wrapper();
		// Recording the runtime class lets unmarshal rebuild the same kind of list, for example an
		// ArrayList, rather than a default List.
		wrapper.setListClass(v.getClass());

		for (Object o : v) {
			wrapper.addListEntry(o);
		}
		return wrapper;
	}

	@Override
	public List<Object> unmarshal(List_Object_Wrapper v) throws Exception {
		if (v == null) {
			return null;
		}
		// newInstance needs an accessible no-argument constructor on the recorded class, or it
		// throws.
		List<Object> list = (List<Object>) v.getListClass().newInstance();
		
		int sz = v.getSize();
		for (int i = 0; i < sz; i++) {
			list.add(v.getValue(i));
		}
		return list;
	}

}
