package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * Provides the configuration settings for the german language
 */
public class cmd_de extends Utf8PropertyResourceBundle {

	public cmd_de() throws IOException {
	}
	
	@Override
	public String getResourceFileName() {
		// The German command-line strings live in their own file beside the default English one.
		return "resources/dorvemex_de.properties";
	}

}
