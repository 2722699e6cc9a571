package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.util.debug.Logger;

import java.util.Date;
import java.util.Vector;

/**
 * Standard SSL certificate validator.
 *
 */
public class SSLFTPStandardValidator implements SSLFTPValidator
{
    /**
     * Logger
     */
    private static Logger logger =
        Logger.getLogger("SSLFTPStandardValidator");


    /**
     * Wildcards are recognised only as a leading "*." on the certificate's common name.
     */
    private static String wildcardPrefix = "*.";
    
    /**
     * Maximum length of certificate chain allowed
     */
    public static int MAX_CERTIFICATE_CHAIN_LENGTH = 4;

    /**
     * Whether to check the host name
     */
    protected boolean hostNameCheckingEnabled = true;
    
    /**
     * User-specified common name(s), or null if not specified.  In the latter
     * case, the IP address or hostname used to connect to the server is used.
     */
    protected String[] serverCommonNames = null;
    
    /**
     * The store of trusted root certificates.
     */
    protected SSLFTPCertificateStore rootCertificateStore;
    
    /**
     * Creates a validator that validates on the server's common name matching
     * the IP address or hostname used to connect to the server.
     */
    public SSLFTPStandardValidator()
    {
        // nothing to do
    }
    
    /**
     * Creates a validator that requires the server's certificate to
     * have a common name that matches the specified common name as well 
     * as meet other tests.
     *
     * @param serverCommonName the Common Name on the server's certificates
     *                         to test against
     */
    public SSLFTPStandardValidator(String serverCommonName)
    {
        this.serverCommonNames = new String[1];
        this.serverCommonNames[0] = serverCommonName;
    }
    /**
     * Creates a validator that requires the server's certificate to
     * have a common name that matches one of the specified common names 
     * as well as meet other tests.
     *
     * @param serverCommonNames the Common Names on the server's certificates
     *                          to test against
     */
    public SSLFTPStandardValidator(String[] serverCommonNames)
    {
        this.serverCommonNames = serverCommonNames;
    }
    
    /**
     * Set whether to check the host names
     * 
     * @param newHostNameCheckingEnabled A boolean to indicate whether the host 
     *                                   name should be checked
     */
    public SSLFTPStandardValidator(boolean newHostNameCheckingEnabled)
    {
        this.hostNameCheckingEnabled = newHostNameCheckingEnabled;
    }
    
    /**
     * Sets the certificate store containing the list of trusted root
     * certificates.
     *
     * @param rootCertificateStore the store of trusted root certificates
     */
    void setRootCertificateStore(SSLFTPCertificateStore rootCertificateStore)
    {
        this.rootCertificateStore = rootCertificateStore;
    }
    

    /**
     * Checks whether the size of the chain sent by the server is small enough
     * to be accepted.
     *
     * @param chainLength The length of the chain
     * @return true if the length of the chain is acceptable, otherwise false
     */
    protected boolean checkChainLength(int chainLength)
    {
        // Inclusive limit: a chain of 4 passes, 5 fails; the limit is static and non-final, so
        // changing it affects every validator.
        return (chainLength <= MAX_CERTIFICATE_CHAIN_LENGTH);
    }
    
    /**
     * Determine if the common name on the certificate is allowed for
     * the server hostname used to connect.  If the host name checking is disabled,
     * this method always returns true (i.e. the check always passes).  If user 
     * supplied common names are used instead of checking the hostname, the user
     * supplied common names are matched against the common name on the 
     * certificate.  Otherwise, the server hostname is matched against the common
     * name on the certificate.
     *
     * @param certCommonName The Common Name on the server's certificates
     * @param serverHostName The host that the client used to connect to the server
     * @return True if the common name on the certificate is acceptable
     */
    protected boolean checkCommonName(String certCommonName, String serverHostName)
    {
        // With checking disabled any common name passes, including null.
        if(!hostNameCheckingEnabled) {
            logger.debug("Ignoring common name check (disabled)");
            return true;
        }
        // Explicitly supplied names replace the hostname completely; the hostname is then only
        // used in the log message.
        if(serverCommonNames == null)
        {
            // Test common name against the IP address or hostname used to
            // connect to the server.
            return matchesCommonName(certCommonName, serverHostName);
        }
        else
        {
            // Test common name against the specified common names.
            for(int i=0; i<serverCommonNames.length; i++)
            {
                // First case-insensitive match wins; an empty array matches nothing and returns
                // false.
                if(matchesCommonName(certCommonName, serverCommonNames[i]))
                {
                    return true;
                }
            }
            logger.debug("Common names supplied explicitly - CN was not checked against '"+serverHostName+"'");
            return false;
        }
    }
    
