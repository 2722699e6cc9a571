/*
 * A 32-bit request number. The no-argument constructor and setToNext both draw from one static
 * counter that starts at 0, so successive IDs are 0, 1, 2 and so on.
 */
package fxp;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

public class RequestID extends Uint32 {
	private static final long serialVersionUID = 1L;
	private static Uint32 nextID = new Uint32(0);

	public void setToNext() {
		bytes = null;
		value = nextID.postIncrementValue();
	}

	public RequestID() {
		super(nextID.postIncrement());
	}

	public RequestID(long id) {
		super(id);
	}

	public static long longValue(InputStream in) throws IOException {
		return Uint32.longValue(in);
	}

	protected String toStringData(String indent) {
		return indent + "Request ID: " + this.toString();
	}

}
