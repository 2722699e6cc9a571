/*
 * Reads an RSA public key in SSH form. After the base class splits off the format name, the key
 * blob holds two MPInts, exponent first and then modulus. getPublicKey passes them to the JCA RSA
 * KeyFactory, and format shows the same two values.
 */
package trans;

import arch.MPInt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import util.Formatter;

public class SSH_RSA_KeySpecParameters extends KeySpecParameters {

	private MPInt e; // Public Key Exponent
	private MPInt n; // Public Key Modulus
	
	public SSH_RSA_KeySpecParameters(byte[] rgb) throws IOException {
		this(new ByteArrayInputStream(rgb));
	}
	
	public SSH_RSA_KeySpecParameters(InputStream in) throws IOException {
		super(in);

		// The blob is read in wire order, exponent then modulus; swapping these two reads would
		// build a different key.
		ByteArrayInputStream bis = new ByteArrayInputStream(getSecurityBlob());
		e = new MPInt(bis);
		n = new MPInt(bis);
	}
		
	/**
	 * Built from values rather than bytes, with format name "ssh-rsa"; the base blob is not filled
	 * on this path, so getKeyParms does not return these numbers.
	 */
	public SSH_RSA_KeySpecParameters(MPInt publicKeyExponent, MPInt publicKeyModulus) {
		super("ssh-rsa");
		this.e = publicKeyExponent;
		this.n = publicKeyModulus;
	}
	
	@Override
	public void format(Formatter fmt, String caption) {
		fmt.addDescriptionOnly(caption);
		fmt.nextIndent();
		{
			fmt.addDescriptionAndValue("Format:", getFormat());
			fmt.addDescriptionAndValue("Public Key Exponent:", e);
			n.format(fmt, "Public Key Modulus:");
		}
		fmt.previousIndent();
	}
	
	public byte[] getKeyParms() {
		return super.getSecurityBlob();
	}

	public PublicKey getPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		// RSAPublicKeySpec takes the modulus first and the exponent second, the reverse of the
		// wire order; the MPInt fields are passed directly as its BigInteger arguments.
		PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(n, e));
		return pub;
	}
}
