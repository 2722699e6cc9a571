/*
 * Command-line driver that turns NetRexx source files into HTML documentation. main reads leading
 * option flags, takes the next argument as the output directory, and hands every later argument to
 * Parser, either directly for a plain file or through findFiles for a directory. All Parser
 * instances share one SortedVector. Only after every input is parsed does main walk that vector,
 * writing one ClassHtml per ClassDefinition and then, unless turned off, the package files,
 * because each of those writers is given the whole vector. copyImageFiles runs last and copies the
 * bundled GIF images from the classpath into an images subdirectory of the output directory.
 */
package com.ibm.de.pheuch.nrxdoc;

import com.ibm.de.pheuch.utils.SortedVector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import netrexx.lang.Rexx;
import netrexx.lang.RexxIO;

public class nrxdoc
{
  private final static Rexx TWO = new Rexx(2);
  private final static Rexx ONE = new Rexx(1);
  private final static Rexx ZERO = new Rexx(0);
  private final static String sourceFileName = "nrxdoc.nrx";

  /**
   * Main method.
   *
   * @parameter String [] args: <docDir> [<NetRexx file>]
   */
  public static void main(String [] args) throws FileNotFoundException, IOException
  {
    RexxIO.Say("NetRexx documentation generator, version 0.91  written by Alex Sample");
    RexxIO.Say("Copyright (c) Example Ltd., 1997.  All rights reserved.");

    // recurs starts false and numopts starts at 0; numopts counts how many leading arguments were
    // taken as options, so args[numopts] is the output directory.
    boolean recurs = new Rexx((byte) 0).toboolean();
    int numopts = new Rexx((byte) 0).toint();
    // At least two arguments, the output directory plus one input, are required; showUsage ends
    // the process, so main never continues with a shorter list.
    if (new Rexx(args.length).OpLt(null, TWO))
      {
            showUsage();
      }
    // Both index outputs are on by default. -noindex clears only addall, while -nopackage clears
    // both, so no package files are written at all.
    boolean addall = new Rexx((byte) 1).toboolean();
    boolean addpack = new Rexx((byte) 1).toboolean();

    boolean end = new Rexx((byte) 0).toboolean();
        Rexx i_2 = new Rexx((byte) 0); /* scratch Rexx used for FOR index */
    // Do-until loop: the first pass skips the increment so index 0 is checked, and the loop stops
    // at the first argument that is not a recognised option. Example: for args -r -noindex docs
    // src, numopts ends at 2 and outdir is docs.
    for (boolean first = true; first || !end; )
      {
        if (first)
          first = false;
        else
          i_2 = i_2.OpAdd(null, ONE);
        if (Rexx.toRexx(args[i_2.toint()]).OpEq(null, Rexx.toRexx("-r")))
          {
            recurs = true;
            numopts = new Rexx(numopts).OpAdd(null, ONE).toint();
          }
        else if (Rexx.toRexx(args[i_2.toint()]).OpEq(null, Rexx.toRexx("-noindex")))
          {
            addall = false;
            numopts = new Rexx(numopts).OpAdd(null, ONE).toint();
          }
        else if (Rexx.toRexx(args[i_2.toint()]).OpEq(null, Rexx.toRexx("-nopackage")))
          {
            addall = false;
            addpack = false;
            numopts = new Rexx(numopts).OpAdd(null, ONE).toint();
          }

        else
          {
            end = true;
          }
      }
    // Options must come before the output directory; a flag placed after it is treated as an input
    // path by the loop below.
    String outdir = args[numopts]; /* doc lib directory*/
    (new File(outdir)).mkdirs();

    
    SortedVector sortvector = new SortedVector();
    try
      {
        RexxIO.Say("Analysis of the source files");
        /* traverse all other dirs or files and do the needful */
        Rexx to = new Rexx(args.length).OpSub(null, ONE);
        // Runs from numopts+1 up to the last argument inclusive; adding ZERO leaves the start
        // value unchanged.
        for (Rexx i_3 = new Rexx(numopts).OpAdd(null, ONE).OpAdd(null, ZERO); !(i_3.OpGt(null, to)); i_3 = i_3.OpAdd(null, ONE))
          {
            File nretestFile = new File(args[i_3.toint()]);
            // A plain file is parsed whatever its extension; only directory scanning filters on
            // .nrx.
            if (nretestFile.isFile())
              {
                new Parser(new File(args[i_3.toint()]), sortvector);
              }
            else
              {
                Vector vector = new Vector();
                // Anything that is not a file goes to findFiles, which only warns and adds nothing
                // when the path is not a directory either.
                findFiles(nretestFile, vector, recurs);
                for( Enumeration e=vector.elements();e.hasMoreElements(); )
                  {
                    File nretestFile_2 = (File)e.nextElement();
                    new Parser(nretestFile_2, sortvector);
                  }
              }
          }

        RexxIO.Say("Writing class description files");
        // Writing starts only after every input is parsed, because each ClassHtml receives the
        // full sortvector and not just its own class.
        for( Enumeration e=sortvector.elements();e.hasMoreElements(); )
          {
                RexxIO.Say(".\0");
            ClassDefinition class_definition = (ClassDefinition)e.nextElement();
            ClassHtml doc = new ClassHtml(class_definition, sortvector);
            doc.write(new File(outdir));
          }

        // writeAllPackages runs only when neither -noindex nor -nopackage was given, since both
        // flags must still be true.
        if (addpack)
          {
            RexxIO.Say("\nWriting Package files");
            PackageHtml Packages_doc = new PackageHtml(sortvector);
            Packages_doc.write(new File(outdir));

            if (addall)
              {
                Packages_doc.writeAllPackages(new File(outdir));
              }
          }

        RexxIO.Say("Create images directory");
        // Runs after all HTML is written. A missing image ends the run through the NrxDocException
        // handler below, and the HTML files stay in place.
        copyImageFiles(new File(outdir));

      }
    catch( NrxDocException e)
      {
        // Any NrxDocException from parsing, writing or copying images ends the run with this
        // one-line message, and the remaining classes and files are not processed.
        RexxIO.Say(Rexx.toRexx(
            "Error:").OpCcblank(null, Rexx.toRexx(e.getMessage())));
      }
  }

