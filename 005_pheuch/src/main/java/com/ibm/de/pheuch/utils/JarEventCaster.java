package com.ibm.de.pheuch.utils;

import java.awt.AWTEventMulticaster;

/**
 * Chains JarListeners through the AWT multicaster tree so one listener field can fan out to many.
 */
class JarEventCaster extends AWTEventMulticaster implements JarListener
{
  private final static String sourceFileName = "JarEventCaster.nrx";
  

  /**
   * Creates an event multicaster instance which chains listener-a
   * with listener-b.
   */
  public JarEventCaster(JarListener a, JarListener b)
  {
    super(a, b);
  }		
  
  public static JarListener add(JarListener a, JarListener b)
  {
    // addInternal returns the other argument when one is null, so a null listeners field yields
    // just the added listener; two listeners are chained in a JarEventCaster.
    if (a != null && b != null)
      return new JarEventCaster(a, b);
    return (JarListener) AWTEventMulticaster.addInternal(a, b);
  }

  public static JarListener remove(JarListener l, JarListener oldl)
  {
    return (JarListener) AWTEventMulticaster.removeInternal(l, oldl);
  }

  /**
   * Removes oldl from this chain; what is left is chained again in JarEventCasters.
   */
  protected java.util.EventListener remove(java.util.EventListener oldl)
  {
    if (oldl == a) return b;
    if (oldl == b) return a;
    return add(remove((JarListener) a, (JarListener) oldl), remove((JarListener) b, (JarListener) oldl));
  }

  /**
   * Forwards to both halves of the chain, a before b, so listeners are called in the order they
   * were added.
   */
  public void unpackJarFile(JarEvent event) // abstract routine from interface JarListener
  {
    ((JarListener) a).unpackJarFile(event);
    ((JarListener) b).unpackJarFile(event);
  }

  public void jarFileDone(JarEvent event) // abstract routine from interface JarListener
  {
    ((JarListener) a).jarFileDone(event);
    ((JarListener) b).jarFileDone(event);
  }
}
