/*
 * Base class for user-interface controllers: subclasses supply perform(request) and
 * getDataController(), and the shared helpers route requests to them, fetch other controllers that
 * share this one's entity manager, and build message, yes/no, delete-confirmation and search
 * dialogs. The delete and search dialogs keep an intermediate request and event manager in their
 * properties and write the user's answer or selection into that request. The comma-separated
 * "selection" attribute written by the search event manager is the format that setObjectFieldValue
 * parses back into ids and objects.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIMessageDialogWrapperData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Абстрактный класс обработчика операций пользовательского интерфейса.
 */
public abstract class UIController 
{
	/**
	 * Выполнение операции.
	 * @param request объект запроса на операцию;
	 * @return ответ на операцию.
	 */
    public abstract SOZResponse perform( SOZRequest request ) throws SOZException;
    
    /**
     * Выполнение операции, предварительно установив в "качестве" нужное _действие_.
     * Дополнительно можно передать пары имя-значение для установки в качесте атрибутов объекта
     * запроса, при этом данные пары следуют сразу за началом массива соответственно в виде имя-значение-имя- ... 
     * @param request объект запроса на операцию;
     * @param action действие, которое нужно установить в качестве действия объекта запроса;
     * @param isDataController признак того, что выполнение операции должно идти от имени контроллера данных;
     * @param objects пары имя-значение для установки в качестве атрибутов объекта запроса.
     * @return ответ на операцию.
     */
    public final SOZResponse perform( SOZRequest request, String action, boolean isDataController, Object ... objects ) throws SOZException
    {
    	request = (SOZRequest) request.clone(); // Работаем с копией, чтобы не изменять исходный запрос
    	
        if ( isDataController ) request.setAttribute( "dataController", true );
        
        request.put( "action", action );
        
        if ( objects != null && objects.length > 0 )
        {
        	// objects is read as name, value, name, value: perform(req, "save", false, "id", "42",
        	// "mode", "edit") sets id to "42" and mode to "edit". Each name must be a String, and
        	// the count must be even, or the last step reads past the end of the array.
        	for ( int index = 0; index < objects.length; index += 2 ) request.setAttribute( (String) objects[ index ], objects[ index + 1 ] );
        }
        
        SOZResponse response = perform( request );
        
        // Only the copy is touched, so the caller's request never carries the flag, the action or
        // the pairs set above.
        if ( isDataController ) request.removeAttribute( "dataController" );
        
        return response;
    }
    
    /**
     * clazz only drives type inference. The cast is unchecked and erased, so a mismatched class
     * fails where the caller uses the result, not here.
     */
    public <T> T getDataController( String objectType, java.lang.Class<T> clazz ) throws SOZException
    {
        return (T) getDataController( objectType );
    }
    
    /**
     * Takes the controller for objectType from ControllerFactory and, if it has no entity manager
     * yet, hands it this controller's one so both work through the same entity manager. A
     * controller that already has an entity manager keeps it.
     */
    public ADataController getDataController( String objectType ) throws SOZException
    {
        ADataController dc = ControllerFactory.getController( objectType );
        
        if ( dc.getEntityManager() == null )
            dc.setEntityManager( getDataController().getEntityManager() );
        
        return dc;
    }
    
    /**
     * Gets a new UI controller from UIControllerFactory and lends its data controller this
     * controller's entity manager in the same way.
     */
    public UIController getUIController( String objectType ) throws SOZException
    {
        UIController uic = UIControllerFactory.getUIController( objectType );
        
        if ( uic.getDataController().getEntityManager() == null )
            uic.getDataController().setEntityManager( getDataController().getEntityManager() );
                
        return uic;
    }
    
    public <T> T getUIController( String objectType, java.lang.Class<T> clazz ) throws SOZException
    {
        return (T) getUIController( objectType );
    }
    
    public abstract ADataController getDataController() throws SOZException;
    
    /**
     * param[0] is either a Collection whose elements are all IObject, each of which gets the type,
     * or a single IObject. Further params are ignored, and a null array or null first element
     * changes nothing.
     */
    public static void setContainerType(final String dataContainerType, final Object ... param)
    {
    	if (param == null || param[0] == null)
    		return;
    	if (Collection.class.isAssignableFrom(param[0].getClass()))
    	{
    		final Collection<?> collection = (Collection<?>) param[0];
        	for (final Object object : collection)
        		((IObject) object).setDataContainerType(dataContainerType);
    	}
    	else
    	{
    		((IObject) param[0]).setDataContainerType(dataContainerType);
    	}
    }
    
    
    public static UIDialogWrapper createInfoMessageDialog(String name, String title, String str, String ... actions) 
    {
        return createMessageDialog(Constants.DIALOG_TYPE_INFO, name, title, str, actions);
    }

