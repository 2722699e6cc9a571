/*
 * Defines a fixed set of cipher suite constants, each wrapping a 16-bit protocol code, and keeps
 * them in a static registry. The registry is filled once, during class initialisation, by the
 * static block near the end. The static lookups then scan that registry in order, matching either
 * by code or by name. Names are never stored; each one is fetched from SSLPolicyInt on demand, so
 * any name-based call can throw SSLException.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.sslg.SSLPolicyInt;

import java.util.Vector;

/**
 * Enumeration of all SSL cipher suites that can offered (and currently implemented) by the
 * SSL sub-protocol (TLS/SSLv3) of the SSL protocol realisation.
 */
public class SSLFTPCipherSuite
{
  /**
   * Constructor is private to prevent external instantiation.
   * @param code the hex. code of this ciphersuite (in SSL protocol realization)
   */
  private SSLFTPCipherSuite(short code)
  {
    // Only records the code and does not register the instance. A new constant is invisible to
    // every lookup and listing until it is also added in the static block.
    this.code = code;
  }
  
  /**
   * @return code of this ciphersuite
   */
  public short getCode()
  {
    return this.code;
  }
  
  /**
   * @return string representaion of this ciphersuite
   *
   * @throws SSLException for unexpected errors getting the name of cipher suite
   */
  public String getName() throws SSLException
  {
    // Resolves the name anew on every call instead of caching it. Any SSLException from
    // SSLPolicyInt propagates unchanged to the caller.
    return SSLPolicyInt.getCipherSuiteName (code);
  }
  
  /**
   * @return names of all the ciphersuite in SSL protocol realization of this package
   * 
   * @throws SSLException for unexpected errors getting the names of all cipher suite
   */
  public static String[] getCipherSuiteNames() throws SSLException
  {
    // The array is sized from the registry, so entries come out in the order of the static block,
    // not sorted by code.
    String[] names = new String[cipherSuites.size()];

    // If one name lookup throws, the whole method throws and no partial array is returned.
    for (int i=0; i<cipherSuites.size(); i++)
      names[i] = ((SSLFTPCipherSuite)cipherSuites.get(i)).getName();

    return (names);
  }
  
  /**
   * @return all the ciphersuite in SSL protocol realization of this package
   */
  public static SSLFTPCipherSuite[] getCipherSuites()
  {
    // A new array is built on each call, so a caller who overwrites its slots does not alter the
    // registry. The suite objects themselves are shared.
    SSLFTPCipherSuite[] suites = new SSLFTPCipherSuite[cipherSuites.size()];

    for (int i=0; i<cipherSuites.size(); i++)
      suites[i] = (SSLFTPCipherSuite)cipherSuites.get(i);

    return (suites);
  }
  
  /**
   * Get SSLFTPCipherSuite by its name.
   *
   * @return corresponding instance of SSLFTPCipherSuite, or null if the name is unknown.
   *
   * @throws SSLException for unexpected errors finding the cipher suite by name
   */
  public static SSLFTPCipherSuite getCipherSuite (String name) throws SSLException
  {
    // Linear search that calls getName for each entry until a match is found. An unknown name
    // therefore costs one name lookup per registered suite before null is returned.
    for (int i=0; i<cipherSuites.size(); i++)
    {
      SSLFTPCipherSuite cipherSuite = (SSLFTPCipherSuite)cipherSuites.get(i);
      // Matching is an exact, case-sensitive String.equals, and the first match in registration
      // order wins. A null argument never matches, so the method returns null.
      if (cipherSuite.getName().equals(name))
        return (cipherSuite);
    }

    return (null);
  }
  
