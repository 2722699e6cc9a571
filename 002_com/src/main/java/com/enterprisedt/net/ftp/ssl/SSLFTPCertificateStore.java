/*
 * Keeps an ordered list of SSLFTPCertificate objects in a Vector and exposes it through the List
 * interface, so callers can treat the store as a collection. Certificates come in from PEM text
 * holding CERTIFICATE blocks or from a Java KeyStore file. For a file, probing for such a block
 * picks the format. They go out as PEM text or as KeyStore entries. The add and set methods check
 * the element type before changing the Vector, and changes usually end with notifyListener, which
 * passes the store to the one registered ChangeListener2. Read-only List methods delegate straight
 * to the Vector.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.SSLDebug;
import com.enterprisedt.net.puretls.cert.WrappedObject;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * <p>A list of SSLFTPCertificate objects</p>
 */
public class SSLFTPCertificateStore implements List {
	private static Logger logger = Logger.getLogger("SSLFTPCertificateStore");
	
	/**
	 * Backing storage for the list. Through add, addAll, set and importPEMFile it only receives
	 * SSLFTPCertificate instances, which is what the casts in the export and lookup methods rely
	 * on.
	 */
	private Vector certificates = new Vector();

	// notified whenever the list changes
	private ChangeListener2 listener;		

	/**
	 * Picks the format by probing the file first, so the file is opened and read twice.
	 * Certificate and KeyStore errors are logged and rethrown as IOException carrying the original
	 * message, so callers handle a single checked exception type.
	 */
	public void importCertificates(String pathName) 
      throws FileNotFoundException, IOException {
		try {			 
			if(isPemFile(pathName)) {
				importPEMFile(pathName);
			} else {
				importKeyStore(pathName);				
			}
		} catch(SSLFTPCertificateException ex) {
			String msg = "Failed to read certificates from file '" + pathName + "': " + ex.getMessage();
			logger.error(msg, ex);
			throw new IOException(msg);
		} catch(KeyStoreException ex) {
			String msg = "Failed to read certificates from file '" + pathName + "': " + ex.getMessage();
			logger.error(msg, ex);
			throw new IOException(msg);
		}
	}
					
