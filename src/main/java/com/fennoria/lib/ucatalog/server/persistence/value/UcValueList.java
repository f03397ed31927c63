/*
 * Holds a list-type catalog value as two item sets. listItems holds shared items of the value
 * type, linked through a join table; ownListItems holds items that belong to this value and are
 * cascaded with it. The first call of each getter snapshots its set as the original.
 * fixResetValuePoint moves that snapshot forward and resetValue goes back to it, while isChanged
 * compares the current and original sets by sorted item ids, plus the deprecated user value.
 * setValue resolves indices, numeric strings or item names through the value type list.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PostLoad;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Object, which represents a value of type list
 */
@Entity
@Table(name = "UC_VALUELIST")
@PrimaryKeyJoinColumn(name = "VALUELISTID", referencedColumnName = "VALUEID")
public class UcValueList extends UcValue {

	private static final long serialVersionUID = 1L;

	/**
	 * Items chosen from the value type's list; setValue, removeListItem, hasListItem and contains
	 * work only on this set.
	 */
	private Set<UcListItem> listItems;
	/**
	 * Items owned by this value; its getter swaps a plain set for a sorted TreeSet copy, so
	 * iteration follows the items' natural order.
	 */
	private Set<UcListItem> ownListItems;
	
	@Deprecated
	private String userValue;
	
	/**
	 * Each flag is set by the first call of the matching getter or setter; after that, reads no
	 * longer overwrite the original snapshot.
	 */
	private boolean listItemsLoaded;
	private boolean ownListItemsLoaded;
	@Deprecated
	private boolean userValueLoaded;
	
	/**
	 * HashSet copies taken at first read or by fixResetValuePoint; resetValue restores from them
	 * and isChanged compares against them.
	 */
	private Set<UcListItem> originalListItems;
	private Set<UcListItem> originalOwnListItems;
	@Deprecated
	private String originalUserValue;

	/**
	 * Filled by addSelectedOwnListItemId and emptied by cleanSelectedOwnListItemIds; no other
	 * method in this class reads it.
	 */
	private Set<String> selectedOwnListItemIds;
	
	@Deprecated
	@Column(name = "USERVALUE")
	public String getUserValue() {
		return userValue;
	}

	@Deprecated
	public void setUserValue(String userValue) {
		// Only the first call records the original, so later edits are measured against the first
		// value set.
		if (!userValueLoaded) {
			// value has been loaded for the first time from persistence
			originalUserValue = userValue;
			userValueLoaded = true;
		}
		this.userValue = userValue;
	}
	
	@Override
	public void setValue(Object objValue) {
		// Clears both sets and refills only listItems, so any own items are dropped. For example,
		// "3" becomes index 3, "Red" is looked up by name, a UcValueList adds the indices from
		// both of its sets, and any other object must be an Integer or the cast fails.
		Set<Integer> indicies = new HashSet<Integer>();
		if(objValue != null){
			if(objValue instanceof String){
				String strValue = ((String)objValue);
				// Integer.valueOf throws NumberFormatException for a non-numeric string; that is
				// caught here to fall back on a name lookup. An unknown name adds nothing.
				try{
					//try to get index from String
					indicies.add(Integer.valueOf(strValue));
				}catch (Exception exc) {
					//try to get list item by name
					UcListItem listItem = getValueTypeList().getListItemByName(strValue);
					if(listItem != null){
						indicies.add(listItem.getIndex());
					}
				}
			}else if(objValue instanceof UcValueList){
				indicies.addAll(((UcValueList)objValue).getListItemIndicies());
			}else{
				indicies.add((Integer)objValue);
			}
		}
		if (listItems != null) {
			listItems.clear();
		}
		if (ownListItems != null) {
			ownListItems.clear();
		}
		if (!indicies.isEmpty()) {
			for(Integer index : indicies){
				UcListItem lItem = getValueTypeList().getListItemByIndex(index);
				// Indices that have no item in the value type list are skipped without error.
				if(lItem == null){
					continue;
				}
				getNotNullListItems().add(lItem);
			}
		}
	}

