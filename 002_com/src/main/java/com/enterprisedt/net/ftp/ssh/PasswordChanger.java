package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.authentication.PasswordChangePrompt;

/**
 * Supplies a new password when the server demands a change. SCPClient passes it to the password
 * authenticator, and null turns the change option off.
 */
public interface PasswordChanger
        extends PasswordChangePrompt {
   
    /**
     * Get the new password. This method is called to get a new password from the user
     *
     * @param banner     informative message from the server
     * @return     new password
     */
    public abstract String getNewPassword(String banner); 

    /**
     *  Get max password change attempts.
     * 
     * @return Returns the maxAttempts.
     */
    public abstract int getMaxChangeAttempts();    
}
