package com.enterprisedt.net.ftp;

/**
 * A reply from the server: the three-digit code, the text of the first line and the reply as
 * sent (all lines of a multi-line reply).
 */
public class FTPReply {

    /**
     * Kept as a string. FTPException parses it and falls back to -1 if it is not a number.
     */
    private final String replyCode;
    private final String replyText;
    /**
     * Holds every line of a multi-line reply; replyText has only the first line's text.
     */
    private final String rawReply;

    public FTPReply(String replyCode, String replyText, String rawReply) {
        this.replyCode = replyCode;
        this.replyText = replyText;
        this.rawReply = rawReply;
    }

    public String getReplyCode() {
        return replyCode;
    }

    public String getReplyText() {
        return replyText;
    }

    public String getRawReply() {
        return rawReply;
    }

    public String toString() {
        return rawReply;
    }
}
