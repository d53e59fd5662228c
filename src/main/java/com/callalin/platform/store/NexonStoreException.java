/*
 * Unchecked exception carrying only a message; the library's argument, setup and permission checks
 * throw it.
 */
package com.callalin.platform.store;

public class NexonStoreException extends RuntimeException {
    public NexonStoreException(String message) {
        super(message);
    }
}
