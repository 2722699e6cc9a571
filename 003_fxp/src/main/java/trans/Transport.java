/*
 * Frames SSH messages on a pair of streams as binary packets. write pads, MACs and encrypts a
 * payload. readPacket decrypts a packet, checks its MAC and builds the packet class that matches
 * the first payload byte. Until setCipherParms is called, packets travel unencrypted and without
 * MAC; after it, the client cipher and MAC apply to outgoing data and the server ones to incoming
 * data. A DISCONNECT sent or received clears connected, after which reads and writes throw.
 */
package trans;

import arch.Bytes;
import arch.MsgID;
import arch.Uint32;

import connect.ChannelClosePacket;
import connect.ChannelDataPacket;
import connect.ChannelEOFPacket;
import connect.ChannelExtendedDataPacket;
import connect.ChannelFailurePacket;
import connect.ChannelOpenConfirmationPacket;
import connect.ChannelOpenFailurePacket;
import connect.ChannelRequestPacket;
import connect.ChannelSuccessPacket;
import connect.ChannelWindowAdjustPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;

import userauth.UserAuthBannerPacket;
import userauth.UserAuthFailurePacket;
import userauth.UserAuthPasswordChangeNeededPacket;
import userauth.UserAuthPublicKeyOKPacket;
import userauth.UserAuthSuccessPacket;

import util.Trace;

public class Transport {
    /**
     * First payload byte of a DISCONNECT message, compared in write to detect a closing send.
     */
    private static final byte DISCONNECT = MsgID.DISCONNECT.toByte();
	/**
	 * Supplies the padding bytes of outgoing packets.
	 */
	private static final Random RANDOM = new Random();

    /**
     * Volatile because isConnected reads it without the lock that write and readPacket hold when
     * they change it.
     */
    private volatile boolean connected = true;

    /**
     * Decrypts incoming packets; while null, readPacket takes the unencrypted path.
     */
    private Cipher decipher_ = null;
    /**
     * setCipherParms raises this to the outgoing cipher's block size when that is larger. It sets
     * both the padding multiple in write and the first read size in readPacket.
     */
    private int blockSize_ = 8; // channel transport has to return at least 8
    private Mac clientmac_ = null;
    private Mac servermac_ = null;
    /**
     * MAC bytes that follow each incoming packet; at zero no MAC is read or checked.
     */
    private int servermacSize_ = 0;

    // bytes on wire between client and server
    private InputStream in_ = null;
    private OutputStream out_ = null;
    /**
     * Encrypts into baosOutput_, so ciphertext collects there before the MAC is appended; while
     * null, write sends packets unencrypted.
     */
    private CipherOutputStream cout_ = null;

    /**
     * Each counter starts at zero and is post-incremented once per packet, even before keys exist.
     * Its value is the first input to that direction's MAC.
     */
    private Uint32 outputSeqNum_ = new Uint32(0);
    private Uint32 inputSeqNum_ = new Uint32(0);

    /**
     * Buffers reset at the start of each packet and reused.
     */
    private ByteArrayOutputStream baosClear_ = new ByteArrayOutputStream();
    private ByteArrayOutputStream baosCrypt_ = new ByteArrayOutputStream();
    private ByteArrayOutputStream baosOutput_ = new ByteArrayOutputStream();
    /**
     * Grown by the unencrypted read path when a packet is larger, keeping the four length bytes
     * already read.
     */
    private byte[] workarrayIn_ = new byte[1024];
    /**
     * Grown in write when the packet plus its length field no longer fits; otherwise reused.
     */
    private byte[] workarrayOut_ = new byte[1024];

    public Transport(InputStream in, OutputStream out) {
        in_ = in;
        out_ = out;
    }

    public int getBlockSize() {
        return blockSize_;
    }
 
    /**
     * Global requests are always refused.
     */
	private void handleGlobalRequest(GlobalRequestPacket grp) throws IOException {
		write(new RequestFailurePacket());
	}

	public boolean isConnected() {
		return connected ;
	}
	
    public PayloadPacket read() throws IOException {
        return read(false);
    }

    /**
     * Loops until a packet other than IGNORE, DEBUG or GLOBAL_REQUEST arrives. Each global request
     * is answered before reading on. group_exchange is passed to every readPacket call, where it
     * chooses between message classes that share an ID.
     */
    public PayloadPacket read(boolean group_exchange) throws IOException {
    	PayloadPacket pp = null;
    	MsgID msgID = null;
    	do {
    		pp = readPacket(group_exchange);
    		msgID = pp.getMessageID();
    		if (msgID == MsgID.GLOBAL_REQUEST) {
    			handleGlobalRequest((GlobalRequestPacket) pp);
    		}
    	} while (msgID == MsgID.IGNORE || msgID == MsgID.DEBUG || msgID == MsgID.GLOBAL_REQUEST);
        return pp;
    }

