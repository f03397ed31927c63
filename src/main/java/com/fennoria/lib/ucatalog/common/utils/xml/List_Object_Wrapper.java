/*
 * Holds a list's elements and its concrete class in a form JAXB can bind as an XML root element.
 * JaxbList_Object_Adapter fills it with setListClass and addListEntry. It reads the list back
 * through getListClass, getSize and getValue.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class List_Object_Wrapper {

	@XmlElement
	private List<Object> values;
	@XmlElement
	private Class listClass;
	
	/**
	 * Creates the empty element list so that addListEntry can append right after construction.
	 */
	public List_Object_Wrapper() {
		// Default constructor needed for JAXB
		values = new ArrayList<Object>();
	}

	public void setListClass(Class listClass) {
		this.listClass = listClass;
	}
	
	@XmlTransient
	public Class getListClass() {
		return listClass;
	}
	
	public void addListEntry(Object value) {
		values.add(value);
	}

	@XmlTransient
	public int getSize() {
		return values.size();
	}
	
	public Object getValue(int index) {
		return values.get(index);
	}

}
