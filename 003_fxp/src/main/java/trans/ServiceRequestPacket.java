/*
 * Builds an outgoing service-request payload from a ServiceName. writeTo emits the ID byte and
 * then the name string, and getRealSize adds their two sizes.
 */
package trans;

import arch.MsgID;
import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

import util.Formatter;

public class ServiceRequestPacket extends PayloadPacket {

	private UTF8String serviceName;


	public ServiceRequestPacket(ServiceName name) {
		super(MsgID.SERVICE_REQUEST);
		// The name is converted once here; writeTo and getRealSize both use the stored string.
		this.serviceName = name.valueOf();
	}

	@Override
	protected void format(Formatter fmt) {
		/**
		 * 0        SSH_MSG_SERVICE_REQUEST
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
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		serviceName.writeTo(out);
	}

}
