package com.lormevio.accounting.util;

/**
 * STAND-IN: the app's own decoder of its hidden strings (used by DomainProbe on the domain config
 * it downloads) is not written here on purpose. This stand-in returns its input unchanged, so the
 * data stays encoded.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
