/*
 * Wraps a UcObject and exposes extra values stored inside that object's value composition, chiefly
 * a text value holding the object's presentation string. getPresentationString builds that value
 * lazily through initPresentationString. When the value type or the value is missing,
 * initPresentationString adds a virtual text value type and an empty value to the composition,
 * then copies the object's current presentation string into it. clone(UcObject) binds a new
 * instance of the runtime class to another object and only picks up that object's existing
 * presentation value. Subclasses reach the wrapped object through getUcObject and getValue.
 */
package com.fennoria.lib.ucatalog.common.data;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class UcObjectHelperFields<E extends UcObject> implements Serializable, Cloneable
{

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(UcObjectHelperFields.class);

	private UcObject ucObject;

	public final static String VALUETYPE_NAME_OBJECT_PRESENTATIONSTRING = "Type_Object_PresentationString";

	private static final String VALUETYPE_CAPTION_OBJECT_PRESENTATIONSTRING = "";

	/**
	 * Cached text value from the composition; null until initPresentationString runs or clone
	 * finds one.
	 */
	private UcValueText presentationString;

	protected UcObjectHelperFields()
	{

	}

	public UcObjectHelperFields(UcObject ucObject)
	{
		this.ucObject = ucObject;
	}

	public UcValueText getPresentationString()
	{
		// Only the first call builds the value; later calls return the cached instance without
		// refreshing its text, so call initPresentationString again to pick up a changed
		// presentation string.
		if (presentationString == null)
			initPresentationString();
		return presentationString;
	}

	public void initPresentationString()
	{
		UcValueComposition objectValue = getValue();
		// Looks up an existing value first, so repeated calls reuse it instead of adding a second
		// one to the composition.
		presentationString = (UcValueText) objectValue
				.getValueByValueTypeName(VALUETYPE_NAME_OBJECT_PRESENTATIONSTRING);
		if (presentationString == null)
		{
			// Create the virtual value type on demand if the composition lacks it
			UcValueTypeText helperValueValueType = (UcValueTypeText) objectValue
					.getValueTypeComposition().getValueTypeByValueTypeName(
							VALUETYPE_NAME_OBJECT_PRESENTATIONSTRING);
			if (helperValueValueType == null)
			{
				// The new value type uses the text meta type, has the constant as both id and name
				// and is flagged virtual. It is appended to the composition's value types so later
				// lookups by name find it.
				helperValueValueType = new UcValueTypeText();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_TEXT);
				helperValueValueType.setMetaType(metaType);				
				helperValueValueType.setId(VALUETYPE_NAME_OBJECT_PRESENTATIONSTRING);
				helperValueValueType.setName(VALUETYPE_NAME_OBJECT_PRESENTATIONSTRING);
				helperValueValueType.setVirtual(true);
				helperValueValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_OBJECT_PRESENTATIONSTRING);
				objectValue.getValueTypeComposition().getValueTypes()
						.add(helperValueValueType);
			}
			presentationString = (UcValueText) BusinessDataHandler
					.createEmptyValue(helperValueValueType);
			objectValue.getValues().add(presentationString);
		}
		// Runs on both paths, so the text matches the object's presentation string at the time of
		// this call.
		presentationString.setText(getUcObject().getPresentationString());
	}

	public void init() throws UCatalogException
	{

	}

	@SuppressWarnings("unchecked")
	public Object clone(UcObject ucObject) throws CloneNotSupportedException
	{
		try
		{
			// A runtime class that cannot be instantiated without arguments ends in
			// CloneNotSupportedException.
			UcObjectHelperFields<E> newObjectHelperFields = (UcObjectHelperFields) (this
					.getClass().newInstance());
			try
			{
				newObjectHelperFields.ucObject = ucObject;
			} catch (Exception exc)
			{
				logger.error("clone error", exc);
			}
			UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();
			// Only looks the value up; if the target composition has none, the field stays null
			// and getPresentationString creates it on first use.
			newObjectHelperFields.presentationString = (UcValueText) valueComposition
					.getValueByValueTypeName(UcObjectHelperFields.VALUETYPE_NAME_OBJECT_PRESENTATIONSTRING);
			return newObjectHelperFields;
		} catch (InstantiationException iexc)
		{
			throw new CloneNotSupportedException(iexc.getMessage());
		} catch (IllegalAccessException iaexc)
		{
			throw new CloneNotSupportedException(iaexc.getMessage());
		}
	}

	protected UcValueComposition getValue()
	{
		return (UcValueComposition) ucObject.getValue();
	}

	@SuppressWarnings("unchecked")
	protected E getUcObject()
	{
		return (E)ucObject;
	}

	protected void stringList2ListValues(List<String> values,
			UcValueTypeList valueTypeList)
	{
		// Delete all ListItems
		if (valueTypeList.getListItems() != null)
			valueTypeList.getListItems().clear();
		int index = 0;
		for (String closureCode : values)
		{
			// Existing items are cleared first, so the strings replace the list. The first
			// argument is evaluated before index++, so both numbers match: values A, B give items
			// ("0", 0, A) and ("1", 1, B).
			valueTypeList.addListItem(new UcListItem(String.valueOf(index),
					index++, closureCode));
		}
	}

}