  /**
   * Creates a list of Files from all files in the given directory.
   *
   * @param File nretestFile - the directory for which the files should be searched
   * @param Vector vector - all found files are added to this Vector
   * @param boolean recurs - should all subdirectories be searched too?
   */
  public static void findFiles(File nretestFile, Vector vector, boolean recurs)
  {
    File nretestFile_2=null;
    String[] names=null;

    // Reached from main for a path that is neither a file nor a directory; recursive calls only
    // pass directories.
    if (new Rexx(nretestFile.isDirectory()).OpNot(null))
      {
        RexxIO.Say(Rexx.toRexx("Warning:").OpCcblank(null, Rexx.toRexx(nretestFile.getPath())).OpCcblank(null, Rexx.toRexx("is not a file or Directory")));
      }
    else
      {
        /*
         * read all files/directories in this directory (excluding . and ..)
         */
        names = nretestFile.list();

        /* traverse all files/directories and do the needful */
        int i_2 = new Rexx(names.length).OpAdd(null, ZERO).toint();
        // i_2 counts down the number of entries while j indexes names from 0 upward; both advance
        // together, so each name is visited once in the order list() returned them.
        for (Rexx j = new Rexx((byte) 0); i_2 > 0; i_2--, j = j.OpAdd(null, ONE))
          {
            nretestFile_2 = new File(nretestFile, names[j.toint()]);
            // Subdirectories are descended into only with -r. Without it, a directory falls to the
            // else branch and is kept only if its path ends in .nrx.
            if (new Rexx(nretestFile_2.isDirectory()).OpAnd(null, new Rexx(recurs)))
              {
                /* directory and recurs then directory*/
                findFiles(nretestFile_2, vector, recurs);
              }
            else
              {
                if (new Rexx(nretestFile_2.getPath()).right(new Rexx((byte) 4)).OpEq(null, Rexx.toRexx(".nrx")))
                  {
                    vector.addElement(nretestFile_2);
                  }
              }
            
          }
      }
  }


