/*
 * Checked exception thrown by JarSupport. reason holds one code: INVALID_FILE for an archive that
 * cannot be read, UNPACK_ERROR when a target file cannot be created, UNKNOWN_METHOD when copying
 * an entry fails.
 */
package com.ibm.de.pheuch.utils;

import netrexx.lang.Rexx;

public class JarFileException extends Exception
{
  public final static int INVALID_FILE = new Rexx((byte) 0).toint();
  public final static int UNKNOWN_METHOD = new Rexx((byte) 1).toint();
  public final static int UNPACK_ERROR = new Rexx((byte) 2).toint();
  protected int reason;
  private final static String sourceFileName = "JarFileException.nrx";
  

  public JarFileException(String s, int reason)
  {
    super(s);
    this.reason = reason;
  }


  public JarFileException(int reason) { this.reason = reason; }

}
