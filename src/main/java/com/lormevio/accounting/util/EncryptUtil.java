package com.lormevio.accounting.util;

/**
 * One-way encoding of secrets (the gesture lock password) before they are stored.
 */
public final class EncryptUtil {

    private EncryptUtil() {
    }

    /**
     * Hex MD5 of text, upper case when upperCase is set.
     */
    public static String encode(String text, boolean upperCase) {
        return AppUtils.md5(text, upperCase);
    }
}
