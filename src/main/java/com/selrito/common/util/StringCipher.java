/*
 * Decrypts Base64 text with AES in CBC mode, using a key derived once in the constructor from a
 * salt and pass phrase and a fixed IV. A plain text is accepted only when it starts with a fixed
 * header followed by the second argument of decrypt, and the rest after that prefix is returned.
 * Callers pass getDefaultKey as that argument; failures surface as RuntimeException.
 */
package com.selrito.common.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {

    private Cipher encryptor;
    private Cipher decryptor;

    private static final byte[] iv = { 9, -21, 42, 50, -31, 73, 22, 75, 39, 94, 20, 79, 37, 8, -64, 46 };

    public StringCipher(byte[] salt, String passPhrase) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            // 1024 iterations and a 256-bit key; only the derived bytes are kept, rewrapped as a
            // plain AES key for both ciphers.
            KeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), salt, 1024, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

            this.encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));

            this.decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            // Algorithm or provider failures become unchecked, so no half-initialised instance is
            // returned.
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * The second argument only sets the expected prefix and plays no part in the key.
     */
    public String decrypt(String cipherText, String packageName) {
        return doDecrypt(cipherText, packageName, "com.android.vending.licensing.Magia-2|");
    }

    public String getDefaultKey() {
        return buildDefaultKey();
    }

    private String buildDefaultKey() {
        return "AbRaCaDaBrA".toLowerCase();
    }

    private String doDecrypt(String cipherText, String packageName, String testHeader) {
        String result = null;

        // A null input returns null without using the cipher.
        if (cipherText != null) {
            try {
                byte[] cipheredBytes = Base64Util.decode(cipherText);
                String resultString = new String(decryptor.doFinal(cipheredBytes), "UTF-8");

                // The plain text must start with the header followed by the key
                if (resultString.indexOf(testHeader + packageName) == 0) {
                    // Example: header H, argument P and plain text H+P+X give X; text starting any
                    // other way throws.
                    result = resultString.substring(testHeader.length() + packageName.length(), resultString.length());
                } else {
                    throw new RuntimeException("Header not found (invalid data or key):" + cipherText);
                }
            } catch (CryptoException e) {
                // Each failure is rethrown unchecked with the input text appended to the message.
                throw new RuntimeException(e.getMessage() + ":" + cipherText);
            } catch (IllegalBlockSizeException e) {
                throw new RuntimeException(e.getMessage() + ":" + cipherText);
            } catch (BadPaddingException e) {
                throw new RuntimeException(e.getMessage() + ":" + cipherText);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid environment", e);
            }
        }

        return result;
    }
}
