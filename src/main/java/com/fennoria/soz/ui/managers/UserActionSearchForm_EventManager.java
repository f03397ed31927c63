/*
 * Event manager for the user-action search form. A search, refresh or sort finds the ids of user
 * actions that match the form's criteria, in the list's current sort order, and stores them on the
 * navigation list; it then loads the objects for the list's current page. Each step calls
 * UserActionController directly when the request is already on the server, and otherwise makes a
 * named server call through the data-controller proxy whose response carries "objectIds" or
 * "objects".
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.datamart.utils.UserActionUcObject;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;
import com.fennoria.soz.ui.wrappers.data.UIListWrapperData;
import com.fennoria.soz.ui.wrappers.data.UINavigationListWrapperData;

import java.util.List;

class UserActionSearchForm_EventManager extends CommonEventManager
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient, so after serialization it is null, and getDataController fetches a new one from
     * ControllerFactory.
     */
    private transient UserActionController dataController;
    
    /**
     * @param dataController контроллер данных действий пользователей
     */
    UserActionSearchForm_EventManager(UserActionController dataController)
    {
        this.dataController = dataController;
    }

    public UserActionController getDataController() throws SOZException
    {
        if ( dataController == null )
            dataController = ControllerFactory.getController( "UserAction", UserActionController.class );
        
        return dataController;
    }

    @Override
    public SOZResponse executeAction(SOZRequest request) throws SOZException {
        SOZResponse response = null;
        if (request.getAction().equals("search") || request.getAction().equals("refresh") || request.getAction().equals("sort")) {
            UIListWrapperData listWrapperData = ((UISearchFormWrapper)getWrapper()).getListWrapper().getData();
            UserActionUcObject criteriaUserAction = (UserActionUcObject) ((UISearchFormWrapper)getWrapper()).getData().getDataObject();
            List<String> objectIds = null;
            if ( request.isServer() )
            {
                objectIds = getDataController().searchUserActionIds( request.getSession(), criteriaUserAction, listWrapperData.getSortFieldName(), listWrapperData.isSortAscending() );
            }
            else
            {
                // The arguments go as name-value pairs after the flag, and the list of ids is read
                // back under "objectIds".
                SOZResponse subResponse = getDataControllerProxy().invokeServerMethod( request, "UserAction", "search", true, "criteriaUserAction", criteriaUserAction, "sortFieldName", listWrapperData.getSortFieldName(), "sortAscending", listWrapperData.isSortAscending() );
                
                objectIds = (List<String>) subResponse.get( "objectIds" );
            }
            ((UINavigationListWrapperData)((UISearchFormWrapper)getWrapper()).getListWrapper().getData()).setObjectIds( objectIds );
            // Re-enters this method with loadobjects on the same request, so the current page is
            // fetched right after the ids. The action is then set to "search", whichever of the
            // three it started as, and the loadobjects response is dropped.
            request.put("action", "loadobjects");
            executeAction(request);
            
            request.put("action", "search");
            
            response = new SOZResponse();
        } 
        else if (request.getAction().equals("loadobjects")) 
        {
            UserActionUcObject criteriaUserAction = (UserActionUcObject) ((UISearchFormWrapper)getWrapper()).getData().getDataObject();
            // Only the current page's ids are loaded, not the full id list stored by the search.
            List<String> currentPageObjectIds = ((UINavigationListWrapperData) ((UISearchFormWrapper)getWrapper()).getListWrapper().getData()).getCurrentPageObjectIds();

            List<UcObject> objects;
            if ( request.isServer() )
            {
                objects = getDataController().getUserActionsByIds(criteriaUserAction, currentPageObjectIds);
            }
            else
            {
                SOZResponse subResponse = getDataControllerProxy().invokeServerMethod( request, "UserAction", "loadobjects", true, "criteriaUserAction", criteriaUserAction, "objectIds", currentPageObjectIds );
                objects = (List<UcObject>) subResponse.get( "objects" );
            }
            ((UISearchFormWrapper)getWrapper()).getListWrapper().getData().setObjects(objects);
            
            response = new SOZResponse();
        }
        // Any action other than search, refresh, sort or loadobjects returns null.
        return response;
    }

}