	@ManyToMany(cascade = { CascadeType.REFRESH, CascadeType.MERGE }, fetch = FetchType.EAGER)
	@JoinTable(name = "UC_VALUELISTLISTITEM", joinColumns = @JoinColumn(name = "VALUELISTID"),
								inverseJoinColumns = @JoinColumn(name = "LISTITEMID"))
	@OrderBy("index")
	public Set<UcListItem> getListItems() {
		// The first call copies the current set into originalListItems, so the snapshot reflects
		// whatever the set held when first read. Any exception during the copy is swallowed and
		// leaves the flag false, so the next call tries again.
		if (!listItemsLoaded) {
			// on the first call from persistence for the items
			try {
				originalListItems = listItems != null ? new HashSet<UcListItem>(listItems) : null;
				listItemsLoaded = true;
			} catch (Exception exc) {}
		}
		return listItems;
	}

	@Transient
	public Set<UcListItem> getOriginalListItems() {
		return originalListItems;
	}

	public void setListItems(Set<UcListItem> listItems) {
		this.listItems = listItems;
	}

	@Transient
	public Set<UcListItem> getNotNullListItems() {
		// Goes through getListItems so the original snapshot is taken before a fresh TreeSet
		// replaces the null set.
		if (getListItems() == null) {
			listItems = new TreeSet<UcListItem>();
		}
		return listItems;
	}

	@Transient
	public UcListItem getSingleListItem() {
		// Prefers the lone shared item, then the lone own item, else null. For example, with two
		// shared items and one own item it returns the own item.
		if (getListItems() != null && getListItems().size() == 1) {
			return (UcListItem)listItems.toArray()[0];
		}
		if (getOwnListItems() != null && getOwnListItems().size() == 1) {
			return (UcListItem)ownListItems.toArray()[0];
		}
		return null;
	}

	/**
	 * Removes at most one item: the first one the iterator meets with that index.
	 */
	public void removeListItem(int listItemIndex) {
		if (getListItems() != null) {
			for (Iterator<UcListItem> listItemsIterator = listItems.iterator(); listItemsIterator.hasNext();) {
				UcListItem listItem = listItemsIterator.next();
				if (listItem.getIndex() == listItemIndex) {
					listItemsIterator.remove();
					break;
				}
			}
		}
	}

