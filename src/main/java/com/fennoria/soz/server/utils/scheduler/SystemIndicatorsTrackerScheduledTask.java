/*
 * Runs a background job that samples system indicators on a timer and alerts administrators when
 * the indicators report overload values that have not yet been reported. initialize builds the
 * single instance and its TimerTaskJob once. start and stop then create or cancel a daemon Timer
 * that fires the job after a start delay and then every period. Each firing goes through doTask,
 * which blocks overlapping runs with a shared flag, calls track and then checkOverloadValues. That
 * method builds one message, optionally mails it from one thread per address, and creates an
 * in-app notification for each recipient; all state is static, so every caller shares one timer
 * and one set of flags.
 */
package com.fennoria.soz.server.utils.scheduler;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.MailSender;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SystemIndicators;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.upperlevel.NotificationController;
import com.fennoria.soz.server.controller.upperlevel.UserController;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SystemIndicatorsTrackerScheduledTask {
    private static final Logger logger = Logger.getLogger(SystemIndicatorsTrackerScheduledTask.class);
    /**
     * Both timings are in milliseconds and are read once, when the class loads; they default to
     * 5000. A non-numeric property makes Long.parseLong throw, so the class fails to initialize.
     */
    private static final long JOB_START_DELAY = Long.parseLong(ApplicationProperties
            .getSystemProperty("systemIndicatorsTracker.job.start.delay", "5000"));
    private static final long JOB_PERIOD = Long.parseLong(ApplicationProperties
            .getSystemProperty("systemIndicatorsTracker.job.period", "5000"));
    private static final String JOB_NAME = "systemIndicatorsTracker";
    
    /**
     * Set by double-checked locking in initialize; volatile makes other threads see a fully built
     * instance.
     */
    private static volatile SystemIndicatorsTrackerScheduledTask timerSingleton;
    private static volatile boolean isRunning;
    private static volatile boolean isCurrentlyRunning;
    
    /**
     * task only drives start and stop, while timerTask is the instance actually scheduled; a fresh
     * one is built on each start because a cancelled TimerTask cannot be scheduled again.
     */
    private static volatile TimerTaskJob  task;
    private static volatile TimerTaskJob  timerTask;
    private static volatile Timer timer;
    
    private SystemIndicatorsTrackerScheduledTask() {           
    	}
    
	/**
	 * Must be called before start or stop; later calls return the same instance and leave the
	 * flags untouched.
	 */
	public static SystemIndicatorsTrackerScheduledTask initialize() {
        if (timerSingleton == null) {
            synchronized (SystemIndicatorsTrackerScheduledTask.class) {
                if (timerSingleton == null) {
                	timerSingleton = new SystemIndicatorsTrackerScheduledTask();
                	task =  timerSingleton.new TimerTaskJob();
                    isRunning = false;
                    setCurrentlyRunning(false);
                }
            }
        }

        return timerSingleton;
    }
	
	/**
	 * The isRunning guard keeps repeated start calls from creating a second timer.
	 */
	public void start() {
        if (!isRunning) {
        	isRunning = true;
        	task.start();
        }
    }
	
	/**
	 * stop followed by start works because start builds a new Timer and a new TimerTaskJob.
	 */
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
		SystemIndicatorsTrackerScheduledTask.isCurrentlyRunning  = isCurrentlyRunning;
	}
    
		
	private class TimerTaskJob extends TimerTask {	   
	    @Override
	    public void run() {
	        doTask();           
	    }

	    void start() {
	        timerTask = new TimerTaskJob();
	        // A daemon timer thread does not keep the JVM alive on shutdown.
	        timer = new Timer(true);
	        // With the defaults, the first run comes about 5 s after start and the next runs about
	        // every 5 s, each measured from when the previous run actually began.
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
			
	        // Reset in finally, so an exception in track or the checks cannot leave the flag set
	        // and make every later run skip.
	        setCurrentlyRunning(true);
	                
	        try {
	            // track runs first, so checkOverloadValues reads overload values from the sample
	            // just taken.
	            SystemIndicators.getSystemIndicators().track();
	            
	            checkOverloadValues();
	                                             
	        } catch (Exception exc) {
	            logger.error(JOB_NAME + " error!", exc);
	        } finally {
    		    setCurrentlyRunning(false);
    		    logger.info(JOB_NAME + " end...");
			}
	    }
	    
	    /**
	     * Отправить уведомление, если превышен один из порогов таки данных.
	     */
		private void checkOverloadValues() {
			SystemIndicators systemIndicators = SystemIndicators.getSystemIndicators();
			Map<String, Double> overloadValues = systemIndicators.getOverloadValues();
			
			// An empty map means no message, no recipients and no indicator marked as informed.
			if (overloadValues.isEmpty()) {
				return;
			}
			
			StringBuilder notificationMessage = new StringBuilder();
			
            // проверить, было ли информировано о превышении лимитов
			boolean informViolation = false;
			
            // Notification happens only if at least one key is not yet informed. The message then
            // lists every overloaded indicator; for example, with A already informed and B new,
            // both titles are sent and both are marked.
            for (Map.Entry<String, Double> overloadValue : overloadValues.entrySet()) {
            	String key = overloadValue.getKey();
                
            	if (!systemIndicators.indicatorViolationInformed(key)) {
            		informViolation = true;
            		break;
                }
            }
            
            if (informViolation) {
                UserController userController = ControllerFactory.getController("User", UserController.class);

                // The add below requires the returned collection to accept new elements.
                Collection<String> userAdminIds = userController.getAllAdmins();
                // также в список получателей необходимо добавить ведущего администратора (1510)
                userAdminIds.add("1510");

	            for (Map.Entry<String, Double> overloadValue : overloadValues.entrySet()) {
	            	String key = overloadValue.getKey();
	                Double value = overloadValue.getValue();
	                String title = systemIndicators.getIndicatorTitle(key, value);
	
	                // The header is written once, before the first title.
	                if (notificationMessage.length() == 0) {
	                	notificationMessage.append("Предупреждение: возможны сбои в работе КЦ СОПКА: \n");
	                }
	                
	                notificationMessage.append("\n" + title);
	
	                systemIndicators.informIndicatorViolation(key);
                }
	            
                // Becomes true as soon as one mail thread is started, not when delivery succeeds,
                // and is passed to every notification.
                boolean emailSent = false;
                
                // определить, надо ли отправлять еще и письма
                boolean allowNotificationSend = Boolean.parseBoolean(ApplicationProperties.getSystemProperty("notification.send", "false"));
                
				if (allowNotificationSend) {
					final String emailDomain = ApplicationProperties.getSystemProperty("email.domain", "КЦ СОПКА");
	        		
					Connection connection = null;
		    		ResultSet resultSet = null;
		    		
	    			try {        		
	                    DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
	                    connection = dataSource.getConnection();

	                    // The recipient ids are joined with "," into the IN list, giving one email
	                    // row per matching user.
	                    resultSet = connection.createStatement().executeQuery("select email from users where id in ("
	                    		+ TextUtils.objectCollection2String(userAdminIds, ",") + ")");
	                    
	                    while (resultSet.next()) {
	                    	final String email = resultSet.getString(1);
		        		
		        		    if (!StringUtils.isEmpty(email)) {
				                // Each address gets its own thread, so SMTP delays do not hold the
				                // timer thread. The message is fully built before any thread
				                // starts, and a failed send is only logged.
				                new Thread(new Runnable() {
				                    @Override
				                    public void run() {
				                    	try {
				                    	    MailSender.sendEmail(Collections.singleton(email),
				                                    emailDomain + ": Предупреждение: возможны сбои в работе КЦ СОПКА",
				                                    notificationMessage.toString(), 
				                                    ApplicationProperties.getSystemProperty("mail.smtp.user"));
				                    	} catch (Exception exc) {
				                    		logger.error("Cannot send system indicators notification email", exc);
				                    	}
				    				}
				                }).start();
				                
				                emailSent = true;
		        		    }
	                    }
	        		} catch (Exception exc) {
	            		// A lookup or query failure is logged, and the in-app notifications below
	            		// are still created.
	            		logger.error("Cannot send system indicators notification email", exc);
	        		} finally {
					    // Close errors are ignored so that the connection close is still
					    // attempted.
					    if (resultSet != null) {
					    	try {
					            resultSet.close();
					        } catch (SQLException e1){}
					    }
					    
					    if (connection != null) {
					    	try {
					            connection.close();
					        } catch (SQLException e1){}
					    }
				    }

				} else {
                	logger.warn("Cannot send system indicators notification email по причине отсутствия разрешения на отправку email в настройках приложения");
                }
	        		    
	            // оповестить всех получателей через систему оповещения
	            UcSession session = new UcSession("1510", "admin", "Администратор");
	            SOZSessionData sessionData = new SOZSessionData();
	            sessionData.setUcSession(session);
	            
        	    NotificationController notificationController = ControllerFactory.getController("Notification", NotificationController.class);

        	    for (String userId : userAdminIds) {
                    // A non-numeric recipient id makes Integer.parseInt throw; the exception
                    // reaches doTask's catch and the remaining recipients get nothing, although
                    // their indicators were already marked as informed.
                    notificationController.createGeneralNotificationItem(sessionData, Integer.parseInt("1510"), Integer.parseInt(userId),
                            "Notificationtype_Email_And_Message", notificationMessage.toString(), false, emailSent);
        	    }
            }			
		}
	}
}
