/*
 * Unchecked exception carrying a message; the int argument is not stored.
 */
package com.test.test.download.exception;

@SuppressWarnings("unused")
public final class AbortException extends RuntimeException {

    public AbortException(String s, int i) {
        super(s);
    }
}
