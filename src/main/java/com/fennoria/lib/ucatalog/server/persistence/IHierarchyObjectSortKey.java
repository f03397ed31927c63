/*
 * Contract for sort keys: read or overwrite position, set prefix and suffix.
 */
package com.fennoria.lib.ucatalog.server.persistence;

public interface IHierarchyObjectSortKey {
	
	long getPositionIndex();
	void overwritePositionIndex(long positionIndex);
	void setPrefix(String prefix);
	void setSuffix(String suffix);

}
