/*
 * Lets a definition receive the property definitions that belong to it.
 */
package com.ibm.de.pheuch.nrxdoc;

public interface HasProperties {

    void addProperty(PropertyDefinition pd);

    public static final String SOURCE_FILE = "HasProperties.nrx";

}
