/*
 * Wraps a native embedded object reached through a handle, reading its name, class, source, type,
 * size, encoding and verbs as numbered properties and resolving dates and the parent rich text
 * item through the session's FindOrCreate. Its content is read by extracting it once into a temp
 * file in a newly created directory under java.io.tmpdir. getInputStream and getReader open that
 * file, getInputSource wraps the reader for the XML entity resolver, and parseXML and transformXML
 * consume that input source. remove and markInvalid delete the temp file and its directory, so a
 * later read extracts again into a new directory.
 */
package lotus.domino.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Vector;

import lotus.domino.NotesEntityResolver;
import lotus.domino.NotesException;
import lotus.domino.Parser;
import lotus.domino.Processor;
import lotus.domino.XSLTResultTarget;
import lotus.domino.util.Platform;

import org.xml.sax.InputSource;

public class EmbeddedObject extends NotesBase implements lotus.domino.EmbeddedObject {
	
	/**
	 * Copied from the handle at construction and used only to build the temp file name; each
	 * object still gets its own directory, so equal names never share a path.
	 */
	private long objectId; // used to create tempFileName 
	/**
	 * Null until the first getTempFile call, and null again after cleanupTempFile; while it is
	 * set, its parent is the directory created for it.
	 */
	private File tempFile; // file to store extracted embedded file for getReader() and getInputStream()
	
	private native int Nactivate(boolean directViewMode);
	public native void NextractFile(String filePath);
	public native void NdoVerb(String verb);
	public native void Nremove();
	
	EmbeddedObject() throws NotesException {}
	
	EmbeddedObject(Session sess, long handle) throws NotesException {
		super(handle, 16, sess);
		objectId = handle;
		tempFile = null;
	}
	
	public void markInvalid()
	{		
		cleanupTempFile();
	}	
		
	public int activate(boolean directViewMode) throws NotesException {
		synchronized (this)
		{
			CheckObject();
			return Nactivate(directViewMode);
		}
	}
	
	public void extractFile(String filePath) throws NotesException {
		synchronized (this)
		{
			CheckObject();
			NextractFile(filePath);
		}
	}
	
	public void doVerb(String verb) throws NotesException {
		synchronized (this)
		{
			CheckObject();
			NdoVerb(verb);
		}
	}
	
	public void remove() throws NotesException {
		synchronized (this)
		{
			CheckObject();
			Nremove();
			// Runs after Nremove so that the extracted copy goes away together with the object;
			// cleanup swallows its own errors, so this step cannot make remove fail.
			markInvalid();
		}
	}
	
	public String getName() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return PropGetString(1440);
		}
	}
	
	/**
	 * Returns null instead of throwing when getName fails for any reason; getInputSource uses this
	 * value as the source name.
	 */
	public String toString() {
		String result;
		try {		
			result = getName();
		}
		catch (Exception e) {
			result = null;
		}
		return result;
	}	
			
	public String getClassName() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return PropGetString(1441);
		}
	}
	
	public String getSource() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return PropGetString(1442);
		}
	}
	
	public int getType() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return PropGetInt(1443);
		}
	}
	
	public int getFileSize() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return PropGetInt(1444);
		}
	}
	
	public int getFileEncoding() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return PropGetInt(6621);
		}
	}
	
	public lotus.domino.DateTime getFileCreated() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return (DateTime)session.FindOrCreate(PropGetDate(1468));
		}
	}
	
	public lotus.domino.DateTime getFileModified() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return (DateTime)session.FindOrCreate(PropGetDate(1469));
		}
	}
	
	public lotus.domino.RichTextItem getParent() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return (RichTextItem)session.FindOrCreate(PropGetAdt(1445));
		}
	}
	
	public Vector getVerbs() throws NotesException {		
		synchronized (this)
		{
 			CheckObject();
			String[] verbs = PropGetStringArray(1446);
			Vector vec;
			// A null array and an empty array both give an empty Vector; otherwise the capacity
			// equals the verb count, so three verbs give capacity 3, in array order.
			if (verbs != null && verbs.length > 0) {
				vec = new Vector(verbs.length, 1);
				for (int i = 0; i < verbs.length; i++) {
					vec.addElement(verbs[i]);
				}
			} else {
				vec = new Vector(1);
			}
			return vec;
		}
	}
	
	public int getObject() throws NotesException {
		synchronized (this)
		{
 			CheckObject();
			return PropGetInt(1447);
		}
	}
	
	/**
	 * Names a temp file after the object id, for example id 42 gives "eo42tm", in a new private
	 * directory in java.io.tmpdir; the first call fixes the name and later calls reuse it.
	 */
	private File getTempFile() {
		if (tempFile == null) {
			String baseName = "eo"+(new Long(objectId).toString())+"tm";
			try {
				tempFile = new java.io.File(Files.createTempDirectory("eo").toFile(), baseName);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return tempFile;
	}
	
	private void cleanupTempFile() {		
		try {
			// The file is deleted before its parent because File.delete cannot remove a non-empty
			// directory; any exception is swallowed, so markInvalid never throws.
			if (tempFile != null) {
				if (tempFile.exists()) {
					tempFile.delete();
				}
				tempFile.getParentFile().delete();
				// Resetting to null makes the next getTempFile create a fresh directory instead of
				// reusing the deleted one.
				tempFile = null;
			}		
		}
		catch (Exception e) {
		}
		return;
	}
	
	public Reader getReader() throws NotesException {
		Reader result = null;
		// With a configured code page, the bytes come from getInputStream and are decoded with
		// that code page, and an unsupported code page gives null; without one, FileReader uses
		// the platform default encoding.
		String fileCodePage = Platform.getEmbeddedFileCodePage();
		if (fileCodePage != null)
		{
			try {
				result = new InputStreamReader(getInputStream(), fileCodePage);
			}
			catch (UnsupportedEncodingException uee) {
				result = null;
			}
		}
		else
		{ // no code page: read the extracted temp file with the default encoding
			try {
				File tempFile = getTempFile();
				// Extraction runs only when no copy exists, so later reads use the first extracted
				// copy until cleanup removes it.
				if (!tempFile.exists()) {
					extractFile(tempFile.getAbsolutePath());
				}
				result = new FileReader(tempFile);
			}
			catch (FileNotFoundException fnfe) {
				result = null;
			}
		}
		return result;
	}
	
	public InputSource getInputSource() throws NotesException {		
		// The parent document comes from NGetParent through FindOrCreate, and the name is
		// toString(), which is null when getName fails.
		return NotesEntityResolver.newEntityInputSource(getReader(), (Document)session.FindOrCreate(NGetParent()), toString());
	}
	
	public InputStream getInputStream() throws NotesException {
		InputStream result;
		try {
			// extract into the temp file once, then read from it
			File tempFile = getTempFile();
			if (!tempFile.exists()) {
				extractFile(tempFile.getAbsolutePath());
			}
			result = new FileInputStream(tempFile);
		}
		catch (FileNotFoundException fnfe) {
			// If the file cannot be opened, the caller gets null instead of an exception.
			result = null;
		}
		return result;
	}
	
	public org.w3c.dom.Document parseXML(boolean validate) throws IOException, NotesException 
	{
		return new Parser(validate).parse(session, getInputSource());
	}

	public void transformXML(Object xslt, XSLTResultTarget result) throws NotesException 
	{
		new Processor().process(session, getInputSource(), xslt, result);
	}

}
