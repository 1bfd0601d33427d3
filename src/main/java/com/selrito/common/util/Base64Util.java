/*
 * Decodes Base64 text and turns the platform decoder's IllegalArgumentException into a checked
 * CryptoException with the same message.
 */
package com.selrito.common.util;

import android.util.Base64;

public class Base64Util {

    /**
     * Decodes Base64 text. Input that is not Base64 is a CryptoException.
     */
    public static byte[] decode(String text) throws CryptoException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
