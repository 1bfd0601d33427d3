/*
 * Static holder for ad settings. getAdUnitId returns the stored unit id. decryptPrimary decrypts
 * the stored primary ciphertext with the application cipher's default key.
 */
package com.selrito.auto_brightness.util;

import android.content.Context;

import com.selrito.auto_brightness.XApplication;
import com.selrito.rating.Market;

/**
 * Static strings for the Ad configuration.
 */
public class AdConfig {

    private static String adUnitId = "INVALID_AD_UNIT_ID";
    /**
     * Ciphertext that decryptPrimary passes to the cipher.
     */
    private static String encryptedPrimary = "jVqAs765GSYlukbOwYQKJd+DDEcUqdC2PMArgk3aLocwvGQv6U/lPv1DLGadZGx6UlEZAcvcMpt5d+DYwfOo4B9Yf7qBJATs0kP4Dt2dYQ/NY2jLCo6pAyEbhyT5bVXP";
    private static String encryptedSecondary = "jVqAs765GSYlukbOwYQKJd+DDEcUqdC2PMArgk3aLocwvGQv6U/lPv1DLGadZGx6UlEZAcvcMpt5d+DYwfOo4K7TmfaLnFMR6UDrS6dPcVDB8QDjzu2fGtAu57r2L2u5";
    private static String reserved1 = "";
    private static String reserved2 = "";
    private static String reserved3 = "";
    private static String reserved4 = "";
    private static String reserved5 = "";
    private static String reserved6 = "";

    /**
     * Get the decrypted primary value for the {@link Market.Store}.
     *
     */
    public static String decryptPrimary(Context context){
        String encrypted = Market.getInstance().getStore() == Market.Store.GOOGLE ? encryptedPrimary : encryptedPrimary;

        // The cipher comes from XApplication.getCipher. That cipher supplies both the decrypt call
        // and its own default key.
        return XApplication.getCipher(context).decrypt(encrypted, XApplication.getCipher(context).getDefaultKey());
    }

    /**
     * Get the Ad Unit ID for the {@link Market.Store}.
     *
     */
    public static String getAdUnitId(Context context){
        return Market.getInstance().getStore() == Market.Store.GOOGLE ? adUnitId : adUnitId;
    }
}
