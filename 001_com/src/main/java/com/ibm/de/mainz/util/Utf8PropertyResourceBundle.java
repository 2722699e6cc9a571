/*
 * Loads the subclass's .properties file from the classpath in its constructor, decoding it as
 * UTF-8, and answers lookups from it, leaving keys it lacks to the parent bundle.
 */
package com.ibm.de.mainz.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A resource bundle read from a .properties file on the classpath in UTF-8.
 */
public abstract class Utf8PropertyResourceBundle extends ResourceBundle {
	private Properties data = new Properties();

	public Utf8PropertyResourceBundle() throws IOException {
		// Called during construction, before subclass fields are set, so getResourceFileName must
		// not depend on them.
		InputStream in = getClass().getClassLoader().getResourceAsStream(getResourceFileName());
		if (in == null)
			throw new FileNotFoundException(getResourceFileName());
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		try {
			data.load(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * @return the classpath name of the .properties file
	 */
	public abstract String getResourceFileName();

	@Override
	protected Object handleGetObject(String key) {
		// Returns null for a missing key, which lets ResourceBundle look in the parent.
		return data.getProperty(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		// Merges this bundle's own keys with the parent's; the set drops duplicates.
		Set<String> keys = new HashSet<String>(data.stringPropertyNames());
		if (parent != null)
			keys.addAll(Collections.list(parent.getKeys()));
		return Collections.enumeration(keys);
	}
}
