package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;

/**
 * UI settings for object reference value types. By default the empty value is shown, showReference
 * is off, emptyValue is 0 and there is no custom presentation.
 */
public class UcValueTypeObjectUIExtension extends UcValueTypeUIExtension {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether to hide the empty value
	 */
	private boolean hideEmptyValue = false;

	/**
	 * If true, the field is made read only.
	 */
	private boolean showReference = false;

	private int emptyValue = 0;

	public boolean isHideEmptyValue() {
		return hideEmptyValue;
	}

	public void setHideEmptyValue(boolean hideEmptyValue) {
		this.hideEmptyValue = hideEmptyValue;
	}

	/**
	 * @return the showReference
	 */
	public boolean isShowReference() {
		return showReference;
	}

	/**
	 * @param showReference the showReference to set
	 */
	public void setShowReference(boolean showReference) {
		if (showReference) {
			setReadOnly(true);
		}
		this.showReference = showReference;
	}

	public int getEmptyValue() {
		return emptyValue;
	}

	public void setEmptyValue(int emptyValue) {
		this.emptyValue = emptyValue;
	}
	
	/**
	 * Optional; null means no custom presentation, which isCustomObjectPresentation reports as
	 * false.
	 */
	private IUIValueTypeObjectCustomPresentation customObjectPresentation;
	
	/**
	 * Gets the presentation string for the given value from the custom object presentation.
	 * @param valueObject
	 * @return
	 */
	public String getPresentationString(UcValueObject valueObject) {
		// Precondition: a custom presentation must be set, so check isCustomObjectPresentation
		// first. With none set this throws NullPointerException.
		return customObjectPresentation.getPresentationString(valueObject);
	}
	
	/**
	 * Whether a custom object presentation is set
	 * @return
	 */
	public boolean isCustomObjectPresentation() {
		return customObjectPresentation != null;
	}

	public void setCustomObjectPresentation(IUIValueTypeObjectCustomPresentation customObjectPresentation) {
		this.customObjectPresentation = customObjectPresentation;
	}

}
