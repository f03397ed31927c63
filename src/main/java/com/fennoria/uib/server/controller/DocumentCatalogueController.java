/*
 * Manages document catalogues on top of the generic object manager: searching them alone or with
 * the documents they contain, validating before save, storing a client-chosen order and refusing
 * to delete referenced objects. The sort method re-runs the same search with criteria taken from
 * the request, so the order applies to exactly the objects that search returns. Catalogue library
 * failures surface as SOZException with the database access code.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocument;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentCatalogue;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZSessionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Контроллер для работы с документами
 */
public class DocumentCatalogueController extends ADataController {
	
	private static Logger logger = Logger.getLogger(DocumentCatalogueController.class);
	
	/**
	 * Поиск документов по критериям
	 * @throws SOZException
	 */
	@SuppressWarnings("unchecked")
	public List<IHierarchyObject> searchDocumentCatalogues(SOZRequest request, UibDocumentCatalogue criteria) throws SOZException {
		try{
			List<IHierarchyObject> documentCatalogue = null;
			if(criteria.getWithDocuments().getValue()){
				List<UcObject> documentCatalogueObjects = getObjectManager().searchObjects(criteria, null, false);
				if(documentCatalogueObjects != null && !documentCatalogueObjects.isEmpty()){
					UibDocument documentCriteria = (UibDocument)createEmptyUcObject(Constants.UIB_DOMAINID, "Class_Document");
					Set<String> documentCatalogueIds = new HashSet<String>();
					for(UcObject documentCatalogueObject : documentCatalogueObjects)
						documentCatalogueIds.add(documentCatalogueObject.getId());
					documentCriteria.getDocumentCatalogue().setObjectIds(documentCatalogueIds);
					List<UcObject> documentObjects = getObjectManager().searchObjects(documentCriteria, null, false);
					if(documentObjects != null)
						documentCatalogueObjects.addAll(documentObjects);
					documentCatalogue = BusinessDataHandler.handleAllHierarchyObjects(null, documentCatalogueObjects);
				}
				else
					documentCatalogue = new ArrayList<IHierarchyObject>();
			}
			else
				documentCatalogue = BusinessDataHandler.getAllHierarchyObjects(criteria, null, null, getEntityManager());
			return documentCatalogue;
		}
		catch(UCatalogException ucexc){
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Rejects the catalogue with a validation error naming the invalid fields when any field
	 * fails; nothing is saved in that case.
	 */
	public UibDocumentCatalogue saveDocumentCatalogue(SOZSessionData sessionData, UibDocumentCatalogue documentCatalogue) throws SOZException{
		Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(documentCatalogue.getValue());
		if(invalidFields.size() > 0)
			throw new SOZException(Constants.ERROR_VALIDATION, "Ошибка ввода " + invalidFields.keySet(), true);
		return (UibDocumentCatalogue)super.saveUcObject(sessionData, documentCatalogue);
	}
	
	/**
	 * Процедура сохранения сортировки документов
	 * 
	 * @param request
	 *            запрос
	 * @param newOrder
	 *            сериализованный ключ сортировки
	 */
	public void saveDocumentCataloguesSorting(SOZRequest request, String newOrder) throws SOZException{
		try{
			Map<String, Integer> newOrderMap = new HashMap<String, Integer>();
			StringTokenizer newOrderTokenizer = new StringTokenizer(newOrder, ",");
			while (newOrderTokenizer.hasMoreTokens()) {
				String idIndexPair = newOrderTokenizer.nextToken();
				int index = Integer.parseInt(idIndexPair.substring(0, idIndexPair.indexOf(':')));
				String id = idIndexPair.substring(idIndexPair.indexOf(':') + 1);
				newOrderMap.put(id, index);
			}
			UibDocumentCatalogue criteria = (UibDocumentCatalogue) request.getAttribute("criteria");
			List<IHierarchyObject> hierarchyObjectsList = searchDocumentCatalogues(request, criteria);
			for(IHierarchyObject object : hierarchyObjectsList){
			 UibDocumentCatalogue documentCatalogue = (UibDocumentCatalogue) object;
			 documentCatalogue.getPositionIndex().setValue(newOrderMap.get(documentCatalogue.getId()));
			 getObjectManager().saveObject(request.getSession().getUcSession(), documentCatalogue);
			}
		}
		catch(UCatalogException ucexc){
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	/**
	 * Refuses deletion with a validation error while the object manager reports references to the
	 * object, otherwise deletes through the base controller.
	 */
	@Override
	public void deleteUcObject(SOZSessionData sessionData, UcObject object) throws SOZException {
		try{
			if(getObjectManager().checkObjectInUse(object.getId()))
				throw new SOZException(Constants.ERROR_VALIDATION, "Найдены ссылки на объект", true);
			super.deleteUcObject(sessionData, object);
		}
		catch(UCatalogException ucexc){
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	@Override
	protected String getClassName() {
		return "Class_DocumentCatalogue";
	}

}
