/*
 * Handles wrapper-level file and value operations. It reads the request's "operation" value and
 * calls the matching method on the UIWrapper data controller, taking its arguments from request
 * attributes. The two deletions return an empty response and the two lookups return their result
 * in one, while an operation that is missing or matches none of the four constants gives null.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UIWrapperController;

import org.apache.log4j.Logger;

public class UIWrapperUIController extends UIController
{
	private static Logger generalLogger = Logger.getLogger( UIWrapperUIController.class );
	
	public static final String OPERATION_DELETETEMPFILEVALUE = "deleteTempFileValue";
	public static final String OPERATION_DELETEVALUE = "deleteValue";
	public static final String OPERATION_GETTEMPUCVALUEFILE = "getTempUcValueFile";
	public static final String OPERATION_GETLISTITEMFILEVALUETYPE = "getListItemFileValueType";
	
	/**
	 * Created on first use by getDataController and then reused for the life of this instance.
	 */
	private ADataController dataController;
	
	@Override
	public SOZResponse perform(SOZRequest request) throws SOZException 
	{
		SOZResponse response = null;
		// The cast relies on the factory returning a UIWrapperController for "UIWrapper".
		UIWrapperController dataController = (UIWrapperController) getDataController();
		
		if ( OPERATION_DELETETEMPFILEVALUE.equals( request.get( "operation" ) ) )
		{
			final String deletedTempFileId = (String) request.getAttribute( "deletedTempFileId" );
			dataController.deleteTempFileValue( deletedTempFileId );
			response = new SOZResponse();
		}
		else if ( OPERATION_DELETEVALUE.equals( request.get( "operation" ) ) )
		{
			final String deletedValueId = (String) request.getAttribute( "deletedValueId" );			
			// Unlike the temporary-file deletion, this one also passes the request's session.
			dataController.deleteValue( request.getSession(), deletedValueId );
			response = new SOZResponse();
		}
		else if ( OPERATION_GETTEMPUCVALUEFILE.equals( request.get( "operation" ) ) )
		{
			final String tempValueFileId = (String) request.getAttribute( "tempValueFileId" );
			final UcValueTypeFile valueTypeFile = (UcValueTypeFile) request.getAttribute( "valueTypeFile" );
			final UcValueFile valueFile = dataController.getTempUcValueFile( tempValueFileId, valueTypeFile );
			response = new SOZResponse();
			// The lookup takes the id and the value type from the caller's attributes, and the
			// result goes back under "valueFile".
			response.put( "valueFile", valueFile );
		}
		else if ( OPERATION_GETLISTITEMFILEVALUETYPE.equals( request.get( "operation" ) ) )
		{
			final UcValueTypeFile valueTypeFile = dataController.getListItemFileValueType();
			response = new SOZResponse();
			response.put( "valueTypeFile", valueTypeFile );
		}
		
		return response;
	}

	@Override
	public ADataController getDataController() throws SOZException
	{
	      if ( dataController == null )
		   dataController = ControllerFactory.getController( "UIWrapper" );
	      
	      return dataController;
	}

}
