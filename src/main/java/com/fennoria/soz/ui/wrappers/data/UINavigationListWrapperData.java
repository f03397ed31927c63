package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of a paged (multiple) list: the ids of the whole search result, of which only the current
 * page's objects are loaded into the list.
 */
public class UINavigationListWrapperData extends UIListWrapperData {

	/** Records shown on one page. */
	public static final int PAGE_SIZE = 50;

	private List<String> objectIds;
	private int currentPage;

	public List<String> getObjectIds() {
		return objectIds != null ? objectIds : new ArrayList<String>();
	}

	/**
	 * A new result: the amount of records follows it and the list goes back to the first page.
	 */
	public void setObjectIds(List<String> objectIds) {
		this.objectIds = objectIds;
		this.currentPage = 0;
		setRecordsAmount(objectIds != null ? objectIds.size() : 0);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getPagesAmount() {
		return (recordsAmount + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	public List<String> getCurrentPageObjectIds() {
		List<String> ids = getObjectIds();
		int from = Math.min(currentPage * PAGE_SIZE, ids.size());
		return new ArrayList<String>(ids.subList(from, Math.min(from + PAGE_SIZE, ids.size())));
	}

	/**
	 * The loaded objects are the current page, so they are the shown records.
	 */
	@Override
	public void setObjects(List<UcObject> objects) {
		super.setObjects(objects);
		setShownRecordsAmount(objects != null ? objects.size() : 0);
	}
}
