/*
 * Opens an SSH session over TCP port 22, negotiates algorithms and keys, authenticates the user,
 * and then carries packets for command executions and subsystems. The private two-argument
 * constructor runs the identification and KEXINIT exchange, setAlgorithms, and exchangeKeys.
 * exchangeKeys leads into one of the two Diffie-Hellman flows, which verify the host signature,
 * swap NEWKEYS and install ciphers on the Transport. A public constructor then runs password or
 * public-key authentication on that transport. Every failure path goes through closeError, which
 * sends a disconnect, closes the socket and always ends by throwing IOException; the connected
 * flag makes repeated closes harmless.
 */
package ssh;

import arch.BinaryString;
import arch.MPInt;
import arch.MsgID;

import connect.ChannelNumbers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import trans.DisconnectPacket;
import trans.DisconnectRC;
import trans.IdentificationString;
import trans.KexDHGroupExchangeGroupPacket;
import trans.KexDHGroupExchangeInitPacket;
import trans.KexDHGroupExchangeReplyPacket;
import trans.KexDHGroupExchangeRequestPacket;
import trans.KexDHInitPacket;
import trans.KexDHReplyPacket;
import trans.KexInitPacket;
import trans.KeyExchangeNameList;
import trans.KeyGen;
import trans.NewKeysPacket;
import trans.PayloadPacket;
import trans.ServiceName;
import trans.ServiceRequestPacket;
import trans.Transport;

import userauth.PrivateKeyFile;
import userauth.UserAuthFailurePacket;
import userauth.UserAuthRequestPacket;

import util.AppException;
import util.Trace;

public class Connection {
	
	/**
	 * Measured in seconds; the private constructor multiplies it by 1000 before handing it to the
	 * socket.
	 */
	private static int SOCKET_TIMEOUT = 30;	// default 30 seconds

	private Socket socket_;
	private Transport transport_;
	/**
	 * Holds the reason code of the last disconnect. The authentication methods set it to
	 * PROTOCOL_ERROR before failing, so their catch blocks can reuse it when closing.
	 */
	private DisconnectRC disconnectRC_ = DisconnectRC.BY_APPLICATION;
	private ChannelNumbers channelNumbers_;
	private ConnectionSettings settings = null;
	/**
	 * Set once the socket streams are obtained, cleared by close, and refreshed from the transport
	 * after each write. close checks it so that a second close does nothing.
	 */
	private boolean connected = false;

	public Connection(String hostName, String userName, char[] password) 
			throws UnknownHostException, IOException {

		this(hostName, userName, password, SOCKET_TIMEOUT);
	}

	public Connection(String hostName, String userName, char[] password, int timeout) 
			throws UnknownHostException, IOException {

		// The transport and keys are fully set up before authentication starts; if any step fails,
		// the constructor throws before authenticateUser runs.
		this(hostName, timeout);
		authenticateUser(userName, password);
	}

	public Connection(String hostName, String userName, String password, int timeout) 
			throws UnknownHostException, IOException {

        // The String is turned into a char array so that every password path ends in the same
        // char[] constructor.
        this(hostName, userName, password.toCharArray(), timeout);
    }

	public Connection(String hostName, String userName, String password) 
			throws UnknownHostException, IOException {
		
        this(hostName, userName, password.toCharArray(), SOCKET_TIMEOUT);
    }
	
	public Connection(String hostName, String userName, String pkFileName, String passphrase, 
			int timeout) 
			throws IOException, AppException, GeneralSecurityException {
	    
	    // authenticatePublicKey can also throw AppException and GeneralSecurityException. Only its
	    // IOException paths close the connection before rethrowing.
	    this(hostName,timeout);
        authenticatePublicKey(userName, pkFileName, passphrase);
	}
	
    public Connection(String hostName, String userName, String pkFileName, String passphrase) 
            throws IOException, AppException, GeneralSecurityException {
        
        this(hostName, userName, pkFileName, passphrase, SOCKET_TIMEOUT);
    }

	public void close() throws IOException {
		
		close(DisconnectRC.BY_APPLICATION, "Normal Application Termination");
	}

	public CommandExecution execCommand(String command) throws IOException {
		
		return new CommandExecution(this, command, null);
	}

	public ChannelNumbers getChannelNumbers() {
		
		return channelNumbers_;
	}

