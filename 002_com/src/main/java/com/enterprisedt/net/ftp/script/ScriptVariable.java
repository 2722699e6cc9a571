package com.enterprisedt.net.ftp.script;

/**
 * A variable set in a script.
 */
public class ScriptVariable 
{
    /**
     * Set only by the constructor; there is no setter, and null is kept as given.
     */
    private String value;
    
    public ScriptVariable(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
}
