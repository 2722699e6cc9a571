package com.enterprisedt.util.proxy;

import java.net.InetAddress;
import java.net.Socket;

/**
 * A plain TCP socket; through a proxy, getInetAddress gives the target host when it resolves.
 */
class PlainStreamSocket extends Socket implements StreamSocket {

    InetAddress target;

    public InetAddress getInetAddress() {
        // With target null, as for sockets accepted by a Listener, this is the connected peer.
        return target != null ? target : super.getInetAddress();
    }

    public boolean isSecureMode() {
        return false;
    }
}
