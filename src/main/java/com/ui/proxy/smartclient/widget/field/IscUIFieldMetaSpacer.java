/*
 * Field definition that ignores any template and always serializes to the literal {type:
 * "spacer"}, with no properties, relations or ID.
 */
package com.ui.proxy.smartclient.widget.field;

public class IscUIFieldMetaSpacer extends IscUIFieldMeta {

	@Override
	public String serializeComponent() {
		return "{type: \"spacer\"}";
	}
}
