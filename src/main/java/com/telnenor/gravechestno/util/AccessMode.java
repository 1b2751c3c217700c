/*
 * Parses a configured access mode name regardless of case or surrounding spaces, falling back to
 * PRIVATE for null or unknown text.
 */
package com.telnenor.gravechestno.util;

import java.util.Locale;

public enum AccessMode {
    PRIVATE,
    PUBLIC,
    KILLER;

    public static AccessMode fromConfig(String raw) {
        if (raw == null) return PRIVATE;

        try {
            return AccessMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return PRIVATE;
        }
    }
}
