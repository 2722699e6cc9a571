/*
 * Gives every command the defaults of needing a connection and being recordable; subclasses turn
 * off the connection requirement from their constructors and override recordable to opt out of
 * recording.
 */
package com.enterprisedt.net.ftp.script;

public abstract class ScriptCommandImpl implements ScriptCommand 
{
    private boolean mustBeConnected = true;
     
    public boolean mustBeConnected() {
        return mustBeConnected;
    }

    public void setMustBeConnected(boolean value) {
        mustBeConnected = value;
    }
    
    public boolean recordable() {
        return true; 
    }
}
