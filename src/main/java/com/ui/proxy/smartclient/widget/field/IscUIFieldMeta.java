/*
 * Holds one form field definition as template text plus a visibility flag, and turns it into an
 * object literal. serializeComponent works on a copy of the template: it fills in the component's
 * properties and default values, then splices relation settings and an optional ID in before the
 * last closing brace. Instances are built from a template file by the field meta factory. The
 * constants name those files and the field property keys.
 */
package com.ui.proxy.smartclient.widget.field;

import com.ui.proxy.smartclient.widget.AIscUIComponent;

public class IscUIFieldMeta extends AIscUIComponent {

	public static final String ISC_FIELDMETA_TEXT = "FieldMetaText.fld";
	public static final String ISC_FIELDMETA_PWD = "FieldMetaPassword.fld";
	public static final String ISC_FIELDMETA_TEXTAREA = "FieldMetaTextArea.fld";
	public static final String ISC_FIELDMETA_LINK = "FieldMetaLink.fld";
	public static final String ISC_FIELDMETA_INTEGER = "FieldMetaInteger.fld";
	public static final String ISC_FIELDMETA_SELECT = "FieldMetaSelect.fld";
	public static final String ISC_FIELDMETA_DATE = "FieldMetaDate.fld";
	public static final String ISC_FIELDMETA_DATETIME = "FieldMetaDateTime.fld";
	public static final String ISC_FIELDMETA_REF = "FieldMetaRef.fld";
	public static final String ISC_FIELDMETA_BOOLEAN = "FieldMetaBoolean.fld";
	public static final String ISC_FIELDMETA_FILE = "FieldMetaFile.fld";
	public static final String ISC_FIELDMETA_CANVAS = "FieldMetaCanvas.fld";

	public static final String ISC_FIELDMETA_PROPERTY_FIELDCAPTION = "fieldCaption";
	public static final String ISC_FIELDMETA_PROPERTY_FIELDNAME = "fieldName";
	public static final String ISC_FIELDMETA_PROPERTY_REQUIRED = "required";
	public static final String ISC_FIELDMETA_PROPERTY_VALUES = "values";
	public static final String ISC_FIELDMETA_PROPERTY_MULTIPLE = "multiple";
	public static final String ISC_FIELDMETA_PROPERTY_INPUTTYPE = "inputType";

	/**
	 * This is the raw text of one .fld file. serializeComponent edits a StringBuilder copy, so
	 * this value stays unchanged between calls.
	 */
	private String fieldMetaTemplate;
	private boolean visible;

	public IscUIFieldMeta() {
		visible = true;
	}

	public IscUIFieldMeta(String fieldMetaTemplate) {
		super();
		this.fieldMetaTemplate = fieldMetaTemplate;
		visible = true;
	}

	@Override
	public String serializeComponent() {
		StringBuilder iscUIObjectStr = new StringBuilder(fieldMetaTemplate);

		// serialize UIObject properties
		serializeProperties(iscUIObjectStr);

		// serialize default property values
		serializeDefaultPropertyValues(iscUIObjectStr);

		// serialize relations
		StringBuilder otherSettingsStr = new StringBuilder(serializeUIComponentRelations()
				+ ((getID() != null) ? ",ID: '" + getID() + "'" : ""));

		if (otherSettingsStr.length() > 0) {
			// The template's last '}' is replaced by a comma, the extra settings and a new '}', so
			// they end up inside the outermost object. For example, "{a: 1}" with extra text "x:
			// 2" becomes "{a: 1,x: 2}". A template without any '}' gives index -1, and replace
			// then throws.
			int otherSettingsIndex = iscUIObjectStr.lastIndexOf("}");
			iscUIObjectStr.replace(otherSettingsIndex, otherSettingsIndex + 1, ',' + otherSettingsStr.toString() + '}');
		}

		return iscUIObjectStr.toString();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getFieldMetaTemplate() {
		return fieldMetaTemplate;
	}

	@Override
	public IscUIFieldMeta clone() {
		IscUIFieldMeta clone = (IscUIFieldMeta) super.clone();
		// The template reference is set on the copy; strings are immutable, so both objects can
		// share it.
		clone.fieldMetaTemplate = this.fieldMetaTemplate;
		return clone;
	}
}
