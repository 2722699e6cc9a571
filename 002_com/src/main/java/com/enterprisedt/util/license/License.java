package com.enterprisedt.util.license;

/**
 * Class to manage License information.
 */
public class License {
    
    /**
     * Nothing here changes the product, so getProduct() always returns "edtftpjpro".
     */
    private static String DEFAULT_PRODUCT = "edtftpjpro";
    private static String owner = null;
    private static String key = null;
    private static String product = DEFAULT_PRODUCT;
    
    /**
     * Get the product name i.e. "edtftpjpro"
     * 
     * @return the product name
     */
    public static String getProduct() {
        return product;
    }
        
    /**
     * Get the license owner
     * 
     * @return the owner as set using setLicenseDetails()
     */
    public static String getOwner() {
        return owner;
    }
    
    /**
     * Get the license key
     * 
     * @return the key as set using setLicenseDetails()
     */
    public static String getKey() {
        return key;
    }

    /**
     * Set the license details.
     * 
     * @param owner the name of the owner of the license
     * @param key the license key
     */
    public static void setLicenseDetails(String owner, String key) {
        // These are static fields shared across the JVM. Each call overwrites both values without
        // checking them.
        License.owner = owner;
        License.key = key;
    }
}
