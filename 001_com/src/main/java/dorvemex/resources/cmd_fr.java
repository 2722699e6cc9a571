package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * French command-line bundle; the class name suffix is the locale that the bundle lookup for
 * "dorvemex.resources.cmd" resolves to.
 */
public class cmd_fr extends Utf8PropertyResourceBundle {

	public cmd_fr() throws IOException {
		super();
	}

	public String getResourceFileName() {
		return "resources/dorvemex_fr.properties";
	}

}
