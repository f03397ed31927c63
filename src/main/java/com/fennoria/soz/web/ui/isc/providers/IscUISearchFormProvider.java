package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

/**
 * UI Provider class for UISearchFormWrapper for Isomorphic SmartClient implementation.
 */
public class IscUISearchFormProvider extends IscUIFormProvider {
	/**
	 * Basic constructor.
	 *
	 * @param wrapper wrapper for which this provide should work
	 */
	public IscUISearchFormProvider(final UIWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Serializes itself and its necessary properties into UIComponent.
	 *
	 * @throws SOZException
	 */
	protected void display() throws SOZException {
		final UISearchFormWrapper searchFormWrapper = (UISearchFormWrapper) wrapper;

		super.display();
		IscUIObject formWrapperUIObject = getUIObject();

		formWrapperUIObject.addProperty("ID", formWrapperUIObject.getID().replaceAll("_rootObject", "_searchForm"));

		guiObject = new IscUIObject("VLayout", getUIObjectID());
		getUIObject().addProperty("height", "*");

		if (searchFormWrapper.getProperties().isScrollForm()) {
			getUIObject().addProperty("overflow", "auto");
		}

		getUIObject().addObject2Array("members", formWrapperUIObject);

		searchFormWrapper.getListWrapper().setAsynchronous(wrapper.isAsynchronous());

		final IscUIListProvider listProvider = (IscUIListProvider) searchFormWrapper.getListWrapper().getUIProvider();

		final IscUIObject listUIContainerObject = listProvider.getUIObject();
		final IscUIObject listUIObject = listProvider.getListUIObject();

		getUIObject().addProperty("listID", listUIObject.getID());
		getUIObject().addObject2Array("members", listUIContainerObject);
	}

	/**
	 * Handles communication from browser to this wrapper and its children.
	 *
	 * @param request the request
	 * @return the response
	 * @throws SOZException
	 */
	public SOZResponse performAction(final SOZRequest request) throws SOZException {
		final String operationType = request.get("_operationType");
		final String source = request.get("_source_");
		
		if (operationType != null && operationType.equals("fetch") &&
				source != null && source.equals("list")) {
			final UISearchFormWrapper searchFormWrapper = (UISearchFormWrapper) wrapper;

			request.setUi(false);
			searchFormWrapper.performAction(request);

			// the search finished without exceptions, so the list wrapper is refreshed right away
            request.put("action", "refresh");
			return searchFormWrapper.getListWrapper().getUIProvider().performAction(request);
		}

		return super.performAction(request);
	}

	/**
	 * Returns the client-side handler for the action <code>actionCode</code>;
	 * the search action gets its own handler.
	 * 
	 * @param actionCode the actions name
	 * @return the handler for the action
	 */
	protected String getActionHandler(final String actionCode, final String formVarName, final String wrapperFullName) {
		if (actionCode.equals("search")) {
			return "IscHelper.searchFormSearchButtonClick";
		}

		return super.getActionHandler(actionCode, formVarName, wrapperFullName);
	}
}
