/*
 * Builds an ordering key for hierarchy objects from an optional prefix, a position index, an
 * optional name and an optional suffix. toString joins the non-empty parts with underscores, and
 * compareTo orders keys by comparing those strings. equals and hashCode compare the four fields
 * directly. Changing the index, prefix or suffix after a key sits in a sorted or hashed collection
 * leaves it misplaced.
 */
package com.fennoria.lib.ucatalog.server.persistence;

import com.fennoria.lib.ucatalog.common.utils.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public class HierarchyObjectSortKey implements IHierarchyObjectSortKey, Comparable<Object>, Serializable {

	private static final long serialVersionUID = 1L;
	
	protected long positionIndex;
	protected String name;
	
	private String prefix;
	private String suffix;

	/**
	 * Leaves the index at 0 and the name null, skipping the substitution the other constructor
	 * applies.
	 */
	public HierarchyObjectSortKey() {
	}
	
	/**
	 * A position index of 0 is replaced by 99999999 so that unpositioned objects sort last.
	 */
	public HierarchyObjectSortKey(long positionIndex, String name) {
		super();
		this.name = name;
		if ( positionIndex == 0 ) {
			positionIndex = 99999999;
		}
		this.positionIndex = positionIndex;
	}
	
	public long getPositionIndex() {
		return this.positionIndex;
	}

	/**
	 * Stores the index as given, with no replacement of 0, unlike the two-argument constructor.
	 */
	public void overwritePositionIndex(long positionIndex) {
		this.positionIndex = positionIndex;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}	

	public int compareTo(Object obj)
	{
		if ( !(obj instanceof HierarchyObjectSortKey) ) {
			return (-1);
		}
		HierarchyObjectSortKey otherSortKey = (HierarchyObjectSortKey)obj;
		String sortKey = this.toString();
		String otherSortKey1 = otherSortKey.toString();
		// Plain String order, char by char: the prefix decides first, then the formatted index
		// text, then name and suffix.
		if (!sortKey.equals(otherSortKey1)) {
			return sortKey.compareTo(otherSortKey1);
		} else {
			return 0;
		}
	}
	
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		if (prefix != null && !"".equals(prefix)) {
			builder.append(prefix);
			builder.append('_');
		}
		// Example: prefix "A", index 5, name "Road" and no suffix give "A_", then 5 as rendered by
		// sortLongDecimalFormat, then "_Road".
		builder.append(TextUtils.sortLongDecimalFormat.format(this.positionIndex));
		if (name != null && !"".equals(name)) {
			builder.append('_');
			builder.append(name);
		}
		if (suffix != null && !"".equals(suffix)) {
			builder.append('_');
			builder.append(suffix);
		}
		return builder.toString();
	}
	
	public boolean equals(Object obj)
	{
		if ( !(obj instanceof HierarchyObjectSortKey) ) {
			return (false);
		}
		HierarchyObjectSortKey otherSortKey = (HierarchyObjectSortKey)obj;
		
		if ( (this.positionIndex == otherSortKey.positionIndex) && 
			((name != null && otherSortKey.name != null && name.equals(otherSortKey.name)) || (name == null && otherSortKey.name == null)) &&
			((prefix != null && otherSortKey.prefix != null && prefix.equals(otherSortKey.prefix)) || (prefix == null && otherSortKey.prefix == null)) &&
			((suffix != null && otherSortKey.suffix != null && suffix.equals(otherSortKey.suffix)) || (suffix == null && otherSortKey.suffix == null))) {
			return true;
		} else {
			return false;
		}
	}

	public int hashCode()
	{
		return Objects.hash(this.positionIndex, name, prefix, suffix);
	}

}