  /**
   * Returns instance of class SSLFTPCipherSuite by code.
   *
   * @return Instance of SSLFTPCipherSuite by code.
   */
  public static SSLFTPCipherSuite getCipherSuite (short code)
  {
    // Compares raw short codes and needs no name lookup, so it cannot throw SSLException. For
    // example, (short)0x000A walks ten entries and returns TLS_RSA_WITH_3DES_EDE_CBC_SHA.
    for (int i=0; i<cipherSuites.size(); i++)
    {
      SSLFTPCipherSuite cipherSuite = (SSLFTPCipherSuite)cipherSuites.get(i);

      if (cipherSuite.getCode() == code)
        return (cipherSuite);
    }

    /* code is unknown */

    return (null);
  }
  
  //  --------------------------------------
  //  The cipher suites that are currently implemented:
  //  --------------------------------------
  public final static SSLFTPCipherSuite TLS_RSA_WITH_NULL_MD5 = new SSLFTPCipherSuite((short)0x0001);
  /**
   * Each constant's code is its 16-bit cipher suite identifier. Identity comparison between
   * constants works because the constructor is private and these fields are the only instances.
   */
  public final static SSLFTPCipherSuite TLS_RSA_WITH_NULL_SHA = new SSLFTPCipherSuite((short)0x0002);
  public final static SSLFTPCipherSuite TLS_RSA_EXPORT_WITH_RC4_40_MD5 = new SSLFTPCipherSuite((short)0x0003);
  public final static SSLFTPCipherSuite TLS_RSA_WITH_RC4_128_MD5 = new SSLFTPCipherSuite((short)0x0004);
  public final static SSLFTPCipherSuite TLS_RSA_WITH_RC4_128_SHA = new SSLFTPCipherSuite((short)0x0005);
  public final static SSLFTPCipherSuite TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = new SSLFTPCipherSuite((short)0x0006);
  public final static SSLFTPCipherSuite TLS_RSA_WITH_IDEA_CBC_SHA = new SSLFTPCipherSuite((short)0x0007);
  public final static SSLFTPCipherSuite TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = new SSLFTPCipherSuite((short)0x0008);
  public final static SSLFTPCipherSuite TLS_RSA_WITH_DES_CBC_SHA = new SSLFTPCipherSuite((short)0x0009);
  public final static SSLFTPCipherSuite TLS_RSA_WITH_3DES_EDE_CBC_SHA = new SSLFTPCipherSuite((short)0x000A);
  public final static SSLFTPCipherSuite TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA = new SSLFTPCipherSuite((short)0x000B);
  public final static SSLFTPCipherSuite TLS_DH_DSS_WITH_DES_CBC_SHA = new SSLFTPCipherSuite((short)0x000C);
  public final static SSLFTPCipherSuite TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA = new SSLFTPCipherSuite((short)0x000D);
  public final static SSLFTPCipherSuite TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA = new SSLFTPCipherSuite((short)0x000E);
  public final static SSLFTPCipherSuite TLS_DH_RSA_WITH_DES_CBC_SHA = new SSLFTPCipherSuite((short)0x000F);
  public final static SSLFTPCipherSuite TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA = new SSLFTPCipherSuite((short)0x0010);
  public final static SSLFTPCipherSuite TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new SSLFTPCipherSuite((short)0x0011);
  public final static SSLFTPCipherSuite TLS_DHE_DSS_WITH_DES_CBC_SHA = new SSLFTPCipherSuite((short)0x0012);
  public final static SSLFTPCipherSuite TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new SSLFTPCipherSuite((short)0x0013);
  public final static SSLFTPCipherSuite TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new SSLFTPCipherSuite((short)0x0014);
  public final static SSLFTPCipherSuite TLS_DHE_RSA_WITH_DES_CBC_SHA = new SSLFTPCipherSuite((short)0x0015);
  public final static SSLFTPCipherSuite TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new SSLFTPCipherSuite((short)0x0016);
  public final static SSLFTPCipherSuite TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 = new SSLFTPCipherSuite((short)0x0017);
  public final static SSLFTPCipherSuite TLS_DH_anon_WITH_RC4_128_MD5 = new SSLFTPCipherSuite((short)0x0018);
  public final static SSLFTPCipherSuite TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA = new SSLFTPCipherSuite((short)0x0019);
  public final static SSLFTPCipherSuite TLS_DH_anon_WITH_DES_CBC_SHA = new SSLFTPCipherSuite((short)0x001A);
  public final static SSLFTPCipherSuite TLS_DH_anon_WITH_3DES_EDE_CBC_SHA = new SSLFTPCipherSuite((short)0x001B);
  
