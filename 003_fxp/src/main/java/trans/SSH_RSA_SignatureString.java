/*
 * Wraps an RSA signature string, exposing its raw signature bytes as an MPInt for display and for
 * extraction as bytes.
 */
package trans;

import arch.MPInt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import util.Formatter;

public class SSH_RSA_SignatureString extends SignatureString {

	/**
	 * This initializer runs after super(in) has finished, so getSignature already returns the
	 * parsed bytes. The signum of 1 treats them as unsigned, so a leading high bit does not give a
	 * negative number.
	 */
	private MPInt rsaSignatureBlob = new MPInt(new BigInteger(1, getSignature()));

	public SSH_RSA_SignatureString(byte[] rgb) throws IOException {
		this(new ByteArrayInputStream(rgb));
	}
	
	public SSH_RSA_SignatureString(InputStream in) throws IOException {
		super(in);
	}

	@Override
	public void format(Formatter fmt, String caption) {
		fmt.addDescriptionOnly(caption);
		fmt.nextIndent();
		{
			fmt.addDescriptionAndValue("Format:", getFormat());
			rsaSignatureBlob.format(fmt, "RSA Signature Blob:");
		}
		fmt.previousIndent();
	}
	
	public byte[] getSignatureGet() {
		return rsaSignatureBlob.getByteArray();
	}
	
	public byte[] getSignatureTo() {
		return rsaSignatureBlob.toByteArray();
	}

}