	/**
	 * Returns true only if a CERTIFICATE block is found. A read error while scanning counts as not
	 * PEM, so the file then goes to the KeyStore loader, but a missing file still raises
	 * FileNotFoundException.
	 */
	private boolean isPemFile(String pathName) throws FileNotFoundException {		
		boolean ret = false;

		BufferedReader r = new BufferedReader(new FileReader(pathName));
		try {
			if(WrappedObject.findObject(r, "CERTIFICATE", null)) {
				ret = true;				
			} 
		} catch (IOException ex) {
			// do nothing
		}  finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException ex) {
					// do nothing
				}
			}		
		}
		
		return ret;
	}

	public void importPEMFile(String pathName) throws FileNotFoundException, IOException, SSLFTPCertificateException {
		logger.debug("importPEMFile(" + pathName + ")");

		FileInputStream fr = new FileInputStream(pathName);
		importPEMFile(fr);
		fr.close();
	}

	/**
	 * Reads CERTIFICATE blocks one after another until loadObject returns null. Each block is
	 * decoded as an X509Cert and appended directly to the Vector, bypassing add, so the listener
	 * fires once after the last block rather than once per certificate. If a block fails to
	 * decode, the exception propagates, earlier certificates stay in the store and no notification
	 * is sent.
	 */
	public void importPEMFile(InputStream fr) throws IOException, SSLFTPCertificateException {
		BufferedReader r = new BufferedReader(new InputStreamReader(fr));
		byte[] root;

		while (true) {
			root = WrappedObject.loadObject(r, "CERTIFICATE", null);
			            
			if (root == null) {
				notifyListener();
				break;
			}
			
			SSLDebug.debug(16, "Loading root", root);

			X509Cert cert = new X509Cert(root);
			SSLFTPCertificate certificate = new SSLFTPCertificate(cert);
			certificates.add(certificate);
		}
	}		
	
	public void exportPEMFile(String pathName) throws IOException {
		FileOutputStream fw = new FileOutputStream(pathName);
		exportPEMFile(fw);
		fw.close();
	}

	/**
	 * Writes, for each certificate in list order, a readable description line, then the header,
	 * then the encoded DER block and a blank line. Closing the BufferedWriter also closes the
	 * caller's stream.
	 */
	public void exportPEMFile(OutputStream fw) throws IOException {
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fw));
		
		Iterator it = this.iterator();
		while(it.hasNext()) {
			SSLFTPCertificate certificate = (SSLFTPCertificate)it.next();
			w.write(certificate.toString(true) + "\n");
			WrappedObject.writeHeader("CERTIFICATE", w);
			WrappedObject.writeObject(certificate.getCertDER(), "CERTIFICATE", w);
			w.write("\n");			
		}
		
		w.close();		
	}
	
	/**
	 * Goes through every alias in the KeyStore and adds its certificate through add, so the
	 * listener is notified once per entry. Three aliases therefore produce three notifications.
	 */
	public void importKeyStore(KeyStore ks) throws KeyStoreException, SSLFTPCertificateException {
        Enumeration e = ks.aliases();
        while (e.hasMoreElements()) {
        	Certificate cert = ks.getCertificate((String)e.nextElement());
        	add(new SSLFTPCertificate(cert));	            
        }		
	}
	
	/**
	 * Loads a KeyStore of the platform default type with a null password, which reads the entries
	 * without checking the store's integrity. Algorithm and certificate errors are wrapped in
	 * SSLFTPCertificateException, and the file is closed in every case.
	 */
	public void importKeyStore(String pathName) throws KeyStoreException, IOException, SSLFTPCertificateException {		
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());		
		FileInputStream fr = new FileInputStream(pathName);
		try {
	        ks.load(fr, null);
	        importKeyStore(ks);
		} catch (NoSuchAlgorithmException ex) {
        	throw new SSLFTPCertificateException(ex.getMessage());
        } catch (CertificateException ex) {
        	throw new SSLFTPCertificateException(ex.getMessage());        	
		} finally {
			fr.close();			
		}
	}
	
	/**
	 * Converts each certificate to a Java Certificate by writing it as PEM bytes and parsing them
	 * with an X.509 CertificateFactory. The alias is the subject common name, or the organisation
	 * name when that is null. setCertificateEntry replaces an entry with the same alias, so two
	 * certificates sharing a common name leave only the later one. An IOException for one
	 * certificate is logged and the loop moves on.
	 */
	public void exportKeyStore(KeyStore ks) throws CertificateException, KeyStoreException {
		Iterator it = this.iterator();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");

		while(it.hasNext()) {		
			SSLFTPCertificate certificate = (SSLFTPCertificate)it.next();
			try {
				/*
				 * Convert the certificate to Java format via a ByteArrayInputStream.
				 * */
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				certificate.writePEM(byteStream);
				byteStream.close();

				ByteArrayInputStream byteInput = new ByteArrayInputStream(byteStream.toByteArray());
				Certificate javaCertificate = factory.generateCertificate(byteInput);
	        	String alias = certificate.getSubjectName().getCommonName();
	        	if(alias == null) {
	        		alias = certificate.getSubjectName().getOrganisationName();
	        	}
	        	ks.setCertificateEntry(alias, javaCertificate);
	        	byteInput.close();				
			} catch (IOException ex) {
				logger.error("Error while exporting to KeyStore", ex);
			}			
		}		
	}
	
	/**
	 * Reads the runtime's own CA certificate store from the java.home directory.
	 */
	public void importDefaultKeyStore() throws KeyStoreException, IOException, SSLFTPException {		
		importKeyStore(System.getProperty("java.home") + "/lib/security/cacerts");
	}	
	
	/**
	 * Class objects cached lazily by checkElement, used only to build its error message.
	 */
	static Class storeClass;
	static Class certificateClass;

	/**
	 * Throws ArrayStoreException for anything that is not an SSLFTPCertificate. A null element
	 * fails the instanceof test as well, so it is never accepted.
	 */
	private void checkElement(Object o) {
		if(!(o instanceof SSLFTPCertificate)) {
			throw new ArrayStoreException("Cannot add an instance of " + o.getClass().toString() +
					" to a " + (storeClass == null ? (storeClass = loadClass("com.enterprisedt.net.ftp.ssl.SSLFTPCertificateStore")) : storeClass).toString() +
					" - must be " + (certificateClass == null ? (certificateClass = loadClass("com.enterprisedt.net.ftp.ssl.SSLFTPCertificate")) : certificateClass).toString());
		}
	}
	
	public void add(int index, Object o) {
		checkElement(o);
		certificates.add(index, o);
		notifyListener();
	}

	public boolean add(Object o) {
		checkElement(o);
		certificates.add(o);
		notifyListener();
		return(true);
	}

	public boolean addAll(Collection c) {
		// Every element is checked before any is added, so one bad element leaves the store
		// unchanged.
		for(Iterator it = c.iterator(); it.hasNext(); checkElement(it.next()));

		certificates.addAll(c);
		notifyListener();
		return(true);
	}

	public boolean addAll(int index, Collection c) {
		for(Iterator it = c.iterator(); it.hasNext(); checkElement(it.next()));

		certificates.addAll(index, c);
		notifyListener();
		return(true);
	}

	public void clear() {
		certificates.clear();
		notifyListener();
	}

	/**
	 * Because of the type check, passing a non-certificate throws instead of returning false.
	 * Matching is a linear search using equals.
	 */
	public boolean contains(Object o) {
		checkElement(o);

		SSLFTPCertificate certificate = (SSLFTPCertificate)o;
		Iterator it = this.iterator();
		while (it.hasNext()) {
			SSLFTPCertificate c = (SSLFTPCertificate)it.next();
			if(c.equals(certificate))
				return(true);
		}

		return(false);
	}

	/**
	 * Casts each element, so a collection with other types fails with ClassCastException.
	 */
	public boolean containsAll(Collection c) {
		for(Iterator it = c.iterator(); it.hasNext();) {
			SSLFTPCertificate certificate = (SSLFTPCertificate)it.next();
			if(!contains(certificate))
				return(false);
		}
		return(true);
	}

	public Object get(int index) {
		return(certificates.get(index));
	}

	public SSLFTPCertificate getCertificate(int index) {
		return((SSLFTPCertificate)certificates.get(index));
	}

	public int indexOf(Object o) {
		return(certificates.indexOf(o));
	}

	public int lastIndexOf(Object o) {
		return(certificates.lastIndexOf(o));
	}

	public boolean isEmpty() {
		return(certificates.isEmpty());
	}

	public Iterator iterator() {
		return(certificates.iterator());
	}

	public ListIterator listIterator() {
		return(certificates.listIterator());
	}

	public ListIterator listIterator(int index) {
		return(certificates.listIterator(index));
	}

	/**
	 * Vector.remove throws on an index out of range. The listener fires only when the removed
	 * element is non-null.
	 */
	public Object remove(int index) {
		Object o = certificates.remove(index);
		if(o != null)
			notifyListener();
		return(o);
	}

	public SSLFTPCertificate removeCertificate(int index) {
		SSLFTPCertificate o = (SSLFTPCertificate)certificates.remove(index);
		if(o != null)
			notifyListener();
		return(o);
	}

	/**
	 * Notifies only when an element was actually removed.
	 */
	public boolean remove(Object o) {
		if(certificates.remove(o)) {
			notifyListener();
			return(true);
		}
		return(false);
	}

	/**
	 * Notifies only when the Vector reports a change. retainAll below follows the same rule.
	 */
	public boolean removeAll(Collection c) {
		if(certificates.removeAll(c)) {
			notifyListener();
			return(true);
		}
		return(false);
	}

	public boolean retainAll(Collection c) {
		if(certificates.retainAll(c)) {
			notifyListener();
			return(true);
		}
		return(false);
	}

	/**
	 * Returns the element that was replaced. The listener fires when that element was non-null.
	 */
	public Object set(int index, Object o) {
		checkElement(o);

		o = certificates.set(index, o);
		if(o != null)
			notifyListener();

		return(o);
	}

	public int size() {
		return(certificates.size());
	}

	public List subList(int fromIndex, int toIndex) {
		return(certificates.subList(fromIndex, toIndex));
	}

	public Object[] toArray() {
		return(certificates.toArray());
	}

	public Object[] toArray(Object[] a) {
		return(certificates.toArray(a));
	}
	
	/**
	 * Copies the list into a typed array in index order. An empty store gives a zero-length array.
	 */
	public SSLFTPCertificate[] toCertificateArray() {
		SSLFTPCertificate[] ret = new SSLFTPCertificate[size()];
		for(int i = 0; i < size(); i++) {
			ret[i] = getCertificate(i);
		}
		return(ret);		
	}

	/**
	 * Only one listener is held, so setting a new one replaces the old one, and null turns
	 * notifications off.
	 */
	void setListener(ChangeListener2 listener) {
		this.listener = listener;
	}

	void notifyListener() {
		if(listener != null)
			listener.changed(this);
	}
	
	/**
	 * Collects each certificate's getInternalCert value, in list order, into a new Vector that the
	 * caller owns.
	 */
	Vector getCertDERs() {
		Vector certDERs = new Vector();
		Iterator it = this.iterator();
		while(it.hasNext()) {
			SSLFTPCertificate certificate = (SSLFTPCertificate)it.next();
			certDERs.add(certificate.getInternalCert());
		}
		return(certDERs);
	}
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the inline lookups
	 * in checkElement need no try block.
	 */
	static Class loadClass(String name) {
		try {
			return(Class.forName(name));
		} catch(java.lang.ClassNotFoundException ex) {
			throw(new NoClassDefFoundError(ex.getMessage()));
		}
	}
	
	/**
	 * Callback that receives the changed store itself, so one listener can serve several stores.
	 */
	interface ChangeListener2 {
		void changed(SSLFTPCertificateStore store);
	}	
}
