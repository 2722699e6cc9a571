package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * Japanese command-line bundle; the class name suffix is the locale that the bundle lookup for
 * "dorvemex.resources.cmd" resolves to.
 */
public class cmd_ja extends Utf8PropertyResourceBundle {

	public cmd_ja() throws IOException {
		super();
	}

	public String getResourceFileName() {
		return "resources/dorvemex_ja.properties";
	}

}
