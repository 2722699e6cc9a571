package com.ibm.de.komle.cm.logger;

import com.ibm.de.komle.cm.ntp.NTPTask;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes to the "Fehler" logger at FATAL, ERROR, INFO or DEBUG, each optionally with a Throwable.
 * Lines use the same bracketed layout as the other loggers in this package.
 */
public class FehlerLogger
{

	/**
	 * Writes an ERROR entry like writeFehlerLog. Before that it prints the logger's level and
	 * debug flag to standard output.
	 */
	public static void moop(String name, String msg)
	{
		// logger is declared below this method, but static fields are initialized when the class
		// loads, before any static method can run.
		System.out.println(logger.getLevel() + " -- " + logger.isDebugEnabled());
		logger.error(buildMessage (name, msg));
		
	}
	
	/**
	 * Logger
	 */
	private static Logger logger = LogManager.getLogger ("Fehler");
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * FATAL has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 */
	public static void writeFehlerLogFatal(String loggerName, String msg)
	{
		// FATAL is more severe than ERROR, so it passes any threshold that lets ERROR through.
		logger.fatal(buildMessage (loggerName, msg));
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * FATAL has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 * @param e
	 */
	public static void writeFehlerLogFatal(String loggerName, String msg, Throwable e)
	{
		// The Throwable is passed separately so Log4j appends its stack trace after the message
		// rather than only its toString.
		logger.fatal(buildMessage (loggerName, msg), e);
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * ERROR has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 */
	public static void writeFehlerLog(String loggerName, String msg)
	{
		logger.error(buildMessage (loggerName, msg));		
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * ERROR has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 * @param e
	 */
	public static void writeFehlerLog(String loggerName, String msg, Throwable e)
	{
		logger.error(buildMessage (loggerName, msg), e);		
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * INFO has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 */
	public static void writeFehlerLogInfo(String loggerName, String msg)
	{
		// INFO entries land in the error log too, so they appear only if the "Fehler" logger is
		// configured below ERROR.
		logger.info(buildMessage (loggerName, msg));		
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * INFO has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 * @param e
	 */
	public static void writeFehlerLogInfo(String loggerName, String msg, Throwable e)
	{
		logger.info(buildMessage (loggerName, msg), e);		
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * DEBUG has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 */
	public static void writeFehlerLogDetailed(String loggerName, String msg)
	{
		logger.debug(buildMessage (loggerName, msg));		
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing Fehler Log. On this Loggerlevel
	 * DEBUG has to be writen. 
	 * 
	 * @param loggerName
	 * @param msg
	 * @param e
	 */
	public static void writeFehlerLogDetailed(String loggerName, String msg, Throwable e)
	{
		logger.debug(buildMessage (loggerName, msg), e);		
	}
	
//---------------------------------------------------------------------------
	/**
	 * build Message for Loggerwriting
	 * 
	 * @param loggerName identifier written in the first field
	 * @param msg additional information
	 * @return Message as String
	 */
	private static String buildMessage(String loggerName, String msg)
	{
		// Layout is "[NTPTask.difference] [loggerName] [msg]". A null field leaves empty brackets
		// so the field count never changes.
		StringWriter sw = new StringWriter();
	
		// write header
		sw.append("[").append(NTPTask.difference).append("] ");
		sw.append("[");
		if(loggerName != null) sw.append(loggerName);
		sw.append("] [");
		if(msg != null) sw.append(msg);
		sw.append("]");
		
		return sw.toString();
	}
}
