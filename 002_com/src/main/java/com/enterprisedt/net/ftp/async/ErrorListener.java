package com.enterprisedt.net.ftp.async;

/**
 * Hears about the errors of asynchronous operations: an exception thrown by a task or by a
 * callback, with the result of the operation (null where there is none). Does nothing here: a
 * listener overrides onError.
 */
public class ErrorListener {

    /**
     * Errors are ignored unless a subclass overrides this. The result may be null.
     */
    public void onError(AsyncResult result, Throwable t) {
    }
}
