package com.ibm.de.komle.cm.logger;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.ntp.NTPTask;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes are skipped unless Konfiguration.isPerformanceLogEnabled() is true. The flag is asked on
 * every call, so it can change at runtime.
 */
public class PerformanceLogger
{	
	/**
	 * Logger
	 */
	private static Logger logger = LogManager.getLogger ("Performance");

	/** date format to write the task time in a human readable format */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * INFO timing entry. duration is passed in by the caller and is not computed from start and
	 * end.
	 */
	public static void writePerformanceLog(String id, String name, Date start, Date end, long duration)
	{
		if(Konfiguration.isPerformanceLogEnabled())
		{
			logger.info(buildMessage(id, name, start, end, duration));
		}
	}
	
	public static void writePerformanceLogDetailed(String id, String name, Date start, Date end, long duration)
	{
		if(Konfiguration.isPerformanceLogEnabled())
		{
			logger.debug(buildMessage(id, name, start, end, duration));
		}
	}
	
	/**
	 * build Message for Loggerwriting
	 * 
	 * @param id operationType
	 * @param name name of the measured task
	 * @param start time when task started
	 * @param end time when task ended
	 * @param duration duration of the task in ms
	 * @return Message as String
	 */
	private static String buildMessage(String id, String name, Date start, Date end, long duration)
	{
		// Layout is "[difference] [id] [name] [start] [end] [duration ms]". For example, a
		// duration of 250 ends the line with "[250 ms]".
		StringWriter sw = new StringWriter();
	
		// write header
		sw.append("[").append(NTPTask.difference).append("] ");
		sw.append("[");
		if(id != null) sw.append(id);
		sw.append("] [");
		if(name != null) sw.append(name);
		sw.append("] [");
		
		// A null start or end leaves its brackets empty. Times are formatted to milliseconds in
		// the JVM default time zone.
		if(start != null) sw.append(sdf.format(start));
		sw.append("] [");
		if(end != null) sw.append(sdf.format(end));
		sw.append("] [");
		sw.append(duration + "");sw.append(" ms]");
		
		return sw.toString();
	}
}
