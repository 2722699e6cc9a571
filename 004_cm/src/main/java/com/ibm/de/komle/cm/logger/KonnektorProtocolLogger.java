package com.ibm.de.komle.cm.logger;

import com.ibm.de.komle.cm.ntp.NTPTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for writing KonnektorProtocol communication to the log
 */
public class KonnektorProtocolLogger
{
	/**
	 * Logger
	 */
	private static Logger logger = LogManager.getLogger("KonnektorProtocol");

	/**
	 * Every write method builds the full message string before Log4j checks the level.
	 */
	public static void writeError(String id, String msg)
	{
		logger.error(buildMessage(id, msg));
	}
	
	public static void writeInfo(String id, String msg)
	{
		logger.info(buildMessage(id, msg));
	}
	
	public static void writeDebug(String id, String msg)
	{
		logger.debug(buildMessage(id, msg));
	}
	
	public static void writeTrace(String id, String msg)
	{
		logger.trace(buildMessage(id, msg));
	}
	
	/**
	 * Lets callers skip assembling large trace text when TRACE is off, since writeTrace builds its
	 * string regardless.
	 */
	public static boolean isTraceEnabled()
	{
		return logger.isTraceEnabled();
	}

	/**
	 * build Message for Loggerwriting
	 * 
	 * @param id OperationType or MessageID
	 * @param msg additional information
	 * @return Message as String
	 */
	private static String buildMessage(String id, String msg)
	{
		// Same three-field layout as the other loggers. A null id or msg gives an empty bracket
		// pair.
		StringBuilder sw = new StringBuilder();

		// write header
		sw.append("[").append(NTPTask.difference).append("] ");
		sw.append("[");
		if(id != null) sw.append(id);
		sw.append("] [");
		if(msg != null) sw.append(msg);
		sw.append("]");
		
		return sw.toString();
	}
}