	public boolean hasListItem(int listItemIndex) {
		boolean result = false;
		if (getListItems() != null) {
			for (Iterator<UcListItem> listItemsIterator = listItems.iterator(); listItemsIterator.hasNext();) {
				UcListItem listItem = listItemsIterator.next();
				if (listItem.getIndex() == listItemIndex) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Transient
	public Set<Integer> getListItemIndicies() {
		Set<Integer> listItemIndicies = new HashSet<Integer>();
		if (getListItems() != null) {
			for (Iterator<UcListItem> listItemsIterator = listItems.iterator(); listItemsIterator.hasNext();) {
				UcListItem listItem = listItemsIterator.next();
				listItemIndicies.add(listItem.getIndex());
			}
		}
		if (getOwnListItems() != null) {
			for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
				UcListItem listItem = listItemsIterator.next();
				listItemIndicies.add(listItem.getIndex());
			}
		}
		return listItemIndicies;
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "VALUELISTID")
	public Set<UcListItem> getOwnListItems() {
		if (!ownListItemsLoaded) {
			// own list on the first call from persistence of the items
			try {
				originalOwnListItems = ownListItems != null? new HashSet<UcListItem>(ownListItems) : null;
				ownListItemsLoaded = true;
			} catch (Exception exc) {}
		}
		// A plain set, whether set by setOwnListItems or by the persistence provider, is replaced
		// with a sorted copy. The field itself is swapped, and the items must be mutually
		// comparable for the TreeSet.
		if(ownListItems != null && ! SortedSet.class.isAssignableFrom(ownListItems.getClass())){
			SortedSet<UcListItem> sortedListItems = new TreeSet<UcListItem>();
			sortedListItems.addAll(ownListItems);
			ownListItems = sortedListItems;
		}
		return ownListItems;
	}

	public void setOwnListItems(Set<UcListItem> ownListItems) {
		this.ownListItems = ownListItems;
	}
	
	@Override
	@Transient
	public String getStringValue() {
		// Shared names come first, then own names, each followed by ", ". For example, A and B
		// give "A, B, ", which the trim below turns into "A, B". With no items the result is an
		// empty string.
		StringBuilder stringValue = new StringBuilder();
		if (getListItems() != null && !getListItems().isEmpty()) {
			for (Iterator<UcListItem> listItemsIterator = listItems.iterator(); listItemsIterator.hasNext();) {
				stringValue.append(listItemsIterator.next().getName()).append(", ");
			}
		}
		if (getOwnListItems() != null && !getOwnListItems().isEmpty()) {
			for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
				stringValue.append(listItemsIterator.next().getName()).append(", ");
			}
		}
		if (stringValue.length() > 0) {
			// Removes the final two-character separator.
			stringValue.delete(stringValue.length() - 2, stringValue.length());
		}
		return stringValue.toString();
	}

	@Transient
	public UcValueTypeList getValueTypeList() {
		return (UcValueTypeList) getValueType();
	}

	@Transient
	public Set<String> getSelectedOwnListItemIds() {
		return selectedOwnListItemIds;
	}

	public void cleanSelectedOwnListItemIds() {
		if (selectedOwnListItemIds != null) {
			selectedOwnListItemIds.clear();
		} else {
			selectedOwnListItemIds = new HashSet<String>();
		}
	}

	public void addSelectedOwnListItemId(String selectedOwnListItemId) {
		if (selectedOwnListItemIds == null) {
			selectedOwnListItemIds = new HashSet<String>();
		}
		selectedOwnListItemIds.add(selectedOwnListItemId);
	}

	@Override
	@Transient
	public boolean isEmpty() {
		// A null set and an empty set both count as no selection.
		return (getListItems() == null || getListItems().isEmpty()) && (getOwnListItems() == null || getOwnListItems().isEmpty());
	}

	@Override
	public void fixResetValuePoint() {
		// Copies rather than aliases the sets, so later edits to the live sets don't move the
		// reset point.
		originalListItems = listItems != null ? new HashSet<UcListItem>(listItems) : null;
		originalOwnListItems = ownListItems != null ? new HashSet<UcListItem>(ownListItems) : null;
	}

	@Override
	public void resetValue() {
		// The restored sets are HashSets; the next getOwnListItems call sorts ownListItems again.
		// The snapshots stay in place, so reset can be repeated.
		listItems = originalListItems != null ? new HashSet<UcListItem>(originalListItems) : null;
		ownListItems = originalOwnListItems != null ? new HashSet<UcListItem>(originalOwnListItems) : null;
	}

	@Override
	@Transient
	public boolean isChanged() {
		// Until a getter or the user value setter has run, no original exists, so the value counts
		// as unchanged.
		if(!listItemsLoaded && !ownListItemsLoaded && !userValueLoaded){
			// if all lists and user value have not been loaded from persistence store,
			// the value can't be changed
			return false;
		}

		// Compares when both sets exist, or when one is null and the other has items; a null set
		// against an empty one is no change. Sizes are checked first. The ids are then sorted in
		// TreeSets and joined with commas, so order is ignored: originals {b, a} and current {a,
		// b} both give "a,b".
		if (originalListItems != null && listItems != null || originalListItems == null && listItems != null && !listItems.isEmpty()
				|| listItems == null && originalListItems != null && !originalListItems.isEmpty()) {
			if (originalListItems == null || listItems == null) {
				return true;
			}
			if (listItems.size() != originalListItems.size()) {
				return true;
			}
			Set<String> originalListItemIds = new TreeSet<String>();
			for (Iterator<UcListItem> listItemsIterator = originalListItems.iterator(); listItemsIterator.hasNext();) {
				originalListItemIds.add(listItemsIterator.next().getId());
			}
			Set<String> listItemIds = new TreeSet<String>();
			for (Iterator<UcListItem> listItemsIterator = listItems.iterator(); listItemsIterator.hasNext();) {
				listItemIds.add(listItemsIterator.next().getId());
			}
			String idString1 = TextUtils.stringCollection2String(originalListItemIds, ",");
			String idString2 = TextUtils.stringCollection2String(listItemIds, ",");
			if (!idString1.equals(idString2)) {
				return true;
			}
		}
		// The same test is applied to the own items.
		if (originalOwnListItems != null && ownListItems != null || originalOwnListItems == null && ownListItems != null && !ownListItems.isEmpty()
				|| ownListItems == null && originalOwnListItems != null && !originalOwnListItems.isEmpty()) {
			if (originalOwnListItems == null || ownListItems == null) {
				return true;
			}
			if (ownListItems.size() != originalOwnListItems.size()) {
				return true;
			}
			Set<String> originalOwnListItemIds = new TreeSet<String>();
			for (Iterator<UcListItem> listItemsIterator = originalOwnListItems.iterator(); listItemsIterator.hasNext();) {
				originalOwnListItemIds.add(listItemsIterator.next().getId());
			}
			Set<String> ownListItemIds = new TreeSet<String>();
			for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
				ownListItemIds.add(listItemsIterator.next().getId());
			}
			String idString1 = TextUtils.stringCollection2String(originalOwnListItemIds, ",");
			String idString2 = TextUtils.stringCollection2String(ownListItemIds, ",");
			if (!idString1.equals(idString2)) {
				return true;
			}
		}
		// The deprecated user value decides last. Null and empty count alike, so going from null
		// to "" is no change, while "x" to "" is one.
		if(originalUserValue != null && !"".equals(originalUserValue)){
			if(userValue != null && !"".equals(userValue)){
				return !userValue.equals(originalUserValue);
			}else{
				return true;
			}
		}else{
			return userValue != null && !"".equals(userValue);
		}

	}
	