    /**
     * Switches both directions to encryption and MAC. ciphercli and client protect outgoing
     * packets; cipher and server check incoming ones. It is synchronized so the switch cannot
     * happen in the middle of a write or readPacket.
     */
    public synchronized void setCipherParms(Cipher ciphercli, Cipher cipher, Mac client, Mac server) {
        decipher_ = cipher;
        clientmac_ = client;
        servermac_ = server;
        servermacSize_ = servermac_.getMacLength();
        blockSize_ = ciphercli.getBlockSize();
        // Floor of 8. A cipher reporting block size 16 gives 16, and one reporting 0 gives 8.
        blockSize_ = blockSize_ > 8 ? blockSize_ : 8;
        // The cipher stream is created once per call; write only flushes it, so the outgoing
        // cipher state carries on from one packet to the next.
        cout_ = new CipherOutputStream(baosOutput_, ciphercli);
    }

    public synchronized PayloadPacket write(PayloadPacket pp) throws IOException {

    	if (!connected) {
    		throw new IOException("Transport Connection closed");
    	}
    	
        byte[] payload = pp.toByteArray();
        
        // Counts the 4-byte length field and the 1-byte padding length together with the payload.
        int size = 5 + payload.length;

        // Pads the whole packet to a multiple of the block size; at least 8 padding bytes are
        // used. Example with block size 16 and a 20-byte payload: 25 % 16 is 9, so padlen is 7,
        // which is raised to 23, giving 4 + 1 + 20 + 23 = 48 bytes, or three blocks.
        int padlen = blockSize_ - size % blockSize_;

        if (padlen < 8) {
            padlen += blockSize_;
        }

        // The value of the packet_length field: padding length byte, payload and padding, without
        // the 4-byte length itself (44 in the example).
        size = payload.length + padlen + 1;

        // The message ID decides whether this send ends the connection; the unwind below happens
        // after the packet is sent.
        connected = payload[0] != DISCONNECT;

        // .% create and fill packet
        if (workarrayOut_.length < size + 4) {
            workarrayOut_ = new byte[size + 4];
        }

        // Fills the whole buffer, so whatever follows the payload is random padding; the header
        // and payload then overwrite the front.
        RANDOM.nextBytes(workarrayOut_); // any random filler will suffice

        // .% set length and padding at front
        Uint32.toByteArray(size, workarrayOut_, 0);
        // Byte 4 holds the padding length, which is at most twice the block size minus one.
        workarrayOut_[4] = (byte) padlen;

        // .% payload here for the MAC
        System.arraycopy(payload, 0, workarrayOut_, 5, payload.length);

        // .% now do MAC
        byte[] macbuf = null;
        baosOutput_.reset();
        // The sequence number advances on every packet, including packets sent before encryption
        // starts.
        Uint32 seqNum = outputSeqNum_.postIncrement();

        // The MAC covers the sequence number and the whole unencrypted packet, including its
        // length field. The packet is then encrypted, and the MAC is appended unencrypted after
        // the ciphertext, all in one write.
        if (cout_ != null) {
            clientmac_.update(seqNum.toByteArray());
            clientmac_.update(workarrayOut_, 0, size + 4);
            macbuf = clientmac_.doFinal();
            cout_.write(workarrayOut_, 0, size + 4);
            cout_.flush();
            baosOutput_.write(macbuf);
            out_.write(baosOutput_.toByteArray());
        } else {
            // Before keys are set, the packet goes out as built, with no MAC.
            out_.write(workarrayOut_, 0, size + 4);
        }
        out_.flush();

    	trace("--> Write Packet", size, padlen, seqNum, payload, macbuf, pp);

    	// After a DISCONNECT has been sent, both streams and the cipher stream are closed. The
    	// connected check at the top then rejects any further write.
    	if (!connected) {
    		/**
    		 * Unwind
    		 */
	       	out_.close();
	       	if (cout_ != null) {
	       		cout_.close();
	       	}
	       	in_.close();
	       	cout_ = null;
    	}

    	return pp;
    }

