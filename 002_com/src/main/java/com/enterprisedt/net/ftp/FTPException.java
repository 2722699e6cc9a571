package com.enterprisedt.net.ftp;

/**
 * An FTP error; when the server refused a command it holds the server's reply code.
 */
public class FTPException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * -1 means the error did not come from a server reply. getReplyCode hands it back unchanged.
     */
    private int replyCode = -1;

    public FTPException(String msg) {
        super(msg);
    }

    public FTPException(String msg, int replyCode) {
        super(msg);
        this.replyCode = replyCode;
    }

    /**
     * @param reply the server's reply that refused the command
     */
    public FTPException(FTPReply reply) {
        super(reply.getReplyText());
        try {
            // A reply code that is not a number keeps -1 instead of failing the constructor.
            replyCode = Integer.parseInt(reply.getReplyCode());
        } catch (NumberFormatException ignore) {
            // leave it -1
        }
    }

    /**
     * @return the server's reply code, or -1 when the error did not come from a reply
     */
    public int getReplyCode() {
        return replyCode;
    }
}
