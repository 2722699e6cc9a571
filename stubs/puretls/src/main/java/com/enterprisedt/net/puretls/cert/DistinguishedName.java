// Stand-in for the puretls TLS stack (JSSE does the work): the subject or issuer name of an X509Cert.
package com.enterprisedt.net.puretls.cert;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class DistinguishedName {

    private final X500Principal principal;

    DistinguishedName(X500Principal principal) {
        this.principal = principal;
    }

    /** @return the CN attribute, or null if the name has none */
    public String getCommonName() {
        return getAttribute("CN");
    }

    /** @return the O attribute, or null if the name has none */
    public String getOrganisationName() {
        return getAttribute("O");
    }

    private String getAttribute(String type) {
        try {
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(type))
                    return rdn.getValue().toString();
            }
        } catch (InvalidNameException e) {
            // an X500Principal always gives a valid RFC 2253 name
        }
        return null;
    }

    public String toString() {
        return principal.getName();
    }
}
