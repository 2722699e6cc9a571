package com.ibm.de.komle.cm.logger;

import com.ibm.de.komle.cm.ntp.NTPTask;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//--------------------------------------------------------------------------
/**
 * class for writing MessageFlow Logfile
 */
public class AblaufLogger
{
	/**
	 * Logger
	 */
	private static Logger logger = LogManager.getLogger ("Ablauf");
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing MessageFlow Log on level INFO.
	 * 
	 * @param id OperationType or MessageID
	 * @param msg additional information
	 */
	public static void writeAblaufLog(String id, String msg)
	{		
		// INFO entry in the "Ablauf" log. Whether it appears depends on the level configured for
		// that logger name.
		logger.info(buildMessage(id, msg));
	}
	
//---------------------------------------------------------------------------
	/**
	 * configured Logger for writing MessageFlow Log on level DEBUG.
	 * 
	 * @param id OperationType or MessageID
	 * @param msg additional information
	 */
	public static void writeAblaufLogDetailed(String id, String msg)
	{
		// DEBUG entry in the same log. buildMessage runs even when DEBUG is off, because the
		// string is built before Log4j checks the level.
		logger.debug(buildMessage(id, msg));
	}
	
//---------------------------------------------------------------------------
	/**
	 * build Message for Loggerwriting
	 * 
	 * @param id OperationType or MessageID
	 * @param msg additional information
	 * @return Message as String
	 */
	private static String buildMessage(String id, String msg)
	{
		// Line layout is "[NTPTask.difference] [id] [msg]".
		StringWriter sw = new StringWriter();

		// write header
		sw.append("[").append(NTPTask.difference).append("] ");
		sw.append("[");
		// A null id or msg leaves an empty bracket pair, so every line keeps the same three
		// bracketed fields.
		if(id != null) sw.append(id);
		sw.append("] [");
		if(msg != null) sw.append(msg);
		sw.append("]");
		
		return sw.toString();
	}
}
