/*
 * Loads a YAML message catalog picked by the "language" config value and turns its entries into
 * colored chat text. reload() copies the chosen file into the plugin folder if it is absent, adds
 * any keys missing from the bundled copy, and stores the result with a colored prefix. It must run
 * before any lookup, since the catalog and prefix start out null. Every text method replaces
 * {prefix} first, then the caller's placeholders, and translates & color codes last.
 */
package com.telnenor.gravechestno.i18n;

import com.telnenor.gravechestno.GraveChestNO;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

public class Lang {

    private final GraveChestNO plugin;
    private YamlConfiguration yml;
    private String prefix;

    public Lang(GraveChestNO plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Only "en" (any case) selects English; every other value, including unknown codes,
        // selects es.yml.
        String code = plugin.getConfig().getString("language", "es").toLowerCase(Locale.ROOT);
        String resourcePath = "lang/" + (code.equals("en") ? "en.yml" : "es.yml");

        try {
            // Ensure language file exists in plugin folder
            File file = new File(plugin.getDataFolder(), resourcePath);
            // Runs only when the file is absent, so a server owner's edited copy is never
            // overwritten.
            if (!file.exists()) {
                plugin.saveResource(resourcePath, false);
            }

            // Load from disk
            YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);

            // Apply defaults from jar (in memory), then copy missing keys to disk
            try (InputStream in = plugin.getResource(resourcePath)) {
                if (in != null) {
                    YamlConfiguration def = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(in, StandardCharsets.UTF_8)
                    );
                    // setDefaults makes lookups fall back to the bundled text, and
                    // copyDefaults(true) lets the save below write the missing keys into the file.
                    loaded.setDefaults(def);
                    loaded.options().copyDefaults(true); // fill `loaded` with defaults
                    try {
                        loaded.save(file); // persist new/missing keys to disk
                    } catch (Exception ignored) {
                        // If disk write fails, we still continue with in-memory values (thanks to setDefaults).
                    }
                }
            }

            // Assigned only after loading succeeds, so a failure above leaves the catch block to
            // choose the fallback.
            yml = loaded;

        } catch (Exception ex) {
            // Fallback to embedded default if something goes wrong
            plugin.getLogger().warning("Failed to load lang file, falling back to bundled es.yml: " + ex.getMessage());
            // Always reads the bundled Spanish file, whatever language was set; if this also
            // fails, yml keeps whatever it held before.
            try (InputStream in = plugin.getResource("lang/es.yml")) {
                yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }

        // The prefix comes from the main config, not the language file, and is colored once here
        // so msg can insert it as it is.
        prefix = color(plugin.getConfig().getString("prefix", "&8[&6GraveChestNO&8]&r "));
    }

    public String prefix() { return prefix; }

    public String msg(String path, Map<String, String> placeholders) {
        // A missing key yields its own path in braces, for example msg("foo", ...) returns
        // "{foo}", so gaps stay visible in chat.
        String raw = yml.getString("messages." + path, "{" + path + "}");
        raw = raw.replace("{prefix}", prefix);
        // Placeholder values go in before color translation, so & codes inside those values are
        // colored too.
        raw = apply(raw, placeholders);
        return color(raw);
    }

    public List<String> msgList(String path, Map<String, String> placeholders) {
        // A missing list key gives an empty list, so the result is empty rather than a marker
        // string.
        List<String> list = yml.getStringList("messages." + path);
        List<String> out = new ArrayList<>();
        for (String s : list) {
            s = s.replace("{prefix}", prefix);
            s = apply(s, placeholders);
            out.add(color(s));
        }
        return out;
    }

    public List<String> hologramLines(Map<String, String> placeholders) {
        // Reads the top-level "hologram" list, not a key under "messages".
        List<String> list = yml.getStringList("hologram");
        List<String> out = new ArrayList<>();
        for (String s : list) {
            s = s.replace("{prefix}", prefix);
            s = apply(s, placeholders);
            out.add(color(s));
        }
        return out;
    }

    // --------- Cause & entity humanization ---------

    public String deathCauseName(String causeKey) {
        // A null cause is looked up as "UNKNOWN"; an empty translation counts as missing and falls
        // through to the humanized key.
        if (causeKey == null) causeKey = "UNKNOWN";
        String s = yml.getString("death_causes." + causeKey);
        if (s != null && !s.isEmpty()) return s;

        return humanizeEnum(causeKey);
    }

    public String entityName(String entityTypeName) {
        // A null type skips humanizing and uses the "entities.UNKNOWN" entry, or "Unknown" if that
        // key is absent.
        if (entityTypeName == null) return yml.getString("entities.UNKNOWN", "Unknown");
        String s = yml.getString("entities." + entityTypeName);
        if (s != null && !s.isEmpty()) return s;

        return humanizeEnum(entityTypeName);
    }

    /**
     * Turns an enum-style key into words: "FIRE_TICK" becomes "Fire Tick", and "A__B" becomes "A
     * B" because empty segments are skipped.
     */
    private String humanizeEnum(String key) {
        if (key == null) return "Unknown";
        String[] parts = key.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
            if (i + 1 < parts.length) sb.append(' ');
        }
        return sb.toString();
    }

    // --------- Placeholder + color ---------

    private String apply(String s, Map<String, String> placeholders) {
        if (placeholders == null) return s;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Each literal {key} token is replaced in map iteration order; a null map returns the
            // text unchanged.
            s = s.replace("{" + e.getKey() + "}", e.getValue());
        }
        return s;
    }

    private String color(String s) {
        // Turns & followed by a valid color or format code into the section-sign form Minecraft
        // displays.
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