	public boolean isConnected() {
		
		return connected;
	}

	public PayloadPacket read() throws IOException {
		
		PayloadPacket pp = null;
		try {
			pp = transport_.read();
	
		} catch (EOFException eofEx) {
			// Only end-of-stream closes the connection here, recording CONNECTION_LOST. Other
			// IOExceptions are rethrown and the socket stays open.
			close(DisconnectRC.CONNECTION_LOST, eofEx.getLocalizedMessage());
			throw eofEx;
		} catch (IOException ioEx) {
			throw ioEx;
		}
		return pp;
	}

	public Subsystem startSubsystem(String subsystem) throws IOException {
		
		return new Subsystem(this, subsystem, null);
	}

	public void setTimeout(int timeout) {
		
		try {
			// The value goes straight to setSoTimeout, which counts milliseconds, unlike the
			// constructor's timeout, which is given in seconds. A failure is printed and not
			// propagated.
			socket_.setSoTimeout(timeout);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public PayloadPacket write(PayloadPacket packet) throws IOException {
		
		transport_.write(packet);
		// Keeps the local flag in step with the transport, so isConnected reflects a failure
		// detected during the write.
		connected = transport_.isConnected();
		return packet;
	}

	private Connection(String hostName, int timeout) throws IOException {
		
		InputStream in = null;
		OutputStream out = null;

		channelNumbers_ = new ChannelNumbers();	
		// Socket creation sits outside the try block, so an unknown host or a refused connection
		// propagates directly without a closeError call.
		socket_ = new Socket(hostName, 22);
		settings = new ConnectionSettings();
		
		try {
			// A negative timeout leaves the socket's default in place. Zero passes through as 0,
			// which Java treats as waiting forever.
			if (timeout >= 0) {
				socket_.setSoTimeout(timeout * 1000); 	// timeout is given in seconds
			}
			in = socket_.getInputStream();
			out = socket_.getOutputStream();
			connected = true;
			// The client identification is written before the server's is read, and both happen
			// before the Transport exists, because identification lines are not framed as packets.
			IdentificationString c_id = new IdentificationString(out);
			Trace.logInfo("Client ID: " + c_id.toString());
			IdentificationString s_id = new IdentificationString(in);
			Trace.logInfo("Server ID: " + s_id.toString());
			transport_ = new Transport(in,out);

			if (!s_id.isCompatible()) {
				// The IOException thrown here is caught below, and closeError runs again. close
				// then returns early because connected is already false, and the new IOException
				// carries the original message, so the caller sees the version error's text.
				closeError(ConnectionError.INCOMPATIBLE_VERSION);
			}

			settings.clientID       = c_id.getIdString();
			settings.serverID       = s_id.getIdString();

			KexInitPacket kex_c = new KexInitPacket();
			// The raw bytes of both KEXINIT messages are kept because the exchange hash includes
			// them as I_C and I_S.
			settings.clientInitMessage = new BinaryString(kex_c.toByteArray());
			transport_.write(kex_c);
			PayloadPacket packet = transport_.read();
			if (packet.getMessageID()!= MsgID.KEXINIT) {
				closeError(ConnectionError.UNEXPECTED_RESPONSE);
			}
			KexInitPacket kex_s = (KexInitPacket) packet;
			settings.serverInitMessage = new BinaryString(kex_s.toByteArray());

			// Algorithms must be chosen before exchangeKeys, which branches on
			// settings.keyExchangeAlgorithm.
			setAlgorithms(kex_c, kex_s, settings);		// Set the required algorithms	
			exchangeKeys(settings);						// Negotiate the keys 
			
		} catch (IOException ioEx) {
			closeError(ConnectionError.UNEXPECTED_ERROR, ioEx.getMessage());
		}
	}

	private void authenticatePublicKey(String userName, String pkFileName, String passphrase)
			throws IOException, AppException, GeneralSecurityException {

		PayloadPacket pp = null;
		try {
			// The ssh-userauth service must be accepted before any authentication request. Any
			// other reply is treated as a protocol error and the server is told so.
			ServiceRequestPacket srvc = new ServiceRequestPacket(ServiceName.SSH_USERAUTH);
			transport_.write(srvc);
			pp = transport_.read();
			if (pp.getMessageID() != MsgID.SERVICE_ACCEPT) {
				disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;
				transport_.write(new DisconnectPacket(disconnectRC_, "SERVICE_ACCEPT message expected"));
				throw new IOException(disconnectRC_.name());
			}

			PrivateKeyFile pkFile = new PrivateKeyFile(pkFileName, passphrase);
			// The first request passes null in place of a session hash, asking the server whether
			// it would accept this key, before the signed request is sent.
			UserAuthRequestPacket authreqpk = new UserAuthRequestPacket(userName, pkFile, null);
			transport_.write(authreqpk);
			pp = transport_.read(true);
			// This test compares byte values rather than enum constants, so any MsgID with the
			// same byte as USERAUTH_PK_OK passes it.
			if (pp.getMessageID().toByte() != MsgID.USERAUTH_PK_OK.toByte()) {
				if (pp.getMessageID() == MsgID.USERAUTH_FAILURE) {
					UserAuthFailurePacket af = (UserAuthFailurePacket) pp;
					// A partial-success failure and a plain failure give different messages, but
					// both end in IOException and a close with the current reason code.
					if (af.isPartialSuccess()) {
						throw new IOException("Authentication rejected.");

					} else {
						throw new IOException("Public key not accepted.");
					}

				} else {
					disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;
					transport_.write(new DisconnectPacket(disconnectRC_, "USERAUTH_FAILURE message expected"));
					throw new IOException(disconnectRC_.name());
				}	
			}

			// The second request is built with settings.getH(), the value the server checks the
			// key's signature against. This is why key exchange must finish first.
			authreqpk = new UserAuthRequestPacket(userName, pkFile, settings.getH());
			transport_.write(authreqpk);
			pp = transport_.read();
			// At most one banner is skipped. A second banner falls into the non-success branch and
			// is reported as a protocol error.
			if (pp.getMessageID() == MsgID.USERAUTH_BANNER) {
				pp = transport_.read();
			}
			if (pp.getMessageID() != MsgID.USERAUTH_SUCCESS) {
				if (pp.getMessageID() == MsgID.USERAUTH_FAILURE) {
					UserAuthFailurePacket af = (UserAuthFailurePacket) pp;
					if (af.isPartialSuccess()) {
						throw new IOException("Authentication rejected.");

					} else {
						throw new IOException("Public key negotiation failed.");
					}

				} else {
					disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;
					transport_.write(new DisconnectPacket(disconnectRC_, "USERAUTH_FAILURE message expected"));
					throw new IOException(disconnectRC_.name());
				}
			}

		} catch (EOFException eofEx) {
			close(DisconnectRC.CONNECTION_LOST, eofEx.getLocalizedMessage());
			throw(eofEx);

		} catch (IOException ioEx) {
			// disconnectRC_ is PROTOCOL_ERROR if an unexpected message was seen. Otherwise it
			// keeps its earlier value, BY_APPLICATION unless an earlier close recorded something
			// else.
			close(disconnectRC_, "Authentication failed");
			throw ioEx;
		}
	}

	private void authenticateUser(String userName, char[] password) throws IOException {
		PayloadPacket pp = null;

		try {
			ServiceRequestPacket srvc = new ServiceRequestPacket(ServiceName.SSH_USERAUTH);
			transport_.write(srvc);
			pp = transport_.read();
			if (pp.getMessageID() != MsgID.SERVICE_ACCEPT) {
				disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;
				transport_.write(new DisconnectPacket(disconnectRC_, "SERVICE_ACCEPT message expected"));
				throw new IOException(disconnectRC_.name());
			}

			// The final null argument is cast to char[] so the call matches the password
			// constructor and not the private-key one.
			UserAuthRequestPacket authreq = new UserAuthRequestPacket(userName, password, (char[])null);
			transport_.write(authreq);
			pp = transport_.read();
			if (pp.getMessageID() == MsgID.USERAUTH_BANNER) {
				pp = transport_.read();
			}
			if (pp.getMessageID() != MsgID.USERAUTH_SUCCESS) {
				// A reply other than success is sorted into three outcomes: a failure (with or
				// without partial success), a password-change request, or any other message, which
				// disconnects with PROTOCOL_ERROR.
				switch (pp.getMessageID()) {
				case USERAUTH_FAILURE:
					UserAuthFailurePacket af = (UserAuthFailurePacket) pp;
					if (af.isPartialSuccess()) {
						throw new IOException("Authentication rejected.");
					}
					throw new IOException("Password incorrect for user.");

				case USERAUTH_CHANGEREQ:
					throw new IOException("User needs to change password.");

				default:	
					disconnectRC_ = DisconnectRC.PROTOCOL_ERROR;
					transport_.write(new DisconnectPacket(
							disconnectRC_, "USERAUTH_xxxx message expected"));
					throw new IOException(disconnectRC_.name());
				}
			}

		} catch (EOFException eofEx) {
			close(DisconnectRC.CONNECTION_LOST, eofEx.getLocalizedMessage());
			throw(eofEx);

		} catch (IOException ioEx) {
			close(disconnectRC_, "Authentication failed");
			throw ioEx;
		}
	}

	private void buildCiphers(ConnectionSettings settings2) throws IOException {
		javax.crypto.Mac cMac = getMacForAlgorithm(settings2.clientMACAlgorithm);
		javax.crypto.Mac sMac = getMacForAlgorithm(settings2.serverMACAlgorithm);

		javax.crypto.Cipher cCipher = getCipherForAlgorithm(settings2.clientEncryptionAlgorithm);
		javax.crypto.Cipher sCipher = getCipherForAlgorithm(settings2.serverEncryptionAlgorithm);

		int cKeyLength = settings2.clientEncryptionAlgorithm.getKeyLength();
		int sKeyLength = settings2.serverEncryptionAlgorithm.getKeyLength();

		byte[] H = settings2.getH();
		// The key generator receives the hash and a separate copy of it, so the two arrays do not
		// share storage.
		byte[] K = Arrays.copyOf(H, H.length);

		KeyGen keygen = new KeyGen(settings2.hashName, settings2.sharedSecret, H, K);
		// Letters A to F select the derived values in a fixed order: initial IVs (16 bytes each),
		// then encryption keys, then MAC keys, client-to-server before server-to-client each time.
		IvParameterSpec IVc = new IvParameterSpec(keygen.getKey('A', 16));
		IvParameterSpec IVs = new IvParameterSpec(keygen.getKey('B', 16));
		SecretKeySpec keyc = new SecretKeySpec(keygen.getKey('C', cKeyLength), "AES");
		SecretKeySpec keys = new SecretKeySpec(keygen.getKey('D', sKeyLength), "AES");
		// Each MAC key is as long as that MAC's output; for example, a 32-byte tag yields a
		// 32-byte key.
		SecretKeySpec macc = new SecretKeySpec(keygen.getKey('E', cMac.getMacLength()), cMac.getAlgorithm());
		SecretKeySpec macs = new SecretKeySpec(keygen.getKey('F', sMac.getMacLength()), sMac.getAlgorithm());

		try {
			// The client cipher encrypts outgoing data and the server cipher decrypts incoming
			// data. Both MACs are initialised before the transport receives them, so the transport
			// never holds an uninitialised engine.
			cCipher.init(Cipher.ENCRYPT_MODE, keyc, IVc);
			sCipher.init(Cipher.DECRYPT_MODE, keys, IVs);
			cMac.init(macc);
			sMac.init(macs);

			transport_.setCipherParms(cCipher,sCipher,cMac,sMac);

		} catch (GeneralSecurityException e) {
			closeError(ConnectionError.INVALID_CRYPTO_PARMS,e.getMessage());
		}
	}

	private void checkSignature(ConnectionSettings settings) throws IOException {
		byte[] h     = settings.getH();
		byte[] sig   = settings.signature.getSignature();
		boolean valid = false;

		try {
			// The JCA algorithm name comes from the negotiated host-key algorithm, and the public
			// key is taken from the host key blob in the server's reply.
			Signature sig_engine = Signature.getInstance(settings.hostKeyAlgorithm.getJVMName());
			sig_engine.initVerify(settings.serverHostKey.getPublicKey());
			sig_engine.update(h);
			valid = sig_engine.verify(sig);
			if (Trace.isActive()) {
				Trace.logInfo("  Signature Valid:  " + valid);
				Trace.newSection();
			}
			if (!valid) {
				// closeError's IOException is caught by the generic catch below, which calls
				// closeError again. close returns early since the socket is already closed, and
				// the rethrown exception keeps the invalid-signature message.
				closeError(ConnectionError.INVALID_SIGNATURE);
			}

		} catch (NoSuchAlgorithmException nsaEx) {
			Trace.logError(nsaEx);
			closeError(ConnectionError.UNSUPPORTED_SIG_ALGORITHM, nsaEx.getMessage());

		} catch (Exception ex) {
			Trace.logError(ex);
			closeError(ConnectionError.UNEXPECTED_ERROR, ex.getMessage());
		}
	}

	private void close(DisconnectRC disconnectRC, String description) throws IOException {

		if (!connected ) {
			return;
		}

		// Sending the disconnect is best effort. A write failure is ignored so that the socket is
		// still closed and the flag still cleared.
		if (transport_!= null) {
			try {
				transport_.write(new DisconnectPacket(disconnectRC, description));

			} catch (IOException ignore) {}
		}

		disconnectRC_ = disconnectRC;
		socket_.close();
		connected = false;

	}

	/**
	 * Never returns normally. The thrown message is exDescription when one is given, otherwise the
	 * error's own message, while the disconnect packet always carries the error's message.
	 */
	private void closeError(ConnectionError error, String exDescription) throws IOException {

		close(error.getReturnCode(), error.getMessage());
		if (exDescription!= null) {
			throw new IOException(exDescription);		
		}
		throw new IOException(error.getMessage());	
	}

	private void closeError(ConnectionError error) throws IOException {

		closeError(error, null);
	}

	private void diffieHellmanExchange(ConnectionSettings settings) throws IOException {
		MPInt p = settings.groupPrime;
		BigInteger g = settings.groupGenerator;
		// The client's secret exponent x is drawn from the prime's range, and the public value e
		// is g^x mod p.
		BigInteger randomX = findSuitableX(p);
		settings.clientExchange = new MPInt(g.modPow(randomX, p));

		transport_.write(new KexDHInitPacket(settings.clientExchange));

		PayloadPacket packet = transport_.read();

		if (packet.getMessageID() != MsgID.KEXDH_REPLY) {
			closeError(ConnectionError.UNEXPECTED_RESPONSE);
		}

		// The cast is only reached for KEXDH_REPLY, because closeError throws on any other message
		// ID.
		KexDHReplyPacket server_reply = (KexDHReplyPacket) packet;
		settings.serverHostKey = server_reply.getK_S();
		settings.serverExchange = server_reply.getF();
		settings.signature = server_reply.getS();
		// The shared secret is K = f^x mod p, computed from the server's public value f and the
		// same x that produced e.
		settings.sharedSecret = new MPInt(settings.serverExchange.modPow(randomX, p));
		settings.sessionID = diffieHellmanHash(settings, settings.hashName);

		settings.logDiffieHellmanResults();
		// The signature is verified before NEWKEYS is sent. If it is invalid, the connection
		// closes before any derived keys are used.
		checkSignature(settings);
		enableEncryption();
		buildCiphers(settings);
	}

	private byte[] diffieHellmanHash(ConnectionSettings settings, String algorithm)
			throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			// The update order is fixed: V_C, V_S, I_C, I_S, K_S, e, f, K. Changing it produces a
			// different hash from the server's, and signature verification then fails.
			md.update(settings.getV_C());
			md.update(settings.getV_S());
			md.update(settings.getI_C());
			md.update(settings.getI_S());
			md.update(settings.getK_S());
			md.update(settings.getE());
			md.update(settings.getF());
			md.update(settings.getK());

			return md.digest();

		} catch (NoSuchAlgorithmException e) {
			closeError(ConnectionError.UNSUPPORTED_HASH_ALGORITHM, e.getMessage());
		}
		// Never reached at run time, because closeError always throws.
		return null;
	}

