package com.enterprisedt.net.ftp;

/**
 * Recursive operations (directory trees and file filters) on behalf of a client.
 */
public class RecursiveOperations {
}
