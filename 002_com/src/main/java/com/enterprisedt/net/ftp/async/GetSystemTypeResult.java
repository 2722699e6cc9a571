package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous request for the server's system type.
 */
public class GetSystemTypeResult extends AsyncResult {

    /** The system type */
    private String systemType;

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    /**
     * Waits for the reply and returns the system type.
     */
    public String endAsync() throws FTPException, IOException {
        endAsyncInternal();
        // Null if the task never set it. A failure throws before this line.
        return systemType;
    }
}
