/*
 * Writes SMTP and POP3 protocol traffic at DEBUG level to two separate loggers, but only if the
 * system property com.ibm.de.komle.cm.MailLogger is exactly "true" when the class loads. Callers
 * can check isLoggerEnabled first to avoid building log text.
 */
package com.ibm.de.komle.cm.logger;

import com.ibm.de.komle.cm.ntp.NTPTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailProtocolLogger
{
	private static Logger smtpLogger = null;

	private static Logger pop3Logger = null;

	private static boolean isLoggerEnabled = false;

	static
	{
		String debugLog = System.getProperty("com.ibm.de.komle.cm.MailLogger");

		// Any other value, including "TRUE", leaves both loggers null for the life of the process,
		// since this block runs only once.
		if (debugLog != null && debugLog.equals("true"))
		{
			smtpLogger = LogManager.getLogger("SMTPMailProtocol");
			pop3Logger = LogManager.getLogger("POP3MailProtocol");
			isLoggerEnabled = true;
		}
		
	}

	public static void writeProtocolLogDetailed(String type, String id, String msg)
	{
		if (smtpLogger != null)
		{
			// The type is matched ignoring case, and any other value goes to the POP3 logger.
			if (type.equalsIgnoreCase("SMTP"))
			{
				smtpLogger.debug(buildMessage(id, msg));
			}
			else
			{
				pop3Logger.debug(buildMessage(id, msg));
			}
		}
	}

	public static boolean isLoggerEnabled()
	{
		return isLoggerEnabled;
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
		StringBuilder sw = new StringBuilder();

		// write header
		sw.append("[").append(NTPTask.difference).append("] ");
		sw.append("[");
		// A null id or msg gives empty brackets, for example "[difference] [] [text]".
		if (id != null)
			sw.append(id);
		sw.append("] [");
		if (msg != null)
			sw.append(msg);
		sw.append("]");

		return sw.toString();
	}
}
