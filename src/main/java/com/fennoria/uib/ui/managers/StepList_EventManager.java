/*
 * Handles actions on an order's step list, taking the order from the wrapper's "order" description
 * item and the steps from the list's current objects. "downloadFile" renders the order and steps
 * as HTML through the inherited prepareOrderHtml and converts that HTML into a Word document
 * returned as a file download. "searchchild1", which the step detail form sends after saving a
 * step, reloads the steps from the "uibOrder" server controller. Any other action returns an empty
 * response.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.document.ContentHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIListWrapper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Обработчик событий списка шагов
 *
 */
class StepList_EventManager extends Order_EventManager {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see com.fennoria.soz.ui.managers.menu.CommonEventManager#executeAction(com.fennoria.soz.server.controller.data.SOZRequest)
	 */
	@Override
	public SOZResponse executeAction(SOZRequest request) throws SOZException {
		SOZResponse result = new SOZResponse();
		// Both handled actions dereference this order, so the wrapper must carry it.
		UibOrder order = (UibOrder)this.getWrapper().getProperties().getAdditionalDescriptionItem("order");
		List<UcObject> steps = ((UIListWrapper)this.getWrapper()).getData().getObjects();

		if(request.getAction().equals("downloadFile")) {
			result.getFileDetails().setFileName("Регламент " + order.getName().getText()+".doc");
			result.getFileDetails().setFileMimeType("application/msword");
			result.getFileDetails().setFileExtension("doc");

			try {
				ContentHandler contentHandler = new ContentHandler();
				Map<String,String> settings = new HashMap<String,String>(2);
				// The converter's file name gets the current time in milliseconds appended, and
				// its work files go under the relative "temp" path.
				settings.put("fileName", "test_"+System.currentTimeMillis());
				settings.put("tmpPath", "temp");
				contentHandler.initialize(settings);
				// Renaming "border:" and "border-" to "xborder…" turns inline CSS border
				// properties into unknown names, while tables marked border="0" get border="1".
				String htmlFileContent = prepareOrderHtml(request, order,steps, true).toString().replaceAll("border:", "xborder:").replaceAll("border-", "xborder-").replaceAll(" border=\"0\"", " border=\"1\"");						
				byte[] docFileContent = contentHandler.convert2Other(htmlFileContent.getBytes("UTF8"), "htm", "MS Word 97");


				result.getFileDetails().setFileContent(docFileContent);
				result.put("secondPhaseFileDownload", true);

				return result;
			} catch (UnsupportedEncodingException useexc) {
				// Encoding and conversion failures are both rethrown as system errors.
				throw new SOZException(Constants.ERROR_SYSTEM, useexc);
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
			}
		}

		// A step was saved: the steps of the order are read again.
		if (request.getAction().equals("searchchild1")) {
			((UIListWrapper) this.getWrapper()).getData().setObjects((List<UcObject>) getDataControllerProxy().invokeServerMethod(
					request, "uibOrder", "searchchild1", true, new Object[] {"orderId", order.getId()}).get("steps"));
		}

		return result;
	}

}
