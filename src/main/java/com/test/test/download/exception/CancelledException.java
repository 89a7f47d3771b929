/*
 * Unchecked exception thrown when a worker is cancelled; the int argument is not stored.
 */
package com.test.test.download.exception;

@SuppressWarnings("unused")
public class CancelledException extends RuntimeException {
    public CancelledException(String s, int i) {
        super(s);
    }
}
