/*
 * Static helpers: a null-or-empty string test and a fresh random UUID in its 36-character text
 * form.
 */
package com.callalin.platform.store.internal;

import java.util.UUID;

public class Utility {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