	private void diffieHellmanGroupExchange(ConnectionSettings settings) throws IOException {
		transport_.write(new KexDHGroupExchangeRequestPacket(
				settings.minimumBits, settings.preferredBits, settings.maximumBits));

		// The group request carries the minimum, preferred and maximum bit sizes chosen in
		// exchangeKeys. The server answers with a prime and generator, which are stored so they
		// can feed the hash.
		PayloadPacket pp = transport_.read(true);
		if (pp.getMessageID() != MsgID.KEX_DH_GEX_GROUP) {
			closeError(ConnectionError.UNEXPECTED_RESPONSE);
		}

		KexDHGroupExchangeGroupPacket groupPacket = (KexDHGroupExchangeGroupPacket) pp;
		MPInt dhPrime = groupPacket.getP();
		MPInt dhGenerator = groupPacket.getG();
		// The group must be stored before hashing, because diffieHellmanGroupExchangeHash reads p
		// and g back from settings.
		settings.setGroup(dhPrime, dhGenerator);

		BigInteger randomX = findSuitableX(dhPrime);
		settings.clientExchange = new MPInt(dhGenerator.modPow(randomX, dhPrime));
		transport_.write(new KexDHGroupExchangeInitPacket(settings.clientExchange));

		pp = transport_.read(true);
		if (pp.getMessageID() != MsgID.KEX_DH_GEX_REPLY) {
			closeError(ConnectionError.UNEXPECTED_RESPONSE);
		}

		KexDHGroupExchangeReplyPacket reply = (KexDHGroupExchangeReplyPacket) pp;
		settings.serverHostKey = reply.getK_S();
		settings.serverExchange = reply.getF();
		settings.signature = reply.getS();
		// As in the fixed-group flow, K = f^x mod p, with the prime taken from the server's group
		// message.
		settings.sharedSecret = new MPInt(settings.serverExchange.modPow(randomX, dhPrime));
		settings.sessionID = diffieHellmanGroupExchangeHash(settings);

		settings.logDiffieHellmanResults();
		checkSignature(settings);
		enableEncryption();
		buildCiphers(settings);
	}

