/*
 * Records a tag, its search string, a start and end position and an optional set of format names,
 * with a copy method whose result gets its own set.
 */
package com.fennoria.lib.ucatalog.common.utils;

import java.util.HashSet;
import java.util.Set;

class TextFormatPeriod {
	String tagName;
	String searchString;
	int positionStart;
	int positionEnd;
	Set<String> formats;
	
	void addFormat(String format) {
		// The set is created on first use, so formats stays null until a format is added, and a
		// repeated format is stored once.
		if (formats == null) {
			this.formats = new HashSet<>();
		}
		
		formats.add(format);
	}
	
	boolean isFormats() {
		return this.formats != null && !formats.isEmpty();
	}
	
	public TextFormatPeriod copy() {
		TextFormatPeriod newTextFormatPeriod = new TextFormatPeriod();
		newTextFormatPeriod.tagName = this.tagName;
		newTextFormatPeriod.searchString = this.searchString;
		newTextFormatPeriod.positionStart = this.positionStart;
		newTextFormatPeriod.positionEnd = this.positionEnd;
		newTextFormatPeriod.formats = this.formats == null ? null : new HashSet<> (this.formats);
		
		return newTextFormatPeriod;
	}
	
	
	@Override
	public String toString() {
		return "\"" + tagName + "\" \"" + searchString + "\" [" + positionStart + " - " + positionEnd + "]" + formats;
	}
	
	
}
