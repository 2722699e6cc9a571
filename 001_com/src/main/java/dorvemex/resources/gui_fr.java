/*
 * French GUI bundle; getResourceFileName names the properties file under gui_resources that holds
 * its texts.
 */
package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

public class gui_fr extends Utf8PropertyResourceBundle {

	public gui_fr() throws IOException {
		super();
	}

	public String getResourceFileName() {
		return "gui_resources/dorvemex_fr.properties";
	}

}