	private byte[] diffieHellmanGroupExchangeHash(ConnectionSettings settings)
			throws IOException {

		try {
			MessageDigest md = MessageDigest.getInstance(settings.hashName);
			md.update(settings.getV_C());
			md.update(settings.getV_S());
			md.update(settings.getI_C());
			md.update(settings.getI_S());
			md.update(settings.getK_S());
			// This hash differs from the fixed-group one only in inserting min, n, max, p and g
			// between K_S and e, in that order.
			md.update(settings.getMin());
			md.update(settings.getN());
			md.update(settings.getMax());
			md.update(settings.getP());
			md.update(settings.getG());
			md.update(settings.getE());
			md.update(settings.getF());
			md.update(settings.getK());

			return md.digest();

		} catch (NoSuchAlgorithmException e) {
			closeError(ConnectionError.UNSUPPORTED_HASH_ALGORITHM, e.getMessage());
		}
		return null;
	}

	private void enableEncryption() throws IOException {
		PayloadPacket pp;

		// The client sends its NEWKEYS before waiting for the server's. The ciphers are installed
		// only after both have been exchanged.
		transport_.write(new NewKeysPacket());
		pp = transport_.read();
		if (pp.getMessageID() != MsgID.NEWKEYS) {
			closeError(ConnectionError.UNEXPECTED_RESPONSE);
		}
	}