    /**
     * Reads one whole packet: its length, the payload and padding, and then the MAC, which sits
     * outside the encrypted bytes. It then picks the packet class from the payload's first byte.
     */
    private synchronized PayloadPacket readPacket(boolean group_exchange) throws IOException {

    	if (!connected) {
    		throw new IOException("Transport Connection closed");
    	}
    	
    	PayloadPacket pp = null;

        InputStream in = null;
        Uint32 seqNum = null;

        // .% update MAC for what we are about to read
        seqNum = inputSeqNum_.postIncrement();

        // Starts this packet's MAC with the sequence number; doFinal below completes it and resets
        // the Mac for the next packet.
        if (servermac_ != null) {
            servermac_.update(seqNum.toByteArray());
        }

        byte[] clearblock = null; // block of Decrypted bytes
        in = in_;

        baosCrypt_.reset();
        baosClear_.reset();

        // The length is encrypted, so one block is decrypted first to learn how many more bytes to
        // read.
        if (decipher_ != null) {
            // .% read first block
            byte [] buffIn = new byte [blockSize_];
            readFully(in_, buffIn, 0, blockSize_);
            baosCrypt_.write(buffIn);

            // .% decrypt first block, get packet length
            byte[] buffOut = null;

            buffOut = decipher_.update(buffIn, 0, blockSize_);

            // The first 4 decrypted bytes are the packet_length field.
            int packetLen = (int) Uint32.longValue(buffOut);

            // Adds the length field itself, giving the total bytes to read and decrypt. For
            // example, 44 becomes 48, so with block size 16 another 32 bytes are read.
            packetLen += 4; 

            // The int cast turns very large unsigned lengths negative; both those and lengths
            // above 35000 are rejected before any buffer is allocated.
            if (packetLen < 0 || packetLen > 35000) {
                throw new IOException("Buffer Length out of range: " + packetLen);
            }
            baosClear_.write(buffOut, 0, blockSize_);

            if (packetLen > blockSize_) {
                // .% read remaining bytes of the packet, then decrypt them
                int nleft = packetLen - blockSize_;
                byte[] buf = new byte[nleft];

                readFully(in, buf, 0, nleft);
                baosCrypt_.write(buf);
                buffOut = decipher_.update(buf, 0, nleft);
                baosClear_.write(buffOut, 0, nleft);
            }

            // .% entire clear packet completed, set up to use this
            clearblock = baosClear_.toByteArray();
            // The incoming MAC covers the full decrypted packet, length field included, after the
            // sequence number.
            if (servermac_ != null) {
                servermac_.update(clearblock);
            }

            in = new ByteArrayInputStream(clearblock, 0, clearblock.length);
        } else {
            // Unencrypted path: reads the 4-byte length and then the rest of the packet into
            // workarrayIn_.
            readFully(in, workarrayIn_, 0, 4);

            int packetLen = (int) Uint32.longValue(workarrayIn_);
            if (packetLen + 4 > workarrayIn_.length) {
                byte[] tempbuf = new byte[packetLen + 4];
                System.arraycopy(workarrayIn_, 0, tempbuf, 0, 4);
                workarrayIn_ = tempbuf;
            }

            readFully(in, workarrayIn_, 4, packetLen);

            if (servermac_ != null) {
                servermac_.update(workarrayIn_);
            }

            in = new ByteArrayInputStream(workarrayIn_, 0, packetLen + 4);
        } // end no decipher

        // .% finish reading packet, and MAC
        // .% read other stuff from buf instead of `in', more efficient
        int packetLen = (int) Uint32.longValue(in);
        // From here both paths read the same in-memory packet. Payload length is packet_length
        // minus padding length minus one; in the earlier example, 44 - 23 - 1 = 20.
        int padding_length = in.read();
        int payload_length = packetLen - padding_length - 1;

        byte[] payload = new byte[payload_length];
        byte[] padding = new byte[padding_length];

        // These reads come from a ByteArrayInputStream over the whole packet, so each gets its
        // full count in one call.
        in.read(payload, 0, payload_length);
        in.read(padding, 0, padding.length);

        // .% read MAC and compare
        byte[] MAC = null;
        // The MAC bytes are read from the raw stream after the packet. MessageDigest.isEqual
        // compares the two whole arrays, and a mismatch fails the read.
        if (servermacSize_ > 0) {
            MAC = new byte[servermacSize_];
            readFully(in_, MAC, 0, servermacSize_);
        	if (!MessageDigest.isEqual(MAC, servermac_.doFinal())) {
        		throw new IOException("Unexpected MAC");
        	}
        }

        // The first payload byte chooses the class that parses the payload.
        MsgID id = MsgID.valueOf(payload[0]);
        switch (id) {
	        case CHANNEL_CLOSE:
	        	pp = new ChannelClosePacket(payload);
	        	break;
	        case CHANNEL_DATA:
	        	pp = new ChannelDataPacket(payload);
	        	break;
	        case CHANNEL_EOF:
	        	pp = new ChannelEOFPacket(payload);
	        	break;
	        case CHANNEL_EXTENDED_DATA:
	        	pp = new ChannelExtendedDataPacket(payload);
	        	break;
	        case CHANNEL_FAILURE:
	        	pp = new ChannelFailurePacket(payload);
	        	break;
	        case CHANNEL_OPEN_CONFIRMATION:
	        	pp = new ChannelOpenConfirmationPacket(payload);
	        	break;
	        case CHANNEL_OPEN_FAILURE:
	        	pp = new ChannelOpenFailurePacket(payload);
	        	break;
	        case CHANNEL_REQUEST:
	        	pp = ChannelRequestPacket.getInstance(payload);
	        	break;
	        case CHANNEL_SUCCESS:
	        	pp = new ChannelSuccessPacket(payload);
	        	break;
	        case CHANNEL_WINDOW_ADJUST:
	        	pp = new ChannelWindowAdjustPacket(payload);
	        	break;
	        case DEBUG:
	        	pp = new DebugPacket(payload);
	        	break;
	        // Clearing connected makes the next read or write throw; the streams are not closed on
	        // this path.
	        case DISCONNECT:
	        	pp = new DisconnectPacket(payload);
	        	connected = false;
        		break;
	        case IGNORE:
	        	pp = new IgnorePacket(payload);
	        	break;
	        case KEXINIT:
	        	pp = new KexInitPacket(payload);
	        	break;
	        // This ID is shared with the group-exchange group message, so the caller's flag
	        // chooses which class parses it.
	        case KEXDH_REPLY:
	        	if (group_exchange) {
	        		pp = new KexDHGroupExchangeGroupPacket(payload);
	        	} else {
	        		pp = new KexDHReplyPacket(payload);
	        	}
	        	break;
	        case KEX_DH_GEX_REPLY:
	        	pp = new KexDHGroupExchangeReplyPacket(payload);
	        	break;
	        case NEWKEYS:
	        	pp = new NewKeysPacket(payload);
	        	break;
	        case SERVICE_ACCEPT:
	        	pp = new ServiceAcceptPacket(payload);
	        	break;
	        case USERAUTH_BANNER:
	        	pp = new UserAuthBannerPacket(payload);
	        	break;
	        // The same group_exchange flag picks the public-key-OK class when true and the
	        // password-change class when false.
	        case USERAUTH_CHANGEREQ:
	        	// USERAUTH_PK_OK and USERAUTH_PASSWD_CHANGEREQ share the same message number
	        	if (group_exchange) {
	        		pp = new UserAuthPublicKeyOKPacket(payload);
	        	} else {
	        		pp = new UserAuthPasswordChangeNeededPacket(payload);
	        	}
	        	break;
	        case USERAUTH_FAILURE:
	        	pp = new UserAuthFailurePacket(payload);
	        	break;
	        case USERAUTH_SUCCESS:
	        	pp = new UserAuthSuccessPacket(payload);
	        	break;
	        case GLOBAL_REQUEST:
	        	pp = new GlobalRequestPacket(payload);
	        	break;
        	// IDs with no matching case still come back, as UnknownPacket.
        	default:
        		pp = new UnknownPacket(payload);
        		break;
        }
     
	   	trace("<-- Read Packet", packetLen, padding_length, seqNum, payload, MAC, pp);

	   	return pp;
    }
    
