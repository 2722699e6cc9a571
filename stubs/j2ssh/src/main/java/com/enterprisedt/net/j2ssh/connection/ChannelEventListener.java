// Stand-in for the SSH stack's channel listener; the callers only hand it on.
package com.enterprisedt.net.j2ssh.connection;

public interface ChannelEventListener {
}
