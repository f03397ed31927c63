/*
 * Runs a timed job that asks the server-side manager to update the user action table from the
 * application's log folder. It uses the same pattern as the indicators tracker: a static
 * singleton, a daemon Timer, and a shared flag that makes overlapping runs skip. initialize keeps
 * the EntityManagerFactory from its first call, and every run builds a new SOZManager on it. Each
 * run then reflectively calls performDataController with a request that names the controller, the
 * method and its two parameters.
 */
package com.fennoria.soz.server.utils.scheduler;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.ejb.SOZManager;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;

public class UserActionsSaverScheduledTask {
	private EntityManagerFactory entityManagerFactory;
		
	private static final Logger logger = Logger.getLogger(UserActionsSaverScheduledTask.class);
	
	/**
	 * Defaults to 300000 ms, so the first run comes five minutes after start and later runs about
	 * every five minutes.
	 */
	private static final long JOB_START_DELAY = Long.parseLong(ApplicationProperties
            .getSystemProperty("userActionsSaver.job.start.delay", "300000"));
    private static final long JOB_PERIOD = Long.parseLong(ApplicationProperties
            .getSystemProperty("userActionsSaver.job.period", "300000"));
    private static final String JOB_NAME = "userActionsSaver";
    
	private static volatile UserActionsSaverScheduledTask timerSingleton;
    private static volatile boolean isRunning;
    private static volatile boolean isCurrentlyRunning;
    
    private static volatile TimerTaskJob  task;
    private static volatile TimerTaskJob  timerTask;
    private static volatile Timer timer;
    
    private UserActionsSaverScheduledTask(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }
    
    /**
     * Only the first call's factory is stored; later calls ignore their argument and return the
     * existing instance.
     */
    public static UserActionsSaverScheduledTask initialize(EntityManagerFactory entityManagerFactory) {
        if (timerSingleton == null) {
            synchronized (UserActionsSaverScheduledTask.class) {
                if (timerSingleton == null) {
                	timerSingleton = new UserActionsSaverScheduledTask(entityManagerFactory);
                	task =  timerSingleton.new TimerTaskJob();
                    isRunning = false;
                    setCurrentlyRunning(false);
                }
            }
        }
        
        return timerSingleton;
    }

	public void start() {
        if (!isRunning) {
        	isRunning = true;
        	task.start();
        }
    }
	
	public void stop() {
		if (isRunning) {
			isRunning = false;
			task.stop();
		}
	}
	
	public static boolean isRunning() {
        return isRunning;
    }

    public static boolean isCurrentlyRunning() {
        return isCurrentlyRunning;
    }

	public static void setCurrentlyRunning(boolean isCurrentlyRunning) {
		UserActionsSaverScheduledTask.isCurrentlyRunning  = isCurrentlyRunning;
	}
    
	private class TimerTaskJob extends TimerTask {	   
	    @Override
	    public void run() {
	        doTask();           
	    }

	    void start() {
	        // A fresh task and timer are built on each start because cancelled ones cannot be
	        // reused.
	        timerTask = new TimerTaskJob();
	        timer = new Timer(true);
	        timer.schedule(timerTask, JOB_START_DELAY, JOB_PERIOD);	
	    }

	    void stop() {
	        timerTask.cancel();
	        timer.cancel();
	    }

	    private void doTask() {
	        if (isCurrentlyRunning()) {
	            logger.info(JOB_NAME + " is already running, skipped...");
	            return;
        	}
	                           			
			logger.info(JOB_NAME + " start...");
			
	        setCurrentlyRunning(true);
	                
	        try {
	        	SOZManager sozManager = new SOZManager(entityManagerFactory);
	            
	            if (sozManager != null) {
	            	SOZRequest soz_request = new SOZRequest();
		            
	                // The lookup needs a public performDataController whose parameter is exactly
	                // SOZRequest's runtime class; a missing method throws NoSuchMethodException
	                // into the catch below.
	                Method remoteMethod = sozManager.getClass().getMethod("performDataController", new Class[] { soz_request.getClass() });
		
	                // Инициализируем параметры запроса
	                soz_request.setAttribute("controller", "UserAction");
	                soz_request.setAttribute("methodName", "updateUserActionTable");
	                
	                // app.path is concatenated directly, so it needs a trailing separator; for
	                // example, "/opt/app/" gives "/opt/app/../../logs". A missing property yields
	                // the text "null../../logs".
	                String logsFolder = ApplicationProperties.getSystemProperty("app.path") + "../../logs";
	                soz_request.setAttribute("methodParam_1", logsFolder);
	                
	                Date currentDate = new Date();
	                soz_request.setAttribute("methodParam_2", currentDate);
	                
	                soz_request.setAttribute("controllerTransaction", Boolean.TRUE);
	
	                // Exceptions thrown inside the called method arrive wrapped in
	                // InvocationTargetException and are logged by the catch.
	                remoteMethod.invoke(sozManager, soz_request);
	            }
				
	        } catch (Exception exc) {
	            logger.error(JOB_NAME + " error!", exc);
	        } finally {
    		    // Reset in finally so that a failed run does not make all later runs skip.
    		    setCurrentlyRunning(false);
    		    logger.info(JOB_NAME + " end...");
			}
	    }
	}
}