	private void exchangeKeys(ConnectionSettings settings) throws IOException {
		
		// The JCA name of the key-exchange algorithm is used as the digest name for the exchange
		// hash.
		String hashname = settings.keyExchangeAlgorithm.getJVMName();
		switch (settings.keyExchangeAlgorithm) {
		case KEYEXCHANGE_DIFFIEHELLMAN_GROUP14_SHA1:
			// Fixed-group methods take a known prime and generator from Constants and skip the
			// group request round trip.
			diffieHellmanExchange(settings.setHashName(hashname).setGroup(
					Constants.OAKLEY_14_P, Constants.OAKLEY_14_G));
			break;

		case KEYEXCHANGE_DIFFIEHELLMAN_GROUP14_SHA256:
			diffieHellmanExchange(settings.setHashName(hashname).setGroup(
					Constants.OAKLEY_14_P, Constants.OAKLEY_14_G));
			break;

		case KEYEXCHANGE_DIFFIEHELLMAN_GROUP16_SHA512:
			diffieHellmanExchange(settings.setHashName(hashname).setGroup(
					Constants.OAKLEY_16_P, Constants.OAKLEY_16_G));
			break;

		case KEYEXCHANGE_DIFFIEHELLMAN_GROUP1_SHA1:
			diffieHellmanExchange(settings.setHashName(hashname).setGroup(
					Constants.OAKLEY_02_P, Constants.OAKLEY_02_G));
			break;

		case KEYEXCHANGE_DIFFIEHELLMAN_SHA1:
			// Group-exchange methods send (min, preferred, max) bit sizes instead; for example,
			// this one asks for a prime of 1024 to 4096 bits, preferring 2048.
			diffieHellmanGroupExchange(
					settings.setBitPreferences(1024, 2048, 4096).setHashName(hashname));
			break;

		case KEYEXCHANGE_DIFFIEHELLMAN_SHA256:
			// This variant requests 2048 to 8192 bits and prefers the minimum, 2048.
			diffieHellmanGroupExchange(
					settings.setBitPreferences(2048, 2048, 8192).setHashName(hashname));
			break;

		default:
			closeError(ConnectionError.UNKNOWN_ALGORITHM);
		}
	}

