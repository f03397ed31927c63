/*
 * Stores a map as two parallel lists, keys and List values, plus the map's concrete class, so JAXB
 * can bind it as an XML root element. JaxbMap_Primitive_List_Adapter fills it through setMapClass
 * and addMapEntry. It reads the map back by index with getSize, getKey and getValue.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class Map_Primitive_List_Wrapper {

	@XmlElement
	private List<Object> keys;
	/**
	 * JAXB applies this adapter to each element, so every value list is written as a
	 * List_Object_Wrapper that also keeps its own list class.
	 */
	@XmlJavaTypeAdapter(JaxbList_Object_Adapter.class)
	private List<List> values;
	@XmlElement
	private Class mapClass;

	public Map_Primitive_List_Wrapper() {
		// Default constructor needed for JAXB
		keys = new ArrayList<Object>();
		values = new ArrayList<List>();
	}

	public void setMapClass(Class mapClass) {
		this.mapClass = mapClass;
	}

	@XmlTransient
	public Class getMapClass() {
		return mapClass;
	}

	/**
	 * Appends to both lists together, which keeps keys and values aligned by index.
	 */
	public void addMapEntry(Object key, List value) {
		keys.add(key);
		values.add(value);
	}

	@XmlTransient
	public int getSize() {
		return keys.size();
	}

	public Object getKey(int index) {
		return keys.get(index);
	}

	public List getValue(int index) {
		return values.get(index);
	}

}
