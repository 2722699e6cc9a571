package trans;

import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class IdentificationString.
 */
public class IdentificationString {

	/** The Constant UTF8. */
	private static final String UTF8 = "UTF-8";

	/** The Constant CR. */
	private static final byte CR = 13;

	/** The Constant LF. */
	private static final byte LF = 10;

	/** The Constant SSHPREFIX. */
	private static final String SSHPREFIX = "SSH-";

	/** The compatible protocol versions. */
	private static final String[] compatibleProtocolVersions = { "1.99", "2.0" };

	/** The client software version. */
	private static final String clientSoftwareVersion = "iDoctorSSH_1.1.0";

	/** The protocol version. */
	private String protocolVersion;

	/** The software version. */
	private String softwareVersion;

	/** The comments. */
	private String comments;

	/** The id string. */
	private String idString;

	/**
	 * Instantiates a new identification string.
	 *
	 * @param is the is
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public IdentificationString(InputStream is) throws IOException {
		// Any lines before the identification line are read and dropped.
		String id;
		// Skip lines until one starts with the SSH prefix
		do {
			id = getString(is);
		} while (!id.startsWith(IdentificationString.SSHPREFIX));
		this.idString = id;

		// Splitting on spaces and dashes makes "SSH-2.0-Name comment" give SSH, 2.0, Name,
		// comment; a software name containing a dash spills into later parts.
		String[] components = this.idString.split("[ -]");

		// Missing parts leave the matching field null.
		if (components.length >= 2)
			this.protocolVersion = components[1];
		if (components.length >= 3)
			this.softwareVersion = components[2];
		if (components.length >= 4)
			this.comments = components[3];
	}

	/**
	 * Instantiates a new identification string.
	 *
	 * @param os the os
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public IdentificationString(OutputStream os) throws IOException {
		this.protocolVersion = "2.0";
		this.softwareVersion = clientSoftwareVersion;
		this.comments = null;
		// Built as "SSH-2.0-" plus the client name, without comments.
		this.idString = SSHPREFIX + this.protocolVersion + '-'
				+ this.softwareVersion;

		// Send identification string with CR+LF
		os.write((this.idString + '\r' + '\n').getBytes(UTF8));
	}

	/**
	 * Gets the comments.
	 *
	 * @return the comments
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * Gets the id string.
	 *
	 * @return the id string
	 */
	public UTF8String getIdString() {
		return new UTF8String(idString);
	}

	/**
	 * Gets the protocol version.
	 *
	 * @return the protocol version
	 */
	public String getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Gets the software version.
	 *
	 * @return the software version
	 */
	public String getSoftwareVersion() {
		return softwareVersion;
	}

	/**
	 * Checks if is compatible.
	 *
	 * @return true, if is compatible
	 */
	public boolean isCompatible() {
		boolean isCompatible = false;

		for (int i = 0; i < compatibleProtocolVersions.length; ++i) {
			// Both 1.99 and 2.0 are accepted; a null protocolVersion throws here.
			if (this.protocolVersion.equals(compatibleProtocolVersions[i])) {
				isCompatible = true;
			}
		}

		return isCompatible;
	}

	 /**
 	 * Gets the string.
 	 *
 	 * @param is the is
 	 * @return the string
 	 * @throws IOException Signals that an I/O exception has occurred.
 	 */
 	private static String getString(InputStream is) throws IOException {
		int ch;
		StringBuilder sb = new StringBuilder();
		while (true) {
			// End of stream before a line ends is an error, not an empty line.
			switch (ch = is.read()) {
			case -1:
				throw new IOException("Error getting Identification String");
			case '\n':
			// CR and LF are dropped, so a line ends at LF with or without a CR before it.
			case '\r':
				break;
			default:
				// Each byte becomes one char, so multibyte UTF-8 is not decoded.
				sb.append((char) ch);
				break;
			}
			if (ch == '\n')
				break;
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.getIdString().toString();
	}
}
