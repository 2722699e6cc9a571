/*
 * Holds the state of one key exchange: client and server identification strings, init messages,
 * exchange values, group parameters, server host key, shared secret, session hash, signature,
 * group-exchange bit sizes and the negotiated algorithms. All fields are public and start as null,
 * and the set methods return this so calls can be chained. Each byte getter converts its field on
 * demand and returns null while that field is unset, so a caller building a hash input from them
 * must fill every needed field first. The two log methods write the negotiated choices and
 * exchange results to Trace and do nothing when tracing is off.
 */
package ssh;

import arch.BinaryString;
import arch.Bytes;
import arch.MPInt;
import arch.UTF8String;
import arch.Uint32;

import java.math.BigInteger;

import trans.KeySpecParameters;
import trans.SignatureString;

import util.Formatter;
import util.Trace;

public class ConnectionSettings {
	
	public UTF8String clientID = null;
	public BinaryString clientInitMessage = null;			// KEX init message
	public MPInt clientExchange = null;
	public MPInt groupGenerator = null;
	public MPInt groupPrime = null;
	public KeySpecParameters serverHostKey = null;
	public UTF8String serverID = null;
	public BinaryString serverInitMessage = null;			// KEX init message
	public MPInt serverExchange = null;
	/**
	 * Kept as a raw byte array rather than a wrapper type, so getH can return it without
	 * conversion.
	 */
	public byte[] sessionID = null;
	public MPInt sharedSecret = null;
	public SignatureString signature = null;
	
	// Diffie-Hellman group exchange
	public Uint32 minimumBits = null;
	public Uint32 preferredBits = null;
	public Uint32 maximumBits = null;
	
	// Selected algorithms
	public SSHAlgorithm keyExchangeAlgorithm = null;
	public SSHAlgorithm hostKeyAlgorithm = null;
	public SSHAlgorithm clientEncryptionAlgorithm = null;
	public SSHAlgorithm serverEncryptionAlgorithm = null;
	public SSHAlgorithm clientMACAlgorithm = null;
	public SSHAlgorithm serverMACAlgorithm = null;
	public SSHAlgorithm clientCompressionAlgorithm = null;
	public SSHAlgorithm serverCompressionAlgorithm = null;

	public String hashName = null;							// For hash algorithm
	
	public ConnectionSettings() {
	}

	/**
	 * Like every getter below except getH, returns null instead of throwing when the backing field
	 * is unset, and otherwise leaves the encoding to the field's own toByteArray.
	 */
	public byte[] getE() {
		if (this.clientExchange == null)
			return null;
		return this.clientExchange.toByteArray();
	}
	
	public byte[] getF() {
		if (this.serverExchange == null)
			return null;
		return this.serverExchange.toByteArray();
	}
	
	public byte[] getG() {
		if (this.groupGenerator == null)
			return null;
		return this.groupGenerator.toByteArray();
	}
	
	/**
	 * Returns the stored sessionID array itself, so a caller that writes into the result changes
	 * this object's value too.
	 */
	public byte[] getH() {
		return this.sessionID;
	}
	
	public byte[] getI_C() {
		if (this.clientInitMessage == null)
			return null;
		return this.clientInitMessage.toByteArray();
	}
	
	public byte[] getI_S() {
		if (this.serverInitMessage == null)
			return null;
		return this.serverInitMessage.toByteArray();
	}
	
	public byte[] getK() {
		if (this.sharedSecret == null)
			return null;
		return this.sharedSecret.toByteArray();
	}
	
	public byte[] getK_S() {
		if (this.serverHostKey == null)
			return null;
		return this.serverHostKey.toByteArray();
	}
	
	public byte[] getMax() {
		if (this.maximumBits == null)
			return null;
		return this.maximumBits.toByteArray();
	}
	
	public byte[] getMin() {
		if (this.minimumBits == null)
			return null;
		return this.minimumBits.toByteArray();
	}
	
