/*
 * Outgoing payload with only the REQUEST_FAILURE ID and no further fields.
 */
package trans;

import arch.MsgID;

public class RequestFailurePacket extends PayloadPacket {

	public RequestFailurePacket() {
		super(MsgID.REQUEST_FAILURE);
	}

}
