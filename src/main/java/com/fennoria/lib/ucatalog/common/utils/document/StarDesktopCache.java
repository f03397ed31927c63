package com.fennoria.lib.ucatalog.common.utils.document;

import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import org.apache.log4j.Logger;

public class StarDesktopCache {
	 private static Logger logger = Logger.getLogger(StarDesktopCache.class);

	/**
	 * staroffice application desktop singleton
	 */
	private static Object oDesktop = null;
	/**
	 * staroffice application component factory singleton
	 */
	private static XMultiComponentFactory xOfficeFactory = null;
	/**
	 * staroffice application component context singleton
	 */
	private static XComponentContext xOfficeComponentContext = null;
	
	private static int desktopAttempts = 0;
	
	public static Object getDesktop() throws Exception {
		return getDesktop(false);
	}
	
	public static Object getDesktop(boolean refresh) throws Exception
	{	
		// Connects again when no desktop is cached or when refresh is requested. Otherwise it
		// checks that the cached connection is alive.
		if (!((oDesktop != null) && (!refresh))) {
			XComponentContext xContext = null;
			// create default XComponentContext
			xContext = Bootstrap.createInitialComponentContext(null);
			
			// create a URL resolver
			XUnoUrlResolver urlResolver = UnoUrlResolver.create( xContext );
			
			// connect to the running office, load component
			// Office Manager and get component context
			
			String openOfficePort = System.getProperty("openoffice.port");
			if (openOfficePort == null) {
				// Used when the openoffice.port system property is unset.
				openOfficePort = "2084";
			}
			
			// Only an office process on localhost is reached.
			Object initialObject = urlResolver.resolve(
	         "uno:socket,host=localhost,port=" + openOfficePort + ";urp;StarOffice.ServiceManager" );
	
			xOfficeFactory = UnoRuntime.queryInterface(
	        XMultiComponentFactory.class, initialObject);
	
			XPropertySet xPropertySet = UnoRuntime.queryInterface(
				XPropertySet.class, xOfficeFactory);
	
			Object oDefaultContext =
				xPropertySet.getPropertyValue("DefaultContext");
	        
			xOfficeComponentContext = UnoRuntime.queryInterface(
				XComponentContext.class, oDefaultContext );
	
			oDesktop = xOfficeFactory.createInstanceWithContext(
	    		"com.sun.star.frame.Desktop", xOfficeComponentContext);
		} else {
			try {
				// Any call on a disposed context throws DisposedException, so this works as a
				// liveness probe.
				xOfficeComponentContext.getServiceManager();
			} catch (DisposedException dexc) {
				logger.warn("error while initialize staroffice desktop", dexc);
				// The counter resets when it reaches 3 or after a successful reconnect. On the
				// third consecutive failure the exception is rethrown.
				if ((++desktopAttempts) >= 3) {
					desktopAttempts = 0;
					throw dexc;
				} 
				oDesktop = null;
				// The recursive call sets oDesktop as a side effect. Its return value is not
				// needed.
				getDesktop();
				desktopAttempts = 0;
			}
		}
		return oDesktop;
	}
		
	public static XMultiComponentFactory getXOfficeFactory() {
		return xOfficeFactory;
	}
	
	public static XComponentContext getXOfficeComponentContext() {
		return xOfficeComponentContext;
	}
}