  /**
   * Codes jump from 0x001B to 0x002F here. Any code in that gap has no constant, so
   * getCipherSuite(short) returns null for it.
   */
  public final static SSLFTPCipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new SSLFTPCipherSuite((short)0x002F);
  public final static SSLFTPCipherSuite TLS_DH_DSS_WITH_AES_128_CBC_SHA = new SSLFTPCipherSuite((short)0x0030);
  public final static SSLFTPCipherSuite TLS_DH_RSA_WITH_AES_128_CBC_SHA = new SSLFTPCipherSuite((short)0x0031);
  public final static SSLFTPCipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new SSLFTPCipherSuite((short)0x0032);
  public final static SSLFTPCipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new SSLFTPCipherSuite((short)0x0033);
  public final static SSLFTPCipherSuite TLS_DH_anon_WITH_AES_128_CBC_SHA = new SSLFTPCipherSuite((short)0x0034);
  public final static SSLFTPCipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new SSLFTPCipherSuite((short)0x0035);
  public final static SSLFTPCipherSuite TLS_DH_DSS_WITH_AES_256_CBC_SHA = new SSLFTPCipherSuite((short)0x0036);
  public final static SSLFTPCipherSuite TLS_DH_RSA_WITH_AES_256_CBC_SHA = new SSLFTPCipherSuite((short)0x0037);
  public final static SSLFTPCipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new SSLFTPCipherSuite((short)0x0038);
  public final static SSLFTPCipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new SSLFTPCipherSuite((short)0x0039);
  public final static SSLFTPCipherSuite TLS_DH_anon_WITH_AES_256_CBC_SHA = new SSLFTPCipherSuite((short)0x003A);
  
  /**
   * 0x0066 sits apart from the surrounding ranges. It is still registered in the static block, so
   * lookups find it like any other suite.
   */
  public final static SSLFTPCipherSuite TLS_DHE_DSS_WITH_RC4_128_SHA = new SSLFTPCipherSuite((short)0x0066);
  
  /**
   * Declared with 0x006B before 0x0067, and registered in the same order. Listings follow
   * registration order, not numeric code order.
   */
  public final static SSLFTPCipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = new SSLFTPCipherSuite((short)0x006B);
  public final static SSLFTPCipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = new SSLFTPCipherSuite((short)0x0067);
  
  /**
   * As above, the 256-bit variant (0x003D) precedes the 128-bit one (0x003C) in both declaration
   * and registry order.
   */
  public final static SSLFTPCipherSuite TLS_RSA_WITH_AES_256_CBC_SHA256 = new SSLFTPCipherSuite((short)0x003D);
  public final static SSLFTPCipherSuite TLS_RSA_WITH_AES_128_CBC_SHA256 = new SSLFTPCipherSuite((short)0x003C);
  
  /**
   * Static initialisers run in textual order, so this Vector is created after all the constants
   * above. If the constructor tried to add itself here, the field would still be null at that
   * point. The Vector is only changed during class initialisation.
   */
  private static Vector cipherSuites = new Vector();    // static vector of all available cipher suites
  /**
   * Set once by the constructor and never changed afterwards.
   */
  private short code;    // code of this ciphersuite   
  
