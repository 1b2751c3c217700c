// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final String CODES = "([0-9a-fk-orA-FK-OR])";

    private ChatColor() {}

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // Keeps the code letter's case; Bukkit lowercases it.
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + CODES, "\u00a7$1");
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7" + CODES, "");
    }
}