	@PostLoad
	public void postLoad(){
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy gets its own HashSets for the live and original sets, but the items inside are
		// shared. The loaded flags are copied, so the copy takes no fresh snapshot on its first
		// read when the flags are already set.
		UcValueList newValueList = (UcValueList)super.clone();
		if (getListItems() != null) {
			Set<UcListItem> newListItems = new HashSet<UcListItem>();
			for (Iterator<UcListItem> listItemsIterator = listItems.iterator(); listItemsIterator.hasNext();) {
				newListItems.add(listItemsIterator.next());
			}
			newValueList.setListItems(newListItems);
		}
		if(getOwnListItems() != null){
			Set<UcListItem> newOwnListItems = new HashSet<UcListItem>();
			for (Iterator<UcListItem> listItemsIterator = ownListItems.iterator(); listItemsIterator.hasNext();) {
				newOwnListItems.add(listItemsIterator.next());
			}
			newValueList.setOwnListItems(newOwnListItems);
		}
		newValueList.userValue = userValue;
		if(originalListItems != null){
			Set<UcListItem> newOriginalListItems = new HashSet<UcListItem>();
			for (Iterator<UcListItem> listItemsIterator = originalListItems.iterator(); listItemsIterator.hasNext();) {
				newOriginalListItems.add(listItemsIterator.next());
			}
			newValueList.originalListItems = newOriginalListItems;
		}
		if(originalOwnListItems != null){
			Set<UcListItem> newOriginalOwnListItems = new HashSet<UcListItem>();
			for (Iterator<UcListItem> listItemsIterator = originalOwnListItems.iterator(); listItemsIterator.hasNext();) {
				newOriginalOwnListItems.add(listItemsIterator.next());
			}
			newValueList.originalOwnListItems = newOriginalOwnListItems;
		}
		newValueList.userValue = userValue;
		newValueList.userValueLoaded = userValueLoaded;
		newValueList.listItemsLoaded = listItemsLoaded;
		newValueList.ownListItemsLoaded = ownListItemsLoaded;
		return newValueList;
	}

