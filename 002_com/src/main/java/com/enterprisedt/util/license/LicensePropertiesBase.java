package com.enterprisedt.util.license;

import com.enterprisedt.util.debug.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Encapsulates all licence details
 */
public class LicensePropertiesBase {
    
    private static Logger logger = Logger.getLogger("LicensePropertiesBase");
    
    /**
     * CVS revision details
     */
    public static final String cvsId =
        "@(#)$Id: LicensePropertiesBase.java,v 1.6 2009-06-24 05:17:27 jdoe Exp $";

    // default properties file name
	static final String DEFAULT_PROPERTIES_FILE = "edtlicense.properties", 
						PROPERTIES_FILE_NAME = 	"edtlicense.properties",
						JS_LICENSE_FILE = "edtlicense.js";

	static final String OWNER_PROPERTY = "license.owner",
					   PRODUCT_PROPERTY = "license.product",
					   KEY_PROPERTY = "license.key";

	// format for displaying dates		
	final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    // licence properties
    protected String key;
    protected String owner;
    protected EDTProduct product;
    protected String productStr;
    
    // licence flags
    protected boolean isTrial = true;
	/**
	 * Must be set before checkLicence or getExpiryDateStr is called, since formatting a null date
	 * fails.
	 */
	protected Date expiryDate;
    protected boolean[] flags;

	/**
	 * Defaults to true until a reader has decoded the flags.
	 */
	public boolean isTrial() {
	    return isTrial;
	}

	public String getKey() {
	    return key;
	}

	public String getOwner() {
	    return owner;
	}

	public EDTProduct getProduct() {
	    return product;
	}

	public String getProductStr() {
	    return productStr;
	}

	/**
	 * Returns the internal array itself, so a caller that changes it changes this object's flags.
	 */
	public boolean[] getFlags() {
	    return flags;
	}

	public Date getExpiryDate() {
	    return expiryDate;
	}
	
	/**
	 * Check whether the licence provided is valid for use with one of the given
     * products and has not expired. If not, throw a RuntimeException. 
     * 
     * @param supportedProducts array of valid products
     */
    public void checkLicence(EDTProduct[] supportedProducts) {
        // 1. check product supported
        boolean supported = false;
        // supportedProducts must be non-null, and each element must be non-null because equals is
        // called on it.
        for (int i = 0; i < supportedProducts.length; i++) {
            if (supportedProducts[i].equals(this.product)) {
                supported = true; 
                break;
            }
        }
        
        if (!supported) {
            String s = "Invalid license. This license is for " 
                + (this.product != null ? this.product.toString() : "null");
            logger.error(s);
            throw new RuntimeException(s);       
        }
        
        // 2. check not expired
        String expiryDateStr = dateFormat.format(expiryDate);
        // The licence is usable only while the expiry date is strictly after the current time; a
        // date equal to now counts as expired.
        if (!expiryDate.after(new Date())) {
            String s = "The licence has expired. Expiry date: "+expiryDateStr;
            logger.error(s);
            throw new RuntimeException(s);
        }
        else {
            logger.info("Licence expiry date: "+expiryDateStr);
            logger.info(isTrial ? "Trial licence" : "Production licence");
        }
    }
    
    public String getExpiryDateStr() {
        return dateFormat.format(expiryDate);
    }

    
    /**
     * Read property from top-level Properties object
     * 
     * @param p top-level Properties object
     * @param key key to read
     * @return property read
     */
    static String readProperty(Properties p, String key) {
        // read from system properties first
        String val = System.getProperty(key);
        // System properties take precedence over p; when p is null only system properties are
        // consulted.
        if (val == null && p != null)
            val = p.getProperty(key);
        
        return val;
    }
    
    /**
     * Load the properties from the file given by <code>fileName</code>.
     * 
     * @param fileName name of properties file
     * @throws FileNotFoundException if supplied filename can't be found
     * @return the properties to read
     */
    static Properties loadPropertiesFile(String fileName) throws FileNotFoundException {
        // FileInputStream throws FileNotFoundException for a missing file; readPropertiesStream
        // closes the stream.
        return readPropertiesStream(new FileInputStream(fileName));
    }
    
    /**
     * Read the licence details from the License class. If any are missing,
     * read them from the system properties, and if any are still missing,
     * read the edtlicense.properties file in the classpath.
     * 
     * @return props to examine, or <code>null</code> if the file is not found
     */
    static Properties loadLicenseProperties()
    {
        String owner = License.getOwner();
        String key = License.getKey();
        String product = License.getProduct();
        // All three values must come from one source: if any is missing, the whole set is dropped
        // and the next source is tried, so values are never mixed here.
        if (owner == null || key == null || product == null) {
            key = System.getProperty(KEY_PROPERTY);
            product = System.getProperty(PRODUCT_PROPERTY);
            owner = System.getProperty(OWNER_PROPERTY);
            if (owner == null || key == null || product == null) {
                return readPropertiesStream(
                        LicensePropertiesBase.class.getResourceAsStream("/"+DEFAULT_PROPERTIES_FILE));
            }
        }
        // All three values are non-null at this point, as setProperty requires.
        Properties props = new Properties();
        props.setProperty(OWNER_PROPERTY, owner);
        props.setProperty(KEY_PROPERTY, key);
        props.setProperty(PRODUCT_PROPERTY, product);
        return props;
    }
    
    
    /**
     * Read the properties from the given input stream
     * 
     * @param in stream to read
     * @return loaded properties, or <code>null</code> if the stream is <code>null</code>
     */
    static Properties readPropertiesStream(InputStream in)
    {
        // A null stream means the file was not found on the classpath; the caller then gets null
        // rather than empty properties.
        if (in == null) {
            logger.warn("Failed to read properties file "+DEFAULT_PROPERTIES_FILE);
            return null;
        }
        
        Properties props = new Properties();
        try {
            // If loading fails, the empty or partly filled properties are still returned, not
            // null. The log messages always name the default file, even for a file opened by name.
            props.load(in);
        }
        catch(FileNotFoundException e) {
            logger.error("Failed to find properties file: "+DEFAULT_PROPERTIES_FILE);
        }
        catch(IOException e) {
            logger.error("Could not read properties file: "+DEFAULT_PROPERTIES_FILE);
        }
        finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch(IOException e) { /* ignore */ }
        }
        
        return props;       
    }

}
