/*
 * Samples host and process load on a throttled schedule, keeps a rolling history of each sampled
 * indicator, and from their averages decides when the application must be restarted. The single
 * instance comes from getSystemIndicators, and its two value getters call track. track samples
 * CPU, memory, disk and the PostgreSQL session count, records them, and runs the overload and
 * planned-restart checks on its own timers. The overload state lives in overloadValues,
 * restartRequired and freeDiskRequired, which the checks rewrite and the getters expose; a
 * restart, emergency or weekly, is carried out only by writing a root cron entry through sudo tee,
 * and only when system properties allow it and name an existing command.
 */
package com.fennoria.soz.common.utils;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SystemIndicators {

	private static final Logger logger = Logger.getLogger(SystemIndicators.class);
	
	/**
	 * Keys shared by the current-value, history, title and overload maps; the two CPU keys are
	 * private, so only this class uses them.
	 */
	private static final String SYSTEM_CPU_LOAD = "SystemCpuLoad";
	private static final String PROCESS_CPU_LOAD = "ProcessCpuLoad";
	/**
	 * Despite its name, this key is stored with the fraction of physical memory in use, not the
	 * free amount (see track).
	 */
	public static final String FREE_PHYSICAL_MEMORY = "FreePhysicalMemory";
	public static final String MEMORY_SIZE = "MemorySize";
	public static final String HARD_DISK_LOAD = "HardDiskLoad";
	public static final String DB_QUERY_AMOUNT = "DbQueryAmount";
	
	/**
	 * CPU and memory limits are percents, compared with the averaged fraction multiplied by 100;
	 * the disk limit is in gigabytes of usable space.
	 */
	private static final int SYSTEM_CPU_LOAD_MAX = 85;
	private static final int PROCESS_CPU_LOAD_MAX = 50;
	private static final int FREE_PHYSICAL_MEMORY_MAX = 95;
	private static final int HARD_DISK_LOAD_MAX = 5;
	private static final double DB_QUERY_AMOUNT_MAX_PERCENT = 70;
	
	/**
	 * Set once in the static block below to 70 percent of the max.db.query.amount property; the
	 * default 150 gives (int)(150 * 0.7) = 105.
	 */
	private static final int DB_QUERY_AMOUNT_MAX;
	
	static {
		int maxDBQueryAmount;
		try {
			maxDBQueryAmount = Integer.parseInt(ApplicationProperties.getSystemProperty("max.db.query.amount", "150"));
		} catch (Exception exc) {
			// A missing or non-numeric property falls back to 150 instead of failing class
			// loading.
			maxDBQueryAmount = 150;
		}
		DB_QUERY_AMOUNT_MAX = (int)(maxDBQueryAmount * (DB_QUERY_AMOUNT_MAX_PERCENT / 100));
	}

	/**
	 * Each title carries a :param1 placeholder that getIndicatorTitle replaces with the formatted
	 * value; the limits are concatenated in when the class loads.
	 */
	private static final String SYSTEM_CPU_LOAD_TITLE = "Загрузка процессора рабочего сервера: :param1%"
			+ " (допустимое значение не более " + SYSTEM_CPU_LOAD_MAX + "%), выполните перезагрузку сервера и СУБД";
	private static final String PROCESS_CPU_LOAD_TITLE = "Загрузка процессора сервером приложения: :param1%" +
			" (допустимое значение не более " + PROCESS_CPU_LOAD_MAX + "%), выполните перезагрузку сервера";
	private static final String FREE_PHYSICAL_MEMORY_TITLE = "Загрузка памяти рабочего сервера: :param1%" +
			" (допустимое значение не более " + FREE_PHYSICAL_MEMORY_MAX +
			"%), выполните перезагрузку сервера и СУБД";
	private static final String HARD_DISK_LOAD_TITLE = "Свободного место на диске рабочего сервера КЦ СОПКА: :param1 Гб (требуемое значение не менее "
			+ " " + HARD_DISK_LOAD_MAX + " Гб, выполните очистку жесткого диска). При достижении значения "
			+ "свободного места на диске менее 5 Мб функционирование КЦ СОПКА будет прекращено. "
			+ "Для восстановления функционирования КЦ СОПКА необходимо будет выполнить очистку жесткого диска.";
	/**
	 * DB_QUERY_AMOUNT_MAX is not a compile-time constant, so this relies on the static block above
	 * running first in textual order.
	 */
	private static final String DB_QUERY_AMOUNT_TITLE = "Количество текущих запросов к БД: :param1" +
			" (допустимое значение не более " + DB_QUERY_AMOUNT_MAX + "), выполните перезагрузку сервера и СУБД";

	/**
	 * Message templates per indicator key; MEMORY_SIZE has none, so getIndicatorTitle with that
	 * key fails with a NullPointerException.
	 */
	private final Map<String, String> indicatorTitles = new HashMap<String, String>();
	/**
	 * Time in milliseconds when a violation of each key was last reported through
	 * informIndicatorViolation.
	 */
	private final Map<String, Long> indicatorViolationInformed = new HashMap<String, Long>();

	/**
	 * Returns the one instance created when the class loads; the constructor is private.
	 */
	public static SystemIndicators getSystemIndicators() {
		return systemIndicators;
	}

	private static final int TRACK_PERIOD_MIN = 10;
	/**
	 * 10 * 60 / 120 = 5 seconds, the nominal sampling step; the constructor derives 600 / 5 = 120
	 * history slots from it.
	 */
	private static final int TRACK_PERIOD_SEC = TRACK_PERIOD_MIN * 60 / 120;

	// Время непрерывного нарушения показателей, после которого выполняется автоматический перезапуск, мин
	private static final int AUTO_RESTART_PERIOD_MIN = 10;
	/**
	 * A reported violation counts as already reported for 120 minutes; the millisecond arithmetic
	 * below is done in long.
	 */
	private static final long INFORM_PERIOD_MIN = 120;

	// Создается после инициализации DB_QUERY_AMOUNT_TITLE, которое используется в конструкторе
	private static SystemIndicators systemIndicators = new SystemIndicators();
	
	// Периодичность проверки показателей на перегрузку, секунды.
	private static final int CHECK_OVERLOAD_EVERY_SEC = 120;
	// Периодичность проверки показателей на перегрузку при найденных перегрузках
	private static final int CHECK_OVERLOAD_WHEN_FOUND_EVERY_SEC = 30;
	// Периодичность проверки показателей на необходимость запланированного перезапуска, секунды
	private static final int CHECK_PLANNED_RESTART_EVERY_SEC = 120;
	// Период времени, в течение которого не осуществляется запланированный перезапуск после предыдущего
	private static final int PLANNED_RESTART_QUARANTINE_MIN = 24 * 60;

	/**
	 * Builds a history list of 120 null slots for each of the two CPU keys, memory and query count
	 * (disk usage has no history), and fills the title map.
	 */
	private SystemIndicators(){
		valuesHistory = new HashMap<String, List<String>>();
		maxHistorySize = Math.round(TRACK_PERIOD_MIN * 60 / TRACK_PERIOD_SEC);
		List<String> emptyList = new ArrayList<String>(maxHistorySize);
		for (int i = 0; i < maxHistorySize; i++) {
			emptyList.add(null);
		}
		valuesHistory.put(SYSTEM_CPU_LOAD, new ArrayList<String>(emptyList));
		valuesHistory.put(PROCESS_CPU_LOAD, new ArrayList<String>(emptyList));
		valuesHistory.put(FREE_PHYSICAL_MEMORY, new ArrayList<String>(emptyList));
		// The template list itself is used here and copies for the other keys, so no two keys
		// share a list.
		valuesHistory.put(DB_QUERY_AMOUNT, emptyList);
		
		indicatorTitles.put(SYSTEM_CPU_LOAD, SYSTEM_CPU_LOAD_TITLE);
		indicatorTitles.put(PROCESS_CPU_LOAD, PROCESS_CPU_LOAD_TITLE);
		indicatorTitles.put(FREE_PHYSICAL_MEMORY, FREE_PHYSICAL_MEMORY_TITLE);
		indicatorTitles.put(DB_QUERY_AMOUNT, DB_QUERY_AMOUNT_TITLE);
		indicatorTitles.put(HARD_DISK_LOAD, HARD_DISK_LOAD_TITLE);
	}

	/**
	 * The query count is truncated to an integer; other values are rounded half-up to two
	 * decimals, e.g. 87.456 becomes 87.46.
	 */
	public String getIndicatorTitle(final String key, final Double value) {
		String valueStr;
		if (key.equals(DB_QUERY_AMOUNT)) {
			valueStr = String.valueOf(value.intValue());
		} else {
			valueStr = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toString();
		}
		return indicatorTitles.get(key).replaceAll(":param1", valueStr);
	}

	public void informIndicatorViolation(final String key) {
		indicatorViolationInformed.put(key, System.currentTimeMillis());
	}

	/**
	 * True only if the key was reported within the last 120 minutes; a key never reported returns
	 * false.
	 */
	public boolean indicatorViolationInformed(final String key) {
		if (!indicatorViolationInformed.containsKey(key)) {
			return false;
		}
		long lastInform = indicatorViolationInformed.get(key);
		if (lastInform < (System.currentTimeMillis() - INFORM_PERIOD_MIN * 60 * 1000)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Time of the last accepted sample; calls to track within 4 seconds of it return without doing
	 * anything.
	 */
	private long lastTrackTime;
	/**
	 * Latest values by key: strings for load, memory and query count, and for HARD_DISK_LOAD a
	 * list of used and usable gigabytes.
	 */
	private Map<String, Object> systemIndicatorValues = new HashMap<String, Object>();
	private Map<String, List<String>> valuesHistory;
	private int maxHistorySize;
	/**
	 * Number of samples taken so far, capped at maxHistorySize.
	 */
	private int historySize;

	/**
	 * Both timestamps start at 0, so the first accepted track runs the overload and
	 * planned-restart checks at once.
	 */
	private long lastOverloadCheckTime;
	private long lastPlannedRestartCheckTime;
	
	/**
	 * Takes one sample at most every 4 seconds, stores current values and history, then runs the
	 * overload check every 120 seconds (every 30 while an overload is recorded) and the
	 * planned-restart check every 120 seconds.
	 */
	@SuppressWarnings("restriction")
	public void track() {
		long currentTime = System.currentTimeMillis();
		if (currentTime < lastTrackTime + 4000) {
			return;
		}
		
		lastTrackTime = currentTime;

		// The root whose path equals observer.disk.name is watched; an empty property or no match
		// falls back to the first root listed.
		String observedRootName = ApplicationProperties.getSystemProperty("observer.disk.name");
		File[] roots = File.listRoots();
		
		File root = null;
		if (!StringUtils.isEmpty(observedRootName)) {
			for (File rootCandidate: roots) {
				if (observedRootName.equals(rootCandidate.getPath())) {
					root = rootCandidate;
					break;
				}
			}
			if (root == null) {
				root = roots[0];
			}
		} else {
			root = roots[0];  //a single drive
		}

        // десятичный разделитель - точка
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        
        // получение томов под разделы Hard Disk
        double totalSpace = (double) root.getTotalSpace() / 1000000000;
        double usableSpace = (double) root.getUsableSpace() / 1000000000;
        
        // получение параметров форматирования числового отображения
        DecimalFormat decimalFormat = new DecimalFormat("#######.####", decimalFormatSymbols);

		java.lang.management.OperatingSystemMXBean operatingSystemMXBean =
			ManagementFactory.getOperatingSystemMXBean();

        com.sun.management.OperatingSystemMXBean sunOperatingSystemMXBean =
                (com.sun.management.OperatingSystemMXBean) operatingSystemMXBean;
        
        
        // расчет Cpu Load (доля от 0 до 1)
        double systemCpuLoad = sunOperatingSystemMXBean.getSystemCpuLoad();
        // The bean reports a negative value when the load is not available; that is stored as 0.
        if (systemCpuLoad < 0 )
            systemCpuLoad = 0;
        String systemCpuLoadStr = decimalFormat.format(systemCpuLoad);
        
        double processCpuLoad = sunOperatingSystemMXBean.getProcessCpuLoad();
        if (processCpuLoad < 0 )
            processCpuLoad = 0;
        String processCpuLoadStr = decimalFormat.format(processCpuLoad);
        
        double freePhysicalMemory = sunOperatingSystemMXBean.getFreePhysicalMemorySize();
        double totalPhysicalMemory = sunOperatingSystemMXBean.getTotalPhysicalMemorySize();
        // Fraction of physical memory in use, e.g. 4 GB free of 16 GB gives 0.75, rounded to four
        // decimals; this, not the free amount, goes under FREE_PHYSICAL_MEMORY.
        double consumedPhysicalMemory = (totalPhysicalMemory - freePhysicalMemory) / totalPhysicalMemory;
        if (consumedPhysicalMemory != 0d) {
        	consumedPhysicalMemory = BigDecimal.valueOf(consumedPhysicalMemory).
        			setScale(4, RoundingMode.HALF_UP).doubleValue();
        }
        // Total memory in decimal gigabytes with two decimals, e.g. 17179869184 bytes becomes
        // 17.18.
        if (totalPhysicalMemory != 0d) {
        	totalPhysicalMemory = BigDecimal.valueOf(totalPhysicalMemory / 1000000000d).
        			setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
        String totalPhysicalMemoryStr = String.valueOf(totalPhysicalMemory);
        String consumedPhysicalMemoryStr = String.valueOf(consumedPhysicalMemory);
        
        // Counts the rows of pg_stat_activity through the JNDI data source; any failure is logged
        // and leaves the count at 0, so an unreachable database reads as no load.
        double dbQueryAmount = 0d;
    	Connection connection = null;
    	ResultSet resultSet = null;
    	try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");  
			connection = dataSource.getConnection();	
			resultSet = connection.createStatement().
					executeQuery(SQLBuilder.prepareQuery("select count(*) from pg_catalog.pg_stat_activity"));
			if (resultSet.next()) {
				dbQueryAmount = (double) resultSet.getInt(1);
			}
    	} catch (Exception exc) {
    		logger.error("Cannot get queries amount", exc);
    	} finally {
			// Result set and connection are closed separately, each ignoring its own error, so a
			// failed close of one still lets the other close.
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (Exception exc) {
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception exc) {
			}
    	}
        String dbQueryAmountStr = decimalFormat.format(dbQueryAmount);

        // Текущие значения показателей
        systemIndicatorValues.put(SYSTEM_CPU_LOAD, systemCpuLoadStr);
        systemIndicatorValues.put(PROCESS_CPU_LOAD, processCpuLoadStr);
        systemIndicatorValues.put(MEMORY_SIZE, totalPhysicalMemoryStr);
        systemIndicatorValues.put(FREE_PHYSICAL_MEMORY, consumedPhysicalMemoryStr);
        systemIndicatorValues.put(DB_QUERY_AMOUNT, dbQueryAmountStr);
        // Disk values are stored as numbers, used then usable gigabytes, not as formatted strings.
        systemIndicatorValues.put(HARD_DISK_LOAD, Arrays.asList(Double.valueOf(totalSpace - usableSpace), Double.valueOf(usableSpace)));
        
        // Запись истории значений
        trackHistory(SYSTEM_CPU_LOAD, systemCpuLoadStr);
        trackHistory(PROCESS_CPU_LOAD, processCpuLoadStr);
        trackHistory(FREE_PHYSICAL_MEMORY, consumedPhysicalMemoryStr);
        trackHistory(DB_QUERY_AMOUNT, dbQueryAmountStr);
        // historySize grows once per sample, not once per key, until it reaches 120.
        if (historySize < maxHistorySize) {
        	historySize++;
        }

        // While overloadValues is non-empty the interval drops from 120 to 30 seconds, so a
        // cleared or lasting violation is noticed sooner; the check uses this sample's usable
        // space.
        if (lastOverloadCheckTime + (overloadValues.isEmpty() ? CHECK_OVERLOAD_EVERY_SEC : CHECK_OVERLOAD_WHEN_FOUND_EVERY_SEC) * 1000L < currentTime) {
        	checkOverload(usableSpace);
        	lastOverloadCheckTime = currentTime;
        }
        
        // An exception from checkPlannedRestart, such as a non-numeric property, leaves track
        // before the timestamp is updated, so the check runs again on the next sample.
        if (lastPlannedRestartCheckTime + CHECK_PLANNED_RESTART_EVERY_SEC * 1000L < currentTime) {
        	checkPlannedRestart();
        	lastPlannedRestartCheckTime = currentTime;
        }
	}
	
	// Исходя из текущих показателей нагрузки проверяем есть ли перегрузка в системе
	// и принимаем решение об аварийном перезапуске.
	private void checkOverload(final double usableSpace) {
        // Each check averages the key's whole history; CPU and memory are compared as percents,
        // the query count as a raw number against 105 by default.
        checkOverload(SYSTEM_CPU_LOAD, SYSTEM_CPU_LOAD_MAX, true);
        checkOverload(PROCESS_CPU_LOAD, PROCESS_CPU_LOAD_MAX, true);
        checkOverload(FREE_PHYSICAL_MEMORY, FREE_PHYSICAL_MEMORY_MAX, true);
        checkOverload(DB_QUERY_AMOUNT, DB_QUERY_AMOUNT_MAX, false);
        
        // Disk is judged on the current usable space alone, not on an average; below 5 GB it is
        // recorded as an overload.
        if (usableSpace < HARD_DISK_LOAD_MAX) {
        	overloadValues.put(HARD_DISK_LOAD, Double.valueOf(usableSpace));
        } else {
        	overloadValues.remove(HARD_DISK_LOAD);
        }
        
	    // The previous flag is kept so that only a change, in either direction, is logged.
	    boolean originalFreeDiskRequired = freeDiskRequired;
	    freeDiskRequired = overloadValues.containsKey(HARD_DISK_LOAD);
        
	    if (!originalFreeDiskRequired && freeDiskRequired) {
	    	double diskSpace = BigDecimal.valueOf(overloadValues.get(HARD_DISK_LOAD).doubleValue()).
	    			setScale(2, RoundingMode.HALF_UP).doubleValue();
	    	logger.info("Обнаружено нарушение по допустимому объему жесткого диска: " +
	    			diskSpace);
	    } else if (originalFreeDiskRequired && !freeDiskRequired) {
	    	double diskSpace = BigDecimal.valueOf(usableSpace).
	    			setScale(2, RoundingMode.HALF_UP).doubleValue();
	    	logger.info("Нарушение по допустимому объему жесткого диска исправлено: " +
	    			diskSpace);
	    }
        
		// Only overloads other than disk space call for a restart; a disk-only overload just sets
		// freeDiskRequired.
		boolean restartRequired = 
        		(overloadValues.size() > 1 || (overloadValues.size() == 1 && !overloadValues.containsKey(HARD_DISK_LOAD)));

		// The field holds the time the current violation began, with 0 meaning none; the local
		// flag says whether a violation exists now.
		if (this.restartRequired == 0l) {
			if (restartRequired) {
				this.restartRequired = System.currentTimeMillis();
				logger.info("Обнаружено нарушение, требующее перезагрузку системы "
						+ new Date(this.restartRequired) + ": " + overloadValues);
			}
		} else {
			if (!restartRequired) {
				this.restartRequired = 0l;
				logger.info("Нарушение, требующее перезагрузку системы, исправлено "
						+ new Date(System.currentTimeMillis()) + ": " + overloadValues);
			} else if (this.restartRequired < System.currentTimeMillis() - AUTO_RESTART_PERIOD_MIN * 60 * 1000) {
				// After 10 minutes of continuous violation a restart is attempted and the start
				// time reset to now, so a lasting violation triggers the next attempt only after a
				// further 10 minutes.
				logger.info("Try to perform auto restart, since indicators violation from "
						+ new Date(this.restartRequired));
				this.restartRequired = System.currentTimeMillis();
				performAutoRestart("Превышение показателей индикаторов нагрузки");
			}
		}
	}
	
	/**
	 * Acts only when 24 hours have passed since app.started, the day matches auto.restart.week.day
	 * in Calendar numbering (Sunday 1 to Saturday 7), and the hour is at or past
	 * auto.restart.hour. The default week day -1 disables it, and a missing app.started reads as
	 * 0, so the quarantine has already passed.
	 */
	private void checkPlannedRestart() {
		long appStarted = Long.parseLong(ApplicationProperties.getSystemProperty("app.started", "0"));
		// No planned restart within 24 hours of app.started (milliseconds). After a restart is
		// scheduled, app.started is set to the current time to start a new quarantine.
		if (appStarted + PLANNED_RESTART_QUARANTINE_MIN * 60 * 1000 > System.currentTimeMillis()) {
			return;
		}
		
		int autoRestartDay = Integer.parseInt(ApplicationProperties.getSystemProperty("auto.restart.week.day", "-1"));
		if (autoRestartDay == -1) {
			return;
		}
		
		int autoRestartHour = Integer.parseInt(ApplicationProperties.getSystemProperty("auto.restart.hour", "23"));
		Calendar calendar =  new GregorianCalendar();
		calendar.setTime(new Date());
		
		// Check Day Of Week
		if (calendar.get(Calendar.DAY_OF_WEEK) != autoRestartDay) {
			return;
		}
		
		// Check Hour
		if (calendar.get(Calendar.HOUR_OF_DAY) < autoRestartHour) {
			return;
		}
		
		performAutoRestart("Плановая перезагрузка приложения");
		// app.started is reset even when performAutoRestart declines to act, so with restarts
		// disabled the check is still muted for 24 hours.
		ApplicationProperties.setSystemProperty("app.started", String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * Always logs the reason, but acts only when auto.restart.allowed is true and
	 * system.restart.cmd.path names an existing file; scheduling errors are logged, not thrown.
	 */
	private void performAutoRestart(final String reason) {
		logger.warn("Выполнение перезагрузки приложения, причина: " + reason);
		// Boolean.parseBoolean accepts only "true", in any case; any other value leaves restarts
		// off.
		boolean autoRestartAllowed = Boolean.parseBoolean(ApplicationProperties.getSystemProperty(
				"auto.restart.allowed", "false"));
		
		if (autoRestartAllowed) {
			String systemRestartCmdPath = ApplicationProperties.getSystemProperty("system.restart.cmd.path");
			if (!StringUtils.isEmpty(systemRestartCmdPath) && (new File(systemRestartCmdPath)).exists()) {
				try {
					scheduleAutoRestart(systemRestartCmdPath);
				} catch (Exception exc) {
					logger.error("Невозможно выполнить перезагрузку", exc);
				}
			} else {
				logger.warn("Невозможно выполнить перезагрузку по причине отсутствия определения" +
						" команды перезагрузки");
			}
		}		
	}

	/**
	 * Writes a cron entry that runs the command as root one or two minutes from now, and throws if
	 * tee exits with a non-zero status.
	 */
	public void scheduleAutoRestart(String systemRestartCmdPath) throws Exception {
		StringBuilder cronTask = new StringBuilder();
		
		// Обработка расписания для старта перезапуска
		Calendar calendar =  new GregorianCalendar();
		calendar.setTime(new Date());
		// Смещение времени запуска: если секунд меньше 50, добавляем 1 минуту, иначе 2 минуты.
		int second = calendar.get(Calendar.SECOND);
		// E.g. at 14:37:52 the entry is set for 14:39; the offset always leaves more than 10
		// seconds before the chosen minute begins.
		calendar.add(Calendar.MINUTE, second < 50 ? 1 : 2);

		// Calendar months count from 0 and DAY_OF_WEEK counts Sunday as 1, so both are shifted to
		// cron's 1-12 months and 0-6 weekdays; the sixth field is the user, as the /etc/cron.d
		// format requires.
		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int day = calendar.get(Calendar.DATE);
		int month = calendar.get(Calendar.MONTH);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// minute hour day month dayOfWeek user <command string>
		cronTask.append(minute + " " + hour + " " + day + " " + (month + 1) + " " + (dayOfWeek - 1) + 
				" root " + systemRestartCmdPath  + System.getProperty("line.separator") + "# EOF" +
				System.getProperty("line.separator"));
		
		// The entry goes through "sudo tee", so the file keeps its 644 permissions and no other
		// user can write to it meanwhile.
		Process tee = Runtime.getRuntime().exec (new String[] {"sudo", "tee", "/etc/cron.d/tomcat_restart"});

		// The entry and a trailing # EOF line go to tee's standard input; closing the writer ends
		// that input so tee can exit and waitFor returns.
		PrintWriter pw = new PrintWriter(tee.getOutputStream());
		
		pw.println(cronTask.toString());			  
		pw.close();
		if (tee.waitFor() != 0) {
			throw new IOException("sudo tee /etc/cron.d/tomcat_restart exited with " + tee.exitValue());
		}
	}
	
	/**
	 * Averaged values of the indicators currently above their limits, by key; each overload check
	 * rewrites it.
	 */
	private final Map<String, Double> overloadValues = new HashMap<String, Double>();
	
	/**
	 * Returns the internal map itself, so callers see later changes, and any change a caller makes
	 * affects the next restart decision.
	 */
	public Map<String, Double> getOverloadValues() {
		return overloadValues;
	}

	private void trackHistory(final String key, final String value) {
		List<String> valueHistory = valuesHistory.get(key);
		// Each list starts pre-filled with nulls; the head is dropped once the list holds
		// maxHistorySize entries, so its length stays at maxHistorySize. historySize is advanced in track
		// only after all four keys are written, so the four lists stay in step.
		if (valueHistory.size() >= maxHistorySize) {
			valueHistory.remove(0);			
		}
		valueHistory.add(value);
	}

	/**
	 * Start time in milliseconds of the current restart-worthy violation, 0 when there is none.
	 */
	private long restartRequired = 0l;
	/**
	 * True while usable disk space was below 5 GB at the last overload check.
	 */
	private boolean freeDiskRequired = false;

	public boolean restartRequired() {
		return restartRequired > 0l;
	}
	
	public boolean freeDiskRequired() {
		return freeDiskRequired;
	}

	/**
	 * Puts the key's history average into overloadValues when it exceeds max and removes the key
	 * otherwise.
	 */
	private void checkOverload(final String key, final int max, final boolean percentage) {
		List<String> valueHistory = valuesHistory.get(key);
		
		double totalValue = 0d;
		// Null slots add nothing to the sum but still count in the divisor below.
		for (String value: valueHistory) {
			if (value == null) {
				continue;
			}
			totalValue += Double.valueOf(value).doubleValue();
		}
		
		if (percentage) {
			totalValue = totalValue * 100;
		}
		// Until the window fills, the average is diluted: one CPU sample of 0.9 in an otherwise
		// empty 120-slot list gives 0.9 * 100 / 120 = 0.75, well under 85.
		totalValue = totalValue / (double) valueHistory.size();
		
		// Only a value strictly above the limit counts; an average equal to or below it removes
		// the key.
		if (totalValue > max) {
			overloadValues.put(key, Double.valueOf(totalValue));
		} else {
			overloadValues.remove(key);
		}
	}
	
	/**
	 * Samples first, subject to the 4-second throttle, and returns the live map of current values.
	 */
	public Map<String, Object> getSystemIndicatorValues() {
		track();
		return systemIndicatorValues;
	}
	
	/**
	 * Samples first and returns the live history map, each list ordered oldest to newest, with
	 * nulls for slots not yet filled.
	 */
	public Map<String, List<String>> getSystemIndicatorHistoryValues() {
		track();
		return valuesHistory;
	}
}
