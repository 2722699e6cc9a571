package com.enterprisedt.util.license;

import com.enterprisedt.util.debug.Logger;

import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * Encapsulates all licence details. 
 * The default constructor attempts to load the licence details from the
 * License class, the system properties or "edtlicense.properties" in the
 * classpath. If unable to do so, it throws a RuntimeException.
 */
public class LicenseProperties extends LicensePropertiesBase {
    
    /**
     * CVS revision details
     */
    public static final String cvsId =
        "@(#)$Id: LicenseProperties.java,v 1.10 2007-07-05 05:21:29 jdoe Exp $";

    private static Logger logger = Logger.getLogger("LicenseProperties");

    // reader that calculates the flags and expiry date from the key
    private LicenseReader licenceReader;

    /**
     * Sets up the licence details. The default constructor attempts to load the 
     * licence details. If unable to do so, it throws a RuntimeException.
     */
    public LicenseProperties()
    {
        this.licenceReader = new LicenseReader();
        Properties p = null;
        // Any failure here, including a null from loadLicenseProperties, is replaced by this one
        // fixed message, so the original cause is not passed on.
        try {
            p = loadLicenseProperties();
            loadFromProperties(p);
        }
        catch (Throwable t) {
            throw new RuntimeException("Unable to read license file. Is license.jar " +
                    "in the CLASSPATH?");
        }
    }
    
    /**
     * Sets up the licence details from the given properties file.
     * 
     * @param fileName name of the properties file to read
     * @throws FileNotFoundException if the specified file doesn't exist
     */
    public LicenseProperties(String fileName) throws FileNotFoundException
    {
        this.licenceReader = new LicenseReader();
        Properties p = loadPropertiesFile(fileName);
        loadFromProperties(p);
    }
    
    /**
     * Sets up the licence details
     * 
     * @param owner owner of the licence
     * @param key licence key
     * @param product licensed product
     */
    public LicenseProperties(String owner, String key, String product)
    {
        this.licenceReader = new LicenseReader();

        this.owner      = owner;
        this.key        = key;
        this.productStr = product;
        
        this.product     = EDTProduct.getProduct(product);
        // The reader works on owner and product joined into one string, so both must match the
        // values the key was issued for. Element 0 of the result is read as the trial flag, so
        // calcRegFlags must return at least one element.
        this.flags       = this.licenceReader.calcRegFlags(owner+product, key);
        this.isTrial     = this.flags[0];
        this.expiryDate  = this.licenceReader.calcRegExpiryDate(owner+product, key);
    }
    
    private void loadFromProperties(Properties p)
    {
        // loadLicenseProperties returns null when neither the License class, the system properties
        // nor the classpath file supplied a licence.
        if (p == null)
            throw new RuntimeException("Could not find license. Is license.jar " +
                    "in the CLASSPATH?");
        
        // readProperty checks system properties first, so even when a file name was given, any
        // license.* system property overrides the file's value.
        this.key        = readProperty(p, KEY_PROPERTY);
        this.owner      = readProperty(p, OWNER_PROPERTY);
        this.productStr = readProperty(p, PRODUCT_PROPERTY);
        
        this.product     = EDTProduct.getProduct(productStr);
        this.flags       = licenceReader.calcRegFlags(owner+productStr, key);
        this.isTrial     = this.flags[0];
        this.expiryDate  = licenceReader.calcRegExpiryDate(owner+productStr, key);
    }

    /**
     * Main method for demo purposes
     */
    public static void main(String[] args) {
        try {
            LicenseProperties lp = null;
            // With no arguments the default lookup is used; otherwise only args[0] is read and any
            // further arguments are ignored.
            if (args.length == 0) {
                lp = new LicenseProperties();        
            }
            else if (args.length >= 1) {
                lp = new LicenseProperties(args[0]);
            }
            System.out.println("Trial: "+lp.isTrial());
            System.out.println("Expiry: "+lp.dateFormat.format(lp.getExpiryDate()));
        } 
        catch (Exception e) {
            e.printStackTrace();
        }        
    }

}
