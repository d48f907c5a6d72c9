/*
 * Holds one precompiled pattern, for email input.
 */
package com.lormevio.accounting.util;

import java.util.regex.Pattern;

/**
 * Patterns for user input checks.
 */
public final class ValidationPatterns {
    /**
     * Needs a dot and then two or more letters, so "a@b" fails.
     */
    public static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private ValidationPatterns() {
    }
}