    /**
     * Same as the info dialog, but with the warning type and a fixed title.
     */
    public static UIDialogWrapper createWarningMessageDialog(String name, String str, String ... actions) 
    {
        return createMessageDialog(Constants.DIALOG_TYPE_WARNING, name, "Предупреждение", str, actions);
    }

    /**
     * Only actions[0] is used, as the name of the single button, and "continue" is used when none
     * is given. The button label is the same fixed text whatever the name.
     */
    private static UIDialogWrapper createMessageDialog(int type, String name, String caption, String str,
			String ... actions) {
    	UIDialogWrapper dialog = null;
        dialog = new UIDialogWrapper(name, type);

        dialog.getProperties().setTitle(caption);
        dialog.getProperties().setAutoShow(true);

        UIMessageDialogWrapperData data = (UIMessageDialogWrapperData) dialog.getData();

        String actionParam = null;
        if (actions != null && actions.length > 0) {
            actionParam = actions[0];
        } else {
            actionParam = "continue";
        }
        // Quotes get a backslash and line breaks become <br />, so `Say "ok"\nthen` becomes `Say
        // \"ok\"<br />then`. The replacement is written with four backslashes because replaceAll
        // treats a backslash in it as an escape. str must not be null.
        data.setMessage(str.replaceAll("\"", "\\\\\"").replaceAll("\n", "<br />"));
        data.addAction(new Action(actionParam, "Продолжить"));

        return dialog;
	}

	/**
	 * selection holds one id or a comma-separated list of ids. A failure to load the selected
	 * objects is thrown as a RuntimeException. A missing selection gives an empty id set and null
	 * objects when multiple, and a null id and object otherwise.
	 */
	protected void setObjectFieldValue(SOZRequest request, UcValueObject objectField, boolean isMultiple)
    {
        if (isMultiple)
        {
            List<String> objectIds = null;
            List<UcObject> objects = null;

            try
            {
                objectIds = new ArrayList<String>();
                // StringTokenizer drops empty tokens, so "a,,b" gives a and b, and the
                // LinkedHashSet below keeps first-seen order while dropping repeats: "a,b,a" gives
                // {a, b}.
                StringTokenizer stk = new StringTokenizer(request.getAttribute("selection").toString(), ",");
            	while(stk.hasMoreTokens()) objectIds.add(stk.nextToken());
                
                objects = getDataController().getObjectsByIds(objectIds);
                // Related "presentation" objects are loaded only when some objects were found.
                if (objects != null && !objects.isEmpty()) { objects = getDataController().loadRelatedObjects(objects, "presentation", "presentation"); }
            }
            catch (Exception e) { if (request.getAttribute("selection") != null) throw new RuntimeException(e); }

            objectField.setObjectIds(objectIds != null ? new LinkedHashSet<String>(objectIds) : null);
            objectField.setObjects(objects);
        }
        else
        {
        	String objectId = null;
            UcObject object = null;
            
            try { 
                objectId = request.getAttribute("selection").toString();
            	object = getDataController().getUcObject(objectId);
            }
            catch (Exception e) { if (request.getAttribute("selection") != null) throw new RuntimeException(e); }

            objectField.setObjectId(objectId);
            objectField.setObject(object);
        }
    }
    
    /**
     * Has two buttons named "yes" and "no". Unlike the message dialogs, the text is set as given,
     * with no escaping.
     */
    public static UIDialogWrapper createYesNoDialog(String name, String caption, String str)  {
        UIDialogWrapper dialog = null;
        dialog = new UIDialogWrapper(name, 10);

        dialog.getProperties().setTitle(caption);
        dialog.getProperties().setAutoShow(true);

        UIMessageDialogWrapperData data = (UIMessageDialogWrapperData) dialog.getData();

        data.setMessage(str);
        data.addAction(new Action("yes", "Да"));
        data.addAction(new Action("no", "Нет"));
        
        return dialog;
    }
    
    
        /**
         * Puts a one-time yes/no dialog in front of the given request and event manager. The
         * request is not run until the user answers.
         */
        public static UIDialogWrapper createDeleteDialog(String name, SOZRequest request, final EventManager eventManager, String str)
                        throws SOZException 
        {
            UIDialogWrapper deleteConfirmDialog = createYesNoDialog(name, "Вопрос", str);
            
            deleteConfirmDialog.getProperties().setOneTime(true);
            deleteConfirmDialog.getProperties().setIntermediate(true);

            deleteConfirmDialog.getProperties().setIntermediateEventManager(eventManager);
            deleteConfirmDialog.getProperties().setIntermediateRequest(request);

            deleteConfirmDialog.setEventManager(new CommonEventManager() {

                    @Override
                    public SOZResponse executeAction(SOZRequest request) throws SOZException 
                    {
                        SOZResponse response = new SOZResponse();

                        // Only "yes" goes on: the held request gets action "yes" and is run by the
                        // held event manager, and skipIntermediate is put in the response. Any
                        // other answer returns an empty response and never runs the held request.
                        if (request.getAction().equals("yes")) 
                        {
                            getWrapper().getProperties().getIntermediateRequest().setAttribute("action", "yes");
                            getWrapper().getProperties().getIntermediateEventManager().executeAction(getWrapper().getProperties().getIntermediateRequest());
                            
                            response.put("skipIntermediate", true);
                        }

                        return response;
                    }
                });

            return deleteConfirmDialog;
        }
        
