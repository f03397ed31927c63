package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeDateDBExtension extends UcValueTypeDBExtension {

	private static final long serialVersionUID = 1L;

	public UcValueTypeDateDBExtension() {	
		// A null date selects an empty string, so the column always yields text. The format is a
		// two-digit day and month and a four-digit year.
		String column = "a.___RELATIONALCOLUMN___";

		// date format is fixed to DD.MM.YYYY in search field
		setDbSelect("case when "+column+" is null then '' else to_char("+column+", 'DD.MM.YYYY') end");
	} 
	
}
