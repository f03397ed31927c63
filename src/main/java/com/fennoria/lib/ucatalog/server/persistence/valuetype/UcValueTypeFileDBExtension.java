/*
 * Outer-joins UC_VALUEFILE on the relational column; a missing or unnamed file yields null columns
 * instead of dropping the row.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeFileDBExtension extends UcValueTypeDBExtension {

	private static final long serialVersionUID = 1L;

	public UcValueTypeFileDBExtension() {	
		setDbJoin(" left outer join UC_VALUEFILE ___ALIAS___ on ___ALIAS___.UC_VALUEFILEID = a.___RELATIONALCOLUMN___ and ___ALIAS___.NAME is not null");				
	}

}
