package trans;

import arch.Bool;
import arch.Bytes;
import arch.MsgID;
import arch.NameList;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.EnumMap;

import ssh.SSHAlgorithm;

import util.Formatter;

/**
 * The Class KexInitPacket.
 */
public class KexInitPacket extends PayloadPacket {

	/** The cookie. */
	private byte[] cookie;

	/** The namelists. */
	private EnumMap<KeyExchangeNameList, NameList> namelists;

	/** The first_kex_follows. */
	private Bool first_kex_follows;
	
	/** The reserved. */
	private Uint32 reserved = new Uint32(0);

    /**
     * Instantiates a new kex init packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public KexInitPacket(byte[] payload) throws IOException {
        super(payload);
    }

	/**
	 * Instantiates a new kex init packet.
	 */
	public KexInitPacket() {
		// The sixteen-byte cookie must be fresh random bytes for each packet.
		super(MsgID.KEXINIT);
		
		// Make random cookie
		cookie = new byte[16];
		(new SecureRandom()).nextBytes(cookie);
		

		// Create NameLists (Default for client)
		namelists = new EnumMap<KeyExchangeNameList, NameList>(KeyExchangeNameList.class);
		// One list per KeyExchangeNameList value in enum order, which is also the wire order.
		for (KeyExchangeNameList listID : KeyExchangeNameList.values()) {
			namelists.put(listID, new NameList(listID.getDefaultClientNameList()));
		}

		first_kex_follows = Bool.FALSE;
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter formatter) {
		super.format(formatter);
		formatter.addDescriptionAndValue("Cookie:", Bytes.toHexString(cookie));
		
		for (KeyExchangeNameList listID : KeyExchangeNameList.values()) {
			namelists.get(listID).format(formatter, listID.name() + ':');
		}

		formatter.addDescriptionAndValue("First KEX Follows:", first_kex_follows);
		formatter.addDescriptionAndValue("Reserved:", reserved);
	}


	/**
	 * Gets the selected algorithm.
	 *
	 * @param peer the peer
	 * @param listID the list id
	 * @return the selected algorithm
	 */
	public SSHAlgorithm getSelectedAlgorithm(KexInitPacket peer, KeyExchangeNameList listID) {
		NameList peerNameList = peer.namelists.get(listID);
		// Our list drives the choice, so our first name that the peer also lists wins.
		for (String algorithm : this.namelists.get(listID).getNames()) {
			for (String peerAlgorithm : peerNameList.getNames()) {
				if (peerAlgorithm.equalsIgnoreCase(algorithm)) {
					// Matching ignores case; the name returned is the peer's spelling.
					return SSHAlgorithm.lookup(peerAlgorithm);
				}
			}
		}

		// Null when the lists share no name; callers must check for it.
		return null;
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#getRealSize()
 	 */
 	@Override
	public int getRealSize() {
		int realSize = super.getRealSize();

		// The cookie is raw bytes with no length prefix.
		realSize += this.cookie.length; // byte[16] cookie
		
		for (NameList namelist : this.namelists.values()) {
			realSize += namelist.getRealSize();
		}
		
		realSize += this.first_kex_follows.getRealSize();
		realSize += this.reserved.getRealSize();

		return realSize;
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#readFrom(java.io.InputStream)
 	 */
 	@Override
	public void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		
		this.cookie = new byte[16];
		// A single read call may fill fewer than 16 bytes, as InputStream.read does not promise a
		// full buffer.
		is.read(cookie);

		namelists = new EnumMap<KeyExchangeNameList, NameList>(KeyExchangeNameList.class);
		for (KeyExchangeNameList listID : KeyExchangeNameList.values()) {
			// Lists must be read in enum order, the same order writeTo uses.
			namelists.put(listID, new NameList(is));
		}
		
		this.first_kex_follows = new Bool(is);
		this.reserved = new Uint32(is);
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#writeTo(java.io.OutputStream)
 	 */
 	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		
		os.write(this.cookie);
		
		// Iterating the enum rather than the map keeps the wire order fixed.
		for (KeyExchangeNameList listID : KeyExchangeNameList.values()) {
			namelists.get(listID).writeTo(os);
		}
		
		this.first_kex_follows.writeTo(os);
		this.reserved.writeTo(os);
	}

}