  /**
   * Runs after every constant and the Vector exist, which is why registration happens here rather
   * than in the constructor. The order of the adds below fixes the order seen by getCipherSuites,
   * getCipherSuiteNames and the first-match rule of both lookups.
   */
  static
  {
    cipherSuites.add(TLS_RSA_WITH_NULL_MD5);
    cipherSuites.add(TLS_RSA_WITH_NULL_SHA);
    cipherSuites.add(TLS_RSA_EXPORT_WITH_RC4_40_MD5);
    cipherSuites.add(TLS_RSA_WITH_RC4_128_MD5);
    cipherSuites.add(TLS_RSA_WITH_RC4_128_SHA);
    cipherSuites.add(TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5);
    cipherSuites.add(TLS_RSA_WITH_IDEA_CBC_SHA);
    cipherSuites.add(TLS_RSA_EXPORT_WITH_DES40_CBC_SHA);
    cipherSuites.add(TLS_RSA_WITH_DES_CBC_SHA);
    cipherSuites.add(TLS_RSA_WITH_3DES_EDE_CBC_SHA);
    cipherSuites.add(TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA);
    cipherSuites.add(TLS_DH_DSS_WITH_DES_CBC_SHA);
    cipherSuites.add(TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA);
    cipherSuites.add(TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA);
    cipherSuites.add(TLS_DH_RSA_WITH_DES_CBC_SHA);
    cipherSuites.add(TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA);
    cipherSuites.add(TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA);
    cipherSuites.add(TLS_DHE_DSS_WITH_DES_CBC_SHA);
    cipherSuites.add(TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA);
    cipherSuites.add(TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA);
    cipherSuites.add(TLS_DHE_RSA_WITH_DES_CBC_SHA);
    cipherSuites.add(TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA);
    cipherSuites.add(TLS_DH_anon_EXPORT_WITH_RC4_40_MD5);
    cipherSuites.add(TLS_DH_anon_WITH_RC4_128_MD5);
    cipherSuites.add(TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA);
    cipherSuites.add(TLS_DH_anon_WITH_DES_CBC_SHA);
    cipherSuites.add(TLS_DH_anon_WITH_3DES_EDE_CBC_SHA);
    
    // Registers the AES suites in the same sequence as their declarations, 0x002F through 0x003A.
    cipherSuites.add(TLS_RSA_WITH_AES_128_CBC_SHA);
    cipherSuites.add(TLS_DH_DSS_WITH_AES_128_CBC_SHA);
    cipherSuites.add(TLS_DH_RSA_WITH_AES_128_CBC_SHA);
    cipherSuites.add(TLS_DHE_DSS_WITH_AES_128_CBC_SHA);
    cipherSuites.add(TLS_DHE_RSA_WITH_AES_128_CBC_SHA);
    cipherSuites.add(TLS_DH_anon_WITH_AES_128_CBC_SHA);
    cipherSuites.add(TLS_RSA_WITH_AES_256_CBC_SHA);
    cipherSuites.add(TLS_DH_DSS_WITH_AES_256_CBC_SHA);
    cipherSuites.add(TLS_DH_RSA_WITH_AES_256_CBC_SHA);
    cipherSuites.add(TLS_DHE_DSS_WITH_AES_256_CBC_SHA);
    cipherSuites.add(TLS_DHE_RSA_WITH_AES_256_CBC_SHA);
    cipherSuites.add(TLS_DH_anon_WITH_AES_256_CBC_SHA);
    
    // Keeps 0x0066 after the AES block, matching its declaration position.
    cipherSuites.add(TLS_DHE_DSS_WITH_RC4_128_SHA);

    // The SHA256 suites go last, so any caller that picks the first acceptable suite from a
    // listing reaches them only after all earlier entries.
    cipherSuites.add(TLS_DHE_RSA_WITH_AES_256_CBC_SHA256);
    cipherSuites.add(TLS_DHE_RSA_WITH_AES_128_CBC_SHA256);

    cipherSuites.add(TLS_RSA_WITH_AES_256_CBC_SHA256);
    // Final registration. The registry is complete once this block ends, before any static method
    // can be called.
    cipherSuites.add(TLS_RSA_WITH_AES_128_CBC_SHA256);
  }

  public String toString()
  {
    // Prints the code in decimal rather than the name or hex form: 0x002F prints as "47" and
    // 0x000A as "10". This avoids the SSLException that getName can throw.
    return Integer.toString(code);
  }
}
