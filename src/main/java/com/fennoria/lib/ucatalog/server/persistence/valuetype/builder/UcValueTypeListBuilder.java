/*
 * Fills a list value type's items from plain strings, from existing items, from their notes, or
 * from id/text pairs.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype.builder;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.ValuePair;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

public class UcValueTypeListBuilder extends UcValueTypeBuilder<UcValueTypeList, UcValueTypeListBuilder> {

	UcValueTypeListBuilder() {
		setValueType(new UcValueTypeList());
		setMetaType(Constants.METATYPE_LIST);
	}

	/**
	 * Appends items whose id and index both come from their position, with the id read before the
	 * increment, so ("a","b") gives ("0",0,"a") and ("1",1,"b").
	 */
	public UcValueTypeListBuilder setListItems(String... listItems) {
		int index = 0;
		for (String listItem : listItems) {
			getValueType().addListItem(new UcListItem(String.valueOf(index), index++, listItem));
		}
		return this;
	}

	/**
	 * Replaces the items rather than appending. The LinkedHashSet keeps the collection's order and
	 * drops items that are equal under UcListItem's own equality.
	 */
	public UcValueTypeListBuilder setListItems(Collection<UcListItem> listItems) {
		getValueType().setListItems(new LinkedHashSet<UcListItem>(listItems));
		return this;
	}

	/**
	 * Replaces the items with copies that keep each id and index but take the note as their text.
	 */
	public UcValueTypeListBuilder setListItemsFromNotes(Collection<UcListItem> listItems) {
		getValueType().setListItems(new LinkedHashSet<UcListItem>(listItems.stream().map(listItem -> {
			return new UcListItem(listItem.getId(), listItem.getIndex(), listItem.getNote());
		}).collect(Collectors.toList())));
		return this;
	}

	/**
	 * Appends items whose id comes from the pair's first value and whose index comes from
	 * position, so (7,"x"),(3,"y") gives ("7",0,"x") and ("3",1,"y").
	 */
	public UcValueTypeListBuilder valuePairs2ListItems(Collection<ValuePair<Integer, String>> listItems) {
		int index = 0;
		for (ValuePair<Integer, String> listItem : listItems) {
			getValueType().addListItem(new UcListItem(String.valueOf(listItem.getValue1()), index++, listItem.getValue2()));
		}
		return this;
	}

}
