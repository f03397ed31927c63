/*
 * Lists the file records attached to one document. An empty document-file object serves as search
 * criteria, is linked to the given document id, and is handed to the object manager, which returns
 * results sorted ascending by the record's name value type. Catalogue failures are rethrown as
 * SOZException with the system error code.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentFile;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;

import java.util.List;

public class DocumentFileController extends ADataController
{	
	@Override
	protected String getClassName()
	{
		return null;
	}
	
	public List<UcObject> getDocumentFiles(String documentId) throws SOZException
	{
		try
		{
			UibDocumentFile documentFileCriteria = (UibDocumentFile)BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, "Class_DocumentFile", getEntityManager());
			documentFileCriteria.getDocument().setObjectId(documentId);
			
			return getObjectManager().searchObjects(documentFileCriteria, documentFileCriteria.getName().getValueTypeId(), true);
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
}
