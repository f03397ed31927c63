/*
 * Supplies rule event managers with a proxy that turns typed calls into server requests under
 * controller "uibRule". It is created lazily on first access. searchRuleIds and getRules send the
 * same action and attribute keys that the search and loadobjects branches of
 * processDataControllerProxy read, and return the lists stored under "objectIds" and "objects".
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibRule;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

import java.util.List;

abstract class Rule_EventManager extends CommonEventManager 
{

	/**
	 * Transient, so it is not serialized; the null check in the getter recreates it after
	 * deserialization.
	 */
	private transient DataControllerProxy dataControllerProxy;

	@Override
	public DataControllerProxy getDataControllerProxy() 
	{
		if (dataControllerProxy == null)
			dataControllerProxy = new DataControllerProxy();
		return dataControllerProxy;
	}

	@SuppressWarnings("unchecked")
	class DataControllerProxy extends CommonEventManager.ADataControllerProxy 
	{
		DataControllerProxy() 
		{
			super();
		}

		public List<String> searchRuleIds(SOZRequest request, UibRule criteriaRule, String sortFieldName, boolean sortAscending) throws SOZException 
		{
			return (List<String>)invokeServerMethod(request, "uibRule", "search", true, new Object[]{"criteriaRule", criteriaRule, 
					"sortFieldName", sortFieldName, "sortAscending", sortAscending}).get("objectIds");
		}

		public List<UcObject> getRules(SOZRequest request, List<String> currentPageObjectIds) throws SOZException 
		{
			return (List<UcObject>)invokeServerMethod(request, "uibRule", "loadobjects", true, 
					new Object[]{"objectIds", currentPageObjectIds}).get("objects");
		}

		/**
		 * Sends the "save" action with the object under "dataObject" and the list under
		 * "orderAssets".
		 */
		void saveDataObject(SOZRequest request, UcObject dataObject, List<UcObject> orderAssets) throws SOZException 
		{
			invokeServerMethod(request, "uibRule", "save", true, 
					new Object[]{"dataObject", dataObject, "orderAssets", orderAssets});
		}

		/**
		 * Sends the "delete" action with the id under "objectId".
		 */
		void deleteDataObject(SOZRequest request, String objectId) throws SOZException 
		{
			invokeServerMethod(request, "uibRule", "delete", true, new Object[]{"objectId", objectId});
		}
	}

}
