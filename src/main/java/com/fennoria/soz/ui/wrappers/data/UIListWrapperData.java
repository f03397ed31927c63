/*
 * Holds a list wrapper's loaded records with their class and meta object, the record counts, the
 * selected ids with a baseline for change detection, the sort settings and a grid expansion child
 * wrapper. setObjects needs the owning wrapper to be a UIListWrapper. For a wrapper that is not
 * multiple, it sets recordsAmount to the list size, and that in turn sets shownRecordsAmount. A
 * selection baseline must exist, set directly or by the first setSelectedRecordIds call, before
 * isSelectionChanged is asked.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UIListWrapperData extends UIWrapperData {

	// Fields
	private UcClass objectClass;
	private UcObject metaObject;
	private List<UcObject> objects;
	/**
	 * Protected, so a subclass that writes it directly skips the shownRecordsAmount update done by
	 * setRecordsAmount.
	 */
	protected int recordsAmount;
	
	private Set<String> selectedRecordIds;
	private Set<String> originalSelectedRecordIds;
	private boolean originalSelectedRecordIdsInitialized;
	
	private int shownRecordsAmount;
	
	private Set<String> sortableFieldNames;
	private String sortFieldName;
	private int sortFieldNumber;
	private boolean sortAscending = true;
	
	// wrapper для данных GridExpansion
	private UIWrapper gridExpansionWrapper;
	
	// Methods
	// objects
	public List<UcObject> getObjects() {
		return objects;
	}
	public void setObjects(List<UcObject> objects) {
		// objectClass is taken from the first object only. A null or empty list leaves the
		// previous class in place.
		if (objects != null && !objects.isEmpty()) {
			objectClass = objects.get(0).getUcClass();
		}
		this.objects = objects;
		if (!((UIListWrapper)getWrapper()).isMultiple()) {
			setRecordsAmount(this.objects != null ? this.objects.size() : 0);
		}
	}
	// objectClass
	public UcClass getObjectClass() {
		return objectClass;
	}
	public void setObjectClass(UcClass objectClass) {
		this.objectClass = objectClass;
	}
	// metaObject
	public UcObject getMetaObject() {
		return metaObject;
	}
	public void setMetaObject(UcObject metaObject) {
		this.metaObject = metaObject;
	}
	// updateObject
	public boolean updateObject(UcObject object) {
		if (objects != null && !objects.isEmpty()) {
			int index = 0;
			// Only the first recordsAmount entries are searched, capped by the list size. Example:
			// recordsAmount 2 with 5 objects checks indexes 0 and 1, so a match at index 3 is not
			// replaced and false is returned.
			int limit = Math.min(recordsAmount, objects.size());
			while (index < limit) {
				if (objects.get(index).getId().equals(object.getId())) {
					break;
				}
				index++;
			}
			if (index < limit) {
				objects.set(index, object);
				return true;
			}
		}
		return false;
	}
	// recordsAmount
	public int getRecordsAmount() {
		return recordsAmount;
	}
	public void setRecordsAmount(int recordsAmount) {
		this.recordsAmount = recordsAmount;
		// The type check runs before the cast. For any other wrapper type, shownRecordsAmount is
		// left to its own setter.
		if (UIListWrapper.class.isAssignableFrom(getWrapper().getClass()) && !((UIListWrapper)getWrapper()).isMultiple()) {
			setShownRecordsAmount(recordsAmount);
		}
	}
	// shownRecordsAmount
	public int getShownRecordsAmount() {
		return shownRecordsAmount;
	}
	public void setShownRecordsAmount(int shownRecordsAmount) {
		this.shownRecordsAmount = shownRecordsAmount;
	}
	// selectedRecordIds
	public boolean isSelectedRecordIds() {
		return selectedRecordIds != null && !selectedRecordIds.isEmpty(); 
	}
	public Set<String> getSelectedRecordIds() {
		return selectedRecordIds;
	}
	public void setSelectedRecordIds(Set<String> selectedRecordIds) {
		this.selectedRecordIds = selectedRecordIds;
		// Only the first call takes a baseline snapshot, unless a baseline was already set
		// explicitly. Later calls change only the selection.
		if (!originalSelectedRecordIdsInitialized) {
			setOriginalSelectedRecordIds();
		}
	}
	/**
	 * Adds to the current selection without touching the baseline.
	 */
	public void addSelectedRecordId(String selectedRecordId) {
		if (selectedRecordIds == null) {
			selectedRecordIds = new HashSet<String>();
		}
		selectedRecordIds.add(selectedRecordId);
	}
	public void setOriginalSelectedRecordIds() {
		// Copies the current selection, so later additions through addSelectedRecordId count as
		// changes.
		this.originalSelectedRecordIds = selectedRecordIds != null ? new HashSet<String>(selectedRecordIds) : new HashSet<String>();
		originalSelectedRecordIdsInitialized = true;
	}
	/**
	 * Stores the given set itself, so later changes to that set also move the baseline.
	 */
	public void setOriginalSelectedRecordIds(Set<String> originalSelectedRecordIds) {
		this.originalSelectedRecordIds = originalSelectedRecordIds;
		originalSelectedRecordIdsInitialized = true;
	}
	public boolean isSelectionChanged() throws SOZException {
		if (!originalSelectedRecordIdsInitialized) {
			throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS,
					"\u041d\u0435 \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 originalSelectedRecordIds");
		}
		// Null and empty sets count as equal. Example: no selection against an empty baseline
		// gives false, while {a} against {b} passes the size test and gives true through equals.
		if ((selectedRecordIds == null || selectedRecordIds.size() == 0) && (originalSelectedRecordIds == null || originalSelectedRecordIds.size() == 0)) {
			return false;
		} else {
			if (selectedRecordIds == null || originalSelectedRecordIds == null) {
				return true;
			} else {
				if (selectedRecordIds.size() != originalSelectedRecordIds.size()) {
					return true;
				} else {
					return !selectedRecordIds.equals(originalSelectedRecordIds);
				}
			}
		}
	}
	// sortFieldName
	public String getSortFieldName() {
		return sortFieldName;
	}
	public void setSortFieldName(String sortFieldName) {
		this.sortFieldName = sortFieldName;
	}
	public int getSortFieldNumber() {
		return sortFieldNumber;
	}
	public void setSortFieldNumber(int sortFieldNumber) {
		this.sortFieldNumber = sortFieldNumber;
	}
	// sortAscending
	public boolean isSortAscending() {
		return sortAscending;
	}
	public void setSortAscending(boolean sortAscending) {
		this.sortAscending = sortAscending;
	}
	//  sortableFieldNames
	public Set<String> getSortableFieldNames() {
		return sortableFieldNames;
	}
	public boolean isSortableFieldNames() {
		return sortableFieldNames != null && !sortableFieldNames.isEmpty();
	}
	public void addSortableFieldName(String sortableFieldName) {
		if (sortableFieldNames == null) {
			sortableFieldNames = new HashSet<String>();
		}
		sortableFieldNames.add(sortableFieldName);
	}
	
	// isChanged
	public boolean isChanged()
	{
		// True as soon as any loaded object reports a change. A null or empty list gives false.
		boolean isChanged = false;
		if (getObjects() != null && !getObjects().isEmpty())
		{
			for(UcObject object :getObjects())
			{
				if (object.isChanged())
				{
					isChanged = true;
					break;
				}
			}
		}
		return isChanged;
	}
	
	// resetChange 
	public void resetChange()
	{
		// Walks every loaded object, not only the first recordsAmount, and calls
		// fixResetValuePoint on each value.
		if (getObjects() != null && !getObjects().isEmpty())
		{
			for(UcObject object :getObjects())
			{
				object.getValue().fixResetValuePoint();
			}
		}
	}
	
	// getObject
	public UcObject getObject(String objectId)
	{
		// Scans the whole list, unlike updateObject, and returns the first object with a matching
		// id, or null.
		UcObject result = null;
		if (objects != null && !objects.isEmpty())
		{
			for(UcObject object : objects)
			{
				if (object.getId().equals(objectId))
				{
					result=object;
					break;
				}
			}
		}
		return  result;
	}
	
	// getObjectIndex
	public int getObjectIndex(String objectId)
	{
		// The index is raised before each comparison, so the first object yields 0. A miss or an
		// empty list yields -1.
		int index = -1;
		if (objects != null && !objects.isEmpty())
		{
			for(UcObject object : objects)
			{
				index++;
				if (object.getId().equals(objectId))
				{
					return index;
				}
			}
			// not found
			index = -1;
		}
		return  index;
	}
	
	public UIWrapper getGridExpansionWrapper() {
		return gridExpansionWrapper;
	}
	public void setGridExpansionWrapper(UIWrapper gridExpansionWrapper) {
		this.gridExpansionWrapper = gridExpansionWrapper;
		// Each call adds the new wrapper as a child without removing an earlier one.
		getWrapper().addChildWrapper(gridExpansionWrapper);
	}	
}
