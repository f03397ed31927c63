/*
 * Builds a text value type: the constructor tags it with the text meta type, and setIsMultiple
 * marks it as holding multiple values.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype.builder;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

public class UcValueTypeTextBuilder extends UcValueTypeBuilder<UcValueTypeText, UcValueTypeTextBuilder> {
	
	UcValueTypeTextBuilder() {
		setValueType(new UcValueTypeText());
		setMetaType(Constants.METATYPE_TEXT);
	}
	
	public UcValueTypeTextBuilder setIsMultiple() {
		getValueType().setIsMultiple(true);
		return this;
	}
	
}
