package com.enterprisedt.net.ftp.ssh;

/**
 *  Authentication types. One of these is specified to the
 *  {@link SFTPClient SFTPClient} when setting its
 *  authentication credentials.
 */

public class SSHAuthenticationType {

  /** name of the authentication type */
  private String name;  

  /** login with username and password */
  public static SSHAuthenticationType PASSWORD = new SSHAuthenticationType("password");
    
    /** login with username and encrypted public/private key */
  public static SSHAuthenticationType PUBLIC_KEY = new SSHAuthenticationType("publickey");
    
  /**
   *  login by supplying answers to arbitrary questions e.g. a password or a one-time password.
   */
  public static SSHAuthenticationType KEYBOARD_INTERACTIVE = new SSHAuthenticationType("keyboardinteractive");

  /**
   *  login with a public/private key and a password.
   */
  public static SSHAuthenticationType PUBLIC_KEY_AND_PASSWORD = new SSHAuthenticationType("publickeypassword");

  /**
   * Instantiates an SSHAuthentication type. 
   */
  private SSHAuthenticationType(String name) {
    // The constructor is private, so the four constants above are the only instances ever created.
    this.name = name;
  }

  /**
   * Returns the short type name, e.g. "publickey" for PUBLIC_KEY.
   */
  public String toString() {
    return this.name;
  }
}
