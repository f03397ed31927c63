/*
 * JPA entity for a choice-list value type in UC_VALUETYPELIST, keyed by the parent's VALUETYPEID.
 * It holds selection limits, a user-value flag, an external list name, a non-persisted yes/no flag
 * and an eagerly loaded, cascaded set of list items ordered by index. Lookup maps by index and by
 * name are built lazily from that set and are dropped by addListItem and setListItems. clone
 * deep-copies the items, while copy takes item ids from this instance by index.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="UC_VALUETYPELIST")
@PrimaryKeyJoinColumn(name="VALUETYPELISTID", referencedColumnName="VALUETYPEID")
public class UcValueTypeList extends UcValueType {

	private static final long serialVersionUID = 1L;
	private int minSelectedAmount;
	private int maxSelectedAmount;
	private Set<UcListItem> listItems;
	private boolean userValueAllowed;
	/**
	 * Not mapped to a column, so an entity loaded from the database starts with false.
	 */
	private boolean yesNo;
	private String externalList;
	/**
	 * Caches over listItems; null means the map is rebuilt on the next lookup.
	 */
	private Map<Integer,UcListItem> listItemsByIndex;
	private Map<String,UcListItem> listItemsByName;

	/*
	 * min selected amount
	 */
	@Column(name="MINSELECTEDAMOUNT")
	public int getMinSelectedAmount() {
		return minSelectedAmount;
	}
	public void setMinSelectedAmount(int minSelectedAmount) {
		this.minSelectedAmount = minSelectedAmount;
	}


	/*
	 * max selected amount
	 */	
	@Column(name="MAXSELECTEDAMOUNT")
	public int getMaxSelectedAmount() {
		return maxSelectedAmount;
	}
	public void setMaxSelectedAmount(int maxSelectedAmount) {
		this.maxSelectedAmount = maxSelectedAmount;
	}

	/*
	 * user value allowed
	 */	
	@Column(name="USERVALUEALLOWED")
	public boolean getUserValueAllowed() {
		return userValueAllowed;
	}
	public void setUserValueAllowed(boolean userValueAllowed) {
		this.userValueAllowed = userValueAllowed;
	}

	/*
	 * external list
	 */
	@Column(name="EXTERNALLIST")
	public String getExternalList() {
		return externalList;
	}
	public void setExternalList(String externalList) {
		this.externalList = externalList;
	}

	/*
	 * yes/no value type?
	 */
	@Transient
	public boolean getYesNo() {
		return yesNo;
	}
	public void setYesNo(boolean yesNo) {
		this.yesNo = yesNo;
	}	
		

	// List items
	@OneToMany(cascade=CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name="VALUETYPELISTID")
	@OrderBy("index")
	public Set<UcListItem> getListItems() {
		// The live set is returned; changes made through it do not reset the caches, so
		// getListItemByIndex may answer from a stale map.
		return listItems;
	}

	/**
	 * Returns a new list in set order without deleted items; a null set gives an empty list.
	 */
	@Transient
	public ArrayList<UcListItem> getActiveListItems() {
		ArrayList<UcListItem> activeListItems = new ArrayList<UcListItem>(getListItems() != null ? getListItems().size() : 0);
		if (getListItems() != null) {
			for (UcListItem listItem : getListItems()) {
				if (listItem.getDeleted())
					continue;
				activeListItems.add(listItem);
			}
		}
		return activeListItems;
	}
	
    /**
     * The LinkedHashSet keeps insertion order. Both lookup caches are cleared here.
     */
    public void addListItem(UcListItem listItem) {
        // Only this path creates a LinkedHashSet; an item already present is not added again, yet
        // both caches are still cleared.
        if (listItems == null)
        	listItems = new LinkedHashSet<UcListItem>();
        listItems.add(listItem);
        listItemsByIndex = null;
        listItemsByName = null;
    }
	
    public void setListItems(Set<UcListItem> listItems) {
		// Both lookup caches are dropped.
		this.listItems = listItems;
		this.listItemsByIndex = null; // Reset cache
		this.listItemsByName = null;
	}
    
	/**
	 * The map is built once from every item, deleted ones included, and for a shared index the
	 * later item wins. With items at indexes 0, 1 and 2, index 5 gives null; a null set also gives
	 * null.
	 */
	@Transient
	public UcListItem getListItemByIndex(int listItemIndex) {
		if (listItems != null) {
			if (listItemsByIndex == null) {
				listItemsByIndex = new HashMap<Integer,UcListItem>();
				for (UcListItem listItem : listItems)
					listItemsByIndex.put(listItem.getIndex(), listItem);
			}
			return listItemsByIndex.get(listItemIndex);
		}
		return null;
	}
	
	/**
	 * Linear scan with no cache; the last matching item wins, and a null listItemId throws
	 * NullPointerException once the set has items.
	 */
	@Transient
	public UcListItem getListItemById(String listItemId) {
		UcListItem listItem = null;
		if (listItems != null && !listItems.isEmpty()) {
			for (UcListItem _listItem : listItems) {
				if (listItemId.equals(_listItem.getId()))
					listItem = _listItem;
			}
		}
		return listItem;
	}
	
	@Transient
	public UcListItem getListItemByName(String listItemName) {
		if (listItems != null) {
			// A miss rebuilds the whole map, so an absent name rescans the set on each call; for
			// duplicate names the last item wins.
			if (listItemsByName == null || listItemsByName.get(listItemName) == null) { // Cache is empty or the requested list item is not cached yet
				if (listItemsByName == null)
					listItemsByName = new HashMap<String,UcListItem>();
				else 
					listItemsByName.clear();
				for (UcListItem listItem : listItems)
					listItemsByName.put(listItem.getName(), listItem);
			}
			return listItemsByName.get(listItemName);
		}
		return null;
	}
	
	@Transient
	@Override
	public UcValueTypeListUIExtension getUIExtension() {
		if(uiExtension==null) {
			uiExtension = new UcValueTypeListUIExtension();
		}
		return (UcValueTypeListUIExtension) uiExtension;
	}
	
	@Transient
	@Override
	public UcValueTypeDBExtension getDBExtension() {
		if(dbExtension==null) {
			dbExtension = new UcValueTypeListDBExtension();
		}
		return dbExtension;
	}
	

	
	/**
	 * Each copied item takes the id of this instance's item with the same index; an index missing
	 * here makes getListItemByIndex return null and getId throw NullPointerException.
	 */
	@Override
	public UcValueType copy() {
		UcValueTypeList valueType = (UcValueTypeList)super.copy();
		if (valueType.listItems != null)
			for (UcListItem listItem : valueType.listItems)
				listItem.setId(getListItemByIndex(listItem.getIndex()).getId());
		return valueType;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// List items are cloned one by one into a new ordered set. setListItems also clears the
		// copy's lookup caches.
		UcValueTypeList newValueType = (UcValueTypeList)super.clone();

		newValueType.setMaxSelectedAmount(maxSelectedAmount);
		newValueType.setMinSelectedAmount(minSelectedAmount);
		newValueType.setUserValueAllowed(userValueAllowed);
		
		if(listItems!=null) {			
			Set<UcListItem> copyListItems = new LinkedHashSet<UcListItem>(listItems.size());
			for(UcListItem listItem:listItems) {
				copyListItems.add((UcListItem)listItem.clone());
			}
			newValueType.setListItems(copyListItems);
		}
		
		// Only the default-to-first-option setting is carried over; getUIExtension creates the
		// extension on either object when it is absent.
		newValueType.getUIExtension().setDefaultToFirstOption(getUIExtension().isDefaultToFirstOption());
		
		return newValueType;
	}
	
	@Override
	public String toString() {
		return super.toString() + ", min selected amount: " + minSelectedAmount + ", max selected amount: " + maxSelectedAmount + ", user value allowed: " + userValueAllowed
				+ "\nlist items: " + listItems; 
	}
}
