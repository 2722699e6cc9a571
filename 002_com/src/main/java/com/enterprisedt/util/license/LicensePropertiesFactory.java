package com.enterprisedt.util.license;

import java.util.Properties;

/**
 * Factory for returning correct license properties. 
 */
public class LicensePropertiesFactory
{
	/**
	 * Static factory for returning an appropriate LicensePropertiesBase
	 * based on the format of the license key.
	 */
	public static LicensePropertiesBase createLicenseProperties() 
	{
		// Null means no licence source was found at all.
		Properties p = LicensePropertiesBase.loadLicenseProperties();
		if (p == null) {
			throw new RuntimeException("Failed to read license file - " +
					"is license.jar in the CLASSPATH?");
		}
		else {
			// Values can be null if the classpath file lacks an entry; the key test below then
			// fails on a null key, and on an empty key as well.
			String owner = p.getProperty(LicensePropertiesBase.OWNER_PROPERTY);
			String key = p.getProperty(LicensePropertiesBase.KEY_PROPERTY);
			String product = p.getProperty(LicensePropertiesBase.PRODUCT_PROPERTY);
			
			// select the license reader from the key format: keys starting
			// with a digit and containing a '-' are read by LicenseProperties,
			// all others are read as PKI keys
			if (Character.isDigit(key.charAt(0)) && key.indexOf('-') > 0)
				return new LicenseProperties(owner, key, product);
			else  {
				// Only the message of the LicenseException is kept in the RuntimeException.
				try {
					return new PKILicenseReader(owner, key);
				} catch (LicenseException ex) {
					throw new RuntimeException("Failed to read license: "+ex.getMessage());
				}
			}
		}
	}
	
	/**
     * Main method for demo purposes
     */
    public static void main(String[] args) {
        try {
        	LicensePropertiesBase lp = createLicenseProperties(); 
            System.out.println("Product: " + lp.getProductStr());
            System.out.println("Trial: "+lp.isTrial());
            System.out.println("Expiry: "+lp.dateFormat.format(lp.getExpiryDate()));
        } 
        catch (Exception e) {
            e.printStackTrace();
        }        
    }
}
