/*
 * Parses an incoming STATUS reply. The superclass constructor drives the reading, and readFrom
 * takes a status code, a message and a language tag. Principal names follow only when the code is
 * UNKNOWN_PRINCIPAL, and they are read until the stream reports nothing available.
 */
package fxp;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class StatusPkt extends GeneralInPkt {

	private Uint32 statusCode;
	private UTF8String statusMessage;
	private UTF8String languageTag;
	private HashSet<UTF8String> principals;

	public StatusPkt(Version v, InputStream in) throws IOException {
		super(v, in);
	}

	@Override
	public int getRealSize() {
		int s = super.getRealSize() + statusCode.getRealSize()
				+ statusMessage.getRealSize() + languageTag.getRealSize();
		for (UTF8String p : principals) {
			s += p.getRealSize();
		}
		return s;
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);

		statusCode = new Uint32(in);
		statusMessage = new UTF8String(in);
		languageTag = new UTF8String(in);
		// The set is created even when it stays empty, so getRealSize, toStringData and
		// getPrincipals can iterate it without a null check.
		principals = new HashSet<UTF8String>();
		if (StatusCode.valueOf(statusCode) == StatusCode.UNKNOWN_PRINCIPAL) {
			// The loop stops once available() reports 0; duplicate names collapse in the set, so
			// fewer principals may be kept than were sent.
			while (in.available() > 0) {
				principals.add(new UTF8String(in));
			}
		}
	}

	@Override
	protected String toStringData(String indent) {
		String s = super.toStringData(indent);
		s += indent + "Status Code: " + StatusCode.valueOf(statusCode);
		s += indent + "Status Message: " + statusMessage;
		s += indent + "Language of Status Message: " + languageTag;
		for (UTF8String p : principals) {
			s += indent + "Principal: " + p;
		}
		return s;
	}

	public StatusCode getStatusCode() {
		return StatusCode.valueOf(statusCode);
	}

	public UTF8String getStatusMessage() {
		return statusMessage;
	}

	public UTF8String[] getPrincipals() {
		// The array's order follows HashSet iteration, not the order on the wire.
		UTF8String[] p = new UTF8String[principals.size()];
		int idx = 0;
		for (UTF8String pr : principals) {
			p[idx++] = pr;
		}
		return p;
	}
}
