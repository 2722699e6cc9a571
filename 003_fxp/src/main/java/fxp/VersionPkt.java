/*
 * Parses an incoming VERSION reply. readFrom, called by the superclass during construction, reads
 * the server's version number, then extension pairs until the stream has no bytes available.
 * writeTo and getRealSize handle the same fields in the same order: version first, then each
 * extension.
 */
package fxp;

import arch.ExtensionPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class VersionPkt extends InputPkt {

	private HashSet<ExtensionPair> extensions;

	public VersionPkt(Version version, InputStream in) throws IOException {
		super(version, in);
	}

	@Override
	public int getRealSize() {
		// Extensions are held in a HashSet, so duplicates are dropped and writeTo's order need not
		// match the order they arrived in.
		int s = super.getRealSize() + version.getRealSize();
		for (ExtensionPair p : extensions) {
			s += p.getRealSize();
		}
		return s;
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		version = new Version(in);
		// Made here, not by a field initializer: that would run after the superclass constructor
		// has called this method.
		extensions = new HashSet<ExtensionPair>();
		while (in.available() > 0) {
			extensions.add(new ExtensionPair(in));
		}
	}

	@Override
	public String toStringData(String indent) {
		String s = super.toStringData(indent);
		for (ExtensionPair e : extensions) {
			s += indent + "Extension Pair: " + e.toString();
		}
		return s;
	}

	public Version getVersion() {
		return version;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		version.writeTo(out);
		for (ExtensionPair p : extensions) {
			p.writeTo(out);
		}
	}

}
