/*
 * Checks how CmPropertyProviderImpl layers settings: built-in defaults first, then the config
 * file, then command-line arguments. It also checks what saveConfigToFile writes back and how
 * PropertyUtil parses arguments. The first test writes conf/cm-config.properties relative to the
 * JVM working directory and deletes it in finally, so that file is shared with anything else run
 * from the same directory.
 */
package com.ibm.de.komle.cm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.de.komle.cm.conf.CmPropertyProvider.Parameter;
import com.ibm.de.komle.cm.util.PropertyUtil;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CmPropertyProviderImplTest {

	@Test
	void defaultsThenConfigFileThenArguments() throws Exception {
		Path conf = Paths.get("conf");
		Files.createDirectories(conf);
		// The file sets PORT_POP3 to 8996 so that the argument 8997 proves arguments win.
		// NO_SUCH_KEY proves unknown keys are dropped.
		Files.writeString(conf.resolve("cm-config.properties"),
				"PORT_SMTP=8466\nPORT_POP3=8996\nSTART_GUI=true\nNO_SUCH_KEY=1\n");
		try {
			HashMap<String, String> args = PropertyUtil.convertCmdLineParameter(
					new String[] {"PORT_POP3=8997", "KONNEKTOR_KEYPIN=geheim"});
			CmPropertyProviderImpl props = new CmPropertyProviderImpl(args);

			// PORT_MGMT is set by neither the file nor the arguments, so 9999 must be the built-in
			// default.
			assertEquals("9999", props.getParameterValue(Parameter.PORT_MGMT));
			assertEquals("8466", props.getParameterValue(Parameter.PORT_SMTP));
			assertEquals("8997", props.getParameterValue(Parameter.PORT_POP3));
			assertFalse(props.startGui(), "START_GUI counts only from the command line");
			assertNull(props.getProperties().getProperty("NO_SUCH_KEY"));

			// The save overwrites the file read above, and reloading it with Properties shows
			// exactly which keys were written.
			props.saveConfigToFile();
			Properties saved = new Properties();
			try (FileInputStream in = new FileInputStream("conf/cm-config.properties")) {
				saved.load(in);
			}
			assertEquals("8466", saved.getProperty("PORT_SMTP"));
			assertFalse(saved.containsKey("PORT_MGMT"), "a default is not written");
			assertFalse(saved.containsKey("KONNEKTOR_KEYPIN"), "the Konnektor key pin is never written");
		} finally {
			// Only the file is deleted; the conf folder stays behind.
			Files.delete(conf.resolve("cm-config.properties"));
		}
	}

	@Test
	void aConfigFileArgumentNamesTheFileRead() throws Exception {
		// CONFIG_FILE points to a temp file outside conf, so the value 8467 can only come from
		// that file.
		Path other = Files.createTempFile("cm-config", ".properties");
		Files.writeString(other, "PORT_SMTP=8467\n");
		try {
			CmPropertyProviderImpl props = new CmPropertyProviderImpl(
					PropertyUtil.convertCmdLineParameter(new String[] {"CONFIG_FILE=" + other}));
			assertEquals("8467", props.getParameterValue(Parameter.PORT_SMTP));
		} finally {
			Files.delete(other);
		}
	}

	@Test
	void argumentsMustBeKnownNamesWithOneValue() throws Exception {
		assertTrue(PropertyUtil.convertCmdLineParameter(new String[] {"ICCSN=80276001011699900861"}).containsKey("ICCSN"));
		// PORT is not a known parameter name, so conversion throws.
		assertThrows(Exception.class, () -> PropertyUtil.convertCmdLineParameter(new String[] {"PORT=1"}));
		// The value keeps everything after the first '=', so an '=' inside a URL query survives,
		// as in "a=b" here.
		assertEquals("https://h/?a=b", PropertyUtil.convertCmdLineParameter(new String[] {"KONNEKTOR_URI=https://h/?a=b"}).get("KONNEKTOR_URI"));
	}
}