	private static BigInteger findSuitableX(BigInteger prime) {
		BigInteger q = prime.shiftRight(1);
		SecureRandom srand = new SecureRandom();
		// Candidates have as many bits as q = p >> 1 and are redrawn until they fall strictly
		// between 1 and q. For example, with p = 23 and q = 11 (4 bits), draws range over 0 to 15,
		// and only 2 to 10 are kept.
		BigInteger random = new BigInteger(q.bitLength(), srand);

		// Pick a random exponent strictly between 1 and (p >> 1)
		while (BigInteger.ONE.compareTo(random) >= 0 || random.compareTo(q) >= 0) {
			random = new BigInteger(q.bitLength(), srand);
		}
		return random;
	}

	private javax.crypto.Cipher getCipherForAlgorithm(SSHAlgorithm algorithm) 
			throws IOException {

		try {
			return javax.crypto.Cipher.getInstance(algorithm.getJVMName());

		} catch (Exception ex) {
			closeError(ConnectionError.UNSUPPORTED_CIPHER_ALGORITHM, ex.getMessage());
		}
		return null;
	}

	private javax.crypto.Mac getMacForAlgorithm(SSHAlgorithm algorithm) throws IOException {

		try {
			return javax.crypto.Mac.getInstance(algorithm.getJVMName());

		} catch (NoSuchAlgorithmException ex) {
			closeError(ConnectionError.UNSUPPORTED_MAC_ALGORITHM, ex.getMessage());
		}
		return null;
	}

