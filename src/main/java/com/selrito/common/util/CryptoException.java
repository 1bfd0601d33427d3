/*
 * Checked exception for cipher failures, with an optional message.
 */
package com.selrito.common.util;

public class CryptoException extends Exception {
    public CryptoException() {
        super();
    }

    public CryptoException(String message) {
        super(message);
    }
}