        /**
         * Wraps originalEventManager: the search form handles "continue" and "cancel" itself and
         * passes every other action on. It works both when its wrapper is a dialog holding the
         * form and when the wrapper is the form itself.
         */
        public static CommonEventManager createGeneralSearchDialogEventManager(final EventManager originalEventManager) 
        throws SOZException {
        CommonEventManager eventManager = new CommonEventManager() {

        @Override
        public SOZResponse executeAction(SOZRequest request) throws SOZException {
        	
        	boolean withoutDialog = false;
        	UIWrapper dialogContent;
        	if (!(getWrapper() instanceof UIDialogWrapper))
        	{
        		withoutDialog = true;
        		dialogContent = getWrapper();
        	}
        	else
        		dialogContent = ((UIContainerDialogWrapperData) getWrapper().getData()).getContent();

            UIListWrapper objectListOrTree;
            // The selection comes from a list wrapper, either the content itself or the list
            // inside a search form. Any other content type raises a fatal SOZException.
            if (UIListWrapper.class.isAssignableFrom(dialogContent.getClass()))
                objectListOrTree = (UIListWrapper) dialogContent;
            else if (dialogContent instanceof UISearchFormWrapper)
                objectListOrTree = ((UISearchFormWrapper) dialogContent).getListWrapper();
            else
                throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_FATAL_SYSTEM,
                        "Неопределенный тип формы поиска объектов: " + dialogContent.getClass().getName());

            SOZResponse response = new SOZResponse();
            boolean closeSearchForm = false;

            if (request.getAction().equals("continue")) 
            {
            	// Selected ids are joined with commas, so ids a and b give "a,b". An empty join
            	// means nothing is selected, and the record list stays empty.
            	String selectedRecordIds = TextUtils.objectCollection2String(objectListOrTree.getData().getSelectedRecordIds(),  ",");
                List<UcObject> selectedRecords = new ArrayList<UcObject>();
                if (!"".equals(selectedRecordIds) )
                {
                    for ( String selectedRecordId : objectListOrTree.getData().getSelectedRecordIds() ) 
                    {
                        selectedRecords.add(objectListOrTree.getData().getObject(selectedRecordId));
                    }
                }
                
                getWrapper().getProperties().getIntermediateRequest().setAttribute("selection", selectedRecordIds);
                getWrapper().getProperties().getIntermediateRequest().setAttribute("selectedRecords", selectedRecords);
                
                closeSearchForm = true;
            } 
            else if (request.getAction().equals("cancel")) 
            {
            	// Inside a dialog, cancel only flags skipIntermediate. On its own, the form clears
            	// the selection, so the intermediate handler run below sees null.
            	if (!withoutDialog)
            		response.put("skipIntermediate", true);
            	else
            		getWrapper().getProperties().getIntermediateRequest().setAttribute("selection", null);
                closeSearchForm = true;
            } 
            else 
            {
                // This local shadows the method parameter. It reads the value stored by
                // setOriginalEventManager, and its response is dropped in favour of the empty one.
                EventManager originalEventManager = getOriginalEventManager();

                if (originalEventManager != null)
                    originalEventManager.executeAction(request);
            }

            if (closeSearchForm) 
            {
            	// A dialog is removed from its parent by name. A standalone form instead runs the
            	// held intermediate request at once and ignores that response.
            	if (!withoutDialog)
                	getWrapper().getParentWrapper().removeChildWrapper(getWrapper().getName());
            	else
            	{
            		getWrapper().getProperties().getIntermediateEventManager().executeAction(getWrapper().getProperties().getIntermediateRequest());
            	}
            }
            return response;
        }
        };

        // Without this, every action other than continue and cancel is ignored because of the null
        // check.
        eventManager.setOriginalEventManager(originalEventManager);

        return eventManager;
    }
}