  /**
   * Print usage message.
   */
  public static void showUsage()
  {
    RexxIO.Say("  Usage: java com.ibm.de.pheuch.nrxdoc.nrxdoc [options] docDir [NetRexx file | directory]..");
    RexxIO.Say("         docDir      - directory where the documentation files will be stored");
    RexxIO.Say("");
    RexxIO.Say("  options:");
    RexxIO.Say("         -r          - search in subdirectories for NetRexx files");
    RexxIO.Say("         -noindex    - do not create a new \"All Packages\" file");
    RexxIO.Say("         -nopackage  - do not create a new \"Package Index\" file");
    RexxIO.Say("");
    RexxIO.Say("  nrxdoc creates a HTML description of a NetRexx file or of all NetRexx");
    RexxIO.Say("  files in the specified directory and it's subdirectories.");
    // Exits the JVM with status 0, even when it was reached because too few arguments were given.
    System.exit(0);
  }
  
  /**
   * Copy all image files (gif) to the class library
   *
   * @param outdir File - directory of the class library.
   */
  public static void copyImageFiles(File outdir) throws NrxDocException
  {
    URL imageURL = null;
    Rexx i_3 = null; /* index */

    FileOutputStream fr = null;
    InputStream ins = null;
    // Each name must exist as a classpath resource under images/, resolved relative to this
    // class's package.
    String [] Images = 
      new String[]
      {
        Rexx.toString(Rexx.toRexx("class-index.gif")), 
        "constructor-index.gif", "exception-index.gif", "green-ball-small.gif", "interface-index.gif", "method-index.gif", "methods.gif", "package-index.gif", "red-ball-small.gif", "variable-index.gif", "yellow-ball-small.gif", "variables.gif", "constructors.gif", "nrxdoc.gif"
      };
    // One 4096-byte buffer is reused for every image copy.
    byte b[] = new byte[4096];

        try 
          {
            File file = new File(outdir, 
                Rexx.toString(Rexx.toRexx("images")));
            // outdir/images is created before any copy; a file already there with the same name is
            // overwritten by FileOutputStream.
            file.mkdirs();
            
            Class cc = null;
            
            try
              {
                // The class is looked up only so that getResource can resolve names relative to
                // its package.
                cc = Class.forName("com.ibm.de.pheuch.nrxdoc.nrxdoc");
                int count = new Rexx(Images.length).OpAdd(null, ZERO).toint();
                for (i_3 = new Rexx((byte) 0); count > 0; count--, i_3 = i_3.OpAdd(null, ONE))
                  {
                    // Relative resource name, so it resolves to
                    // com/ibm/de/pheuch/nrxdoc/images/<name> on the classpath.
                    imageURL = 
                      cc.getResource(
                          Rexx.toString( Rexx.toRexx("images/" ).OpCc(null, Rexx.toRexx(Images[i_3.toint()])) ));
                    // The first missing image aborts the copy with NrxDocException; images copied
                    // before it remain.
                    if( imageURL == null )
                      throw new NrxDocException(Rexx.toString(Rexx.toRexx("Image file").OpCcblank(null, Rexx.toRexx(Images[i_3.toint()])).OpCcblank(null, Rexx.toRexx("not found"))));
                    ins = imageURL.openStream();
                    fr = new FileOutputStream(new File(file, 
                        Images[i_3.toint()]));
                    
                    int len=ins.read(b);
                    // Copies until read returns -1 (end of stream); ONE.OpMinus yields -1.
                    while( new Rexx(len).OpNotEq(null, ONE.OpMinus(null)) )
                      {
                        fr.write(b, 0, len);
                        len=ins.read(b);
                      }
                    ins.close();
                    fr.close();
                  }
              }
            catch (IOException ioexception)
              {
                // Best-effort close of both streams. Any failure there, including a stream that is
                // still null, is ignored so the caller sees the NrxDocException below.
                try
                  { ins.close(); fr.close(); } catch (Exception ex) { }
                // i_3 still holds the index of the image being copied, so the message names that
                // file and its absolute target path.
                throw 
                  new NrxDocException(Rexx.toString(Rexx.toRexx(
                      "Can not copy image").OpCcblank(null, Rexx.toRexx(Images[i_3.toint()])).OpCcblank(null, Rexx.toRexx(
                          "to")).OpCcblank(null, Rexx.toRexx(
                              new File(file, 
                                  Images[i_3.toint()]).getAbsolutePath()))));
              }
          }
        catch( ClassNotFoundException cnfex ) { }
        
  }

  /**
   * Private constructor: every method here is static.
   */
  private nrxdoc() {}

}
