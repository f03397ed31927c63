/*
 * Adds a virtual with-documents boolean to a catalogue object's value composition. The flag is
 * built on first request with a value type that has no column, then appended to the composition so
 * it travels with the object's other values. clone rebinds the flag to the copy by looking it up
 * by value type name in the copy's composition.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

public class UibDocumentCatalogueHelperFields <E extends UibDocumentCatalogue> extends UcObjectHelperFields<E> {
	
	/**
	 * Serves as both id and name of the virtual value type, and as the lookup key in clone.
	 */
	public static final String VALUETYPE_NAME_DOCUMENTCATALOGUE_WITHDOCUMENTS  	= "Type_DocumentCatalogue_WithDocuments";
	
	private UcValueBoolean withDocuments;
	
	public UibDocumentCatalogueHelperFields() {
		super();
	}
	
	public UibDocumentCatalogueHelperFields(UcObject ucObject) {
		super(ucObject);
	}
	
	public UcValueBoolean getWithDocuments() {
		// Builds the flag only on first access; later calls return the same value.
		if (this.withDocuments == null)
			initWithDocuments();
		return this.withDocuments;
	}
	
	public void initWithDocuments() {
		//withDocuments
		UcValueType withDocumentsValueType = new UcValueType();
		UcMetaType metaType = new UcMetaType();
		metaType.setId(Constants.METATYPE_BOOLEAN);//boolean
		withDocumentsValueType.setMetaType(metaType);
		withDocumentsValueType.setId(VALUETYPE_NAME_DOCUMENTCATALOGUE_WITHDOCUMENTS);
		withDocumentsValueType.setName(VALUETYPE_NAME_DOCUMENTCATALOGUE_WITHDOCUMENTS);
		// The value type is marked virtual with a boolean meta type, and the cast below expects
		// createEmptyValue to yield a UcValueBoolean for it.
		withDocumentsValueType.setVirtual(true);
		withDocuments = (UcValueBoolean) BusinessDataHandler.createEmptyValue(withDocumentsValueType);
		
		// Appending to the owner's composition keeps the flag among the object's values, which is
		// where clone later looks for it.
		UcValueComposition documentCatalogueValue = this.getValue();
		documentCatalogueValue.getValues().add(withDocuments);
	}
	
	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		UibDocumentCatalogueHelperFields<UibDocumentCatalogue> newDocumentCatalogueHelperFields = 
				(UibDocumentCatalogueHelperFields<UibDocumentCatalogue>) super.clone(ucObject);
		
		// The new object's composition is searched by value type name, so the clone's flag is the
		// value inside the copy and not the original's.
		UcValueComposition valueComposition = (UcValueComposition)ucObject.getValue();
		newDocumentCatalogueHelperFields.withDocuments = (UcValueBoolean) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_DOCUMENTCATALOGUE_WITHDOCUMENTS);
		
		return newDocumentCatalogueHelperFields;
	}
}
