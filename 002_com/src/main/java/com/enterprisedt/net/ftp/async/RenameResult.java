package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous rename of a remote file.
 */
public class RenameResult extends AsyncResult {

    /** Name before */
    private String fromFileName;

    /** Name after */
    private String toFileName;

    /**
     * Both names are fixed here. endAsync returns nothing, so success is the absence of an
     * exception.
     */
    public RenameResult(String fromFileName, String toFileName) {
        this.fromFileName = fromFileName;
        this.toFileName = toFileName;
    }

    public String getFromFileName() {
        return fromFileName;
    }

    public String getToFileName() {
        return toFileName;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
