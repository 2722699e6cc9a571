/*
 * Parses an SSH binary string whose content is a UTF-8 format name followed by algorithm-specific
 * key bytes. It keeps both parts, and subclasses turn the key bytes into a Java PublicKey.
 */
package trans;

import arch.BinaryString;
import arch.Bytes;
import arch.UTF8String;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import util.Formatter;

public abstract class KeySpecParameters extends BinaryString {
	private UTF8String format;
	private byte[] parametersBlob;
	
	public KeySpecParameters(byte[] rgb) throws IOException {
		this(new ByteArrayInputStream(rgb));
	}
	
	public KeySpecParameters(InputStream in) throws IOException {
		super(in);
		
		// The length-prefixed outer string has already been consumed by super(in), so its content
		// is read again from memory to split off the format name.
		ByteArrayInputStream bis = new ByteArrayInputStream(super.getByteArray());
		
		format = new UTF8String(bis);
		// On a ByteArrayInputStream, available() is the exact count left, so the blob takes every
		// byte after the format name.
		parametersBlob = new byte[bis.available()];
		bis.read(parametersBlob);
	}

	/**
	 * Builds a value locally from a format name only. On this path parametersBlob stays null and
	 * the outer string is empty.
	 */
	public KeySpecParameters(String typename) {
		super(new byte[0]);
		format = new UTF8String(typename);
	}

	public void format(Formatter fmt, String caption) {
		fmt.addDescriptionOnly(caption);
		fmt.nextIndent();
		{
			fmt.addDescriptionAndValue("Format:", format);
			fmt.addDescriptionAndData("Parameter Blob:", parametersBlob, 128);
		}
		fmt.previousIndent();
	}
	
	public String getFormat() {
		return format.toString();
	}
	
	public abstract PublicKey getPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException;
	
	public byte[] getSecurityBlob() {
		return parametersBlob;
	}

	@Override
	public String toString() {
		return "Format: " + format.toString() + " Blob: " + Bytes.toHexString(parametersBlob);
	}
}
