package trans;

import java.io.IOException;

/**
 * The Class KexDHGroupExchangeReplyPacket.
 */
public class KexDHGroupExchangeReplyPacket extends KexDHReplyPacket {

    /**
     * Instantiates a new kex dh group exchange reply packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public KexDHGroupExchangeReplyPacket(byte[] payload) throws IOException {
        // Same layout as KexDHReplyPacket; only the message ID it arrives under differs.
        super(payload);
    }

}
