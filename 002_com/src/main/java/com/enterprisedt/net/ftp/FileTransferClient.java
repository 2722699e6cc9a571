package com.enterprisedt.net.ftp;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.Charset;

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
        // getPort returns -1 when the URL names no port. The client's port is then left as it was.
        if (url.getPort() > 0)
            client.setRemotePort(url.getPort());
        String userInfo = url.getUserInfo();
        String user = "anonymous";
        // Without user info the login is "anonymous" with an empty password.
        String password = "";
        if (userInfo != null) {
            // Split at the first colon, so a password may itself contain colons. User info with no
            // colon gives an empty password.
            int i = userInfo.indexOf(':');
            user = decodeUserInfo(i < 0 ? userInfo : userInfo.substring(0, i));
            password = i < 0 ? "" : decodeUserInfo(userInfo.substring(i + 1));
        }
        client.setUserName(user);
        client.setPassword(password);
    }

    /**
     * Collects consecutive percent escapes as bytes and decodes them together as UTF-8, so
     * multi-byte characters survive. Example: "%C3%A9" gives é. A '%' not followed by two hex
     * digits is kept as is, and '+' is not turned into a space.
     */
    private static String decodeUserInfo(String s) {
        Charset utf8 = Charset.forName("UTF-8");
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                if (bytes.size() > 0) {
                    sb.append(new String(bytes.toByteArray(), utf8));
                    bytes.reset();
                }
                sb.append(c);
            }
        }
        if (bytes.size() > 0)
            sb.append(new String(bytes.toByteArray(), utf8));
        return sb.toString();
    }
}
