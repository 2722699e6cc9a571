/*
 * Parses an SSH signature string: the outer binary string's content is split into a UTF-8 format
 * name and an inner binary string holding the raw signature bytes.
 */
package trans;

import arch.BinaryString;
import arch.UTF8String;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import util.Formatter;

public class SignatureString extends BinaryString {
	private UTF8String format;
	private BinaryString signature;

	public SignatureString(byte[] rgb) throws IOException {
		this(new ByteArrayInputStream(rgb));
	}
	
	public SignatureString(InputStream in) throws IOException {
		super(in);
		
		// Re-reads the already consumed outer content from memory so its two inner fields can be
		// split.
		ByteArrayInputStream bis = new ByteArrayInputStream(super.getByteArray());
		
		format = new UTF8String(bis);
		signature = new BinaryString(bis);
	}

	/**
	 * Prints only the format name; SSH_RSA_SignatureString overrides this to also show the
	 * signature value.
	 */
	public void format(Formatter fmt, String caption) {
		fmt.addDescriptionOnly(caption);
		fmt.nextIndent();
		{
			fmt.addDescriptionAndValue("Format:", format);
		}
		fmt.previousIndent();
	}
	
	public UTF8String getFormat() {
		return format;
	}
	
	public byte[] getSignature() {
		return signature.getByteArray();
	}

}
