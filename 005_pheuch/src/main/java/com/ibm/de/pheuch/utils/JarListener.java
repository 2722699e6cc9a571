/*
 * Callbacks from JarSupport.unpack: unpackJarFile once per file entry, then jarFileDone once at
 * the end.
 */
package com.ibm.de.pheuch.utils;

import java.util.EventListener;

public interface JarListener extends EventListener
{
  public final static String sourceFileName = "JarListener.nrx";

  public void unpackJarFile(JarEvent evt);

  public void jarFileDone(JarEvent resultado);
}
