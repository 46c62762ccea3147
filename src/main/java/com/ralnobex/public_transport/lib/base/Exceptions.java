/*
 * Holds the shared unchecked exception thrown where code meets a case it does not handle.
 */
package com.ralnobex.public_transport.lib.base;

public class Exceptions {

    /** Thrown where a case is not handled. */
    public static class NotImplementedException extends RuntimeException {
    }
}
