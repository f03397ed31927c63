/*
 * Outer-joins UC_LISTITEM on this value type's id, matching LISTITEMINDEX to the relational
 * column, so that column stores an item index.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeListDBExtension extends UcValueTypeDBExtension {

	private static final long serialVersionUID = 1L;

	public UcValueTypeListDBExtension() {	
		setDbJoin(" left outer join UC_LISTITEM ___ALIAS___ on ___ALIAS___.VALUETYPELISTID = '___VALUETYPEID___' and ___ALIAS___.LISTITEMINDEX = a.___RELATIONALCOLUMN___");				
	}
	
}
