/*
 * Keeps one shared, sorted registry of packages, each holding a sorted set of its class
 * definitions. getPackageDescription returns the registered entry for a name, or creates and
 * registers a new one, so repeated calls with the same name share one instance.
 */
package com.ibm.de.pheuch.nrxdoc;

import com.ibm.de.pheuch.utils.SortedVector;

import netrexx.lang.Rexx;

public class PackageDescription implements com.ibm.de.pheuch.utils.Comparable {

    /**
     * Static, so every lookup in the program shares this one registry.
     */
    protected static SortedVector packages = new SortedVector();

    protected String packageName;

    protected SortedVector classes = new SortedVector();

    private static final String SOURCE_FILE = "PackageDescription.nrx";

    public PackageDescription(String name) {
        packageName = name;
        return;
    }

    public static PackageDescription getPackageDescription(String name) {
        java.lang.Object x = null;

        PackageDescription item = null;

        {
            for (java.util.Enumeration e = packages.elements(); e.hasMoreElements();) {
                item = (PackageDescription) (e.nextElement());

                // Linear search with Rexx non-strict equality, which ignores leading and trailing
                // blanks; equal below uses exact String equality instead.
                if ((Rexx.toRexx(item.getName())).OpEq(null, Rexx.toRexx(name))) {
                    return item;
                }
            }
        }

        item = new PackageDescription(name);
        packages.insert(item);

        return item;
    }

    public static java.util.Enumeration allPackages() {
        return packages.elements();
    }

    public void addClassDefinition(ClassDefinition classdef) {
        classes.insert(classdef);
    }

    public String getName() {
        return packageName;
    }

    public java.util.Enumeration getClasses() {
        return classes.elements();
    }

    public boolean lessEqual(com.ibm.de.pheuch.utils.Comparable right) {
        // Orders packages by Rexx comparison of their names.
        return Rexx.toRexx(packageName).OpLtEq(null, Rexx.toRexx(((PackageDescription) right).packageName));
    }

    public boolean equal(com.ibm.de.pheuch.utils.Comparable right) {
        return (packageName.equals(((PackageDescription) right).packageName));
    }
}
