/*
 * Works on one JAR or ZIP archive: unpack extracts it under a destination directory, list returns
 * the names of its file entries, and isPureJar checks each entry's compression method. unpack
 * makes two passes over the entries, creating every directory entry first and then writing each
 * file through unzip. It announces each file to registered listeners before writing it and sends
 * one completion event at the end, whether or not the unpack succeeded. Listeners are held in a
 * single JarListener field that JarEventCaster chains together.
 */
package com.ibm.de.pheuch.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import netrexx.lang.Rexx;

public class JarSupport
{
  private final static Rexx ONE = new Rexx(1);

  protected File jarFile;
  
  /**
   * Null when no listener is registered; otherwise a single listener or a JarEventCaster chain of
   * them.
   */
  protected JarListener listeners;
  private final static String sourceFileName = "JarSupport.nrx";
  

  public JarSupport(File f) { jarFile = f; }
  

  public void unpack(File dest) throws JarFileException
  {
    ZipFile zip = null;
    ZipEntry entry = null;
    // Becomes true only after both passes finish, so the completion event reports false whenever
    // an exception escapes.
    boolean ok = new Rexx((byte) 0).toboolean();
    
    try
      {
        dest.mkdirs();
        zip = new ZipFile(jarFile);
        
        /* first create all directories */
        for( Enumeration e=zip.entries();e.hasMoreElements(); )
          {
            entry = (ZipEntry)e.nextElement();
            // Directory entries are created in a pass of their own, so a file entry that comes
            // before its directory entry in the archive still finds its parent.
            if (entry.isDirectory())
              {
                // Zip names use '/'; translate replaces each '/' with the platform separator.
                new File(dest, 
                    Rexx.toString(Rexx.toRexx(entry.getName()).translate(Rexx.toRexx(File.separator), new Rexx('/')))).mkdirs();
              }
          }

        /* unzip all files in the given directory */
        for( Enumeration e=zip.entries();e.hasMoreElements(); )
          {
            entry = (ZipEntry)e.nextElement();
            if (new Rexx(entry.isDirectory()).OpNot(null))
              {
                // Listeners hear about an entry before its bytes are written, so a failure inside
                // unzip still follows an UNZIP event.
                fireJarEvent(entry);
                unzip(dest, zip, entry);
              }
          }
        ok = true;
      }
    catch( ZipException e)
      { throw new JarFileException(JarFileException.INVALID_FILE); }
    catch( IOException e)
      { throw new JarFileException(JarFileException.INVALID_FILE); }
	finally
	  {
	  	try 
		  {
		  	// Runs on success and failure alike; exceptions here, such as close on a null zip when
		  	// opening failed, are swallowed so they cannot replace the JarFileException.
		  	fireJarEvent(ok);
            zip.close();
		  }
	  	catch(Exception e) { } // ignore possible null pointer exception
	  }
  }
  
  /**
   * Unzip a file
   *
   */
  protected void unzip(File dest, ZipFile zip, ZipEntry entry) throws JarFileException
  {
    FileOutputStream out = null; // target OutputStream
    InputStream in = null;       // source InputStream
    /* unzip file */
    byte[] data;
    
    try
      {
        // The target path is built the same way as in the directory pass.
        File target = new File(dest, 
                Rexx.toString(Rexx.toRexx(entry.getName()).translate(
                    Rexx.toRexx(File.separator), new Rexx('/'))));
        /* refuse entries that would end up outside dest */
        if (!target.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator))
          throw new JarFileException(JarFileException.UNPACK_ERROR);
      	// An IOException from getCanonicalPath or from opening the file maps to UNPACK_ERROR; a
      	// file already at target is overwritten.
      	out = 
          new java.io.FileOutputStream(target);

      }
    catch( IOException e )
      {
        throw new JarFileException(JarFileException.UNPACK_ERROR);
      }

