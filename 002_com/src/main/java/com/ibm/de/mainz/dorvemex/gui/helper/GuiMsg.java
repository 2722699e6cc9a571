package com.ibm.de.mainz.dorvemex.gui.helper;

import com.ibm.de.mainz.util.MessageBundle;

import java.util.Locale;

/**
 * this is a convenience class for internationalised messages.
 *
 */
public class GuiMsg {

	private static MessageBundle msg = null;
	private static MessageBundle logmsg = null;
	private static String language = null;

	/**
	 * returns a message for a certain language. in case there is an exception it will prnit an error message and return the ID instead. 
	 * @param id
	 * @return
	 */
	public static String getString(String id) {
		// Any failure, including a missing bundle or key, prints a notice to stdout and returns
		// the id itself as the text.
		try {
			if (msg == null) {
				getMessageBundle();
			}
			return msg.getString(id);
		} catch (Exception e) {
			System.out.println("Unknown ID " + id);
			return id;
		}
	}

	/**
	 * returns a message for a certain language. in case there is an exception it will prnit an error message and return the ID instead. 
	 * @return
	 */
	public static String getString(String id, Object... objects) {
		try {
			if (msg == null) {
				getMessageBundle();
			}
			return msg.getString(id, objects);
		} catch (Exception e) {
			System.out.println("Unknown ID " + id);
			return id;
		}
	}

	/**
	 * initalise the MsgBundle 
	 * @param lang
	 */
	public static void setLanguage(String lang) {
		language = lang;
		// Replaces msg at once, so later getString calls use the new language.
		getMessageBundle();
	}

	public static MessageBundle getMessageBundle() {
		// Creates a new bundle on every call; getString only calls this while msg is still null.
		msg = new MessageBundle("dorvemex.resources.gui", language);
		return msg;
	}

	public static MessageBundle getMessageBundle(String lang) {
		setLanguage(lang);
		return getMessageBundle();
	}

	/**
	 * log a message by its id. 
	 * @param id
	 */
	public static void log(String id) {
		try {
			if (logmsg == null) {
				// Log messages always use the "en" bundle, whatever GUI language is set.
				logmsg = new MessageBundle("dorvemex.resources.cmd", "en");
			}
			logmsg.log(id);
		} catch (Exception e) {
			System.out.println("Log Unknown ID " + id);
		}
	}

	/**
	 * log a message by its id with additional parameters insertions. 
	 * @param id
	 * @param args
	 */
	public static void log(String id, Object... args) {
		try {
			if (logmsg == null) {
				logmsg = new MessageBundle("dorvemex.resources.cmd", "en");
			}
			logmsg.log(id, args);
		} catch (Exception e) {
			System.out.println("Log Unknown ID " + id);
		}
	}
	
	/**
	 * formats a version number with two decimals.
	 * @param version
	 * @return
	 */
	public static String formatVersion(float version) {
		// Fixed English locale so the decimal separator is always a dot, e.g. 1.5f gives "1.50".
		return String.format(new Locale("en"), "%02.2f", version);		
	}
		

}