    /**
     * Determine if the specified common name matches the server
     * hostname used to connect.
     *
     * @param certCommonName The Common Name on the server's certificates
     * @param serverHostName The host that the client used to connect to the server
     * @return True if the common name matches
     */
    private boolean matchesCommonName(String certCommonName, String serverHostName)
    {
        // A null common name throws NullPointerException here.
        if(!certCommonName.startsWith(wildcardPrefix))
        {
            // not a wildcard cert - compare full names
            if(certCommonName.toLowerCase().equals(serverHostName.toLowerCase()))
                return true;
            else
                return false;
        }
        else
        {
            // wildcard cert - do stripped-down comparison
            String shortCertCommonName = certCommonName.substring(wildcardPrefix.length());
            // Labels are compared right to left, e.g. "*.example.com" against "ftp.example.com"
            // compares com and example, leaving "ftp" over, which matches.
            String[] certCommonNameTokens = shortCertCommonName.split("\\.");
            String[] serverHostNameTokens = serverHostName.split("\\.");
            boolean matches = true;
            int cci, shi; // index within the arrays
            for(cci=certCommonNameTokens.length-1, shi=serverHostNameTokens.length-1; 
                cci>=0 && shi >=0; cci--, shi--)
            {
                // match!!
                if(!certCommonNameTokens[cci].toLowerCase().equals(serverHostNameTokens[shi].toLowerCase()))
                {
                    // no match, so common name doesn't match
                    matches = false;
                    break;
                }
            }
            // At least one host label must be left over, so "*.example.com" does not match
            // "example.com"; any number of leftover labels is accepted, so "a.b.example.com" also
            // matches.
            if(matches && cci<0 && shi>=0)
            {
                // All the common name tokens were found in the host name, and
                // there were no more common name tokens but there were host name
                // tokens left over - that means that everything matches up
                return true;
            }
        }
        return false;        
    }
    
    /**
     * Determines if today's date is within the specified range.
     *
     * @param start The start date allowed
     * @param end The end date allowed
     * @return True if the validity range is acceptable
     */
    protected boolean checkDateRange(Date start, Date end)
    {
        Date now = new Date();
        // Both bounds are inclusive: a current time equal to start or end passes.
        return !(now.before(start) || now.after(end));
    }    


    /**
     * Called to perform appropriate validation of the server's certificate.
     *
     * When the SSL/TLS protocol is negotiated in an SSLSocket, the server 
     * will first provide an X.509 certificate containing such things as the
     * Common Name of the server, the dates where the certificate is valid and
     * the name of the Certificate Authority who signed the certificate.  It is
     * the responsibility of the client to decide whether such values are
     * acceptable.  This interface allows the implementor to carry
     * out such checks before deciding whether to continue the connection (or 
     * abort it).
     * 
     *
     * @param suggestion A boolean as to whether the certificate
     *                   should be considered valid (true) or invalid (false).
     *                   This should be consulted rather than 
     *                   disregarded or blindly overriden.
     * @param chain A Vector containing the certificates in the chain that the
     *              server has sent.
     * @param hostname The hostname that the client used to open the connection.
     * @return True to continue the connection if the cert hasn't expired,
     *         False otherwise.
     * @exception SSLFTPException An exception to throw if you cannot validate
     *                            the connection.  The exception may contain
     *                            the reason why the validation failed.
     *                            This can be displayed to a user, or used to
     *                            route to a specific error-handler.
     *                            This exception can be thrown regardless
     *                            of the suggested return value.
     */
    public boolean validateServerCertificate(boolean suggestion, Vector chain, String hostname)
        throws SSLFTPException
    {
        // A negative suggestion returns false without throwing and skips all other checks.
        if (!suggestion) {
            return false;
        }
        
        if(!checkChainLength(chain.size())) {
            throw new SSLFTPException("The server's certificate chain is too long");
        }
        
        // The server's own certificate is taken as the last element of the chain; an empty chain
        // passes the length check but throws NoSuchElementException here.
        SSLFTPCertificate cert = (SSLFTPCertificate)chain.lastElement();
        String commonName = cert.getSubjectName().getCommonName();
        
        // check common name against host name (or supplied common names)
        if(!checkCommonName(commonName, hostname)) {
            // A mismatch throws rather than returning false, so the message can name both values.
            throw new SSLFTPException("The CN (Common Name), "+commonName+
                ", on the server's certificate does not match its hostname, "+
                hostname+".");
        }
        
        // check dates
        if(!checkDateRange(cert.getValidityNotBefore(), cert.getValidityNotAfter())) {
            throw new SSLFTPException("The server's certificate is not currently valid.  It is valid from "+cert.getValidityNotBefore()+" until "+cert.getValidityNotAfter()+".  This computer indicates the current date/time is "+new Date().toString()+".");
        }

        return true;
    }
}
