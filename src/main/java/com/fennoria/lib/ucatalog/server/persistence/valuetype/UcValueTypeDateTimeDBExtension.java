package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeDateTimeDBExtension extends UcValueTypeDBExtension {

	private static final long serialVersionUID = 1L;

	public UcValueTypeDateTimeDBExtension() {
		// A null value selects an empty string. The time uses a 24-hour clock with minutes only,
		// so seconds never reach the search text.
		String column = "a.___RELATIONALCOLUMN___";

		// date time format is fixed to DD.MM.YYYY HH24:MI in search field
		setDbSelect("case when " + column + " is null then '' else to_char(" + column + ", 'DD.MM.YYYY HH24:MI') end");
	}
	
}
