package com.ibm.de.komle.cm.dhg14;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.DHParameterSpec;

/**
 * The Class DHGroup14Provider.
 */
public class DHGroup14Provider extends Provider {
	
	/** The Constant serialVersionUID. */
	private static final long	serialVersionUID	= 2895715117377555621L;

	/**
	 * Instantiates a new {@link #DHGroup14Provider}.
	 */
	public DHGroup14Provider() {
		// Registers a single KeyPairGenerator for "DiffieHellman" that always generates over the
		// fixed group 14 parameters.
		super("DHG14", 1.0, "Diffie Hellmann KeyPairGenerator for group 14");
		putService(new DHG14Service(this, "KeyPairGenerator", "DiffieHellman",
				DHG14KeyPairGeneratorImpl.class.getName(), null, null));
	}

	/**
	 * The Class DHG14Service.
	 */
	static class DHG14Service extends Provider.Service {

		/**
		 * Instantiates a new {@link #DHG14Service}.
		 *
		 * @param pProvider the {@link #DHGroup14Provider}
		 * @param pType the type
		 * @param pAlgorithm the algorithm
		 * @param pClassName the class name
		 * @param pAliases the aliases
		 * @param pAttributes the attributes
		 */
		public DHG14Service(Provider pProvider, String pType, String pAlgorithm, String pClassName,
				List<String> pAliases, Map<String, String> pAttributes) {
			super(pProvider, pType, pAlgorithm, pClassName, pAliases, pAttributes);
		}
	}

	/**
	 * The Class DHG14KeyPairGeneratorImpl.
	 */
	public static class DHG14KeyPairGeneratorImpl extends KeyPairGeneratorSpi {
		
		/** The Constant modp2048. */
		private static final String	modp2048	= "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD129024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DDEF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7EDEE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3DC2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3BE39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA051015728E5A 8AACAA68 FFFFFFFF FFFFFFFF".replaceAll("\\s",
							"");

		/** The p. */
		private static BigInteger	p					= new BigInteger(modp2048, 16);

		/** The g. */
		private static BigInteger	g					= BigInteger.valueOf(2);
		
		/** The gen. */
		private KeyPairGenerator	gen;
		
		/** The valid. */
		private boolean				valid				= true;

		/**
		 * Instantiates a new {@link #DHG14KeyPairGeneratorImpl}.
		 */
		public DHG14KeyPairGeneratorImpl() {
			try {
				// Delegates to the SunJCE implementation by name, which avoids resolving back to
				// this provider. If SunJCE is absent, construction fails with a RuntimeException.
				gen = KeyPairGenerator.getInstance("DiffieHellman", "SunJCE");
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Method to initialize this specific {@link #DHGroup14Provider}.
		 *
		 * @param keysize {@code int} - unused
		 * @param pRandom {@link SecureRandom} - a (secure) random instance that will be used for processing
		 * 		(see {@link java.security.KeyPairGenerator})
		 */
		@Override
		public void initialize(int keysize, SecureRandom pRandom) {
			// The keysize argument is ignored, so a request for any size still yields 2048-bit
			// group 14 keys.
			try {
				gen.initialize(new DHParameterSpec(p, g), pRandom);
			} catch (InvalidAlgorithmParameterException e) {
				throw new RuntimeException(e);
			}
			valid = true;
		}

		/**
		 * Method to initialize this provider by using specific parameters.
		 *
		 * @param params {@link AlgorithmParameterSpec} - the initialization parameters
		 * 		(see {@link java.security.KeyPairGenerator})
		 * @param pRandom {@link SecureRandom} - a (secure) random instance that will be used for processing
		 * 		(see {@link java.security.KeyPairGenerator})
		 * @throws InvalidAlgorithmParameterException specific exception that is thrown while initializing internal processing
		 */
		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom pRandom)
				throws InvalidAlgorithmParameterException {
			// Any spec that is not a DHParameterSpec throws ClassCastException.
			DHParameterSpec spec = (DHParameterSpec) params;
			if (spec.getG().equals(g) && spec.getP().equals(p)) {
				valid = true;
			} else {
				boolean isClient = false;
				// The call stack is scanned for any class name containing "ClientHandshaker".
				// Foreign parameters are refused only when that class is present; in every other
				// caller they are silently replaced.
				StackTraceElement[] stes = java.lang.Thread.currentThread().getStackTrace();
				for(int i=0;i<stes.length;i++){
					StackTraceElement ste = stes[i];
					int idx = ste.getClassName().indexOf("ClientHandshaker");
					if(idx!=-1) {
						isClient = true;
					}
				}
				if(isClient) {
					// we'll only allow g=2 and p as in modp2048
					valid = false;
				} else {
					valid = true;	
				}
			}
			// The generator is always initialized with group 14, whatever parameters the caller
			// passed.
			spec = new DHParameterSpec(p, g);
			gen.initialize(spec, pRandom);
		}

		/**
		 * Generating the request's {@link KeyPair}.
		 *
		 * @return the {@link KeyPair}
		 * @throws RuntimeException in case of an invalid Diffie-Hellman specification
		 */
		@Override
		public KeyPair generateKeyPair() {
			// Foreign parameters in a client handshake are rejected here, at generation time,
			// instead of in initialize.
			if (valid) {
				return gen.generateKeyPair();
			} else {
				throw new RuntimeException("server provides no valid Diffie-Hellman-Group 14 specification");
			}
		}
	}
}
