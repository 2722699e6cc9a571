// Stand-in: this key scheme is not in the code, so no key of this form is accepted.
package com.enterprisedt.util.license;

import java.util.Date;

/**
 * Reader of licence keys of the form that starts with a digit and holds a '-'. Their scheme is
 * not known here, so every such key is refused.
 */
public class LicenseReader {

    public boolean[] calcRegFlags(String ownerAndProduct, String key) {
        throw new RuntimeException("Invalid license key");
    }

    public Date calcRegExpiryDate(String ownerAndProduct, String key) {
        throw new RuntimeException("Invalid license key");
    }
}
