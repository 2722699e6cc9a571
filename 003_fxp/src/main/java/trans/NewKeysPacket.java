/*
 * A payload with only a message ID, either parsed from received bytes or built as NEWKEYS.
 */
package trans;

import arch.MsgID;

import java.io.IOException;

public class NewKeysPacket extends PayloadPacket {

	public NewKeysPacket(byte[] payload) throws IOException {
		super(payload);
	}

	public NewKeysPacket() {
		super(MsgID.NEWKEYS);
	}

}