    // Read or write failures in this block are reported as UNKNOWN_METHOD, kept apart from
    // UNPACK_ERROR for a target that could not be created.
    try
      {
        in = zip.getInputStream(entry);
        // Copies in 1024-byte chunks until read returns -1.
        data = new byte[1024];
        int t;
        t = in.read(data);
        while( new Rexx(t).OpNotEq(null, ONE.OpMinus(null)) )
          {
            out.write(data, 0, t);
            t = in.read(data);
          }
        out.close();
        in.close();
      }
    catch( IOException e )
      { throw new JarFileException(JarFileException.UNKNOWN_METHOD); }
	
  }
  
  /**
   * Check if a JAR archive file only contains stored or deflated files
   *
   * @return boolean
   */
  public boolean isPureJar() throws JarFileException
  {
    ZipFile zip = null;
    ZipEntry entry;
    
    try
      {
        // Open the ZIP file
        zip = new ZipFile(jarFile);
        
        // Enumerate each entry
        for( java.util.Enumeration entries = zip.entries();entries.hasMoreElements(); )
          {
            // Get the entry name
            entry = (ZipEntry)entries.nextElement();
            // If it's a zipped (not stored or deflated) entry, flag it
            if (new Rexx(new Rexx(entry.getMethod()).OpNotEq(null, new Rexx(ZipEntry.DEFLATED))).OpAnd(null, new Rexx(new Rexx(entry.getMethod()).OpNotEq(null, new Rexx(ZipEntry.STORED)))))
              {
                return false;
              }
          }
        // Reached only when every entry is stored or deflated, and also for an archive with no
        // entries.
        return true;
      }
    catch( ZipException e ) { throw new JarFileException(JarFileException.INVALID_FILE); }
    catch( IOException e )  { throw new JarFileException(JarFileException.INVALID_FILE); }
    finally
      {
        // Errors while closing are ignored, as is the null zip left behind when opening failed.
        try {zip.close();} catch(Exception e) {}
      }
  }
  
  /**
   * List all files inluded in a JAR archive
   *
   * @return String[]
   */
  public String[] list() throws JarFileException
  {
    ZipFile zip = null;
    
    ZipEntry entry;
    
    String[] list;
    
    // Starts with 25 slots and grows by 25.
    Vector v = new Vector(25, 25);
    
    try
      {
        zip = new ZipFile(jarFile);
        zip.entries();

        // Enumerate each entry
        for( java.util.Enumeration entries = zip.entries();entries.hasMoreElements(); )
          {
            // Get the entry
            entry = (ZipEntry)entries.nextElement();
            
            // Only file entries are listed, in archive order, with '/' replaced by the platform
            // separator.
            if( new Rexx(entry.isDirectory()).OpNot(null) )
              v.addElement(
                Rexx.toString(Rexx.toRexx(entry.getName()).translate(Rexx.toRexx(File.separator), new Rexx('/')))
                );
          }
        
        // Copy vector into string array
        list = new String[v.size()];
        // The array is sized to v, so an archive holding only directories yields a zero-length
        // array.
        v.copyInto(list);
        return list;
      }
    catch( ZipException e ) { throw new JarFileException(JarFileException.INVALID_FILE); }
    catch( IOException e )  { throw new JarFileException(JarFileException.INVALID_FILE); }
	finally
	  {
	  	try {zip.close();} catch(Exception e) {}
	  }
  }
  
  /**
   * Add a listener
   */
  public void addJarListener(JarListener l)
  {
    // JarEventCaster.add returns l itself when no listener is registered yet; otherwise it returns
    // a chain holding both.
    listeners = JarEventCaster.add(listeners, l);
  }
	
  /**
   * Remove a listener
   */
  public void removeJarListener(JarListener l)
  {
    // Removing a listener that is not in the chain leaves the chain unchanged; removing the last
    // one sets listeners back to null.
    listeners = JarEventCaster.remove(listeners, l);
  }


  protected void fireJarEvent(ZipEntry zipentry)
  {
    JarEvent evt = null;
    // No event object is built when no listener is registered.
    if (listeners != null)
      {
        evt = new JarEvent(this, zipentry);
        listeners.unpackJarFile(evt);
      }
  }


  protected void fireJarEvent(boolean aBoolean)
  {
    JarEvent evt = null;
    if (listeners != null)
      {
        evt = new JarEvent(this, aBoolean);
        listeners.jarFileDone(evt);
      }
  }

}
