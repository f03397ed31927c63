/*
 * Handles requests for the "sopkaGeneral" area by sending each one either to data operations or to
 * form building. perform checks for a "dataController" attribute before it looks at the action, so
 * proxied save, delete and external-object calls go to the data controller. Every other request is
 * matched by action name and passed to a form-loading helper. The data controller and the UI
 * builder are created on first use and cached in fields. For add, open, incidentEdit and
 * incidentView, the target object is stored in the request as "dataObject" before the builder
 * loads the detail form.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.uib.server.controller.sopka.SopkaController;
import com.fennoria.uib.server.rest.data.IExternalObject;

import java.util.List;

public class SopkaGeneralUIController extends UIController {
    /**
     * Null until the first getDataController call, then reused for the life of this UI controller.
     */
    private SopkaController dataController;
    private SopkaGeneralUIBuilder uiBuilder;
    
    @Override
    public SopkaController getDataController() throws SOZException {
	if(dataController == null) {
	    dataController = ControllerFactory.getController("sopkaGeneral", SopkaController.class);
	}
        return dataController;
    }
    
    /**
     * The builder is created once and given this controller instance.
     */
    public SopkaGeneralUIBuilder getUIBuilder() throws SOZException{
	if(uiBuilder == null){
	    uiBuilder = new SopkaGeneralUIBuilder(this);
	}
	return uiBuilder;
    }
    
    /**
     * Requests that carry a "dataController" attribute are treated as proxied data calls, whatever
     * their action. An action that matches no branch leaves the response null. The three search
     * actions all load the search form in the same way.
     */
    public SOZResponse perform(SOZRequest request) throws SOZException {
	SOZResponse response = null;
	String action = request.getAction();
	if(request.hasAttribute("dataController")) {
	    response = processDataControllerProxy(request);
	} else if(action.equals("startsearch")){
	    response = processStartSearch(request);
	} else if(action.equals("startsearchincidentrequest")){
	    response = processStartSearch(request);
	} else if(action.equals("startsearchincidentrequest2")){
	    response = processStartSearch(request);
	} else if(action.equals("jsonexports")){
	    response = processJsonExports(request);
	} else if(action.equals("add")) {
	    response = processAdd(request);
	} else if(action.equals("open")) {
	    response = processOpen(request);
	} else if(action.equals("incidentEdit") || action.equals("incidentView")) {
	    response = processIncidentEdit(request);
	} else if(action.equals("uibData")){
	    response = processUibData(request);
	}
	return response;
    }
    
    /**
     * Only "save" puts anything in the response: the object returned by saveSopkaObject replaces
     * the one that was sent. Delete, saveExternalObjects and any unknown action all return an
     * empty response.
     */
    private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
	SOZResponse response = new SOZResponse();
	String action = request.getAction();
	if("save".equals(action)) {
	    UcObject sopkaObject = request.getAttribute("dataObject", UcObject.class);
	    sopkaObject = getDataController().saveSopkaObject(request.getSession(), sopkaObject);
	    response.put("dataObject", sopkaObject);
	} else if("delete".equals(action)) {
	    UcObject sopkaObject = request.getAttribute("dataObject", UcObject.class);
	    getDataController().deleteSopkaObject(request.getSession(), sopkaObject);
	} else if("saveExternalObjects".equals(action)) {
	    String tableName = request.getAttribute("tableName", String.class);
	    String incidentRequestId = request.getAttribute("incidentRequestId", String.class);
	    // The raw List cast is unchecked, so the element types are not verified here.
	    List<IExternalObject> objects = request.getAttribute("objects", List.class);
	    getDataController().saveExternalObjects(request.getSession(), tableName, incidentRequestId, objects);
	}
	return response;
    }
    
    private SOZResponse processStartSearch(SOZRequest request) throws SOZException {
	return getUIBuilder().loadSearchForm(request);
    }
    
    private SOZResponse processJsonExports(SOZRequest request) throws SOZException {
	return getUIBuilder().loadJsonExports(request);
    }
    
    /**
     * The new object's class comes from the request's "CLASS_NAME" attribute. Catalog failures are
     * rethrown as a SOZException with the database-access error code.
     */
    private SOZResponse processAdd(SOZRequest request) throws SOZException {
	try {
	    UcObject sopkaObject = getDataController().newSopkaObject(request.getAttribute("CLASS_NAME", String.class));
	    request.setAttribute("dataObject", sopkaObject);
	    return getUIBuilder().loadDetalForm(request);
	} catch(UCatalogException ucexc) {
	    throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
	}
    }
    
    private SOZResponse processOpen(SOZRequest request) throws SOZException {
	// The id comes from the request parameters, not from a request attribute.
	UcObject sopkaObject = getDataController().getUcObject(request.get("id"));
	request.setAttribute("dataObject", sopkaObject);
	return getUIBuilder().loadDetalForm(request);
    }
    
    /**
     * Loads an incident by its external request and incident ids and shows it in the detail form.
     */
    private SOZResponse processIncidentEdit(SOZRequest request) throws SOZException {
	String incidentRequestId = request.getAttribute("incidentRequestId", String.class);
	String incidentId = request.getAttribute("incidentId", String.class);
	UcObject incidentObject = getDataController().getIncidentForExternal(request.getSession(), incidentRequestId, incidentId);
	request.setAttribute("dataObject", incidentObject);
	// View mode reuses the edit path but overwrites the request's "action" entry with "view"
	// before the form is built.
	if("incidentView".equals(request.getAction()))
	    request.put("action", "view");
	return getUIBuilder().loadDetalForm(request);
    }
    
    private SOZResponse processUibData(SOZRequest request) throws SOZException{
	return getUIBuilder().loadUibIncidentList(request);
    }
}
