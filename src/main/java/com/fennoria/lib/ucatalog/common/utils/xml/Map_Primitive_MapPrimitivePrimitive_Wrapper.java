/*
 * Stores a map of maps as parallel key and inner-map lists, plus the outer map's concrete class,
 * for JAXB to bind as an XML root element. JaxbMap_Primitive_MapPrimitivePrimitive_Adapter fills
 * it with setMapClass and addMapEntry. It rebuilds the map through getSize, getKey and getValue.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class Map_Primitive_MapPrimitivePrimitive_Wrapper {

	@XmlElement
	private List<Object> keys;
	/**
	 * JAXB applies this adapter to each inner map, turning it into a
	 * Map_Primitive_Primitive_Wrapper that records that map's own class.
	 */
	@XmlJavaTypeAdapter(JaxbMap_Primitive_Primitive_Adapter.class)
	private List<Map> values;
	@XmlElement
	private Class mapClass;

	public Map_Primitive_MapPrimitivePrimitive_Wrapper() {
		// Default constructor needed for JAXB
		keys = new ArrayList<Object>();
		values = new ArrayList<Map>();
	}

	public void setMapClass(Class mapClass) {
		this.mapClass = mapClass;
	}

	@XmlTransient
	public Class getMapClass() {
		return mapClass;
	}

	/**
	 * Adding to both lists in one call keeps index i of keys matched with index i of values.
	 */
	public void addMapEntry(Object key, Map value) {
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

	public Map getValue(int index) {
		return values.get(index);
	}

}
