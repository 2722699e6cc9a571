/*
 * Japanese GUI bundle; getResourceFileName names the properties file under gui_resources that
 * holds its texts.
 */
package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

public class gui_ja extends Utf8PropertyResourceBundle {

	public gui_ja() throws IOException {
		super();
	}

	public String getResourceFileName() {
		return "gui_resources/dorvemex_ja.properties";
	}

}
