/*
 * Parses an incoming service-accept payload: readFrom reads the ID and then a length-prefixed
 * UTF-8 service name, which format prints and getRealSize counts.
 */
package trans;

import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;

import util.Formatter;

public class ServiceAcceptPacket extends PayloadPacket {

	private UTF8String serviceName;

	public ServiceAcceptPacket(byte[] payload) throws IOException {
		super(payload);
	}

	@Override
	protected void format(Formatter fmt) {
		/**
		 * 0        SSH_MSG_SERVICE_ACCEPT
		 * 1...n    SSH_STRING             Service Name
		 */
		super.format(fmt);
		fmt.addDescriptionAndValue("Service Name:", serviceName);
	}

	@Override
	public int getRealSize() {
		return super.getRealSize() + serviceName.getRealSize();
	}

	@Override
	public void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		// This runs from the base constructor before this class's field initializers; serviceName
		// has no initializer, so the parsed value is kept.
		serviceName = new UTF8String(in);
	}

}
