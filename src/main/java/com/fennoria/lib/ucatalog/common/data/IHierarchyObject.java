/*
 * An IObject that also exposes parent id, level, position and sort key; only level is settable.
 */
package com.fennoria.lib.ucatalog.common.data;

import com.fennoria.lib.ucatalog.server.persistence.IHierarchyObjectSortKey;

public interface IHierarchyObject extends IObject
{
	String getParentId();
	int getLevel();
	long getPosition();
	void setLevel(int level);
	IHierarchyObjectSortKey getSortedObject();
}
