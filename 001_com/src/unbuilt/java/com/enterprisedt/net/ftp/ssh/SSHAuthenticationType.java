package com.enterprisedt.net.ftp.ssh;

/**
 * Enumeration of authentication types supported by the SSH
 * protocol.
 */
public class SSHAuthenticationType {

    /**
     * Typename of the authentication type
     */
	private String typeName;
    
	/**
	 * Construct an authentication type with a given name
	 * @param type authentication type name
	 */
    private SSHAuthenticationType(String type) {
    	// Private, so the four constants below are the only instances and can be compared by
    	// identity.
    	typeName = type;
    }    

    /**
     * Password authentication
     */
    public static SSHAuthenticationType PASSWORD = 
    	new SSHAuthenticationType("password");
    
    /**
     * Public key authentication
     */
    public static SSHAuthenticationType PUBLIC_KEY = 
         new SSHAuthenticationType("publickey");

    /**
     * Keyboard interactive
     */
    public static SSHAuthenticationType KEYBOARD_INTERACTIVE = 
         new SSHAuthenticationType("keyboardinteractive");

    /**
     * Public key and password
     */
    public static SSHAuthenticationType PUBLIC_KEY_AND_PASSWORD = 
         new SSHAuthenticationType("publickeypassword");
    
    /**
     * Get string representation of
     * the authentication type
     */
    public String toString() {
        // Returns the fixed name given at construction, such as "publickeypassword".
        return typeName;
    }
}
