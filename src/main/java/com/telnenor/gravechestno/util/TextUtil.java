/*
 * Formats the grave date and the time left before expiry for messages and holograms.
 */
package com.telnenor.gravechestno.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class TextUtil {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private TextUtil() {
    }

    /** Date and time in the server's zone, e.g. 17/12/2026 21:05. */
    public static String formatDate(long epochMillis) {
        return DATE.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /**
     * For example 1h 30m 0s, 5m 3s or 42s. A grave past expiry gives a negative value, shown as 0s.
     */
    public static String formatDurationSeconds(long seconds) {
        long s = Math.max(0, seconds);
        long h = s / 3600;
        long m = s % 3600 / 60;
        if (h > 0) return h + "h " + m + "m " + s % 60 + "s";
        if (m > 0) return m + "m " + s % 60 + "s";
        return s + "s";
    }
}
