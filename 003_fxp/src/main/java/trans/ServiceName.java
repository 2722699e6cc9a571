package trans;

import arch.UTF8String;

/**
 * The services a client asks for (RFC 4253 section 10).
 */
public enum ServiceName {
	SSH_USERAUTH("ssh-userauth"),
	SSH_CONNECTION("ssh-connection");

	private UTF8String value;

	private ServiceName(String value) {
		// Encoded once per constant; valueOf always returns this same instance.
		this.value = new UTF8String(value);
	}

	public UTF8String valueOf() {
		return value;
	}
}