    /**
     * Reads exactly len bytes into buf from off, over as many reads as the stream needs.
     */
    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int nread = in.read(buf, off, len);
            // A stream ending before len bytes arrive turns into EOFException rather than a short
            // read.
            if (nread == -1) {
                throw new EOFException("Unexpected EOF on Read.");
            }
            off += nread;
            len -= nread;
        }
    }

    /**
     * Returns at once when tracing is off, so no hex or formatted text is built. Otherwise it logs
     * the parsed packet and then its framing. packetLen is the packet_length field value from both
     * write and readPacket.
     */
    private void trace(String title, int packetLen, int padding_len, Uint32 seqNum, byte[] payload, byte[] MAC, PayloadPacket pp) {
    	
    	if (!Trace.isActive()) { return; }
    	
		String CRLF = "\n  ";
		StringBuilder sb = new StringBuilder();

		sb.append("BinaryPacket:   " + CRLF);
		sb.append("Packet Length:  " + packetLen + CRLF);
		sb.append("Padding Length: " + padding_len + CRLF);
		sb.append("Message:        " + pp.getMessageID().name() + CRLF);
		sb.append("Message Number: " + seqNum + CRLF);
		sb.append("Payload: \n" + Bytes.toHexString(payload, "    "));
		if (MAC != null) {
			sb.append(CRLF + "MAC: \n" + Bytes.toHexString(MAC, "    "));
		}

		Trace.logInfo(title);
		Trace.newSection();
		Trace.logMultiLine(10, pp.toString());
		Trace.newSubSection();
		Trace.logMultiLine(10, sb.toString());
		Trace.newSection();
    }
}
