package com.enterprisedt.net.ftp;

/**
 * The client on whose behalf an asynchronous operation runs; a result keeps it so that a callback
 * can reach the client that started the operation.
 */
public class AsyncFileTransferClient {
}
