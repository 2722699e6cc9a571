/*
 * Loads a resource bundle of message texts for a language and looks texts up by id, filling
 * placeholders through MessageFormat. The println methods log the message at info level and also
 * print it to standard output, while the log methods only log it.
 */
package com.ibm.de.mainz.util;

import com.enterprisedt.util.debug.Logger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageBundle {
	private ResourceBundle rb;


	private Logger log;

	public MessageBundle(String classname, String lang) {
		Locale locale;
		locale = Locale.getDefault();
		// A null language keeps the platform default locale; otherwise the code is lower-cased
		// before the Locale is built.
		if (lang != null) {
			locale = new Locale(lang.toLowerCase());
		}
		rb = ResourceBundle.getBundle(classname, locale);

		log = Logger.getLogger(this.getClass());
	}

	public String getString(String id) {
		return rb.getString(id);
	}
	public String getString(String id, Object... args) {
		return MessageFormat.format(rb.getString(id), args);
	}

	public void println(String id) {
		String message = getString(id);
		log.info(message); //log and print on console
		System.out.println(message);
	}
	public void println(String id, Object... args) {
		String message = getString(id, args);
		log.info(message); //log and print on console
		System.out.println(message);
	}

	public void log(String id) {
		String message = getString(id);
		log.info(message);

	}

	public void log(String id, Object... args) {
		String message = getString(id, args);
		log.info(message);

	}
}
