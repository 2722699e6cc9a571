package com.enterprisedt.net.ftp;

import java.net.URL;

/**
 * Helpers for the high-level file transfer clients.
 */
public class FileTransferClient {

    /**
     * Sets up a client for a transfer named by a URL: the host, the port if given, and the user
     * and password from the URL's user info (user:password); anonymous when there is none.
     *
     * @param url the URL, in the ftp: scheme
     * @param client the client to set up
     */
    public static void prepareURLTransfer(URL url, SecureFileTransferClient client) throws FTPException {
        client.setRemoteHost(url.getHost());
        if (url.getPort() > 0)
            client.setRemotePort(url.getPort());
        String userInfo = url.getUserInfo();
        String user = "anonymous";
        String password = "";
        if (userInfo != null) {
            int i = userInfo.indexOf(':');
            user = i < 0 ? userInfo : userInfo.substring(0, i);
            password = i < 0 ? "" : userInfo.substring(i + 1);
        }
        client.setUserName(user);
        client.setPassword(password);
    }
}
