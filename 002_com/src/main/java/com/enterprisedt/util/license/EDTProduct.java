package com.enterprisedt.util.license;

/**
 * Enumerates EDTFTPJ products
 */
public class EDTProduct {
    
    /**
     * Product IDs
     */
    private static final int EDTFTPJ_PRO_ID = 1;
    /**
     * These IDs drive both getProduct(int) and equals(), so each product needs a distinct value.
     */
    private static final int INTEGRAL_FTP_ID = 2;
    private static final int UNI_FTP_ID = 3;
    
    /**
     * Product identifier
     */
    private int productID;
    
    /** 
     * Corresponding product name
     */
    private String name;
    
    /**
     * Static instances of each product
     */
    public static final EDTProduct EDTFTPJ_PRO = new EDTProduct(EDTFTPJ_PRO_ID, "edtFTPj/PRO");
    public static final EDTProduct INTEGRAL_FTP = new EDTProduct(INTEGRAL_FTP_ID, "integralFTP");
    public static final EDTProduct UNI_FTP = new EDTProduct(UNI_FTP_ID, "uniFTP");
    
    
    /**
     * The constructor is private, so the three static instances are the only products.
     */
    private EDTProduct(int id, String name) {
        this.productID = id;
        this.name = name;
    }
    
    /**
     * Factory method getting product instance from ID
     * 
     * @param id product ID
     * @return product instance
     */
    public static EDTProduct getProduct(int id) {
        
        // Any ID other than the three known ones gives null.
        if (id == EDTFTPJ_PRO_ID)
            return EDTFTPJ_PRO;
        else if(id == INTEGRAL_FTP_ID)
            return INTEGRAL_FTP;

        else if(id == UNI_FTP_ID)
            return UNI_FTP;
        
        else
            return null;
    }
    
    /**
     * Factory method getting product instance from name
     * 
     * @param name product name
     * @return product instance
     */
    public static EDTProduct getProduct(String name) {
        
        // Matching is a case-insensitive substring test in this order. A name containing both
        // "integral" and "edtftpj" maps to integralFTP. "edtftpjpro" maps to edtFTPj/PRO.
        // Unmatched names give null.
        String s = name.toUpperCase();
        
        if (s.indexOf("INTEGRAL") >= 0)
            return INTEGRAL_FTP;
        
        else if(s.indexOf("EDTFTPJ") >= 0)
            return EDTFTPJ_PRO;
            
        else if(s.indexOf("UNIFTP") >= 0)
            return UNI_FTP;
        
        else
            return null;    
    }

    /**
     * @return the ID
     */
    public int getProductID() {
        return productID;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return name;
    }

    /**
     * Equality function based on ID
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        
        // A subclass instance with the same ID is not equal, because the classes must match
        // exactly.
        if ((null == obj) || (obj.getClass() != this.getClass()))
            return false;
        
        // object must be EDTProduct at this point
        EDTProduct other = (EDTProduct)obj;
        return this.productID == other.productID;
    }    
    
}
