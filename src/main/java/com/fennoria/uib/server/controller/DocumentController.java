/*
 * Serves document search, loading, saving, download and deletion for the UIB domain. A document's
 * binary content lives in a separate document-file object that points back to the document by id,
 * and every method that needs it finds it by searching on that link. saveDocument sets the
 * document's file-exists flag, and getDocument reads it to decide whether to look that record up.
 * Catalogue failures are rethrown as SOZException with an error code.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.data.ValueTextSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocument;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentController extends ADataController
{	
	@Override
	protected String getClassName()
	{
		return null;
	}
	
	public List<String> searchDocumentIds(UibDocument criteriaDocument, String sortFieldName, boolean sortAscending) throws SOZException
	{
		try
		{
			SearchCriteriaProperties searchCriteriaProperties = new SearchCriteriaProperties();
			searchCriteriaProperties.setDomainId(Constants.UIB_DOMAINID);

			// The result is reduced to ids further down, so the search is told not to load full
			// objects.
			searchCriteriaProperties.setLoadObjects(false);
			
			// Only the value type id of the name is given here, with case ignored in matching; the
			// designation property below is built the same way.
			ValueTextSearchCriteriaProperty nameSearchCriteriaProperty = new ValueTextSearchCriteriaProperty();
			nameSearchCriteriaProperty.setValueTypeId(criteriaDocument.getName().getValueTypeId());
			nameSearchCriteriaProperty.setIgnoreCase(true);
			searchCriteriaProperties.addProperty(nameSearchCriteriaProperty);
			
			ValueTextSearchCriteriaProperty designationSearchCriteriaProperty = new ValueTextSearchCriteriaProperty();
			designationSearchCriteriaProperty.setValueTypeId(criteriaDocument.getDesignation().getValueTypeId());
			designationSearchCriteriaProperty.setIgnoreCase(true);
			searchCriteriaProperties.addProperty(designationSearchCriteriaProperty);
			
			// Stays null when no sort field is named. Otherwise the field name is resolved to its
			// value type id through the document's value, which is cast to a composition and must
			// contain a value of that name.
			String sortValueTypeId = null;
			if (sortFieldName != null)
			{
				sortValueTypeId = ((UcValueComposition)criteriaDocument.getValue()).getValueByValueTypeName(sortFieldName).getValueTypeId();	
			}
			
			// A selected catalogue set is replaced by the union of getChildObjectIds over each
			// selected id. For example, selecting A and B searches documents in every catalogue
			// returned for A or for B.
			Set<String> selectedDocumentCatalogueIds = criteriaDocument.getDocumentCatalogue().getObjectIds();
			if (selectedDocumentCatalogueIds != null && !selectedDocumentCatalogueIds.isEmpty())
			{
				Set<String>	selectedDocumentCatalogueDescendantOrSelfIds = new HashSet<String>();

				for (String objectId : selectedDocumentCatalogueIds)
				{
					// The criteria's single object id is pointed at each selected catalogue in
					// turn, because getChildObjectIds reads the catalogue from that reference.
					criteriaDocument.getDocumentCatalogue().setObjectId(objectId);

					Set<String> descendantOrSelfIds = getObjectManager().getChildObjectIds(criteriaDocument.getDocumentCatalogue());
					if (descendantOrSelfIds != null)
					{
						selectedDocumentCatalogueDescendantOrSelfIds.addAll(descendantOrSelfIds);
					}
				}

				// Clears the id left over from the loop so only the expanded set remains as the
				// filter.
				criteriaDocument.getDocumentCatalogue().setObjectId(null);
				criteriaDocument.getDocumentCatalogue().setObjectIds(selectedDocumentCatalogueDescendantOrSelfIds);
			}
			
			List<UcObject> reqDocuments = getObjectManager().searchObjects(criteriaDocument, sortValueTypeId, sortAscending, searchCriteriaProperties);
			
			List<String> reqDocumentIds = new ArrayList<String>();
			if (reqDocuments != null && !reqDocuments.isEmpty())
			{
				for (UcObject reqDocument : reqDocuments)
				{
					reqDocumentIds.add(reqDocument.getId());
				}
			}
			
			// Puts the caller's original selection back, since the expansion above changed the
			// caller's own criteria object.
			criteriaDocument.getDocumentCatalogue().setObjectIds(selectedDocumentCatalogueIds);

			return reqDocumentIds;
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	public List<UcObject> getObjectsByIds(UibDocument criteriaDocument, List<String> objectIds) throws SOZException
	{
		List<UcObject> documentObjects = getObjectsByIds(objectIds);
		
		if (documentObjects != null && !documentObjects.isEmpty())
		{
			// Related objects under the names grid and presentation are loaded only when there is
			// at least one result.
			documentObjects = loadRelatedObjects(documentObjects, "grid", "presentation");
		}
		
		return documentObjects;
	}
	
	public UibDocument saveDocument(SOZSessionData sessionData, UibDocument reqDocument, String tmpFolder) throws SOZException
	{
		try
		{
			// Read before saving, because the save at 121 gives a new document its id.
			boolean isNew = reqDocument.getId() == null;
			// Held before the save because reqDocument is replaced by the saved object, while the
			// uploaded data, name and extension come from this caller-side file value.
			UcValueFile file = reqDocument.getFile();
			
			// A missing file name marks the document as having no file before it is validated and
			// saved.
			if (file.getFileName() == null)
			{
				reqDocument.getFileExists().setValue(false);
			}
			
			reqDocument = (UibDocument)super.saveUcObjectWithValidation(sessionData, reqDocument);

			// With uploaded data the flag is switched on and the content goes into a document-file
			// record linked to the saved id.
			if (file.getData() != null)
			{
				reqDocument.getFileExists().setValue(true);
				
				UibDocumentFile documentFile = (UibDocumentFile) BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, "Class_DocumentFile", getEntityManager());
				documentFile.getDocument().setObjectId(reqDocument.getId());

				// A new document can't have a record yet. An existing one reuses its first found
				// record, so a new upload overwrites that record rather than adding another.
				if (!isNew)
				{
					// Aktuelles Dokument-File suchen ...
					List<UcObject> objects = getObjectManager().searchObjects(documentFile, null, true);
					if (objects != null && !objects.isEmpty())
					{
						// ... und laden
						documentFile = (UibDocumentFile) getObjectManager().getObject(objects.get(0).getId());
					}
				}
				
				documentFile.getFile().setData(file.getData());
				documentFile.getFile().setFileName(file.getFileName());
				documentFile.getFile().setFileExtension(file.getFileExtension());
	
				documentFile.getName().setValue(file.getFileName());
				
				documentFile = (UibDocumentFile)getObjectManager().saveObject(sessionData.getUcSession(), documentFile);
	
				// A second save stores the file-exists flag set at 125, which came after the first
				// save.
				reqDocument = (UibDocument)super.saveUcObject(sessionData, reqDocument);
			}
			
			// Reloads the document so the result carries the stored file id and name filled in by
			// getDocument.
			return getDocument(reqDocument.getId());
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	public void deleteDocument(SOZSessionData sessionData, UibDocument document) throws SOZException
	{
		try
		{
			UibDocumentFile criteriaDocumentFile = (UibDocumentFile) BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, "Class_DocumentFile", getEntityManager());
			criteriaDocumentFile.getDocument().setObjectId(document.getId());

			// Every linked file record is deleted before the document itself.
			List<UcObject> objects = getObjectManager().searchObjects(criteriaDocumentFile, null, true);
			if (objects != null && !objects.isEmpty())
			{
				for (UcObject object : objects)
				{
					getObjectManager().deleteObject(sessionData.getUcSession(), object);
				}
			}
			
			deleteUcObject(sessionData, document);
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	public UibDocument getDocument(String objectId) throws SOZException
	{
		try
		{
			UibDocument reqDocument = (UibDocument)getObjectManager().getObject(objectId);
			
			reqDocument = (UibDocument)loadRelatedObjects(reqDocument);
			
			// Only a document flagged as having a file triggers the search for its record.
			if (reqDocument.getFileExists().getValue())
			{
				UibDocumentFile documentFile = (UibDocumentFile) BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, "Class_DocumentFile", getEntityManager());
				documentFile.getDocument().setObjectId(reqDocument.getId());

				List<UcObject> objects = getObjectManager().searchObjects(documentFile, null, true);
				if (objects != null && !objects.isEmpty())
				{
					documentFile = (UibDocumentFile) getObjectManager().getObject(objects.get(0).getId());
					
					// Only the file id and name are copied onto the document, not the binary data,
					// which prepareBinaryDownload fetches separately.
					reqDocument.getFile().setId(documentFile.getFile().getId());
					reqDocument.getFile().setFileName(documentFile.getFile().getFileName());
				}
				else
				{
					reqDocument.getFile();					
				}
			}
			else
			{
				reqDocument.getFile();
			}

			return reqDocument;
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Returns null when the document has no file record. The first search result is loaded again,
	 * because search results carry no file value.
	 */
	public UcValueFile prepareBinaryDownload(String objectId) throws SOZException
	{		
		try
		{
			UcValueFile valueFile = null;
			
			UibDocumentFile documentFile = (UibDocumentFile) BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, "Class_DocumentFile", getEntityManager());
			documentFile.getDocument().setObjectId(objectId);

			List<UcObject> objects = getObjectManager().searchObjects(documentFile, null, true);
			if (objects != null && !objects.isEmpty())
			{
				documentFile = (UibDocumentFile) getObjectManager().getObject(objects.get(0).getId());
				
				valueFile = documentFile.getFile();
			}
			
			return valueFile;
		}
		catch(UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	public void deleteDocumentFile(SOZSessionData sessionData, String documentFileId) throws SOZException
	{
		// Loads the object by id first, since deleteUcObject takes an object rather than an id.
		deleteUcObject(sessionData, getUcObject(documentFileId));
	}
}