	@Override
	public boolean equals(Object obj) {
		// An Integer is compared with the index of the lone shared item. The result is true only
		// when listItems holds exactly one item and that item has the given index.
		if (obj instanceof Integer) {
			return getListItems() != null && getListItems().size() == 1 && getSingleListItem().getIndex() == (Integer)obj;
		}
		if (obj != null && obj.getClass().equals(int.class)) {
			return getListItems() != null && getListItems().size() == 1 && getSingleListItem().getIndex() == (Integer)obj;
		}
		if(!super.equals(obj)){
			return false;
		}
		if(obj instanceof UcValueList){
			UcValueList valueList = (UcValueList)obj;
			// Null and empty user values count as equal; two non-null values must match exactly.
			if(userValue == null && valueList.userValue != null && !"".equals(valueList.userValue) || 
							valueList.userValue == null && userValue != null && !"".equals(userValue)){
				return false;
			}
			if(userValue != null && valueList.userValue != null && !userValue.equals(valueList.userValue)){
				return false;
			}
			// A null set equals an empty one; otherwise the sets are compared as sets of item ids,
			// ignoring order and any other item state.
			if(getListItems() == null && valueList.getListItems() != null && !valueList.getListItems().isEmpty() ||
							valueList.getListItems() == null && getListItems() != null && !getListItems().isEmpty()){
				return false;
			}
			if(getOwnListItems() == null && valueList.getOwnListItems() != null && !valueList.getOwnListItems().isEmpty() ||
							valueList.getOwnListItems() == null && getOwnListItems() != null && !getOwnListItems().isEmpty()){
				return false;
			}
			if(getListItems() != null && valueList.getListItems() != null){
				Set<String> thisListItemsIds = new TreeSet<String>();
				Set<String> otherListItemsIds = new TreeSet<String>();
				for(UcListItem listItem : listItems){
					thisListItemsIds.add(listItem.getId());
				}
				for(UcListItem listItem : valueList.listItems){
					otherListItemsIds.add(listItem.getId());
				}
				if(!thisListItemsIds.equals(otherListItemsIds)){
					return false;
				}
			}
			if(getOwnListItems() != null && valueList.getOwnListItems() != null){
				Set<String> thisOwnListItemsIds = new TreeSet<String>();
				Set<String> otherOwnListItemsIds = new TreeSet<String>();
				for(UcListItem listItem : ownListItems){
					thisOwnListItemsIds.add(listItem.getId());
				}
				for(UcListItem listItem : valueList.ownListItems){
					otherOwnListItemsIds.add(listItem.getId());
				}
				if(!thisOwnListItemsIds.equals(otherOwnListItemsIds)){
					return false;
				}
			}
		}else{
			return false;
		}

		return true;
	}

	/**
	 * Only shared items are searched; own items never match.
	 */
	public boolean contains(int listItemIndex) {
		if (getListItems() == null || getListItems().isEmpty()) {
			return false;
		}
		if (getListItems().size() == 1) {
			return getSingleListItem().getIndex() == listItemIndex;
		}
		for (UcListItem listItem : getListItems()) {
			if (listItem.getIndex() == listItemIndex) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent) {
		// An empty value is written as an empty JSON string.
		if (isEmpty()) {
			return "\"\"";
		}
		// When the type allows one selection, the value is the single quoted name from
		// getSingleListItem. Otherwise it is an array of shared names followed by own names.
		if (getValueTypeList().getMaxSelectedAmount() == 1) {
			return "\"" + escapeJson(getSingleListItem().getName()) + "\"";
		}
		StringBuilder json = new StringBuilder("[");
		if (getListItems() != null) {
			for (UcListItem listItem : getListItems()) {
				json.append("\"" + escapeJson(listItem.getName()) + "\"");
				json.append(", ");
			}
		}
		if (getOwnListItems() != null) {
			for (UcListItem listItem : getOwnListItems()) {
				json.append("\"" + escapeJson(listItem.getName()) + "\"");
				json.append(", ");
			}
		}
		// Deletes only the last comma, so two items A and B produce ["A", "B" ], with a space
		// before the bracket. The value is non-empty here, so at least one comma exists.
		json.deleteCharAt(json.lastIndexOf(","));
		json.append("]");
		return json.toString();
	}

	private static String escapeJson(String text) {
		// Backslashes are escaped before quotes, so the backslash added in front of a quote is not
		// doubled.
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public String toString() {
		return super.toString() + 
			", user value: " + userValue +
			", selected items: " + listItems;
	}

}
