package com.fennoria.lib.ucatalog.server.persistence.valuetype;

public class UcValueTypeUuidDBExtension extends UcValueTypeDBExtension {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Backslashes are replaced first, so the backslashes added for line breaks and quotes are not
	 * doubled again; null is selected as an empty string.
	 */
	public UcValueTypeUuidDBExtension() {
		String column = "a.___RELATIONALCOLUMN___";
		// Selects the column with backslashes, line breaks and quotes escaped; null becomes an empty string
		setDbSelect("case when " + column + " is null then '' else replace(replace(replace(replace(replace(" + column + ", '\\', '\\\\'), '\n', '\\n'), '\r', '\\r'), '''', '\\'''), '\"', '\\\"') end");
	}
	
}