	private void setAlgorithms(KexInitPacket kex_c, KexInitPacket kex_s, ConnectionSettings settings)
			throws IOException {

		// Each category is resolved independently by matching the client's list against the
		// server's. A null result means the two lists had nothing in common.
		settings.keyExchangeAlgorithm          = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.kex_algorithms);
		settings.hostKeyAlgorithm              = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.server_host_key_algorithms);
		settings.clientEncryptionAlgorithm     = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.encryption_algorithms_client_to_server);
		settings.serverEncryptionAlgorithm     = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.encryption_algorithms_server_to_client);
		settings.clientMACAlgorithm            = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.mac_algorithms_client_to_server);
		settings.serverMACAlgorithm            = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.mac_algorithms_server_to_client);
		settings.clientCompressionAlgorithm    = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.compression_algorithms_client_to_server);
		settings.serverCompressionAlgorithm    = kex_c.getSelectedAlgorithm(
				kex_s, KeyExchangeNameList.compression_algorithms_server_to_client);

		// The choices are logged before validation, so the trace shows which category came back
		// empty when negotiation fails.
		settings.logAlgorithms();

		// Only the key exchange, encryption and MAC choices are required here. A null host-key or
		// compression choice does not stop setup at this point.
		if (settings.keyExchangeAlgorithm == null) {
			closeError(ConnectionError.NO_KEX_ALGORITHM);
		}
		if (settings.clientEncryptionAlgorithm == null) {
			closeError(ConnectionError.NO_ENCRYTPION_ALGORITHM);
		}
		if (settings.serverEncryptionAlgorithm == null) {
			closeError(ConnectionError.NO_ENCRYTPION_ALGORITHM);
		}
		if (settings.clientMACAlgorithm == null) {
			closeError(ConnectionError.NO_MAC_ALGORITHM);
		}
		if (settings.serverMACAlgorithm == null) {
			closeError(ConnectionError.NO_MAC_ALGORITHM);
		}
	}
}
