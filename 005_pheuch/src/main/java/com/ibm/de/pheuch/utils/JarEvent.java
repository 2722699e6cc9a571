/*
 * Event that JarSupport hands to JarListener callbacks. The ZipEntry constructor makes an UNZIP
 * event for one file about to be extracted. The boolean constructor makes the DONE event, whose ok
 * flag tells whether the whole unpack succeeded.
 */
package com.ibm.de.pheuch.utils;

import java.util.EventObject;
import java.util.zip.ZipEntry;

import netrexx.lang.Rexx;

public class JarEvent extends EventObject
{
  public final static int UNZIP = new Rexx((byte) 1).toint();
  public final static int DONE = new Rexx((byte) 3).toint();



  protected int id;
  
  protected boolean ok;     
  

  protected ZipEntry currentFile;
  private final static String sourceFileName = "JarEvent.nrx";
  

  public JarEvent(Object source, boolean ok)
  {
    super(source);
    id = DONE;
    this.ok = ok;
  }


  public JarEvent(Object source, ZipEntry zipentry)
  {
    super(source);
    id = UNZIP;
    currentFile = zipentry;
  }
  

  public boolean isOk() { return ok; }


  public ZipEntry getZipEntry() { return currentFile; }
}
