/*
 * Stores a flat map as parallel key and value lists, plus the map's concrete class, so JAXB can
 * bind it as an XML root element. JaxbMap_Primitive_Primitive_Adapter fills it through setMapClass
 * and addMapEntry. It reads each pair back by index using getSize, getKey and getValue.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class Map_Primitive_Primitive_Wrapper {

	@XmlElement
	private List<Object> keys;
	@XmlElement
	private List<Object> values;
	@XmlElement
	private Class mapClass;

	public Map_Primitive_Primitive_Wrapper() {
		// Default constructor needed for JAXB
		keys = new ArrayList<Object>();
		values = new ArrayList<Object>();
	}

	public void setMapClass(Class mapClass) {
		this.mapClass = mapClass;
	}

	@XmlTransient
	public Class getMapClass() {
		return mapClass;
	}

	/**
	 * Appends the key and the value together so their indexes stay equal. For example, two calls
	 * give keys [k1, k2] and values [v1, v2].
	 */
	public void addMapEntry(Object key, Object value) {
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

	public Object getValue(int index) {
		return values.get(index);
	}

}