	public byte[] getN() {
		if (this.preferredBits == null)
			return null;
		return this.preferredBits.toByteArray();
	}
	
	public byte[] getP() {
		if (this.groupPrime == null)
			return null;
		return this.groupPrime.toByteArray();
	}

	public byte[] getV_C() {
		if (this.clientID == null)
			return null;
		return this.clientID.toByteArray();
	}
	
	public byte[] getV_S() {
		if (this.serverID == null)
			return null;
		return this.serverID.toByteArray();
	}
	
	public void logAlgorithms() {
	
		// Returns before any string is built when tracing is off, so the concatenations below cost
		// nothing then.
		if ( !Trace.isActive())
			return;
	
		Trace.logInfo("Selected Algorithms:"); 
		// SSHAlgorithm.toString yields the wire name, and a field that was never negotiated prints
		// as "null".
		Trace.logInfo("  KEX Algorithm:               " + this.keyExchangeAlgorithm);
		Trace.logInfo("  Host Key Algorithm:          " + this.hostKeyAlgorithm); 
		Trace.logInfo("  Encryption Client to Server: " + this.clientEncryptionAlgorithm);
		Trace.logInfo("  Encryption Server to Client: " + this.serverEncryptionAlgorithm);
		Trace.logInfo("  MAC Client to Server:        " + this.clientMACAlgorithm);
		Trace.logInfo("  MAC Server to Client:        " + this.serverMACAlgorithm);
		Trace.logInfo("  Client Compression:          " + this.clientCompressionAlgorithm);
		Trace.logInfo("  Server Compression:          " + this.serverCompressionAlgorithm);
		Trace.newSection();
		
	}
	
	/**
	 * Needs sessionID, serverHostKey and signature to be set first: the fingerprint is the MD5
	 * digest of getK_S's bytes, and the signature's format and blob are read directly.
	 */
	public void logDiffieHellmanResults() {
		
		if ( !Trace.isActive())
			return;

		Formatter formatter = new Formatter();
		
		formatter.addDescriptionOnly("Diffie-Hellman Exchange:");
		// nextIndent deepens the indent for the entries that follow, so H and the fingerprint sit
		// under the heading, and Format and Blob sit one level deeper under Host Signature.
		formatter.nextIndent();
		formatter.addDescriptionAndValue("H:", Bytes.toHexString(this.sessionID));
		formatter.addDescriptionAndValue("Host Fingerprint:", Bytes.toFingerprint(Bytes.md5(this.getK_S())));
		formatter.addDescriptionOnly("Host Signature:");
		formatter.nextIndent();
		formatter.addDescriptionAndValue("Format:", this.signature.getFormat());
		formatter.addDescriptionAndData("Blob:", this.signature.getSignature());

		Trace.logMultiLine(10, formatter.toString());
		
	}
	
	/**
	 * Wraps each int in a Uint32 without comparing them, so the caller must supply ordered values
	 * such as 1024, 2048, 8192.
	 */
	public ConnectionSettings setBitPreferences(int min, int pref, int max) {
		this.minimumBits = new Uint32(min);
		this.preferredBits = new Uint32(pref);
		this.maximumBits = new Uint32(max);
		return this;
	}	
	
	/**
	 * Wraps both BigIntegers in MPInt, so later calls to getP and getG see the MPInt form.
	 */
	public ConnectionSettings setGroup(BigInteger p, BigInteger g) {
		this.groupPrime = new MPInt(p);
		this.groupGenerator = new MPInt(g);
		return this;
	}
	
	/**
	 * Stores the given MPInt references as they are, with no wrapping.
	 */
	public ConnectionSettings setGroup(MPInt p, MPInt g) {
		this.groupPrime = p;
		this.groupGenerator = g;
		return this;
	}
	
	/**
	 * Stored unchecked; nothing here verifies that the name is a known digest.
	 */
	public ConnectionSettings setHashName(String hashName) {
		this.hashName = hashName;
		return this;
	}	
	
}
